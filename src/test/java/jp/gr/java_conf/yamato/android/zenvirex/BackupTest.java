/*
 * Checks CSV backup and restore through MainActivity's menus, dialogs and file chooser under
 * Robolectric. Files live in a card-memo folder on test storage, which setUp empties. Cards are
 * seeded through CardProvider before start launches the activity. result waits for the Done. or
 * Failed. dialog of the task. stored flattens every provider row to text, so a test can compare
 * the whole table before and after. Other tests cover auto backup, restoring from a VIEW intent,
 * the chooser's file actions and the importer's parsing rules.
 */
package jp.gr.java_conf.yamato.android.zenvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.backup.BackupFileUtils;
import app.backup.BackupManager;
import app.backup.BackupPreferences;
import app.zenvirex.cardlist.CardListAdapter;
import jp.gr.java_conf.yamato.android.zenvirex.provider.CardProvider;
import jp.gr.java_conf.yamato.android.zenvirex.provider.CardValues;

/** Backup and restore as CSV on storage, auto backup, and restore from another app. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * The column header line of the CSV format, with every field quoted and a trailing newline.
     * HEADER.trim() drops that newline to match a line read back by readAllLines.
     */
    private static final String HEADER =
            "\"_id\",\"category\",\"title\",\"description\",\"color_int\",\"time_long\",\"options_int\",\"file1\",\"file2\"\n";
    private final Application application = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = application.getContentResolver();
    private File memo;
    private MainActivity activity;
    private Screen screen;

    @Before
    public void setUp() {
        // The folder that backup writes into and the restore chooser lists; deleting its parent
        // also clears files and folders left by earlier tests.
        memo = new File(Screen.storage(), "sample-studio/card-memo");
        delete(memo.getParentFile());
        // The auto backup settings are kept for the process; each test starts from its preferences.
        ReflectionHelpers.setStaticField(BackupManager.class, "settings", null);
    }

    /**
     * Deletes depth first, because File.delete fails on a non-empty folder. listFiles returns null
     * for a plain file or a missing path, which ends the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Each call builds a new activity, with the given intent or none, and waits so its loading and
     * dialogs settle before the test drives it.
     */
    private void start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        screen = new Screen(activity);
        Screen.idle(500);
    }

    /**
     * Seeds a card with file2 as empty text, which is why backed-up lines end with two empty
     * columns.
     */
    private void addCard(String category, String title, String description, int colour,
                         long time, String file1) {
        resolver.insert(CardProvider.CONTENT_URI, CardValues.valuesWithDefaultOptions(
                category, title, description, colour, time, file1, ""));
    }

    /** Every column of every row, in _id order. */
    private List<String> stored() {
        // Each column value is followed by a pipe, so a nine-column row such as 5, work, P, p, 0,
        // 3, 0 and two empty files reads 5|work|P|p|0|3|0|||.
        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver.query(CardProvider.CONTENT_URI, null, null, null, "_id asc")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.append(c.getString(i)).append('|');
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private File csv(String name, String text) throws Exception {
        File file = new File(memo, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Waits for the task's result dialog and closes it; true when it reported success. */
    private boolean result() {
        // The task reports back asynchronously, so the dialog text is polled. Whichever of Done.
        // and Failed. appears decides the return value, and OK is tapped to close the dialog.
        assertTrue(Screen.await(() -> screen.find("Done.") != null || screen.find("Failed.") != null));
        boolean done = screen.find("Done.") != null;
        screen.tap(screen.find("OK"));
        return done;
    }

    private boolean backup(String name) {
        // The name is typed without an extension; the file written is that name plus .csv in the
        // card-memo folder.
        screen.menu(application.getString(R.string.title_backup_to_sd));
        screen.type(application.getString(R.string.hint_file_name), name);
        screen.tap(screen.find("OK"));
        return result();
    }

    private boolean restore(String name) {
        screen.menu(application.getString(R.string.title_restore_from_sd));
        // The chooser lists files by name; picking one and confirming with OK starts the restore.
        screen.tap(screen.find(name));
        screen.tap(screen.find("OK"));
        return result();
    }

    @Test
    public void backupWritesEveryCardInIdOrderAndRemembersTheFile() throws Exception {
        addCard("work", "A", "a", 0, 1, "");
        addCard("", "B", "", 0, 2, "");
        start(null);
        assertTrue(backup("cards"));
        // The file starts with a quoted version and charset marker, then the header, then one
        // fully quoted line per card in _id order, with options 0 and empty file columns.
        assertEquals(Arrays.asList("\"! CardTable Ver2.0 charset=UTF-8\"", HEADER.trim(),
                "\"1\",\"work\",\"A\",\"a\",\"0\",\"1\",\"0\",\"\",\"\"",
                "\"2\",\"\",\"B\",\"\",\"0\",\"2\",\"0\",\"\",\"\""),
                Files.readAllLines(new File(memo, "cards.csv").toPath()));
        // The backup path is stored in preferences, and reopening the dialog fills in just the
        // name, without folder or extension.
        assertEquals(new File(memo, "cards.csv").getPath(), BackupPreferences.getBackupFilePath(
                BackupPreferences.getPreferences(application)));
        screen.menu(application.getString(R.string.title_backup_to_sd));
        assertEquals("cards", ((android.widget.TextView) screen.find(
                application.getString(R.string.hint_file_name))).getText().toString());
    }

    @Test
    public void restoreFromStorageReplacesTheCards() throws Exception {
        addCard("", "Old", "", 0, 1, "");
        csv("cards.csv", HEADER + "\"5\",\"work\",\"P\",\"p\",\"0\",\"3\",\"0\",\"\",\"\"\n"
                + "\"9\",\"home\",\"Q\",\"\",\"0\",\"4\",\"0\",\"\",\"\"\n");
        start(null);
        assertTrue(restore("cards.csv"));
        // Restore replaces the table: the old card is gone and the CSV's own _id values 5 and 9
        // are kept.
        assertEquals(Arrays.asList("5|work|P|p|0|3|0|||", "9|home|Q||0|4|0|||"), stored());
        assertEquals(Arrays.asList("Q |  | green", "P | p | green"), screen.cards());
    }

    @Test
    public void roundTripGivesBackExactlyTheCardsBackedUp() {
        // Values chosen to test quoting: embedded quotes, a comma, a newline, backslashes
        // including a trailing one, and a file list joined with the path separator.
        addCard("a \"b\", c", "line 1\nline 2", "back\\slash \\\"q\\\" end\\", CardListAdapter.COLOR_RED, 7, "x.txt");
        addCard("", "", "", 0, 8, "");
        addCard("z", "comma, \"quote\"", "\"\"", CardListAdapter.COLOR_BLUE, 9, "a" + CardProvider.pathSeparator + "b");
        start(null);
        List<String> before = stored();
        assertTrue(backup("round"));
        // Removes the empty-title card and adds a new one, so a restore that merged rows instead
        // of replacing them would fail the equality check.
        resolver.delete(CardProvider.CONTENT_URI, "title = ?", new String[]{""});
        addCard("new", "N", "", 0, 10, "");
        assertTrue(restore("round.csv"));
        assertEquals(before, stored());
    }

    @Test
    public void autoBackupTurnsOnFromTheChooserAndBacksUpEachSavedCard() throws Exception {
        start(null);
        screen.menu(application.getString(R.string.title_backup_to_sd));
        screen.type(application.getString(R.string.hint_file_name), "auto");
        // The auto button shows the full path auto backup will use. Confirming turns auto backup
        // on without writing the file yet.
        screen.tap(screen.find(application.getString(R.string._auto_)));
        File auto = new File(memo, "auto.csv");
        assertNotNull(screen.find(auto.getPath()));
        screen.tap(screen.find("OK"));
        assertTrue(BackupManager.getSettings(activity).isEnabled());
        assertFalse(auto.exists());

        screen.menu(application.getString(R.string.action_new_card));
        screen.type("Title", "Saved");
        // Leaving the edit screen saves the new card, which triggers the auto backup write off the
        // main thread, hence the await.
        activity.onBackPressed();
        assertTrue(Screen.await(() -> auto.exists()));
        assertTrue(new String(Files.readAllBytes(auto.toPath()), StandardCharsets.UTF_8).contains("\"Saved\""));

        // While it is on, the menu shows it, and backup offers to turn it off instead.
        screen.menu(application.getString(R.string.title_backup_to_sd));
        assertNotNull(screen.find(application.getString(R.string.message_disable_auto_backup)));
        assertTrue(((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_auto_backup).isChecked());
    }

    @Test
    public void turningAutoBackupOffCanBackUpOnceMore() throws Exception {
        memo.mkdirs();
        File last = new File(memo, "last.csv");
        // Auto backup starts out on, pointing at last.csv, which does not exist yet.
        BackupPreferences.getPreferences(application).edit().putBoolean("key_auto_backup", true)
                .putString("key_auto_backup_file_path", last.getPath()).commit();
        addCard("", "A", "", 0, 1, "");
        start(null);
        screen.menu(application.getString(R.string.title_enable_auto_backup));
        // Turning auto backup off offers an unchecked box for one last backup. Ticking it makes OK
        // both disable auto backup and write last.csv, which then reports through the result
        // dialog.
        CheckBox once = (CheckBox) screen.find(application.getString(R.string.message_last_backup));
        assertFalse(once.isChecked());
        screen.tap(once);
        screen.tap(screen.find("OK"));
        assertFalse(BackupManager.getSettings(activity).isEnabled());
        assertTrue(result());
        assertTrue(last.exists());
    }

    @Test
    public void resultDialogComesBackAfterTheScreenTurns() {
        addCard("", "A", "", 0, 1, "");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        screen = new Screen(controller.get());
        Screen.idle(500);
        screen.menu(application.getString(R.string.title_backup_to_sd));
        screen.type(application.getString(R.string.hint_file_name), "turned");
        screen.tap(screen.find("OK"));
        assertTrue(Screen.await(() -> screen.find("Done.") != null));
        // recreate rebuilds the activity as a rotation would. The new instance must show the Done.
        // dialog again so that result can still find and close it.
        controller.recreate();
        screen = new Screen(controller.get());
        Screen.idle(500);
        assertTrue(result());
    }

    @Test
    public void csvFromAnotherAppRestoresOnceConfirmed() throws Exception {
        addCard("", "Old", "", 0, 1, "");
        File file = csv("shared.csv", HEADER + "\"3\",\"\",\"From file\",\"\",\"0\",\"5\",\"0\",\"\",\"\"\n");
        // A file VIEW intent asks for confirmation first; the single old card stays in the table
        // until OK is tapped.
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        assertNotNull(screen.find(application.getString(R.string.message_confirm_restore_from_uri)));
        assertEquals(1, stored().size());
        screen.tap(screen.find("OK"));
        assertTrue(result());
        assertEquals(Arrays.asList("3||From file||0|5|0|||"), stored());

        csv("shared.csv", HEADER + "\"4\",\"\",\"From provider\",\"\",\"0\",\"6\",\"0\",\"\",\"\"\n");
        // The same restore through the app's own FileProvider root path; this second start is a
        // new activity working on the table the first restore left.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("content://"
                + BackupFileUtils.getFileProviderAuthority() + "/root/sample-studio/card-memo/shared.csv")));
        screen.tap(screen.find("OK"));
        assertTrue(result());
        assertEquals(Arrays.asList("4||From provider||0|6|0|||"), stored());
    }

    @Test
    public void chooserOpensSharesShowsAndDeletesAFile() throws Exception {
        File file = csv("cards.csv", HEADER);
        start(null);
        screen.menu(application.getString(R.string.title_restore_from_sd));
        screen.longPress(screen.find("cards.csv"));
        screen.tap(screen.find(application.getString(R.string.item_open)));
        Intent open = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Open starts a view intent whose data path ends in the file's folder and name.
        assertTrue(open.getData().getPath().endsWith("/sample-studio/card-memo/cards.csv"));

        screen.longPress(screen.find("cards.csv"));
        screen.tap(screen.find(application.getString(R.string.item_share)));
        assertEquals(Intent.ACTION_SEND, shadowOf(application).getNextStartedActivity().getAction());

        screen.longPress(screen.find("cards.csv"));
        screen.tap(screen.find(application.getString(R.string.item_details)));
        assertNotNull(screen.find(application.getString(R.string.label_file)));
        screen.tap(screen.find("OK"));

        screen.longPress(screen.find("cards.csv"));
        screen.tap(screen.find(application.getString(R.string.title_delete)));
        assertNotNull(screen.find(application.getString(R.string.message_delete_file)));
        screen.tap(screen.find("OK"));
        assertFalse(file.exists());
        // After the delete, the chooser no longer lists the file.
        assertEquals(null, screen.find("cards.csv"));
    }

    @Test
    public void chooserMakesANewFolderAndShowsFolderDetails() {
        start(null);
        screen.menu(application.getString(R.string.title_restore_from_sd));
        // The folder entry is shown by its full path; long-pressing it offers to make a new folder
        // inside it.
        screen.longPress(screen.find(memo.getPath()));
        screen.tap(screen.find(application.getString(R.string.item_new_folder)));
        screen.type(application.getString(R.string.hint_name), "old cards");
        screen.tap(screen.find("OK"));
        assertTrue(new File(memo, "old cards").isDirectory());
        assertNotNull(screen.find("old cards"));

        screen.longPress(screen.find("old cards"));
        screen.tap(screen.find(application.getString(R.string.item_details)));
        assertNotNull(screen.find(application.getString(R.string.label_folder)));
        assertNotNull(screen.find(memo.getPath()));
    }

    @Test
    public void importerSkipsCommentsAndMatchesColumnsByName() throws Exception {
        // Lines whose first field starts with ! are comments and blank lines are skipped. The
        // first real row names the columns, which may be a subset in any order.
        csv("cards.csv", "\"! exported by hand\"\n\n\"title\",\"category\"\n"
                + "\"! a comment row\"\n\"T\",\"C\"\n");
        start(null);
        assertTrue(restore("cards.csv"));
        List<String> rows = stored();
        assertEquals(1, rows.size());
        // Columns left out fall back to defaults: a white colour, time 0, options 0 and empty file
        // columns. The generated _id at the front is not checked.
        assertTrue(rows.get(0).endsWith("|C|T||" + android.graphics.Color.WHITE + "|0|0|||"));
    }

    @Test
    public void unknownColumnOrShortRowFailsAndKeepsTheCards() throws Exception {
        addCard("", "Kept", "", 0, 1, "");
        // A column name the importer does not know, such as colour, or a row shorter than the
        // header each fail the whole restore and leave the table as it was.
        csv("unknown.csv", "\"title\",\"colour\"\n\"T\",\"1\"\n");
        csv("short.csv", "\"title\",\"category\"\n\"T\",\"C\"\n\"U\"\n");
        start(null);
        List<String> before = stored();
        assertFalse(restore("unknown.csv"));
        assertEquals(before, stored());
        assertFalse(restore("short.csv"));
        assertEquals(before, stored());
    }

    @Test
    public void aNumberColumnWithTextFailsAndKeepsTheCards() throws Exception {
        addCard("", "Kept", "", 0, 1, "");
        // Text in an integer column fails the parse, and the table stays unchanged.
        csv("text.csv", "\"title\",\"color_int\"\n\"T\",\"red\"\n");
        start(null);
        List<String> before = stored();
        assertFalse(restore("text.csv"));
        assertEquals(before, stored());
    }
}
