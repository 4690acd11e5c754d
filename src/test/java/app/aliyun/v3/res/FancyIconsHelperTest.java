/*
 * Checks FancyIconsHelper against a theme zip built per test: fancy icons drawn from a package's
 * manifest.xml, card icons from manifest_card.xml or from PNGs under card_icons, plain card
 * resources, and the caches that hold them. Each test points ThemeConstants at its zip and then
 * calls ThemeResources.reset so the new path is read. The @After undoes cache, path and resources
 * in that order, so no later test sees this theme. draw renders a drawable at its intrinsic size
 * and samples two pixels, which is how colour and transparency are compared.
 */
package app.aliyun.v3.res;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import app.aliyun.aml.util.TestArchives;
import app.aliyun.content.res.ThemeConstants;
import app.aliyun.content.res.ThemeResources;
import app.aliyun.graphics.FastBitmapDrawable;

import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class FancyIconsHelperTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void resetTheme() {
        FancyIconsHelper.clearCache();
        ThemeConstants.setIconsPath(null);
        ThemeResources.reset();
    }

    private static String icon(String color) {
        // The circle of radius 45 centred at 50 covers the centre of the 100-wide icon. Corner
        // (1,1) lies about 69 units from the centre, outside the circle, so it stays transparent
        // (0).
        return "<Icon screenWidth='100'><Circle x='50' y='50' r='45' fillColor='" + color + "'/></Icon>";
    }

    /** The colour at the centre and at a corner of the icon drawn at its size. */
    private static int[] draw(Drawable d) {
        // createBitmap throws on a zero or negative size, so a drawable without an intrinsic size
        // fails here.
        Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, b.getWidth(), b.getHeight());
        d.draw(new Canvas(b));
        return new int[] {b.getPixel(b.getWidth() / 2, b.getHeight() / 2), b.getPixel(1, 1)};
    }

    @Test
    public void fancyIconsCardIconsAndCaches() throws Exception {
        // sDensityName is the density folder ThemeResources reads card PNGs from first.
        String den = "card_icons/" + ThemeResources.sDensityName + "/";
        // Entries come in name/content pairs. Each fancy icon package gets a directory entry with
        // empty content before its manifests.
        ThemeConstants.setIconsPath(TestArchives.zip(tmp.newFile("fancyicons"),
                "fancy_icons/com.example.mail/", "",
                "fancy_icons/com.example.mail/manifest.xml", icon("#FF0000"),
                "fancy_icons/com.example.mail/manifest_card.xml", icon("#0000FF"),
                "fancy_icons/com.example.chat/", "",
                "fancy_icons/com.example.chat/manifest.xml", icon("#FF0000"),
                den + "com.example.chat.png", TestArchives.png(8, 8, Color.GREEN),
                "card_icons/com.example.maps.png", TestArchives.png(64, 64, Color.YELLOW),
                "card_icons/bg.png", TestArchives.png(64, 64, Color.CYAN)).getPath());
        ThemeResources.reset();
        Context c = RuntimeEnvironment.getApplication();
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Main");

        Drawable plain = FancyIconsHelper.getIconDrawable(c, mail, false);
        // A fancy icon is 96 pixels at 240 dpi, scaled to the current density; at 320 dpi that is
        // 96 * 320 / 240 = 128.
        assertEquals(96 * ThemeResources.sDendityDpi / 240, plain.getIntrinsicWidth());
        assertArrayEquals(new int[] {Color.RED, 0}, draw(plain));
        Drawable card = FancyIconsHelper.getIconDrawable(c, "com.example.mail", "com.example.mail.Main", true);
        assertArrayEquals(new int[] {Color.BLUE, 0}, draw(card));
        // The ComponentName overload returns the very object made through the name overload, so
        // both share one cache entry per package, class and card flag.
        assertSame(card, FancyIconsHelper.getIconDrawable(c, mail, true));

        // no card manifest: the card icon of the density folder, as it is
        Drawable chat = FancyIconsHelper.getIconDrawable(c, "com.example.chat", null, true);
        assertEquals(Color.GREEN, ((FastBitmapDrawable) chat).getBitmap().getPixel(0, 0));
        // A density-folder PNG keeps its own 8 pixels; it is not rescaled.
        assertEquals(8, chat.getIntrinsicWidth());
        // The non-card icon for chat comes from its manifest.xml.
        assertNotNull(FancyIconsHelper.getIconDrawable(c, "com.example.chat", null, false));
        // a card icon of the plain folder is drawn for 320 dpi
        Drawable maps = FancyIconsHelper.getIconDrawable(c, "com.example.maps", "x.Main", true);
        // At 160 dpi this 64-pixel PNG would report 64 * 160 / 320 = 32.
        assertEquals(64 * ThemeResources.sDendityDpi / 320, maps.getIntrinsicWidth());
        // maps has no fancy_icons manifest, so only its card PNG exists and the plain request
        // gives null.
        assertNull(FancyIconsHelper.getIconDrawable(c, "com.example.maps", "x.Main", false));
        assertNull(FancyIconsHelper.getIconDrawable(c, "com.example.none", null, true));

        // Card resources are read from card_icons/<name>.png and cached by name; a missing name
        // gives null.
        Drawable bg = FancyIconsHelper.getCardResource(c, "bg");
        assertEquals(Color.CYAN, ((FastBitmapDrawable) bg).getBitmap().getPixel(0, 0));
        assertSame(bg, FancyIconsHelper.getCardResource(c, "bg"));
        assertNull(FancyIconsHelper.getCardResource(c, "none"));

        // clearCache empties both the card-resource cache and the icon cache, so both lookups
        // below build new drawables.
        FancyIconsHelper.clearCache();
        assertNotSame(bg, FancyIconsHelper.getCardResource(c, "bg"));
        Drawable card2 = FancyIconsHelper.getIconDrawable(c, mail, true);
        assertNotSame(card, card2);
        // fancy icons are kept for an hour
        ShadowSystemClock.advanceBy(Duration.ofMinutes(59));
        // card2 was cached at the current clock, so at 59 minutes it is still returned and at 61
        // minutes it has expired.
        assertSame(card2, FancyIconsHelper.getIconDrawable(c, mail, true));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        assertNotSame(card2, FancyIconsHelper.getIconDrawable(c, mail, true));
    }

    @Test
    public void fancyIconAsksItsCallbackToRedraw() throws Exception {
        // The manifest has a frame rate of 50 and no elements, so only redraw requests can be
        // observed.
        ThemeConstants.setIconsPath(TestArchives.zip(tmp.newFile("fancyicons"),
                "fancy_icons/com.example.clock/", "",
                "fancy_icons/com.example.clock/manifest.xml", "<Icon frameRate='50'/>").getPath());
        ThemeResources.reset();
        Drawable d = FancyIconsHelper.getIconDrawable(RuntimeEnvironment.getApplication(),
                "com.example.clock", null, false);
        int[] redraws = new int[1];
        // The callback only counts invalidations; scheduling requests are ignored.
        d.setCallback(new Drawable.Callback() {
            public void invalidateDrawable(Drawable who) {
                redraws[0]++;
            }

            public void scheduleDrawable(Drawable who, Runnable what, long when) {
            }

            public void unscheduleDrawable(Drawable who, Runnable what) {
            }
        });
        // The icon is drawn once before the clock moves; the loop then waits for its first redraw
        // request.
        draw(d);
        // at 50 frames a second, a frame each 20 ms of the (test's) clock
        for (int i = 0; i < 100 && redraws[0] == 0; i++) {
            // Each round moves the test clock one 20 ms frame and sleeps 50 ms of real time before
            // running the main looper's tasks. It stops at the first invalidation or after 100
            // rounds.
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(redraws[0] > 0);
    }
}
