/*
 * Checks how IconCustomizer builds the ordered list of candidate icon names for a package and
 * activity, and how it finds fancy and card icon entries in the theme's icons archive. Name
 * lookups combine built-in aliases, aliases loaded from a config file through IconAlias, and
 * installed packages as seen through the Robolectric package manager. The archive test points
 * ThemeConstants at a temporary folder and resets ThemeResources so the archive is opened from
 * there. tearDown resets ThemeResources again so cached archive state does not reach other tests.
 */
package app.aliyun.content.res;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;

import app.aliyun.aml.util.TestArchives;
import app.aliyun.v3.res.IconAlias;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class IconCustomizerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // The archive test builds ThemeResources' static state from a temporary folder that is
        // deleted after each test, so that state is cleared here.
        ThemeResources.reset();
    }

    /**
     * List.equals compares order as well as content, so these assertions also fix the order in
     * which candidate names are tried.
     */
    private static void assertNames(List<String> names, String... expected) {
        assertEquals(Arrays.asList(expected), names);
    }

    @Test
    public void candidateNamesUseBuiltInAndCustomAliases() throws IOException {
        // A built-in alias comes first, then the activity name, then the package name.
        assertNames(IconCustomizer.getIconNames("com.yunos.camera", "com.yunos.camera.CameraActivity"),
                "com.aliyun.camera", "com.yunos.camera.CameraActivity", "com.yunos.camera");
        // When the class name does not start with the package name, a combined "package#class"
        // name is tried before the bare class name.
        assertNames(IconCustomizer.getIconNames("com.android.gallery3d", "com.android.camera.Camera"),
                "com.aliyun.camera", "com.android.gallery3d#com.android.camera.Camera",
                "com.android.camera.Camera", "com.android.gallery3d");

        File config = tmp.newFile("icon_alias.config");
        try (FileWriter w = new FileWriter(config)) {
            // Only Icon elements inside a Group are read; the lowercase icon element placed
            // directly under Icons is not taken, as the second assertion below shows.
            w.write("<Icons><Group><Icon name=\"com.example.app\" alias=\"com.aliyun.example\"/>"
                    + "</Group><icon name=\"com.example.other\" alias=\"ignored\"/></Icons>");
        }
        IconAlias.loadCustomAlias(config.getPath());
        // A custom alias goes last, after the activity and package names, while a built-in alias
        // goes first.
        assertNames(IconCustomizer.getIconNames("com.example.app", "com.example.app.Main"),
                "com.example.app.Main", "com.example.app", "com.aliyun.example");
        // No alias is added here, because the lowercase icon entry was not read.
        assertNames(IconCustomizer.getIconNames("com.example.other", "com.example.other.Main"),
                "com.example.other.Main", "com.example.other");
    }

    /**
     * Registers a package with the shadow package manager; the system flag sets FLAG_SYSTEM, which
     * the Context form of getIconNames takes into account.
     */
    private static void install(String pkg, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void installedAppsKeepTheirOwnIcons() {
        Context context = RuntimeEnvironment.getApplication();
        // An installed alias app keeps its own icon, so the alias is not offered.
        install("com.aliyun.calculator", false);
        // With a null activity the expected list holds the package name in two slots, and the
        // alias is left out.
        assertNames(IconCustomizer.getIconNames(context, "com.android.calculator2", null),
                "com.android.calculator2", "com.android.calculator2");
        // A third-party app whose alias is shared with an installed system app gets no themed icon.
        install("com.android.calendar", true);
        assertTrue(IconCustomizer.getIconNames(context, "com.google.android.calendar", null).isEmpty());
    }

    @Test
    public void findsFancyAndCardIconPathsInTheArchive() throws IOException {
        ThemeConstants.setThemeDirectory(tmp.getRoot().getPath());
        ThemeResources.reset();
        // Only path lookups are checked here, so any small valid PNG serves as content.
        byte[] png = TestArchives.png(8, 8, Color.GREEN);
        // Entries are name/content pairs; a null content with a trailing slash makes a folder
        // entry.
        TestArchives.zip(new File(tmp.getRoot(), ThemeConstants.CONFIG_ICONS_NAME),
                "fancy_icons/com.aliyun.browser/", null,
                "card_icons/" + ThemeResources.sDensityName + "/com.android.browser.png", png,
                "card_icons/com.aliyun.settings.png", png);

        // The fancy icon folder is found under the alias name and returned without its trailing
        // slash.
        assertEquals("fancy_icons/com.aliyun.browser",
                IconCustomizer.getFancyIconRelativePath("com.android.browser", "com.android.browser.Main"));
        // A package with no matching folder yields null rather than an empty string.
        assertNull(IconCustomizer.getFancyIconRelativePath("com.android.settings", null));

        // density is an out parameter of the form {from, to}; it stays {0, 0} when the
        // density-specific folder matched.
        int[] density = {0, 0};
        assertEquals("card_icons/" + ThemeResources.sDensityName + "/com.android.browser.png",
                IconCustomizer.getCardIconRelativePath("com.android.browser", null, density));
        assertArrayEquals(new int[] {0, 0}, density);
        // Only the plain folder asks for scaling from 320 dpi to the device's.
        assertEquals("card_icons/com.aliyun.settings.png",
                IconCustomizer.getCardIconRelativePath("com.android.settings", null, density));
        // The plain folder sets from to 320 and to to the device's dpi, so the caller scales the
        // icon between those densities.
        assertArrayEquals(new int[] {320, ThemeResources.sDendityDpi}, density);
    }
}
