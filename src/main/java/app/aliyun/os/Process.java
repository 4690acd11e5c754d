package app.aliyun.os;

import android.app.ActivityThread;

/**
 * Facts about the process this library runs in.
 */
public class Process {
    /**
     * True when this process runs as the system uid.
     */
    public static final boolean IS_SYSTEM = android.os.Process.myUid() == android.os.Process.SYSTEM_UID;

    /**
     * The package name of this process's application, or null before it has one.
     */
    public static final String PACKAGE_NAME = ActivityThread.currentPackageName();
}
