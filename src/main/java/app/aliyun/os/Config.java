package app.aliyun.os;

import android.os.Build;
import android.util.Log;

/**
 * 
 * @hide
 */
public class Config{
    // True if this is an engineering build.
    private static final boolean IS_ENG_BUILD = "eng".equals(Build.TYPE);

    // True on engineering builds or when the "aliyun.aml" tag is loggable at DEBUG level.
    public static final boolean DEBUG = IS_ENG_BUILD ||
            Log.isLoggable("aliyun.aml", Log.DEBUG);
    
}
