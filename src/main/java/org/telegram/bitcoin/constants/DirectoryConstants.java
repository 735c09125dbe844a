/*
 * The one constant's directory() returns the shared public Downloads folder of external storage.
 */
package org.telegram.bitcoin.constants;

import android.os.Environment;

import java.io.File;

/**
 * Folders the wallet writes to.
 */
public enum DirectoryConstants {
    EXTERNAL_WALLET_BACKUP_DIR;

    public File directory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }
}
