/*
 * Declares an empty abstract Activity subclass that adds no members of its own.
 */
package org.telegram.ui;

import android.app.Activity;

public abstract class AbstractWalletDetailsActivity extends Activity {

}
