package org.telegram.startcoin.listeners;

import org.bitcoinj.wallet.KeyChainEventListener;
import org.telegram.startcoin.model.StartTransaction;
import org.telegram.startcoin.model.StartWallet;
import org.telegram.startcoin.raw.StartCoin;

/**
 * Balances in onCoinsSent are plain doubles, while onCoinsReceived passes StartCoin values.
 */
public interface StartWalletEventListener extends KeyChainEventListener {

    /** Called when coins are received by this wallet. */
    void onCoinsReceived(StartWallet wallet, StartTransaction tx, StartCoin prevBalance, StartCoin newBalance);

    /** Called when coins are sent by this wallet. */
    void onCoinsSent(StartWallet wallet, StartTransaction tx, double prevBalance, double newBalance);

    /** Called when the state of the wallet changes. */
    void onWalletChanged(StartWallet wallet);
}
