/*
 * Checks the Bitcoin wallet for pending maintenance when the fragment is created, and only if some
 * is found shows a dialog whose confirm button runs the maintenance. add() looks the fragment up
 * by its tag first, so repeated calls on the same FragmentManager leave one instance. The check
 * calls doMaintenance with sending off to learn whether there is work, and the button repeats the
 * call with sending on. Failures in either step are logged and never shown to the user.
 */
package org.telegram.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import org.bitcoinj.core.Wallet;
import org.bitcoinj.wallet.DeterministicUpgradeRequiresPassword;
import org.welnotec.org.messenger.R;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;

/**
 * Added once to a screen; asks the user to run the Bitcoin wallet's maintenance (key rotation)
 * only when the wallet says it has work to do.
 */
public class MaybeMaintenanceFragment extends Fragment {

	/**
	 * The class name serves as a tag unique to this fragment type, which add() uses to find an
	 * existing instance.
	 */
	private static final String FRAGMENT_TAG = MaybeMaintenanceFragment.class.getName();

	public static void add(final FragmentManager fm) {
		if (fm.findFragmentByTag(FRAGMENT_TAG) == null) {
			fm.beginTransaction().add(new MaybeMaintenanceFragment(), FRAGMENT_TAG).commit();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Wallet wallet = ApplicationLoader.getWallet();
		if (needsMaintenance(wallet)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.maintenance_dialog_title);
			builder.setMessage(R.string.maintenance_dialog_message);
			builder.setPositiveButton(R.string.maintenance_dialog_button_move, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// The true flag makes the wallet sign and send what the check found; a
						// failure here is only logged, after the dialog has already closed.
						wallet.doMaintenance(null, true);
					} catch (Exception e) {
						FileLog.e("tmessages", "wallet maintenance failed", e);
					}
				}
			});
			builder.setNegativeButton(R.string.button_dismiss, null);
			builder.show();
		}
	}

	private static boolean needsMaintenance(Wallet wallet) {
		try {
			// A dry run with sending off: the future yields the transactions that maintenance
			// would create, so a non-empty list means there is work. get() waits for that future.
			return !wallet.doMaintenance(null, false).get().isEmpty();
		} catch (DeterministicUpgradeRequiresPassword e) {
			// The wallet throws this when its upgrade needs a password, which still counts as
			// work, so the dialog is shown.
			return true;
		} catch (Exception e) {
			FileLog.e("tmessages", "cannot check wallet maintenance", e);
			// Any other failure is logged and treated as nothing to do, so no dialog appears.
			return false;
		}
	}
}
