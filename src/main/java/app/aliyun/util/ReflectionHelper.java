package app.aliyun.util;

import android.system.ErrnoException;
import android.system.Os;

public class ReflectionHelper {
    /**
     * The change stamp (last modification, in seconds) of a file, from the platform's stat call.
     */
    public static long statForLibcore(String path) throws ErrnoException {
        return Os.stat(path).st_mtime;
    }

    public static boolean isInstanceErrnoException(Throwable t) {
        return t instanceof ErrnoException;
    }
}
