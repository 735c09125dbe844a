/*
 * Tests SendCoinsActivity as a host for the send screens. The currency spinner in its options menu
 * picks which child activity is embedded in containerFrameLayout, and switching currency destroys
 * the previous child. On opening, the bitcoinj wallet is checked for coins on keys older than its
 * key rotation time; a dialog offers to move them, and accepting creates a pending transaction to
 * a key of the active chain.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.google.common.collect.Iterables;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.Utils;
import org.bitcoinj.core.Wallet;
import org.bitcoinj.params.MainNetParams;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.ApplicationLoader;
import org.welnotec.org.messenger.R;

/** The send screens' host: currency choice and the wallet maintenance check and move. */
@RunWith(RobolectricTestRunner.class)
public class SendCoinsTest {

    @Test
    public void spinnerShowsTheDefaultCurrencyFirstAndTheChosenOneAfter() {
        SendCoinsActivity activity = SendScreens.open(SendScreens.newUserId(), true, "START");
        // The spinner is the action view of the currency menu item.
        Spinner spinner = (Spinner) shadowOf(activity).getOptionsMenu().findItem(R.id.currency_selector_menu_spinner).getActionView();
        assertEquals(2, spinner.getCount());
        // BTC is listed first, while default_send_currency makes START the selection.
        assertEquals("BTC", spinner.getItemAtPosition(0));
        assertEquals("START", spinner.getSelectedItem());
        assertShown(activity, StartcoinActivity.class);
        Activity start = SendScreens.child(activity);

        spinner.setSelection(0);
        // The selection change is handled on the main looper, so it must be idled before the new
        // child shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertShown(activity, BitcoinActivity.class);
        assertTrue(start.isDestroyed());
    }

    /**
     * The container must hold exactly one view, the current child's decor view, so the previous
     * screen's view has been removed.
     */
    private static void assertShown(SendCoinsActivity activity, Class<?> screen) {
        Activity child = SendScreens.child(activity);
        assertEquals(screen, child.getClass());
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.containerFrameLayout);
        assertEquals(1, container.getChildCount());
        assertSame(child.getWindow().getDecorView(), container.getChildAt(0));
    }

    @Test
    public void maintenanceDialogOnlyWhenTheBitcoinWalletNeedsIt() throws Exception {
        SendScreens.open(SendScreens.newUserId(), false, "START");
        // A wallet without such coins opens with no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // Coins on a key made before the rotation time must move to a new key.
        Thread.sleep(1100);
        // Captured before funding; fundBtc pays currentReceiveAddress, so this address holds the
        // coins that must move.
        Address rotated = ApplicationLoader.getWallet().currentReceiveAddress();
        Wallet wallet = SendScreens.fundBtc(Coin.COIN);
        // Rotation time is in whole seconds; the sleep of more than a second above puts the
        // existing key's creation strictly before this moment.
        wallet.setKeyRotationTime(Utils.currentTimeSeconds());
        SendScreens.open(SendScreens.newUserId(), false, "START");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.maintenance_dialog_title), shadowOf(dialog).getTitle());

        // Move: the coins go to the new key chain and wait in the wallet as pending.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Transaction move = Iterables.getOnlyElement(wallet.getPendingTransactions());
        // The move spends the output paid to the rotated address.
        assertEquals(rotated, move.getInput(0).getConnectedOutput().getScriptPubKey().getToAddress(MainNetParams.get()));
        Address to = move.getOutput(0).getScriptPubKey().getToAddress(MainNetParams.get());
        // It pays a key of the active keychain.
        assertNotNull(wallet.getActiveKeychain().findKeyFromPubHash(to.getHash160()));
        // Once the move is pending, maintenance finds nothing further to move.
        assertTrue(wallet.doMaintenance(null, false).get().isEmpty());
    }

}
