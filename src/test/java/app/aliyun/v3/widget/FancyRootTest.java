/*
 * Loads a Root laid out for 640 pixels with matrixScale on, on a screen 960 pixels wide. It checks
 * that drawing through FancyScaleView enlarges the content and that touches are mapped back to
 * layout coordinates. A path to a missing archive must give no root.
 */
package app.aliyun.v3.widget;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.aliyun.aml.util.TestArchives;
import app.aliyun.v3.lockscreen.LockScreenTest;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * 480dp at xhdpi (2x) is 960 pixels, and 960 / 640 gives the matrix scale of 1.5.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-xhdpi")
public class FancyRootTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void matrixScaleAppliesToDrawingAndTouches() throws Exception {
        File zip = TestArchives.zip(tmp.newFile("layout.zip"), "manifest.xml",
                "<Root screenWidth='640' matrixScale='true'>"
                + "<Circle x='100' y='100' r='20' fillColor='#FFFF0000'/></Root>");
        Context c = RuntimeEnvironment.getApplication();
        FancyElementRoot root = FancyElementRootFactory.create(
                new FancyElementRootFactory.Parameter(c, zip.getPath()));
        assertTrue(root.load());
        // 960 pixels wide: drawn at 640 and enlarged 1.5 times.
        assertEquals(1.5f, root.getMatrixScale(), 0);
        assertEquals(1f, root.getScale(), 0);
        FancyScaleView v = new FancyScaleView(c, root);
        Bitmap b = LockScreenTest.draw(v);
        // The circle at (100, 100) lands at (150, 150) after scaling. Screen point (100, 100) maps
        // back to about (67, 67), some 47 units from the centre and outside the radius of 20, so
        // it stays transparent.
        assertEquals(0xFFFF0000, b.getPixel(150, 150));
        assertEquals(0, b.getPixel(100, 100));
        long t = SystemClock.uptimeMillis();
        // Screen x and y of 330 divided by 1.5 give the 220 stored in touch_x.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 330, 330, 0));
        assertEquals(220, root.getVariables().getNum("touch_x"), 0.01);
        // A missing archive and no loader give no root.
        assertNull(FancyElementRootFactory.create(new FancyElementRootFactory.Parameter(c,
                new File(tmp.getRoot(), "none.zip").getPath())));
    }
}
