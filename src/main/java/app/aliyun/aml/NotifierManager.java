/*
 * Shares one broadcast receiver per action among all listeners that acquire it. The receiver is
 * registered with the first listener and unregistered with the last. Each receiver keeps its
 * listeners, the paused subset and the last intent it saw. Broadcasts reach only the listeners
 * that are not paused, and acquire and resume replay the last intent. All shared state is guarded
 * by the manager's own lock.
 */
package app.aliyun.aml;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One broadcast receiver per action, shared by all the listeners that acquire it. A paused
 * listener hears nothing until it is resumed, when it gets the latest intent.
 */
public class NotifierManager {
    private static NotifierManager sInstance;

    private final Context mContext;
    private final HashMap<String, Notifier> mNotifiers = new HashMap<String, Notifier>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface OnNotifyListener {
        void onNotify(Context context, Intent intent, Object object);
    }

    private NotifierManager(Context context) {
        mContext = context;
    }

    public static synchronized NotifierManager getInstance(Context c) {
        Context app = c.getApplicationContext();
        // getApplicationContext may return null, in which case the given context is used.
        app = app == null ? c : app;
        // One manager per application; a new application (as in each test) gets a new one.
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new NotifierManager(app);
        }
        return sInstance;
    }

    /**
     * Adds the listener for the action, registering the action's receiver if it is the first.
     * The listener gets the latest intent, if there has been one, posted to the main thread as
     * the framework delivers a sticky broadcast.
     */
    public synchronized void acquireNotifier(String type, OnNotifyListener l) {
        Notifier n = mNotifiers.get(type);
        if (n == null) {
            n = new Notifier();
            mNotifiers.put(type, n);
            // registerReceiver returns the current sticky intent for the action, or null, and that
            // becomes the starting last intent.
            n.mLastIntent = mContext.registerReceiver(n, new IntentFilter(type));
        }
        // A listener is kept only once, so acquiring twice does not make it hear each broadcast
        // twice.
        if (!n.mListeners.contains(l)) {
            n.mListeners.add(l);
        }
        // Acquiring again also lifts a pause.
        n.mPaused.remove(l);
        final Intent last = n.mLastIntent;
        if (last != null) {
            // The replay is posted to the main looper, so it runs after this method returns and
            // outside the lock, on the main thread.
            mHandler.post(new Runnable() {
                public void run() {
                    l.onNotify(mContext, last, null);
                }
            });
        }
    }

    /**
     * Removes the listener, unregistering the receiver when it was the last.
     */
    public synchronized void releaseNotifier(String type, OnNotifyListener l) {
        Notifier n = mNotifiers.get(type);
        if (n == null) {
            return;
        }
        n.mListeners.remove(l);
        n.mPaused.remove(l);
        // The receiver is unregistered only when no listeners remain; a later acquire registers a
        // fresh one.
        if (n.mListeners.isEmpty()) {
            mNotifiers.remove(type);
            mContext.unregisterReceiver(n);
        }
    }

    public synchronized void pause(String type, OnNotifyListener l) {
        Notifier n = mNotifiers.get(type);
        // Only a listener that is already registered and not yet paused is added to the paused
        // list.
        if (n != null && n.mListeners.contains(l) && !n.mPaused.contains(l)) {
            n.mPaused.add(l);
        }
    }

    public synchronized void resume(String type, OnNotifyListener l) {
        Notifier n = mNotifiers.get(type);
        // remove() is true only when the listener was paused, so resuming a listener that is not
        // paused replays nothing. This replay runs at once, on the caller's thread, under the
        // lock.
        if (n != null && n.mPaused.remove(l) && n.mLastIntent != null) {
            l.onNotify(mContext, n.mLastIntent, null);
        }
    }

    private class Notifier extends BroadcastReceiver {
        final ArrayList<OnNotifyListener> mListeners = new ArrayList<OnNotifyListener>();
        final ArrayList<OnNotifyListener> mPaused = new ArrayList<OnNotifyListener>();
        Intent mLastIntent;

        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<OnNotifyListener> listeners;
            synchronized (NotifierManager.this) {
                // The last intent is kept even when every listener is paused, so a later resume
                // can deliver it.
                mLastIntent = intent;
                // The listeners are copied under the lock and called outside it, so a listener can
                // acquire or release notifiers from inside onNotify.
                listeners = new ArrayList<OnNotifyListener>(mListeners);
                listeners.removeAll(mPaused);
            }
            for (OnNotifyListener l : listeners) {
                l.onNotify(context, intent, null);
            }
        }
    }
}
