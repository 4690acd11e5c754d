/*
 * Checks GadgetHelper: loading a gadget archive with extras as variables, sizing it from the cell
 * span in its folder name, handling long press, click and a button that starts the default intent,
 * listing gadget folders, loading from an app's assets, and looking up a component's gadget with
 * the custom folder before the default. Gadget archives are zips holding manifest.xml, written by
 * TestArchives. DIR is one temporary directory shared by the tests; listsTheGadgetsFolderSetLast
 * uses folders from the TemporaryFolder rule.
 */
package app.aliyun.v3.gadget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import app.aliyun.aml.util.TestArchives;
import app.aliyun.content.res.ThemeConstants;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GadgetHelperTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Created once when the class loads; the TemporaryFolder rule does not clean it.
     */
    private static final File DIR = gadgetsDir();
    /**
     * screenWidth 720 sets the layout units; the circle's y comes from the cy variable supplied in
     * extras, and the button covers the top-left 200 x 200 where the touches at (20, 20) land.
     */
    private static final String LAYOUT = "<Gadget screenWidth='720'>"
            + "<Circle x='360' y='#cy' r='40' fillColor='#FF0000'/>"
            + "<Button name='clock_button' x='0' y='0' w='200' h='200'/></Gadget>";

    private static File gadgetsDir() {
        try {
            return Files.createTempDirectory("gadgets").toFile();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Bitmap draw(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    private static void touch(View v, int action, long down) {
        // Touches land at (20, 20), inside clock_button; the same down time is used for a down and
        // up pair so they form one gesture.
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 20, 20, 0));
    }

    @Test
    public void gadgetDrawsItsLayoutTakesExtrasAndHandlesTouches() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The folder name's 4x2 suffix gives the span used for the size below.
        File f = TestArchives.zip(new File(DIR, "clock_4x2"), "manifest.xml", LAYOUT);
        Bundle extras = new Bundle();
        extras.putString("who", "me");
        // cy = 60 puts the circle's centre at y 60 in layout units.
        extras.putInt("cy", 60);
        GadgetView v = GadgetHelper.getGadget(app, f.getPath(), extras);
        assertEquals("me", v.getRoot().getVariables().getStr("who"));
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        a.addContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        shadowOf(Looper.getMainLooper()).idle();
        // The scale turns layout units into pixels, so expected positions are multiplied by it.
        float s = v.getRoot().getScale();
        // 4 x 2 cells of a 720 wide layout: 720 x 360 layout units
        assertEquals(Math.round(720 * s), v.getWidth());
        assertEquals(Math.round(360 * s), v.getHeight());
        Bitmap b = draw(v);
        // Worked example: the circle is centred at (360, 60) with radius 40, so that point is red,
        // while (360, 120) lies 60 below the centre, outside the circle, and is transparent.
        assertEquals(0xFFFF0000, b.getPixel(Math.round(360 * s), Math.round(60 * s)));
        assertEquals(0, b.getPixel(Math.round(360 * s), Math.round(120 * s)));

        GadgetHelper.setDefaultIntent(new Intent("open.clock"));
        boolean[] clicks = new boolean[2];
        v.setOnClickListener(view -> clicks[0] = true);
        v.setOnLongClickListener(view -> clicks[1] = true);
        long down = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, down);
        // Idling past the long-press timeout while the finger is still down fires the long click
        // before any click.
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
        assertTrue(clicks[1]);
        assertFalse(clicks[0]);
        // The up after a long press still gives a click here.
        touch(v, MotionEvent.ACTION_UP, down);
        assertTrue(clicks[0]);
        // a plain tap on the button: released, it starts the default intent
        down = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, down);
        touch(v, MotionEvent.ACTION_UP, down);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("open.clock", started.getAction());
        // NEW_TASK is needed because the activity is started from the application context the
        // gadget was made with.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void listsGadgetFoldersAndLoadsFromAssets() throws Exception {
        ThemeConstants.setGadgetsDirectory(DIR.getPath() + "/");
        TestArchives.zip(new File(DIR, "weather_2x1"), "manifest.xml", LAYOUT);
        TestArchives.zip(new File(DIR, "clock_4x2"), "manifest.xml", LAYOUT);
        // A plain file without a span suffix must not show up in the listing.
        new File(DIR, "readme.txt").createNewFile();
        Map<String, GadgetInfo> set = GadgetHelper.listGadgetSet(false);
        assertEquals(new HashSet<>(java.util.Arrays.asList("weather_2x1", "clock_4x2")), set.keySet());
        // spanX and spanY come from the folder name's 2x1 suffix.
        assertEquals(2, set.get("weather_2x1").spanX);
        assertEquals(1, set.get("weather_2x1").spanY);
        assertEquals(new File(DIR, "clock_4x2").getPath(), set.get("clock_4x2").path);
        assertEquals(2, GadgetHelper.listGadgets(false).size());

        // An app's gadget: assets/gadgets/ of the package, served here by an added asset path.
        Application app = RuntimeEnvironment.getApplication();
        File apk = TestArchives.zip(new File(DIR, "assets.apk"), "assets/gadgets/manifest.xml",
                "<Gadget screenWidth='720'><Circle x='360' y='360' r='40' fillColor='#00FF00'/></Gadget>");
        // Adding the archive as an asset path makes assets/gadgets/manifest.xml visible through
        // the app's AssetManager.
        app.getAssets().addAssetPath(apk.getPath());
        GadgetView v = GadgetHelper.getGadgetFromAssets(app, app.getPackageName(), null);
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // This gadget has no span from a folder name, and its measured size comes out square.
        assertEquals(v.getMeasuredWidth(), v.getMeasuredHeight());
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        int mid = v.getMeasuredWidth() / 2;
        assertEquals(0xFF00FF00, draw(v).getPixel(mid, mid));
        // An unknown package gives null rather than throwing.
        assertNull(GadgetHelper.getGadgetFromAssets(app, "no.such.app", null));
    }

    @Test
    public void listsTheGadgetsFolderSetLast() throws Exception {
        // Each pass sets a new folder, and the listing must show only the gadget of the folder set
        // last, not one left over from the previous pass.
        for (String name : new String[] {"note_1x1", "mail_2x1"}) {
            File dir = tmp.newFolder();
            TestArchives.zip(new File(dir, name), "manifest.xml", LAYOUT);
            ThemeConstants.setGadgetsDirectory(dir.getPath() + "/");
            assertEquals(name, GadgetHelper.listGadgets(false).get(0).label);
        }
    }

    @Test
    public void componentGadgetComesFromTheCustomFolderFirst() throws Exception {
        // The default and custom folders live at fixed paths: made here, then removed.
        File[] dirs = {new File("/system/auitheme/default/gadgets"),
                new File("/data/system/auitheme/gadgets")};
        File[] made = new File[2];
        try {
            for (int i = 0; i < 2; i++) {
                // Walks up to the topmost missing ancestor and records it in made[i]; it stays
                // null when the folder already exists.
                for (File d = dirs[i]; !d.exists(); d = d.getParentFile()) {
                    made[i] = d;
                }
                dirs[i].mkdirs();
                TestArchives.zip(new File(dirs[i], "gadget.pick"), "manifest.xml", LAYOUT);
            }
            GadgetView v = GadgetHelper.getGadget(RuntimeEnvironment.getApplication(),
                    new ComponentName("gadget.pick", "gadget.pick.Main"));
            // Both folders hold the gadget, and the one from the custom folder is picked.
            assertEquals(new File(dirs[1], "gadget.pick").getPath(), v.getGadgetInfo().path);
        } finally {
            for (int i = 0; i < 2; i++) {
                new File(dirs[i], "gadget.pick").delete();
                // Deletes from the leaf upward, stopping after made[i] is removed or when a delete
                // fails, as on a folder that still holds other files.
                for (File d = dirs[i]; made[i] != null && d.delete() && !d.equals(made[i]); ) {
                    d = d.getParentFile();
                }
            }
        }
    }
}
