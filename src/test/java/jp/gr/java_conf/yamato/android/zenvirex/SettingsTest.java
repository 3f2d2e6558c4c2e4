/*
 * Tests that need cards insert them through the app's content provider before start(), then change
 * one setting through a SettingsActivity and check the main screen. settings() drives that round
 * trip. It takes the intent MainActivity started for a result, builds SettingsActivity from it and
 * taps preference texts. Then it tears that activity down and hands MainActivity a canceled
 * result. Checks made after a settings round use the new Screen that settings() leaves in the
 * field.
 */
package jp.gr.java_conf.yamato.android.zenvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;

import app.backup.BackupFileUtils;
import jp.gr.java_conf.yamato.android.zenvirex.provider.CardProvider;
import jp.gr.java_conf.yamato.android.zenvirex.provider.CardValues;

/** The settings screen and the list and edit screen behaviours it controls. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Set by start(); settings() replaces screen with a new Screen on the same activity after each
     * round.
     */
    private MainActivity activity;
    private Screen screen;

    /**
     * Inserts with an empty category and the given time and file1. In the file-link test, file1
     * holds two paths joined by CardProvider.pathSeparator.
     */
    private void addCard(String title, String description, long time, String file1) {
        application.getContentResolver().insert(CardProvider.CONTENT_URI,
                CardValues.valuesWithDefaultOptions("", title, description, 0, time, file1, null));
    }

    /**
     * setup() takes MainActivity through create, start and resume. Cards must already be in the
     * provider, as the tests add them before this call.
     */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen = new Screen(activity);
        Screen.idle(500);
    }

    /** Opens the settings from the menu, taps the given texts in turn, then goes back. */
    private void settings(String... taps) {
        // menu() reports whether the item was found, so the test fails here if settings is missing
        // from the menu.
        assertTrue(screen.menu(application.getString(R.string.action_settings)));
        // Robolectric only records started intents. The settings activity is therefore built here
        // by hand from the intent MainActivity asked to start for a result.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class, started.intent).setup();
        Screen settings = new Screen(controller.get());
        Screen.idle(300);
        // Taps in order. A single preference title flips its switch from the default, as in the
        // hyperlink, scroll and counting tests. A title followed by an entry such as "Bold italic"
        // picks that entry.
        for (String text : taps) {
            settings.tap(settings.find(text));
        }
        // Together with the canceled result below, this stands in for pressing Back out of
        // settings.
        controller.pause().stop().destroy();
        // Without this, the settings intent would still be queued, and the hyperlink test's
        // getNextStartedActivity after its settings round would return it instead of the link's
        // ACTION_VIEW.
        shadowOf(application).clearNextStartedActivities();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        screen = new Screen(activity);
        Screen.idle(300);
    }

    private View icon(String title) {
        // Climbs three parents from the title text to the card row, then finds its icon. This
        // breaks if the row layout nests differently.
        return ((View) screen.find(title).getParent().getParent().getParent()).findViewById(R.id.icon);
    }

    private void longPressIcon(String title) {
        int[] c = Screen.centre(icon(title));
        screen.longPress(c[0], c[1]);
    }

    @Test
    public void longTapShowsTheLastModifiedTime() {
        long time = 1000000000000L;
        addCard("A", "", time, null);
        start();
        longPressIcon("A");
        // The expected text is the modified prefix, two spaces, then the same millisecond value in
        // the default locale's date-time format.
        assertNotNull(screen.find(application.getString(R.string.prefix_modified) + "  "
                + DateFormat.getDateTimeInstance().format(time)));
    }

    @Test
    public void longTapOpensTheLinkedFileOrSaysThereIsNone() throws Exception {
        File file = new File(Screen.storage(), "docs/a.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "text".getBytes());
        // Only docs/a.txt is written, and the test expects the intent for it, so the missing first
        // path must be passed over.
        addCard("A", "", 1, "missing.txt" + CardProvider.pathSeparator + "docs/a.txt");
        addCard("B", "", 2, null);
        start();
        settings(application.getString(R.string.pref_title_long_tap_icon), "Open the linked file");
        longPressIcon("A");
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The file's path under Screen.storage() appears after the "root" segment of the
        // FileProvider URI.
        assertEquals(Uri.parse("content://" + BackupFileUtils.getFileProviderAuthority()
                + "/root/docs/a.txt"), intent.getData());
        assertEquals("text/plain", intent.getType());
        // B has no linked file, so nothing is started and the not-exists message shows instead.
        longPressIcon("B");
        assertNull(shadowOf(application).getNextStartedActivity());
        assertNotNull(screen.find(application.getString(R.string.message_filelink_not_exists)));
    }

    @Test
    public void hyperlinksOpenOnlyWhenSwitchedOn() {
        addCard("A", "https://example.com/", 1, null);
        start();
        // Hyperlinks are off by default, so this first tap must start nothing.
        screen.tap(screen.find("https://example.com/"));
        assertNull(shadowOf(application).getNextStartedActivity());
        settings(application.getString(R.string.pref_title_enable_hyperlink));
        screen.tap(screen.find("https://example.com/"));
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/"), intent.getData());
    }

    @Test
    public void titleStyleFollowsTheSetting() {
        addCard("A", "", 1, null);
        start();
        settings(application.getString(R.string.pref_title_title_text_style), "Bold italic");
        assertEquals(Typeface.BOLD_ITALIC, ((TextView) screen.find("A")).getTypeface().getStyle());
        settings(application.getString(R.string.pref_title_title_text_style), "Normal");
        Typeface normal = ((TextView) screen.find("A")).getTypeface();
        // "Normal" may leave the typeface null, so either null or a NORMAL style passes.
        assertTrue(normal == null || normal.getStyle() == Typeface.NORMAL);
    }

    @Test
    public void scrollSpeedControlReachesTheList() {
        start();
        // Reads private fields by reflection, so these names must match the list view's and its
        // controller's fields. accelerate starts true, and one tap on the setting makes it false.
        Object scroller = ReflectionHelpers.getField(activity.findViewById(R.id.list_view),
                "scrollSpeedController");
        assertTrue((Boolean) ReflectionHelpers.getField(scroller, "accelerate"));
        settings(application.getString(R.string.pref_title_control_scroll_speed));
        assertFalse((Boolean) ReflectionHelpers.getField(scroller, "accelerate"));
    }

    @Test
    public void countingCharactersReachesAnOpenEditScreen() {
        start();
        // The edit screen opens inside MainActivity, which is why the counter is found through
        // activity.findViewById.
        screen.menu(application.getString(R.string.action_new_card));
        screen.type("Description", "a b");
        TextView counter = activity.findViewById(R.id.text_number);
        // While counting is off, the counter stays empty after typing "a b".
        assertEquals("", counter.getText().toString());
        settings(application.getString(R.string.pref_title_enable_count_characters));
        screen.type("Description", "a b c");
        // The setting reaches the already open edit screen without reopening it. "a b c" gives
        // (3), so the two spaces are not counted.
        assertEquals("(3)", counter.getText().toString());
    }
}
