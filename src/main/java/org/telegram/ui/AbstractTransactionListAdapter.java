package org.telegram.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.bitcoinj.utils.MonetaryFormat;
import org.welnotec.org.messenger.R;
import org.telegram.messenger.ApplicationLoader;

/**
 * Rows come from searchedTransactionList, a filtered view of transactionList. At most one row is
 * expanded at a time.
 */
public abstract class AbstractTransactionListAdapter extends BaseAdapter {
	
	static final MonetaryFormat btcFormat = MonetaryFormat.BTC;
	
	public class DummyTransaction {
		
		/**
		 * Keys are value, TXID, address, date and fee. Search matches against every value in this
		 * map.
		 */
		HashMap<String, String> stringMap = new HashMap<String, String>();
		
		private int progress;
		private boolean incoming;
		
		public DummyTransaction(boolean incoming, int progress, String address, String TXID, String fee,
				String value, String date) {
			stringMap.put("value", value);
			stringMap.put("TXID", TXID); // e.g. 752ad16d2...
			stringMap.put("address", address);
			stringMap.put("date", date); // date and (approximate) time
			stringMap.put("fee", fee);
			
			this.incoming = incoming;
			this.progress = progress;
		}
		
		public String getString(String key) {
			return stringMap.get(key);
		}
		
		public Collection<String> getStrings() {
			return stringMap.values();
		}
		
		public int getProgress() {
			return progress;
		}
		
		public boolean isIncoming() {
			return incoming;
		}
		
	}

	static class ViewHolder {
		public ImageView dirIcon;
		public ImageView compIcon;
		public TextView address;
		public TextView value;
	    public TextView time;
	    public TextView extra;
	    public View progBar;
	}
	
	protected List<DummyTransaction> transactionList = new ArrayList<DummyTransaction>(), searchedTransactionList;
	protected ApplicationLoader application;
	/**
	 * -1 means no row is expanded. The value is a position in searchedTransactionList.
	 */
	private int expandID = -1;
	
	/**
	 * initTransactionList runs inside this constructor, before subclass field initializers. A
	 * value a subclass assigns there is overwritten if that field also has an initializer.
	 */
	public AbstractTransactionListAdapter() {
		initTransactionList();
		
		searchedTransactionList = new ArrayList<DummyTransaction>(transactionList);
	}
	
	@Override
	public int getViewTypeCount(){return 2;}
	
	@Override
	public int getItemViewType(int position) {
		if(position == expandID) {
			return 1;
		} else {
			return 0;
		}
	}
	
	@Override
	public int getCount() {
		return searchedTransactionList.size();
	}

	@Override
	public DummyTransaction getItem(int i) {
		return searchedTransactionList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		
		if(view == null) {
			LayoutInflater layoutInflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.transaction_list_item, viewGroup, false);
			
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.address = (TextView) view.findViewById(R.id.textViewName);
			viewHolder.value = (TextView) view.findViewById(R.id.textViewAmount);
			viewHolder.time = (TextView) view.findViewById(R.id.textViewDate);
			viewHolder.dirIcon = (ImageView) view.findViewById(R.id.imageViewDirection);
			viewHolder.compIcon = (ImageView) view.findViewById(R.id.imageViewTick);
			viewHolder.extra = (TextView) view.findViewById(R.id.textViewExtra);
			viewHolder.progBar = view.findViewById(R.id.imageViewProgress);
			view.setTag(viewHolder);
		}
		
		DummyTransaction transaction = searchedTransactionList.get(i);
		ViewHolder holder = (ViewHolder) view.getTag();
		
		RelativeLayout.LayoutParams progBarParams = (RelativeLayout.LayoutParams)holder.progBar.getLayoutParams();
		// Progress 0..100 becomes a fraction of the space right of the bar. For example, parent
		// width 400, bar left 40 and progress 70 give floor(360 * 0.7) = 252.
		double progress =  transaction.getProgress() / 100.0;
		progBarParams.width = (int)Math.floor((viewGroup.getWidth() - holder.progBar.getLeft()) * progress);
		
		if(transaction.isIncoming()) {
			holder.dirIcon.setImageResource(R.drawable.transaction_in);
		} else {
			holder.dirIcon.setImageResource(R.drawable.transaction_out);
		}
		
		if(transaction.getProgress() == 100) {
			holder.compIcon.setVisibility(View.VISIBLE);
		} else {
			// A hidden tick still takes its space, so the other views stay aligned.
			holder.compIcon.setVisibility(View.INVISIBLE); // can't use 'Gone' it will change the offsets of other UI components
		}
		
		holder.address.setText(transaction.getString("address"));
		holder.value.setText(transaction.getString("value"));
		holder.time.setText(transaction.getString("date"));
		if(getItemViewType(i) == 1) {
			holder.extra.setVisibility(View.VISIBLE);
			holder.extra.setText(transaction.getString("TXID")+"\n"+transaction.getString("fee"));
			progBarParams.addRule(RelativeLayout.BELOW, R.id.textViewExtra);
		} else {
			holder.extra.setVisibility(View.GONE);
		}
		holder.progBar.setLayoutParams(progBarParams);
		
		return view;
	}
	
	/**
	 * Clicking the expanded row collapses it, and clicking any other row moves the expansion
	 * there. This does not refresh the list itself.
	 */
	public void clickItem(int i) {
		if(i == expandID){
			expandID = -1;
		} else {
			expandID = i;
		}
	}
	
	abstract void initTransactionList();
	
	/**
	 * 
	 * Narrows the transaction list based on the search query provided.
	 * A transaction matches if any of its text fields contains the query, ignoring case.
	 * Provide an empty string to the search query parameter to show the entire 'transactionList'
	 * 
	 * ** Must be called from the main UI thread (non-UI threads should call via runOnUiThread) **
	 * 
	 * @param toSearch The search query to apply to the list
	 */
	public void narrowSearch(String toSearch) {
		
		// An empty query matches every transaction that has a field. A null query throws. The
		// expanded row is collapsed, as its position no longer names the same transaction.
		expandID = -1;
		List<DummyTransaction> tempList = new ArrayList<DummyTransaction>();
		
		for(DummyTransaction transaction : transactionList) {
			for(String field : transaction.getStrings()) {
				// The break adds a transaction once, even when several of its fields match.
				if(field.toLowerCase().contains(toSearch.toLowerCase())){
					tempList.add(transaction);
					break;
				}
			}
		}
		
		searchedTransactionList = tempList;
		notifyDataSetChanged();
	}

}
