/*
 * Exposes notification icon data from a broadcast as screen variables and commands. load reads the
 * element's name, packageName and className attributes and builds the intent filter and optional
 * trigger. init registers the receiver and finish unregisters it, with mRegistered keeping both
 * idempotent. Each received intent passes through onNotify to updateVariables. That method accepts
 * only an IconData extra whose package, and class if one was configured, matches. It then fires
 * the trigger, writes num, type and id under the binder's name, and asks the root to redraw.
 */
package app.aliyun.aml.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import app.aliyun.aml.CommandTrigger;
import app.aliyun.aml.Constants;
import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.util.IndexedNumberVariable;

import com.aliyun.app.AliyunNotification;

import java.io.Serializable;

import org.w3c.dom.Element;

public class AliNotificationBinder extends VariableBinder {
    private static final String LOG_TAG = "AliNotificationBinder";
    private static final boolean DEBUG = Constants.DEBUG;

    public static final String TAG_NAME = LOG_TAG;
    /**
     * Also the prefix of the indexed variables; when it is empty no variables are created, and
     * matching intents only fire the trigger and request an update.
     */
    protected volatile String mName;

    private static final String mAction = "com.aliyun.action.application.notification";
    private IntentFilter mIntentFilter;
    private boolean mRegistered;

    private CommandTrigger mTrigger;

    private String mPackageName;
    private String mClassName;

    private IndexedNumberVariable mNum;
    private IndexedNumberVariable mType;
    private IndexedNumberVariable mId;

    public AliNotificationBinder(Element node, ScreenElementRoot root) {
        super(root);
        load(node, root);
    }

    /**
     * Throws on a null node or a missing packageName, so a constructed binder always has a package
     * to match against.
     */
    private void load(Element node, ScreenElementRoot root) {
        if (node == null) {
            Log.e(LOG_TAG, "ContentProviderBinder node is null");
            throw new NullPointerException("node is null");
        }

        mName = node.getAttribute("name");
        if (!TextUtils.isEmpty(mName)) {
            mNum = new IndexedNumberVariable(mName, "num",
                    root.getVariables());
            mType = new IndexedNumberVariable(mName, "type",
                    root.getVariables());
            mId = new IndexedNumberVariable(mName, "id",
                    root.getVariables());
        }

        mPackageName = node.getAttribute("packageName");
        mClassName = node.getAttribute("className");

        if (TextUtils.isEmpty(mPackageName)) {
            Log.e(LOG_TAG, "no action in broadcast binder");
            throw new IllegalArgumentException(
                    "no action in broadcast binder element");
        }

        // The filter matches only the fixed action; packageName and className are checked per
        // intent in updateVariables, not by the filter.
        mIntentFilter = new IntentFilter(mAction);
        mTrigger = CommandTrigger.fromParentElement(node, mRoot);
    }

    private void updateVariables(Intent intent, boolean trigger) {
        if (intent != null) {
            if (DEBUG) Log.d(LOG_TAG, "updateVariables: " + mPackageName + '/' + mClassName);
            Serializable data = intent.getSerializableExtra("data");
            // Intents without an IconData extra are ignored entirely: no trigger, no variable
            // change, no redraw.
            if (null == data || !(data instanceof AliyunNotification.IconData)) return;
            AliyunNotification.IconData icon = (AliyunNotification.IconData) data;
            // Example: with packageName a.b and no className, any a.b icon is accepted; with
            // className a.b.C, an a.b.D icon is dropped.
            if (!mPackageName.equals(icon.packageName) ||
                    (!TextUtils.isEmpty(mClassName) && !mClassName.equals(icon.className))) {
                return;
            }
            // trigger is false for the sticky intent handed back at registration, so the commands
            // run only for live broadcasts.
            if (trigger && null != mTrigger) mTrigger.perform();
            // The three variables are created together in load, so checking mNum covers mType and
            // mId.
            if (mNum != null) {
                mNum.set(icon.num);
                mType.set(icon.type);
                mId.set(icon.id);
            }
            mRoot.requestUpdate();
        }
    }

    @Override
    public void finish() {
        if (mTrigger != null) {
            mTrigger.finish();
        }
        unregister();
        super.finish();
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void init() {
        super.init();
        if (mTrigger != null) {
            mTrigger.init();
        }
        register();
    }

    protected void onNotify(Context context, Intent intent, Object data) {
        updateVariables(intent, true);
    }

    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.i(LOG_TAG,"onNotify: "+this.toString());
            AliNotificationBinder.this.onNotify(context, intent, null);
        }
    };

    protected void onRegister() {
        // registerReceiver returns the last sticky broadcast matching the filter, or null; passing
        // it through updateVariables seeds the variables at registration time.
        Intent intent = getContext().mContext.registerReceiver(mIntentReceiver, mIntentFilter);
        updateVariables(intent, false);
    }

    protected void onUnregister() {
        getContext().mContext.unregisterReceiver(mIntentReceiver);
    }

    @Override
    public void pause() {
        super.pause();
        if (mTrigger != null) {
            mTrigger.pause();
        }
    }

    protected void register() {
        if (!mRegistered) {
            onRegister();
            mRegistered = true;
        }
    }

    @Override
    public void resume() {
        super.resume();
        if (mTrigger != null) {
            mTrigger.resume();
        }
    }

    protected void unregister() {
        if (mRegistered) {
            try {
                onUnregister();
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, e.toString());
            }
            mRegistered = false;
        }
    }
}
