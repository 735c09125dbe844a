/*
 * For each wallet row, opens the details screen's "more" menu. Item 0 must start the send screen,
 * and item 1 must show the receive address in a dialog whose neutral button copies it to the
 * clipboard.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.ui.WalletScreens.*;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.welnotec.org.messenger.R;

@RunWith(RobolectricTestRunner.class)
public class WalletMenuTest {

    /**
     * Indexed by row, BTC at 0 and START at 1, to give the currency code each wallet's send screen
     * must get.
     */
    private static final String[] CODES = {"BTC", "START"};

    @Test
    public void sendCoinsOpensTheSendScreenInTheWalletsCurrency() {
        for (int row : new int[] {BTC, START}) {
            more(details(row), 0);
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(SendCoinsActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(CODES[row], intent.getStringExtra("default_send_currency"));
            // Opened from a wallet, the send screen asks for a typed address instead of using a
            // chat partner.
            assertTrue(intent.getBooleanExtra("send_to_address", false));
        }
    }

    @Test
    public void receiveAddressIsShownAndCopied() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        for (int row : new int[] {BTC, START}) {
            more(details(row), 1);
            AlertDialog dialog = latest();
            assertEquals(address(row), ((TextView) dialog.findViewById(R.id.textReceiveAddress)).getText().toString());

            // The neutral button copies the shown address and confirms with a toast.
            press(dialog, AlertDialog.BUTTON_NEUTRAL);
            assertEquals(address(row), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals("Address copied!", ShadowToast.getTextOfLatestToast());
        }
    }
}
