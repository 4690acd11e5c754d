/*
 * Serves resource streams from the system theme's icon storage. Each requested file path is joined
 * to a fixed base path, and the lookup is delegated to ThemeResources.getSystem().
 */
package app.aliyun.aml.util;

import app.aliyun.aml.ResourceLoader;
import app.aliyun.content.res.ThemeResources;

import java.io.InputStream;

/**
 * FancyIconResourceLoader is an implementation of ResourceLoader which is used to load icons resources from system Theming framework.<br>
 */
public class FancyIconResourceLoader extends ResourceLoader {
	private String mRelatviePathBaseIcons;

    /**
     * The manifest name is overridden only when one is given. A null keeps the inherited default.
     */
    public FancyIconResourceLoader(String pathBaseThemeIcons, String manifestName) {
    	this(pathBaseThemeIcons);
        if (manifestName != null) {
            this.mManifestName = manifestName;
        }
    }

    public FancyIconResourceLoader(String pathBaseThemeIcons) {
    	mRelatviePathBaseIcons = pathBaseThemeIcons;
    }

    @Override
    protected InputStream getInputStream(String filePath, long sizes[]) {
        // The paths are joined with no separator, so the base "icons" plus "a.png" looks up
        // "iconsa.png". The sizes array is passed through unchanged.
        return ThemeResources.getSystem().getRawIconStream(mRelatviePathBaseIcons + filePath, sizes);
    }

    @Override
    protected boolean resourceExists(String filePath) {
        return ThemeResources.getSystem().hasRawIconPath(mRelatviePathBaseIcons + filePath);
    }

    @Override
    public String toString() {
        return mRelatviePathBaseIcons;
    }
}
