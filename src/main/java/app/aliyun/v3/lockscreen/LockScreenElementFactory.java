/*
 * Extends the generic screen element factory with lock screen elements and variable updaters.
 * createInstance maps Unlocker and Wallpaper tags, matched without case, to their own element
 * classes and passes any other tag to the parent. createVariableUpdater intercepts Battery
 * updaters, and Telephony updaters when the static switch disables them, recording flags on the
 * instance for later readers. Loading the class also registers several music player packages with
 * MusicControlFactory.
 */
package app.aliyun.v3.lockscreen;

import android.os.SystemProperties;
import android.text.TextUtils;

import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.data.BatteryVariableUpdater;
import app.aliyun.aml.data.VariableUpdater;
import app.aliyun.aml.data.VariableUpdaterManager;
import app.aliyun.aml.elements.ScreenElement;
import app.aliyun.aml.elements.ScreenElementFactory;
import app.aliyun.media.MusicControlFactory;
import app.aliyun.v3.media.DuomiMusicControl;
import app.aliyun.v3.media.XiamiMusicControl;
import app.aliyun.v3.media.XiamiWalkmanControl;
import app.aliyun.v3.widget.FancyElementRoot;

import org.w3c.dom.Element;

public class LockScreenElementFactory extends ScreenElementFactory {

    /**
     * Evaluated once at class load; true only when the persist.env.spec system property equals one
     * specific carrier string.
     */
    public static final boolean CONFIG_CARRIER_CUSTOM = "ChinaMobile".equals(SystemProperties.get("persist.env.spec"));

    /**
     * Static switches shared by every factory instance; they affect only createVariableUpdater
     * calls made after they are set.
     */
    public static boolean sDisableBuildInBatteryVariableUpdater = false;
    public static boolean sDisableBuildInTelephonyVariableUpdater = false;
    public static boolean sNetworkOperatorNameAppendNetworkClass = CONFIG_CARRIER_CUSTOM;
    public static int sDefaultSim = 0;
    
    /**
     * Per-instance results filled in by createVariableUpdater as updater types are encountered.
     */
    public boolean mBatterySetCategory;
    public boolean mUpdateTelephonyVariable;
    public boolean mAppendNetworkClass;

    static {
        // Keys are package names; two packages share the second control class and two share the
        // third.
        MusicControlFactory.register("com.xiami.walkman", XiamiWalkmanControl.class);
        MusicControlFactory.register("fm.xiami.yunos", XiamiMusicControl.class);
        MusicControlFactory.register("fm.xiami.main", XiamiMusicControl.class);
        MusicControlFactory.register("com.duomi.yunos", DuomiMusicControl.class);
        MusicControlFactory.register("com.duomi.android.manufacturer", DuomiMusicControl.class);
    }

    @Override
    public ScreenElement createInstance(Element ele, ScreenElementRoot root) {
        String tag = ele.getTagName();
        if (tag.equalsIgnoreCase("Unlocker")) {
            // The root must actually be a LockScreenRoot here, or the cast throws
            // ClassCastException.
            return new UnlockerScreenElement(ele, (LockScreenRoot) root);
        }
        if (tag.equalsIgnoreCase("Wallpaper")) {
            return new WallpaperScreenElement(ele, (FancyElementRoot) root);
        }
        return super.createInstance(ele, root);
    }

    @Override
    public VariableUpdater createVariableUpdater(String type, String category, VariableUpdaterManager vum) {
        if (type.equals("Battery")) {
            // Any category other than "NoCategory", including null, sets the flag, and it is set
            // even when the built-in updater is disabled and null is returned.
            mBatterySetCategory = !"NoCategory".equals(category);
            return sDisableBuildInBatteryVariableUpdater ? null : new BatteryVariableUpdater(
                    vum, category);
        }
        // With the switch off, Telephony falls through to the parent factory. With it on, no
        // updater is made, and network class appending is enabled by the static switch or by a
        // category containing "Class", such as "NetworkClass".
        if (sDisableBuildInTelephonyVariableUpdater && type.equals("Telephony")) {
            mUpdateTelephonyVariable = true;
            mAppendNetworkClass = sNetworkOperatorNameAppendNetworkClass 
                    || (!TextUtils.isEmpty(category) && category.contains("Class"));
            return null;
        }
        return super.createVariableUpdater(type, category, vum);
    }
}
