/*
 * Supplies a bitmap provider that turns a source string into an application icon. A source can be
 * "task:" plus a task name resolved through the root, a "package,class" pair naming an activity,
 * or a bare package name. The bitmap is kept in the context's shared bitmap cache. init loads the
 * icon once, and getBitmap reloads it whenever the requested source changes or the held bitmap has
 * been recycled.
 */
package app.aliyun.v3.gadget;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.elements.BitmapProvider;
import app.aliyun.aml.util.Task;

public class AppIconProvider extends BitmapProvider {
    public static final String TAG_NAME = "ApplicationIcon";
    public static final String LOG_TAG = TAG_NAME;
    
    private String mLastSrc;

    public AppIconProvider(ScreenElementRoot root) {
        super(root);
    }

    @Override
    public void init(String src) {
        super.init(src);
        mBitmap = getIcon(src);
    }

    /**
     * Reuses the shared bitmap cached under "ApplicationIcon" plus src while it is not recycled;
     * otherwise it resolves a drawable and caches the new bitmap under that key. A null src
     * returns null, and exceptions are only logged before the method returns whatever bitmap
     * holds.
     */
    private Bitmap getIcon(String src) {
        Bitmap bitmap = null;
        if (src == null) return bitmap;
        String cacheKey = LOG_TAG + src;
        bitmap = mRoot.getContext().mResourceManager.getSharedBitmap(cacheKey);
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }
        try {
            Log.e(LOG_TAG, "get " + TAG_NAME + ": " + src);
            Drawable drawable = null;
            Context ctx = mRoot.getContext().mContext;
            // configuration
            if (src.startsWith("task:")) {
                Task t = mRoot.findTask(src.substring(5));
                if (Task.isValid(t)) {
                    PackageManager pm = ctx.getPackageManager();
                    ResolveInfo info = pm.resolveActivity(t.getIntent(), 0);
                    if (info != null) {
                        drawable = info.loadIcon(pm);
                    }
                }
            } else {
                // For example "pkg,pkg.MainActivity" gives two parts and loads that activity's
                // icon. A string with no comma but a dot is taken as a package name, and three or
                // more parts load nothing.
                String[] comp = src.split(",");
                if (comp.length == 2) {
                    ComponentName cn = new ComponentName(comp[0], comp[1]);
                    drawable = ctx.getPackageManager()
                            .getActivityIcon(cn);
                } else if (comp.length < 2 && src.contains(".")) {
                    // TODO who do provide app name without class name?
                    drawable = ctx.getPackageManager().getApplicationIcon(src);
                }
            }
            if (drawable != null) {
                if (drawable instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable) drawable).getBitmap();
                } else {
                    int size = ctx.getResources().getDimensionPixelSize(
                            android.R.dimen.app_icon_size);
                    bitmap = Bitmap.createBitmap(size, size,
                            Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(bitmap);
                    drawable.setBounds(0, 0, size, size);
                    drawable.draw(c);
                    c.setBitmap(null);
                }
                mRoot.getContext().mResourceManager.putSharedBitmap(cacheKey, bitmap);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "invalid src of " + TAG_NAME + ": " + src);
        }
        return bitmap;
    }

    @Override
    public Bitmap getBitmap(String currentImage, boolean sync) {
        if (TextUtils.isEmpty(currentImage)) return null;
        // mLastSrc is still unset after init, so the first call always goes through getIcon, which
        // normally returns the bitmap that init cached.
        if (mBitmap != null && mBitmap.isRecycled() || !currentImage.equals(mLastSrc)) {
            mBitmap = getIcon(currentImage);
            mLastSrc = currentImage;
        }
        return mBitmap;
    }
}
