package org.telegram.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.IOException;

import org.bitcoinj.core.Wallet;
import org.bitcoinj.params.MainNetParams;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.startcoin.model.StartWallet;
import org.welnotec.org.messenger.R;

/**
 * Goes through the wallet screens as a user does: from the launcher's list into the composite,
 * then through a details screen's "more" menu and its dialogs.
 */
final class WalletScreens {

    static final int BTC = 0, START = 1;

    private WalletScreens() {
    }

    static String address(int row) {
        return row == BTC ? ApplicationLoader.getWallet().currentReceiveAddress().toString()
                : ApplicationLoader.getStartWallet().getPublicAddress().toString();
    }

    /** Gives the app a new wallet in place of the one in the row. */
    static void replace(int row) throws IOException {
        ApplicationLoader app = (ApplicationLoader) RuntimeEnvironment.getApplication();
        if (row == BTC) {
            app.replaceWallet(new Wallet(MainNetParams.get()));
        } else {
            app.replaceStartWallet(new StartWallet());
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static LaunchActivity launcher() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
    }

    /** Taps the launcher's row and answers the intent that the tap started. */
    static Intent tap(int row) {
        LaunchActivity launcher = launcher();
        shadowOf(launcher.getListView()).performItemClick(row);
        return shadowOf(launcher).getNextStartedActivity();
    }

    static CompositeWalletTransactionListActivity open(Intent intent) {
        return Robolectric.buildActivity(CompositeWalletTransactionListActivity.class, intent).setup().get();
    }

    /** The activity whose window is shown in the composite's frame, or null. */
    static Activity shown(Activity composite, int frameId) {
        ViewGroup frame = (ViewGroup) composite.findViewById(frameId);
        if (frame.getChildCount() == 0) {
            return null;
        }
        ViewGroup content = (ViewGroup) frame.getChildAt(0).findViewById(android.R.id.content);
        return activityOf(content.getChildAt(0).getContext());
    }

    /** The activity a view's or dialog's context stands on. */
    static Activity activityOf(Context context) {
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    /** The details screen of the wallet in the launcher's row. */
    static Activity details(int row) {
        return shown(open(tap(row)), R.id.walletContainerFrame);
    }

    /** Opens the details screen's "more" menu and taps an item. */
    static void more(Activity details, int item) {
        details.findViewById(R.id.moreButton).performClick();
        idle();
        shadowOf(latest()).clickOnItem(item);
        idle();
    }

    static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Confirms the dialog shown, then types the password into the password dialog and OKs it. */
    static void confirmWithPassword(String password) {
        press(latest(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog dialog = latest();
        ((EditText) dialog.findViewById(R.id.editBackupPassword)).setText(password);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }
}
