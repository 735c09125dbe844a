/*
 * Each test funds the START wallet through SendScreens, opens the send screen either for a chat
 * partner or for a typed address, and types into its amount and address fields. It then checks the
 * text colour each entry leaves, whether a send is accepted, which dialog appears, and the balance
 * the explorer reports for the recipient. The partner's address arrives in the background, so
 * tests wait for its log line before typing. A handled send is detected by the screen's parent
 * activity finishing. A payment to a partner is also checked through the "send message to dialog"
 * log line.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.telegram.StubServer;
import org.telegram.startcoin.controller.TransactionResolverThread;
import org.telegram.startcoin.model.StartTransaction;
import org.telegram.startcoin.model.StartWallet;
import org.telegram.startcoin.raw.Address;
import org.telegram.startcoin.raw.StartCoin;
import org.welnotec.org.messenger.R;

/** Sending START: to the chat partner, a typed address, Bitcoin through ShapeShift, and the errors. */
@RunWith(RobolectricTestRunner.class)
public class SendStartcoinTest {

    /**
     * The tests compare each value SendScreens.type returns, and the address field's current text
     * colour, with these two colours.
     */
    private static final int OK = SendScreens.color(R.color.fg_ok);
    private static final int ERROR = SendScreens.color(R.color.fg_error);

    /**
     * Reads the "balance" field the explorer returns for the address, as text: "1.25" after a
     * payment of 1.25, and "0" for an address no send reached, as the failure tests expect.
     */
    private static String received(String address) throws Exception {
        return StubServer.explorer("/api/addr/" + address).get("balance").asText();
    }

    /** Opens the partner route once the screen has the partner's START address. */
    private static Activity openForPartner(String partnerAddress) throws Exception {
        // The partner user carries both a Bitcoin and a START address; the screen is asked for
        // START.
        int partner = SendScreens.partner(SendScreens.newBtcAddress(), partnerAddress);
        Activity screen = SendScreens.child(SendScreens.open(partner, false, "START"));
        // The partner's address is looked up in the background, so callers must not type or send
        // before this log line appears.
        StubServer.await(() -> StubServer.logged("User's StartCOIN address is " + partnerAddress));
        return screen;
    }

    @Test
    public void sendsToTheChatPartner() throws Exception {
        SendScreens.fundStart("3");
        String partnerAddress = SendScreens.newStartAddress();
        Activity screen = openForPartner(partnerAddress);
        // The available balance is shown with eight decimals, so the funded "3" reads
        // "3.00000000".
        assertEquals("3.00000000 START", SendScreens.view(screen, R.id.availableBalance).getText().toString());

        assertEquals(OK, SendScreens.type(screen, R.id.editCoinAmount, "1.25"));
        assertTrue(SendScreens.send(screen));
        // The parent activity finishing is the sign that the send has been handled.
        StubServer.await(() -> screen.getParent().isFinishing());
        assertEquals("1.25", received(partnerAddress));
        long dialogId = screen.getIntent().getLongExtra("dialog_id", 0);
        // The chat note goes to the dialog id the screen was opened with, and the amount typed as
        // "1.25" is restated with eight decimals.
        assertTrue(StubServer.logged("send message to dialog " + dialogId + ": [StartChat] I just sent you 1.25000000 START"));
    }

    @Test
    public void newIntentSendsToItsPartner() throws Exception {
        SendScreens.fundStart("3");
        Activity screen = openForPartner(SendScreens.newStartAddress());
        String partnerAddress = SendScreens.newStartAddress();
        int partner = SendScreens.partner(SendScreens.newBtcAddress(), partnerAddress);
        // The new intent changes both the partner and the dialog id. The payment and the message
        // below prove the screen took both, not the first partner's.
        new Instrumentation().callActivityOnNewIntent(screen,
                new Intent(screen.getIntent()).putExtra("user_id", partner).putExtra("dialog_id", 7L));
        StubServer.await(() -> StubServer.logged("User's StartCOIN address is " + partnerAddress));

        SendScreens.type(screen, R.id.editCoinAmount, "1");
        assertTrue(SendScreens.send(screen));
        StubServer.await(() -> screen.getParent().isFinishing());
        assertEquals("1", received(partnerAddress));
        assertTrue(StubServer.logged("send message to dialog 7: [StartChat] I just sent you 1.00000000 START"));
    }

    /**
     * This user has no address, so the lookup logs its failure. The send is still accepted, and
     * the problem only shows as a dialog.
     */
    @Test
    public void partnerWithoutAddressGetsTheInvalidAddressDialog() throws Exception {
        SendScreens.fundStart("2");
        Activity screen = SendScreens.child(SendScreens.open(SendScreens.newUserId(), false, "START"));
        StubServer.await(() -> StubServer.logged("Cannot get BitCoin/StartCoin address"));
        SendScreens.type(screen, R.id.editCoinAmount, "1");
        assertTrue(SendScreens.send(screen));
        assertEquals(screen.getString(R.string.invalid_startcoin_address), SendScreens.awaitDialog().getMessage());
    }

    @Test
    public void typedStartAddressIsCheckedAndPaid() throws Exception {
        SendScreens.fundStart("2");
        Activity screen = SendScreens.child(SendScreens.open(SendScreens.newUserId(), true, "START"));
        String to = SendScreens.newStartAddress();
        // The last character is changed, to "b" if it was "a" and to "a" otherwise, so the result
        // always differs from the real address.
        String mistyped = to.substring(0, to.length() - 1) + (to.endsWith("a") ? "b" : "a");
        SendScreens.type(screen, R.id.editCoinAmount, "0.5");
        assertEquals(ERROR, SendScreens.type(screen, R.id.editAddress, mistyped));
        // While the address field shows the error colour, sending is refused.
        assertFalse(SendScreens.send(screen));

        assertEquals(OK, SendScreens.type(screen, R.id.editAddress, to));
        assertTrue(SendScreens.send(screen));
        StubServer.await(() -> screen.getParent().isFinishing());
        assertEquals("0.5", received(to));
        // ShapeShift's answer (no Bitcoin address) has come meanwhile and left the colour.
        assertEquals(OK, SendScreens.view(screen, R.id.editAddress).getCurrentTextColor());
        // A typed address is not a chat partner, so no chat message is sent.
        assertFalse(StubServer.logged("send message to dialog"));
    }

    @Test
    public void bitcoinAddressIsPaidThroughAShapeShiftDeposit() throws Exception {
        SendScreens.fundStart("501");
        Activity screen = SendScreens.child(SendScreens.open(SendScreens.newUserId(), true, "START"));
        // Amounts are checked against the ShapeShift market, so the test waits until the market
        // has been loaded.
        StubServer.await(() -> StubServer.logged("Updating market"));
        SendScreens.type(screen, R.id.editAddress, SendScreens.newBtcAddress());
        // A Bitcoin address only turns to the OK colour once it has been checked in the
        // background, so the test waits for the colour instead of reading it at once.
        StubServer.await(() -> SendScreens.view(screen, R.id.editAddress).getCurrentTextColor() == OK);

        // Held to the start_btc market's minimum 0.5 and limit 500; "." is no amount.
        assertEquals(ERROR, SendScreens.type(screen, R.id.editCoinAmount, "."));
        assertEquals(ERROR, SendScreens.type(screen, R.id.editCoinAmount, "0.4"));
        assertEquals(ERROR, SendScreens.type(screen, R.id.editCoinAmount, "500.5"));
        assertEquals(OK, SendScreens.type(screen, R.id.editCoinAmount, "2"));
        assertTrue(SendScreens.send(screen));
        ShadowAlertDialog confirm = SendScreens.awaitDialog();
        // Paying a Bitcoin address asks first: the confirm dialog quotes the START amount and the
        // BTC it buys.
        assertTrue(confirm.getMessage().toString().contains("2 START for 0.0002 BTC"));

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StubServer.await(() -> screen.getParent().isFinishing());
        // The deposit address is only visible in the log. The loop keeps the last matching entry,
        // so a later deposit address replaces an earlier one.
        String deposit = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("Received deposit address from ShapeShift: ")) {
                deposit = item.msg.substring(item.msg.indexOf(": ") + 2);
            }
        }
        // The START went to the ShapeShift deposit address, not to the typed Bitcoin address.
        assertEquals("2", received(deposit));
    }

    @Test
    public void amountOverTheBalanceUnreadableOrClearedIsNotSent() throws Exception {
        StartWallet wallet = SendScreens.fundStart("2");
        String partnerAddress = SendScreens.newStartAddress();
        Activity screen = openForPartner(partnerAddress);

        assertEquals(OK, SendScreens.type(screen, R.id.editCoinAmount, "1"));
        // 5 is more than the funded 2, so the amount is marked as an error and the send is
        // refused.
        assertEquals(ERROR, SendScreens.type(screen, R.id.editCoinAmount, "5"));
        assertFalse(SendScreens.send(screen));
        assertEquals(OK, SendScreens.type(screen, R.id.editCoinAmount, "1"));
        // Nine decimals is more precision than START's eight, so this amount is rejected too.
        assertEquals(ERROR, SendScreens.type(screen, R.id.editCoinAmount, "0.123456789"));
        assertFalse(SendScreens.send(screen));
        assertEquals(OK, SendScreens.type(screen, R.id.editCoinAmount, "1"));
        // An empty amount gives no colour to check, and sending stays refused.
        SendScreens.type(screen, R.id.editCoinAmount, "");
        assertFalse(SendScreens.send(screen));
        // Nor does a click that gets past the disabled button send anything.
        screen.findViewById(R.id.send_coins_button).performClick();

        // Coins spent elsewhere after the amount was typed: the insufficient money dialog.
        assertEquals(OK, SendScreens.type(screen, R.id.editCoinAmount, "1.5"));
        // Spends 1 of the 2 START outside the screen, leaving 1, which is below the 1.5 already
        // accepted. The screen only finds this out when the send is tried.
        wallet.newTransaction(wallet.sendCoinsOffline(StartWallet.SendRequest.to(
                Address.fromAddressString(SendScreens.newStartAddress()), StartCoin.fromString("1 START"))), true);
        assertTrue(SendScreens.send(screen));
        ShadowAlertDialog dialog = SendScreens.awaitDialog();
        assertEquals(screen.getString(R.string.send_coins_fragment_insufficient_money_title), dialog.getTitle());
        // The money is short because it was spent, not because it waits for confirmation, so the
        // message does not mention unconfirmed coins.
        assertFalse(dialog.getMessage().toString().contains("unconfirmed"));
        assertEquals("0", received(partnerAddress));
    }

    @Test
    public void refusedBroadcastShowsTheFailureDialog() throws Exception {
        StartWallet wallet = SendScreens.fundStart("2");
        // The wallet also holds a payment the explorer doesn't know: spending it is refused.
        StartTransaction unknown = new TransactionResolverThread().getTransaction(wallet.getTransactions().iterator().next().getTxid());
        unknown.setTxid("00" + unknown.getTxid().substring(2));
        wallet.newTransaction(unknown, true);
        String partnerAddress = SendScreens.newStartAddress();
        Activity screen = openForPartner(partnerAddress);

        SendScreens.type(screen, R.id.editCoinAmount, "1");
        assertTrue(SendScreens.send(screen));
        ShadowAlertDialog dialog = SendScreens.awaitDialog();
        assertEquals(screen.getString(R.string.AppName), dialog.getTitle());
        // The broadcast failure is shown in a dialog titled with the app name, whose message
        // carries the exception.
        assertTrue(dialog.getMessage().toString().contains("CompletionException"));
        // After a failure the screen stays open, so the user can try again.
        assertFalse(screen.getParent().isFinishing());
        assertEquals("0", received(partnerAddress));
    }
}
