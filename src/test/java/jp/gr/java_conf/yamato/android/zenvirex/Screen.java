package jp.gr.java_conf.yamato.android.zenvirex;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.zenvirex.cardlist.CardListAdapter;

/**
 * Drives the running activity as a user does: touches at window coordinates, and reads what is
 * on screen. Shared by the start command and the tests.
 */
public class Screen {
    private final Activity activity;
    /** The window that each frame draws, as a device does; view animations step in draw. */
    private static View frameRoot;
    private static Canvas frameCanvas;
    /** The window that the touch in progress went down on. */
    private View touched;

    public Screen(Activity activity) {
        this.activity = activity;
        frameRoot = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because createBitmap throws on a zero width or
        // height.
        frameCanvas = new Canvas(Bitmap.createBitmap(frameRoot.getWidth(), frameRoot.getHeight(),
                Bitmap.Config.ARGB_8888));
    }

    /**
     * Lets the given time pass frame by frame. Each frame runs the tasks that are due, but a task
     * that posts itself again (an animation step) runs once a frame, as on a device.
     */
    public static void idle(long millis) {
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        // For example, idle(50) runs four frames, with steps of 16, 16, 16 and 2 ms.
        long end = SystemClock.uptimeMillis() + millis;
        do {
            runDueTasks(looper);
            if (frameRoot != null && frameRoot.isAttachedToWindow()) {
                frameRoot.draw(frameCanvas);
            }
            // Each step is at most 16 ms, about one frame at 60 Hz. The last step is cut short so
            // the loop ends exactly on end.
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.min(16, Math.max(0, end - SystemClock.uptimeMillis()))));
        } while (SystemClock.uptimeMillis() < end);
        // Runs the tasks that came due on the last step.
        runDueTasks(looper);
    }

    /**
     * Lets the app's own threads (loaders, transfers) work for about that real time, while the
     * main looper runs what they post.
     */
    public static void settle(long millis) {
        // Each 10 ms of real sleep is paired with 10 ms of looper time: settle(500) is 50 rounds.
        for (long t = 0; t < millis; t += 10) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idle(10);
        }
    }

    /** Runs the tasks due now, but none that came due while they ran. */
    private static void runDueTasks(ShadowPausedLooper looper) {
        long now = SystemClock.uptimeMillis();
        // "now" is fixed before the loop, and the run is capped at 200 tasks. A task that posts
        // itself again without delay therefore waits for the next frame instead of running
        // forever.
        for (int i = 0; i < 200 && !looper.isIdle()
                && looper.getNextScheduledTaskTime().toMillis() <= now; i++) {
            looper.runOneTask();
        }
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    /**
     * Sends a touch at window coordinates to the window on top when it went down, as a device
     * does; a smaller window (a dialog) is centred, as png draws it.
     */
    private void send(long downTime, int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            // The rest of the gesture goes to this same window, even if a dialog opens or closes
            // midway.
            touched = top();
        }
        // Converts window coordinates into the dialog's own. For example, a 200 px wide dialog on
        // a 480 px wide window starts at x 140.
        send(touched, downTime, action, x - (root().getWidth() - touched.getWidth()) / 2f,
                y - (root().getHeight() - touched.getHeight()) / 2f);
    }

    private static void send(View root, long downTime, int action, float x, float y) {
        // The down time stays fixed while the event time is the current time, so views read hold
        // and speed from the gap.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The centre of a view in window coordinates. */
    public static int[] centre(View view) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        return new int[]{xy[0] + view.getWidth() / 2, xy[1] + view.getHeight() / 2};
    }

    public void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        send(down, MotionEvent.ACTION_DOWN, x, y);
        idle(50);
        send(down, MotionEvent.ACTION_UP, x, y);
        // Waits out the double-tap timeout, so the next tap is not taken as the second of a double
        // tap.
        idle(ViewConfiguration.getDoubleTapTimeout() + 50);
    }

    /** Taps a view in whichever window shows it. */
    public void tap(View view) {
        press(view, 50);
    }

    /** Long-presses a view in whichever window shows it. */
    public void longPress(View view) {
        press(view, longClickMillis());
    }

    /** As long as a long click needs, in a scrolling list too (tap + long-press timeout). */
    private static long longClickMillis() {
        // The tap timeout comes first, since a scrolling list only starts the long-press timer
        // after it. 200 ms are added as margin.
        return ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 200;
    }

    private static void press(View view, long holdMillis) {
        int[] c = centre(view);
        long down = SystemClock.uptimeMillis();
        // Sends to the view's own root with unshifted coordinates, since centre() is already
        // relative to that window.
        send(view.getRootView(), down, MotionEvent.ACTION_DOWN, c[0], c[1]);
        idle(holdMillis);
        send(view.getRootView(), down, MotionEvent.ACTION_UP, c[0], c[1]);
        idle(ViewConfiguration.getDoubleTapTimeout() + 50);
    }

    public void doubleTap(float x, float y) {
        for (int i = 0; i < 2; i++) {
            long down = SystemClock.uptimeMillis();
            send(down, MotionEvent.ACTION_DOWN, x, y);
            // Short holds and gaps keep the second down within the double-tap timeout.
            idle(30);
            send(down, MotionEvent.ACTION_UP, x, y);
            idle(60);
        }
        idle(ViewConfiguration.getDoubleTapTimeout() + 50);
    }

    /** Presses, holds, then moves to the end point in small steps and lifts. */
    public void drag(float x1, float y1, float x2, float y2, long holdMillis, int steps, long stepMillis) {
        long down = SystemClock.uptimeMillis();
        send(down, MotionEvent.ACTION_DOWN, x1, y1);
        idle(holdMillis);
        for (int i = 1; i <= steps; i++) {
            // Step i lands i/steps of the way along. A 300 px drag in 20 steps moves 15 px per
            // step.
            send(down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
            idle(stepMillis);
        }
        send(down, MotionEvent.ACTION_UP, x2, y2);
        // A second of frames lets drop and swipe animations finish.
        idle(1000);
    }

    public void longPress(float x, float y) {
        // With zero steps this is down, hold and up at the same point.
        drag(x, y, x, y, longClickMillis(), 0, 0);
    }

    public void longPressDrag(float x1, float y1, float x2, float y2) {
        drag(x1, y1, x2, y2, longClickMillis(), 20, 20);
    }

    public void fling(float x1, float y1, float x2, float y2) {
        // No hold and 5 ms steps make a fast move: four steps take about 20 ms.
        drag(x1, y1, x2, y2, 0, 4, 5);
    }

    /**
     * Mounts shared storage as a device with legacy storage has it, at target/storage: one folder
     * for the whole run, as FileProvider keeps the roots it resolved first.
     */
    public static File storage() {
        // Mounted again on every call, since a test may have unmounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        // Relative to the working directory, and the same folder for every call in the run.
        File root = new File("target/storage").getAbsoluteFile();
        root.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        return Environment.getExternalStorageDirectory();
    }

    /** Picks an item of the toolbar's menu by its title, as a tap on it does. */
    public boolean menu(String title) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Only a visible, enabled item matches. For any other, the method returns false, as a
            // user could not pick it.
            if (title.contentEquals(item.getTitle()) && item.isVisible() && item.isEnabled()) {
                boolean done = menu.performIdentifierAction(item.getItemId(), 0);
                idle(300);
                return done;
            }
        }
        return false;
    }

    /** Taps the toolbar's navigation button: the drawer, or up from the edit screen. */
    public void up() {
        ViewGroup toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Taps the first ImageButton child, and does nothing if there is none.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                tap(toolbar.getChildAt(i));
                return;
            }
        }
    }

    /** Types into the field showing that hint, as a keyboard does. */
    public void type(String hint, String text) {
        TextView field = (TextView) find(hint);
        // Focus first, as a keyboard only types into the focused field.
        field.requestFocus();
        field.setText(text);
        idle(100);
    }

    /** The window on top: the latest dialog that still shows, else the activity. */
    public View top() {
        Dialog dialog = topDialog();
        return dialog != null ? dialog.getWindow().getDecorView() : root();
    }

    /** The latest dialog that still shows, or null. */
    public static Dialog topDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searches from the newest, skipping dialogs in the list that no longer show.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** Waits while other threads work, letting time pass, until the condition holds. */
    public static boolean await(BooleanSupplier condition) {
        // At most 500 rounds of settle(20), about 10 s of real time, then one final check.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            settle(20);
        }
        return condition.getAsBoolean();
    }

    /** The first shown view on top whose text, or hint, equals the given one, or null. */
    public View find(String text) {
        return find(top(), text);
    }

    public static View find(View view, String text) {
        // Skips a hidden view together with all of its children.
        if (!view.isShown()) {
            return null;
        }
        // Depth first: the first match in child order wins, whether by its text or its hint.
        if (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
                || text.equals(String.valueOf(((TextView) view).getHint())))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Card rows as shown, top to bottom: title | description | colour. */
    public List<String> cards() {
        List<String> cards = new ArrayList<>();
        for (String card : cardsWithIcons()) {
            // Drops the icon part after the last separator.
            cards.add(card.substring(0, card.lastIndexOf(" | ")));
        }
        return cards;
    }

    /** Card rows as shown, top to bottom: title | description | colour | icon centre. */
    public List<String> cardsWithIcons() {
        List<String> cards = new ArrayList<>();
        ListView list = activity.findViewById(R.id.list_view);
        if (list == null) {
            return cards;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View icon = row.findViewById(R.id.icon);
            // Skips hidden rows and rows without an icon.
            if (icon == null || !row.isShown()) {
                continue;
            }
            CardListAdapter.ItemTag tag = (CardListAdapter.ItemTag) icon.getTag();
            TextView title = row.findViewById(R.id.title);
            TextView description = row.findViewById(R.id.description);
            int[] c = centre(icon);
            cards.add(text(title) + " | " + text(description) + " | " + colourName(tag.color)
                    + " | icon at " + c[0] + "," + c[1]);
        }
        return cards;
    }

    private static String text(TextView view) {
        // A hidden view reads as empty, as in the row "A |  | green".
        return view.isShown() ? view.getText().toString() : "";
    }

    public static String colourName(int colour) {
        return colour == CardListAdapter.COLOR_GREEN ? "green"
                : colour == CardListAdapter.COLOR_BLUE ? "blue"
                : colour == CardListAdapter.COLOR_RED ? "red"
                : String.format("#%08X", colour);
    }

    /** The texts shown in the window on top, in view order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        addTexts(top(), texts);
        return texts;
    }

    private static void addTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                addTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the window, and a dialog over it, dimmed below and centred, into a PNG file. */
    public File png(File file) throws IOException {
        View root = root();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        View top = top();
        if (top != root) {
            // Alpha 0x99 is 153 of 255, dimming the window by 60 %.
            canvas.drawARGB(0x99, 0, 0, 0);
            // The same centring that send() assumes for touches in a dialog.
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
