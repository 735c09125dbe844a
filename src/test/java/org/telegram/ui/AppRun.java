/*
 * Walks the launcher's wallet list under Robolectric and prints what each row leads to: the wallet
 * names, the details activity class, the number of transaction rows, the available and unconfirmed
 * balances, and the receive address. It asserts nothing, so it only fails when a lookup or cast
 * throws. The WalletScreens helpers do the launching, tapping and opening.
 */
package org.telegram.ui;

import static org.telegram.ui.WalletScreens.*;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welnotec.org.messenger.R;

/**
 * The README's start, not a test: runs the app from its launcher and prints what it shows.
 * Its name keeps it out of the normal test run; run it with -Dtest=AppRun.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    /**
     * Looks the view up under root by id; an id that is missing or is not a TextView throws.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void run() {
        ListAdapter wallets = launcher().getListAdapter();
        System.out.println();
        System.out.println("LaunchActivity, the wallets:");
        for (int row = 0; row < wallets.getCount(); row++) {
            System.out.println("  " + wallets.getItem(row));
        }
        for (int row = 0; row < wallets.getCount(); row++) {
            Activity composite = open(tap(row));
            Activity details = shown(composite, R.id.walletContainerFrame);
            ListView transactions = (ListView) shown(composite, R.id.transactionListContainerFrame).findViewById(R.id.listView1);
            // The BTC row reads the BTC balance views, and any other row reads the START ones.
            int balance = row == BTC ? R.id.availableBtcBalance : R.id.availableStartBalance;
            int unconfirmed = row == BTC ? R.id.unconfirmedBtcBalance : R.id.unconfirmedStartBalance;

            System.out.println();
            System.out.println("Tap " + wallets.getItem(row) + ": " + details.getClass().getSimpleName()
                    + " above the transaction list (" + transactions.getAdapter().getCount() + " rows)");
            // The details activity's decor view is used as the root for finding its views.
            View screen = details.getWindow().getDecorView();
            System.out.println("  balance:         " + text(screen, balance) + " " + text(screen, unconfirmed));
            more(details, 1);
            // The receive address is read from the latest activity after more(details, 1), not
            // from the details screen itself.
            System.out.println("  receive address: " + text(latest().getWindow().getDecorView(), R.id.textReceiveAddress));
        }
        System.out.println();
    }
}
