package app.aliyun.aml.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import app.aliyun.aml.ResourceLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * AssetsResourceLoader is an implementation of ResourceLoader which is used to load animations resources from assets in other 3rd-party applications.<br>
 * The package name and the context must be given. Otherwise, IllegalArgumentException occurs.
 */
public class AssetsResourceLoader extends ResourceLoader {
    private static final String LOG_TAG = "AssetsResourceLoader";

    private Context mContext;
    private AssetManager mAssetManager;
    private String mPkgName;
    private String mExteriorPath;
    private String mInnerPath;
    private String mPrefixPath;

    /**
     *
     * @param context Your Android Context.
     * @param pkgName The other 3rd-party application's package name which animations resource belongs to.
     * @param exteriorPath The exterior path of animations resource. "gadgets/" is the default.
     * @param innerPath The inner path of animations resource. An empty path is the default.
     * @param manifestName The manifest name of animations resource. Null keeps the default.
     * @throws IllegalArgumentException
     */
    public AssetsResourceLoader(Context context, String pkgName, String exteriorPath, String innerPath, String manifestName) {
        if (TextUtils.isEmpty(pkgName) || context == null) {
            throw new IllegalArgumentException("empty Assets path");
        } else {
            mPkgName = pkgName;
            try {
                // CONTEXT_IGNORE_SECURITY lets this context load another package's resources. A
                // package that is not installed surfaces as an IllegalArgumentException, not as a
                // checked exception.
                mContext = context.createPackageContext(pkgName, Context.CONTEXT_IGNORE_SECURITY);
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalArgumentException("don't find this app");
            }
            if (manifestName != null) {
                this.mManifestName = manifestName;
            }
            // Paths are joined by plain concatenation, so a non-null exteriorPath or innerPath
            // must end with its own separator. For example, "gadgets/" + "clock/" + "a.png" opens
            // "gadgets/clock/a.png".
            mExteriorPath = (exteriorPath == null)? "gadgets/" : exteriorPath;
            mInnerPath = (innerPath == null)? "" : innerPath;
            mPrefixPath = mExteriorPath + mInnerPath;

            mAssetManager = mContext.getResources().getAssets();
        }
    }

    /**
     *
     * @param context Your Android Context.
     * @param pkgName The other 3rd-party application's package name which animations resource belongs to.
     * @param innerPath The inner path of animations resource. An empty path is the default.
     * @param manifestName The manifest name of animations resource. Null keeps the default.
     * @throws IllegalArgumentException
     */
    public AssetsResourceLoader(Context context, String pkgName, String innerPath, String manifestName) {
        this(context, pkgName, null, innerPath, manifestName);
    }

    @Override
    protected void finalize() throws Throwable{
        // Releases the package context's asset manager when this loader is collected.
        if (mAssetManager != null) {
            mAssetManager.close();
        }

        super.finalize();
    }

    /**
     * Returns null when the path is null or the asset cannot be opened. Only sizes[0] is written:
     * it gets the byte count available() reports, or 0 if that call fails.
     */
    @Override
    protected InputStream getInputStream(String path, long sizes[]) {
        InputStream rst = null;
        if (mAssetManager != null && path != null) {
            try {
                rst = mAssetManager.open(mPrefixPath + path);

                if (rst != null && sizes != null) {
                    try {
                        sizes[0] = rst.available();
                    } catch (IOException ex) {
                        sizes[0] = 0;
                        Log.e(LOG_TAG, "the size of file from " + mPkgName + " may be wrong");
                    }
                }
            } catch (IOException ex) {
                if (rst != null) {
                    try {
                        rst.close();
                    } catch (IOException e) {
                    }
                    rst = null;
                }
                Log.e(LOG_TAG, "fail to init file from " + mPkgName);
            }
        }

        return rst;
    }

    /**
     * A resource counts as existing when the asset opens. The stream is closed straight away in
     * every case.
     */
    @Override
    protected boolean resourceExists(String path) {
        boolean ret = false;
        if (mAssetManager != null && path != null) {
            InputStream stream = null;
            try {
                stream = mAssetManager.open(mPrefixPath + path);
                ret = (stream != null)? true : false;
            } catch (IOException ex) {
                ret = false;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                    stream = null;
                }
            }
        }

        return ret;
    }

    /**
     * With pkgName "p" and default paths this gives "p/assets/gadgets/", since File.separator is
     * "/" on Android.
     */
    @Override
    public String toString() {
        return mPkgName + File.separator + "assets/" + mPrefixPath;
    }
}
