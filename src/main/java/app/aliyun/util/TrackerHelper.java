package app.aliyun.util;

import android.util.Log;

/**
 * Records a usage event in the log.
 */
public class TrackerHelper {
    public static void commitEvent(String event, String key, String value) {
        Log.i("TrackerHelper", event + " " + key + "=" + value);
    }
}
