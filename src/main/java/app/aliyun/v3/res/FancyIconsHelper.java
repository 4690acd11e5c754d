/*
 * Resolves application icon drawables. It first asks AppIconsHelper, which is passed the manifest
 * card file name for fancy requests and a one-hour value. If that yields nothing for a fancy
 * request, it loads a card icon from the system theme resources. Theme-loaded drawables are kept
 * in one static soft-reference map, keyed by relative path for icons and by resource name for
 * getCardResource. The static initializer applies the default icon aliases once when the class
 * loads.
 */
package app.aliyun.v3.res;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import app.aliyun.aml.Constants;
import app.aliyun.aml.util.AppIconsHelper;
import app.aliyun.content.res.IconCustomizer;
import app.aliyun.content.res.ThemeResources;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class FancyIconsHelper {
    public static final int TIME_MIN = 60 * 1000;

    /**
     * 60 × 60,000 = 3,600,000 ms.
     */
    public static final int TIME_HOUR = 60 * TIME_MIN;

    public static final String MANIFEST_CARD_FILE_NAME = "manifest_card.xml";

    private static final String LOG_TAG = "FancyIconsHelper";

    /**
     * Created lazily on first use. Cleared references and failed loads are simply loaded again on
     * the next lookup.
     */
    private static HashMap<String, SoftReference<Drawable>> mCardCache;

    static {
        // Called with no custom config, so any later loadAlias call returns early without loading
        // one.
        IconAlias.loadAlias(null);
    }

    public static void clearCache() {
        AppIconsHelper.clearCache();
        if (mCardCache != null) {
            mCardCache.clear();
        }
    }

    /**
     * A null component gives null; otherwise its package and class names are passed to the string
     * overload.
     */
    public static Drawable getIconDrawable(Context context, ComponentName cn, boolean fancy) {
        if (cn == null) {
            return null;
        }
        String packageName = cn.getPackageName();
        String name = cn.getClassName();
        return getIconDrawable(context, packageName, name, fancy);
    }

    /**
     * With fancy false, no card file name is passed and there is no theme fallback. The density
     * array is filled by getCardIconRelativePath and handed to getRawIconDrawable with the path it
     * returned.
     */
    public static Drawable getIconDrawable(Context context, String packageName, String name,
            boolean fancy) {
        Drawable d = AppIconsHelper.getIconDrawable(context, packageName, name,
                fancy ? MANIFEST_CARD_FILE_NAME : null, TIME_HOUR);
        if (d == null && fancy) {
            if (mCardCache == null) {
                mCardCache = new HashMap<String, SoftReference<Drawable>>();
            }
            int[] density = new int[2];
            String path = IconCustomizer.getCardIconRelativePath(context,
                    packageName, name, density);
            if (path != null) {
                SoftReference<Drawable> ref = mCardCache.get(path);
                if (ref == null || (d = ref.get()) == null) {
                    d = ThemeResources.getSystem()
                            .getRawIconDrawable(context.getResources(), path, density,
                                    true);
                    if (d != null) {
                        mCardCache.put(path, new SoftReference<Drawable>(d));
                    }
                }
            }
        }
        if (Constants.DEBUG) {
            Log.d(LOG_TAG, "getIconDrawable: " + packageName + " " + name + " = " + d);
        }
        return d;
    }

    /**
     * The cache is checked by resName before resolving any path. A null path or a failed load
     * caches nothing, so the lookup repeats on the next call.
     */
    public static Drawable getCardResource(Context context, String resName) {
        Drawable d = null;
        if (mCardCache == null) {
            mCardCache = new HashMap<String, SoftReference<Drawable>>();
        }
        SoftReference<Drawable> ref = mCardCache.get(resName);
        if (ref == null || (d = ref.get()) == null) {
            int[] density = new int[2];
            String path = IconCustomizer.getCardResourceRelativePath(context,
                    resName, density);
            if (null != path) {
                d = ThemeResources.getSystem()
                        .getRawIconDrawable(context.getResources(), path, density, true);
                if (null != d) {
                    mCardCache.put(resName, new SoftReference<Drawable>(d));
                }
            }
        }
        if (Constants.DEBUG) {
            Log.d(LOG_TAG, "getCardResource: " + resName + " = " + d);
        }
        return d;
    }

}
