/*
 * Registers two currency send screens with the inherited selector, each given the launching
 * intent's extras, then shows a default screen if the extras name one; the back key is also routed
 * to back handling on old platform versions.
 */
package org.telegram.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import org.welnotec.org.messenger.R;

public class SendCoinsActivity extends CurrencySelectorActivity
{
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final Bundle extras = getIntent().getExtras();

		setActivity(getString(R.string.bitcoin_code), BitcoinActivity.class);
		setExtras(getString(R.string.bitcoin_code), extras);

		setActivity(getString(R.string.startcoin_code), StartcoinActivity.class);
		setExtras(getString(R.string.startcoin_code), extras);

		// The key holds a currency code; without it, no screen is chosen here.
		final String defaultActivity = extras.getString("default_send_currency");
		if (defaultActivity != null)
		{
			setDefaultActivity(defaultActivity);
			showActivity(defaultActivity);
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// Held repeats are ignored, and the event still reaches the superclass afterwards.
		if (Build.VERSION.SDK_INT < 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
			onBackPressed();

		return super.onKeyDown(keyCode, event);
	}
}
