/*
 * Registers mappings from application keys to theme icon names with IconCustomizer. A key may be a
 * package name, a fully qualified activity class, or "package#class". Loading runs once per
 * process: the built-in table first, then an optional XML file whose Icon elements carry name and
 * alias attributes.
 */
package app.aliyun.v3.res;

import android.util.Log;

import app.aliyun.content.res.IconCustomizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class IconAlias {
    private static final String TAG = "IconAlias";

    /**
     * Set before loading starts, so a failed custom load is not retried.
     */
    private static boolean sLoaded;

    /**
     * Only the first call has any effect; a later call with a different config is ignored.
     */
    public static void loadAlias(String config) {
        if (sLoaded) {
            return;
        }
        sLoaded = true;
        loadDefaultAlias();
        if (config != null) {
            loadCustomAlias(config);
        }
    }

    /**
     * A missing file is skipped silently. A parse error is logged, and aliases added before the
     * error stay registered. Tag names are matched case-sensitively, and elements other than Icon
     * are passed over.
     */
    public static void loadCustomAlias(String config) {
        InputStream in = null;
        try {
            File file = new File(config);
            if (file.exists()) {
                in = new FileInputStream(file);
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(in, "utf-8");
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        String tagName = parser.getName();
                        if (tagName.equals("Icon")) {
                            String name = parser.getAttributeValue(null, "name");
                            String alias = parser.getAttributeValue(null, "alias");
                            IconCustomizer.addIconAlias(name, alias);
                        }
                    }
                    eventType = parser.next();
                }
                in.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "load icon alias", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {

                }
            }
        }
    }

    // System Apps
    public static void loadDefaultAlias() {
        // Several keys map to the same icon name, such as three clock packages to one deskclock
        // alias. The keys mix plain packages with activity-level class names.
        IconCustomizer.addIconAlias("com.yunos.camera.CameraActivity",
                "com.aliyun.camera");
        IconCustomizer.addIconAlias("com.yunos.camera.ScanActivity",
                "com.aliyun.barcode");
        // The "package#class" form ties one activity class to the package that hosts it.
        IconCustomizer.addIconAlias("com.android.gallery3d#com.android.camera.Camera",
                "com.aliyun.camera");

        IconCustomizer.addIconAlias("com.yunos.alicontacts#com.yunos.alimms.ui.ConversationList",
                "com.aliyun.messages");
        IconCustomizer.addIconAlias("com.yunos.alicontacts.activities.DialtactsActivity",
                "com.aliyun.phone");
        IconCustomizer.addIconAlias("com.yunos.alicontacts.activities.DialtactsContactsActivity",
                "com.aliyun.phone");
        IconCustomizer.addIconAlias("com.yunos.alicontacts.activities.PeopleActivity2",
                "com.aliyun.contacts");

        IconCustomizer.addIconAlias("com.aliyun.SecurityCenter.ui.SecurityCenterActivity",
                "com.aliyun.security");
        IconCustomizer.addIconAlias("com.yunos.gamestore",
                "com.aliyun.gamestore");
        IconCustomizer.addIconAlias("com.autonavi.minimap.custom",
                "com.aliyun.maps");

        // web browser
        IconCustomizer.addIconAlias("com.android.browser",
                "com.aliyun.browser");
        IconCustomizer.addIconAlias("com.UCMobile.yunos",
                "com.aliyun.browser");

        // calculator
        IconCustomizer.addIconAlias("com.android.calculator2",
                "com.aliyun.calculator");
        IconCustomizer.addIconAlias("com.yunos.calculator",
                "com.aliyun.calculator");

        // calendar
        IconCustomizer.addIconAlias("com.android.calendar",
                "com.aliyun.calendar");
        IconCustomizer.addIconAlias("com.google.android.calendar",
                "com.aliyun.calendar");

        IconCustomizer.addIconAlias("com.aliyun.note",
                "com.aliyun.notes");
        IconCustomizer.addIconAlias("xcxin.filexpertaliyun",
                "com.aliyun.filemanager");
        IconCustomizer.addIconAlias("com.aliyunos.filemanager",
                "com.aliyun.filemanager");

        IconCustomizer.addIconAlias("com.yunos.theme.thememanager",
                "com.aliyun.thememanager");

        IconCustomizer.addIconAlias("com.android.settings",
                "com.aliyun.settings");

        IconCustomizer.addIconAlias("com.android.deskclock", "com.aliyun.deskclock");
        IconCustomizer.addIconAlias("com.android.alarmclock", "com.aliyun.deskclock");
        IconCustomizer.addIconAlias("com.google.android.deskclock",
                "com.aliyun.deskclock");

        IconCustomizer.addIconAlias("com.mediatek.StkSelection", "com.aliyun.stk");
        IconCustomizer.addIconAlias("com.mediatek.videoplayer", "com.aliyun.video");

        IconCustomizer.addIconAlias("com.android.mms", "com.aliyun.messages");
        IconCustomizer.addIconAlias("com.android.dialer", "com.aliyun.phone");

        // music
        IconCustomizer.addIconAlias("fm.xiami.yunos", "com.aliyun.music");
        IconCustomizer.addIconAlias("com.duomi.yunos", "com.aliyun.music");
        IconCustomizer.addIconAlias("com.xiami.walkman", "com.aliyun.music");

        // fm radio
        IconCustomizer.addIconAlias("com.mediatek.FMRadio", "com.aliyun.radio");
        IconCustomizer.addIconAlias("com.yunos.FMRadio", "com.aliyun.radio");

        // compass
        IconCustomizer.addIconAlias("com.yunos.compass", "com.aliyun.compass");

        // email
        IconCustomizer.addIconAlias("com.aliyun.mobile.email", "com.aliyun.mail");
        IconCustomizer.addIconAlias("com.android.settings", "com.aliyun.settings");

        IconCustomizer.addIconAlias("com.aliyun.image", "com.aliyun.gallery");

        // appstore
        IconCustomizer.addIconAlias("com.aliyun.wireless.vos.appstore", "com.aliyun.appstore");

        // weather
        IconCustomizer.addIconAlias("com.yunos.weatherservice", "com.aliyun.weather");
        IconCustomizer.addIconAlias("sina.mobile.tianqitongyunos", "com.aliyun.weather");
        IconCustomizer.addIconAlias("com.moji.aliyun", "com.aliyun.weather");


        // Maps the framework package itself, not a single application.
        IconCustomizer.addIconAlias("android", "aliyun");
        IconCustomizer.addIconAlias("com.aliyun.issuereporter", "com.aliyun.feedback");
    }
}
