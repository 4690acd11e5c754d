/*
 * Checks how ThemeResources reads the theme folder: the icons archive (bitmaps, raw streams, card
 * icons with density scaling, fancy icon folders), the lock wallpaper decoded to the screen's size
 * and cached, and the lock style archive's advance entries, including refresh after the file is
 * replaced. Each test points ThemeConstants at a fresh temporary folder and resets ThemeResources
 * before and after, so getSystem() opens the files written by that test. Archives are built with
 * TestArchives from name and content pairs.
 */
package app.aliyun.content.res;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import app.aliyun.aml.util.TestArchives;
import app.aliyun.graphics.FastBitmapDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeResourcesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private File dir;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        dir = tmp.getRoot();
        // The directory is set before reset so that the next getSystem() opens the archives in
        // this folder.
        ThemeConstants.setThemeDirectory(dir.getPath());
        ThemeResources.reset();
    }

    @After
    public void tearDown() {
        ThemeResources.reset();
    }

    /**
     * Reads the whole stream and then closes it, so no archive entry stream stays open between
     * assertions.
     */
    private static byte[] read(InputStream in) throws IOException {
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }

    @Test
    public void readsIconsArchive() throws IOException {
        byte[] icon = TestArchives.png(48, 48, Color.RED);
        // The card icon sits in the device density folder, which getRawIconStream and
        // hasRawIconPath take as a full path.
        String card = "card_icons/" + ThemeResources.sDensityName + "/com.foo.png";
        // fancy_icons/plain is a file, not a folder, so it must not count as a fancy icon; com.foo
        // has a nested layers folder and still counts once.
        TestArchives.zip(new File(dir, ThemeConstants.CONFIG_ICONS_NAME),
                "res/icon.png", icon,
                card, icon,
                "fancy_icons/com.foo/", null,
                "fancy_icons/com.foo/layers/", null,
                "fancy_icons/com.bar/", null,
                "fancy_icons/plain", new byte[1]);
        ThemeResources res = ThemeResources.getSystem();

        // getIcon looks under res/ in the archive, so "icon.png" finds res/icon.png.
        Bitmap bmp = res.getIcon(context.getResources(), "icon.png");
        assertEquals(48, bmp.getWidth());
        assertEquals(Color.RED, bmp.getPixel(10, 10));
        assertArrayEquals(icon, read(res.getIconStream(context.getResources(), "icon.png")));
        // A missing entry gives null instead of throwing.
        assertNull(res.getIcon(context.getResources(), "missing.png"));
        assertEquals(48, res.getIconDrawable(context.getResources(), "icon.png").getIntrinsicWidth());

        // The one-element array receives the entry's length; the stream returns the stored bytes
        // unchanged.
        long[] size = new long[1];
        assertArrayEquals(icon, read(res.getRawIconStream(card, size)));
        assertEquals(icon.length, size[0]);
        assertTrue(res.hasRawIconPath(card));
        // {from, to} density scales the decoded icon: 48 px at 160 -> 320 gives 96 px.
        Drawable d = res.getRawIconDrawable(context.getResources(), card, new int[] {160, 320}, false);
        assertTrue(d instanceof FastBitmapDrawable);
        assertEquals(96, d.getIntrinsicWidth());

        assertTrue(res.hasFancyIcon("com.foo"));
        assertFalse(res.hasFancyIcon("plain"));
        // getFancyIcons gives names in no promised order, so they are sorted before comparing.
        String[] fancy = res.getFancyIcons();
        java.util.Arrays.sort(fancy);
        assertArrayEquals(new String[] {"com.bar", "com.foo"}, fancy);
    }

    @Test
    public void decodesLockWallpaperToDensitySize() throws IOException {
        try (FileOutputStream out = new FileOutputStream(
                new File(dir, ThemeConstants.CONFIG_LOCKWALLPAPER_NAME))) {
            out.write(TestArchives.png(2880, 5120, Color.BLUE));
        }
        FastBitmapDrawable d = ThemeResources.getLockWallpaperCache(context, 0x80000000);
        assertNotNull(d);
        int dpi = ThemeResources.sDendityDpi;
        // Target width per density: 120 dpi gives 240, 160 gives 320, 240 gives 540, anything else
        // 720.
        int w = dpi == 120 ? 240 : dpi == 160 ? 320 : dpi == 240 ? 540 : 720;
        // The sample size is the largest power of two keeping at least the target size.
        assertEquals(2880 / Integer.highestOneBit(2880 / w), d.getIntrinsicWidth());
        assertEquals(Color.BLUE, d.getBitmap().getPixel(0, 0));
        assertTrue(ThemeResources.hasLockWallpaper());
        // The cached bitmap is reused while it is alive.
        assertTrue(d.getBitmap() == ThemeResources.getLockWallpaperCache(context).getBitmap());
    }

    @Test
    public void readsLockStyleAdvanceEntriesAndRefreshReopensChangedArchive() throws IOException {
        byte[] xml = "<Lockscreen/>".getBytes(StandardCharsets.UTF_8);
        File style = new File(dir, ThemeConstants.CONFIG_LOCKSTYLE_NAME);
        // description.xml lies outside advance/, so the fancy lockscreen calls, which look only
        // under advance/, do not see it.
        TestArchives.zip(style, "advance/manifest.xml", xml, "description.xml", new byte[2]);
        ThemeResources res = ThemeResources.getSystem();

        long[] size = new long[1];
        // The size array receives the entry's length, here the byte count of the XML.
        assertArrayEquals(xml, read(res.getFancyLockscreenFileStream("manifest.xml", size)));
        assertEquals(xml.length, size[0]);
        assertTrue(res.containsFancyLockscreenEntry("manifest.xml"));
        assertFalse(res.containsFancyLockscreenEntry("description.xml"));

        // Replace the archive with a new file; the open one keeps serving the old entries
        // until refresh() sees the changed stamp (see ShadowLinuxWithCtime).
        File next = new File(dir, "next");
        TestArchives.zip(next, "advance/other.xml", xml);
        // The new file's modification time is pushed 10 s past the old one so refresh() sees a
        // stamp different from the one recorded when the archive was opened.
        assertTrue(next.setLastModified(style.lastModified() + 10_000));
        assertTrue(next.renameTo(style));
        // Before refresh() the already open archive still answers for the old entry.
        assertTrue(res.containsFancyLockscreenEntry("manifest.xml"));
        ThemeResources.refresh();
        // refresh() keeps the same ThemeResources instance and reopens the archive inside it, so
        // references held by callers see the new entries.
        assertTrue(res == ThemeResources.getSystem());
        assertFalse(res.containsFancyLockscreenEntry("manifest.xml"));
        assertTrue(res.containsFancyLockscreenEntry("other.xml"));
    }
}
