package org.telegram.startcoin.model.wallet;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.telegram.messenger.FileLog;
import org.telegram.startcoin.model.StartWallet;

/**
 * Autosave of a wallet to one file. Calls to saveLater within the delay give one save; every save
 * writes a temp file beside the wallet file and renames it over.
 */
public class StartWalletFiles {
    private final StartWallet wallet;
    private final File file;
    private final long delay;
    private final TimeUnit delayTimeUnit;
    private final ScheduledThreadPoolExecutor executor;
    private final AtomicBoolean savePending = new AtomicBoolean(false);

    public StartWalletFiles(StartWallet wallet, File file, long delay, TimeUnit delayTimeUnit) {
        this.wallet = wallet;
        this.file = file;
        this.delay = delay;
        this.delayTimeUnit = delayTimeUnit;
        this.executor = new ScheduledThreadPoolExecutor(1,
                new ThreadFactoryBuilder().setDaemon(true).setNameFormat("StartWallet autosave").build());
    }

    public void saveLater() {
        if (executor.isShutdown() || savePending.getAndSet(true)) {
            return;
        }
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    save();
                } catch (IOException e) {
                    FileLog.e("tmessages", "Failed to autosave wallet to " + file, e);
                }
            }
        }, delay, delayTimeUnit);
    }

    public void saveNow() throws IOException {
        save();
    }

    /**
     * Stops taking saves and waits until a save already scheduled has run.
     */
    public void shutdownAndWait() {
        executor.shutdown();
        try {
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Holds the wallet's lock, so no transaction changes the pools while they are written.
     */
    private synchronized void save() throws IOException {
        savePending.set(false);
        File temp = File.createTempFile("wallet", null, file.getAbsoluteFile().getParentFile());
        synchronized (wallet) {
            wallet.saveToFile(temp, file);
        }
    }
}
