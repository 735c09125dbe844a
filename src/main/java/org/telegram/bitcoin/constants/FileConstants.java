package org.telegram.bitcoin.constants;

import java.io.File;

/**
 * File name prefixes of the wallet backups.
 */
public enum FileConstants {
    EXTERNAL_WALLET_BACKUP("bitcoin-wallet-backup"),
    EXTERNAL_START_WALLET_BACKUP("startcoin-wallet-backup");

    private final String reference;

    FileConstants(String reference) {
        this.reference = reference;
    }

    public String reference() {
        return reference;
    }

    /**
     * The newest backup of this kind in the folder, or null when there is none.
     */
    public File mostRecentIn(File directory) {
        File latest = null;
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith(reference + "-") && (latest == null || file.lastModified() > latest.lastModified())) {
                    latest = file;
                }
            }
        }
        return latest;
    }
}
