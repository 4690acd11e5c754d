/*
 * Hosts the lock screen's rendered element tree as a focusable, touch-driven view. Both
 * constructors bind the view to a LockScreenRoot and register it as that root's UI command
 * listener. Touch events are inspected here, with drags keeping the device awake, and then every
 * event is passed on to the parent class's onTouchEvent. The root held in mRoot is shared by the
 * wakelock pokes and by rebindRoot, which reattaches it to the view's render controller.
 */
package app.aliyun.v3.lockscreen;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import app.aliyun.aml.Constants;
import app.aliyun.aml.RenderThread;
import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.v3.widget.FancyScaleView;

public class FancyLockScreenView extends FancyScaleView implements ScreenElementRoot.OnUICommandListener {

    private static final String LOG_TAG = "FancyLockScreenView";
    /**
     * Compared against a squared distance, so 25 means a move of more than 5 pixels; for example
     * dx=3, dy=4 gives exactly 25 and does not count.
     */
    private static final int MOVING_THRESHOLD = 25;

    protected LockScreenRoot mRoot;

    private static final boolean ENABLE_TRIPLE_TOUCH_UNLOCK = false;
    private static final int PINCH_THRESHOLD = (int)(Constants.DENSITY * 50);
    private static final int MAX_TOUCH_POINT = 3;
    private float mOldDest;
    private int mPointCount;
    private boolean mTripleTouchUnlock;
    /**
     * Uptime in milliseconds of the last wakelock poke; starting at 0 lets the first qualifying
     * move poke immediately.
     */
    private long mLastTouchTime = 0;
    /**
     * Anchor point for the move check, set on ACTION_DOWN and again after each poke.
     */
    private float mPreX = 0;
    private float mPreY = 0;

    private GestureLibrary mGestureLibrary;
    private GestureOverlayView mGestureOverlayView;
    private static final boolean ENABLE_GESTURE_UNLOCK = false;

    public FancyLockScreenView(Context context, LockScreenRoot root) {
        super(context, root);
        initInner(root);
    }

    public FancyLockScreenView(Context context, LockScreenRoot root, RenderThread thread) {
        super(context, root, thread);
        initInner(root);
    }

    /**
     * Shared by both constructors so the root binding and focus setup are identical whichever one
     * is used.
     */
    private void initInner(LockScreenRoot root) {
        setFocusable(true);
        setFocusableInTouchMode(true);
        mRoot = root;
        root.setOnUICommandListener(this);
        Log.d(LOG_TAG, "init");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Euclidean distance between pointer 0 and pointer 1, so the event must carry at least two
     * pointers.
     */
    private float getPointDest(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        float dest = (float)Math.sqrt(x * x + y * y);
        return dest;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mPreX = ev.getX();
                mPreY = ev.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                // poke the wakelock at most once per second, and only after a noticeable move
                if (SystemClock.elapsedRealtime() - mLastTouchTime >= 1000) {
                    float x= ev.getX();
                    float y = ev.getY();
                    // Squared distance, which avoids a square root and pairs with the squared
                    // MOVING_THRESHOLD.
                    float distance = (x - mPreX) * (x - mPreX) + (y - mPreY)
                            * (y - mPreY);
                    if (distance > MOVING_THRESHOLD) {
                        mRoot.pokeWakelock();
                        // Time and anchor reset only when a poke happens, so slow drift
                        // accumulates against the old anchor until it passes the threshold.
                        mLastTouchTime = SystemClock.elapsedRealtime();
                        mPreX = x;
                        mPreY = y;
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // A cancel or outside event below mMarginTop is rewritten as ACTION_UP so the
                // parent handles it as a release; above that line it passes through unchanged.
                if (ev.getY() > mMarginTop) {
                    ev.setAction(MotionEvent.ACTION_UP);
                }
                break;

            default:
                break;

        }

        return super.onTouchEvent(ev);
    }

    /**
     * Reads the top activity of the most recent running task and matches its package against one
     * fixed name; any failure, such as an empty task list, is logged and yields false.
     */
    private boolean isHomeShellOnTop() {
        ActivityManager am = (ActivityManager)getContext().getSystemService(Context.ACTIVITY_SERVICE);
        try {
            ActivityManager.RunningTaskInfo info = am.getRunningTasks(1).get(0);
            String packageName = info.topActivity.getPackageName();
            if ("com.aliyun.homeshell".equals(packageName)) {
                return true;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "isHomeShellOnTop", e);
        }
        return false;
    }

    private void unlocked(Intent intent) {
        ((LockScreenRoot)getRoot()).unlocked(intent, 0);
    }

    /**
     * Returning false lets the framework apply view alpha without an offscreen layer.
     */
    public boolean hasOverlappingRendering() {
        return false;
    }

    public void rebindRoot() {
        mRoot.setRenderController(mRendererController);
    }

    @Override
    public void setSystemUiVisibility(int visibility, boolean on) {
        int newVis = getSystemUiVisibility();
        if (on) {
            newVis = newVis & ~visibility;
        } else {
            newVis = newVis | visibility;
        }
        setSystemUiVisibility(newVis);
    }
}
