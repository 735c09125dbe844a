/*
 * Shows a plain list with one label per wallet, Bitcoin first and Startcoin second. A tap starts
 * the composite transaction-list screen and passes it the name of the wallet-details activity
 * class at the tapped position. The labels array and WALLET_DETAILS must stay in the same order,
 * since the list position indexes both.
 */
package org.telegram.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.welnotec.org.messenger.R;

/**
 * The start: lists the two wallets; a tap opens the chosen wallet above its transactions.
 */
public class LaunchActivity extends ListActivity {

	/**
	 * Indexed by list position: entry 0 goes with the bitcoin_code label and entry 1 with the
	 * startcoin_code label.
	 */
	private static final Class[] WALLET_DETAILS = {BitcoinWalletActivity.class, StartcoinWalletActivity.class};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it is in place when the activity builds its
		// window and views.
		setTheme(R.style.Theme_TMessages);
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				new String[] {getString(R.string.bitcoin_code), getString(R.string.startcoin_code)}));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		Intent intent = new Intent(this, CompositeWalletTransactionListActivity.class);
		// Passed as the class name string under the key "WalletDetailsClass"; a tap at position 0
		// sends BitcoinWalletActivity's name.
		intent.putExtra("WalletDetailsClass", WALLET_DETAILS[position].getName());
		startActivity(intent);
	}
}
