/*
 * Holds app-wide constants; the device flags, display density and DPI are read from system
 * properties and system display metrics once, when the class first loads.
 */
package app.aliyun.aml;

import android.content.Intent;
import android.content.res.Resources;
import android.os.SystemProperties;
import android.util.DisplayMetrics;

import app.aliyun.os.Config;

/**
 * Static Constants
 */
public class Constants {
    /**
     * application debug
     */
    public static final boolean DEBUG = Config.DEBUG;

    public static final int INTENT_FLAG = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT;

    /**
     * A flag indicating whether the frame rate should be shown on screen.
     */
    public static final boolean CONFIG_SHOW_FPS = false;

    public static final boolean IS_LOW_RAM_DEVICE = SystemProperties.getBoolean("ro.config.low_ram", false);
    /**
     * The property encodes the OpenGL ES major version in its upper 16 bits, so 0x30000 means 3.0;
     * a missing property reads as 0 and gives false.
     */
    public static final boolean IS_HIGH_END_EGL = SystemProperties.getInt("ro.opengles.version", 0) >= 0x30000;

    public static final int LOW_BATTERY_THRESHOLD = 20;

    public static final float DENSITY;
    public static final int DENSITY_DPI;
    static {
        // System-wide metrics are read once, so later density changes are not reflected.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        DENSITY = dm.density;
        DENSITY_DPI = dm.densityDpi;
    }
}
