/*
 * Adds two helpers to AlertDialog.Builder: warn sets the alert icon and a title, and
 * singleDismissButton adds a neutral dismiss button. Both return the builder so calls can be
 * chained.
 */
package org.telegram.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.welnotec.org.messenger.R;

/**
 * AlertDialog builder with the wallet screens' warning form.
 */
public class DialogBuilder extends AlertDialog.Builder {

	public DialogBuilder(Context context) {
		super(context);
	}

	public static DialogBuilder warn(Context context, int titleResId) {
		DialogBuilder builder = new DialogBuilder(context);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(titleResId);
		return builder;
	}

	public DialogBuilder singleDismissButton(DialogInterface.OnClickListener dismissListener) {
		setNeutralButton(R.string.button_dismiss, dismissListener);
		return this;
	}
}
