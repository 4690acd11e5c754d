/*
 * Holds the objects that one layout's root, elements, binders and updaters all share. The root
 * puts itself into mRoot from its own constructor, so requestUpdate does nothing until a root has
 * been built on this context.
 */
package app.aliyun.aml;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.aliyun.aml.data.Variables;
import app.aliyun.aml.elements.ScreenElementFactory;

import java.util.HashMap;

/**
 * What the parts of one layout share: the Android context, the resources, the variables, the
 * element factory, the handler and the registered object factories.
 */
public class ScreenContext {
    public final Context mContext;
    public final ResourceManager mResourceManager;
    /**
     * A single variable table per context, so every binder, updater and element of the layout
     * reads and writes the same values.
     */
    public final Variables mVariables = new Variables();
    public final ScreenElementFactory mFactory;
    public ScreenElementRoot mRoot;

    /**
     * Null when the context is built with the factory constructor; getHandler then makes one on
     * first use.
     */
    private Handler mHandler;
    /**
     * Set by the view that shows the root: true when the shared global render thread draws it.
     */
    boolean mGlobalThread;
    private final HashMap<String, ObjectFactory> mObjectFactories = new HashMap<String, ObjectFactory>();

    public ScreenContext(Context c, ResourceManager rm, Handler h) {
        this(c, rm, new ScreenElementFactory(), h);
    }

    public ScreenContext(Context c, ResourceManager rm, ScreenElementFactory f) {
        this(c, rm, f, null);
    }

    private ScreenContext(Context c, ResourceManager rm, ScreenElementFactory f, Handler h) {
        mContext = c;
        mResourceManager = rm;
        mFactory = f;
        mHandler = h;
    }

    public boolean isGlobalThread() {
        return mGlobalThread;
    }

    public Handler getHandler() {
        if (mHandler == null) {
            // Created on the main looper, so timers and content observers that use this handler
            // run on the UI thread.
            mHandler = new Handler(Looper.getMainLooper());
        }
        return mHandler;
    }

    public void requestUpdate() {
        if (mRoot != null) {
            mRoot.requestUpdate();
        }
    }

    public ObjectFactory getObjectFactory(String name) {
        return mObjectFactories.get(name);
    }

    /**
     * Not synchronized; registering a name again replaces the earlier factory.
     */
    public void registerObjectFactory(String name, ObjectFactory f) {
        mObjectFactories.put(name, f);
    }
}
