/*
 * Starts the app under Robolectric, walks through it as the system properties direct, then reports
 * what is on screen. start sets a default database path, resolves the first activity and its
 * extras, installs MediaStoreStandIn and WebStandIn, and pushes the first activity onto a deque
 * whose top is always the shown one. After the first activity and after each click or tap, follow
 * runs the looper, pushes activities the app opens and pops finished ones with their results. At
 * the end the top activity's visible texts are printed and its decor view is drawn to a PNG.
 */
package com.daldario.coloring.club;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here; not a test, and the normal test run leaves it out.
 * It creates MyApplication and an activity (MainActivity, or -Dstart.activity=.ColoringActivity with
 * -Dstart.extras=key=value,key=value), lets the main looper run, clicks the views that
 * -Dstart.click=id,id#n names (#n: the n-th view with that id, from 0; id@x:y taps the view at that
 * point), follows the activities that these open, prints the texts on screen and writes the window as
 * target/start.png. The database stand-in reads stubs/database.json; the media stand-in keeps the
 * pages that runs save in target/media; the web stand-in serves the images from stubs/web.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The default database applies only when the property is unset or empty, so a path given
        // on the command line wins.
        if (System.getProperty("coloring.database", "").isEmpty()) {
            System.setProperty("coloring.database", new File("stubs/database.json").getAbsolutePath());
        }
        String name = System.getProperty("start.activity", "");
        if (name.isEmpty()) {
            name = ".MainActivity";
        }
        // A name that starts with a dot gets the app's package prefixed, so .ColoringActivity
        // names the app's ColoringActivity; other names are used as full class names.
        Class<? extends Activity> first = Class.forName(name.startsWith(".") ? "com.daldario.coloring.club" + name : name)
                .asSubclass(Activity.class);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // An empty property splits into one empty pair, which the length check skips.
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            // The limit of 2 splits only on the first '=', so a=b=c sets key a to the string b=c.
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                // Exactly true or false become boolean extras; every other value is put as a
                // string.
                if (kv[1].equals("true") || kv[1].equals("false")) {
                    intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
                } else {
                    intent.putExtra(kv[0], kv[1]);
                }
            }
        }
        File target = new File(System.getProperty("project.build.directory", "target"));
        MediaStoreStandIn.install(new File(target, "media"));
        WebStandIn.install(RuntimeEnvironment.getApplication());
        // The top of the deque is always the activity that clicks and the final report use.
        Deque<Activity> shown = new ArrayDeque<>();
        shown.push(Robolectric.buildActivity(first, intent).setup().get());
        follow(shown);
        for (String click : System.getProperty("start.click", "").split(",")) {
            if (!click.isEmpty()) {
                Activity activity = shown.peek();
                // For example, color1#2@10:20 selects the third view with id color1 and taps it at
                // 10, 20.
                String[] idAndPoint = click.split("@");
                String[] idAndIndex = idAndPoint[0].split("#");
                List<View> views = new ArrayList<>();
                // getIdentifier returns 0 for an unknown name; no view matches it, and the get
                // below then throws.
                find(activity.getWindow().getDecorView(), activity.getResources().getIdentifier(idAndIndex[0], "id", activity.getPackageName()), views);
                View view = views.get(idAndIndex.length > 1 ? Integer.parseInt(idAndIndex[1]) : 0);
                if (idAndPoint.length > 1) {
                    String[] xy = idAndPoint[1].split(":");
                    // Both events share one time and go straight to the chosen view, so the
                    // coordinates are relative to that view.
                    long now = SystemClock.uptimeMillis();
                    for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0));
                    }
                    System.out.println("tap " + click);
                } else {
                    // Climbs to the nearest clickable ancestor, since the named view may be a
                    // child of the view that handles clicks.
                    while (!view.isClickable() && view.getParent() instanceof View) {
                        view = (View) view.getParent();
                    }
                    System.out.println("click " + click + ": " + view.performClick());
                }
                // Following after each click lets an activity opened by that click become the
                // target of the next one.
                follow(shown);
            }
        }
        Activity activity = shown.peek();
        Class<?> type = activity.getClass();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + type.getSimpleName() + " ==");
        printTexts(root);
        // The size is at least 1 by 1, since createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(target, "start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    /**
     * Lets the main looper run, opens each activity of the app that the shown one started, and goes
     * back to the one before, with its result, when the shown one finishes.
     */
    private static void follow(Deque<Activity> shown) throws Exception {
        // At most ten rounds of 200 ms of looper time plus 200 ms of real sleep; each round moves
        // by at most one activity.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(200);
            Intent next = shadowOf(shown.peek()).getNextStartedActivity();
            // Only explicit intents for this app's package are followed; system and implicit
            // intents are left alone.
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(shown.peek().getPackageName())) {
                System.out.println("open " + next.getComponent().getShortClassName());
                shown.push(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
            } else if (shown.peek().isFinishing() && shown.size() > 1) {
                Activity done = shown.pop();
                System.out.println("back to " + shown.peek().getLocalClassName());
                // The finished activity's result is delivered to the one below it, as if returning
                // from startActivityForResult.
                shadowOf(shown.peek()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            }
        }
    }

    /**
     * Walks the view tree depth first, parents before children, so #n counts matches in that
     * order.
     */
    private static void find(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    private static void printTexts(View view) {
        // Both GONE and INVISIBLE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
