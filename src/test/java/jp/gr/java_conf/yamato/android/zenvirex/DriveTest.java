/*
 * Robolectric tests of MainActivity's Drive menu items, run against the storage service that
 * StorageServiceInstaller installs in the test process. The @Before method installs that service,
 * seeds two cards, starts the activity and signs in, so each test begins signed in with the Drive
 * items offered. Results arrive from other threads, so each step waits through Screen.await for a
 * toast, a shown view, a menu state or exact chooser rows. The last test builds DriveStorageClient
 * objects by hand on a Binder that either refuses or ignores every transaction.
 */
package jp.gr.java_conf.yamato.android.zenvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.example.android.storageservice.StorageServiceInstaller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.drive.model.DriveStorageClient;
import app.storage.ipc.IStorageService;
import app.zenvirex.cardlist.GoogleDriveConnectionFragment;
import jp.gr.java_conf.yamato.android.zenvirex.provider.CardProvider;
import jp.gr.java_conf.yamato.android.zenvirex.provider.CardValues;
import jp.gr.java_conf.yamato.utils.node.Node;

/** Google Drive from the launcher's menu, through the storage app's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Screen screen;

    private void addCard(String category, String title) {
        resolver.insert(CardProvider.CONTENT_URI, CardValues.valuesWithDefaultOptions(
                category, title, "", 0, System.currentTimeMillis(), null, null));
    }

    /** Lets the app's threads and the stand-in work until done. */
    private static void waitFor(BooleanSupplier done) {
        // Screen.await settles 20 ms at a time for at most 500 rounds, about ten seconds. The
        // assertion fails the test if the condition still does not hold by then.
        assertTrue(Screen.await(done));
    }

    private static BooleanSupplier message(String text) {
        // Checks only the latest toast, so an earlier toast with the same text keeps matching
        // until ShadowToast.reset() clears it.
        return () -> text.equals(ShadowToast.getTextOfLatestToast());
    }

    private void click(String text) throws InterruptedException {
        // The text doubles as the failure message, so a missing view fails with its name rather
        // than inside tap().
        assertNotNull(text, screen.find(text));
        screen.tap(screen.find(text));
        // Gives work started by the tap 100 ms of real time.
        Screen.settle(100);
    }

    /** Long-presses a row of the Drive chooser and picks an item of its menu. */
    private void action(String row, String item) throws InterruptedException {
        assertNotNull(row, screen.find(row));
        // The press is held for the tap and long-press timeouts plus 200 ms, which opens the row's
        // menu. The item is then tapped in whatever window is on top.
        screen.longPress(screen.find(row));
        click(item);
    }

    /** The rows of the Drive chooser, indented by depth. */
    private List<String> rows() {
        // The "root" row's view is cast from its parent, so it must sit directly in the chooser's
        // ListView. Rows come from the adapter rather than the laid-out children, so rows scrolled
        // out of view still count.
        ListView list = (ListView) screen.find("root").getParent();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Node node = (Node) list.getItemAtPosition(i);
            // Each item is a Node indented two spaces per depth level, so a file at depth 1
            // becomes "  cards.csv".
            rows.add("  ".repeat(node.getDepth()) + node);
        }
        return rows;
    }

    private void waitForRows(String... rows) throws InterruptedException {
        // Waits for exactly these rows in this order. An extra row or a wrong depth keeps it
        // waiting until the timeout fails it.
        waitFor(() -> Arrays.asList(rows).equals(rows()));
    }

    private boolean offered(int item) {
        return activity.<Toolbar>findViewById(R.id.toolbar).getMenu().findItem(item).isVisible();
    }

    @Before
    public void start() throws Exception {
        // Installs the storage service before the activity is built.
        StorageServiceInstaller.install();
        addCard("work", "Buy milk");
        // The trailing backslash in this title is checked after a round trip through the CSV
        // backup in restoreReplacesTheCards.
        addCard("home", "Call Bob\\");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        screen = new Screen(activity);
        Screen.settle(500);
        // menu() returns false when the item is missing, hidden or disabled, so this assertion
        // also checks that sign-in is offered.
        assertTrue(screen.menu("Sign in to Drive"));
        waitFor(message("Signed in to Drive as drive.user@example.com."));
        // The menu is prepared again after the message.
        waitFor(() -> !offered(R.id.action_drive_sign_in));
    }

    /** Backs all cards up as cards.csv in the top folder. */
    private void backUp() throws InterruptedException {
        assertTrue(screen.menu("Drive backup"));
        // The chooser is open once its "root" row shows. Picking root and OK writes the backup
        // into the top folder.
        waitFor(() -> screen.find("root") != null);
        click("root");
        click("OK");
        waitFor(message("Cards backed up to Drive."));
    }

    @Test
    public void signInOffersSignOutAndTheDriveItems() {
        assertFalse(offered(R.id.action_drive_sign_in));
        assertTrue(offered(R.id.action_drive_sign_out));
        assertTrue(offered(R.id.action_drive_backup));
        assertTrue(offered(R.id.action_drive_restore));
    }

    @Test
    public void backupIsListedInTheChooser() throws Exception {
        backUp();
        assertTrue(screen.menu("Drive restore"));
        // A single backup file sits one level under root.
        waitForRows("root", "  cards.csv");
    }

    @Test
    public void restoreReplacesTheCards() throws Exception {
        backUp();
        // Clearing the provider and adding a different card shows that restore replaces the cards:
        // "Later" must be gone afterwards.
        resolver.delete(CardProvider.CONTENT_URI, null, null);
        addCard("work", "Later");
        assertTrue(screen.menu("Drive restore"));
        waitForRows("root", "  cards.csv");
        click("cards.csv");
        click("OK");
        waitFor(message("Cards restored from Drive."));
        // Lets the list reload after the toast before its rows are read, newest first.
        Screen.settle(500);
        assertEquals(Arrays.asList("Call Bob\\ |  | green", "Buy milk |  | green"), screen.cards());
    }

    @Test
    public void chooserItemsChangeTheDrive() throws Exception {
        backUp();
        assertTrue(screen.menu("Drive restore"));
        waitForRows("root", "  cards.csv");
        // New folder, Rename, then Move and Paste turn the tree into root/Backups/cards.csv. Copy
        // and Paste on root then add a second cards.csv at depth 1.
        action("root", "New folder");
        screen.type("New folder", "Old");
        click("OK");
        waitForRows("root", "  Old", "  cards.csv");
        action("Old", "Rename");
        screen.type("Old", "Backups");
        click("OK");
        waitForRows("root", "  Backups", "  cards.csv");
        action("cards.csv", "Move");
        action("Backups", "Paste");
        waitForRows("root", "  Backups", "    cards.csv");
        action("cards.csv", "Copy");
        action("root", "Paste");
        waitForRows("root", "  Backups", "    cards.csv", "  cards.csv");
        // find() returns the first shown match, so "cards.csv" here and on the trash step is the
        // one inside Backups, listed before the root copy.
        action("cards.csv", "Details");
        // The details dialog shows the file's MIME type.
        assertNotNull(screen.find("text/comma-separated-values"));
        click("OK");
        // Trashing the Backups copy leaves the root copy at depth 1 and Backups empty, and Delete
        // then removes the empty folder.
        action("cards.csv", "Move to trash");
        click("OK");
        waitForRows("root", "  Backups", "  cards.csv");
        action("Backups", "Delete");
        click("OK");
        waitForRows("root", "  cards.csv");
    }

    @Test
    public void failedRestoreKeepsItsResultOverAPause() throws Exception {
        backUp();
        // The stored backup keeps only a header, which fails the import.
        for (File file : new File(RuntimeEnvironment.getApplication().getFilesDir(), "storageservice-drive").listFiles()) {
            Files.write(file.toPath(), "\"title\"\n".getBytes());
        }
        assertTrue(screen.menu("Drive restore"));
        waitForRows("root", "  cards.csv");
        click("cards.csv");
        click("OK");
        // The failure shows as text in a window, not as a toast.
        waitFor(() -> screen.find("Failed.") != null);
        // Pausing and resuming must not drop the result: the same text has to show again after
        // resume.
        controller.pause();
        Screen.settle(500);
        controller.resume();
        waitFor(() -> screen.find("Failed.") != null);
    }

    @Test
    public void signOutOffersSignInAgain() throws Exception {
        assertTrue(screen.menu("Sign out of Drive"));
        waitFor(message("Signed out of Drive."));
        // Sign-out brings back sign-in and hides the sign-out and backup items.
        assertTrue(offered(R.id.action_drive_sign_in));
        assertFalse(offered(R.id.action_drive_sign_out));
        assertFalse(offered(R.id.action_drive_backup));
    }

    @Test
    public void pickerMadeReadyAfterItsAttachSignsInOnResume() {
        GoogleDriveConnectionFragment drive = new GoogleDriveConnectionFragment();
        // commitNow attaches the fragment at once, so markReady runs after the attach, the order
        // the test name describes.
        activity.getSupportFragmentManager().beginTransaction().add(drive, "later").commitNow();
        drive.markReady();
        // Clears the sign-in toast from @Before, which would otherwise already match the awaited
        // message.
        ShadowToast.reset();
        // The pause and resume alone have to trigger the sign-in.
        controller.pause().resume();
        waitFor(message("Signed in to Drive as drive.user@example.com."));
    }

    /** A storage client on a service that drops every call, or refuses every call. */
    private static DriveStorageClient client(boolean refusing) {
        // The anonymous subclass's initializer replaces remoteService with an interface over a
        // local Binder that answers every transaction itself.
        return new DriveStorageClient(RuntimeEnvironment.getApplication(), 1) {{
            remoteService = IStorageService.StorageServiceStub.asInterface(new Binder() {
                @Override
                protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                        throws RemoteException {
                    // When refusing, every transaction throws RemoteException. Otherwise it
                    // returns true with an empty reply, and nothing ever calls back.
                    if (refusing) {
                        throw new RemoteException();
                    }
                    return true;
                }
            });
        }};
    }

    @Test
    public void eachUploadReportsOnceAndAStartAfterACancelCanBeCancelled() {
        List<Integer> codes = new ArrayList<>();
        DriveStorageClient refusing = client(true);
        // Two uploads on the refusing service each report exactly once, both with the same code.
        for (int i = 0; i < 2; i++) {
            refusing.startUpload("root", null, "cards.csv", "text/csv", (callback, out) -> { },
                    100, null, (result, code) -> codes.add(code));
            Screen.settle(300);
        }
        assertEquals(Arrays.asList(-2146435072, -2146435072), codes);

        codes.clear();
        DriveStorageClient dropping = client(false);
        dropping.startUpload("root", null, "cards.csv", "text/csv", (callback, out) -> { },
                60000, null, (result, code) -> codes.add(code));
        // Cancels the first upload before anything settles, then starts a second and cancels it
        // after 100 ms. Each upload must report once with the same code, so a start made after a
        // cancel can still be cancelled.
        dropping.cancelTransfers();
        dropping.startUpload("root", null, "cards.csv", "text/csv", (callback, out) -> { },
                60000, null, (result, code) -> codes.add(code));
        Screen.settle(100);
        dropping.cancelTransfers();
        Screen.settle(100);
        assertEquals(Arrays.asList(-1073741824, -1073741824), codes);
    }
}
