package org.telegram.bitcoin.providers;

/**
 * Exchange rates of Bitcoin against local currencies.
 */
public class ExchangeRatesProvider {

    public static class ExchangeRate {
        public org.bitcoinj.utils.ExchangeRate rate;
    }
}
