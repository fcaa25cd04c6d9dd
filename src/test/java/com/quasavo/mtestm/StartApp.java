/*
 * Launches the app and renders the home screen and then each of the other three tabs in turn. For
 * each screen, show prints the visible view tree with any TextView text and draws the decor view
 * into a PNG under target/screenshots. main runs the class through JUnitCore and turns the result
 * into the process exit code.
 */
package com.quasavo.mtestm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;


/**
 * Starts the app as a user does, with the replacement server on a free port of this machine: the launcher
 * (splash), then MainActivity and each of its four tabs. Prints what each screen shows and writes
 * target/screenshots/*.png. Not a test (its name matches no surefire pattern):
 *   mvn -q test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        MainActivity main = launch();
        show(main, "main-home");
        RadioGroup tabs = main.findViewById(R.id.rg_tab);
        // ids and names are parallel arrays: the tab at index i is saved under names[i].
        int[] ids = {R.id.rb_searchexam, R.id.rb_shareexam, R.id.rb_account};
        String[] names = {"main-search", "main-share", "main-account"};
        for (int i = 0; i < ids.length; i++) {
            tabs.check(ids[i]);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            show(main, names[i]);
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("== " + name + ": " + activity.getClass().getName());
        dump(activity.getWindow().getDecorView(), "  ");
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The relative path resolves against the working directory of the run.
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void dump(View v, String indent) {
        // Views that are invisible or gone, together with their whole subtrees, are left out of
        // the dump.
        if (v.getVisibility() != View.VISIBLE) return;
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }

    /**
     * Exits with 0 when every test passed and 1 otherwise, after printing each failure's trace.
     */
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(StartApp.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
