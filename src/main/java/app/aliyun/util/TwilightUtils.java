package app.aliyun.util;

/**
 * The twilight state; this library keeps none of its own and answers the default state,
 * which is not night.
 */
public class TwilightUtils {
    public static boolean getTwilightState(boolean update) {
        return false;
    }
}
