/*
 * Sends START coins from the app's wallet, either to the chat partner's wallet address or, when
 * the intent extra "send_to_address" is true, to an address the user types. A typed address can be
 * a START address, or a Bitcoin address that is reached through a ShapeShift deposit address. Text
 * watchers on the amount and address fields set validity flags, and updateSendCoinsButtonState
 * combines those flags to enable or disable the button. A click resolves validatedAddress, and
 * signAndSendPayment then builds a send request and runs SendCoinsOfflineTask on a background
 * HandlerThread. The state field blocks a new send unless it is INPUT; only handleIntent and the
 * insufficient-money path set it back to INPUT.
 */
package org.telegram.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.bitcoinj.core.Coin;
import org.bitcoinj.utils.MonetaryFormat;
import org.welnotec.org.messenger.R;
import org.telegram.ShapeShift.ShapeShiftAddressEvent;
import org.telegram.ShapeShift.ShapeShiftCoin;
import org.telegram.ShapeShift.ShapeShiftDepositAddressEvent;
import org.telegram.ShapeShift.ShapeShiftMarket;
import org.telegram.android.AndroidUtilities;
import org.telegram.android.LocaleController;
import org.telegram.android.SendMessagesHelper;
import org.telegram.httpapi.StartChatHttpManager;
import org.telegram.httpapi.bean.WalletParameters;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.startcoin.model.StartTransaction;
import org.telegram.startcoin.model.StartWallet;
import org.telegram.startcoin.raw.Address;
import org.telegram.startcoin.raw.STARTUnit;
import org.telegram.startcoin.raw.StartCoin;
import org.telegram.startcoin.send.SendCoinsOfflineTask;

public class StartcoinActivity extends AbstractWalletActivity implements NfcAdapter.CreateNdefMessageCallback {
    static final MonetaryFormat btcFormat = MonetaryFormat.BTC;

    private static final int ID_RATE_LOADER = 1;

    /**
     * Identifiers for showDialog; checkLowStorageAlert passes DIALOG_LOW_STORAGE_ALERT.
     */
    private static final int DIALOG_RESTORE_WALLET = 0;
    private static final int DIALOG_BACKUP_WALLET = 1;
    private static final int DIALOG_TIMESKEW_ALERT = 2;
    private static final int DIALOG_VERSION_ALERT = 3;
    private static final int DIALOG_LOW_STORAGE_ALERT = 4;

    private ApplicationLoader application;

    /**
     * Shared wallet from ApplicationLoader; it supplies balances, the return address for
     * ShapeShift and the funds for SendCoinsOfflineTask.
     */
    private StartWallet wallet;

    private EditText editAddress;
    private EditText editCoinAmount;
    /**
     * Created with the activity on the main thread, so it runs on the UI looper; onResume posts
     * the delayed blockchain-service start here and onPause clears it.
     */
    private Handler handler = new Handler();
    private ShapeShiftCoin btc;
    private ShapeShiftCoin start;
    /**
     * START-to-BTC market that supplies rate, minimumDeposit, maximumDeposit and deposit
     * addresses; it stays null if construction throws in onCreate.
     */
    private ShapeShiftMarket start_btc;
    private long dialog_id;

    /**
     * Limit on retries after ShapeShift returns a null deposit address. Starting from 0, each null
     * reply raises depositAddressTries and clicks again; once it reaches 5, the next null reply
     * resets it to 0 and shows a toast, so six requests are made in all.
     */
    private final int depositAddressMaxTries = 5;
    private int depositAddressTries;
    private TextView sendCoinsButton;
    private TextView availableStartBalance;
    private TextView unconfirmedStartBalance;
    private TextView textCoinToSend;
    private TextView textFee;
    /**
     * Posts onto backgroundThread; SendCoinsOfflineTask gets it so signing and sending happen off
     * the main thread.
     */
    private Handler backgroundHandler;
    private HandlerThread backgroundThread;

    private LoaderManager loaderManager;

    /**
     * Receiver for the next send, overwritten by every validateReceivingAddress(String) call,
     * including on each keystroke in the address field; signAndSendPayment shows an error dialog
     * instead of sending while it is null.
     */
    private Address validatedAddress = null;
    /**
     * Set by the amount watcher; together with the two address flags below it drives the send
     * button and everythingValid.
     */
    private boolean amountValid = false;
    private boolean startAddressValid = false;
    private boolean btcAddressValid = false;
    private StartTransaction sentTransaction = null;
    private AtomicReference<byte[]> paymentRequestRef = new AtomicReference<byte[]>();
    /**
     * everythingValid is true only in INPUT, so a send that has started, or has failed, blocks
     * another one.
     */
    private State state = State.INPUT;
    private boolean useFiatUnits = false;
    private boolean showUnconfirmedMsg = false;
    /**
     * Read from the "send_to_address" extra; false means the receiver comes from walletParams.
     */
    private boolean sendToAddress;

    private int userId = -1;
    /**
     * Filled by StartChatHttpManager.getWalletAddresses in handleIntent; in chat mode its START
     * address becomes the receiver.
     */
    private WalletParameters walletParams = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the views inflated below use it.
        setTheme(R.style.Theme_TMessages);
        super.onCreate(savedInstanceState);

        // Both branches use the same layout; only phones are also locked to portrait.
        if (AndroidUtilities.isTablet()) {
            setContentView(R.layout.activity_send_coins);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.activity_send_coins);
        }

        application = getWalletApplication();
        wallet = ApplicationLoader.getStartWallet();

        // Started here and quit in onDestroy; its looper backs backgroundHandler.
        backgroundThread = new HandlerThread("backgroundThread", Process.THREAD_PRIORITY_BACKGROUND);
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());

        availableStartBalance = (TextView) findViewById(R.id.availableBalance);
        unconfirmedStartBalance = (TextView) findViewById(R.id.unconfirmedBalance);
        textCoinToSend = (TextView) findViewById(R.id.textCoinToSend);
        textFee = (TextView) findViewById(R.id.textFee);
        // The network fee shown is a fixed text and is not computed from the transaction.
        textFee.setText(getString(R.string.network_fee_message, "0.001 START"));

        this.editCoinAmount = (EditText) findViewById(R.id.editCoinAmount);
        this.editAddress  = (EditText) findViewById(R.id.editAddress);

        // The hint is hidden while the field has focus and restored when focus leaves.
        editCoinAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editCoinAmount.setHint("");
                }
                else {
                    editCoinAmount.setHint(LocaleController.getString("insert_amount", R.string.insert_amount));
                }
            }
        });
        editCoinAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // A cleared field is no amount.
                if (editCoinAmount.getText().toString().length() > 0) {
                    // value stays ZERO when parsing throws; parseFailed is what marks the amount
                    // invalid.
                    StartCoin value = StartCoin.ZERO;
                    boolean parseFailed = false;
                    try {
                        // The localized coin code is appended after a space before parsing.
                        value = StartCoin.fromString(editCoinAmount.getText().toString() + " " + LocaleController.getString("startcoin_code", R.string.startcoin_code));

                    } catch (ArithmeticException | IllegalArgumentException e) {
                        parseFailed = true;
                    }
                    // The amount is valid only if it parses, does not exceed the available balance
                    // (equal is allowed, so a balance of 10 accepts "10") and, on the Bitcoin
                    // route, lies within the market bounds. isAmountValid parses the text again
                    // with Double.parseDouble, and the && order means that happens only after
                    // StartCoin parsing succeeded.
                    if (!parseFailed && (value.compareTo(getAvailableBalance()) <= 0) && isAmountValid()) {
                        editCoinAmount.setTextColor(getResources().getColor(R.color.fg_ok));
                        amountValid = true;
                    } else {
                        editCoinAmount.setTextColor(getResources().getColor(R.color.fg_error));
                        amountValid = false;
                    }
                    // Re-evaluated on every keystroke so the button follows the current text.
                    updateSendCoinsButtonState();
                    editCoinAmount.invalidate();
                } else {
                    amountValid = false;
                    updateSendCoinsButtonState();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        this.sendCoinsButton = (TextView) findViewById(R.id.send_coins_button);

        if (this.sendCoinsButton != null) {
            this.sendCoinsButton.setText(LocaleController.getString("button_send_coins", R.string.button_send_coins).toUpperCase());
            this.sendCoinsButton.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
        }

        assert this.sendCoinsButton != null;

        // Retry counter for deposit-address requests, starting from zero for this screen.
        depositAddressTries = 0;

        this.sendCoinsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Typed-address mode: the route depends on which address check last passed.
                if (sendToAddress) {
                    String address = editAddress.getText().toString();

                    // Bitcoin route: ShapeShift is given the typed Bitcoin address and the
                    // wallet's own public address and answers through the callback with a deposit
                    // address for the START coins.
                    if (btcAddressValid) {
                        try {
                            start_btc.getDepositAddress(address, wallet.getPublicAddress().toString(), new ShapeShiftDepositAddressEvent() {
                                @Override
                                public void depositAddressEvent(final ShapeShiftCoin depositCoin, final ShapeShiftCoin withdrawCoin, String depositAddress) {
                                    // A null deposit address triggers another onClick with the
                                    // same view until the retry limit is hit.
                                    if (depositAddress == null) {
                                        if (depositAddressTries >= depositAddressMaxTries) {
                                            depositAddressTries = 0;
                                            Toast.makeText(StartcoinActivity.this, "Unable to retrieve deposit address from ShapeShift", Toast.LENGTH_SHORT).show();
                                        } else {
                                            depositAddressTries++;
                                            onClick(v);
                                        }
                                    }
                                    else {
                                        Log.d("StartcoinActivity", "Received deposit address from ShapeShift: "+depositAddress);

                                        // The ShapeShift deposit address becomes the receiver, so
                                        // the START coins go to ShapeShift and not to the typed
                                        // Bitcoin address.
                                        validateReceivingAddress(depositAddress);

                                        // Rechecked inside the callback because the state or
                                        // amount may have changed since the click.
                                        if(everythingValid()) {
                                            AlertDialog.Builder adb = new AlertDialog.Builder(StartcoinActivity.this);
                                            adb.setTitle("Convert coins");
                                            adb.setIcon(android.R.drawable.ic_dialog_info);

                                            // These numbers are only for the confirmation text;
                                            // signAndSendPayment parses the field again for the
                                            // amount actually sent. The text is scaled by 1E8 and
                                            // the rate is applied to the scaled value. With "2.5"
                                            // and a rate of 0.0001, that gives 250000000 START
                                            // units and 25000 satoshis. longValue() drops any
                                            // fraction.
                                            Double fromAmount = Double.parseDouble(editCoinAmount.getText().toString());
                                            fromAmount = fromAmount*1E8;

                                            Double toAmountSatoshis = fromAmount*start_btc.rate;

                                            StartCoin startAmount = StartCoin.fromLong(fromAmount.longValue());
                                            Coin btcAmount = Coin.valueOf(toAmountSatoshis.longValue());

                                            adb.setMessage("You are about to convert "+startAmount.toBestString()+" for "+btcAmount.toFriendlyString()+" using ShapeShift.io. Do you wish to proceed?");
                                            adb.setPositiveButton(android.R.string.yes,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Payment on this route happens only after the user
                                                            // confirms here.
                                                            signAndSendPayment();
                                                            dialog.cancel();
                                                        }
                                                    });
                                            adb.setNegativeButton(android.R.string.cancel,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                            adb.create();
                                            adb.show();
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Log.e("StartcoinActivity", e.toString());
                        }
                    } else if (startAddressValid) {
                        validateReceivingAddress(address);
                    }
                }
                else {
                    // Chat mode: if walletParams has no START address yet, validatedAddress keeps
                    // its earlier value, which is null when nothing was resolved before.
                    validateReceivingAddress(walletParams);
                }

                // The Bitcoin route is left out because its payment starts from the confirmation
                // dialog in the ShapeShift callback.
                if(!btcAddressValid) {
                    if (everythingValid()) {
                        signAndSendPayment();
                    }
                }
            }
        });

        final View.OnClickListener onBalanceLabelClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            }
        };

        this.availableStartBalance.setOnClickListener(onBalanceLabelClickListener);

        this.textCoinToSend.setOnClickListener(onBalanceLabelClickListener);

        // If construction throws, the error is logged and the market fields stay null.
        try {
            this.start = new ShapeShiftCoin(LocaleController.getString("startcoin_code", R.string.startcoin_code));
            this.btc = new ShapeShiftCoin(LocaleController.getString("bitcoin_code", R.string.bitcoin_code));
            this.start_btc = new ShapeShiftMarket(this.start, this.btc);
        }
        catch (Exception e) {
            Log.e("StartcoinActivity", "Could not instantiate ShapeShift objects " + e.toString());
        }

        this.sendToAddress = getIntent().getBooleanExtra("send_to_address", false);

        // The address row and ShapeShift note are made visible only in typed-address mode, and
        // only then are the address listeners attached.
        if (this.sendToAddress) {
            LinearLayout addressContainer = (LinearLayout) findViewById(R.id.addressContainer);
            addressContainer.setVisibility(View.VISIBLE);

            TextView textShapeShift = (TextView) findViewById(R.id.textShapeShift);
            textShapeShift.setVisibility(View.VISIBLE);

            this.editAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        editAddress.setHint("");
                    }
                    else {
                        editAddress.setHint(LocaleController.getString("insert_address", R.string.insert_address));
                    }
                }
            });

            // Each change checks the text both as a START address, locally, and as a Bitcoin
            // address, through ShapeShift.
            this.editAddress.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    String addressStr = editAddress.getText().toString();
                    // Clearing the field leaves the flags and colour as they were.
                    if (addressStr.length() > 0) {
                        boolean parseFailed = false;

                        try {
                            // Besides validating, this sets validatedAddress; any exception counts
                            // as an invalid START address.
                            validateReceivingAddress(addressStr);
                        } catch (Exception e2) {
                            parseFailed = true;
                        }

                        try {
                            // The result arrives through the callback. A valid Bitcoin address
                            // turns the text green, and an invalid one turns it red only when the
                            // START check also failed, so a valid START address keeps its green
                            // colour.
                            btc.validateAddress(addressStr, new ShapeShiftAddressEvent() {
                                @Override
                                public void addressValidatedEvent(ShapeShiftCoin coin, String address, boolean isValid) {
                                    if (isValid) {
                                        editAddress.setTextColor(getResources().getColor(R.color.fg_ok));
                                        btcAddressValid = true;
                                        updateSendCoinsButtonState();
                                    } else {
                                        if (!startAddressValid){
                                            editAddress.setTextColor(getResources().getColor(R.color.fg_error));
                                        }
                                        btcAddressValid = false;
                                    }
                                }
                            });
                        } catch (Exception e2) {
                            Log.e("BitcoinActivity", e2.toString());
                        }

                        if (parseFailed) {
                            editAddress.setTextColor(getResources().getColor(R.color.fg_error));
                            startAddressValid = false;
                        }
                        else
                        {
                            editAddress.setTextColor(getResources().getColor(R.color.fg_ok));
                            startAddressValid = true;
                        }
                        updateSendCoinsButtonState();
                        editAddress.invalidate();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }

        // Read here and again in handleIntent, which replaces this value.
        dialog_id = getIntent().getLongExtra("dialog_id", -1);

        // Starts fetching the partner's wallet addresses into walletParams and resets the state to
        // INPUT.
        handleIntent(getIntent());

        loaderManager = getLoaderManager();
        // Fills the balance labels once; the shown code does not refresh them later.
        updateView();

        MaybeMaintenanceFragment.add(getFragmentManager());

    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the ShapeShift market when the activity is no longer visible.
        this.start_btc.stop();
    }

    @Override
    protected void onDestroy() {
        // Ends the background looper; pending work on backgroundHandler is dropped after this.
        backgroundThread.quit();
        super.onDestroy();
    }

    // Determine if the button is enabled or not.
    private void updateSendCoinsButtonState() {
        // The button is disabled while the amount is invalid. With a valid amount, it is enabled
        // when there is no address field, or when either address check passed.
        if (amountValid) {
            // With a valid amount and no address field, the button is enabled whatever the address
            // flags say.
            if ((sendToAddress && startAddressValid) || (sendToAddress && btcAddressValid) || !sendToAddress) {
                sendCoinsButton.setEnabled(true);
            } else {
                sendCoinsButton.setEnabled(false);
            }
        } else {
            sendCoinsButton.setEnabled(false);
        }
    }

    // Obtain the available balance
    private StartCoin getAvailableBalance() {
        // A null balance from the wallet counts as zero; the wallet is queried twice.
        StartCoin balance;

        if (wallet.getBalance(StartWallet.BalanceType.AVAILABLE) != null) {
            balance = wallet.getBalance(StartWallet.BalanceType.AVAILABLE);
        } else {
            balance = StartCoin.ZERO;
        }
        return balance;

    }

    // Obtain balance unconfirmed
    private StartCoin getUnconfirmedBalance() {
        // Unconfirmed is estimated minus available: estimated 12 and available 10 give 2. A null
        // estimate gives zero.
        StartCoin balanceUnconfirmed;

        if (wallet.getBalance(StartWallet.BalanceType.ESTIMATED) != null) {
            StartCoin balanceEst = wallet.getBalance(StartWallet.BalanceType.ESTIMATED);
            StartCoin balance = getAvailableBalance();
            balanceUnconfirmed = balanceEst.subtract(balance);

        } else {
            balanceUnconfirmed = StartCoin.ZERO;
        }
        return balanceUnconfirmed;
    }

    // Update the view.
    private void updateView() {
        StartCoin balance = getAvailableBalance();
        StartCoin balanceUnconfirmed = getUnconfirmedBalance();

        // Looks up the same view that onCreate already stored.
        this.editCoinAmount = (EditText) findViewById(R.id.editCoinAmount);

        final String availableBalanceString = balance.toPrettyString(STARTUnit.START);
        final String unconfirmedBalanceString = balanceUnconfirmed.toPrettyString(STARTUnit.START);
        String units = getString(R.string.startcoin_code);
        if (useFiatUnits) {
        }

        this.availableStartBalance.setText(availableBalanceString);
        this.textCoinToSend.setText(units);

        // The unconfirmed line is written only when the difference is negative or
        // showUnconfirmedMsg is set; otherwise the layout's own text stays.
        if (balanceUnconfirmed.compareTo(StartCoin.ZERO) < 0 || showUnconfirmedMsg) {
            this.unconfirmedStartBalance.setText(getString(R.string.unconfirmed_balance, unconfirmedBalanceString));
        }
    }

    @Override
    protected void onPause() {
        // Drops the delayed blockchain-service start, so pausing within a second of resuming
        // cancels it.
        handler.removeCallbacksAndMessages(null);

        super.onPause();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The blockchain service is started one second after each resume, on the main-thread
        // handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getWalletApplication().startBlockchainService(true);
            }
        }, 1000);

        checkLowStorageAlert();
    }

    private void checkLowStorageAlert() {
        // Registering a null receiver returns the sticky low-storage broadcast, which is non-null
        // only while that condition is current.
        final Intent stickyIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW));

        if (stickyIntent != null) {
            showDialog(DIALOG_LOW_STORAGE_ALERT);
        }
    }

    private void handleIntent(@Nonnull final Intent intent) {
        // This local variable shadows the userId field.
        int userId = intent.getIntExtra("user_id", -1);
        dialog_id = intent.getLongExtra("dialog_id", -1);

        // A fresh WalletParameters is filled by the HTTP call; a click before it is filled finds
        // no START address and does not resolve one.
        walletParams = new WalletParameters();

        StartChatHttpManager.getInstance().getWalletAddresses(this, userId, application.getDeviceId_2(), walletParams);

        // Returns to INPUT, which also clears FAILED or a stuck SIGNING state when a new intent
        // arrives.
        setState(State.INPUT);
    }

    /**
     * The bounds apply only on the Bitcoin route: with a minimumDeposit of 0.1 and a
     * maximumDeposit of 50, "60" gives false. The typed amount is compared directly with the
     * market values.
     */
    private boolean isAmountValid() {
        if (btcAddressValid) {
            // check if within bounds
            Double amount = Double.parseDouble(editCoinAmount.getText().toString());

            if (amount < start_btc.minimumDeposit || amount > start_btc.maximumDeposit) {
                return false;
            }
        }

        return true;
    }

    private boolean everythingValid(){
        // Gates every send path: the state must be INPUT and the amount must pass both the watcher
        // check and the bound check.
        return state == State.INPUT && amountValid && isAmountValid();
    }

    private void validateReceivingAddress(final WalletParameters walletParams){
        // A null or empty START address leaves validatedAddress unchanged.
        if(walletParams != null && walletParams.getStartcoinAddress() != null && !walletParams.getStartcoinAddress().isEmpty()) {
            validateReceivingAddress(walletParams.getStartcoinAddress());
        }
    }

    private void validateReceivingAddress(final String addressStr) {
        // Exceptions from parsing reach the caller; the address watcher catches them.
        this.validatedAddress = Address.fromAddressString(addressStr);
    }

    private void signAndSendPayment() {
        // Without a receiver, the error dialog's cancel button finishes
        // SendCoinsActivity.sInstance instead of sending.
        if (this.validatedAddress == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(LocaleController.getString("AppName", R.string.AppName));
            builder.setMessage(LocaleController.getString("invalid_startcoin_address", R.string.invalid_startcoin_address));
            builder.setNeutralButton(R.string.button_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SendCoinsActivity.sInstance.finish();
                        }

                    });
            builder.show();
        } else {
            // SIGNING makes everythingValid false, so repeated clicks during the send do nothing.
            setState(State.SIGNING);

            final StartCoin finalAmount;

            // An empty field sends ZERO; otherwise the text is parsed again with a START suffix.
            if (editCoinAmount.getText().toString().length() > 0) {
                finalAmount = StartCoin.fromString(editCoinAmount.getText().toString() + "START");
            } else {
                finalAmount = StartCoin.ZERO;
            }

            final StartWallet.SendRequest sendRequest = StartWallet.SendRequest.to(validatedAddress, finalAmount);

            // The task runs on backgroundHandler; exactly one of the callbacks below reports the
            // outcome.
            new SendCoinsOfflineTask(wallet, backgroundHandler) {
                @Override
                protected void onSuccess(final StartTransaction transaction) {
                    sentTransaction = transaction;

                    // Moves to SENDING, so the screen stays blocked; in chat mode a text is queued
                    // to dialog_id, then the send screen closes and the task moves to the back.
                    setState(State.SENDING);
                    if(!sendToAddress) {
                        String messageString = "[StartChat] I just sent you " + finalAmount.toPrettyString(STARTUnit.START);
                        SendMessagesHelper.getInstance().prepareSendingText(messageString, dialog_id);
                    }

                    SendCoinsActivity.sInstance.finish();
                    moveTaskToBack(true);
                }

                @Override
                protected void onInsufficientMoney(final StartCoin missing) {
                    // Back to INPUT so the user can change the amount and try again.
                    setState(State.INPUT);

                    final StartCoin estimated = wallet
                            .getBalance(StartWallet.BalanceType.ESTIMATED);
                    final StartCoin available = wallet
                            .getBalance(StartWallet.BalanceType.AVAILABLE);
                    // Pending is estimated minus available; with 5 estimated and 3 available, a
                    // pending line of 2 is added to the message.
                    final StartCoin pending = estimated.subtract(available);

                    final AlertDialog.Builder builder = new AlertDialog.Builder(
                            StartcoinActivity.this);
                    builder.setTitle(LocaleController.getString("send_coins_fragment_insufficient_money_title", R.string.send_coins_fragment_insufficient_money_title));

                    final StringBuilder msg = new StringBuilder();
                    msg.append(LocaleController.formatString("send_coins_fragment_insufficient_money_msg1", R.string.send_coins_fragment_insufficient_money_msg1,
                            missing.toBTCString())).append("\n\n");

                    if (pending.signum() > 0) {
                        msg.append(LocaleController.formatString("send_coins_fragment_pending", R.string.send_coins_fragment_pending,
                                pending.toBTCString())).append("\n\n");
                    }

                    msg.append(LocaleController.getString("send_coins_fragment_insufficient_money_msg2", R.string.send_coins_fragment_insufficient_money_msg2));

                    builder.setMessage(msg);

                    builder.setPositiveButton(LocaleController.getString("OK", R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            handleEmpty();
                        }
                    });

                    builder.setNegativeButton(LocaleController.getString("Cancel", R.string.Cancel), null);

                    final AlertDialog visibleDialog = builder.show();
                    visibleDialog.setCanceledOnTouchOutside(true);
                }

                @Override
                protected void onInvalidKey() {
                }

                @Override
                protected void onFailure(final Exception exception) {
                    // FAILED blocks further sends until handleIntent resets the state; the dialog
                    // shows the exception text.
                    setState(State.FAILED);

                    final AlertDialog.Builder builder = new AlertDialog.Builder(StartcoinActivity.this);
                    builder.setTitle(LocaleController.getString("AppName", R.string.AppName));
                    builder.setMessage(exception.toString());
                    builder.setNeutralButton(R.string.button_dismiss, null);
                    builder.show().setCanceledOnTouchOutside(true);
                }

            }.sendCoinsOffline(sendRequest);
        }

    }

    private void handleEmpty() {
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        // Returning null means no NDEF message is offered over NFC.
        return null;
    }

    /**
     * Warns about a clock difference of diffMinutes. The settings button is added only when some
     * activity handles ACTION_DATE_SETTINGS; it opens the settings and finishes this screen.
     */
    private Dialog createTimeskewAlertDialog(final long diffMinutes) {
        final PackageManager pm = getPackageManager();
        final Intent settingsIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
        final DialogBuilder dialog = DialogBuilder.warn(this, R.string.wallet_timeskew_dialog_title);
        dialog.setMessage(getString(R.string.wallet_timeskew_dialog_msg, diffMinutes));
        if (pm.resolveActivity(settingsIntent, 0) != null) {
            dialog.setPositiveButton(R.string.button_settings, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    startActivity(settingsIntent);
                    finish();
                }
            });
        }
        dialog.setNegativeButton(R.string.button_dismiss, null);
        return dialog.create();
    }

    private void setState(final State state) {
        // Only stores the value; nothing else reacts to the change.
        this.state = state;
    }

    /**
     * Send progress: INPUT allows a new send, and the others mark one that is under way or has
     * failed.
     */
    private static enum State {
        INPUT, // manual input
        DECRYPTING, SIGNING, SENDING, SENT, // sending states
        FAILED // send error

    }

}
