/*
 * Launches whichever activity the manifest names as launcher, runs it for about three seconds of
 * real time, optionally clicks a tab view and settles again, then renders the window's decor view
 * into a PNG and collects the texts of visible views. Tasks posted to the main looper run only
 * when settle idles it, so replies from background threads reach the screen only during those
 * waits.
 */
package com.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.app.testutil.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Starts the app the way its host does: the stand-in server, then MainActivity from the launcher
 * intent, with the main looper run while the replies arrive. Optionally taps a tab (-Dtab=home,
 * movies, series or channels). Writes target/start-screen.png and the visible texts
 * (target/start-screen.txt, also printed). Run: mvn -B test -Dtest=StartApp [-Dtab=movies]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIn.ensureServer();
        Context context = RuntimeEnvironment.getApplication();
        // Null when the manifest declares no launcher activity, and the next line then throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        settle(activity, 3000);
        String tab = System.getProperty("tab", "");
        if (!tab.isEmpty()) {
            // "movies" becomes the id name tabMovies; an unknown name gives id 0, so findViewById
            // returns null and the click throws.
            int id = context.getResources().getIdentifier("tab" + Character.toUpperCase(tab.charAt(0))
                    + tab.substring(1).toLowerCase(), "id", context.getPackageName());
            activity.findViewById(id).performClick();
            settle(activity, 3000);
        }

        View root = activity.getWindow().getDecorView();
        // Needs a laid-out decor view; a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory, so the target directory must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        try (PrintWriter out = new PrintWriter(new File("target/start-screen.txt"), StandardCharsets.UTF_8)) {
            out.print(texts);
        }
        System.out.println("Screen: target/start-screen.png\nVisible texts:\n" + texts);
    }

    /** Runs the main looper, advancing its clock a frame at a time, while replies and images arrive. */
    private static void settle(Activity activity, long realMillis) throws InterruptedException {
        // Each pass advances the looper clock 16 ms and sleeps 20 ms so other threads can post;
        // 3000 ms therefore allows at most 150 passes, or 2400 ms of looper time.
        long end = System.currentTimeMillis() + realMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(20);
        }
    }

    private static void collectTexts(View view, StringBuilder out) {
        // A hidden or fully clipped view is skipped along with its whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Depth-first, parent before children, so texts come out in view-tree order; buttons are
        // TextViews and count too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
