package app.aliyun.aml.data;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.aliyun.aml.NotifierManager;
import app.aliyun.aml.ScreenElementRoot;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Puts the extras of the broadcasts of "action" into variables: each Variable child (name,
 * extra, type) gets the extra of that key, a string for type="string", else a number (a boolean
 * extra gives 1 or 0). It listens through the NotifierManager from init to finish; paused, it
 * gets the latest intent on resume.
 */
public class BroadcastBinder extends VariableBinder implements NotifierManager.OnNotifyListener {
    private final String mName;
    private final String mAction;
    private final ArrayList<Extra> mVariables = new ArrayList<Extra>();

    public BroadcastBinder(Element e, ScreenElementRoot root) {
        super(root);
        mName = e.getAttribute("name");
        mAction = e.getAttribute("action");
        NodeList list = e.getElementsByTagName("Variable");
        for (int i = 0; i < list.getLength(); i++) {
            mVariables.add(new Extra((Element) list.item(i), getContext().mVariables));
        }
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void init() {
        super.init();
        NotifierManager.getInstance(getContext().mContext).acquireNotifier(mAction, this);
    }

    @Override
    public void pause() {
        NotifierManager.getInstance(getContext().mContext).pause(mAction, this);
        super.pause();
    }

    @Override
    public void resume() {
        super.resume();
        NotifierManager.getInstance(getContext().mContext).resume(mAction, this);
    }

    @Override
    public void finish() {
        NotifierManager.getInstance(getContext().mContext).releaseNotifier(mAction, this);
        super.finish();
    }

    @Override
    public void onNotify(Context context, Intent intent, Object object) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        for (Extra v : mVariables) {
            Object value = extras.get(v.mExtra);
            if (v.mType == Variable.STRING) {
                v.mStringVar.set(value == null ? null : value.toString());
            } else if (value instanceof Number) {
                v.mNumberVar.set(((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                v.mNumberVar.set((Boolean) value ? 1 : 0);
            }
        }
        mRoot.requestUpdate();
    }

    /**
     * A Variable child: the extra of its key.
     */
    private static class Extra extends Variable {
        String mExtra;

        Extra(Element ele, Variables vars) {
            super(ele, vars);
        }

        @Override
        protected void onLoad(Element ele) {
            mExtra = ele.getAttribute("extra");
        }
    }
}
