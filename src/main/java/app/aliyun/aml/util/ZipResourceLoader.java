package app.aliyun.aml.util;

import android.util.Log;

import app.aliyun.aml.ResourceLoader;
import app.aliyun.content.res.ZipFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * Loads a layout's files from the entries of a zip archive, under an inner folder if one is
 * given. The archive is opened again when its file has changed.
 */
public class ZipResourceLoader extends ResourceLoader {
    private static final String LOG_TAG = "ZipResourceLoader";

    private final String mZipPath;
    private final String mInnerPath;
    private ZipFile mZipFile;

    public ZipResourceLoader(String zipPath) {
        this(zipPath, null, null);
    }

    public ZipResourceLoader(String zipPath, String innerPath, String manifestName) {
        mZipPath = zipPath;
        mInnerPath = innerPath == null ? "" : innerPath;
        if (manifestName != null) {
            mManifestName = manifestName;
        }
    }

    private synchronized ZipEntry getEntry(String path) {
        try {
            if (mZipFile == null || mZipFile.isDirty()) {
                if (mZipFile != null) {
                    mZipFile.close();
                }
                mZipFile = new ZipFile(mZipPath);
            }
            return mZipFile.getEntry(mInnerPath + path);
        } catch (IOException e) {
            Log.e(LOG_TAG, "cannot open " + mZipPath, e);
            mZipFile = null;
            return null;
        }
    }

    @Override
    protected synchronized InputStream getInputStream(String path, long[] sizes) {
        ZipEntry entry = getEntry(path);
        if (entry == null) {
            return null;
        }
        try {
            if (sizes != null && sizes.length > 0) {
                sizes[0] = entry.getSize();
            }
            return mZipFile.getInputStream(entry);
        } catch (IOException e) {
            Log.e(LOG_TAG, "cannot read " + path, e);
            return null;
        }
    }

    @Override
    protected boolean resourceExists(String path) {
        return getEntry(path) != null;
    }

    @Override
    public String toString() {
        return mZipPath + "/" + mInnerPath;
    }
}
