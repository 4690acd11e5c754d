/*
 * Creates lock-screen bitmap providers by tag name: "Screenshot" and "UserIcon" get their own
 * providers, and any other name gets null. The screenshot provider picks its bitmap on each reset:
 * a cached lock wallpaper when the keyguard is secure, or a capture of the screen's lower layers
 * otherwise. The user-icon provider loads the current user's icon on a background AsyncTask. It
 * reloads when the bitmap is missing or recycled, and stops retrying after a load returns null.
 */
package app.aliyun.v3.lockscreen;

import aliyun.util.ImageUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Log;

import app.aliyun.aml.ObjectFactory;
import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.elements.BitmapProvider;
import app.aliyun.content.res.ThemeResources;
import app.aliyun.graphics.FastBitmapDrawable;

public class LockscreenBitmapProviderFactory extends ObjectFactory.BitmapProviderFactory {

    private static final String LOG_TAG = "LockscreenBitmapProvider";

    public class ScreenshotProvider extends BitmapProvider {

        public static final String TAG_NAME = "Screenshot";

        private static final int TYPE_LAYER_MULTIPLIER = 10000;
        private static final int KEYGUARD_LAYER = 11;

        public ScreenshotProvider(ScreenElementRoot root) {
            super(root);
        }

        @Override
        public void reset() {
            super.reset();
            // Roots that are not a LockScreenRoot count as secure. If the wallpaper cache is null,
            // the bitmap left by super.reset is kept.
            boolean isSecure = !(mRoot instanceof LockScreenRoot)
                    || ((LockScreenRoot) mRoot).isKeyguardSecure();
            if (isSecure) {
                FastBitmapDrawable wallpaperDrawable = ThemeResources
                        .getLockWallpaperCache(mRoot.getContext().mContext);
                if (wallpaperDrawable != null) {
                    mBitmap = wallpaperDrawable.getBitmap();
                }
            } else {
                // Captures only layers below KEYGUARD_LAYER times TYPE_LAYER_MULTIPLIER, that is
                // up to 109999.
                int maxLayer = KEYGUARD_LAYER * TYPE_LAYER_MULTIPLIER - 1;
                mBitmap = ImageUtils.screenshot(mRoot.getScreenWidth(), mRoot.getScreenHeight(),
                        maxLayer);
            }
        }
    }

    public static class UserIconProvider extends BitmapProvider {

        public static final String TAG_NAME = "UserIcon";
        /**
         * Set when a load yields no icon, which stops getBitmap from starting endless reloads.
         */
        private boolean mEmpty;
        private UserInfoTask mLoadTask;

        public UserIconProvider(ScreenElementRoot root) {
            super(root);
        }

        @Override
        public void init(String src) {
            super.init(src);
            loadUserIcon();
        }

        private void loadUserIcon() {
            // At most one load runs at a time; a new one starts only when none exists or the last
            // has finished.
            if (mLoadTask == null || mLoadTask.getStatus() == AsyncTask.Status.FINISHED) {
                mLoadTask = new UserInfoTask();
                mLoadTask.execute();
            }
        }

        @Override
        public Bitmap getBitmap(String src, boolean sync) {
            // Reloads when the bitmap was recycled, or when none is loaded and no load has yet
            // come back empty; until then, the current value (possibly null) is returned.
            if (mBitmap != null && mBitmap.isRecycled() || mBitmap == null && !mEmpty) {
                loadUserIcon();
            }
            return mBitmap;
        }

        @Override
        public void finish() {
            // A pending load is cancelled so it cannot write mBitmap after finish.
            if (mLoadTask != null && mLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
                mLoadTask.cancel(true);
                mLoadTask = null;
            }
            super.finish();
        }

        private class UserInfoTask extends AsyncTask<Void, Void, Bitmap> {

            @Override
            protected Bitmap doInBackground(Void... params) {
                Context context = mRoot.getContext().mContext;
                Bitmap decoded = null;

                try {
                    UserManager um = UserManager.get(context);
                    // Failures, including running out of memory, yield null, which onPostExecute
                    // records as empty.
                    decoded = um.getUserIcon(um.getUserHandle());
                } catch (OutOfMemoryError ex) {
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "Couldn't get user icon", ex);
                }
                return decoded;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                // A null result marks the provider empty; a bitmap triggers a redraw of the root.
                if ((mBitmap = result) == null) {
                    mEmpty = true;
                } else {
                    mRoot.requestUpdate();
                }
                mLoadTask = null;
            }
        }

    }

    @Override
    public BitmapProvider create(ScreenElementRoot root, String name) {
        if (TextUtils.equals(name, ScreenshotProvider.TAG_NAME)) {
            return new ScreenshotProvider(root);
        }

        if (TextUtils.equals(name, UserIconProvider.TAG_NAME)) {
            return new UserIconProvider(root);
        }

        return null;
    }

}
