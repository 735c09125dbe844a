/*
 * Shows the StartCOIN wallet's available and unconfirmed balances and offers a menu to send coins,
 * show and copy the receive address, and back the wallet up to, or restore it from, an encrypted
 * local file or the server. onCreate takes the wallet from ApplicationLoader, caches its address,
 * wires the menu button and calls updateView. Each backup or restore entry opens an explanation
 * dialog and then a password dialog, whose OK button calls backupWallet,
 * restoreWalletFromEncrypted, backupWalletToServer or restoreWalletFromServer. Backups serialize
 * the wallet with writeTo and pass the bytes through Crypto.encrypt. Restores run
 * Crypto.decryptBytes, build a new StartWallet and install it through restoreWallet, which
 * replaces the shared wallet and address fields and redraws the balances.
 */
package org.telegram.ui;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.Nonnull;

import org.bitcoinj.core.Wallet;
import org.bitcoinj.utils.MonetaryFormat;
import org.welnotec.org.messenger.R;
import org.telegram.android.AndroidUtilities;
import org.telegram.android.LocaleController;
import org.telegram.bitcoin.Configuration;
import org.telegram.bitcoin.constants.DirectoryConstants;
import org.telegram.bitcoin.constants.FileConstants;
import org.telegram.bitcoin.providers.ExchangeRatesProvider;
import org.telegram.httpapi.StartChatHttpManager;
import org.telegram.httpapi.bean.WalletBackup;
import org.telegram.httpapi.serializers.HttpResultListener;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.TLRPC;
import org.telegram.messenger.UserConfig;
import org.telegram.startcoin.model.StartWallet;
import org.telegram.startcoin.raw.STARTUnit;
import org.telegram.startcoin.raw.StartCoin;
import org.telegram.ui.Send.MoreMenuItem;
import org.telegram.utils.Crypto;
import org.telegram.utils.Io;
import org.telegram.utils.Iso8601Format;

/**
 * Dialogs and toasts on this screen use getParent() as their context, which is the activity that
 * embeds this one.
 */
public class StartcoinWalletActivity extends AbstractWalletDetailsActivity {
    static final MonetaryFormat btcFormat = MonetaryFormat.BTC;
    /**
     * Source of the balances, the address and every backup; set in onCreate and replaced by
     * restoreWallet(StartWallet).
     */
    private StartWallet wallet;
    private ImageButton moreButton;
    private TextView availableStartBalance;
    private TextView unconfirmedStartBalance;
    private String userStartcoinAddress;
    private boolean useFiatUnits = false;
    /**
     * When true, updateView writes the unconfirmed line even for a zero or positive amount.
     */
    private boolean showUnconfirmedMsg = false;
    @Nullable
    private ExchangeRatesProvider.ExchangeRate exchangeRate = null;
    private int userId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so it applies to the views
        // inflated from the layout.
        setTheme(R.style.Theme_TMessages);
        super.onCreate(savedInstanceState);

        // Only phones are locked to portrait; tablets keep the system orientation, and both
        // branches load the same layout.
        if (AndroidUtilities.isTablet()) {
            setContentView(R.layout.activity_startcoin_wallet_details);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.activity_startcoin_wallet_details);
        }

        // Must run before the address lookup below and before updateView, because both read this
        // field.
        wallet = ApplicationLoader.getStartWallet();
        // The address string is taken from the wallet loaded at creation and again after a restore.
        userStartcoinAddress = wallet.getPublicAddress().toString();
        availableStartBalance = (TextView) findViewById(R.id.availableStartBalance);
        unconfirmedStartBalance = (TextView) findViewById(R.id.unconfirmedStartBalance);

        // Captured once and used by the restore dialog's file picker as its root and default
        // directory.
        final File backupPath = DirectoryConstants.EXTERNAL_WALLET_BACKUP_DIR.directory();

        moreButton = (ImageButton) findViewById(R.id.moreButton);
        moreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Read once each time the menu opens and shared by the backup dialog (date text)
                // and the restore dialog (prefilled path). Without a backup it is null, so the
                // backup dialog shows the never-backed-up text and the restore path starts empty.
                final File lastBackupFile = getMostRecentBackup();
                // Order matters: the dialog listener's switch maps positions 0 to 5 to these
                // entries, so reordering or inserting items needs the cases renumbered as well.
                final MoreMenuItem[] items = new MoreMenuItem[] {
                        new MoreMenuItem(LocaleController.getString("more_menu_send_coins", R.string.more_menu_send_coins), R.drawable.shapeshift_icon),
                        new MoreMenuItem(LocaleController.getString("more_menu_show_receive_address", R.string.more_menu_show_receive_address), 0),
                        new MoreMenuItem(LocaleController.getString("more_menu_wallet_backup", R.string.more_menu_wallet_backup), 0),
                        new MoreMenuItem(LocaleController.getString("more_menu_wallet_restore", R.string.more_menu_wallet_restore), 0),
                        new MoreMenuItem(LocaleController.getString("more_menu_wallet_backup_server", R.string.more_menu_wallet_backup_server), 0),
                        new MoreMenuItem(LocaleController.getString("more_menu_wallet_restore_server", R.string.more_menu_wallet_restore_server), 0)
                };

                // Reuses the stock select_dialog_item row and adds each item's icon at the left of
                // its text; an icon id of 0 leaves the row without a drawable.
                final ListAdapter adapter = new ArrayAdapter<MoreMenuItem>(getParent(), android.R.layout.select_dialog_item,
                        android.R.id.text1, items) {
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);
                        TextView tv = (TextView) v.findViewById(android.R.id.text1);
                        tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
                        // Converts 5dp to pixels, rounding to nearest: at density 2.0, 5 * 2.0 +
                        // 0.5 = 10.5, which the int cast truncates to 10 px; at density 1.5, 7.5 +
                        // 0.5 = 8.0 gives 8 px.
                        int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                        tv.setCompoundDrawablePadding(dp5);
                        return v;
                    }
                };

                AlertDialog.Builder adb = new AlertDialog.Builder(getParent());
                adb.setTitle(getString(R.string.more_menu_title));
                adb.setCancelable(true);
                // item is the position of the clicked row in items, so the cases below follow that
                // array's order.
                adb.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                // Opens the send screen in address mode without a chat: user_id -1
                                // and dialog_id -1L, with the StartCOIN code preselected as the
                                // currency. FLAG_ACTIVITY_NEW_TASK is needed because the intent is
                                // started from the application context, not from an activity.
                                final Intent intent = new Intent(ApplicationLoader.applicationContext, SendCoinsActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("user_id", -1);
                                intent.putExtra("dialog_id", -1L);
                                intent.putExtra("send_to_address", true);
                                intent.putExtra("default_send_currency", LocaleController.getString("startcoin_code", R.string.startcoin_code));

                                ApplicationLoader.applicationContext.startActivity(intent);
                                break;

                            case 1:
                                // This builder variable is declared in case 1, but switch cases
                                // share one scope, so cases 2 to 5 reassign it instead of
                                // declaring their own.
                                AlertDialog.Builder adb = new AlertDialog.Builder(getParent());
                                adb.setTitle("Receive address");
                                final String copiedAddress;
                                String addressString;

                                // userStartcoinAddress is set in onCreate and after a restore.
                                if (userStartcoinAddress == null) {
                                    addressString = "Address not available";
                                    adb.setIcon(android.R.drawable.ic_dialog_alert);
                                } else {
                                    addressString = userStartcoinAddress;
                                    adb.setIcon(android.R.drawable.ic_dialog_info);
                                }

                                // Get the layout inflater
                                LayoutInflater receiveAddressInflater = getLayoutInflater();

                                // Inflate and set the layout for the dialog
                                // Pass null as the parent view because its going in the dialog layout
                                View receiveAddressDialogView = receiveAddressInflater.inflate(R.layout.dialog_receive_address, null);
                                TextView addressMessageText = (TextView) receiveAddressDialogView.findViewById(R.id.textReceiveAddressMessage);
                                TextView addressText = (TextView) receiveAddressDialogView.findViewById(R.id.textReceiveAddress);
                                addressMessageText.setText("You can use the following address to deposit StartCOIN.");
                                addressText.setText(addressString);
                                adb.setView(receiveAddressDialogView);

                                // Copied into a final local so the copy button's listener can
                                // capture it; the button copies whatever text is shown, the
                                // placeholder included.
                                copiedAddress = addressString;
                                adb.setNeutralButton(R.string.more_menu_button_copy, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Puts the address on the system clipboard as plain text
                                        // labelled for StartCOIN, then confirms with a short
                                        // toast.
                                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("StartCOIN Address", copiedAddress);
                                        clipboard.setPrimaryClip(clip);
                                        Toast.makeText(getParent(), "Address copied!", Toast.LENGTH_SHORT).show();
                                    }
                                });

                                // OK only closes the dialog; copying happens only through the
                                // neutral button.
                                adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                });

                                adb.setCancelable(true);
                                adb.create();
                                adb.show();
                                break;

                            case 2: // wallet backup
                                // Declared here and reused by the restore cases, which assign
                                // their own text to message.
                                String message = "This will back up your StartCOIN wallet to an encrypted file on your mobile storage. You should keep this backup safe as it provides access to your StartCOIN.";

                                message += "\n\n";

                                String lastBackupDateMessage;

                                if (lastBackupFile != null) { // there is a backup available.
                                    // Shows the newest backup file's modification time as
                                    // day-month-year followed by 24-hour time, in English
                                    // regardless of the device locale.
                                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);
                                    lastBackupDateMessage = "You last backed up at " + sdf.format(lastBackupFile.lastModified());
                                } else {
                                    lastBackupDateMessage = "You have never backed up your wallet.";
                                }

                                // Reuses the builder variable from case 1 for a new dialog, so
                                // nothing from the receive-address dialog carries over.
                                adb = new AlertDialog.Builder(getParent());
                                adb.setTitle("Backup wallet");

                                // Get the layout inflater
                                LayoutInflater backupInflater = getLayoutInflater();

                                // Inflate and set the layout for the dialog
                                // Pass null as the parent view because its going in the dialog layout
                                View backupDialogView = backupInflater.inflate(R.layout.dialog_backup_wallet, null);
                                TextView textBackupMessage = (TextView) backupDialogView.findViewById(R.id.textBackupMessage);
                                textBackupMessage.setText(message);
                                TextView textLastBackupDateMessage = (TextView) backupDialogView.findViewById(R.id.textLastBackupDateMessage);
                                textLastBackupDateMessage.setText(lastBackupDateMessage);

                                adb.setView(backupDialogView);

                                // The backup runs only after a second dialog collects the
                                // password; OK there closes both the password dialog and this
                                // explanation dialog.
                                adb.setPositiveButton(R.string.more_menu_button_backup, new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialogInterface, int i) {
                                        // A separate builder for the password prompt;
                                        // dialogInterface, the explanation dialog, is final so the
                                        // password OK handler can close it as well.
                                        final AlertDialog.Builder adb = new AlertDialog.Builder(getParent());
                                        adb.setIcon(android.R.drawable.ic_dialog_info);
                                        adb.setTitle("Backup password");
                                        // Get the layout inflater
                                        LayoutInflater inflater = getLayoutInflater();
                                        // Inflate and set the layout for the dialog
                                        // Pass null as the parent view because its going in the dialog layout
                                        View view = inflater.inflate(R.layout.dialog_backup_password, null);
                                        TextView textPasswordMessage = (TextView) view.findViewById(R.id.textBackupPasswordMessage);
                                        final EditText editPassword = (EditText) view.findViewById(R.id.editBackupPassword);
                                        textPasswordMessage.setText(R.string.more_menu_backup_password_message);

                                        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface passwordDialogInterface, int i) {
                                                // backupWallet runs to completion on this click,
                                                // before either dialog is cancelled, so its toast or
                                                // error dialog appears as they close.
                                                String password = editPassword.getText().toString();
                                                backupWallet(password);
                                                passwordDialogInterface.cancel();
                                                dialogInterface.cancel();
                                            }
                                        });

                                        adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.cancel();
                                            }
                                        });

                                        adb.setView(view);
                                        adb.create();
                                        adb.show();
                                    }
                                });

                                // Cancelling here closes the explanation dialog without asking for
                                // a password or writing anything.
                                adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                });

                                adb.setIcon(android.R.drawable.ic_dialog_info);
                                adb.create();
                                adb.show();
                                break;

                            case 3: // wallet restore
                                adb = new AlertDialog.Builder(getParent());
                                adb.setTitle("Restore StartCOIN wallet");

                                // The restore message is a format string, and its argument
                                // supplies the coin name.
                                message = getString(R.string.more_menu_wallet_restore_message, "StartCOIN");

                                // Get the layout inflater
                                LayoutInflater restoreInflater = getLayoutInflater();

                                // Inflate and set the layout for the dialog
                                // Pass null as the parent view because its going in the dialog layout
                                View restoreDialogView = restoreInflater.inflate(R.layout.dialog_restore_wallet, null);
                                TextView restoreMessageText = (TextView) restoreDialogView.findViewById(R.id.textRestoreMessage);
                                restoreMessageText.setText(message);

                                // The browse button and the path field together choose the file
                                // that the password dialog's OK handler reads later.
                                final ImageButton browseButton = (ImageButton) restoreDialogView.findViewById(R.id.browseButton);
                                final EditText editFilePath = (EditText) restoreDialogView.findViewById(R.id.editFilePath);

                                browseButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Each press builds a new picker rooted at backupPath; the
                                        // chosen file's path is written into the path field.
                                        FilePickerDialog fd = new FilePickerDialog(getParent(), backupPath);
                                        fd.addFileListener(new FilePickerDialog.FileSelectedListener() {
                                            public void fileSelected(File file) {
                                                editFilePath.setText(file.toString());
                                            }
                                        });
                                        fd.setDefaultDirectory(backupPath);
                                        fd.showDialog();
                                    }
                                });

                                // Prefills the newest backup so OK can restore it without
                                // browsing; the user may still edit or replace the path.
                                if (lastBackupFile != null)
                                    editFilePath.setText(lastBackupFile.toString());

                                adb.setView(restoreDialogView);

                                // As with backup, the restore starts only after the password
                                // dialog, and its OK closes this dialog too.
                                adb.setPositiveButton(R.string.more_menu_button_restore, new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialogInterface, int i) {
                                        final AlertDialog.Builder adb = new AlertDialog.Builder(getParent());
                                        adb.setIcon(android.R.drawable.ic_dialog_info);
                                        adb.setTitle("Backup password");
                                        // Get the layout inflater
                                        LayoutInflater inflater = getLayoutInflater();
                                        // Inflate and set the layout for the dialog
                                        // Pass null as the parent view because its going in the dialog layout
                                        View view = inflater.inflate(R.layout.dialog_backup_password, null);
                                        TextView textPasswordMessage = (TextView) view.findViewById(R.id.textBackupPasswordMessage);
                                        final EditText editPassword = (EditText) view.findViewById(R.id.editBackupPassword);
                                        textPasswordMessage.setText(R.string.more_menu_restore_password_message);

                                        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface passwordDialogInterface, int i) {
                                                String password = editPassword.getText().toString();
                                                // The path is read when OK is pressed, so a typed or
                                                // picked path wins over the prefilled one. An empty
                                                // field gives a File that cannot be opened, and
                                                // restoreWalletFromEncrypted reports that through
                                                // its error dialog.
                                                File backup = new File(editFilePath.getText().toString());
                                                restoreWalletFromEncrypted(backup, password);
                                                passwordDialogInterface.cancel();
                                                dialogInterface.cancel();
                                            }
                                        });

                                        adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.cancel();
                                            }
                                        });

                                        adb.setView(view);
                                        adb.create();
                                        adb.show();
                                    }
                                });

                                adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                });
                                adb.setIcon(android.R.drawable.ic_dialog_info);
                                adb.create();
                                adb.show();
                                break;

                            case 4: // wallet backup on server
                                // Reuses the local backup layout but sets only the message, so the
                                // last-backup date text is left unset for server backups.
                                String serverBackupMessage = "This will back up your Startcoin wallet to an encrypted file on server.";
                                serverBackupMessage += "\n\n";
                                adb = new AlertDialog.Builder(getParent());
                                adb.setTitle("Backup wallet");

                                // Get the layout inflater
                                LayoutInflater serverBackupInflater = getLayoutInflater();

                                // Inflate and set the layout for the dialog
                                // Pass null as the parent view because its going in the dialog layout
                                View serverBackupDialogView = serverBackupInflater.inflate(R.layout.dialog_backup_wallet, null);
                                TextView serverTextBackupMessage = (TextView) serverBackupDialogView.findViewById(R.id.textBackupMessage);
                                serverTextBackupMessage.setText(serverBackupMessage);

                                adb.setView(serverBackupDialogView);

                                // The same two-step flow as the local backup, but the password is
                                // passed to backupWalletToServer and no file is written.
                                adb.setPositiveButton(R.string.more_menu_button_backup, new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialogInterface, int i) {
                                        final AlertDialog.Builder adb = new AlertDialog.Builder(getParent());
                                        adb.setIcon(android.R.drawable.ic_dialog_info);
                                        adb.setTitle("Backup password");
                                        // Get the layout inflater
                                        LayoutInflater inflater = getLayoutInflater();
                                        // Inflate and set the layout for the dialog
                                        // Pass null as the parent view because its going in the dialog layout
                                        View view = inflater.inflate(R.layout.dialog_backup_password, null);
                                        TextView textPasswordMessage = (TextView) view.findViewById(R.id.textBackupPasswordMessage);
                                        final EditText editPassword = (EditText) view.findViewById(R.id.editBackupPassword);
                                        textPasswordMessage.setText(R.string.more_menu_backup_password_message);

                                        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface passwordDialogInterface, int i) {
                                                String password = editPassword.getText().toString();
                                                // backupWalletToServer encrypts and hands the result
                                                // to the HTTP manager on this click; both dialogs
                                                // close once that call returns.
                                                backupWalletToServer(password);
                                                passwordDialogInterface.cancel();
                                                dialogInterface.cancel();
                                            }
                                        });

                                        adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.cancel();
                                            }
                                        });

                                        adb.setView(view);
                                        adb.create();
                                        adb.show();
                                    }
                                });

                                adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                });

                                adb.setIcon(android.R.drawable.ic_dialog_info);
                                adb.create();
                                adb.show();
                                break;

                            case 5: // wallet restore from server
                                adb = new AlertDialog.Builder(getParent());
                                adb.setTitle("Restore StartCoin wallet");

                                // The coin name passed here is spelled StartCoin, while the local
                                // restore passes StartCOIN.
                                message = getString(R.string.more_menu_wallet_restore_message, "StartCoin");

                                // Get the layout inflater
                                LayoutInflater serverRestoreInflater = getLayoutInflater();

                                // Inflate and set the layout for the dialog
                                // Pass null as the parent view because its going in the dialog layout
                                View serverRestoreDialogView = serverRestoreInflater.inflate(R.layout.dialog_restore_wallet_from_server, null);
                                // The server restore layout has no path field or browse button, so
                                // only the message text is filled in.
                                TextView serverRestoreMessageText = (TextView) serverRestoreDialogView.findViewById(R.id.textRestoreMessage);
                                serverRestoreMessageText.setText(message);

                                adb.setView(serverRestoreDialogView);

                                adb.setPositiveButton(R.string.more_menu_button_restore, new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialogInterface, int i) {
                                        final AlertDialog.Builder adb = new AlertDialog.Builder(getParent());
                                        adb.setIcon(android.R.drawable.ic_dialog_info);
                                        adb.setTitle("Backup password");
                                        // Get the layout inflater
                                        LayoutInflater inflater = getLayoutInflater();
                                        // Inflate and set the layout for the dialog
                                        // Pass null as the parent view because its going in the dialog layout
                                        View view = inflater.inflate(R.layout.dialog_backup_password, null);
                                        TextView textPasswordMessage = (TextView) view.findViewById(R.id.textBackupPasswordMessage);
                                        final EditText editPassword = (EditText) view.findViewById(R.id.editBackupPassword);
                                        textPasswordMessage.setText(R.string.more_menu_restore_password_message);

                                        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface passwordDialogInterface, int i) {
                                                String password = editPassword.getText().toString();
                                                // The password is captured by the listener created
                                                // in restoreWalletFromServer and used when the
                                                // server's answer is delivered to it.
                                                restoreWalletFromServer(password);
                                                passwordDialogInterface.cancel();
                                                dialogInterface.cancel();
                                            }
                                        });

                                        adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.cancel();
                                            }
                                        });

                                        adb.setView(view);
                                        adb.create();
                                        adb.show();
                                    }
                                });

                                adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                });
                                adb.setIcon(android.R.drawable.ic_dialog_info);
                                adb.create();
                                adb.show();
                                break;
                        }
                    }
                });
                // Showing the menu is the last step of each click; every click rebuilds the items,
                // the adapter and the dialog from scratch.
                adb.create();
                adb.show();
            }
        });

        // Balances are drawn here and again after a restore.
        updateView();
    }

    /**
     * Asks FileConstants for the newest wallet backup in the external backup directory; callers in
     * the menu treat a null result as no backup.
     */
    private File getMostRecentBackup() {
        return FileConstants.EXTERNAL_START_WALLET_BACKUP.mostRecentIn(DirectoryConstants.EXTERNAL_WALLET_BACKUP_DIR.directory());
    }

    /**
     * Falls back to StartCoin.ZERO when the wallet reports null, so callers can format and
     * subtract without null checks. The wallet is queried a second time when the first call
     * returns a value.
     */
    private StartCoin getAvailableBalance() {
        final StartCoin balance;

        if (wallet.getBalance(StartWallet.BalanceType.AVAILABLE) != null)
            balance = wallet.getBalance(StartWallet.BalanceType.AVAILABLE);
        else
            balance = StartCoin.ZERO;

        return balance;
    }

    /**
     * Derives the unconfirmed part as estimated minus available, reusing getAvailableBalance for
     * the second term. For example 12.5 estimated and 10 available give 2.5, while 8 estimated and
     * 10 available give -2. A null estimate yields ZERO without reading the available balance.
     */
    private StartCoin getUnconfirmedBalance() {
        final StartCoin balanceUnconfirmed;

        if (wallet.getBalance(StartWallet.BalanceType.ESTIMATED) != null) {
            final StartCoin balanceEst = wallet.getBalance(StartWallet.BalanceType.ESTIMATED);
            final StartCoin balance = getAvailableBalance();

            balanceUnconfirmed = balanceEst.subtract(balance);
        } else {
            balanceUnconfirmed = StartCoin.ZERO;
        }

        return balanceUnconfirmed;
    }

    /**
     * Reads both balances from the current wallet field and formats them in START units. The
     * available line is rewritten on every call; the unconfirmed line is written only when the
     * amount is negative or showUnconfirmedMsg is set, and otherwise keeps whatever text it had.
     */
    private void updateView() {
        final StartCoin balance = getAvailableBalance();
        final StartCoin balanceUnconfirmed = getUnconfirmedBalance();

        String availableBalanceString = balance.toPrettyString(STARTUnit.START);
        String unconfirmedBalanceString = balanceUnconfirmed.toPrettyString(STARTUnit.START);
        if (useFiatUnits) {
        }

        availableStartBalance.setText(availableBalanceString);
        // Show the unconfirmed balance when it is negative or when requested.
        if (balanceUnconfirmed.compareTo(StartCoin.ZERO) < 0 || showUnconfirmedMsg) {
            // The unconfirmed_balance string is a format string, and the formatted amount fills
            // its placeholder.
            unconfirmedStartBalance.setText(getString(R.string.unconfirmed_balance, unconfirmedBalanceString));
        }
    }

    /**
     * Replaces the wallet held by the application, and this screen's wallet, address and balances.
     */
    private void restoreWallet(StartWallet wallet) throws IOException {
        // Registers the restored wallet with the application first, then points this screen at it
        // so later backups, the address dialog and the balance view all use the new wallet.
        ApplicationLoader application = (ApplicationLoader) getApplication();
        application.replaceStartWallet(wallet);
        this.wallet = wallet;
        // Refreshed from the new wallet so the receive-address dialog shows the restored address
        // rather than the old one.
        userStartcoinAddress = wallet.getPublicAddress().toString();
        updateView();

        Toast.makeText(getParent(), "Your wallet has been restored!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Serializes the wallet into memory, encrypts it with the password and writes the resulting
     * string as UTF-8 text to a new file in the external backup directory. The file name is the
     * backup reference, a dash and the current time in ISO 8601 form, using the device time zone.
     * Success logs and shows a toast; an IOException shows a warning dialog with the exception
     * message. The writer is closed in finally on both paths.
     */
    private void backupWallet(@Nonnull final String password) {
        // mkdir creates only the last directory level and its result is ignored; if the directory
        // cannot be created, opening the FileOutputStream below fails and control lands in the
        // catch.
        DirectoryConstants.EXTERNAL_WALLET_BACKUP_DIR.directory().mkdir();

        final DateFormat dateFormat = Iso8601Format.newDateFormat();
        // The timestamp in the file name uses the device's local time zone.
        dateFormat.setTimeZone(TimeZone.getDefault());

        final File file = new File(DirectoryConstants.EXTERNAL_WALLET_BACKUP_DIR.directory(),
                FileConstants.EXTERNAL_START_WALLET_BACKUP.reference() + "-" + dateFormat.format(new Date()));
        Writer cipherOut = null;

        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Writing to an in-memory buffer gives the whole serialized wallet as one byte array
            // for encryption.
            wallet.writeTo(baos);
            baos.close();
            final byte[] plainBytes = baos.toByteArray();

            cipherOut = new OutputStreamWriter(new FileOutputStream(file), Charsets.UTF_8);
            // Crypto.encrypt returns a String, so the file is written as text through a Writer,
            // and restoreWalletFromEncrypted reads it back as UTF-8 text.
            cipherOut.write(Crypto.encrypt(plainBytes, password.toCharArray()));
            cipherOut.flush();

            FileLog.d("tmessages", "backed up wallet to: '" + file + "'");
            Toast.makeText(getParent(), "Your wallet has been backed up!", Toast.LENGTH_SHORT).show();
        } catch (final IOException x) {
            final DialogBuilder dialog = DialogBuilder.warn(getParent(), R.string.import_export_keys_dialog_failure_title);
            dialog.setMessage(getString(R.string.export_keys_dialog_failure, x.getMessage()));
            dialog.singleDismissButton(null);
            dialog.show();

            FileLog.e("tmessages", "problem backing up wallet" + x);
        } finally {
            // Closing in finally releases the file handle whether or not the write succeeded; an
            // error on close is ignored, so it cannot replace the original exception.
            try {
                if (cipherOut != null)
                    cipherOut.close();
            } catch (final IOException x) {
                // swallow
            }
        }
    }

    /**
     * Encrypts the serialized wallet the same way as backupWallet, but passes the ciphertext to
     * StartChatHttpManager together with the current user's id and the application's getDeviceId_2
     * value instead of writing a file. Only an IOException from this block is caught and shown as
     * the export failure dialog. The success line is logged as soon as the manager call returns,
     * and no toast is shown here.
     */
    private void backupWalletToServer(@Nonnull final String password) {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            wallet.writeTo(baos);
            baos.close();
            final byte[] plainBytes = baos.toByteArray();

            final String walletBackup = Crypto.encrypt(plainBytes, password.toCharArray());

            TLRPC.User currentUser = UserConfig.getCurrentUser();
            ApplicationLoader application = (ApplicationLoader) getApplication();
            // Each backup sends the user id and device id with the encrypted wallet;
            // restoreWalletFromServer sends the same pair to fetch it back.
            StartChatHttpManager.getInstance().backupStartcoinWallet(getApplicationContext(), currentUser.id, application.getDeviceId_2(), walletBackup);

            FileLog.d("tmessages", "backed up wallet to server");
        } catch (final IOException x) {
            final DialogBuilder dialog = DialogBuilder.warn(getParent(), R.string.import_export_keys_dialog_failure_title);
            dialog.setMessage(getString(R.string.export_keys_dialog_failure, x.getMessage()));
            dialog.singleDismissButton(null);
            dialog.show();

            FileLog.e("tmessages", "problem backing up wallet" + x);
        }
    }

    /**
     * Reads the whole backup file as UTF-8 text, decrypts it with the password into the serialized
     * wallet bytes, parses them into a new StartWallet and installs it via restoreWallet. Any
     * exception thrown along the way, from opening the file to parsing the wallet, shows a warning
     * whose retry button reopens the menu.
     */
    private void restoreWalletFromEncrypted(@Nonnull final File file, @Nonnull final String password) {
        BufferedReader cipherIn = null;

        try {
            cipherIn = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charsets.UTF_8));
            final StringBuilder cipherText = new StringBuilder();
            Io.copy(cipherIn, cipherText, 10000000L);
            // The reader is closed here and again in finally; a second close on a BufferedReader
            // has no effect.
            cipherIn.close();

            // decryptBytes reverses Crypto.encrypt and yields the bytes that StartWallet.writeTo
            // produced, which the StartWallet constructor parses back.
            final byte[] plainText = Crypto.decryptBytes(cipherText.toString(), password.toCharArray());
            final InputStream is = new ByteArrayInputStream(plainText);

            // The wallet is installed only after decryption and parsing both succeed, so a failure
            // leaves the current wallet and address in place.
            restoreWallet(new StartWallet(is));

            FileLog.d("tmessages", "successfully restored encrypted wallet: " + file);
        } catch (final Exception x) {
            final DialogBuilder dialog = DialogBuilder.warn(getParent(), R.string.import_export_keys_dialog_failure_title);
            dialog.setMessage(getString(R.string.import_keys_dialog_failure, x.getMessage()));
            dialog.setPositiveButton(R.string.button_dismiss, null);
            dialog.setNegativeButton(R.string.button_retry, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    // Retry simulates a tap on the menu button, so the user chooses the restore
                    // entry again and re-enters the path and password.
                    moreButton.performClick();
                }
            });
            dialog.show();

            FileLog.d("tmessages", "problem restoring wallet " + x);
        } finally {
            try {
                if (cipherIn != null)
                    cipherIn.close();
            } catch (final IOException x) {
                // swallow
            }
        }
    }

    /**
     * Requests the stored backup for the current user id and getDeviceId_2 value. The anonymous
     * listener overrides only success, where the returned wallet string is decrypted with the
     * captured password, parsed into a StartWallet and installed through restoreWallet. Exceptions
     * inside the callback show the same retry dialog as a file restore.
     */
    private void restoreWalletFromServer(@Nonnull final String password) {
        TLRPC.User currentUser = UserConfig.getCurrentUser();
        ApplicationLoader application = (ApplicationLoader) getApplication();
        StartChatHttpManager.getInstance().restoreStartcoinWallet(getApplicationContext(), currentUser.id, application.getDeviceId_2(), new HttpResultListener<WalletBackup>() {
            @Override
            public void success(WalletBackup body) {
                try {
                    // body.getWallet() holds the string produced by Crypto.encrypt in
                    // backupWalletToServer, so it must be decrypted with the same password used
                    // for that backup.
                    final byte[] plainText = Crypto.decryptBytes(body.getWallet(), password.toCharArray());
                    final InputStream is = new ByteArrayInputStream(plainText);

                    restoreWallet(new StartWallet(is));

                    FileLog.d("tmessages", "successfully restored encrypted wallet from server");
                } catch (final Exception x) {
                    final DialogBuilder dialog = DialogBuilder.warn(getParent(), R.string.import_export_keys_dialog_failure_title);
                    dialog.setMessage(getString(R.string.import_keys_dialog_failure, x.getMessage()));
                    dialog.setPositiveButton(R.string.button_dismiss, null);
                    dialog.setNegativeButton(R.string.button_retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Retry reopens the menu so the user can pick the server restore again
                            // and re-enter the password.
                            moreButton.performClick();
                        }
                    });
                    dialog.show();

                    FileLog.d("tmessages", "problem restoring wallet " + x);
                }
            }
        });
    }

    /**
     * Overload for a bitcoinj Wallet: hands it to the application's replaceWallet and disarms the
     * backup reminder in the bitcoin Configuration. It leaves this screen's StartWallet, address
     * and balance views unchanged.
     */
    private void restoreWallet(Wallet wallet) throws IOException {
        ApplicationLoader application = (ApplicationLoader) getApplication();
        application.replaceWallet(wallet);

        Configuration config = application.getBitCoinConfig();
        // The reminder is disarmed through the application's shared bitcoin Configuration, after
        // replaceWallet has returned without an exception.
        config.disarmBackupReminder();

        Toast.makeText(getParent(), "Your wallet has been restored!", Toast.LENGTH_SHORT).show();
    }
}
