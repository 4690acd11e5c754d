/*
 * Tests the settings screen built from a theme's config.xml and how its saved values reach a
 * freshly loaded lock screen. A theme is loaded into a temporary folder and its lockstyle file is
 * copied to the fixed custom-style path, which makes settings available. ConfigHelper then fills a
 * PreferenceScreen, changes are applied and saved, and the lock screen is loaded again to read
 * them as variables. Files and directories at fixed paths outside the temp folder are created for
 * each test and removed afterwards, deepest first.
 */
package app.aliyun.v3.lockscreen.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import app.aliyun.content.res.ThemeConstants;
import app.aliyun.v3.lockscreen.FancyLockScreenView;
import app.aliyun.v3.lockscreen.LockScreenConfigHelper;
import app.aliyun.v3.lockscreen.LockScreenRoot;
import app.aliyun.v3.lockscreen.LockScreenTest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ConfigHelperTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final String CONFIG = "<Config title='@t'><Group text='G'>"
            + "<StringInput id='s' text='@t' default='hi'/><NumberInput id='n' default='5'/>"
            + "<StringChoice id='sc' default='a'><Item text='A' value='a'/><Item text='B' value='b'/></StringChoice>"
            + "<NumberChoice id='nc' default='1'><Item text='One' value='1'/><Item text='Two' value='2'/></NumberChoice>"
            + "<CheckBox id='cb' default='1'/><Switch id='sw' default='0'/></Group><AppPicker id='app'/></Config>";

    /** The settings and the installed lock style live at fixed paths: made here, then removed. */
    private final File mConfig = new File(ThemeConstants.CONFIG_EXTRA_PATH);
    private final File mCustomStyle = new File(ThemeConstants.CONFIG_LOCKSTYLE_CUSTOM_PATH);
    /**
     * Directories made by makeParent, used as a stack with the deepest on top.
     */
    private final ArrayDeque<File> mMadeDirs = new ArrayDeque<File>();

    /**
     * Recurses up to the first existing ancestor, then creates each missing directory on the way
     * back down and pushes it. For a/b/c with only a existing, b is pushed before c, so c pops
     * first and each directory is empty when it is deleted.
     */
    private void makeParent(File f) {
        File d = f.getParentFile();
        if (!d.exists()) {
            makeParent(d);
            d.mkdir();
            mMadeDirs.push(d);
        }
    }

    @After
    public void removeFiles() {
        // The files go first, because a directory deletes only when it is empty.
        mConfig.delete();
        mCustomStyle.delete();
        while (!mMadeDirs.isEmpty()) {
            mMadeDirs.pop().delete();
        }
    }

    @Test
    public void settingsReachTheLockScreen() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // The config is saved in the background: here, at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        makeParent(mConfig);
        makeParent(mCustomStyle);
        // Registers one launcher activity so the app picker has something to offer and the end
        // point can later start it.
        ComponentName picked = new ComponentName("app.aliyun", "app.aliyun.Picked");
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = picked.getPackageName();
        ri.activityInfo.name = picked.getClassName();
        shadowOf(c.getPackageManager()).addActivityIfNotPresent(picked);
        shadowOf(c.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        File theme = tmp.getRoot();
        String manifest = "<Lockscreen screenWidth='320'><Unlocker><StartPoint x='0' y='0' w='60' h='60'/>"
                + "<EndPoint x='250' y='0' w='60' h='60'><Intent id='app'/></EndPoint></Unlocker></Lockscreen>";
        // After this load the theme folder also holds a lockstyle file, which is then copied into
        // place.
        LockScreenTest.load(theme, new LockScreenTest.Host(), "manifest.xml", manifest, "config.xml", CONFIG,
                "strings/strings.xml", "<strings><string name='t'>Title</string></strings>");
        // Installed as the custom lock style, it has settings.
        assertFalse(LockScreenConfigHelper.isSettingAvaliable());
        Files.copy(new File(theme, "lockstyle").toPath(), mCustomStyle.toPath());
        assertTrue(LockScreenConfigHelper.isSettingAvaliable());
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceScreen screen = new PreferenceManager(a, 0).createPreferenceScreen(a);
        // A one-slot array lets the anonymous callback store the title it receives.
        final String[] title = new String[1];
        ConfigHelper helper = new ConfigHelper(screen, new ConfigHelper.ConfigCallback() {
            public void setTitle(String t) { title[0] = t; }
        });
        helper.load();
        assertEquals("Title", title[0]);
        // The Group element becomes the first preference, a category.
        assertTrue(screen.getPreference(0) instanceof PreferenceCategory);
        assertEquals("Title", ((EditTextPreference) screen.findPreference("s")).getTitle());
        assertEquals("5", ((EditTextPreference) screen.findPreference("n")).getText());
        assertEquals("a", ((ListPreference) screen.findPreference("sc")).getValue());
        assertTrue(((CheckBoxPreference) screen.findPreference("cb")).isChecked());
        assertFalse(((SwitchPreference) screen.findPreference("sw")).isChecked());

        // Changes, saved to the config file.
        helper.onPreferenceChange(screen.findPreference("n"), "7");
        helper.onPreferenceChange(screen.findPreference("sc"), "b");
        screen.findPreference("app").performClick(screen);
        // Item 1 of the picker dialog is the registered activity; the drag below checks that this
        // was saved.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        // Runs whatever the save posted back to the main thread before the theme is reloaded.
        shadowOf(Looper.getMainLooper()).idle();
        LockScreenTest.Host host = new LockScreenTest.Host();
        LockScreenRoot root = LockScreenTest.load(theme, host, "manifest.xml", manifest);
        // Numbers come back as doubles: "7" becomes 7.0 and the check box default '1' becomes 1.0.
        assertEquals(7.0, root.getVariables().getNum("n"), 0);
        assertEquals("b", root.getVariables().getStr("sc"));
        assertEquals(1.0, root.getVariables().getNum("cb"), 0);
        assertEquals("hi", root.getVariables().getStr("s"));
        // An untouched choice keeps its default, saved as its type.
        assertEquals(1.0, root.getVariables().getNum("nc"), 0);
        // 30 and 280 are the centres of the start point (x 0, width 60) and the end point (x 250,
        // width 60). Ending there fires the end point's Intent, whose id 'app' takes the picked
        // component.
        LockScreenTest.drag(new FancyLockScreenView(c, root), 30, 280);
        assertEquals(picked, host.intents.get(0).getComponent());

        // Resetting drops the settings and the installed style.
        assertTrue(LockScreenConfigHelper.resetAll());
        assertFalse(mConfig.exists());
        assertFalse(LockScreenConfigHelper.isSettingAvaliable());
    }

    @Test
    public void itemsShowTheirSummaries() throws Exception {
        LockScreenTest.load(tmp.getRoot(), new LockScreenTest.Host(), "config.xml",
                "<Config><StringInput id='s' default='hi'/><AppPicker id='app'/></Config>");
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceScreen screen = new PreferenceManager(a, 0).createPreferenceScreen(a);
        // A null callback is accepted here, because the config has no title.
        new ConfigHelper(screen, null).load();
        // No summary attribute: the value, or the empty label.
        assertEquals("hi", screen.findPreference("s").getSummary());
        // An app picker with nothing saved shows the "Empty" label.
        assertEquals("Empty", screen.findPreference("app").getSummary());
    }
}
