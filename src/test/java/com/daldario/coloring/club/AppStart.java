package com.daldario.coloring.club;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here; not a test, and the normal test run leaves it out.
 * It creates MyApplication and an activity (MainActivity, or -Dstart.activity=.ColoringActivity with
 * -Dstart.extras=key=value,key=value), lets the main looper run, clicks the views that
 * -Dstart.click=id,id#n names (#n: the n-th view with that id, from 0), prints the texts on screen and
 * writes the window as target/start.png. The database stand-in reads stubs/database.json; the media
 * stand-in keeps the pages that runs save in target/media.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        if (System.getProperty("coloring.database", "").isEmpty()) {
            System.setProperty("coloring.database", new File("stubs/database.json").getAbsolutePath());
        }
        String name = System.getProperty("start.activity", "");
        if (name.isEmpty()) {
            name = ".MainActivity";
        }
        Class<? extends Activity> type = Class.forName(name.startsWith(".") ? "com.daldario.coloring.club" + name : name)
                .asSubclass(Activity.class);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                if (kv[1].equals("true") || kv[1].equals("false")) {
                    intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
                } else {
                    intent.putExtra(kv[0], kv[1]);
                }
            }
        }
        File target = new File(System.getProperty("project.build.directory", "target"));
        MediaStoreStandIn.install(new File(target, "media"));
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        for (String click : System.getProperty("start.click", "").split(",")) {
            if (!click.isEmpty()) {
                String[] idAndIndex = click.split("#");
                List<View> views = new ArrayList<>();
                find(activity.getWindow().getDecorView(), activity.getResources().getIdentifier(idAndIndex[0], "id", activity.getPackageName()), views);
                View view = views.get(idAndIndex.length > 1 ? Integer.parseInt(idAndIndex[1]) : 0);
                while (!view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                System.out.println("click " + click + ": " + view.performClick());
                idle();
            }
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + type.getSimpleName() + " ==");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(target, "start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
    }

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
