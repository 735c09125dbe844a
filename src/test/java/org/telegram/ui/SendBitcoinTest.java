/*
 * Drives the BTC send screen under Robolectric, against StubServer and the app's bitcoinj wallet.
 * Each test funds the wallet with a fake block transaction, opens the screen through SendScreens,
 * and types into fields. It reads each field's text colour as OK or ERROR and taps Send only when
 * the button is enabled. Outcomes are checked in the wallet's pending transactions, in the server
 * log and in the alert dialogs shown.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.bitcoinj.core.Coin;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.core.Wallet;
import org.bitcoinj.params.MainNetParams;
import org.bitcoinj.testing.FakeTxBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.telegram.StubServer;
import org.welnotec.org.messenger.R;

/** Sending BTC and its errors: signed and committed to the local wallet. */
@RunWith(RobolectricTestRunner.class)
public class SendBitcoinTest {

    /**
     * Colours are resolved once and compared with the field colour that SendScreens.type returns
     * after typing.
     */
    private static final int OK = SendScreens.color(R.color.fg_ok);
    private static final int ERROR = SendScreens.color(R.color.fg_error);

    /** What the wallet's one pending transaction pays the address. */
    private static Coin pendingPaymentTo(Wallet wallet, String address) {
        // Fails unless exactly one transaction is pending; every output paying the address is
        // added up, and change to other addresses is ignored.
        assertEquals(1, wallet.getPendingTransactions().size());
        Transaction tx = wallet.getPendingTransactions().iterator().next();
        Coin sum = Coin.ZERO;
        for (TransactionOutput out : tx.getOutputs()) {
            if (address.equals(out.getScriptPubKey().getToAddress(MainNetParams.get()).toString())) {
                sum = sum.add(out.getValue());
            }
        }
        return sum;
    }

    @Test
    public void sendsToTheChatPartner() throws Exception {
        String partnerAddress = SendScreens.newBtcAddress();
        // The partner's addresses are registered with the server first; with sendToAddress false,
        // the screen has to fetch the address, which the log line awaited below confirms.
        int partner = SendScreens.partner(partnerAddress, SendScreens.newStartAddress());
        Wallet wallet = SendScreens.fundBtc(Coin.COIN);
        SendCoinsActivity activity = SendScreens.open(partner, false, "BTC");
        Activity screen = SendScreens.child(activity);
        // fundBtc paid Coin.COIN, which the screen shows as "1.00 BTC".
        assertEquals("1.00 BTC", SendScreens.view(screen, R.id.availableBalance).getText().toString());
        StubServer.await(() -> StubServer.logged("User's BitCOIN address is " + partnerAddress));

        assertEquals(OK, SendScreens.type(screen, R.id.editCoinAmount, "0.4"));
        assertTrue(SendScreens.send(screen));
        StubServer.await(() -> activity.isFinishing());
        assertEquals(Coin.parseCoin("0.4"), pendingPaymentTo(wallet, partnerAddress));
        // 1 − 0.4 leaves 0.6, and the balance must fall below that because the fee is taken as
        // well.
        assertTrue(wallet.getBalance(Wallet.BalanceType.ESTIMATED).isLessThan(Coin.parseCoin("0.6")));
        // SendScreens.open sets dialog_id to userId × 3; the chat message sent to that dialog
        // names the amount as 0.40 BTC.
        long dialogId = activity.getIntent().getLongExtra("dialog_id", 0);
        assertTrue(StubServer.logged("send message to dialog " + dialogId + ": [StartChat] I just sent you 0.40 BTC"));
    }

    @Test
    public void sendsToATypedAddress() throws Exception {
        Wallet wallet = SendScreens.fundBtc(Coin.COIN);
        SendCoinsActivity activity = SendScreens.open(SendScreens.newUserId(), true, "BTC");
        Activity screen = SendScreens.child(activity);
        String to = SendScreens.newBtcAddress();
        // Dropping the first character makes the address invalid, so Send stays disabled even
        // though the amount is valid.
        assertEquals(ERROR, SendScreens.type(screen, R.id.editAddress, to.substring(1)));
        assertEquals(OK, SendScreens.type(screen, R.id.editCoinAmount, "0.25"));
        assertFalse(SendScreens.send(screen));

        assertEquals(OK, SendScreens.type(screen, R.id.editAddress, to));
        assertTrue(SendScreens.send(screen));
        StubServer.await(() -> activity.isFinishing());
        assertEquals(Coin.parseCoin("0.25"), pendingPaymentTo(wallet, to));
        // 1 − 0.25 leaves 0.75, less the fee.
        assertTrue(wallet.getBalance(Wallet.BalanceType.ESTIMATED).isLessThan(Coin.parseCoin("0.75")));
        // Sending to a typed address posts no chat message.
        assertFalse(StubServer.logged("send message to dialog"));
    }

    @Test
    public void amountErrorsInsufficientMoneyAndFailure() throws Exception {
        Wallet wallet = SendScreens.fundBtc(Coin.COIN);
        // Adds 0.3 that stays pending, so it appears in the wallet but cannot be spent yet.
        wallet.receivePending(FakeTxBuilder.createFakeTx(MainNetParams.get(), Coin.parseCoin("0.3"), wallet.currentReceiveAddress()), null);
        Activity screen = SendScreens.child(SendScreens.open(SendScreens.newUserId(), true, "BTC"));
        SendScreens.type(screen, R.id.editAddress, SendScreens.newBtcAddress());

        // 1.1 is more than the 1.0 confirmed; below, 0.123456789 has nine decimals, finer than a
        // satoshi. Both turn the field red and keep Send disabled.
        assertEquals(ERROR, SendScreens.type(screen, R.id.editCoinAmount, "1.1"));
        assertFalse(SendScreens.send(screen));
        assertEquals(ERROR, SendScreens.type(screen, R.id.editCoinAmount, "0.123456789"));
        assertFalse(SendScreens.send(screen));

        // All that is available leaves nothing for the fee; the pending 0.3 can't be spent yet.
        assertEquals(OK, SendScreens.type(screen, R.id.editCoinAmount, "1"));
        assertTrue(SendScreens.send(screen));
        ShadowAlertDialog dialog = SendScreens.awaitDialog();
        assertEquals(screen.getString(R.string.send_coins_fragment_insufficient_money_title), dialog.getTitle());
        // The dialog reports the unspendable pending amount, formatted as "0.30 BTC".
        assertTrue(dialog.getMessage().toString().contains(screen.getString(R.string.send_coins_fragment_pending, "0.30 BTC")));

        // Below the dust limit: bitcoinj refuses to build it.
        ShadowAlertDialog.reset();
        SendScreens.type(screen, R.id.editCoinAmount, "0.00000001");
        assertTrue(SendScreens.send(screen));
        dialog = SendScreens.awaitDialog();
        assertEquals(screen.getString(R.string.AppName), dialog.getTitle());
        // The dialog carries the name of bitcoinj's dust error.
        assertTrue(dialog.getMessage().toString().contains("DustySendRequested"));
        // The only pending transaction is still the 0.3 received, so neither failed send committed
        // anything to the wallet.
        assertEquals(1, wallet.getPendingTransactions().size());
    }
}
