/*
 * For each wallet, the tests back up with a password to a file or to the server, replace the
 * wallet with a new one, and restore it. Each time they compare the receive address with the one
 * from before. All steps go through WalletScreens: a details screen's "more" menu, a confirm
 * dialog and a password dialog. Further tests cover a folder where no file can be written, a wrong
 * password with its Retry path, and the file picker that fills the restore path.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.ui.WalletScreens.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.telegram.StubServer;
import org.telegram.bitcoin.constants.DirectoryConstants;
import org.welnotec.org.messenger.R;

@RunWith(RobolectricTestRunner.class)
public class WalletBackupTest {

    private static final String RESTORED = "Your wallet has been restored!";
    /**
     * Positions of items in the details screen's "more" menu. Item 0 sends coins and item 1 shows
     * the receive address.
     */
    private static final int BACKUP = 2, RESTORE = 3, SERVER_BACKUP = 4, SERVER_RESTORE = 5;

    /**
     * All file backups land in this folder, which keeps its files from one loop pass to the next.
     */
    private final File folder = DirectoryConstants.EXTERNAL_WALLET_BACKUP_DIR.directory();

    @Test
    public void fileBackupGivesTheWalletBack() throws Exception {
        for (int row : new int[] {BTC, START}) {
            String before = address(row);
            more(details(row), BACKUP);
            confirmWithPassword("pass phrase");
            // The folder keeps earlier files, so it holds one file after the Bitcoin pass and two
            // after the START pass.
            assertEquals(row + 1, folder.list().length);

            replace(row);
            // The new wallet has a different address, so seeing the old address again proves the
            // restore worked.
            assertNotEquals(before, address(row));
            Activity screen = details(row);
            more(screen, RESTORE);
            confirmWithPassword("pass phrase");
            assertEquals(before, address(row));
            assertEquals(RESTORED, ShadowToast.getTextOfLatestToast());
            // The same screen now shows the restored wallet.
            more(screen, 1);
            assertEquals(before, ((TextView) latest().findViewById(R.id.textReceiveAddress)).getText().toString());
        }
    }

    @Test
    public void failedBackupIsShownOverTheWallet() throws Exception {
        // The backup folder is one where no file can be written.
        assertTrue(folder.delete());
        // With the folder replaced by a link to /proc, writing the backup fails, which is what
        // this test needs.
        Files.createSymbolicLink(folder.toPath(), Paths.get("/proc"));
        for (int row : new int[] {BTC, START}) {
            Activity screen = details(row);
            more(screen, BACKUP);
            confirmWithPassword("pass phrase");
            AlertDialog failure = latest();
            assertEquals("Wallet backup or restore failed", shadowOf(failure).getTitle());
            // The failure dialog belongs to the composite parent activity, not to the details
            // activity shown inside it.
            assertSame(screen.getParent(), activityOf(failure.getContext()));
        }
    }

    @Test
    public void wrongPasswordShowsTheFailureAndRetryOffersTheMenuAgain() throws Exception {
        for (int row : new int[] {BTC, START}) {
            more(details(row), BACKUP);
            confirmWithPassword("right");
            String before = address(row);
            replace(row);
            String replaced = address(row);

            more(details(row), RESTORE);
            // A wrong password leaves the new wallet in place and shows no "restored" toast.
            confirmWithPassword("wrong");
            AlertDialog failure = latest();
            assertEquals("Wallet backup or restore failed", shadowOf(failure).getTitle());
            assertNotEquals(RESTORED, ShadowToast.getTextOfLatestToast());
            assertEquals(replaced, address(row));

            assertEquals("Retry", failure.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            // Retry brings back the "Wallet" menu. Choosing restore there with the right password
            // brings the old address back.
            press(failure, AlertDialog.BUTTON_NEGATIVE);
            assertEquals("Wallet", shadowOf(latest()).getTitle());
            shadowOf(latest()).clickOnItem(RESTORE);
            idle();
            confirmWithPassword("right");
            assertEquals(before, address(row));
        }
    }

    @Test
    public void filePickerOpensFoldersAndFillsThePath() throws Exception {
        more(details(START), BACKUP);
        confirmWithPassword("pass phrase");
        File backup = folder.listFiles()[0];

        more(details(START), RESTORE);
        AlertDialog restore = latest();
        EditText path = (EditText) restore.findViewById(R.id.editFilePath);
        // The path is cleared first, so a filled path can only come from the picker.
        path.setText("");
        restore.findViewById(R.id.browseButton).performClick();
        // The picker starts from a folder next to the backup folder. It goes up with "..", then
        // into the backup folder, then picks the file, idling before each new dialog is read.
        for (String name : new String[] {"..", folder.getName(), backup.getName()}) {
            idle();
            AlertDialog picker = latest();
            shadowOf(picker).clickOnItem(Arrays.asList(shadowOf(picker).getItems()).indexOf(name));
        }
        assertEquals(backup.getPath(), path.getText().toString());
    }

    @Test
    public void serverBackupGivesTheWalletBack() throws Exception {
        // Server backups need a signed-in user; a random id is used.
        StubServer.signIn(new Random().nextInt(Integer.MAX_VALUE));
        for (final int row : new int[] {BTC, START}) {
            final String before = address(row);
            more(details(row), SERVER_BACKUP);
            confirmWithPassword("pass phrase");
            // Each server backup writes one entry under this log tag, so there is one entry after
            // the Bitcoin pass and two after the START pass.
            StubServer.await(() -> ShadowLog.getLogsForTag("BackupBitcoinWallet").size() > row);

            replace(row);
            more(details(row), SERVER_RESTORE);
            confirmWithPassword("pass phrase");
            // A server restore finishes in the background, so the test waits for the address
            // instead of checking it at once.
            StubServer.await(() -> before.equals(address(row)));
            assertEquals(RESTORED, ShadowToast.getTextOfLatestToast());
        }
    }
}
