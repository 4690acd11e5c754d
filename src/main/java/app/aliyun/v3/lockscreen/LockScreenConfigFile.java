/*
 * Reads a fixed XML configuration file once, on first use of the class, into a static
 * name-to-value map that the static getters query. Only Config elements with both a name and a
 * value attribute are kept. If the file cannot be read or parsing fails, the map keeps whatever
 * was read before that point and the getters fall back to null or their defaults.
 */
package app.aliyun.v3.lockscreen;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LockScreenConfigFile {
    private static final String TAG = "LockScreenConfigFile";
    private static final String CONFIG_PATH = "/etc/alikeyguard.conf";
    /**
     * A name that appears twice keeps the value read last, because put overwrites.
     */
    private static final HashMap<String,String> sConfig = new HashMap<String,String>();

    static {
        loadConfig(sConfig, CONFIG_PATH);
    }

    public static String getString(String key) {
        return sConfig.get(key);
    }

    /**
     * The default applies only to a missing key; any present value other than "true" in any case
     * gives false.
     */
    public static boolean getBoolean(String key, boolean def) {
        String val = sConfig.get(key);
        return val == null ? def : Boolean.parseBoolean(sConfig.get(key));
    }

    /**
     * A missing key passes null to parseInt, and both that and non-numeric text such as "abc" end
     * in the caught exception and return def.
     */
    public static int getInt(String key, int def) {
        String val = sConfig.get(key);
        try {
            return Integer.parseInt(val);
        } catch (Exception e) {
        }
        return def;
    }

    private static void loadConfig(HashMap<String,String> config, String path) {
        InputStream is = null;
        try {
            File configFile = new File(path);
            // A missing or unreadable file leaves the map empty without logging.
            if (configFile.canRead()) {
                is = new FileInputStream(configFile);
                XmlPullParserFactory xmlParserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = xmlParserFactory.newPullParser();
                parser.setInput(is, "utf-8");
                for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                    if (eventType == XmlPullParser.START_TAG && parser.getName().equals("Config")) {
                        String name = parser.getAttributeValue(null, "name");
                        String val = parser.getAttributeValue(null, "value");
                        if (name != null && val != null) {
                            config.put(name, val);
                        }
                    }
                }
                // Closed and nulled on success so the finally block only closes the stream when an
                // exception cut the loop short.
                is.close();
                is = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "load lockscreen config", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {}
            }
        }
    }
}
