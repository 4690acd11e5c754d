package app.aliyun.aml.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

// SKELETON: to be written in full.
public class AppIconsHelper {
    public static void clearCache() {
    }

    public static Drawable getIconDrawable(Context c, String packageName, String className,
            String manifestName, int cacheTimeMs) {
        return null;
    }
}
