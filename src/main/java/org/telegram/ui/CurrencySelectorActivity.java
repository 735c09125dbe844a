/*
 * Hosts one child activity per currency inside a single frame and switches between them with a
 * spinner in the action bar. Callers reach the screen through the static instance and register,
 * per currency code, a class, optional extras and optionally a default. Each spinner selection
 * then looks these up and replaces the frame's content.
 */
package org.telegram.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;

import java.util.HashMap;

import org.welnotec.org.messenger.R;

public class CurrencySelectorActivity extends AbstractInstantiatorActivityGroup {

	private HashMap<String, Class> activitiesMap;
	private HashMap<String, Bundle> extrasMap;
	private FrameLayout cont;
	boolean firstSeen = true;
	String [] currency_codes;
	boolean useDefaultCurrency = false;
	public String defaultCurrency;
	private String shownCurrency;
	
	public static CurrencySelectorActivity sInstance;
	
	/**
	 * Every construction overwrites the static instance, so it points to the most recently created
	 * screen.
	 */
	public CurrencySelectorActivity() {
		sInstance = this;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.currency_selector_menu, menu);
		MenuItem currencySelectorSpinner = menu.findItem(R.id.currency_selector_menu_spinner);
	    View view = currencySelectorSpinner.getActionView();
	    if (view instanceof Spinner) {
	        final Spinner spinner = (Spinner) view;
	        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					String currency = (String)parent.getItemAtPosition(pos);
					
					// The first selection event replaces the reported item with the default when
					// one is set, even if that default is not in the list.
					if(firstSeen) {
						if(useDefaultCurrency) {
							int defaultPosition = getSpinnerPositionOfCurrency(spinner, defaultCurrency);
							if (defaultPosition == -1) {
								Log.e("CurrencySelector", "Could not find default spinner position");
							} else {
								// If the spinner then reports this new position,
								// showActivity(String) returns early, because that currency is
								// already shown by then.
								spinner.setSelection(defaultPosition);
							}
							currency = defaultCurrency;
						}
						firstSeen = false;
					}
					
					showActivity(currency);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
	        });
	        
	        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.currency_codes, android.R.layout.simple_spinner_item);
		    spinner.setAdapter(adapter);
		    adapter.setDropDownViewResource(R.layout.currency_spinner_dropdown_item);
	    }
	    
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Linear scan comparing with equals. It returns -1 when the code is absent, for example a
	 * default that is not in the currency_codes array.
	 */
	private int getSpinnerPositionOfCurrency(Spinner spinner, String currency) {
		for(int i=0; i < spinner.getCount(); i++) {
			String spinnerItem = (String)spinner.getItemAtPosition(i);
			if(spinnerItem.equals(currency)) {
				return i;
			}
		}
		return -1;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is acted on. Every other item is still reported as handled by
        // returning true.
        switch (item.getItemId()) {
	        case android.R.id.home:
	        	super.onBackPressed();
	            return true;
	        }
        return true;
    }
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// setActivity and setExtras write into these maps, so they work only after onCreate has
		// run.
		activitiesMap = new HashMap<String, Class>();
		extrasMap = new HashMap<String, Bundle>();
		
		setContentView(R.layout.activity_currency_selector);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		cont = (FrameLayout) findViewById(R.id.containerFrameLayout);
	}
	
	public void showActivity(String currencyCode) {
		// The spinner reports the currency already shown when it is set up: no second screen for it.
		if (currencyCode.equals(shownCurrency)) {
			return;
		}
		Class activityClass = activitiesMap.get(currencyCode);
		// Every code the spinner can report needs a registered class, or selecting it throws.
		if (activityClass == null) {
			throw new IllegalArgumentException("Currency "+currencyCode+" does not have an associated Activity");
		}
		// With no registered extras this is null, and the child starts without extras.
		Bundle extras = extrasMap.get(currencyCode);
		showActivity(cont, activityClass, extras);
		// Set only after a successful switch, so a thrown lookup leaves the previous currency
		// recorded as shown.
		shownCurrency = currencyCode;
	}
	
	public void setActivity(String currencyCode, Class className) {
		activitiesMap.put(currencyCode, className);
	}
	
	/**
	 * Takes effect only if set before the spinner's first selection event, since firstSeen is
	 * cleared then.
	 */
	public void setDefaultActivity(String currencyCode) {
		defaultCurrency = currencyCode;
		useDefaultCurrency = true;
	}
	
	public void setExtras(String currencyCode, Bundle bundle) {
		extrasMap.put(currencyCode, bundle);
	}

}
