package app.aliyun.aml;

import java.util.HashMap;

/**
 * A hash map to cache property
 */
public class PropertyCache {
    /**
     * One map shared by all callers in the process; entries are never removed.
     */
    private static final HashMap<String, String> sPropertyCache = new HashMap<String, String>();

    /**
     * Put property to cache
     *
     * @param key Key to save
     * @param value Value to save
     * @return The previous value saved with the key key, null if no value was saved before.
     */
    public static String putProperty(String key, String value) {
        return sPropertyCache.put(key, value);
    }

    /**
     * Get property
     *
     * @param key Key to get
     * @return The value of the key key.
     */
    public static String getProperty(String key) {
        // HashMap allows null values, so null can mean absent or stored null.
        return sPropertyCache.get(key);
    }
}
