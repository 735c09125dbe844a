/*
 * Puts two pending payments into the Bitcoin wallet and opens the transaction list through the
 * launcher's Bitcoin row. It then drives the list's search field and row taps. After each change
 * the main looper is idled so the list can redraw, and the visible rows are counted. The tests
 * check that a search narrows the rows and that tapping a row shows and then hides its details.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.ui.WalletScreens.*;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.bitcoinj.core.Coin;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.Wallet;
import org.bitcoinj.testing.FakeTxBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.ApplicationLoader;
import org.welnotec.org.messenger.R;

@RunWith(RobolectricTestRunner.class)
public class TransactionListTest {

    /**
     * Reads the text of one of a row's text views by id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsComeFromTheBitcoinWalletNarrowAndExpand() {
        Wallet wallet = ApplicationLoader.getWallet();
        // This transaction is kept so its hash can be checked in the expanded row.
        Transaction small = FakeTxBuilder.createFakeTx(wallet.getParams(), Coin.parseCoin("0.25"), wallet.currentReceiveAddress());
        wallet.receivePending(small, null);
        wallet.receivePending(FakeTxBuilder.createFakeTx(wallet.getParams(), Coin.COIN, wallet.currentReceiveAddress()), null);

        Activity list = shown(open(tap(BTC)), R.id.transactionListContainerFrame);
        ListView rows = (ListView) list.findViewById(R.id.listView1);
        // Without idling the main looper the list has not laid out its rows, and the count would
        // be wrong.
        idle();
        assertEquals(2, rows.getChildCount());

        ((EditText) list.findViewById(R.id.editTextSearch)).setText("btc");
        idle();
        assertEquals(2, rows.getChildCount());

        ((EditText) list.findViewById(R.id.editTextSearch)).setText("0.25");
        idle();
        assertEquals(1, rows.getChildCount());
        assertEquals("0.25 BTC", text(rows.getChildAt(0), R.id.textViewAmount));

        // The first tap on a row shows its extra line, starting with the transaction's TXID.
        shadowOf(rows).performItemClick(0);
        idle();
        View extra = rows.getChildAt(0).findViewById(R.id.textViewExtra);
        assertEquals(View.VISIBLE, extra.getVisibility());
        assertTrue(text(rows.getChildAt(0), R.id.textViewExtra).startsWith("TXID: " + small.getHashAsString()));

        // A second tap on the same row hides the extra line again.
        shadowOf(rows).performItemClick(0);
        idle();
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.textViewExtra).getVisibility());
    }
}
