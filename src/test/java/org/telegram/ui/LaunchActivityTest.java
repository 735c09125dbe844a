/*
 * Checks that the launcher lists BTC and START, and that tapping a row starts
 * CompositeWalletTransactionListActivity with the matching wallet activity above TransactionList.
 * It also checks that naming a class that does not exist as the wallet details makes that screen
 * finish.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.telegram.ui.WalletScreens.*;

import android.content.Intent;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welnotec.org.messenger.R;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void eachWalletOpensAboveItsTransactions() {
        ListAdapter rows = launcher().getListAdapter();
        assertEquals(2, rows.getCount());
        assertEquals("BTC", rows.getItem(BTC));
        assertEquals("START", rows.getItem(START));

        // Indexed by the row constant, so BTC must be 0 and START must be 1, as the getItem checks
        // above confirm.
        Class<?>[] expected = {BitcoinWalletActivity.class, StartcoinWalletActivity.class};
        for (int row : new int[] {BTC, START}) {
            Intent intent = tap(row);
            assertEquals(CompositeWalletTransactionListActivity.class.getName(), intent.getComponent().getClassName());
            CompositeWalletTransactionListActivity composite = open(intent);
            assertEquals(expected[row], shown(composite, R.id.walletContainerFrame).getClass());
            assertEquals(TransactionList.class, shown(composite, R.id.transactionListContainerFrame).getClass());
        }
    }

    @Test
    public void aWalletClassThatNamesNoClassGoesBack() {
        // Overrides the WalletDetailsClass extra with a name that resolves to no class.
        Intent intent = tap(BTC).putExtra("WalletDetailsClass", "org.telegram.ui.NoSuchWalletActivity");
        assertTrue(open(intent).isFinishing());
    }
}
