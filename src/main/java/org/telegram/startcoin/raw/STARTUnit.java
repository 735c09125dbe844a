package org.telegram.startcoin.raw;

/**
 * Units an amount is shown in; the name is the code written after the number.
 */
public enum STARTUnit {
    START
}
