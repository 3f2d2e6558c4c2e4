/*
 * Robolectric tests of the card list that MainActivity shows at launch. Each test seeds cards
 * straight into CardProvider and then calls start(), which builds the activity and a Screen over
 * it. The list is read from the screen through Screen.cards() or from the provider in descending
 * _id order, and the two are compared. Helpers that read the screen use the screen field that
 * start() sets, so start() must run first. A second start() after destroying the controller acts
 * as a restart.
 */
package jp.gr.java_conf.yamato.android.zenvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.zenvirex.cardlist.CardListAdapter;
import jp.gr.java_conf.yamato.android.zenvirex.provider.CardProvider;
import jp.gr.java_conf.yamato.android.zenvirex.provider.CardValues;

/** The card list as the launcher activity shows it. */
@RunWith(RobolectricTestRunner.class)
public class CardListTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private ActivityController<MainActivity> controller;
    private Screen screen;

    private void addCard(String category, String title, String description) {
        // Inserts one card stamped with the current clock through the provider URI, without going
        // through the UI; tests call it before start().
        resolver.insert(CardProvider.CONTENT_URI, CardValues.valuesWithDefaultOptions(
                category, title, description, 0, System.currentTimeMillis(), null, null));
    }

    private MainActivity start() {
        // setup() takes the activity through create, start and resume. The 500 ms of frames that
        // follow let rows lay out before any assertion.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Replaces the screen and controller fields, which the later helpers and the restart in
        // draggedOrderIsStoredAndSurvivesARestart rely on.
        screen = new Screen(controller.get());
        Screen.idle(500);
        return controller.get();
    }

    /** Titles in the provider's stored order, the list's order. */
    private List<String> storedTitles() {
        List<String> titles = new ArrayList<>();
        // Descending _id puts the latest insert first, matching the newest-first order the list is
        // expected to show.
        try (Cursor c = resolver.query(CardProvider.CONTENT_URI, null, null, null, "_id desc")) {
            while (c.moveToNext()) {
                titles.add(c.getString(c.getColumnIndexOrThrow("title")));
            }
        }
        return titles;
    }

    private List<String> titlesOnScreen() {
        List<String> titles = new ArrayList<>();
        for (String card : screen.cards()) {
            // Each cards() entry reads "title | description | colour". split takes a regex, so the
            // bar is escaped, and "Call Bob |  | green" yields "Call Bob".
            titles.add(card.split(" \\| ")[0]);
        }
        return titles;
    }

    @Test
    public void startsOnAnEmptyListBelowTheToolbar() {
        MainActivity activity = start();
        View toolbar = activity.findViewById(R.id.toolbar);
        View list = activity.findViewById(R.id.list_view);
        int[] t = new int[2], l = new int[2];
        toolbar.getLocationInWindow(t);
        list.getLocationInWindow(l);
        assertTrue(toolbar.isShown() && list.isShown());
        // The list's top edge must be at or below the toolbar's bottom edge. With the toolbar at y
        // 0 and 56 px tall, the list must start at y 56 or lower.
        assertTrue(l[1] >= t[1] + toolbar.getHeight());
        assertEquals(0, screen.cards().size());
    }

    @Test
    public void listsCardsNewestFirstWithTitleDescriptionAndColour() {
        addCard("work", "Buy milk", "2 litres");
        // An empty title is expected to show as "Zenvirex" and an empty description as an empty
        // field. Every card shows the default green.
        addCard("home", "", "");
        addCard("home", "Call Bob", "");
        start();
        assertEquals(Arrays.asList(
                "Call Bob |  | green",
                "Zenvirex |  | green",
                "Buy milk | 2 litres | green"), screen.cards());
    }

    @Test
    public void drawerFiltersByCategoryAndLeadsBackToAll() {
        addCard("work", "A", "");
        addCard("home", "B", "");
        addCard("work", "C", "");
        MainActivity activity = start();
        // Two work cards and one home card still give two category names, in sorted order.
        assertEquals(Arrays.asList("home", "work"), Arrays.asList(activity.getCategoryNames()));

        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).open();
        // Lets the drawer open before its entry is looked up, since find() skips views that are
        // not shown.
        Screen.idle(500);
        screen.tap(screen.find("work"));
        Screen.idle(500);
        // Only the work cards remain, newest first, since C was inserted after A.
        assertEquals(Arrays.asList("C", "A"), titlesOnScreen());

        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).open();
        Screen.idle(500);
        screen.tap(screen.find(activity.getString(R.string.all_cards)));
        Screen.idle(500);
        // The all-cards entry drops the filter and brings back all three.
        assertEquals(Arrays.asList("C", "B", "A"), titlesOnScreen());
    }

    @Test
    public void tappingTheIconCyclesTheStoredColour() {
        addCard("", "A", "");
        start();
        List<Integer> colours = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Window coordinates aimed at the single row's icon. Each tap moves the stored colour
            // one step, from the default green through blue and red back to green.
            screen.tap(28, 92);
            // No sort order is needed because the provider holds just one card.
            try (Cursor c = resolver.query(CardProvider.CONTENT_URI, null, null, null, null)) {
                c.moveToFirst();
                colours.add(c.getInt(c.getColumnIndexOrThrow("color_int")));
            }
        }
        assertEquals(Arrays.asList(CardListAdapter.COLOR_BLUE, CardListAdapter.COLOR_RED,
                CardListAdapter.COLOR_GREEN), colours);
    }

    @Test
    public void draggedOrderIsStoredAndSurvivesARestart() {
        addCard("", "A", "");
        addCard("", "B", "");
        addCard("", "C", "");
        start();
        // Drag C down past A, then A back up to the top; a row moves once pushed past its
        // neighbour.
        int[] c = Screen.centre(screen.find("C")), a = Screen.centre(screen.find("A"));
        // C starts on top as the newest and is dropped 30 px below A's centre, so the stored order
        // becomes B, A, C.
        screen.longPressDrag(c[0], c[1], a[0], a[1] + 30);
        assertEquals(Arrays.asList("B", "A", "C"), storedTitles());
        int[] b = Screen.centre(screen.find("B"));
        a = Screen.centre(screen.find("A"));
        // A is dropped 30 px above B's centre, so the stored order becomes A, B, C.
        screen.longPressDrag(a[0], a[1], b[0], b[1] - 30);
        assertEquals(Arrays.asList("A", "B", "C"), storedTitles());

        // Tears the first activity down fully before start() builds a new one over the same
        // provider.
        controller.pause().stop().destroy();
        start();
        // The new activity shows A, B, C rather than the newest-first C, B, A, so the order comes
        // from what the drags stored.
        assertEquals(Arrays.asList("A", "B", "C"), titlesOnScreen());
    }

    @Test
    public void verticalSwipeStartingOnAnIconLeavesTheCardsInPlace() {
        for (int i = 1; i <= 9; i++) {
            // Nine cards, so that getChildAt(5) has a row to take the icon from.
            addCard("a", "Card " + i, "");
        }
        MainActivity activity = start();
        // The icon takes the down event; the list takes over the gesture on the move.
        ListView list = activity.findViewById(R.id.list_view);
        int[] icon = Screen.centre(list.getChildAt(5).findViewById(R.id.icon));
        // Moves 300 px straight up from the icon in four steps with no hold, as a flick does.
        screen.fling(icon[0], icon[1], icon[0], icon[1] - 300);
        assertTrue(!activity.isFinishing() && screen.cards().size() > 0);
        // All nine rows are still stored, so the vertical gesture deleted nothing.
        assertEquals(9, storedTitles().size());
    }
}
