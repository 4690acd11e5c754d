/*
 * Supplies bitmaps to image elements from a source string. The static create method picks one of
 * five built-in providers by tag name, then asks a registered factory, and otherwise falls back to
 * resource images. Resource and async providers keep the last bitmap together with the source it
 * came from. They reload only when the source changes or the bitmap has been recycled.
 * AsyncBitmapProvider loads either on the caller's thread or in an AsyncTask, and a lock-guarded
 * "currently loading" source ensures only the newest request's result is kept before the root is
 * asked to redraw. VirtualScreenProvider yields a bitmap only after init has found its element.
 */
package app.aliyun.aml.elements;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import app.aliyun.aml.Constants;
import app.aliyun.aml.ObjectFactory;
import app.aliyun.aml.ResourceManager;
import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.util.Task;

import java.io.File;
import java.io.InputStream;

public abstract class BitmapProvider {
    private static final String TAG_NAME = "BitmapProvider";
    protected Bitmap mBitmap;
    protected ScreenElementRoot mRoot;

    public BitmapProvider(ScreenElementRoot root) {
        mRoot = root;
    }

    /**
     * Accepts three source forms: "task:" followed by a task id, "package,activity", or a bare
     * package name containing a dot. Results are shared through the resource manager.
     */
    private static class AppIconProvider extends AsyncBitmapProvider {
        public static final String TAG_NAME = "ApplicationIcon";
        private ResourceManager mResourceManager;

        public AppIconProvider(ScreenElementRoot root) {
            super(root);
            mResourceManager = root.getContext().mResourceManager;
        }

        @Override
        public Bitmap loadBitmap(String src) {
            final String LOG_TAG = "BitmapProvider";
            Bitmap bitmap = null;
            // The tag-name prefix keeps icon entries apart from other shared bitmaps stored under
            // the same name.
            final String cachedSrc = TAG_NAME + ":" + src;

            // retrieve shared bitmap
            bitmap = mResourceManager.getBitmap(cachedSrc);
            // A recycled shared bitmap counts as a miss and is loaded again.
            if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap;
            }

            Drawable d = null;

            try {
                Context c = mRoot.getContext().mContext;

                // task:taskId | packageName,activityName | packageName
                if (src.startsWith("task:")) {
                    // substring(5) strips the "task:" prefix, so "task:mail" looks up the task
                    // with id "mail".
                    Task configTask = mRoot.findTask(src.substring(5));
                    if (Task.isValid(configTask)) {
                        final PackageManager pm = c.getPackageManager();
                        final ResolveInfo info = pm.resolveActivity(configTask.getIntent(), 0);
                        if (info != null) {
                            d = info.loadIcon(pm); 
                        }
                    }
                } else {
                    // "com.a.b,com.a.b.Main" splits into two parts and gives an activity icon.
                    // "com.a.b" is one part with a dot and gives the application icon. Three or
                    // more parts, or one part without a dot, leave d null and the method returns
                    // null.
                    String[] as = src.split(",");
                    if (as.length == 2) {
                        d = c.getPackageManager().getActivityIcon(new ComponentName(as[0], as[1]));
                    } else if (as.length < 2 && src.contains(".")) {
                        d = c.getPackageManager().getApplicationIcon(src);
                    }
                }

                if (d != null) {
                    if (d instanceof BitmapDrawable) {
                        bitmap = ((BitmapDrawable)d).getBitmap();
                    } else {
                        // A drawable that is not a BitmapDrawable is drawn into a square ARGB
                        // bitmap of the system app-icon size.
                        int size = c.getResources().getDimensionPixelSize(
                                android.R.dimen.app_icon_size);
                        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        d.setBounds(0, 0, size, size);
                        d.draw(canvas);
                        // Detaches the canvas from the bitmap once drawing is done.
                        canvas.setBitmap(null);
                    }

                    // Only successful loads are cached, so a failed source is tried again on the
                    // next call.
                    mResourceManager.putSharedBitmap(cachedSrc, bitmap);
                }
            } catch (Exception e) {
                // Any exception, such as an unknown package, is only logged, and the method
                // returns whatever bitmap was obtained before the failure, usually null.
                Log.e(LOG_TAG, "invalid src of ApplicationIcon: " + src);
            }

            return bitmap;
        }
    }
    
    /**
     * Turns a local path into a file URI and loads it through the URI path. A null or nonexistent
     * path returns null and leaves the cached state untouched.
     */
    private static class FileSystemProvider extends UriProvider {
        public static final String TAG_NAME = "FileSystem";

        public FileSystemProvider(ScreenElementRoot root) {
            super(root);
        }

        @Override
        public Bitmap getBitmap(String src, boolean sync) {
            if (src != null) {
                File f = new File(src);
                if (f.exists()) {
                    return super.getBitmap(f.toURI().toString(), sync);
                }
            }

            return null;
        }
    }

    /**
     * Names are matched exactly and case-sensitively. A null or unknown name goes to the factory
     * registered under "BitmapProvider". If there is no factory, or it returns null, a
     * ResourceImageProvider is used.
     */
    public static BitmapProvider create(ScreenElementRoot root, String className) {
        if (TextUtils.equals(className, ResourceImageProvider.TAG_NAME)) {
            return new ResourceImageProvider(root);
        } else if (TextUtils.equals(className, VirtualScreenProvider.TAG_NAME)) {
            return new VirtualScreenProvider(root);
        } else if (TextUtils.equals(className, AppIconProvider.TAG_NAME)) {
            return new AppIconProvider(root);
        } else if (TextUtils.equals(className, UriProvider.TAG_NAME)) {
            return new UriProvider(root);
        } else if (TextUtils.equals(className, FileSystemProvider.TAG_NAME)) {
            return new FileSystemProvider(root);
        } else {
            ObjectFactory.BitmapProviderFactory f = (ObjectFactory.BitmapProviderFactory) root.getContext()
                    .getObjectFactory(TAG_NAME);

            if (f != null) {
                BitmapProvider provider = f.create(root, className);
                if (provider != null) {
                    return provider;
                }
            }

            return new ResourceImageProvider(root);
        }
    }

    public void finish() {
        // release the bitmap of this element
        mBitmap = null;
    }

    /**
     * The base version ignores src and sync and returns whatever mBitmap holds.
     */
    public Bitmap getBitmap(String src, boolean sync) {
        return mBitmap;
    }
    
    public void init(String defaultSrc) {
        reset();
    }

    public void reset() {
    }

    /**
     * mCachedBitmapSrc is the source that mBitmap was loaded from, and mCurLoadingBitmapSrc is the
     * source of the task in flight. mLock guards the handoff between the caller and the background
     * thread.
     */
    private static abstract class AsyncBitmapProvider extends BitmapProvider {
        private Object mLock = new Object();
        private String mCachedBitmapSrc;
        private LoaderAsyncTask mTask;
        private String mCurLoadingBitmapSrc;

        public AsyncBitmapProvider(ScreenElementRoot root) {
            super(root);
        }

        @Override
        public void finish() {
            super.finish();

            mCachedBitmapSrc = null;
            mCurLoadingBitmapSrc = null;
            mBitmap = null;
        }

        @Override
        public Bitmap getBitmap(final String src, boolean sync) {
            // A null or empty source returns null without clearing the held bitmap.
            if (TextUtils.isEmpty(src)) {
                return null;
            }

            // Reloads only when the held bitmap was recycled or was loaded from a different
            // source. Otherwise the cached bitmap is returned as is.
            if ((mBitmap != null && mBitmap.isRecycled())
                    || !TextUtils.equals(mCachedBitmapSrc, src)) {
                if (sync) {
                    mBitmap = loadBitmap(src);
                    mCachedBitmapSrc = src;
                } else {
                    // A running task is cancelled only when it loads a different source; a task
                    // for the same source keeps running. Even an interrupted task is filtered by
                    // the source check in doInBackground.
                    if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED &&
                            !TextUtils.equals(mCurLoadingBitmapSrc, src)) {
                        mTask.cancel(true);
                    }

                    synchronized (mLock) {
                        // A repeated async request for a source that is already loading starts no
                        // second task.
                        if (!TextUtils.equals(mCurLoadingBitmapSrc, src)) {
                            mCurLoadingBitmapSrc = src;
                            mTask = new LoaderAsyncTask();
                            mTask.execute(src);

                            if (Constants.DEBUG) {
                                Log.i("BitmapProvider", "load image async: " + src);
                            }
                        }
                    }
                }
            }

            // In async mode this is still the previous bitmap, possibly from an older source,
            // until the task stores its result and requestUpdate triggers a redraw.
            return mBitmap;
        }

        public abstract Bitmap loadBitmap(String src);

        private class LoaderAsyncTask extends AsyncTask<String, Void, Bitmap> {
            @Override
            protected Bitmap doInBackground(String... args) {
                String src = args[0];

                Bitmap bitmap = loadBitmap(src);

                synchronized (mLock) {
                    // ensure this is the result we wanted to load
                    if (TextUtils.equals(src, mCurLoadingBitmapSrc)) {
                        mBitmap = bitmap;
                        mCachedBitmapSrc = mCurLoadingBitmapSrc;
                        mRoot.requestUpdate();
                        // Clearing this marks that no load is in flight. Later calls with the same
                        // source then match mCachedBitmapSrc and return the cached bitmap.
                        mCurLoadingBitmapSrc = null;
                    }
                }

                return bitmap;
            }
        }
    }

    /**
     * Looks bitmaps up by name in the resource manager. The methods are synchronized so that the
     * name and the bitmap are updated together.
     */
    private static class ResourceImageProvider extends BitmapProvider {
        public static final String TAG_NAME = "ResourceImage";
        private String mCachedBitmapName;

        public ResourceImageProvider(ScreenElementRoot root) {
            super(root);
        }

        @Override
        public synchronized Bitmap getBitmap(String src, boolean sync) {
            if ((mBitmap != null && mBitmap.isRecycled())
                    || !TextUtils.equals(mCachedBitmapName, src)) {
                mCachedBitmapName = src;
                mBitmap = mRoot.getContext().mResourceManager.getBitmap(src);
            }

            return mBitmap;
        }

        @Override
        public synchronized void finish() {
            super.finish();
            mCachedBitmapName = null;
        }
    }

    private static class VirtualScreenProvider extends BitmapProvider {
        private VirtualScreen mVirtualScreen;
        public static final String TAG_NAME = "VirtualScreen";

        public VirtualScreenProvider(ScreenElementRoot root) {
            super(root);
        }

        /**
         * The source is ignored, and the virtual screen's current bitmap is fetched on every call.
         */
        @Override
        public Bitmap getBitmap(String src, boolean sync) {
            return mVirtualScreen != null ? mVirtualScreen.getBitmap() : null;
        }

        @Override
        public void init(String defaultSrc) {
            super.init(defaultSrc);

            // defaultSrc names the element to draw from. If it is not a VirtualScreen,
            // mVirtualScreen keeps its earlier value, which starts as null.
            final ScreenElement se = mRoot.findElement(defaultSrc);
            if (se instanceof VirtualScreen) {
                mVirtualScreen = (VirtualScreen) se;
            }
        }
    }

    private static class UriProvider extends AsyncBitmapProvider {
        public static final String TAG_NAME = "Uri";

        public UriProvider(ScreenElementRoot root) {
            super(root);
        }

        /**
         * The content resolver opens the URI, including the file URIs built by FileSystemProvider.
         * Catching Throwable also covers out-of-memory errors while decoding. The stream is closed
         * in every case, and failures return null.
         */
        @Override
        public Bitmap loadBitmap(String src) {
            InputStream is = null;
            final String LOG_TAG = "BitmapProvider";

            try {
                Uri uri = Uri.parse(src);
                is = mRoot.getContext().mContext.getContentResolver().openInputStream(uri);
                return BitmapFactory.decodeStream(is);
            } catch (Throwable e) {
                Log.e(LOG_TAG, "read from " + src + " error");
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }

            return null;
        }
    }
}
