/*
 * Builds a theme folder on disk from the sample sources, then plays host to the library twice
 * inside one Robolectric test. The lock screen root is created with a ScreenContext and a printing
 * callback, loaded, and shown in a FancyLockScreenView. Its drawing is saved, and a drag gesture
 * is fed to it before it is cleaned up. The gadget archive is then loaded through GadgetHelper,
 * saved and cleaned up. The helpers touch, save and zip/addToZip do the event building, off-screen
 * drawing and archive packing that both halves share.
 */
package app.aliyun.example;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.aliyun.aml.ResourceManager;
import app.aliyun.aml.ScreenContext;
import app.aliyun.content.res.ThemeConstants;
import app.aliyun.v3.gadget.GadgetHelper;
import app.aliyun.v3.gadget.GadgetView;
import app.aliyun.v3.lockscreen.FancyLockScreenView;
import app.aliyun.v3.lockscreen.LockScreenElementFactory;
import app.aliyun.v3.lockscreen.LockScreenResourceLoader;
import app.aliyun.v3.lockscreen.LockScreenRoot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README example: it does the part of the programs that load this library, the keyguard and
 * the launcher, under Robolectric. It shows the sample lock style of example/theme in an
 * Activity, writes what is drawn to target/example/lockscreen.png, drags the unlocker to its end
 * point and prints what the UnlockerCallback received; then it shows the sample clock gadget
 * and writes it to target/example/gadget.png. Run it with: mvn -B -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Relative paths resolve against the process's working directory, so the test has to run from
     * the project root where example/ and target/ live.
     */
    private static final File THEME = new File("example/theme");
    private static final File OUT = new File("target/example");

    @Test
    public void run() throws Exception {
        // The theme folder that the keyguard reads: the lock style archive and the wallpaper.
        File themeDir = new File(OUT, "theme");
        // The mkdirs result is ignored, since the folder may already exist from an earlier run;
        // the zip below needs the folder to be there.
        themeDir.mkdirs();
        // The archive takes the name that ThemeConstants gives the lock style, inside the folder
        // that becomes the theme directory below.
        zip(new File(THEME, "lockstyle"), new File(themeDir, ThemeConstants.CONFIG_LOCKSTYLE_NAME));
        // REPLACE_EXISTING lets a rerun overwrite the wallpaper instead of failing with
        // FileAlreadyExistsException.
        Files.copy(new File(THEME, "lockwallpaper.png").toPath(),
                new File(themeDir, ThemeConstants.CONFIG_LOCKWALLPAPER_NAME).toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // This runs before the root below is created and loaded.
        ThemeConstants.setThemeDirectory(themeDir.getPath());

        // setup() takes the activity through create, start and resume, so it has a window that can
        // take a content view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The keyguard's part: a root over the lock style, its callback, and a view in a window.
        LockScreenRoot root = new LockScreenRoot(new ScreenContext(activity,
                new ResourceManager(new LockScreenResourceLoader()), new LockScreenElementFactory()));
        // The callback is set before load(), and every hook here only prints or returns a
        // constant, so the console output shows which calls the drag produced.
        root.setUnlockerCallback(new LockScreenRoot.UnlockerCallback() {
            @Override
            public void unlocked(Intent intent, int snapTarget) {
                System.out.println("UnlockerCallback.unlocked(intent=" + intent + ", snapTarget="
                        + snapTarget + ")");
            }

            @Override
            public boolean isSecure() {
                // The lock is reported as not secure, and sound is reported as off.
                return false;
            }

            @Override
            public boolean isSoundEnable() {
                return false;
            }

            @Override
            public void haptic(int effectId) {
                System.out.println("UnlockerCallback.haptic(" + effectId + ")");
            }

            @Override
            public void pokeWakelock() {
                System.out.println("UnlockerCallback.pokeWakelock()");
            }

            @Override
            public void pokeWakelock(int duration) {
                System.out.println("UnlockerCallback.pokeWakelock(" + duration + ")");
            }
        });
        // load() reports failure by returning false; throwing turns that into a failed test
        // instead of a blank image.
        if (!root.load()) {
            throw new IllegalStateException("the sample lock style did not load");
        }
        // The view takes the loaded root, so the root is measured, ticked and drawn through it.
        FancyLockScreenView lockView = new FancyLockScreenView(activity, root);
        activity.setContentView(lockView);
        // The image is saved before any touch, so it shows the lock screen in its starting state.
        save(lockView, new File(OUT, "lockscreen.png"));

        // Drag the unlocker's handle (at 120, 940 in the layout's units) to its end point (600).
        float scale = root.getScale();
        // The whole gesture shares one down time, which is how MotionEvent ties the moves and the
        // up to their down.
        long down = SystemClock.uptimeMillis();
        // Layout units are turned into pixels with the root's scale; with a scale of 1.5, the
        // handle at (120, 940) is touched at (180, 1410).
        touch(lockView, down, MotionEvent.ACTION_DOWN, 120 * scale, 940 * scale);
        // Five moves at x = 200, 300, 400, 500 and 600 carry the handle along in steps, rather
        // than jumping straight to the end point.
        for (int x = 200; x <= 600; x += 100) {
            touch(lockView, down, MotionEvent.ACTION_MOVE, x * scale, 940 * scale);
        }
        // The up is sent at the end point, so the unlocker is released there.
        touch(lockView, down, MotionEvent.ACTION_UP, 600 * scale, 940 * scale);
        // Cleaning up before the gadget part stops the lock view from drawing and releases its
        // root.
        lockView.cleanUp();

        // The launcher's part: a gadget archive, shown through GadgetHelper.
        File gadget = new File(OUT, "gadgets/clock_4x2");
        // The parent is target/example/gadgets, and it must exist before the archive file is
        // opened.
        gadget.getParentFile().mkdirs();
        // The gadget archive has no extension; GadgetHelper is given its path as it stands.
        zip(new File(THEME, "gadgets/clock_4x2"), gadget);
        // GadgetHelper reports a failed load as null.
        GadgetView gadgetView = GadgetHelper.getGadget(activity, gadget.getPath());
        if (gadgetView == null) {
            throw new IllegalStateException("the sample gadget did not load");
        }
        save(gadgetView, new File(OUT, "gadget.png"));
        gadgetView.cleanUp();
    }

    private static void touch(View view, long downTime, int action, float x, float y) {
        // obtain() takes an event from the shared pool, with the current time as event time and a
        // meta state of 0.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        // dispatchTouchEvent runs the view's normal touch path, which for the lock view ends in
        // its onTouchEvent.
        view.dispatchTouchEvent(event);
        // recycle() hands the event back to the pool, so it must not be used after this line.
        event.recycle();
    }

    /**
     * Lays the view out at its own size, draws it and writes it as a PNG.
     */
    private static void save(View view, File file) throws IOException {
        // Measuring with UNSPECIFIED lets the view pick its own size; for an AdvancedView, that is
        // the root's raw size times its scale.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // createBitmap throws when either side is 0, so a view that measures empty fails here.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream os = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("wrote " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /**
     * Packs the files under a folder into a zip archive, with paths relative to the folder.
     */
    private static void zip(File folder, File archive) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            // Starting with an empty prefix makes the entry names relative to the folder itself.
            addToZip(zip, folder, "");
        }
    }

    /**
     * Walks the tree depth first. A directory adds its name and a slash to the prefix and gets no
     * entry of its own, while each file becomes one entry under the prefix built so far. For
     * example, folder/images/a.png becomes "images/a.png".
     */
    private static void addToZip(ZipOutputStream zip, File file, String path) throws IOException {
        if (file.isDirectory()) {
            // Entries are written in listFiles() order, which has no fixed order.
            for (File child : file.listFiles()) {
                addToZip(zip, child, path + child.getName() + (child.isDirectory() ? "/" : ""));
            }
            return;
        }
        zip.putNextEntry(new ZipEntry(path));
        try (FileInputStream in = new FileInputStream(file)) {
            // transferTo copies the file into the open entry until the end of the file; the entry
            // is closed only after the copy.
            in.transferTo(zip);
        }
        zip.closeEntry();
    }
}
