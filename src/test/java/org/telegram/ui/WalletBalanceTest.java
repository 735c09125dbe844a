/*
 * Funds the START wallet through the explorer, and gives the Bitcoin wallet one confirmed and one
 * pending payment. It then reads the balance fields on each wallet's details screen. The START
 * balance is awaited until the wallet has synced. The Bitcoin balances are read straight after the
 * wallet has received its payments.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.telegram.ui.WalletScreens.*;

import android.app.Activity;
import android.widget.TextView;

import java.math.BigInteger;

import org.bitcoinj.core.AbstractBlockChain;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.StoredBlock;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.Wallet;
import org.bitcoinj.testing.FakeTxBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.StubServer;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.startcoin.model.StartWallet;
import org.welnotec.org.messenger.R;

@RunWith(RobolectricTestRunner.class)
public class WalletBalanceTest {

    private static String text(Activity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    @Test
    public void startBalanceComesFromTheExplorer() throws Exception {
        final StartWallet wallet = ApplicationLoader.getStartWallet();
        StubServer.fund(wallet.getPublicAddress().toString(), "1.5");
        wallet.startSync();
        // 1.5 START is 150000000 in the smallest unit, at 10^8 units per coin. The check is polled
        // because the sync runs in the background.
        StubServer.await(() -> wallet.getBalance(StartWallet.BalanceType.AVAILABLE).getSatoshis() == 150000000L);

        Activity details = details(START);
        assertEquals("1.50000000 START", text(details, R.id.availableStartBalance));
        // Nothing in the START wallet is unconfirmed, so the unconfirmed field stays empty.
        assertEquals("", text(details, R.id.unconfirmedStartBalance));
    }

    @Test
    public void bitcoinBalancesComeFromTheWalletsTransactions() throws Exception {
        Wallet wallet = ApplicationLoader.getWallet();
        Transaction confirmed = FakeTxBuilder.createFakeTx(wallet.getParams(), Coin.COIN, wallet.currentReceiveAddress());
        // Receiving the payment in a block on the best chain makes it confirmed, so it counts as
        // available.
        wallet.receiveFromBlock(confirmed, new StoredBlock(wallet.getParams().getGenesisBlock(), BigInteger.ONE, 1),
                AbstractBlockChain.NewBlockType.BEST_CHAIN, 0);
        wallet.receivePending(FakeTxBuilder.createFakeTx(wallet.getParams(), Coin.CENT, wallet.currentReceiveAddress()), null);

        Activity details = details(BTC);
        assertEquals("1.00 BTC", text(details, R.id.availableBtcBalance));
        // The pending CENT is shown apart from the available balance, as 0.01 BTC.
        assertEquals("Unconfirmed: 0.01 BTC", text(details, R.id.unconfirmedBtcBalance));
    }
}
