package app.aliyun.util;

import android.content.Context;

public class Utils {
    /**
     * The id of a resource by type and name, looked up in the calling app's package and, when it
     * has none, in this library's own resources; 0 when neither has it.
     */
    public static int getFallbackResId(Context context, String resType, String resName) {
        int id = context.getResources().getIdentifier(resName, resType, context.getPackageName());
        if (id == 0) {
            id = context.getResources().getIdentifier(resName, resType, "app.aliyun");
        }
        return id;
    }
}
