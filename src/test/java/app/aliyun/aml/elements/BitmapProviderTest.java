/*
 * Draws one gadget with an image per bitmap source and checks which colour fills each image's box,
 * then checks a spectrum visualizer's bars against a scripted FFT. Layouts.gadget builds the view
 * with an optional BitmapProviderFactory, Layouts.draw renders it to a bitmap, and count counts
 * the pixels of one colour in a rectangle. Sources are told apart by colour: red from the archive
 * and the activity icon, green from the application icon, blue from the file. The visualizer test
 * reaches sv.mVisualizer to swap in its FFT source and to make it fail.
 */
package app.aliyun.aml.elements;

import static app.aliyun.aml.elements.Layouts.count;
import static app.aliyun.aml.elements.Layouts.draw;
import static app.aliyun.aml.elements.Layouts.gadget;
import static app.aliyun.aml.util.TestArchives.png;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.audiofx.Visualizer;

import app.aliyun.aml.ObjectFactory;
import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.v3.gadget.AppIconProvider;
import app.aliyun.v3.gadget.GadgetView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVisualizer;

@RunWith(RobolectricTestRunner.class)
public class BitmapProviderTest {
    /**
     * Opaque ARGB values, so they compare equal to getPixel results.
     */
    private static final int RED = 0xFFFF0000;
    private static final int GREEN = 0xFF00FF00;
    private static final int BLUE = 0xFF0000FF;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void imagesTakeTheirBitmapsFromTheNamedProvider() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        File file = tmp.newFile("blue.png");
        Files.write(file.toPath(), png(10, 10, BLUE));
        shadowOf(c.getPackageManager()).setApplicationIcon("com.example.icon", new ColorDrawable(GREEN));
        shadowOf(c.getPackageManager()).addActivityIcon(new ComponentName("com.example.g", "com.example.g.Main"),
                new BitmapDrawable(c.getResources(), Layouts.solid(8, 8, RED)));
        // Supplies only the GadgetIcon provider; for any other name it returns null.
        ObjectFactory.BitmapProviderFactory factory = new ObjectFactory.BitmapProviderFactory() {
            @Override
            public BitmapProvider create(ScreenElementRoot root, String name) {
                return "GadgetIcon".equals(name) ? new AppIconProvider(root) : null;
            }
        };
        // Each image is 20 by 20 at y = 0, and images are 30 apart in x, so the count rectangles
        // never overlap.
        String box = " y='0' w='20' h='20' ";
        GadgetView v = gadget(tmp.getRoot(),
                "<Image x='0'" + box + "srcType='ResourceImage' src='red.png'/>"
                + "<Image x='30'" + box + "srcType='ApplicationIcon' src='com.example.icon'/>"
                + "<Image x='60'" + box + "srcType='Uri' src='" + file.toURI() + "'/>"
                + "<Image x='90'" + box + "srcType='FileSystem' src='" + file.getPath() + "'/>"
                + "<Image x='120'" + box + "srcType='FileSystem' src='" + file.getPath() + ".missing'/>"
                + "<Image x='150'" + box + "srcType='GadgetIcon' src='com.example.g,com.example.g.Main'/>"
                + "<Image x='180'" + box + "srcType='Unknown' src='red.png'/>"
                + "<VirtualScreen name='vs' x='0' y='100' w='20' h='20'>"
                + "<Rectangle x='5' y='5' w='10' h='10' fillColor='#0000FF'/></VirtualScreen>"
                + "<Image x='210'" + box + "srcType='VirtualScreen' src='vs'/>",
                factory, null, "red.png", png(10, 10, RED));
        Bitmap b = draw(v);
        // 400 = 20 * 20, so the 10 by 10 source fills the whole box.
        assertEquals(400, count(b, 0, 0, 20, 20, RED));
        assertEquals(400, count(b, 30, 0, 50, 20, GREEN));
        assertEquals(400, count(b, 60, 0, 80, 20, BLUE));
        assertEquals(400, count(b, 90, 0, 110, 20, BLUE));
        // The missing file leaves its box transparent.
        assertEquals(0, b.getPixel(130, 10));
        // src "package,class" names the registered activity, whose icon is the 8 by 8 red bitmap.
        assertEquals(400, count(b, 150, 0, 170, 20, RED));
        // With srcType Unknown the test expects red.png from the archive, drawn like
        // ResourceImage.
        assertEquals(400, count(b, 180, 0, 200, 20, RED));
        // the virtual screen shows only through the image, and is drawn again each frame
        assertEquals(100, count(b, 210, 0, 230, 20, BLUE));
        assertEquals(0, b.getPixel(10, 110));
        // A second draw shows the same 100 blue pixels, so the virtual screen is drawn again for
        // that frame.
        assertEquals(100, count(draw(v), 210, 0, 230, 20, BLUE));
    }

    @Test
    public void spectrumBarsFollowTheVisualizer() throws Exception {
        // Four bars across a width of 40 make each bar 10 wide.
        GadgetView v = gadget(tmp.getRoot(),
                "<SpectrumVisualizer name='sv' x='0' y='0' w='40' h='100' bars='4' color='#00FF00'/>",
                null, null);
        SpectrumVisualizerScreenElement sv = (SpectrumVisualizerScreenElement) v.getRoot().findElement("sv");
        // Enabling updates creates mVisualizer, which must exist before its shadow is extracted.
        sv.enableUpdate(true);
        ShadowVisualizer visualizer = Shadow.extract(sv.mVisualizer);
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                // the first quarter of the bins at half the full level
                for (int k = 1; k < fft.length / 8; k++) {
                    fft[2 * k] = 64;
                }
                return Visualizer.SUCCESS;
            }
        });
        Bitmap b = draw(v);
        // 500 = 10 * 50: the first bar is half of the 100 height and is drawn up from the bottom
        // row, y = 99.
        assertEquals(500, count(b, 0, 0, 10, 100, GREEN));
        assertEquals(GREEN, b.getPixel(5, 99));
        // The other three bars' bins are all zero, so they draw no green.
        assertEquals(0, count(b, 10, 0, 40, 100, GREEN));
        // a visualizer that fails leaves no bars
        visualizer.setState(Visualizer.STATE_UNINITIALIZED);
        assertEquals(0, count(draw(v), 0, 0, 40, 100, GREEN));
        // Once the visualizer is uninitialised, the element drops it and draws no bars.
        assertNull(sv.mVisualizer);
    }
}
