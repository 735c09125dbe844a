/*
 * Singleton client for the wallet endpoints under BuildVars.API_URL. Each public method follows
 * the same steps: build a fresh Http from HttpFactory, choose the verb and path, attach a
 * ResponseHandler, attach a TypeReference that gives the deserializer the ApiResult body type, set
 * the payload, and send. The handler has three callbacks: success receives a parsed ApiResult,
 * error receives a message and an HttpResponse, and failure receives a NetworkError. Results leave
 * the class only through the WalletParameters given to getWalletAddresses, which is filled in
 * place, and through the HttpResultListener of restoreWallet. Every other outcome is only logged.
 * The single instance is the only state the class holds.
 */
package org.telegram.httpapi;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;

import org.telegram.httpapi.bean.ApiResult;
import org.telegram.httpapi.bean.ResultStatusEnum;
import org.telegram.httpapi.bean.WalletBackup;
import org.telegram.httpapi.bean.WalletParameters;
import org.telegram.httpapi.serializers.HttpResultListener;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.FileLog;

/**
 * HttpManager to communicate with StartChat servers
 */
public class StartChatHttpManager {

    /**
     * Created eagerly when the class loads. The private constructor below ensures that getInstance
     * always hands out this one object.
     */
    private final static StartChatHttpManager INSTANCE = new StartChatHttpManager();

    private StartChatHttpManager() {
    }

    public static StartChatHttpManager getInstance() {
        return INSTANCE;
    }

    /**
     * POSTs both receive addresses, together with the user and device id, wrapped under the key
     * "wallet_params". The result is only logged, so the caller gets no signal of success or
     * failure.
     */
    public void updateWalletAddresses(Context context, final int userId, final String deviceId, final  String bitcoinReceiveAddress, final  String startcoinReceiveAddress) {
        FileLog.e("tmessages", "BitCoin receive address " + bitcoinReceiveAddress);
        FileLog.e("tmessages", "StartCoin receive address " + startcoinReceiveAddress);

        Http http = HttpFactory.create(context);
        http.post(BuildVars.API_URL + "wallet/address").handler(new ResponseHandler<ApiResult<Object>>() {
            @Override
            public void success(ApiResult<Object> walletParams, HttpResponse response) {
                // Reaching success does not mean the call succeeded. A parsed result with
                // INVALID_WALLET_ADDRESS still falls into the else branch. A null result also
                // lands there, and the ternaries keep the log line from dereferencing it.
                if (walletParams != null && walletParams.getError().equals(ResultStatusEnum.SUCCESS)) {
                    FileLog.d("tmessages", "BitCoin/StartCoin address updated on  StartChat API");
                } else {
                    FileLog.e("tmessages", "Cannot set BitCoin/StartCoin address to StartChat API" +
                            " returned code " + (walletParams != null ? walletParams.getError() : null)
                            + " message: " + (walletParams != null ? walletParams.getErrorMessage() : null));
                }
            }

            @Override
            public void error(String message, HttpResponse response) {
                FileLog.e("tmessages", "Cannot set BitCoin/StartCoin address to StartChat API" +
                        " message=" + message + " response code" + response.getCode());
            }

            @Override
            public void failure(NetworkError error) {
                // A network-level failure: no HTTP response exists here, so only the enum name is
                // logged.
                FileLog.e("tmessages", "Cannot set BitCoin/StartCoin address to StartChat API" +
                        " network error=" + error.name());
            }
        }, new TypeReference<ApiResult>() {}).data(new KeyValuePair("wallet_params", new WalletParameters(userId, deviceId, bitcoinReceiveAddress, startcoinReceiveAddress))).send();
    }

    /**
     * Fills the caller's result object in place. Callers see the addresses only after the success
     * callback has run with status SUCCESS. On every other outcome, result keeps whatever values
     * it had before. The request body holds a WalletParameters with only the user and device id.
     * Its NON_NULL inclusion drops the null address fields when Jackson writes it.
     */
    public void getWalletAddresses(Context context, final int userId, final String deviceId, final WalletParameters result) {
        Http http = HttpFactory.create(context);
        http.get(BuildVars.API_URL + "wallet/address").handler(new ResponseHandler<ApiResult<WalletParameters>>() {
            @Override
            public void success(ApiResult<WalletParameters> walletParams, HttpResponse response) {
                if (walletParams != null && walletParams.getError().equals(ResultStatusEnum.SUCCESS)) {
                    // Only the two addresses are copied. The userId and deviceId already in result
                    // are left untouched.
                    result.setStartcoinAddress(walletParams.getBody().getStartcoinAddress());
                    result.setBitcoinAddress(walletParams.getBody().getBitcoinAddress());
                    Log.i("SendStartcoin", "User's StartCOIN address is " + result.getStartcoinAddress());
                    Log.i("SendStartcoin", "User's BitCOIN address is " + result.getBitcoinAddress());
                } else {
                    FileLog.e("SendStartcoin", "Cannot get BitCoin/StartCoin address to StartChat API" +
                            " error code" + (walletParams != null ? walletParams.getError() : null)
                            + " message: " + (walletParams != null ? walletParams.getErrorMessage() : null));
                }
            }

            @Override
            public void error(String message, HttpResponse response) {
                FileLog.e("SendStartcoin", "Cannot get BitCoin/StartCoin address to StartChat API" +
                        " message=" + message + " response code" + response.getCode());
            }

            @Override
            public void failure(NetworkError error) {
                FileLog.e("SendStartcoin", "Cannot get BitCoin/StartCoin address to StartChat API" +
                        " network error=" + error.name());
            }
        }, new TypeReference<ApiResult<WalletParameters>>() {}).data(new KeyValuePair("wallet_params", new WalletParameters(userId, deviceId))).send();
    }

    /**
     * Thin wrapper that only chooses the path. The restore methods reuse the same path with GET.
     */
    public void backupBtcWallet(Context context, final int userId, final String deviceId, final String wallet) {
        backupWallet(context, "/bitcoinwallet/backup", userId, deviceId, wallet);
    }

    public void backupStartcoinWallet(Context context, final int userId, final String deviceId, final String wallet) {
        backupWallet(context, "/startcoinwallet/backup", userId, deviceId, wallet);
    }

    /**
     * PUTs the backup. Unlike the other requests, the WalletBackup is sent directly as the body
     * rather than wrapped in a KeyValuePair. The response is typed as ApiResult<WalletParameters>,
     * but only its status is read. The same log tag and text are used for both coin kinds.
     */
    private void backupWallet(Context context, final String url, final int userId, final String deviceId, final String wallet) {
        Http http = HttpFactory.create(context);
        http.put(BuildVars.API_URL + url).handler(new ResponseHandler<ApiResult<WalletParameters>>() {
            @Override
            public void success(ApiResult<WalletParameters> walletParams, HttpResponse response) {
                if (walletParams != null && walletParams.getError().equals(ResultStatusEnum.SUCCESS)) {
                    Log.i("BackupBitcoinWallet", "User's BitCOIN wallet is beckuped");
                } else {
                    FileLog.e("BackupBitcoinWallet", "Cannot backup btc wallet" +
                            " error code" + (walletParams != null ? walletParams.getError() : null)
                            + " message: " + (walletParams != null ? walletParams.getErrorMessage() : null));
                }
            }

            @Override
            public void error(String message, HttpResponse response) {
                FileLog.e("BackupBitcoinWallet", "Cannot backup btc wallet" +
                        " message=" + message + " response code" + response.getCode());
            }

            @Override
            public void failure(NetworkError error) {
                FileLog.e("BackupBitcoinWallet", "Cannot backup btc wallet" +
                        " network error=" + error.name());
            }
        }, new TypeReference<ApiResult<WalletParameters>>() {}).data(new WalletBackup(userId, deviceId, wallet)).send();
    }


    /**
     * Same path as backupBtcWallet, but read with GET.
     */
    public void restoreBtcWallet(Context context, final int userId, final String deviceId, final HttpResultListener listener) {
        restoreWallet(context, "/bitcoinwallet/backup", userId, deviceId, listener);
    }

    public void restoreStartcoinWallet(Context context, final int userId, final String deviceId, final HttpResultListener listener) {
        restoreWallet(context, "/startcoinwallet/backup", userId, deviceId, listener);
    }

    /**
     * Public, unlike backupWallet, so callers can pass any path. The listener is called only when
     * status is SUCCESS, and it receives the WalletBackup body. On error, failure or any other
     * status nothing reaches the listener, so a caller waiting on it is never notified.
     */
    public void restoreWallet(Context context, final String url, final int userId, final String deviceId, final HttpResultListener listener) {
        Http http = HttpFactory.create(context);
        http.get(BuildVars.API_URL + url).handler(new ResponseHandler<ApiResult<WalletBackup>>() {
            @Override
            public void success(ApiResult<WalletBackup> walletBackup, HttpResponse response) {
                if (walletBackup != null && walletBackup.getError().equals(ResultStatusEnum.SUCCESS)) {
                    Log.i("RestoreBitcoinWallet", "User's BitCOIN wallet is restored");
                    listener.success(walletBackup.getBody());
                } else {
                    FileLog.e("RestoreBitcoinWallet", "Cannot restore btc wallet" +
                            " error code" + (walletBackup != null ? walletBackup.getError() : null)
                            + " message: " + (walletBackup != null ? walletBackup.getErrorMessage() : null));
                }
            }

            @Override
            public void error(String message, HttpResponse response) {
                FileLog.e("RestoreBitcoinWallet", "Cannot restore btc wallet" +
                        " message=" + message + " response code" + response.getCode());
            }

            @Override
            public void failure(NetworkError error) {
                FileLog.e("RestoreBitcoinWallet", "Cannot restore btc wallet" +
                        " network error=" + error.name());
            }
        }, new TypeReference<ApiResult<WalletBackup>>() {}).data(new KeyValuePair("wallet_params", new WalletBackup(userId, deviceId))).send();
    }
}
