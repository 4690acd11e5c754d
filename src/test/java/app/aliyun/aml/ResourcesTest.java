/*
 * Checks ResourceManager over zip archives: finding the manifest, choosing images by locale,
 * LifecycleResourceManager's timed dropping of unused bitmaps, and the fancy-icon loader reading a
 * folder of the icons archive. Every image is a small solid PNG, so its pixel (0,0) shows which
 * entry was loaded. The icons path and ThemeResources are global state, so resetTheme clears them
 * after each test.
 */
package app.aliyun.aml;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.aliyun.aml.util.FancyIconResourceLoader;
import app.aliyun.aml.util.TestArchives;
import app.aliyun.aml.util.ZipResourceLoader;
import app.aliyun.content.res.ThemeConstants;
import app.aliyun.content.res.ThemeResources;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void resetTheme() {
        ThemeConstants.setIconsPath(null);
        ThemeResources.reset();
    }

    /**
     * Gives 0 when the manager returns no bitmap, so a missing entry compares as 0 instead of
     * throwing.
     */
    private static int color(ResourceManager rm, String src) {
        Bitmap b = rm.getBitmap(src);
        return b == null ? 0 : b.getPixel(0, 0);
    }

    @Test
    public void zipEntriesPerLocaleAndUnusedBitmapsFreed() throws Exception {
        File zip = TestArchives.zip(tmp.newFile("theme"),
                "lock.xml", "<Lockscreen screenWidth='480'/>",
                "a.png", TestArchives.png(2, 2, Color.RED),
                "zh/a.png", TestArchives.png(2, 2, Color.GREEN),
                "zh_CN/a.png", TestArchives.png(2, 2, Color.BLUE),
                "zh/b.png", TestArchives.png(2, 2, Color.GREEN));
        // The manifest name is lock.xml, so getManifestRoot(null) reads that entry.
        ResourceManager plain = new ResourceManager(new ZipResourceLoader(zip.getPath(), null, "lock.xml"));
        assertEquals("480", plain.getManifestRoot(null).getAttribute("screenWidth"));
        assertEquals(Color.RED, color(plain, "a.png"));
        // b.png exists only under zh/, so it is not found without a locale.
        assertEquals(0, color(plain, "b.png"));
        // A manifest name that is not in the archive gives null.
        assertNull(plain.getManifestRoot("manifest.xml"));

        // the locale's folder first, then its language's, then the file itself
        ResourceManager cn = new ResourceManager(new ZipResourceLoader(zip.getPath()).setLocal(Locale.CHINA));
        // China has its own zh_CN/a.png, which wins; b.png has no zh_CN copy, so the zh/ one is
        // used.
        assertEquals(Color.BLUE, color(cn, "a.png"));
        assertEquals(Color.GREEN, color(cn, "b.png"));
        ResourceManager tw = new ResourceManager(new ZipResourceLoader(zip.getPath()).setLocal(Locale.TAIWAN));
        // Taiwan has no zh_TW folder, so a.png comes from the language folder zh/.
        assertEquals(Color.GREEN, color(tw, "a.png"));

        // bitmaps unused for 10 s are dropped, checked at most once a second
        ResourceManager rm = new LifecycleResourceManager(new ZipResourceLoader(zip.getPath()), 10000, 1000);
        Bitmap a = rm.getBitmap("a.png");
        Bitmap b = rm.getBitmap("zh/b.png");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        // b is fetched again at 6 s, which renews its last use. At 11 s b was last used 5 s
        // earlier and is kept, while a, last used at 0 s, is past 10 s and is loaded again as a
        // new bitmap.
        assertSame(b, rm.getBitmap("zh/b.png"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertSame(b, rm.getBitmap("zh/b.png"));
        Bitmap a2 = rm.getBitmap("a.png");
        assertNotSame(a, a2);
        assertEquals(Color.RED, a2.getPixel(0, 0));
    }

    @Test
    public void fancyIconFolderOfTheIconsArchive() throws Exception {
        File icons = TestArchives.zip(tmp.newFile("fancyicons"),
                "fancy_icons/com.example.mail/", "",
                "fancy_icons/com.example.mail/manifest_card.xml", "<Icon screenWidth='96'/>",
                "fancy_icons/com.example.mail/dot.png", TestArchives.png(2, 2, Color.RED));
        ThemeConstants.setIconsPath(icons.getPath());
        // The reset lets ThemeResources pick up the new icons path.
        ThemeResources.reset();
        ResourceManager rm = new ResourceManager(
                new FancyIconResourceLoader("fancy_icons/com.example.mail/", "manifest_card.xml"));
        assertEquals("96", rm.getManifestRoot(null).getAttribute("screenWidth"));
        assertEquals(Color.RED, color(rm, "dot.png"));
        // With no manifest name the loader has no manifest to read, so the root is null.
        assertNull(new ResourceManager(new FancyIconResourceLoader("fancy_icons/com.example.mail/",
                null)).getManifestRoot(null));
    }
}
