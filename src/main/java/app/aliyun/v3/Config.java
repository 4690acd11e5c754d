package app.aliyun.v3;

import android.os.Build;

public class Config {
	// Note: eng build will set debug flag automatically
	private static final boolean IS_ENG_BUILD = "eng".equals(Build.TYPE);

	/**
	 * Debug logging follows the build type. It is true only on eng builds.
	 */
	public static final boolean DEBUG = IS_ENG_BUILD;
}
