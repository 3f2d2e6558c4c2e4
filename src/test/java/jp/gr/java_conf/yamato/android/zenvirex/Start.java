package jp.gr.java_conf.yamato.android.zenvirex;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.example.android.storageservice.StorageServiceInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import jp.gr.java_conf.yamato.android.zenvirex.provider.CardProvider;
import jp.gr.java_conf.yamato.android.zenvirex.provider.CardValues;

/**
 * The app's start under Robolectric, its host here. It starts the launcher activity, runs the
 * commands given in -Dcommands ("cmd; cmd; ..." or "@file" with one command a line), then draws
 * the window to a PNG file and prints its path and the cards on screen. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private ActivityController<MainActivity> controller;
    private Screen screen;
    private int shots;

    @Test
    public void start() throws Exception {
        StorageServiceInstaller.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        screen = new Screen(controller.get());
        Screen.idle(500);
        String commands = System.getProperty("commands", "");
        if (commands.startsWith("@")) {
            commands = String.join("\n", Files.readAllLines(Paths.get(commands.substring(1))));
        }
        for (String command : commands.split("[;\n]")) {
            command = command.trim();
            if (!command.isEmpty()) {
                System.out.println("> " + command);
                int toasts = ShadowToast.shownToastCount();
                run(command);
                Screen.settle(500);
                if (ShadowToast.shownToastCount() > toasts) {
                    System.out.println("  message: " + ShadowToast.getTextOfLatestToast());
                }
            }
        }
        show();
    }

    private void run(String command) throws Exception {
        String[] word = command.split("\\s+", 2);
        String rest = word.length > 1 ? word[1] : "";
        float[] n = numbers(rest);
        Activity activity = controller.get();
        switch (word[0]) {
            case "card": {
                // An existing card in the provider: category|title|description
                String[] field = (rest + "||").split("\\|", -1);
                activity.getContentResolver().insert(CardProvider.CONTENT_URI,
                        CardValues.valuesWithDefaultOptions(field[0], field[1], field[2], 0,
                                System.currentTimeMillis(), null, null));
                break;
            }
            case "tap": screen.tap(n[0], n[1]); break;
            case "doubletap": screen.doubleTap(n[0], n[1]); break;
            case "longpress": screen.longPress(n[0], n[1]); break;
            case "drag": screen.longPressDrag(n[0], n[1], n[2], n[3]); break;
            case "fling": screen.fling(n[0], n[1], n[2], n[3]); break;
            case "click": {
                View view = screen.find(rest);
                if (view == null) {
                    System.out.println("  no view shows \"" + rest + "\"");
                } else {
                    screen.tap(view);
                }
                break;
            }
            case "longclick": {
                View view = screen.find(rest);
                if (view == null) {
                    System.out.println("  no view shows \"" + rest + "\"");
                } else {
                    screen.longPress(view);
                }
                break;
            }
            case "type": {
                // The field showing that text or hint|the text to put there
                String[] field = (rest + "|").split("\\|", -1);
                if (screen.find(field[0]) == null) {
                    System.out.println("  no view shows \"" + field[0] + "\"");
                } else {
                    screen.type(field[0], field[1]);
                }
                break;
            }
            case "menu":
                if (!screen.menu(rest)) {
                    System.out.println("  no menu item \"" + rest + "\"");
                }
                break;
            case "drawer":
                ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).open();
                break;
            case "back": activity.onBackPressed(); break;
            case "restart": {
                controller.pause().stop().destroy();
                controller = Robolectric.buildActivity(MainActivity.class).setup();
                screen = new Screen(controller.get());
                break;
            }
            case "show": show(); break;
            default: System.out.println("  unknown command: " + word[0]);
        }
    }

    private static float[] numbers(String text) {
        String[] parts = text.trim().isEmpty() ? new String[0] : text.trim().split("[\\s,]+");
        float[] n = new float[4];
        for (int i = 0; i < parts.length && i < 4; i++) {
            try {
                n[i] = Float.parseFloat(parts[i]);
            } catch (NumberFormatException ignored) {
            }
        }
        return n;
    }

    /** The texts a window shows, in layout order. */
    private static List<String> texts(View view, List<String> texts) {
        if (view.isShown() && view instanceof TextView
                && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    private void show() throws Exception {
        File png = screen.png(new File("target/screen-" + (++shots) + ".png").getAbsoluteFile());
        System.out.println("screen: " + png);
        View top = screen.top();
        if (top != controller.get().getWindow().getDecorView()) {
            System.out.println("dialog on top: " + String.join(" | ", texts(top, new ArrayList<>())));
        }
        System.out.println("cards on screen:");
        for (String card : screen.cardsWithIcons()) {
            System.out.println("  " + card);
        }
    }
}
