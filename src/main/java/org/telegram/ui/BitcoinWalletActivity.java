/*
 * Shows the app's Bitcoin balances and runs a "more" menu that sends coins, shows the receive
 * address, and backs the wallet up to, or restores it from, an encrypted local file or a server.
 * onCreate caches the wallet and its current receive address, wires the menu button, and calls
 * updateView once to fill the balance views. Backups turn the wallet into protobuf bytes, encrypt
 * them with the user's password through Crypto.encrypt, and then either write the resulting string
 * to a timestamped file or pass it to StartChatHttpManager. Restores decrypt that text with
 * Crypto.decryptBytes, parse it through WalletUtils, and hand the wallet to restoreWallet.
 * restoreWallet swaps the wallet into the application, refreshes the cached address and balances,
 * and disarms the backup reminder. The wallet and userBitcoinAddress fields are shared by the menu
 * handlers and restoreWallet, so after a restore the later menu actions work on the new wallet.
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
import android.util.DisplayMetrics;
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

import org.bitcoinj.core.Coin;
import org.bitcoinj.core.Wallet;
import org.bitcoinj.store.WalletProtobufSerializer;
import org.bitcoinj.utils.Fiat;
import org.bitcoinj.utils.MonetaryFormat;
import org.bitcoinj.wallet.Protos;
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
import org.telegram.ui.Send.MoreMenuItem;
import org.telegram.utils.Crypto;
import org.telegram.utils.Io;
import org.telegram.utils.Iso8601Format;
import org.telegram.utils.WalletUtils;

/**
 * Dialogs, toasts and the adapter use getParent() as their context, so this activity must run
 * embedded in a parent activity. Outside one, getParent() returns null and those builders get no
 * context.
 */
public class BitcoinWalletActivity extends AbstractWalletDetailsActivity {

    /**
     * One BTC format shared by all instances. updateView calls noCode() so the currency code is
     * left out, then appends the localized bitcoin_code string itself.
     */
    static final MonetaryFormat btcFormat = MonetaryFormat.BTC;

    /**
     * Set from ApplicationLoader.getWallet() in onCreate and swapped by restoreWallet. Balance
     * reads, the receive address and both backup paths all go through this reference.
     */
    private Wallet wallet;

    private TextView availableBtcBalance;
    private TextView unconfirmedBtcBalance;
    private ImageButton moreButton;

    /**
     * Receive address cached as text when the screen opens and refreshed only by restoreWallet.
     * The receive-address dialog shows this cached value, not a freshly queried one.
     */
    private String userBitcoinAddress;

    /**
     * Read only by updateView. When true, and a rate with a non-null value is present, both
     * balances are shown in fiat instead of BTC.
     */
    private boolean useFiatUnits = false;
    /**
     * When true, updateView writes the unconfirmed line even when the unconfirmed amount is zero
     * or negative.
     */
    private boolean showUnconfirmedMsg = false;

    /**
     * Null means no rate is known. updateView then keeps the BTC text even if useFiatUnits is set.
     */
    @Nullable
    private ExchangeRatesProvider.ExchangeRate exchangeRate = null;

    private int userId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate and setContentView, so the views inflated
        // below pick it up.
        this.setTheme(R.style.Theme_TMessages);

        super.onCreate(savedInstanceState);

        // Both branches load the same layout. The only difference is that phones are locked to
        // portrait, while tablets keep the default orientation handling.
        if (AndroidUtilities.isTablet()) {
            setContentView(R.layout.activity_bitcoin_wallet_details);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.activity_bitcoin_wallet_details);
        }

        // The wallet must be non-null here, because it is dereferenced right away to read the
        // receive address.
        wallet = ApplicationLoader.getWallet();

        // Load the Bitcoin address

        userBitcoinAddress = wallet.currentReceiveAddress().toString();

        // Set up the balance views

        availableBtcBalance = (TextView) findViewById(R.id.availableBtcBalance);
        // Both balance views must be found before updateView runs at the end of onCreate, since it
        // writes to them without null checks.
        unconfirmedBtcBalance = (TextView) findViewById(R.id.unconfirmedBtcBalance);

        // Captured by the restore dialog's file picker as both its root and its default directory.
        final File backupPath = DirectoryConstants.EXTERNAL_WALLET_BACKUP_DIR.directory();

        moreButton = (ImageButton) findViewById(R.id.moreButton);

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Looked up again on every menu open. This way the backup dialog's "last backed
                // up" text and the restore dialog's prefilled path reflect backups made while the
                // screen was open. The value is null when no backup is found.
                final File lastBackupFile = getMostRecentBackup();

                // The switch in the click handler dispatches on the position in this array (0 to
                // 5). Reordering or inserting items means renumbering the cases to match. An icon
                // id of 0 means the row gets no drawable.
                final MoreMenuItem[] items = {
                        new MoreMenuItem(LocaleController.getString("more_menu_send_coins", R.string.more_menu_send_coins),R.drawable.shapeshift_icon),
                        new MoreMenuItem(LocaleController.getString("more_menu_show_receive_address", R.string.more_menu_show_receive_address),0),
                        new MoreMenuItem(LocaleController.getString("more_menu_wallet_backup", R.string.more_menu_wallet_backup),0),
                        new MoreMenuItem(LocaleController.getString("more_menu_wallet_restore", R.string.more_menu_wallet_restore),0),
                        new MoreMenuItem(LocaleController.getString("more_menu_wallet_backup_server", R.string.more_menu_wallet_backup_server),0),
                        new MoreMenuItem(LocaleController.getString("more_menu_wallet_restore_server", R.string.more_menu_wallet_restore_server),0)};

                // ArrayAdapter is overridden only to put each item's icon to the left of the text
                // that the standard dialog row layout produces.
                ListAdapter adapter = new ArrayAdapter<MoreMenuItem>(BitcoinWalletActivity.this.getParent(), android.R.layout.select_dialog_item, android.R.id.text1, items) {
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);
                        TextView tv = (TextView) v.findViewById(android.R.id.text1);
                        // A resource id of 0 clears the left drawable. This matters because rows
                        // can be recycled through convertView.
                        tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
                        DisplayMetrics metrics = BitcoinWalletActivity.this.getResources().getDisplayMetrics();
                        // Converts 5dp to pixels, rounded to the nearest integer. At density 2.0
                        // this gives (int)(10 + 0.5) = 10. At density 1.5 it gives (int)(7.5 +
                        // 0.5) = 8.
                        int dp5 = (int) (5 * metrics.density + 0.5f);
                        tv.setCompoundDrawablePadding(dp5);
                        return v;
                    }
                };

                AlertDialog.Builder adb = new AlertDialog.Builder(BitcoinWalletActivity.this.getParent());
                adb.setTitle(BitcoinWalletActivity.this.getString(R.string.more_menu_title));
                adb.setCancelable(true);
                adb.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {

                        // which is the tapped row's index in items.
                        switch (which) {

                            case 0:

                                // The activity is started from the application context, which is
                                // not an activity. Android therefore needs FLAG_ACTIVITY_NEW_TASK
                                // here. The extras are passed as literal values together with the
                                // localized bitcoin code as the default currency.
                                Intent intent = new Intent(ApplicationLoader.applicationContext, SendCoinsActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("user_id", -1);
                                intent.putExtra("dialog_id", -1L);
                                intent.putExtra("send_to_address",true);
                                intent.putExtra("default_send_currency", LocaleController.getString("bitcoin_code", R.string.bitcoin_code));
                                ApplicationLoader.applicationContext.startActivity(intent);
                                break;

                            case 1:

                                AlertDialog.Builder adb = new AlertDialog.Builder(BitcoinWalletActivity.this.getParent());
                                adb.setTitle("Receive address");

                                String addressString;

                                // With no cached address, the dialog shows placeholder text and an
                                // alert icon instead of the info icon.
                                if (userBitcoinAddress == null) {
                                    addressString = "Address not available";
                                    adb.setIcon(android.R.drawable.ic_dialog_alert);
                                } else {
                                    addressString = userBitcoinAddress;
                                    adb.setIcon(android.R.drawable.ic_dialog_info);
                                }

                                // Copied into a final local so the anonymous copy-button listener
                                // can capture it. If no address is cached, the placeholder text is
                                // what gets copied.
                                final String copiedAddress = addressString;

                                LayoutInflater receiveAddressInflater = getLayoutInflater();
                                View receiveAddressDialogView = receiveAddressInflater.inflate(R.layout.dialog_receive_address, null);
                                TextView addressMessageText = (TextView) receiveAddressDialogView.findViewById(R.id.textReceiveAddressMessage);
                                TextView addressText = (TextView) receiveAddressDialogView.findViewById(R.id.textReceiveAddress);

                                addressMessageText.setText("You can use the following address to deposit Bitcoins.");
                                addressText.setText(addressString);

                                adb.setView(receiveAddressDialogView);

                                // The neutral button puts the shown text on the system clipboard
                                // as plain text under the label "Bitcoin Address", then confirms
                                // with a short toast.
                                adb.setNeutralButton(R.string.more_menu_button_copy, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        ClipboardManager clipboard = (ClipboardManager) BitcoinWalletActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("Bitcoin Address", copiedAddress);
                                        clipboard.setPrimaryClip(clip);

                                        Toast.makeText(BitcoinWalletActivity.this.getParent(), "Address copied!", Toast.LENGTH_SHORT).show();
                                    }
                                });

                                adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                });

                                adb.setCancelable(true);

                                adb.create();
                                adb.show();

                                break;

                            case 2:

                                String backupMessage = "This will back up your Bitcoin wallet to an encrypted file on your mobile storage. You should keep this backup safe as it provides access to your Bitcoins.";

                                backupMessage += "\n\n";

                                String lastBackupDateMessage;

                                // The last backup time comes from the newest backup file's
                                // modification time. It is formatted as day-month-year and 24-hour
                                // time in the device's default time zone.
                                if (lastBackupFile != null) {
                                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);
                                    lastBackupDateMessage = "You last backed up at " + sdf.format(lastBackupFile.lastModified());
                                } else {
                                    lastBackupDateMessage = "You have never backed up your wallet.";
                                }

                                AlertDialog.Builder walletBackupBuilder = new AlertDialog.Builder(BitcoinWalletActivity.this.getParent());
                                walletBackupBuilder.setTitle("Backup wallet");

                                LayoutInflater walletBackupInflater = getLayoutInflater();
                                View walletBackupDialogView = walletBackupInflater.inflate(R.layout.dialog_backup_wallet, null);
                                TextView textBackupMessage = (TextView) walletBackupDialogView.findViewById(R.id.textBackupMessage);
                                textBackupMessage.setText(backupMessage);
                                TextView textLastBackupDateMessage = (TextView) walletBackupDialogView.findViewById(R.id.textLastBackupDateMessage);
                                textLastBackupDateMessage.setText(lastBackupDateMessage);

                                walletBackupBuilder.setView(walletBackupDialogView);

                                // Confirming opens a second dialog for the password. The outer
                                // dialogInterface is captured so it can be closed once the backup
                                // has run.
                                walletBackupBuilder.setPositiveButton(R.string.more_menu_button_backup, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        final AlertDialog.Builder adb = new AlertDialog.Builder(BitcoinWalletActivity.this.getParent());

                                        adb.setIcon(android.R.drawable.ic_dialog_info);

                                        adb.setTitle("Backup password");

                                        LayoutInflater passwordInflater = BitcoinWalletActivity.this.getLayoutInflater();
                                        View passwordDialogView = passwordInflater.inflate(R.layout.dialog_backup_password, null);
                                        final TextView textPasswordMessage = (TextView) passwordDialogView.findViewById(R.id.textBackupPasswordMessage);
                                        final EditText editPassword = (EditText) passwordDialogView.findViewById(R.id.editBackupPassword);

                                        textPasswordMessage.setText(R.string.more_menu_backup_password_message);

                                        // backupWallet runs synchronously here, before either
                                        // dialog is cancelled. A failure warning it shows
                                        // therefore appears while this click is still being
                                        // handled.
                                        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface passwordDialogInterface, int i) {
                                                String password = editPassword.getText().toString();
                                                backupWallet(password);
                                                passwordDialogInterface.cancel();
                                                dialogInterface.cancel();
                                            }
                                        });

                                        adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface passwordDialogInterface, int i) {
                                                passwordDialogInterface.cancel();
                                            }
                                        });

                                        adb.setView(passwordDialogView);

                                        adb.create();
                                        adb.show();
                                    }
                                });

                                walletBackupBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                });

                                walletBackupBuilder.setIcon(android.R.drawable.ic_dialog_info);

                                walletBackupBuilder.create();
                                walletBackupBuilder.show();

                                break;

                            case 3:

                                final AlertDialog.Builder walletRestoreBuilder = new AlertDialog.Builder(BitcoinWalletActivity.this.getParent());
                                walletRestoreBuilder.setTitle("Restore Bitcoin wallet");

                                // The shared restore message string is formatted with "Bitcoin" as
                                // its argument.
                                String restoreMessage = BitcoinWalletActivity.this.getString(R.string.more_menu_wallet_restore_message, "Bitcoin");

                                LayoutInflater walletRestoreInflater = getLayoutInflater();
                                View walletRestoreDialogView = walletRestoreInflater.inflate(R.layout.dialog_restore_wallet, null);
                                TextView restoreMessageText = (TextView) walletRestoreDialogView.findViewById(R.id.textRestoreMessage);
                                restoreMessageText.setText(restoreMessage);
                                ImageButton browseButton = (ImageButton) walletRestoreDialogView.findViewById(R.id.browseButton);
                                final EditText editFilePath = (EditText) walletRestoreDialogView.findViewById(R.id.editFilePath);

                                // The picker only fills the path field. The text in editFilePath,
                                // whether picked or typed, is what the restore reads later.
                                browseButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        FilePickerDialog fileDialog = new FilePickerDialog(BitcoinWalletActivity.this.getParent(), backupPath);

                                        fileDialog.addFileListener(new FilePickerDialog.FileSelectedListener() {
                                            public void fileSelected(File file) {
                                                editFilePath.setText(file.toString());
                                            }
                                        });

                                        fileDialog.setDefaultDirectory(backupPath);
                                        fileDialog.showDialog();
                                    }
                                });

                                // The path field is prefilled with the newest backup, so the
                                // common case needs only the password.
                                if (lastBackupFile != null) {
                                    editFilePath.setText(lastBackupFile.toString());
                                }

                                walletRestoreBuilder.setView(walletRestoreDialogView);

                                walletRestoreBuilder.setPositiveButton(R.string.more_menu_button_restore, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        final AlertDialog.Builder adb = new AlertDialog.Builder(BitcoinWalletActivity.this.getParent());

                                        adb.setIcon(android.R.drawable.ic_dialog_info);

                                        adb.setTitle("Backup password");

                                        LayoutInflater passwordInflater = BitcoinWalletActivity.this.getLayoutInflater();
                                        View passwordDialogView = passwordInflater.inflate(R.layout.dialog_backup_password, null);
                                        final TextView textPasswordMessage = (TextView) passwordDialogView.findViewById(R.id.textBackupPasswordMessage);
                                        final EditText editPassword = (EditText) passwordDialogView.findViewById(R.id.editBackupPassword);

                                        textPasswordMessage.setText(R.string.more_menu_restore_password_message);

                                        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface passwordDialogInterface, int i) {
                                                String password = editPassword.getText().toString();
                                                // The path is taken as typed, with no check that the
                                                // file exists. A missing or unreadable file surfaces
                                                // as an IOException inside
                                                // restoreWalletFromEncrypted, which shows the
                                                // failure dialog.
                                                File file = new File(editFilePath.getText().toString());
                                                restoreWalletFromEncrypted(file, password);
                                                passwordDialogInterface.cancel();
                                                dialogInterface.cancel();
                                            }
                                        });

                                        adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface passwordDialogInterface, int i) {
                                                passwordDialogInterface.cancel();
                                            }
                                        });

                                        adb.setView(passwordDialogView);

                                        adb.create();
                                        adb.show();
                                    }
                                });

                                walletRestoreBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                });

                                walletRestoreBuilder.setIcon(android.R.drawable.ic_dialog_info);

                                walletRestoreBuilder.create();
                                walletRestoreBuilder.show();

                                break;

                            case 4:

                                // This reuses the local backup layout but sets only the message.
                                // The last-backup text view keeps whatever text the layout
                                // defines.
                                String serverBackupMessage = "This will back up your Bitcoin wallet to an encrypted file on server.";

                                serverBackupMessage += "\n\n";

                                AlertDialog.Builder serverBackupBuilder = new AlertDialog.Builder(BitcoinWalletActivity.this.getParent());
                                serverBackupBuilder.setTitle("Backup wallet");

                                LayoutInflater serverBackupInflater = getLayoutInflater();
                                View serverBackupDialogView = serverBackupInflater.inflate(R.layout.dialog_backup_wallet, null);
                                TextView serverTextBackupMessage = (TextView) serverBackupDialogView.findViewById(R.id.textBackupMessage);
                                serverTextBackupMessage.setText(serverBackupMessage);

                                serverBackupBuilder.setView(serverBackupDialogView);

                                serverBackupBuilder.setPositiveButton(R.string.more_menu_button_backup, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        final AlertDialog.Builder adb = new AlertDialog.Builder(BitcoinWalletActivity.this.getParent());

                                        adb.setIcon(android.R.drawable.ic_dialog_info);

                                        adb.setTitle("Backup password");

                                        LayoutInflater passwordInflater = BitcoinWalletActivity.this.getLayoutInflater();
                                        View passwordDialogView = passwordInflater.inflate(R.layout.dialog_backup_password, null);
                                        final TextView textPasswordMessage = (TextView) passwordDialogView.findViewById(R.id.textBackupPasswordMessage);
                                        final EditText editPassword = (EditText) passwordDialogView.findViewById(R.id.editBackupPassword);

                                        textPasswordMessage.setText(R.string.more_menu_backup_password_message);

                                        // backupWalletToServer only starts the upload. Both
                                        // dialogs close right after that call returns, and no
                                        // server result is shown here.
                                        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface passwordDialogInterface, int i) {
                                                String password = editPassword.getText().toString();
                                                backupWalletToServer(password);
                                                passwordDialogInterface.cancel();
                                                dialogInterface.cancel();
                                            }
                                        });

                                        adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface passwordDialogInterface, int i) {
                                                passwordDialogInterface.cancel();
                                            }
                                        });

                                        adb.setView(passwordDialogView);

                                        adb.create();
                                        adb.show();
                                    }
                                });

                                serverBackupBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                });

                                serverBackupBuilder.setIcon(android.R.drawable.ic_dialog_info);

                                serverBackupBuilder.create();
                                serverBackupBuilder.show();

                                break;

                            case 5:

                                final AlertDialog.Builder serverRestoreBuilder = new AlertDialog.Builder(BitcoinWalletActivity.this.getParent());
                                serverRestoreBuilder.setTitle("Restore Bitcoin wallet");

                                String serverRestoreMessage = BitcoinWalletActivity.this.getString(R.string.more_menu_wallet_restore_message, "Bitcoin");

                                LayoutInflater serverRestoreInflater = getLayoutInflater();
                                // The server variant uses its own layout, with no file path field
                                // or browse button.
                                View serverRestoreDialogView = serverRestoreInflater.inflate(R.layout.dialog_restore_wallet_from_server, null);
                                TextView serverRestoreMessageText = (TextView) serverRestoreDialogView.findViewById(R.id.textRestoreMessage);
                                serverRestoreMessageText.setText(serverRestoreMessage);

                                serverRestoreBuilder.setView(serverRestoreDialogView);

                                serverRestoreBuilder.setPositiveButton(R.string.more_menu_button_restore, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        final AlertDialog.Builder adb = new AlertDialog.Builder(BitcoinWalletActivity.this.getParent());

                                        adb.setIcon(android.R.drawable.ic_dialog_info);

                                        adb.setTitle("Backup password");

                                        LayoutInflater passwordInflater = BitcoinWalletActivity.this.getLayoutInflater();
                                        View passwordDialogView = passwordInflater.inflate(R.layout.dialog_backup_password, null);
                                        final TextView textPasswordMessage = (TextView) passwordDialogView.findViewById(R.id.textBackupPasswordMessage);
                                        final EditText editPassword = (EditText) passwordDialogView.findViewById(R.id.editBackupPassword);

                                        textPasswordMessage.setText(R.string.more_menu_restore_password_message);

                                        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface passwordDialogInterface, int i) {
                                                String password = editPassword.getText().toString();
                                                // The restore request is asynchronous. The dialogs
                                                // close as soon as it is sent, and decryption and
                                                // the wallet swap happen later in the success
                                                // callback.
                                                restoreWalletFromServer(password);
                                                passwordDialogInterface.cancel();
                                                dialogInterface.cancel();
                                            }
                                        });

                                        adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface passwordDialogInterface, int i) {
                                                passwordDialogInterface.cancel();
                                            }
                                        });

                                        adb.setView(passwordDialogView);

                                        adb.create();
                                        adb.show();
                                    }
                                });

                                serverRestoreBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                });

                                serverRestoreBuilder.setIcon(android.R.drawable.ic_dialog_info);

                                serverRestoreBuilder.create();
                                serverRestoreBuilder.show();

                                break;

                            default:
                                break;
                        }
                    }
                });

                adb.create();
                adb.show();
            }
        });

        // Fills both balance views once. Since updateView is private, restoreWallet is the only
        // other place in this class that redraws them.
        updateView();
    }

    /**
     * Returns the newest file matching the backup file pattern in the backup directory. Callers
     * handle a null result, meaning no backup exists.
     */
    private File getMostRecentBackup() {

        return FileConstants.EXTERNAL_WALLET_BACKUP.mostRecentIn(DirectoryConstants.EXTERNAL_WALLET_BACKUP_DIR.directory());
    }

    /**
     * Reads the AVAILABLE balance and substitutes Coin.ZERO when the wallet returns null. The
     * balance is queried twice, once for the check and once for the value.
     */
    private Coin getAvailableBalance() {

        Coin balance;

        if (wallet.getBalance(Wallet.BalanceType.AVAILABLE) != null) {
            balance = wallet.getBalance(Wallet.BalanceType.AVAILABLE);
        } else {
            balance = Coin.ZERO;
        }

        return balance;
    }

    /**
     * Unconfirmed is computed as ESTIMATED minus AVAILABLE. For example, 1.5 BTC estimated and 1.2
     * BTC available gives 0.3 BTC. If AVAILABLE exceeds ESTIMATED, the difference comes out
     * negative. A null ESTIMATED balance yields zero.
     */
    private Coin getUnconfirmedBalance() {

        Coin balanceUnconfirmed;

        if (wallet.getBalance(Wallet.BalanceType.ESTIMATED) != null) {
            Coin balanceEst = wallet.getBalance(Wallet.BalanceType.ESTIMATED);
            Coin balance = getAvailableBalance();
            balanceUnconfirmed = balanceEst.subtract(balance);

        } else {
            balanceUnconfirmed = Coin.ZERO;
        }

        return balanceUnconfirmed;
    }

    /**
     * Formats both balances as plain BTC numbers followed by the localized code. For example,
     * 150000000 satoshis becomes "1.50" plus the code. Both are then replaced by fiat strings when
     * conversion is possible.
     */
    private void updateView() {

        Coin balance = getAvailableBalance();
        Coin balanceUnconfirmed = getUnconfirmedBalance();

        String availableBalanceString = btcFormat.noCode().format(balance)+" "+getString(R.string.bitcoin_code);
        String unconfirmedBalanceString = btcFormat.noCode().format(balanceUnconfirmed)+" "+getString(R.string.bitcoin_code);

        // All three conditions must hold to convert. Otherwise the BTC strings built above are
        // kept.
        if (useFiatUnits && exchangeRate != null && exchangeRate.rate != null) {

            Fiat localValue = exchangeRate.rate.coinToFiat(balance);
            availableBalanceString = localValue.toFriendlyString();

            Fiat localEstimatedValue = exchangeRate.rate.coinToFiat(balanceUnconfirmed);
            unconfirmedBalanceString = localEstimatedValue.toFriendlyString();
        }

        availableBtcBalance.setText(availableBalanceString);

        // The unconfirmed line is written only for a positive amount or when showUnconfirmedMsg is
        // set. Otherwise the view keeps whatever text it already had, from the layout or an
        // earlier call.
        if (balanceUnconfirmed.getValue() > 0 || showUnconfirmedMsg) {
            unconfirmedBtcBalance.setText(getString(R.string.unconfirmed_balance, unconfirmedBalanceString));
        }
    }

    private void backupWallet(@Nonnull String password) {

        // Creates only the last level of the backup directory and ignores the result. If creation
        // fails, opening the file below throws and reaches the catch block.
        DirectoryConstants.EXTERNAL_WALLET_BACKUP_DIR.directory().mkdir();

        final DateFormat dateFormat = Iso8601Format.newDateFormat();
        dateFormat.setTimeZone(TimeZone.getDefault());

        // The file name is the backup reference, a hyphen, and an ISO 8601 timestamp in the
        // device's time zone. Each backup therefore gets a new file, and getMostRecentBackup can
        // pick the newest.
        final File file = new File(DirectoryConstants.EXTERNAL_WALLET_BACKUP_DIR.directory(), FileConstants.EXTERNAL_WALLET_BACKUP.reference()+"-"+dateFormat.format(new Date()));
        // The wallet is serialized before the output file is opened, so it is captured as it
        // stands at this call.
        final Protos.Wallet walletProto = new WalletProtobufSerializer().walletToProto(wallet);

        Writer cipherOut = null;

        try {

            // The protobuf is written into memory first, so the whole plaintext can be encrypted
            // in one call.
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            walletProto.writeTo(baos);
            baos.close();
            final byte[] plainBytes = baos.toByteArray();

            // The encrypted result is a String written as UTF-8 text. restoreWalletFromEncrypted
            // reads it back with the same charset.
            cipherOut = new OutputStreamWriter(new FileOutputStream(file), Charsets.UTF_8);
            cipherOut.write(Crypto.encrypt(plainBytes, password.toCharArray()));
            cipherOut.flush();

            FileLog.d("tmessages", "backed up wallet to: '" + file + "'");

        } catch (final IOException x) {

            // An I/O failure shows a warning with the exception message and a single dismiss
            // button, then logs the error.
            final DialogBuilder dialog = DialogBuilder.warn(getParent(), R.string.import_export_keys_dialog_failure_title);
            String errorMessage = getString(R.string.export_keys_dialog_failure, x.getMessage());
            dialog.setMessage(errorMessage);
            dialog.singleDismissButton(null);
            dialog.show();

            FileLog.e("tmessages", "problem backing up wallet" + x);

        } finally {
            // The writer is closed in finally whatever the outcome. A failure while closing is
            // ignored, so it cannot replace the warning already shown.
            try {
                if (cipherOut != null) {
                    cipherOut.close();
                }
            } catch (final IOException x) {
                // swallow
            }
        }
    }

    /**
     * Uses the same serialize-then-encrypt steps as the file backup. Only the encrypted string,
     * the current user's id and the device id are passed to the HTTP manager. The success log is
     * written as soon as that call returns.
     */
    private void backupWalletToServer(@Nonnull String password) {

        final Protos.Wallet walletProto = new WalletProtobufSerializer().walletToProto(wallet);

        try {

            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            walletProto.writeTo(baos);
            baos.close();
            final byte[] plainBytes = baos.toByteArray();

            String walletBackup = Crypto.encrypt(plainBytes, password.toCharArray());

            // The current user is dereferenced without a check, so a logged-in user is required.
            TLRPC.User currentUser = UserConfig.getCurrentUser();
            ApplicationLoader application = (ApplicationLoader) getApplication();

            StartChatHttpManager.getInstance().backupBtcWallet(this.getApplicationContext(), currentUser.id, application.getDeviceId_2(), walletBackup);

            FileLog.d("tmessages", "backed up wallet to server");

        } catch (final IOException x) {

            final DialogBuilder dialog = DialogBuilder.warn(getParent(), R.string.import_export_keys_dialog_failure_title);
            String errorMessage = getString(R.string.export_keys_dialog_failure, x.getMessage());
            dialog.setMessage(errorMessage);
            dialog.singleDismissButton(null);
            dialog.show();

            FileLog.e("tmessages", "problem backing up wallet" + x);
        }
    }

    /**
     * Reads the whole file as UTF-8 text into cipherText, passing 10000000L as Io.copy's limit. It
     * then decrypts that text with the password and restores the parsed wallet.
     */
    private void restoreWalletFromEncrypted(@Nonnull File file, @Nonnull String password) {

        BufferedReader cipherIn = null;

        try {

            cipherIn = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charsets.UTF_8));
            final StringBuilder cipherText = new StringBuilder();
            Io.copy(cipherIn, cipherText, 10000000L);
            // The reader is closed here after copying and again in finally. The second close is
            // guarded by the null check and its IOException is ignored.
            cipherIn.close();

            // Decrypted bytes are parsed by WalletUtils, which accepts either a protobuf wallet or
            // the other format its name gives.
            final byte[] plainText = Crypto.decryptBytes(cipherText.toString(), password.toCharArray());
            final InputStream is = new ByteArrayInputStream(plainText);

            restoreWallet(WalletUtils.restoreWalletFromProtobufOrBase58(is));

            FileLog.d("tmessages", "successfully restored encrypted wallet: " + file);

        } catch (final IOException x) {

            // On failure the user can dismiss the dialog or retry, which opens the "more" menu
            // again.
            final DialogBuilder dialog = DialogBuilder.warn(getParent(), R.string.import_export_keys_dialog_failure_title);
            dialog.setMessage(getString(R.string.import_keys_dialog_failure, x.getMessage()));
            dialog.setPositiveButton(R.string.button_dismiss, null);
            dialog.setNegativeButton(R.string.button_retry, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    // Clicking the more button again runs its listener, which rebuilds and shows
                    // the menu, so the user can pick restore again.
                    moreButton.performClick();
                }
            });
            dialog.show();

            FileLog.d("tmessages", "problem restoring wallet " + x);
        } finally {
            try {
                if (cipherIn != null) {
                    cipherIn.close();
                }
            } catch (final IOException x) {
                // swallow
            }
        }
    }

    /**
     * Sends the request with the current user's id and device id. Only the success callback is
     * handled here. In it, the returned text is decrypted with the captured password and the
     * wallet is restored.
     */
    private void restoreWalletFromServer(@Nonnull String password) {

        TLRPC.User currentUser = UserConfig.getCurrentUser();
        ApplicationLoader application = (ApplicationLoader) getApplication();

        StartChatHttpManager.getInstance().restoreBtcWallet(this.getApplicationContext(), currentUser.id, application.getDeviceId_2(), new HttpResultListener<WalletBackup>() {
            @Override
            public void success(WalletBackup body) {

                try {

                    // This is the same decrypt-and-parse path as the file restore, applied to the
                    // wallet string returned by the server.
                    final byte[] plainText = Crypto.decryptBytes(body.getWallet(), password.toCharArray());
                    final InputStream is = new ByteArrayInputStream(plainText);

                    restoreWallet(WalletUtils.restoreWalletFromProtobufOrBase58(is));

                    FileLog.d("tmessages", "successfully restored encrypted wallet from server");

                } catch (final IOException x) {

                    // The dialog and retry behaviour match the file restore. The outer activity is
                    // named explicitly because this code runs inside the listener.
                    final DialogBuilder dialog = DialogBuilder.warn(BitcoinWalletActivity.this.getParent(), R.string.import_export_keys_dialog_failure_title);
                    dialog.setMessage(getString(R.string.import_keys_dialog_failure, x.getMessage()));
                    dialog.setPositiveButton(R.string.button_dismiss, null);
                    dialog.setNegativeButton(R.string.button_retry, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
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
     * Replaces the application's wallet, and this screen's wallet, address and balances.
     */
    private void restoreWallet(final Wallet wallet) throws IOException {

        // The application's wallet is replaced first, then this screen's field, then the address
        // derived from the new wallet. updateView must come after the field update, because it
        // reads balances from this.wallet.
        ApplicationLoader application = (ApplicationLoader) getApplication();
        application.replaceWallet(wallet);
        this.wallet = wallet;
        userBitcoinAddress = wallet.currentReceiveAddress().toString();
        updateView();

        // After a successful restore, the backup reminder in the bitcoin configuration is
        // disarmed.
        final Configuration config = application.getBitCoinConfig();
        config.disarmBackupReminder();

        Toast.makeText(this.getParent(), "Your wallet has been restored!", Toast.LENGTH_SHORT).show();
    }
}
