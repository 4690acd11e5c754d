/*
 * Shows a loaded gadget root and lets its rendering sleep while nothing is being drawn. Each
 * render request posts a 100 ms timeout and an invalidate. A draw cancels the timeout and wakes
 * the view, while a timeout that fires puts the view to sleep through the parent's onPause.
 * Separately, onPause/onResume mark an outside pause and pauseRender/resumeRender mark a stop, and
 * both block doRender and doResume. An update_interval attribute above 100 ms adds a periodic
 * redraw while the view is awake.
 */
package app.aliyun.v3.gadget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import app.aliyun.aml.AdvancedView;
import app.aliyun.aml.RenderThread;
import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.v3.Config;

import java.lang.ref.WeakReference;

/**
 * GadgetView renders a gadget and puts its rendering to sleep when no draw
 * follows a render request in time; it wakes up again on the next draw.
 */
public class GadgetView extends AdvancedView {

    private static final int RENDER_TIMEOUT = 100;
    private static final String ATTR_UPDATE_INTERVAL = "update_interval";
    private static final String LOG_TAG = "GadgetView";
    private static final boolean DBG = Config.DEBUG;

    /**
     * -1 means no periodic update. Values of 100 ms or less also leave the update runnable
     * unposted.
     */
    private int mUpdateInterval = -1;

    private Object mPauseLock = new Object();
    /**
     * Starts true, so the first draw wakes the view through doResume.
     */
    private boolean mSleeped = true;
    private boolean mPaused; // paused by outside
    private boolean mStoped; // stoped by outside

    private GadgetInfo mInfo;

    private WeakReference<View.OnClickListener> mOnClickListener;
    private boolean mHasLongClickListener;
    private Runnable mLongClickRunnable;
    private String mFileName;

    public GadgetView(Context context, ScreenElementRoot root, GadgetInfo info) {
        super(context, root);
        init(info);
    }

    public GadgetView(Context context, ScreenElementRoot root,
            RenderThread thread, GadgetInfo info) {
        super(context, root, thread);
        init(info);
    }

    public GadgetInfo getGadgetInfo() {
        return mInfo;
    }

    /**
     * A missing or non-numeric update_interval attribute only logs a warning and leaves the
     * interval at -1.
     */
    private void init(GadgetInfo info) {
        mInfo = info;
        mFileName = info.path;
        // check gadget update interval
        try {
            mUpdateInterval = Integer.parseInt(getRoot().getRawAttr(
                    ATTR_UPDATE_INTERVAL));
        } catch (Exception e) {
            Log.w(LOG_TAG, "parse update interval error");
        }
    }
    
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getActionMasked()) {
        // When a long-click listener is set, a press schedules performLongClick after the system
        // long-press timeout. A release or cancel before then removes it.
        case MotionEvent.ACTION_DOWN:
            if (mHasLongClickListener) {
                if (mLongClickRunnable == null) {
                    mLongClickRunnable = new Runnable() {
                        @Override
                        public void run() {
                            performLongClick();
                        }
                    };
                }
                postDelayed(mLongClickRunnable, ViewConfiguration
                        .getLongPressTimeout());
            }
            break;
        // The click listener runs on every release, even after a long click has fired.
        case MotionEvent.ACTION_UP:
            if (mLongClickRunnable != null) {
                removeCallbacks(mLongClickRunnable);
            }
            if (mOnClickListener != null) {
                View.OnClickListener listener = mOnClickListener.get();
                if (listener != null) {
                    listener.onClick(this);
                }
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            if (mLongClickRunnable != null) {
                removeCallbacks(mLongClickRunnable);
            }
            break;
        default:
            break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        super.setOnClickListener(l);
        // Only a weak reference is kept for this dispatch, so a listener that has been collected
        // is simply not called.
        mOnClickListener = l == null ? null : new WeakReference<View.OnClickListener>(l);
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener l) {
        super.setOnLongClickListener(l);
        mHasLongClickListener = l != null;
    }

    @Deprecated
    public static synchronized void resumeAll() {
    }

    @Deprecated
    public static synchronized void pauseAll() {
    }

    private void logd(CharSequence info) {
        Log.d(LOG_TAG, info + "  [" + toString() + "]");
    }

    private void doPause() {
        // The flag is rechecked under mPauseLock so that only one caller flips it and calls
        // super.onPause. A stopped view is left as it is.
        if (mStoped || mSleeped) {
            return;
        }
        synchronized (mPauseLock) {
            if (!mSleeped) {
                if (DBG) {
                    logd("doPause: ");
                }
                mSleeped = true;
                super.onPause();
            }
        }
        if (mUpdateInterval > RENDER_TIMEOUT) {
            removeCallbacks(mUpdateRunnable);
        }
    }

    private void doResume() {
        if (mStoped) {
            return;
        }
        if (!mSleeped || mPaused) {
            // already resumed or paused by outside scope
            return;
        }
        synchronized (mPauseLock) {
            if (mSleeped && !mPaused) {
                if (DBG) {
                    logd("doResume: ");
                }
                mSleeped = false;
                super.onResume();
            }
        }
        // With update_interval 1000, waking schedules a redraw one second later. The runnable
        // keeps rescheduling itself until the view sleeps or is detached.
        if (mUpdateInterval > RENDER_TIMEOUT) {
            removeCallbacks(mUpdateRunnable);
            postDelayed(mUpdateRunnable, mUpdateInterval);
        }
    }

    @Override
    public void doRender() {
        if (DBG) {
            logd("doRender: ");
        }
        // Each request replaces the previous timeout, so the view sleeps only if 100 ms pass after
        // the latest request with no onDraw.
        removeCallbacks(mRenderTimeout);
        if (mStoped || mPaused) {
            // stopped or paused by outside: no render
            return;
        }
        postDelayed(mRenderTimeout, RENDER_TIMEOUT);
        postInvalidate();
    }

    @Override
    public void onPause() {
        if (mStoped) {
            return;
        }
        mPaused = true;
        removeCallbacks(mRenderTimeout);
        super.onPause();
    }

    @Override
    public void onResume() {
        if (mStoped) {
            return;
        }
        mPaused = false;
        super.onResume();
        postInvalidate();
    }

    public void pauseRender() {
        mStoped = true;
        removeCallbacks(mRenderTimeout);
    }

    public void resumeRender() {
        mStoped = false;
        postInvalidate();
    }

    private Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (DBG) {
                logd("updateInterval: " + mUpdateInterval);
            }
            removeCallbacks(mUpdateRunnable);
            postDelayed(mUpdateRunnable, mUpdateInterval);
            GadgetView.this.postInvalidate();
        }
    };

    private Runnable mRenderTimeout = new Runnable() {
        @Override
        public void run() {
            // The invalidate after sleeping lets the next draw, if one comes, wake the view again.
            GadgetView.this.doPause();
            GadgetView.this.postInvalidate();
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        removeCallbacks(mRenderTimeout);
        doResume();
        super.onDraw(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(mRenderTimeout);
        removeCallbacks(mUpdateRunnable);
        doPause();
        if (DBG) {
            logd("detachedFromWindow");
        }
    }

    @Override
    public void cleanUp(boolean force) {
        super.cleanUp(force);
        mOnClickListener = null;
    }

    @Override
    protected void finalize() throws Throwable {
        cleanUp();
        super.finalize();
    }

    @Override
    public String toString() {
        // Identifies the view by its gadget path in debug logs.
        return mFileName == null ? super.toString() : mFileName;
    }

}
