/*
 * Decides which themed icon, if any, applies to an app component. It builds an ordered list of
 * candidate names from the package, the class and an alias map, then probes the shared
 * ThemeResources icon archive for each name in turn. Fancy icons are directories under
 * fancy_icons/, and card icons are .png entries under card_icons/, where the density folder is
 * tried before the shared folder. When a context is given, PackageManager checks drop aliases of
 * installed apps and withhold icons from non-system apps that share an alias with a system app.
 */
package app.aliyun.content.res;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import app.aliyun.v3.res.IconAlias;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class IconCustomizer {

    public static final String FANCY_ICONS_INNER_PATH = "fancy_icons/";
    public static final String CARD_ICONS_INNER_PATH = "card_icons/";

    public static final String ICON_EXTENSION = ".png";
    public static final int ICON_DEFAULT_DENSITY = 320;
    

    /**
     * Integer scaling by dpi/240, after which an odd result is bumped to even. At 320 dpi, 96
     * gives 128, and a raw result of 7 would become 8.
     */
    private static int scalePixel(int px) {
        int spx = px * ThemeResources.sDendityDpi / 240;
        return spx + spx % 2;
    }

    public static final int sCustomizedIconWidth = scalePixel(96);
    public static final int sCustomizedIconHeight = sCustomizedIconWidth;

    private static final String ICON_ALIAS = "/system/etc/icon_alias.config";
    private static final HashMap<String, String> sIconMapping = new HashMap<String, String>();

    static {
        IconAlias.loadAlias(ICON_ALIAS);
    }

    /**
     * Returns the alias the key had before, or null; a later alias for the same key replaces the
     * earlier one.
     */
    public static String addIconAlias(String componentName, String iconName) {
        return sIconMapping.put(componentName, iconName);
    }

    public static String getFancyIconRelativePath(String pkg, String cls) {
        return getFancyIconRelativePath(null, pkg, cls);
    }

    /**
     * Returns "fancy_icons/<name>" for the first candidate whose entry is a directory in the icon
     * archive; an empty candidate list or no match gives null.
     */
    public static String getFancyIconRelativePath(Context context, String pkg, String cls) {
        List<String> names = getIconNames(context, pkg, cls);
        ThemeResources res = ThemeResources.getSystem();
        for (String name : names) {
            if (res.hasFancyIcon(name)) {
                return FANCY_ICONS_INNER_PATH + name;
            }
        }
        return null;
    }

    public static String getCardIconRelativePath(String pkg, String cls, int[] density) {
        return getCardIconRelativePath(null, pkg, cls, density);
    }

    /**
     * Each name tries both folders before the next name is tried. density needs two slots only
     * when the shared-folder fallback hits: it then receives {320, device dpi} so the decoder
     * scales the generic image, while a hit in the den folder leaves it untouched. At 480 dpi,
     * name "com.a" tries card_icons/den480/com.a.png, then card_icons/com.a.png with density {320,
     * 480}.
     */
    public static String getCardIconRelativePath(Context context, String pkg, String cls, int[] density) {
        List<String> names = getIconNames(context, pkg, cls);
        ThemeResources res = ThemeResources.getSystem();
        String parent = CARD_ICONS_INNER_PATH + ThemeResources.sDensityName + '/';
        String relativePath;
        for (String name : names) {
            name += ICON_EXTENSION;
            if (res.hasRawIconPath(relativePath = parent + name)) {
                return relativePath;
            }
            if (res.hasRawIconPath(relativePath = CARD_ICONS_INNER_PATH + name)) {
                density[0] = ICON_DEFAULT_DENSITY;
                density[1] = ThemeResources.sDendityDpi;
                return relativePath;
            }
        }
        return null;
    }

    /**
     * Same two-folder probe as getCardIconRelativePath, applied to one given name instead of a
     * list built from a package.
     */
    public static String getCardResourceRelativePath(Context context, String name, int[] density) {
        ThemeResources res = ThemeResources.getSystem();
        String parent = CARD_ICONS_INNER_PATH + ThemeResources.sDensityName + '/';
        String relativePath;
        name += ICON_EXTENSION;
        if (res.hasRawIconPath(relativePath = parent + name)) {
            return relativePath;
        }
        if (res.hasRawIconPath(relativePath = CARD_ICONS_INNER_PATH + name)) {
            density[0] = ICON_DEFAULT_DENSITY;
            density[1] = ThemeResources.sDendityDpi;
            return relativePath;
        }
        return null;
    }

    public static List<String> getIconNames(String pkg, String cls) {
        return getIconNames(null, pkg, cls);
    }

    /**
     * Candidates in priority order are the component alias, the file name, the class when it is
     * not prefixed by the package, the package, and then the package alias. With pkg "com.a" and
     * cls "x.Main" this gives "com.a#x.Main", "x.Main", "com.a"; with cls "com.a.Main" it gives
     * "com.a.Main", "com.a". With cls null the package appears twice, which only repeats one
     * lookup, and a null pkg gives an empty list.
     */
    public static List<String> getIconNames(Context context, String pkg, String cls) {
        List<String> names = new ArrayList<String>();
        String fileName;
        String aliasName;
        if (pkg != null) {
            // An empty list here means callers find no themed icon at all for this package.
            if (isThirdAppAndSystemAppAlreadyExist(context, pkg)) {
                return names;
            }
            fileName = getFileName(pkg, cls);
            aliasName = sIconMapping.get(fileName);
            if (aliasName != null) {
                // Without a context every alias is kept; with one, an alias naming an app that is
                // installed on the device is dropped.
                if (null == context || (null != context && !isApplicationInstalled(context, aliasName))) {
                    names.add(aliasName);
                }
            }
            names.add(fileName);
            if (cls != null && !cls.startsWith(pkg)) {
                names.add(cls);
            }
            names.add(pkg);
            aliasName = sIconMapping.get(pkg);
            if (aliasName != null) {
                if (null == context || (null != context && !isApplicationInstalled(context, aliasName))) {
                    names.add(aliasName);
                }
            }
        }
        return names;
    }

    /**
     * True only for a package that is not a system app but has an alias, where either the alias
     * itself is a system package or another key, compared case-insensitively, maps to the same
     * alias and is a system package. Without a context this never applies, and the scan walks the
     * whole map on each call.
     */
    private static boolean isThirdAppAndSystemAppAlreadyExist(Context context, String pkg) {
        if (context == null || pkg == null) {
            return false;
        }

        PackageManager pm = context.getPackageManager();
        if (isSystemApp(pm, pkg)) {
            return false;
        }
        String aliasName = sIconMapping.get(pkg);
        if (aliasName != null) {
            if (isSystemApp(pm, aliasName)) {
                return true;
            } else {
                Iterator<String> keys = sIconMapping.keySet().iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String name = sIconMapping.get(key);
                    if (aliasName.equalsIgnoreCase(name) && !pkg.equalsIgnoreCase(key)) {
                        if (isSystemApp(pm, key)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Counts both preinstalled and updated system apps; an unknown package counts as not a system
     * app.
     */
    private static boolean isSystemApp(PackageManager pm, String pkg) {
        try {
            ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
            if (info == null) {
                return false;
            } else {
                int mask = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
                return ((info.flags & mask) != 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * An alias may take the form "pkg#cls", and only the part before '#' is checked as a package.
     * A null context or name, or an unknown package, yields false.
     */
    private static boolean isApplicationInstalled(Context context, String name) {
        if (null != context && null != name) {
            String pkgName = "";
            if (name.contains("#")) {
                pkgName = name.split("#")[0];
            } else {
                pkgName = name;
            }

            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo packageInfo = pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
                if (null == packageInfo) {
                    return false;
                } else {
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.d("IconCustomizer", "Application not found: " + pkgName);
                return false;
            }
        }
        return false;
    }

    /**
     * Builds the key used both as an icon name and for alias lookup: the package alone for a null
     * cls, cls when it already starts with the package, else "pkg#cls". pkg must not be null here.
     */
    private static String getFileName(String pkg, String cls) {
        if (cls == null) {
            return pkg;
        } else if (cls.startsWith(pkg)) {
            return cls;
        }
        return pkg + '#' + cls;
    }

}
