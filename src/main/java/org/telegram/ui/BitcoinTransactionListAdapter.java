/*
 * Fills the inherited transaction list from the application's wallet. Each wallet transaction
 * becomes one row of display strings: its hash, its formatted value, its update time and a fixed
 * fee text, plus a direction flag and a progress value.
 */
package org.telegram.ui;

import java.text.SimpleDateFormat;

import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.Wallet;
import org.bitcoinj.utils.MonetaryFormat;
import org.welnotec.org.messenger.R;
import org.telegram.android.LocaleController;
import org.telegram.messenger.ApplicationLoader;

public class BitcoinTransactionListAdapter extends AbstractTransactionListAdapter {
	
	private Wallet wallet;
	
	static final MonetaryFormat btcFormat = MonetaryFormat.BTC;
	
	@Override
	protected void initTransactionList() {
		// Runs from the superclass constructor. The wallet field has no initializer, so the value
		// set here survives once this class's own construction continues.
		wallet = ApplicationLoader.getWallet();
		
		int i=1;
		for(Transaction btcJTransaction : wallet.getTransactions(false)) {
			int progress = 100;
			
			// Only the first transaction the wallet returns gets progress 70. Every later one gets
			// 100, which the adapter shows with the completion tick.
			if(i==1) {
				progress = 70;
			}
		    	
			String TXID = "TXID: "+btcJTransaction.getHashAsString();
			String value = btcFormat.noCode().format(
				btcJTransaction.getValue(wallet)
		    ).toString()+" "+ LocaleController.getString("bitcoin_code", R.string.bitcoin_code);
			String date = new SimpleDateFormat("dd/MM/yy HH:mm").format(btcJTransaction.getUpdateTime().getTime());
			String fee = "Fee: 0.001 "+LocaleController.getString("bitcoin_code", R.string.bitcoin_code);
			// A net value of zero or less for this wallet counts as outgoing.
			boolean incoming = btcJTransaction.getValue(wallet).getValue() > 0;
			
			DummyTransaction transaction = new DummyTransaction(incoming, progress, "Dummy Address", TXID, fee, value, date);
			transactionList.add(transaction);
			
			i++;
		}
	}

}
