/*
 * Hosts a ScreenElementRoot in the Android view system. The constructor joins the root to a
 * RendererController and initialises it, then hands the controller to a RenderThread. The thread
 * calls doRender when a frame is due, which invalidates the view, and onDraw then ticks and
 * renders the root. Touches reach the root and request a new frame. Window visibility drives
 * onPause and onResume, and cleanUp takes the controller off the thread and finishes the root,
 * after which drawing and touch handling stop.
 */
package app.aliyun.aml;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * A view that shows a root: it is measured from the root's size, ticks and draws the root on each
 * draw, passes touches to the root, and is paced by a render thread.
 */
public class AdvancedView extends View {
    protected static final boolean DEBUG = Constants.DEBUG;

    protected RendererController mRendererController;
    private final ScreenElementRoot mRoot;
    private final RenderThread mThread;
    private boolean mIgnoreVisibilityChange;
    private boolean mPaused;
    private boolean mResumed;
    private boolean mCleanedUp;

    public AdvancedView(Context c, ScreenElementRoot root) {
        this(c, root, RenderThread.globalThread(true));
    }

    public AdvancedView(Context c, ScreenElementRoot root, RenderThread thread) {
        super(c);
        mRoot = root;
        mThread = thread;
        // The context is told whether the thread is the shared one before the root is initialised.
        root.getContext().mGlobalThread = RenderThread.isGlobal(thread);
        mRendererController = new RendererController(this);
        mRendererController.requestFramerate(root.mFrameRate);
        // The controller is given to the root before init(), so update requests made during init
        // reach it. The thread is added last, so no frame is asked for before the root is ready.
        root.setRenderController(mRendererController);
        root.init();
        thread.addController(mRendererController);
    }

    public ScreenElementRoot getRoot() {
        return mRoot;
    }

    /**
     * Puts the size of the view, in the layout's units, into view_width and view_height.
     */
    protected void updateViewSize(double w, double h) {
        // Other parts of the layout can read these variables; the update request makes the new
        // values take effect on the next frame.
        mRoot.getContext().mVariables.putNum("view_width", w);
        mRoot.getContext().mVariables.putNum("view_height", h);
        mRoot.requestUpdate();
    }

    public void setIgnoreVisibilityChange(boolean b) {
        mIgnoreVisibilityChange = b;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // When visibility changes are ignored, the owner must call onPause and onResume itself.
        if (!mIgnoreVisibilityChange) {
            if (visibility == View.VISIBLE) {
                onResume();
            } else {
                onPause();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The root's raw size is scaled to pixels. For example, 720 by 1280 at a scale of 1.5
        // gives 1080 by 1920, which resolveSize then fits to the parent's measure specs.
        float scale = mRoot.getScale();
        setMeasuredDimension(
                resolveSize(Math.round(mRoot.getRawWidth() * scale), widthMeasureSpec),
                resolveSize(Math.round(mRoot.getRawHeight() * scale), heightMeasureSpec));
    }

    /**
     * Asks for a draw; the render thread calls it when a frame is due.
     */
    public void doRender() {
        // postInvalidate can be called off the UI thread, which is where the render thread calls
        // this from.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCleanedUp) {
            return;
        }
        // The root is ticked before it renders, so each frame shows the state at the time it is
        // drawn.
        mRoot.tick(SystemClock.elapsedRealtime());
        mRoot.render(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mCleanedUp) {
            return false;
        }
        mRoot.onTouch(event);
        // An update is requested so that changes made by the touch are drawn even when the frame
        // rate is 0.
        mRoot.requestUpdate();
        // Returning true claims the whole gesture, so the moves and the up also arrive here.
        return true;
    }

    public void onPause() {
        // Repeated pauses, or a pause after cleanUp, do nothing.
        if (!mPaused && !mCleanedUp) {
            mPaused = true;
            mRendererController.setPaused(true);
            mRoot.pause();
        }
    }

    /**
     * The first call resumes the root, whose groups start paused, even if no pause came before.
     */
    public void onResume() {
        // Since mResumed starts false, the first call always resumes, even if no pause came before
        // it.
        if ((mPaused || !mResumed) && !mCleanedUp) {
            mPaused = false;
            mResumed = true;
            mRoot.resume();
            // The root resumes before its controller is unpaused, so no frame is drawn from a root
            // that is still paused.
            mRendererController.setPaused(false);
            mRoot.requestUpdate();
        }
    }

    /**
     * Stops drawing and finishes the root; force also frees the root's resources.
     */
    public void cleanUp(boolean force) {
        if (mCleanedUp) {
            return;
        }
        mCleanedUp = true;
        // The controller is taken off the thread before the root is finished, and onDraw also
        // checks mCleanedUp, so a finished root is never drawn.
        mThread.removeController(mRendererController);
        // The shared thread keeps serving other views. A thread of this view's own is interrupted,
        // which makes its run() return from its wait.
        if (!RenderThread.isGlobal(mThread)) {
            mThread.interrupt();
        }
        mRoot.finish();
        if (force) {
            mRoot.getContext().mResourceManager.clear();
        }
    }

    public void cleanUp() {
        cleanUp(false);
    }
}
