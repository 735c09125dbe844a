/*
 * Drives the Bitcoin send screen. onCreate wires the amount field, and the address field when
 * there is one, to validators that enable the send button. It also asks the HTTP manager to fill
 * walletParams with the recipient's addresses and shows the wallet's balances. A click resolves
 * the address, and signAndSendPayment runs the wallet send on a private background thread. One of
 * onSent, onInsufficientMoney or onFailure is then posted to the main-thread handler. The sending
 * flag is set before the post and cleared by the two error handlers, so a second click does not
 * start another send while one is pending.
 */
package org.telegram.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.InsufficientMoneyException;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.Wallet;
import org.bitcoinj.params.MainNetParams;
import org.welnotec.org.messenger.R;
import org.telegram.android.AndroidUtilities;
import org.telegram.android.LocaleController;
import org.telegram.android.SendMessagesHelper;
import org.telegram.httpapi.StartChatHttpManager;
import org.telegram.httpapi.bean.WalletParameters;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;

/**
 * Screen for sending BTC. Without the "send_to_address" extra the coins go to the chat partner's
 * Bitcoin address, looked up by user id; with it, the user types the address. The payment is
 * signed and committed to the local wallet.
 */
public class BitcoinActivity extends AbstractWalletActivity {

    /**
     * The application-wide wallet; balances are read from it on the main thread and sends run
     * against it on the background thread.
     */
    private Wallet wallet;

    private EditText editAddress;
    private EditText editCoinAmount;
    private TextView sendCoinsButton;
    private TextView availableBtcBalance;
    private TextView unconfirmedBtcBalance;
    /**
     * Runs the wallet send off the main thread; its thread is started in onCreate.
     */
    private Handler backgroundHandler;
    /**
     * Results from the background thread come back through this so that dialogs and views are
     * touched only on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Both flags are set by the text watchers; addressValid only counts when sendToAddress is set.
     */
    private boolean amountValid = false;
    private boolean addressValid = false;
    private boolean sendToAddress;
    /**
     * Blocks a second send while one is in flight; only the failure paths clear it, and onSent
     * leaves it set.
     */
    private boolean sending = false;
    private long dialog_id;
    /**
     * Filled by getWalletAddresses; the click handler reads its Bitcoin address when no address is
     * typed.
     */
    private WalletParameters walletParams;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        setTheme(R.style.Theme_TMessages);
        super.onCreate(savedInstanceState);
        if (!AndroidUtilities.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_send_coins);

        wallet = ApplicationLoader.getWallet();

        // A dedicated looper thread at background priority, so the wallet send never runs on the
        // UI thread.
        HandlerThread backgroundThread = new HandlerThread("backgroundThread", Process.THREAD_PRIORITY_BACKGROUND);
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());

        availableBtcBalance = (TextView) findViewById(R.id.availableBalance);
        unconfirmedBtcBalance = (TextView) findViewById(R.id.unconfirmedBalance);
        ((TextView) findViewById(R.id.textCoinToSend)).setText(R.string.bitcoin_code);
        ((TextView) findViewById(R.id.textFee)).setText(getString(R.string.network_fee_message, Transaction.REFERENCE_DEFAULT_MIN_TX_FEE.toFriendlyString()));
        editAddress = (EditText) findViewById(R.id.editAddress);
        editCoinAmount = (EditText) findViewById(R.id.editCoinAmount);

        editCoinAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // An emptied field leaves amountValid and the button as they were.
                if (editCoinAmount.getText().toString().length() > 0) {
                    Coin value = parseAmount();
                    // Valid only when the amount is positive and not above the available balance;
                    // with 0.5 BTC available, 0.5 passes while 0.6 or 0 fails. Text that does not
                    // parse gives null and counts as invalid.
                    amountValid = value != null && value.signum() > 0 && value.compareTo(getAvailableBalance()) <= 0;
                    editCoinAmount.setTextColor(getResources().getColor(amountValid ? R.color.fg_ok : R.color.fg_error));
                    updateSendCoinsButtonState();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        sendCoinsButton = (TextView) findViewById(R.id.send_coins_button);
        sendCoinsButton.setText(LocaleController.getString("button_send_coins", R.string.button_send_coins).toUpperCase());
        sendCoinsButton.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
        sendCoinsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Without the extra, the recipient is the partner's address from walletParams; if
                // that fails to parse, signAndSendPayment shows the invalid-address dialog.
                String address = sendToAddress ? editAddress.getText().toString() : walletParams.getBitcoinAddress();
                Coin amount = parseAmount();
                // The balance check rests on the button's enabled state; the sending flag drops
                // clicks while a send is running.
                if (!sending && amount != null) {
                    signAndSendPayment(parseAddress(address), amount);
                }
            }
        });

        // Defaults to false, so the address row stays hidden and the partner's address is used.
        sendToAddress = getIntent().getBooleanExtra("send_to_address", false);
        if (sendToAddress) {
            LinearLayout addressContainer = (LinearLayout) findViewById(R.id.addressContainer);
            addressContainer.setVisibility(View.VISIBLE);
            editAddress.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    // Any text the main-network address parser rejects, including an address for
                    // another network, marks the field invalid.
                    addressValid = parseAddress(editAddress.getText().toString()) != null;
                    editAddress.setTextColor(getResources().getColor(addressValid ? R.color.fg_ok : R.color.fg_error));
                    updateSendCoinsButtonState();
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }

        // -1 when the extra is absent; it is used only to post the sent-coins chat message.
        dialog_id = getIntent().getLongExtra("dialog_id", -1);
        walletParams = new WalletParameters();
        // Looks up the partner's wallet addresses by user id, which is -1 when absent, and stores
        // them in walletParams.
        StartChatHttpManager.getInstance().getWalletAddresses(this, getIntent().getIntExtra("user_id", -1), getWalletApplication().getDeviceId_2(), walletParams);

        updateView();
        MaybeMaintenanceFragment.add(getFragmentManager());
    }

    private void updateSendCoinsButtonState() {
        // Example: in partner mode a valid amount enables the button even with an empty address
        // field, since addressValid is then ignored.
        sendCoinsButton.setEnabled(amountValid && (addressValid || !sendToAddress));
    }

    /**
     * Reads the text as a BTC amount, so 0.01 becomes 1000000 satoshis; malformed text or more
     * than eight decimal places gives null.
     */
    private Coin parseAmount() {
        try {
            return Coin.parseCoin(editCoinAmount.getText().toString());
        } catch (IllegalArgumentException | ArithmeticException e) {
            return null;
        }
    }

    /**
     * Catches every exception, so a bad checksum, a wrong network and a malformed string all give
     * null.
     */
    private static Address parseAddress(String address) {
        try {
            return new Address(MainNetParams.get(), address);
        } catch (Exception e) {
            return null;
        }
    }

    private Coin getAvailableBalance() {
        return wallet.getBalance(Wallet.BalanceType.AVAILABLE);
    }

    private void updateView() {
        Coin balance = getAvailableBalance();
        // ESTIMATED includes unconfirmed coins, so the difference is the pending part; 1.2
        // estimated minus 1.0 available shows 0.2.
        Coin balanceUnconfirmed = wallet.getBalance(Wallet.BalanceType.ESTIMATED).subtract(balance);
        availableBtcBalance.setText(balance.toFriendlyString());
        // A zero or negative difference leaves the unconfirmed line as the layout had it.
        if (balanceUnconfirmed.signum() > 0) {
            unconfirmedBtcBalance.setText(getString(R.string.unconfirmed_balance, balanceUnconfirmed.toFriendlyString()));
        }
    }

    private void signAndSendPayment(final Address address, final Coin amount) {
        // Checked before sending is set, so an invalid address never blocks later clicks.
        if (address == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(LocaleController.getString("AppName", R.string.AppName));
            builder.setMessage(LocaleController.getString("invalid_bitcoin_address", R.string.invalid_bitcoin_address));
            builder.setNeutralButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SendCoinsActivity.sInstance.finish();
                }
            });
            builder.show();
            return;
        }
        // Set on the main thread before the post, so a click arriving in the meantime is ignored.
        sending = true;
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the background thread; every outcome is posted back through handler
                    // because the callbacks touch views.
                    wallet.sendCoinsOffline(Wallet.SendRequest.to(address, amount));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onSent(amount);
                        }
                    });
                } catch (final InsufficientMoneyException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onInsufficientMoney(e.missing);
                        }
                    });
                } catch (final Exception e) {
                    // Only the general failure is logged; the shortfall goes straight to its
                    // dialog.
                    FileLog.e("tmessages", "cannot send bitcoins", e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onFailure(e);
                        }
                    });
                }
            }
        });
    }

    private void onSent(Coin amount) {
        // The chat message announcing the payment goes out only in partner mode, into the
        // dialog_id taken from the intent.
        if (!sendToAddress) {
            SendMessagesHelper.getInstance().prepareSendingText("[StartChat] I just sent you " + amount.toFriendlyString(), dialog_id);
        }
        SendCoinsActivity.sInstance.finish();
        moveTaskToBack(true);
    }

    private void onInsufficientMoney(Coin missing) {
        sending = false;
        // The same pending figure as in updateView, estimated minus available; it is shown only
        // when positive.
        final Coin pending = wallet.getBalance(Wallet.BalanceType.ESTIMATED).subtract(getAvailableBalance());
        final StringBuilder msg = new StringBuilder();
        msg.append(LocaleController.formatString("send_coins_fragment_insufficient_money_msg1", R.string.send_coins_fragment_insufficient_money_msg1,
                missing.toFriendlyString())).append("\n\n");
        if (pending.signum() > 0) {
            msg.append(LocaleController.formatString("send_coins_fragment_pending", R.string.send_coins_fragment_pending,
                    pending.toFriendlyString())).append("\n\n");
        }
        msg.append(LocaleController.getString("send_coins_fragment_insufficient_money_msg2", R.string.send_coins_fragment_insufficient_money_msg2));
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(LocaleController.getString("send_coins_fragment_insufficient_money_title", R.string.send_coins_fragment_insufficient_money_title));
        builder.setMessage(msg);
        builder.setNegativeButton(LocaleController.getString("Cancel", R.string.Cancel), null);
        builder.show().setCanceledOnTouchOutside(true);
    }

    private void onFailure(Exception exception) {
        // Cleared so that the user can retry after dismissing the dialog.
        sending = false;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(LocaleController.getString("AppName", R.string.AppName));
        // Shows the exception's class name and message exactly as toString gives them.
        builder.setMessage(exception.toString());
        builder.setNeutralButton(R.string.button_dismiss, null);
        builder.show().setCanceledOnTouchOutside(true);
    }
}
