/*
 * Launches whichever activity the manifest marks as the launcher, runs it until the main looper is
 * idle, and draws the window's decor view into an ARGB bitmap. It then writes that bitmap as a PNG
 * and prints the activity class, the size and the file path. The class annotations fix the screen
 * qualifiers and the native graphics mode that the drawing depends on. main runs the same test
 * through JUnitCore, so it can start without a build tool and still report failures through the
 * exit code.
 */
package com.fennolix.nitroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

/**
 * "Start the program" for a person to look at: launches the launcher activity under Robolectric
 * with native graphics and writes a PNG of its window.
 * Run: mvn test -Dtest=ShowApp   (or java -cp ... com.fennolix.nitroid.ShowApp)
 * Output: target/screenshots/launcher.png (override with -Dshow.out=path)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowApp {

    @Test
    public void launcherScreenshot() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Resolving through the package manager follows whichever activity carries the launcher
        // filter, instead of naming a fixed class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) throw new AssertionError("no launcher activity in manifest");
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start and resume. The try block closes the controller, which tears
        // the activity down after the image has been written.
        try (ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, launch).setup()) {
            // Idling runs posted work such as deferred layout or loads, so the image shows the
            // settled screen.
            shadowOf(Looper.getMainLooper()).idle();
            View root = c.get().getWindow().getDecorView();
            // Width and height come from the laid-out decor view, which matches the configured
            // qualifiers in pixels.
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            File out = new File(System.getProperty("show.out", "target/screenshots/launcher.png"));
            // The file is made absolute because a bare relative name has no parent. mkdirs creates
            // any missing folders in the chain.
            out.getAbsoluteFile().getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            System.out.println("[show] " + cls.getName() + " " + root.getWidth() + "x" + root.getHeight()
                    + " -> " + out.getAbsolutePath());
        }
    }

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(ShowApp.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // The exit code is 0 only when every test passed.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
