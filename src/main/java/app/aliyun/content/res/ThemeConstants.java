/*
 * Holds theme file locations: fixed default, custom and per-app standalone roots, plus the names
 * of the icon, lockstyle, lock wallpaper, fancy wallpaper and gadget items under them. The
 * package-private CONFIG_*_PATH fields are the active paths that ThemeResources tries first. They
 * stay null until a setter or setThemeDirectory assigns them, and while null ThemeResources falls
 * back to the custom and default locations.
 */
package app.aliyun.content.res;

import app.aliyun.os.Process;

public class ThemeConstants {

    private ThemeConstants() {
    }

    public static final String CONFIG_THEME_DEFAULT_PATH = "/system/auitheme/default/";
    public static final String CONFIG_THEME_CUSTOM_PATH = "/data/system/auitheme/";
    /**
     * The standalone root sits in the private data directory of the package named by
     * Process.PACKAGE_NAME.
     */
    public static final String CONFIG_THEME_STANDALONE_PATH = "/data/data/"
            + Process.PACKAGE_NAME + "/files/";

    public static final String CONFIG_LOCKSTYLE_NAME = "lockstyle";
    public static final String CONFIG_LOCKSTYLE_DEFAULT_PATH = CONFIG_THEME_DEFAULT_PATH
            + CONFIG_LOCKSTYLE_NAME;
    public static final String CONFIG_LOCKSTYLE_CUSTOM_PATH = CONFIG_THEME_CUSTOM_PATH
            + CONFIG_LOCKSTYLE_NAME;

    public static final String CONFIG_FANCYWALLPAPER_NAME = "fancywallpaper";
    public static final String CONFIG_FANCYWALLPAPER_DEFAULT_PATH = CONFIG_THEME_DEFAULT_PATH + CONFIG_FANCYWALLPAPER_NAME;
    public static final String CONFIG_FANCYWALLPAPER_CUSTOM_PATH = CONFIG_THEME_CUSTOM_PATH + CONFIG_FANCYWALLPAPER_NAME;

    public static final String CONFIG_LOCKWALLPAPER_NAME = "lockwallpaper";
    public static final String CONFIG_LOCKWALLPAPER_DEFAULT_PATH = CONFIG_THEME_DEFAULT_PATH
            + CONFIG_LOCKWALLPAPER_NAME;
    public static final String CONFIG_LOCKWALLPAPER_CUSTOM_PATH = CONFIG_THEME_CUSTOM_PATH
            + CONFIG_LOCKWALLPAPER_NAME;

    public static final String CONFIG_ICONS_NAME = "fancyicons";
    public static final String CONFIG_ICONS_DEFAULT_PATH = CONFIG_THEME_DEFAULT_PATH + CONFIG_ICONS_NAME;
    public static final String CONFIG_ICONS_CUSTOM_PATH = CONFIG_THEME_CUSTOM_PATH + CONFIG_ICONS_NAME;
    public static final String CONFIG_LOCKSTYLE_SUBFOLDER = "advance/";
    public static final String CONFIG_ICON_RES_SUBFOLDER = "res/";
    
    /**
     * A system process keeps this config beside the custom theme, and any other process keeps it
     * in its own standalone files directory.
     */
    public static final String CONFIG_EXTRA_PATH = (Process.IS_SYSTEM ? ThemeConstants.CONFIG_THEME_CUSTOM_PATH
                : ThemeConstants.CONFIG_THEME_STANDALONE_PATH) + "lockscreen.config";

    public static final String CONFIG_GADGETS_DIR_NAME = "gadgets/";

    /**
     * Read when ThemeResources opens an archive. Because it keeps an opened archive, a new path
     * takes effect only for archives not yet opened, after refresh drops a dirty one, or after
     * ThemeResources.reset.
     */
    static String CONFIG_ICONS_PATH;
    static String CONFIG_LOCKSTYLE_PATH;
    static String CONFIG_LOCKWALLPAPER_PATH;
    static String CONFIG_FANCYWALLPAPER_PATH;
    static String CONFIG_GADGETS_DIR;

    public static void setIconsPath(String path) {
        CONFIG_ICONS_PATH = path;
    }

    public static void setLockstylePath(String path) {
        CONFIG_LOCKSTYLE_PATH = path;
    }

    public static void setLockWallpaperPath(String path) {
        CONFIG_LOCKWALLPAPER_PATH = path;
    }

    public static void setFancyWallpaperPath(String path) {
        CONFIG_FANCYWALLPAPER_PATH = path;
    }

    public static void setGadgetsDirectory(String dir) {
        CONFIG_GADGETS_DIR = dir;
    }

    public static String getGadgetsDirectory() {
        return CONFIG_GADGETS_DIR;
    }

    /**
     * Points every active path at one theme root. A null dir changes nothing, and a missing
     * trailing slash is added, so "/x/t" gives "/x/t/fancyicons" and "/x/t/gadgets/".
     */
    public static void setThemeDirectory(String dir) {
        if (dir == null) {
            return;
        }
        if (!dir.endsWith("/")) {
            dir += "/";
        }
        CONFIG_ICONS_PATH = dir + CONFIG_ICONS_NAME;
        CONFIG_LOCKSTYLE_PATH = dir + CONFIG_LOCKSTYLE_NAME;
        CONFIG_LOCKWALLPAPER_PATH = dir + CONFIG_LOCKWALLPAPER_NAME;
        CONFIG_FANCYWALLPAPER_PATH = dir + CONFIG_FANCYWALLPAPER_NAME;
        CONFIG_GADGETS_DIR = dir + CONFIG_GADGETS_DIR_NAME;
    }

}
