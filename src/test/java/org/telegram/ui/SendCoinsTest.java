package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Spinner;

import org.bitcoinj.core.Coin;
import org.bitcoinj.core.Utils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.welnotec.org.messenger.R;

/** The send screens' host: currency choice (J10) and the wallet maintenance check (J18). */
@RunWith(RobolectricTestRunner.class)
public class SendCoinsTest {

    @Test
    public void spinnerShowsTheDefaultCurrencyFirstAndTheChosenOneAfter() {
        SendCoinsActivity activity = SendScreens.open(SendScreens.newUserId(), true, "START");
        Spinner spinner = (Spinner) shadowOf(activity).getOptionsMenu().findItem(R.id.currency_selector_menu_spinner).getActionView();
        assertEquals(2, spinner.getCount());
        assertEquals("BTC", spinner.getItemAtPosition(0));
        assertEquals("START", spinner.getSelectedItem());
        assertShown(activity, StartcoinActivity.class);

        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertShown(activity, BitcoinActivity.class);
    }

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
        assertNull(ShadowDialog.getLatestDialog());

        // Coins on a key made before the rotation time must move to a new key.
        Thread.sleep(1100);
        SendScreens.fundBtc(Coin.COIN).setKeyRotationTime(Utils.currentTimeSeconds());
        SendScreens.open(SendScreens.newUserId(), false, "START");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.maintenance_dialog_title), dialog.getTitle());
    }

}
