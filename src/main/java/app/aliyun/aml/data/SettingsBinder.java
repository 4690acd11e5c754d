package app.aliyun.aml.data;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.provider.Settings;

import app.aliyun.aml.ScreenElementRoot;

import org.w3c.dom.Element;

/**
 * Puts a setting (key, from settings="system" (the default), "secure" or "global") into the
 * variable "name": a string for type="string", else a number. It reads it on init and whenever
 * the setting changes.
 */
public class SettingsBinder extends VariableBinder {
    private final String mName;
    private final String mKey;
    private final String mSettings;
    private final boolean mIsString;
    private ContentObserver mObserver;

    public SettingsBinder(Element e, ScreenElementRoot root, VariableBinderManager vm) {
        super(root);
        mName = e.getAttribute("name");
        mKey = e.getAttribute("key");
        mSettings = e.getAttribute("settings");
        mIsString = "string".equalsIgnoreCase(e.getAttribute("type"));
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void init() {
        super.init();
        Uri uri;
        if ("secure".equals(mSettings)) {
            uri = Settings.Secure.getUriFor(mKey);
        } else if ("global".equals(mSettings)) {
            uri = Settings.Global.getUriFor(mKey);
        } else {
            uri = Settings.System.getUriFor(mKey);
        }
        mObserver = ContentProviderBinder.observe(this, uri, false);
        refresh();
    }

    @Override
    public void finish() {
        ContentProviderBinder.unobserve(this, mObserver);
        mObserver = null;
        super.finish();
    }

    @Override
    public void refresh() {
        ContentResolver cr = getContext().mContext.getContentResolver();
        String value;
        if ("secure".equals(mSettings)) {
            value = Settings.Secure.getString(cr, mKey);
        } else if ("global".equals(mSettings)) {
            value = Settings.Global.getString(cr, mKey);
        } else {
            value = Settings.System.getString(cr, mKey);
        }
        if (mIsString) {
            getContext().mVariables.putStr(mName, value);
        } else {
            getContext().mVariables.putNum(mName, Expression.toNum(value));
        }
        mRoot.requestUpdate();
    }
}
