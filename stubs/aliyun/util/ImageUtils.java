/*
 * Stand-in for the platform's aliyun.util.ImageUtils, which ships with the device firmware
 * and no registry serves. computeSampleSize does the real work; screenshot stands in for the
 * device's screen capture, which is not rebuilt here.
 */
package aliyun.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtils {
    /**
     * The largest power of two that keeps the decoded image at least width x height.
     */
    public static int computeSampleSize(BitmapFactory.Options opts, int width, int height) {
        int sample = 1;
        if (width <= 0 || height <= 0) {
            return sample;
        }
        while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * No screen to capture here: a blank bitmap of the screen's size.
     */
    public static Bitmap screenshot(int width, int height, int maxLayer) {
        return Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
    }
}
