package org.telegram.ui;

import android.app.Activity;

import org.telegram.messenger.ApplicationLoader;

/**
 * Base of the send screens: gives them the application that holds the wallets.
 */
public abstract class AbstractWalletActivity extends Activity {

	protected ApplicationLoader getWalletApplication() {
		return (ApplicationLoader) getApplication();
	}
}
