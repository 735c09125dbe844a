package org.telegram.startcoin.raw;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An amount of START, held as a whole number of satoshis (1 START = 100000000 satoshis).
 */
public class StartCoin implements Comparable<StartCoin> {

    private static final int DECIMALS = 8;

    public static final StartCoin ZERO = new StartCoin(0);

    /**
     * A plain decimal amount followed by the START code, with or without a space between.
     */
    private static final Pattern AMOUNT = Pattern.compile("\\s*(\\d+(?:\\.\\d*)?|\\.\\d+)\\s*START\\s*");

    private final long satoshis;

    public StartCoin(long satoshis) {
        this.satoshis = satoshis;
    }

    /**
     * Rounds to 8 decimals, half up.
     */
    public StartCoin(BigDecimal value, STARTUnit unit) {
        this(value.setScale(DECIMALS, RoundingMode.HALF_UP).movePointRight(DECIMALS).longValueExact());
    }

    public static StartCoin fromLong(long satoshis) {
        return new StartCoin(satoshis);
    }

    /**
     * Parses "1.5 START" or "1.5START". Other text throws IllegalArgumentException; more than 8
     * decimals or an amount too large for a long throws ArithmeticException.
     */
    public static StartCoin fromString(String text) {
        Matcher matcher = AMOUNT.matcher(text);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a START amount: " + text);
        }
        return new StartCoin(new BigDecimal(matcher.group(1)).movePointRight(DECIMALS).longValueExact());
    }

    public StartCoin add(StartCoin value) {
        return new StartCoin(Math.addExact(satoshis, value.satoshis));
    }

    public StartCoin subtract(StartCoin value) {
        return new StartCoin(Math.subtractExact(satoshis, value.satoshis));
    }

    public int signum() {
        return Long.signum(satoshis);
    }

    public long getSatoshis() {
        return satoshis;
    }

    @Override
    public int compareTo(StartCoin other) {
        return Long.compare(satoshis, other.satoshis);
    }

    /**
     * All 8 decimals and the unit: "1.50000000 START".
     */
    public String toPrettyString(STARTUnit unit) {
        return toDecimal().toPlainString() + " " + unit.name();
    }

    /**
     * Without trailing zeros and with the unit: "1.5 START".
     */
    public String toBestString() {
        return toBTCString() + " " + STARTUnit.START.name();
    }

    /**
     * The plain decimal amount without trailing zeros or unit: "1.5".
     */
    public String toBTCString() {
        return toDecimal().stripTrailingZeros().toPlainString();
    }

    private BigDecimal toDecimal() {
        return BigDecimal.valueOf(satoshis, DECIMALS);
    }

    /**
     * The number of satoshis.
     */
    @Override
    public String toString() {
        return Long.toString(satoshis);
    }
}
