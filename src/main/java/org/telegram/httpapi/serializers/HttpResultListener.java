/*
 * Receives the WalletBackup from a successful restore; T is unused.
 */
package org.telegram.httpapi.serializers;

import org.telegram.httpapi.bean.WalletBackup;

public interface HttpResultListener<T> {
    public void success(WalletBackup result);
}
