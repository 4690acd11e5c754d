/*
 * Resolves a resource path to a stream by trying locale folders before the plain path; subclasses
 * decide whether a path exists and how to open it. Without a locale from setLocal, only the plain
 * path is tried.
 */
package app.aliyun.aml;

import java.io.InputStream;
import java.util.Locale;

/**
 * Where a layout's files come from: the manifest's name and the files by path, looked up for
 * the locale first ("zh_CN/a.png", then "zh/a.png", then "a.png").
 */
public abstract class ResourceLoader {
    protected String mManifestName = "manifest.xml";
    private Locale mLocale;

    public ResourceLoader setLocal(Locale locale) {
        mLocale = locale;
        return this;
    }

    public String getManifestName() {
        return mManifestName;
    }

    protected abstract InputStream getInputStream(String path, long[] sizes);

    protected abstract boolean resourceExists(String path);

    /**
     * The stream of the locale's version of a file, or of the file itself; null when neither
     * exists.
     */
    public InputStream getLocalizedInputStream(String path, long[] sizes) {
        if (mLocale != null) {
            // For zh_CN these are "zh_CN/a.png" and "zh/a.png". Each one is checked with
            // resourceExists before it is opened, so a missing localized file falls through to the
            // next candidate.
            String[] candidates = {mLocale.toString() + "/" + path, mLocale.getLanguage() + "/" + path};
            for (String candidate : candidates) {
                if (resourceExists(candidate)) {
                    return getInputStream(candidate, sizes);
                }
            }
        }
        return getInputStream(path, sizes);
    }
}
