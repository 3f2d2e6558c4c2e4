/*
 * Robolectric tests of card editing in MainActivity: adding through the New card menu, editing a
 * double-tapped card, choosing a category, the character counter, deleting by a fling, and linking
 * files from shared storage. Each test seeds cards with fixed times, calls start(), and drives the
 * screen through Screen. It then checks the provider through stored() or file1() and, where it
 * matters, the list on screen. Edits are saved by back or up, so tests end editing that way and
 * let 500 ms pass before reading the provider.
 */
package jp.gr.java_conf.yamato.android.zenvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import jp.gr.java_conf.yamato.android.zenvirex.provider.CardProvider;
import jp.gr.java_conf.yamato.android.zenvirex.provider.CardValues;

/** Adding, editing and deleting cards from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class EditCardTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private MainActivity activity;
    private Screen screen;

    private void addCard(String category, String title, String description, long time) {
        // The time is passed in so that stored() rows can be compared whole, such as "home|Call
        // Bob|at six|1".
        resolver.insert(CardProvider.CONTENT_URI, CardValues.valuesWithDefaultOptions(
                category, title, description, 0, time, null, null));
    }

    private void start() {
        // Builds and resumes the activity, then lets 500 ms of frames pass so the list is loaded
        // before any tap.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen = new Screen(activity);
        Screen.idle(500);
    }

    /** Rows as "category|title|description|time", newest first. */
    private List<String> stored() {
        List<String> rows = new ArrayList<>();
        // Newest first by _id. An empty description gives an empty field, as in "home|Other||2".
        try (Cursor c = resolver.query(CardProvider.CONTENT_URI, null, null, null, "_id desc")) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndexOrThrow("category")) + "|"
                        + c.getString(c.getColumnIndexOrThrow("title")) + "|"
                        + c.getString(c.getColumnIndexOrThrow("description")) + "|"
                        + c.getLong(c.getColumnIndexOrThrow("time_long")));
            }
        }
        return rows;
    }

    private void doubleTap(String title) {
        // Double-taps the centre of the first shown view with that title, which opens the card's
        // edit screen.
        int[] c = Screen.centre(screen.find(title));
        screen.doubleTap(c[0], c[1]);
    }

    @Test
    public void newCardIsAddedAtTheTop() {
        addCard("home", "Old", "", 1);
        start();
        assertTrue(screen.menu("New card"));
        screen.type("Category", "work");
        screen.type("Title", "Buy milk");
        screen.type("Description", "2 litres");
        // Back leaves the edit screen and saves the new card.
        activity.onBackPressed();
        Screen.idle(500);
        List<String> rows = stored();
        assertEquals(2, rows.size());
        // Only a prefix is compared, because the time comes from the clock when the card is saved.
        assertTrue(rows.get(0).startsWith("work|Buy milk|2 litres|"));
        assertEquals(Arrays.asList("Buy milk | 2 litres | green", "Old |  | green"), screen.cards());
        // The new category joins the drawer's names, in sorted order.
        assertEquals(Arrays.asList("home", "work"), Arrays.asList(activity.getCategoryNames()));
    }

    @Test
    public void doubleTappedCardIsEditedAndSavedByUp() {
        addCard("home", "Call Bob", "at six", 1);
        addCard("home", "Other", "", 2);
        start();
        doubleTap("Call Bob");
        // The fields are found by their hints and must hold the card's stored values.
        assertEquals("home", ((TextView) screen.find("Category")).getText().toString());
        assertEquals("at six", ((TextView) screen.find("Description")).getText().toString());
        screen.type("Category", "work");
        screen.type("Title", "Call Ann");
        screen.type("Description", "at seven");
        // Up from the edit screen saves, as back does.
        screen.up();
        Screen.idle(500);
        List<String> rows = stored();
        // The other card keeps its row and time. The edited card stays second in _id order, so it
        // was updated in place, and its time is stamped later than 2.
        assertEquals("home|Other||2", rows.get(0));
        assertTrue(rows.get(1).startsWith("work|Call Ann|at seven|"));
        // Field 3 of the split row is the time.
        assertTrue(Long.parseLong(rows.get(1).split("\\|")[3]) > 2);
    }

    @Test
    public void categoryDialogOffersTheCategoriesAndTheEmptyOne() {
        addCard("", "A", "", 1);
        addCard("work", "B", "", 2);
        start();
        screen.menu("New card");
        // Select opens the category dialog, which lists the stored categories.
        screen.tap(screen.find("Select"));
        screen.tap(screen.find("work"));
        assertEquals("work", ((TextView) activity.findViewById(R.id.ed_category)).getText().toString());
        screen.tap(screen.find("Select"));
        // The no-name entry sets the category to empty.
        screen.tap(screen.find(activity.getString(R.string.item_no_name)));
        assertEquals("", ((TextView) activity.findViewById(R.id.ed_category)).getText().toString());
    }

    @Test
    public void counterShowsNonWhitespaceCharactersOfTheDescription() {
        // The preference is committed synchronously before start(), so the edit screen already
        // shows the counter.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_key_enable_count_characters", true).commit();
        start();
        screen.menu("New card");
        screen.type("Description", "ab c\nd ");
        // The non-whitespace characters of "ab c\nd " are a, b, c and d, so the counter shows
        // "(4)".
        assertEquals("(4)", ((TextView) activity.findViewById(R.id.text_number)).getText().toString());
    }

    @Test
    public void leavingWithoutChangesLeavesTheProviderAlone() {
        addCard("home", "Call Bob", "at six", 1);
        start();
        doubleTap("Call Bob");
        // Back from an unchanged edit, then back from an untouched new card, must not write
        // anything. The single row stays as seeded and no empty card is added.
        activity.onBackPressed();
        screen.menu("New card");
        activity.onBackPressed();
        Screen.idle(500);
        assertEquals(Arrays.asList("home|Call Bob|at six|1"), stored());
        // The edit fragment is gone after the second back.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("edit"));
    }

    @Test
    public void flingToTheRightDeletesTheCard() {
        addCard("", "A", "", 1);
        addCard("", "B", "", 2);
        start();
        int[] b = Screen.centre(screen.find("B"));
        // Moves from x 60 to x 315 along B's row in four steps with no hold, a fling to the right.
        screen.fling(60, b[1], 315, b[1]);
        Screen.idle(500);
        // Only A remains, both in the provider and on screen.
        assertEquals(Arrays.asList("|A||1"), stored());
        assertEquals(Arrays.asList("A |  | green"), screen.cards());
    }

    private String file1() {
        // Reads the first row without a sort order; the tests that use it store a single card.
        try (Cursor c = resolver.query(CardProvider.CONTENT_URI, null, null, null, null)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow("file1"));
        }
    }

    @Test
    public void filesAreLinkedAndUnlinkedFromTheEditScreen() throws Exception {
        // Shared storage at target/storage lasts the whole run, so files left by other tests may
        // also be there.
        File root = Screen.storage();
        new File(root, "docs").mkdirs();
        Files.write(new File(root, "docs/a.txt").toPath(), "a".getBytes());
        Files.write(new File(root, "b.txt").toPath(), "b".getBytes());
        start();
        screen.menu("New card");
        screen.type("Title", "Linked");
        screen.menu("Link a file");
        // b.txt is linked from the storage root. The second pick opens docs and links a.txt from
        // there.
        screen.tap(screen.find("b.txt"));
        screen.tap(screen.find("OK"));
        screen.menu("Link a file");
        screen.tap(screen.find("docs"));
        screen.tap(screen.find("a.txt"));
        screen.tap(screen.find("OK"));
        activity.onBackPressed();
        Screen.idle(500);
        assertEquals(new HashSet<>(Arrays.asList("b.txt", "docs/a.txt")),
                new HashSet<>(Arrays.asList(file1().split(CardProvider.pathSeparator))));

        doubleTap("Linked");
        screen.menu("Unlink a file");
        // The unlink list shows the linked relative path, and tapping it drops that link.
        screen.tap(screen.find("docs/a.txt"));
        activity.onBackPressed();
        Screen.idle(500);
        assertEquals("b.txt", file1());
        // Unlinking leaves the file itself on storage.
        assertTrue(new File(root, "docs/a.txt").exists());
    }

    @Test
    public void aFileChosenOnceStorageIsGoneIsNotLinked() throws Exception {
        new File(Screen.storage(), "docs").mkdirs();
        Files.write(new File(Screen.storage(), "docs/c.txt").toPath(), "c".getBytes());
        start();
        screen.menu("New card");
        screen.type("Title", "Unlinked");
        screen.menu("Link a file");
        screen.tap(screen.find("docs"));
        screen.tap(screen.find("c.txt"));
        // Storage is unmounted after the file is picked but before OK, so the card is saved with
        // no link and file1 is empty.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        screen.tap(screen.find("OK"));
        activity.onBackPressed();
        Screen.idle(500);
        assertEquals("", file1());
    }
}
