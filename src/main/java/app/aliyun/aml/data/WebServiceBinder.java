package app.aliyun.aml.data;

import android.util.Log;

import app.aliyun.aml.ScreenElementRoot;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.w3c.dom.Element;

/**
 * Fetches the URL "uri" over HTTP on a background thread, on init and on refresh, and puts the
 * response's text (UTF-8) into the string variable "name". A failed fetch leaves the variable as
 * it is.
 */
public class WebServiceBinder extends VariableBinder {
    private static final String LOG_TAG = "WebServiceBinder";

    private final String mName;
    private final String mUri;

    public WebServiceBinder(Element e, ScreenElementRoot root) {
        super(root);
        mName = e.getAttribute("name");
        mUri = e.getAttribute("uri");
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void init() {
        super.init();
        refresh();
    }

    @Override
    public void refresh() {
        new Thread(LOG_TAG) {
            @Override
            public void run() {
                fetch();
            }
        }.start();
    }

    private void fetch() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(mUri).openConnection();
            try (InputStream is = conn.getInputStream()) {
                getContext().mVariables.putStr(mName, FileBinder.readText(is));
            }
            mRoot.requestUpdate();
        } catch (Exception e) {
            Log.e(LOG_TAG, "fetch error: " + mUri, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
