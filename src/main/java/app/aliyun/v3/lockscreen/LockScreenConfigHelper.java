/*
 * Inspects and resets the theme's lock style package, a zip first looked for under a custom data
 * path and then under a default system path. isSettingAvaliable reports whether the package found
 * has both a manifest and a config entry in its advance folder. The reset methods delete custom
 * files so that only the defaults remain. SETTING_INTENT names a settings activity whose component
 * depends on the running SDK level.
 */
package app.aliyun.v3.lockscreen;

import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.os.SystemProperties;

import app.aliyun.content.res.ThemeConstants;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class LockScreenConfigHelper {
    private static final String CONFIG_THEME_DEFAULT_PATH = "/system/auitheme/default/";
    private static final String CONFIG_THEME_CUSTOM_PATH = "/data/system/auitheme/";
    private static final String CONFIG_LOCKSTYLE_NAME = "lockstyle";
    private static final String CONFIG_LOCKSTYLE_DEFAULT_PATH = CONFIG_THEME_DEFAULT_PATH + CONFIG_LOCKSTYLE_NAME;
    private static final String CONFIG_LOCKSTYLE_CUSTOM_PATH = CONFIG_THEME_CUSTOM_PATH + CONFIG_LOCKSTYLE_NAME;
    private static final String CONFIG_LOCKSTYLE_SUBFOLDER = "advance/";
    public static final Intent SETTING_INTENT = new Intent();   
    static {
        // Exactly the KitKat level selects the keyguard component; every other level uses the
        // separate settings package.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT){
        	SETTING_INTENT.setClassName("com.android.keyguard", "com.android.keyguard.ConfigActivity");
        }else {
        	SETTING_INTENT.setClassName("com.aliyun.lockscreen.settings", "aliyun.v3.lockscreen.activity.ConfigActivity");
        }
    }
    
    // the last argument is the entry to look for, the others are candidate zip paths
    private static ZipFile getValidZipFile(String... paths) {
        // Candidates are tried in order, and null entries are skipped. The first existing zip
        // holding the entry is returned still open, so the caller must close it. If a zip fails to
        // open, the search stops and returns null without trying later paths. For example, a
        // custom zip lacking advance/manifest.xml is closed and the default path is tried next.
        String targetPath = paths[paths.length-1];
        for (int i = 0, j = paths.length-1; i < j; ++i) {
            if (paths[i] == null) continue;
            File lockstyleFile = new File(paths[i]);
            if (lockstyleFile.exists()) {
                try {
                    ZipFile zipFile = new ZipFile(lockstyleFile);
                    if (zipFile.getEntry(targetPath) != null) return zipFile;
                    zipFile.close();
                } catch(Exception e) {
                    return null;
                }
            }
        }
        return null;
    }
    
    public static boolean isSettingAvaliable() {
        ZipFile zipFile = null;
        try {
            zipFile = getValidZipFile(CONFIG_LOCKSTYLE_CUSTOM_PATH, CONFIG_LOCKSTYLE_DEFAULT_PATH, CONFIG_LOCKSTYLE_SUBFOLDER + "manifest.xml");
            // Both entries must come from the same zip, the one in which the manifest was found.
            return zipFile != null && zipFile.getEntry(CONFIG_LOCKSTYLE_SUBFOLDER + "config.xml") != null;
        } catch (Exception e) {
        } finally {
            // Runs on every path, including the true return, so the zip opened by getValidZipFile
            // is always released.
            if (zipFile != null) {
                try {
                    zipFile.close();
                    zipFile = null;
                } catch (IOException e) {
                }
            }
        }
        return false;
    }
    
    public static boolean isCustom() {
        return new File(CONFIG_LOCKSTYLE_CUSTOM_PATH).exists();
    }

    public static boolean resetConfig() {
        try {
            // File.delete reports a missing file by returning false rather than throwing, so this
            // returns true even when nothing was deleted.
            new File(ThemeConstants.CONFIG_EXTRA_PATH).delete();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean resetAll() {
        try {
            resetConfig();
            // Stores the device uptime in whole seconds (125430 ms gives 125); if this throws, the
            // deletes below are skipped and false is returned.
            SystemProperties.set("sys.aliyun.themeChanged", String.valueOf(SystemClock.elapsedRealtime() / 1000));
            new File(CONFIG_LOCKSTYLE_CUSTOM_PATH).delete();
            new File(CONFIG_THEME_CUSTOM_PATH + "lockwallpaper").delete();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
