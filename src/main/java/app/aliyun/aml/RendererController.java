/*
 * Keeps the frame pacing state of one AdvancedView: its frame rate, any pending update request, a
 * pause flag and the time of its last frame. The render thread reads it through timeToNextFrame
 * and calls doFrame when a frame is due. Any thread may change the state, and each change wakes
 * the thread so the new state counts at once.
 */
package app.aliyun.aml;

import android.os.SystemClock;

/**
 * Paces the frames of one view: a frame is due when an update was requested, or every
 * 1/frame rate seconds while the frame rate is above 0.
 */
public class RendererController {
    private final AdvancedView mView;
    /**
     * The thread is set and cleared by RenderThread under its lock and read from other threads
     * here, hence volatile.
     */
    private volatile RenderThread mThread;
    private volatile float mFrameRate;
    /**
     * Starting true makes a frame due as soon as the controller joins a thread.
     */
    private volatile boolean mUpdateRequested = true;
    private volatile boolean mPaused;
    private volatile long mLastFrameTime;

    public RendererController(AdvancedView view) {
        mView = view;
    }

    void setThread(RenderThread thread) {
        mThread = thread;
    }

    public void requestUpdate() {
        mUpdateRequested = true;
        wakeThread();
    }

    public void requestFramerate(float framerate) {
        mFrameRate = framerate;
        wakeThread();
    }

    void setPaused(boolean paused) {
        mPaused = paused;
        wakeThread();
    }

    private void wakeThread() {
        RenderThread thread = mThread;
        if (thread != null) {
            thread.wake();
        }
    }

    /**
     * Milliseconds until this view's next frame is due, or -1 when none is.
     */
    long timeToNextFrame(long now) {
        if (mPaused) {
            return -1;
        }
        // Pause is checked first, so an update requested while paused waits until the controller
        // resumes; setPaused(false) wakes the thread for it.
        if (mUpdateRequested) {
            return 0;
        }
        if (mFrameRate <= 0) {
            return -1;
        }
        // At 30 frames per second, the frame time 1000 / 30 is cut to 33 ms. With the last frame
        // at 1000, a check at 1020 gives 13, and a check at 1040 gives max(0, -7) = 0, so the
        // frame is due.
        return Math.max(0, mLastFrameTime + (long) (1000 / mFrameRate) - now);
    }

    /**
     * Called by the render thread when the frame is due: the view is asked to draw.
     */
    void doFrame() {
        // The flag is cleared before drawing, so an update requested while the frame is drawn
        // makes one more frame.
        mUpdateRequested = false;
        mLastFrameTime = SystemClock.elapsedRealtime();
        doRender();
    }

    /**
     * Asks the view to draw; a controller that paces something other than a view overrides it.
     */
    protected void doRender() {
        mView.doRender();
    }
}
