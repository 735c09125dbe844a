/*
 * Binds a BitcoinTransactionListAdapter to the list view and forwards two user inputs to it. A tap
 * at a position goes to clickItem and is followed by notifyDataSetChanged. Each change in the
 * search box sends the whole current text to narrowSearch. The adapter holds the list state, and
 * the activity only passes events on.
 */
package org.telegram.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import org.welnotec.org.messenger.R;

/**
 * The Bitcoin wallet's transactions under the wallet details: typing narrows the list, a tap
 * expands or collapses a row.
 */
public class TransactionList extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transaction_list);

		final BitcoinTransactionListAdapter adapter = new BitcoinTransactionListAdapter();
		ListView listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.clickItem(position);
				// clickItem changed the adapter's state, so the list must be told to redraw its
				// rows.
				adapter.notifyDataSetChanged();
			}
		});

		EditText editTextSearch = (EditText) findViewById(R.id.editTextSearch);
		editTextSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The whole current text, not just the changed part, is passed on every change,
				// deletions included.
				adapter.narrowSearch(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
}
