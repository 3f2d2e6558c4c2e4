/*
 * Keeps the app's open activities as a stack of Robolectric controllers, beside a stack of the
 * intents that started them, and wraps the front one in the Screen that commands act on. start()
 * runs each command, lets the UI settle and prints any new toast. It then calls follow(), which
 * puts a started SettingsActivity on top or prints the intent of anything else. back() and restart
 * pop both stacks together and hand the activity beneath a canceled result. show() ends the run
 * with a PNG and the list of cards on screen.
 */
package jp.gr.java_conf.yamato.android.zenvirex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.example.android.storageservice.StorageServiceInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;

import jp.gr.java_conf.yamato.android.zenvirex.provider.CardProvider;
import jp.gr.java_conf.yamato.android.zenvirex.provider.CardValues;

/**
 * The app's start under Robolectric, its host here. It starts the launcher activity, runs the
 * commands given in -Dcommands ("cmd; cmd; ..." or "@file" with one command a line), then draws
 * the window to a PNG file and prints its path and the cards on screen. An activity of the app
 * that one starts comes to the front until Back; other apps' activities are printed. See
 * README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** The app's activities, the front one first, with the intents that started them. */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Pushed and popped in step with stack. The top intent is handed back through receiveResult
     * when its activity closes.
     */
    private final Deque<Intent> intents = new ArrayDeque<>();
    /**
     * Always wraps the front activity; open() and back() replace it.
     */
    private Screen screen;
    /**
     * Numbers the PNGs, so successive show() calls write target/screen-1.png, target/screen-2.png
     * and so on.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        // Installed before the launcher is built, so it is in place when MainActivity starts.
        StorageServiceInstaller.install();
        Screen.storage();
        open(Robolectric.buildActivity(MainActivity.class).setup(), null);
        // With no property, no commands run and only the first screen is shown.
        String commands = System.getProperty("commands", "");
        if (commands.startsWith("@")) {
            // Joining the file's lines with newlines lets the split below treat lines and
            // semicolons alike, e.g. "card |A|; show" on one line gives two commands.
            commands = String.join("\n", Files.readAllLines(Paths.get(commands.substring(1))));
        }
        // Empty pieces, from ";;" or blank lines, are skipped after trimming.
        for (String command : commands.split("[;\n]")) {
            command = command.trim();
            if (!command.isEmpty()) {
                System.out.println("> " + command);
                // Counted before the command, so only a toast raised by this command is printed.
                int toasts = ShadowToast.shownToastCount();
                run(command);
                Screen.settle(500);
                if (ShadowToast.shownToastCount() > toasts) {
                    System.out.println("  message: " + ShadowToast.getTextOfLatestToast());
                }
                // Runs after every command, so an activity the command started is at the front
                // before the next command.
                follow();
            }
        }
        show();
    }

    private void open(ActivityController<? extends Activity> controller, Intent intent) {
        stack.push(controller);
        // ArrayDeque refuses null elements, so a missing intent is stored as an empty Intent.
        intents.push(intent == null ? new Intent() : intent);
        screen = new Screen(controller.get());
        Screen.idle(500);
    }

    /** Brings up what the front activity started: the app's own activities, else a report. */
    private void follow() {
        // Both queues are consumed on reading, so each start is handled only once.
        ShadowActivity.IntentForResult started =
                shadowOf(stack.peek().get()).getNextStartedActivityForResult();
        Intent other = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null && started.intent.getComponent() != null
                && SettingsActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
            // Only SettingsActivity, matched by class name, is opened on the stack; any other
            // started intent is printed.
            open(Robolectric.buildActivity(SettingsActivity.class, started.intent).setup(), started.intent);
        } else if (started != null || other != null) {
            // When both were started, the for-result intent is the one printed.
            Intent intent = started != null ? started.intent : other;
            System.out.println("  started another app: " + intent + " " + intent.getExtras()
                    + (intent.getData() != null ? " data: " + intent.getData() : ""));
        }
    }

    /**
     * Back: a dialog or sheet on top takes it, as on a device; else the front activity of the app
     * closes when it is not the launcher.
     */
    private void back() {
        Dialog dialog = Screen.topDialog();
        if (dialog != null) {
            dialog.onBackPressed();
            return;
        }
        // With only the launcher left, Back goes to the activity itself, and its controller stays
        // on the stack.
        if (stack.size() == 1) {
            stack.peek().get().onBackPressed();
            return;
        }
        // The child and its intent are popped together. The child is destroyed, and the activity
        // now in front gets RESULT_CANCELED with the intent that started the child.
        ActivityController<? extends Activity> child = stack.pop();
        Intent intent = intents.pop();
        child.pause().stop().destroy();
        shadowOf(stack.peek().get()).receiveResult(intent, Activity.RESULT_CANCELED, null);
        screen = new Screen(stack.peek().get());
    }

    private void run(String command) throws Exception {
        // The limit of 2 keeps spaces in the rest: "type Title=a b" gives "type" and "Title=a b".
        String[] word = command.split("\\s+", 2);
        String rest = word.length > 1 ? word[1] : "";
        // Parsed for every command, even text ones. Missing or unreadable numbers are 0.
        float[] n = numbers(rest);
        Activity activity = stack.peek().get();
        switch (word[0]) {
            case "card": {
                // An existing card in the provider: category|title|description
                String[] field = (rest + "||").split("\\|", -1);
                activity.getContentResolver().insert(CardProvider.CONTENT_URI,
                        CardValues.valuesWithDefaultOptions(field[0], field[1], field[2], 0,
                                System.currentTimeMillis(), null, null));
                break;
            }
            case "file": {
                // A file on the device's storage: path|text
                String[] field = (rest + "|").split("\\|", -1);
                File file = new File(Screen.storage(), field[0].trim());
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), field[1].getBytes("UTF-8"));
                break;
            }
            // Coordinates come from numbers(), so "tap 10" taps at 10,0.
            case "tap": screen.tap(n[0], n[1]); break;
            case "doubletap": screen.doubleTap(n[0], n[1]); break;
            case "longpress": screen.longPress(n[0], n[1]); break;
            // Takes a start point and an end point, four numbers in all.
            case "drag": screen.longPressDrag(n[0], n[1], n[2], n[3]); break;
            case "fling": screen.fling(n[0], n[1], n[2], n[3]); break;
            case "click":
            case "hold": {
                View view = screen.find(rest);
                if (view == null) {
                    System.out.println("  no view shows \"" + rest + "\"");
                } else if (word[0].equals("click")) {
                    screen.tap(view);
                } else {
                    screen.longPress(view);
                }
                break;
            }
            case "menu":
                if (!screen.menu(rest)) {
                    System.out.println("  no menu item \"" + rest + "\"");
                }
                break;
            case "type": {
                // Splits at the first "=" only. With no "=", the field is given empty text.
                String[] field = rest.split("=", 2);
                if (screen.find(field[0]) == null) {
                    System.out.println("  no field shows \"" + field[0] + "\"");
                } else {
                    screen.type(field[0], field.length > 1 ? field[1] : "");
                }
                break;
            }
            case "up": screen.up(); break;
            case "drawer":
                ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).open();
                break;
            case "back": back(); break;
            case "restart": {
                // Each back() either closes a dialog or pops an activity, so this loop ends once
                // only the launcher is left.
                while (stack.size() > 1) {
                    back();
                }
                // The launcher is then destroyed too and its intent popped, leaving both stacks
                // empty for open().
                stack.pop().pause().stop().destroy();
                intents.pop();
                open(Robolectric.buildActivity(MainActivity.class).setup(), null);
                break;
            }
            case "view": {
                // Another app opens a file with this app: a URI, or a path on shared storage.
                Uri uri = rest.contains("://") ? Uri.parse(rest)
                        : Uri.fromFile(new File(Screen.storage(), rest));
                // A new MainActivity is pushed over the existing one. Its stored intent is an
                // empty Intent, because null is passed to open().
                open(Robolectric.buildActivity(MainActivity.class,
                        new Intent(Intent.ACTION_VIEW, uri)).setup(), null);
                break;
            }
            case "show": show(); break;
            // An unknown command is only reported; the run continues with the next one.
            default: System.out.println("  unknown command: " + word[0]);
        }
    }

    private static float[] numbers(String text) {
        // Splits on whitespace or commas, e.g. "120, 300" gives 120, 300, 0, 0. Blank text gives
        // all zeros.
        String[] parts = text.trim().isEmpty() ? new String[0] : text.trim().split("[\\s,]+");
        float[] n = new float[4];
        // Only the first four values are kept, and an unreadable one leaves 0 in its slot.
        for (int i = 0; i < parts.length && i < 4; i++) {
            try {
                n[i] = Float.parseFloat(parts[i]);
            } catch (NumberFormatException ignored) {
            }
        }
        return n;
    }

    /** The texts a window shows, in layout order. */

    private void show() throws Exception {
        // shots is incremented first, so numbering starts at 1.
        File png = screen.png(new File("target/screen-" + (++shots) + ".png").getAbsoluteFile());
        System.out.println("screen: " + png);
        // stack.getLast() is the bottom of the deque, the launcher. Whatever is on top over its
        // window, such as a dialog or another activity, has its texts printed.
        if (screen.top() != stack.getLast().get().getWindow().getDecorView()) {
            System.out.println("on top: " + screen.texts());
        }
        System.out.println("cards on screen:");
        for (String card : screen.cardsWithIcons()) {
            System.out.println("  " + card);
        }
    }
}
