/*
 * Runs a loop that, under its lock, asks each RendererController how long until its next frame. It
 * then either waits for the shortest such time, or for a wake, or calls doFrame on those that are
 * due, outside the lock. Controllers are added and removed from other threads, and each one holds
 * a reference back so that its requests can wake the loop.
 */
package app.aliyun.aml;

import android.os.SystemClock;

import java.util.ArrayList;

/**
 * Asks the views it serves to draw, each when its controller says a frame is due.
 */
public class RenderThread extends Thread {
    private static RenderThread sGlobalThread;

    private final ArrayList<RendererController> mControllers = new ArrayList<RendererController>();
    private final Object mLock = new Object();

    public RenderThread() {
        super("RenderThread");
        // As a daemon, the thread does not keep the process alive.
        setDaemon(true);
    }

    /**
     * The one thread that all views share, started when asked to be.
     */
    public static synchronized RenderThread globalThread(boolean start) {
        if (sGlobalThread == null) {
            sGlobalThread = new RenderThread();
        }
        // A thread can be started only from the NEW state, so later calls return the running
        // thread.
        if (start && sGlobalThread.getState() == State.NEW) {
            sGlobalThread.start();
        }
        return sGlobalThread;
    }

    static synchronized boolean isGlobal(RenderThread thread) {
        return thread != null && thread == sGlobalThread;
    }

    public void addController(RendererController c) {
        synchronized (mLock) {
            mControllers.add(c);
            // With the thread set, the controller's update and frame rate requests wake this loop.
            c.setThread(this);
        }
        // A thread that was not started yet is started by its first controller.
        if (getState() == State.NEW) {
            start();
        }
        // The wake makes the loop consider the new controller at once, instead of after its
        // current wait.
        wake();
    }

    public void removeController(RendererController c) {
        synchronized (mLock) {
            mControllers.remove(c);
            c.setThread(null);
        }
    }

    void wake() {
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    @Override
    public void run() {
        while (true) {
            ArrayList<RendererController> due = new ArrayList<RendererController>();
            // A wait of -1 means no controller has a timed frame, and wait(0) then sleeps until a
            // wake.
            long wait = -1;
            synchronized (mLock) {
                long now = SystemClock.elapsedRealtime();
                for (RendererController c : mControllers) {
                    long t = c.timeToNextFrame(now);
                    if (t == 0) {
                        due.add(c);
                    } else if (t > 0 && (wait < 0 || t < wait)) {
                        wait = t;
                    }
                }
                if (due.isEmpty()) {
                    try {
                        // Wakes and timeouts both lead back to a fresh scan through continue.
                        mLock.wait(wait < 0 ? 0 : wait);
                    } catch (InterruptedException e) {
                        // Interruption ends the thread; AdvancedView.cleanUp interrupts threads
                        // other than the shared one.
                        return;
                    }
                    continue;
                }
            }
            // Frames are asked for outside the lock, so adds, removes and wakes from other threads
            // are not held up meanwhile.
            for (RendererController c : due) {
                c.doFrame();
            }
        }
    }
}
