/*
 * Fills two frames from the launching intent. One frame gets the activity class named by the
 * WalletDetailsClass extra, and the other gets TransactionList, which receives the whole extras
 * bundle.
 */
package org.telegram.ui;

import android.os.Bundle;
import android.widget.FrameLayout;

import org.welnotec.org.messenger.R;
import org.telegram.messenger.FileLog;

public class CompositeWalletTransactionListActivity extends AbstractInstantiatorActivityGroup {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_composite_wallet_transaction_list);
		showActivity();
	}
	
	private void showActivity() {
		FrameLayout walletContainer = (FrameLayout) findViewById(R.id.walletContainerFrame);
		FrameLayout transactionListContainer = (FrameLayout) findViewById(R.id.transactionListContainerFrame);

		Bundle extras = getIntent().getExtras();

		// The intent must carry extras holding a fully qualified class name. Without extras, this
		// call throws.
		String walletClassName = extras.getString("WalletDetailsClass");
		Class walletDetailsClass;
		try {
			walletDetailsClass = Class.forName(walletClassName);
			showActivity(walletContainer, walletDetailsClass);
		} catch (ClassNotFoundException e) {
			FileLog.e("tmessages", e.getMessage());
			// Execution continues after this call, so the transaction list is still placed in its
			// frame.
			this.onBackPressed();
		}
		showActivity(transactionListContainer, TransactionList.class, extras);
	}

}
