/*
 * Loads a theme's animated icon for an app and serves it as a Drawable. getIconDrawable looks in a
 * time-limited static cache first. Otherwise it builds a ScreenElementRoot from the app's fancy
 * icon folder and wraps it in a FancyIconDrawable. The drawable drives its own animation: on its
 * first draw it registers its RendererController with the global render thread, which then posts
 * invalidations to the main thread until no view holds the drawable.
 */
package app.aliyun.aml.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import app.aliyun.aml.RenderThread;
import app.aliyun.aml.RendererController;
import app.aliyun.aml.ResourceManager;
import app.aliyun.aml.ScreenContext;
import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.content.res.IconCustomizer;

import java.util.HashMap;

/**
 * Icons drawn by a layout: the theme's fancy icon folder of an app ("fancy_icons/<name>/" in the
 * icons archive) loaded as a root and shown through a Drawable of the icon size.
 */
public class AppIconsHelper {
    private static final String LOG_TAG = "AppIconsHelper";

    /**
     * Keyed by package, class and manifest name; an entry older than its cache time is loaded
     * again.
     */
    private static final HashMap<String, CacheEntry> sCache = new HashMap<String, CacheEntry>();

    private AppIconsHelper() {
    }

    public static void clearCache() {
        synchronized (sCache) {
            sCache.clear();
        }
    }

    /**
     * The fancy icon of an app, drawn from the manifest of that name (the loader's default when
     * null); null when the theme has no fancy icon for the app or its layout does not load.
     */
    public static Drawable getIconDrawable(Context c, String packageName, String className,
            String manifestName, int cacheTimeMs) {
        // manifestName is part of the key, so the same app with two manifests is cached twice; a
        // null name becomes "null" in the key.
        String key = packageName + "/" + className + "/" + manifestName;
        long now = SystemClock.elapsedRealtime();
        synchronized (sCache) {
            CacheEntry entry = sCache.get(key);
            // An entry counts as fresh only while it is younger than cacheTimeMs in elapsed real
            // time, so a cacheTimeMs of 0 or less always loads anew. A stale entry is replaced by
            // the next successful load. Every caller within that time gets the same Drawable
            // instance.
            if (entry != null && now - entry.mTime < cacheTimeMs) {
                return entry.mDrawable;
            }
        }
        // The lock is held only for the lookup and the put, so the loading below runs without it.
        String path = IconCustomizer.getFancyIconRelativePath(c, packageName, className);
        if (path == null) {
            return null;
        }
        Drawable d = null;
        try {
            // The Handler on the main looper is where the drawable's controller posts its
            // invalidations.
            ScreenContext context = new ScreenContext(c, new ResourceManager(
                    new FancyIconResourceLoader(path + "/", manifestName)),
                    new Handler(c.getMainLooper()));
            ScreenElementRoot root = new ScreenElementRoot(context);
            if (root.load()) {
                d = new FancyIconDrawable(root);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "cannot load fancy icon " + path, e);
        }
        // Failures and missing layouts are not cached, so each later call tries to load again.
        if (d != null) {
            synchronized (sCache) {
                sCache.put(key, new CacheEntry(d, now));
            }
        }
        return d;
    }

    private static class CacheEntry {
        final Drawable mDrawable;
        final long mTime;

        CacheEntry(Drawable d, long time) {
            mDrawable = d;
            mTime = time;
        }
    }

    /**
     * Draws its root ticked to the current time, the layout's design width fitted to the bounds.
     * Paced by the global render thread as a view is, from its first draw: while it has a
     * Callback, it invalidates itself on the main thread when its root asks for a frame.
     */
    private static class FancyIconDrawable extends Drawable {
        private final ScreenElementRoot mRoot;
        /**
         * Records whether the controller is registered with the render thread. draw sets it on the
         * drawing thread and doRender clears it on the render thread, hence volatile.
         */
        private volatile boolean mPaced;
        private final Runnable mInvalidate = new Runnable() {
            public void run() {
                invalidateSelf();
            }
        };
        private final RendererController mController = new RendererController(null) {
            @Override
            protected void doRender() {
                // Without a Callback no view shows the drawable, so it leaves the render thread
                // rather than posting invalidations nobody uses.
                if (getCallback() == null) {
                    // no host shows it now: paced again from its next draw
                    mPaced = false;
                    RenderThread.globalThread(false).removeController(this);
                } else {
                    // invalidateSelf reaches the host view, so it is posted to the main thread
                    // rather than called on the render thread.
                    mRoot.getContext().getHandler().post(mInvalidate);
                }
            }
        };

        FancyIconDrawable(ScreenElementRoot root) {
            mRoot = root;
            float w = root.getDefaultScreenWidth();
            // The root renders the icon's aspect ratio at the layout's design width; a design
            // width of 720 with a 136 x 136 icon gives 720 x 720.
            root.setupRawSize(w, w * IconCustomizer.sCustomizedIconHeight
                    / IconCustomizer.sCustomizedIconWidth, false);
            mController.requestFramerate(root.getFramerate());
            root.setRenderController(mController);
            root.init();
        }

        @Override
        public void draw(Canvas canvas) {
            if (!mPaced) {
                mPaced = true;
                RenderThread.globalThread(true).addController(mController);
            }
            Rect bounds = getBounds();
            float w = mRoot.getDefaultScreenWidth() * mRoot.getScale();
            // w x h is the root's size in pixels, so the canvas scale maps it onto the bounds; 272
            // x 272 pixels drawn into 136 x 136 bounds scale by 0.5.
            float h = w * IconCustomizer.sCustomizedIconHeight / IconCustomizer.sCustomizedIconWidth;
            // The root is advanced to the current time on every draw, so the frame shown matches
            // the time of that draw.
            mRoot.tick(SystemClock.elapsedRealtime());
            int save = canvas.save();
            canvas.translate(bounds.left, bounds.top);
            canvas.scale(bounds.width() / w, bounds.height() / h);
            mRoot.render(canvas);
            canvas.restoreToCount(save);
        }

        @Override
        public int getIntrinsicWidth() {
            return IconCustomizer.sCustomizedIconWidth;
        }

        @Override
        public int getIntrinsicHeight() {
            return IconCustomizer.sCustomizedIconHeight;
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            // The layout may leave pixels transparent, so the icon is reported as translucent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
