/*
 * Base for variable updaters driven by notifier events of one type. The constructor takes the
 * shared NotifierManager for the app context. The init, pause, resume and finish calls are
 * forwarded to that manager with this updater's type and the updater itself as listener, so
 * subclasses only implement onNotify.
 */
package app.aliyun.aml.data;

import android.content.Context;
import android.content.Intent;

import app.aliyun.aml.NotifierManager;

public abstract class NotifierVariableUpdater extends VariableUpdater implements
        NotifierManager.OnNotifyListener {
    /**
     * Notifier type key passed on every call to the manager.
     */
    private String mType;
    protected NotifierManager mNotifierManager;

    public NotifierVariableUpdater(VariableUpdaterManager m, String updaterType) {
        super(m);
        mType = updaterType;
        mNotifierManager = NotifierManager.getInstance(m.getContext().mContext);
    }

    @Override
    public void finish() {
        // remove notifier
        mNotifierManager.releaseNotifier(mType, this);
    }

    @Override
    public void init() {
        // register notifier
        mNotifierManager.acquireNotifier(mType, this);
    }

    @Override
    public abstract void onNotify(Context context, Intent intent, Object objWrapper);

    @Override
    public void pause() {
        mNotifierManager.pause(mType, this);
    }

    @Override
    public void resume() {
        mNotifierManager.resume(mType, this);
    }
}
