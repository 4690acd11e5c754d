/*
 * Drives one layout. load reads the manifest, sizes the layout against the display and builds the
 * elements, binders and updaters; init then starts them. The host calls tick and render for each
 * frame, and both hold this root's lock, so a frame never draws from half-updated variables.
 * pause, resume and finish pass down in the same order: updaters, then binders, then elements.
 * Redraw and frame-rate requests go to the RendererController, and commands go out through two
 * optional listeners.
 */
package app.aliyun.aml;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.WindowManager;

import app.aliyun.aml.data.VariableBinder;
import app.aliyun.aml.data.VariableBinderManager;
import app.aliyun.aml.data.VariableUpdater;
import app.aliyun.aml.data.VariableUpdaterManager;
import app.aliyun.aml.data.Variables;
import app.aliyun.aml.elements.ButtonScreenElement;
import app.aliyun.aml.elements.ElementGroup;
import app.aliyun.aml.elements.ScreenElement;
import app.aliyun.aml.util.Task;
import app.aliyun.aml.util.Utils;

import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The root of a layout: loads the manifest into elements, binders and updaters, and passes
 * ticks, drawing, touches and the life cycle down to them.
 */
public class ScreenElementRoot implements InteractiveListener {
    private static final String LOG_TAG = "ScreenElementRoot";
    protected static final boolean DEBUG = Constants.DEBUG;

    /**
     * The design width in layout units, used when neither the manifest nor setDefaultFramerate's
     * counterpart gives one.
     */
    private static final int DEFAULT_SCREEN_WIDTH = 720;
    private static final float DEFAULT_FRAME_RATE = 30;

    protected ScreenContext mContext;
    protected int mScreenWidth;
    protected int mScreenHeight;
    protected int mRawTargetDensity;
    protected boolean mLandscape;
    protected ElementGroup mElementGroup;
    protected float mFrameRate;
    protected float mNormalFrameRate;
    protected VariableBinderManager mVariableBinderManager;

    private final VariableUpdaterManager mVariableUpdaterManager;
    private final HashMap<String, Task> mTasks = new HashMap<String, Task>();
    private Element mRootNode;
    private float mDefaultScreenWidth = DEFAULT_SCREEN_WIDTH;
    private float mDefaultFramerate = DEFAULT_FRAME_RATE;
    private float mRawWidth;
    private float mRawHeight;
    private int mHeaderColor;
    private Locale mLocale;
    private RendererController mController;
    private OnExternCommandListener mExternCommandListener;
    private OnUICommandListener mUICommandListener;

    public interface OnExternCommandListener {
        void onCommand(String command, Double numberParam, String strParam);
    }

    public interface OnUICommandListener {
        void setSystemUiVisibility(int visibility, boolean on);
    }

    public ScreenElementRoot(ScreenContext context) {
        mContext = context;
        // Registering here is what lets ScreenContext.requestUpdate, used by binders and updaters,
        // reach this root.
        context.mRoot = this;
        mVariableBinderManager = new VariableBinderManager(this);
        mVariableUpdaterManager = new VariableUpdaterManager(context);
    }

    public ScreenContext getContext() {
        return mContext;
    }

    public Variables getVariables() {
        return mContext.mVariables;
    }

    public void setDefaultFramerate(float f) {
        mDefaultFramerate = f;
    }

    public float getFramerate() {
        return mFrameRate;
    }

    /**
     * Reads the manifest and builds the layout; false when there is no manifest or it can't be
     * built.
     */
    public boolean load() {
        Element root = mContext.mResourceManager.getManifestRoot(null);
        if (root == null) {
            Log.e(LOG_TAG, "no manifest");
            return false;
        }
        mRootNode = root;
        mDefaultScreenWidth = Utils.getStringAsFloat(root.getAttribute("screenWidth"),
                DEFAULT_SCREEN_WIDTH);
        mNormalFrameRate = Utils.getStringAsFloat(root.getAttribute("frameRate"), mDefaultFramerate);
        mFrameRate = mNormalFrameRate;
        String headerColor = root.getAttribute("headerColor");
        if (!TextUtils.isEmpty(headerColor)) {
            // Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB or a color name; any other
            // value throws out of load.
            mHeaderColor = Color.parseColor(headerColor);
        }
        // The display has to be read before the density and the scale are computed, because both
        // divide by the screen width. The density is set before onLoad builds the elements, so
        // bitmaps decoded from then on get it.
        setupDisplay(root);
        mContext.mResourceManager.setResourceDensity(getResourceDensity());
        float scale = getScale();
        // The raw size is the screen in layout units. A 1080x1920 screen with a design width of
        // 720 gives a scale of 1.5 and a raw size of 720 x 1280, which is published as
        // screen_width and screen_height.
        setupRawSize(mScreenWidth / scale, mScreenHeight / scale, mLandscape);
        return onLoad(root);
    }

    /**
     * The screen size in pixels (portrait, width the shorter side) and the display's density.
     */
    protected void setupDisplay(Element root) {
        WindowManager wm = (WindowManager) mContext.mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        mRawTargetDensity = dm.densityDpi;
        Point size = new Point();
        display.getSize(size);
        // Taking min and max makes the result independent of the current rotation. mLandscape is
        // not set here; it changes only in onConfigurationChanged.
        mScreenWidth = Math.min(size.x, size.y);
        mScreenHeight = Math.max(size.x, size.y);
    }

    /**
     * Builds the elements, the binders and the updaters from the manifest's root.
     */
    protected boolean onLoad(Element root) {
        ElementGroup group = new ElementGroup(root, this);
        // An empty group is dropped, so the later null checks skip ticking, drawing and touch for
        // a layout with no elements.
        mElementGroup = group.getElements().isEmpty() ? null : group;
        Element binders = Utils.getChild(root, "VariableBinders");
        if (binders != null) {
            NodeList children = binders.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                // Only element children are handed to the factory; text and comment nodes between
                // them are skipped, and so is any binder the factory returns as null.
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    VariableBinder binder = mContext.mFactory.createVariableBinder(
                            (Element) node, this, mVariableBinderManager);
                    if (binder != null) {
                        mVariableBinderManager.add(binder);
                    }
                }
            }
        }
        String updaters = root.getAttribute("useVariableUpdater");
        if (!TextUtils.isEmpty(updaters)) {
            // "DateTime.Minute, Battery" gives the pairs ("DateTime", "Minute") and ("Battery",
            // null). Because the dot must be past position 0, a name such as ".x" is passed on
            // whole with no ext.
            for (String name : updaters.split(",")) {
                name = name.trim();
                String ext = null;
                int dot = name.indexOf('.');
                if (dot > 0) {
                    ext = name.substring(dot + 1);
                    name = name.substring(0, dot);
                }
                VariableUpdater u = mContext.mFactory.createVariableUpdater(name, ext,
                        mVariableUpdaterManager);
                if (u != null) {
                    mVariableUpdaterManager.add(u);
                }
            }
        }
        // Runs after the manifest's updaters, so a subclass's updaters are added after them.
        onAddVariableUpdater(mVariableUpdaterManager);
        return true;
    }

    /**
     * Adds the updaters that every root of this kind gets; none here.
     */
    protected void onAddVariableUpdater(VariableUpdaterManager m) {
    }

    public void setupRawSize(float width, float height, boolean landscape) {
        mRawWidth = width;
        mRawHeight = height;
        mContext.mVariables.putNum("screen_width", width);
        mContext.mVariables.putNum("screen_height", height);
    }

    float getRawWidth() {
        return mRawWidth;
    }

    float getRawHeight() {
        return mRawHeight;
    }

    public float getDefaultScreenWidth() {
        return mDefaultScreenWidth;
    }

    /**
     * Pixels per layout unit: the screen's width over the layout's design width.
     */
    public float getScale() {
        // 1080 pixels over a design width of 720 gives 1.5 pixels per unit.
        return mScreenWidth / mDefaultScreenWidth;
    }

    public int getScreenWidth() {
        return mScreenWidth;
    }

    public int getScreenHeight() {
        return mScreenHeight;
    }

    public boolean isLandscape() {
        return mLandscape;
    }

    /**
     * The density the theme's bitmaps are drawn for, so that they scale with the layout.
     */
    public int getResourceDensity() {
        // A 480 dpi display at a scale of 1.5 gives 320, the density handed to ResourceManager.
        return Math.round(mRawTargetDensity / getScale());
    }

    /**
     * The density of the display the layout is drawn on.
     */
    public int getTargetDensity() {
        return mRawTargetDensity;
    }

    public int getHeaderColor() {
        return mHeaderColor;
    }

    public String getRawAttr(String name) {
        return mRootNode == null ? null : mRootNode.getAttribute(name);
    }

    protected boolean allowScreenRotation() {
        // Boolean.parseBoolean is true only for "true" in any case. A missing attribute gives "",
        // and a root that is not loaded gives null, so both count as false.
        return Boolean.parseBoolean(getRawAttr("allowScreenRotation"));
    }

    public Locale getLocale() {
        return mContext.mContext.getResources().getConfiguration().locale;
    }

    /**
     * True on the first call and whenever the locale differs from the one seen last.
     */
    public boolean isLocaleChanged() {
        Locale locale = getLocale();
        // mLocale is null before the first call, so the first call always reports a change.
        boolean changed = !locale.equals(mLocale);
        mLocale = locale;
        return changed;
    }

    public void init() {
        // The orientation is published before the updaters, binders and elements start, so their
        // init can read it.
        updateOrientation(mLandscape ? Configuration.ORIENTATION_LANDSCAPE
                : Configuration.ORIENTATION_PORTRAIT);
        mVariableUpdaterManager.init();
        mVariableBinderManager.init();
        if (mElementGroup != null) {
            mElementGroup.init();
        }
        // Asks for a first frame once everything has started.
        requestUpdate();
    }

    public void tick(long currentTime) {
        synchronized (this) {
            // time_sys is written before the updaters and binders run, so they all see the same
            // time within this tick.
            mContext.mVariables.putNum("time_sys", currentTime);
            mVariableUpdaterManager.tick(currentTime);
            mVariableBinderManager.tick();
            if (mElementGroup != null) {
                mElementGroup.tick(currentTime);
            }
        }
    }

    public void render(Canvas c) {
        synchronized (this) {
            if (mElementGroup != null) {
                mElementGroup.doRender(c);
            }
        }
    }

    public void pause() {
        mVariableUpdaterManager.pause();
        mVariableBinderManager.pause();
        if (mElementGroup != null) {
            mElementGroup.pause();
        }
    }

    public void resume() {
        mVariableUpdaterManager.resume();
        mVariableBinderManager.resume();
        if (mElementGroup != null) {
            mElementGroup.resume();
        }
    }

    public void finish() {
        mVariableUpdaterManager.finish();
        mVariableBinderManager.finish();
        if (mElementGroup != null) {
            mElementGroup.finish();
        }
    }

    public void onConfigurationChanged(Configuration config) {
        // The landscape flag is updated first, so any code that runs during the redraw requested
        // below sees the new orientation.
        mLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        updateOrientation(config.orientation);
        requestUpdate();
    }

    protected void updateOrientation(int orientation) {
        mContext.mVariables.putNum("orientation", orientation);
    }

    public boolean onTouch(MotionEvent event) {
        // Touches are stored in layout units: a touch at 540 px with a scale of 1.5 is stored as
        // 360.
        mContext.mVariables.putNum("touch_x", event.getX() / getScale());
        mContext.mVariables.putNum("touch_y", event.getY() / getScale());
        return mElementGroup != null && mElementGroup.onTouch(event);
    }

    public ScreenElement findElement(String name) {
        return mElementGroup == null ? null : mElementGroup.findElement(name);
    }

    public Task findTask(String id) {
        return mTasks.get(id);
    }

    /**
     * Makes a task the one that findTask gives for its id.
     */
    public void putTask(Task task) {
        // A task with an id that is already present replaces the earlier one.
        mTasks.put(task.id, task);
    }

    public void setRenderController(RendererController c) {
        mController = c;
    }

    public void requestUpdate() {
        if (mController != null) {
            mController.requestUpdate();
        }
    }

    public void requestFramerate(float framerate) {
        if (mController != null) {
            mController.requestFramerate(framerate);
        }
    }

    /**
     * Passes a button's action on to onButtonInteractive; a press is also felt, and heard where
     * shouldPlaySound allows.
     */
    @Override
    public void onUIInteractive(ScreenElement element, String action) {
        // Elements that are not buttons are ignored. Only a Down action gives feedback; haptic
        // does nothing here, so the feel comes from subclasses that override it.
        if (element instanceof ButtonScreenElement) {
            ButtonScreenElement.ButtonAction a = ButtonScreenElement.ButtonAction.parseAction(action);
            if (a == ButtonScreenElement.ButtonAction.Down) {
                haptic(HapticFeedbackConstants.VIRTUAL_KEY);
                if (shouldPlaySound()) {
                    ((AudioManager) mContext.mContext.getSystemService(Context.AUDIO_SERVICE))
                            .playSoundEffect(AudioManager.FX_KEY_CLICK);
                }
            }
            onButtonInteractive((ButtonScreenElement) element, a);
        }
    }

    public void onButtonInteractive(ButtonScreenElement e, ButtonScreenElement.ButtonAction a) {
    }

    protected boolean shouldPlaySound() {
        return true;
    }

    /**
     * Does nothing here; it is a hook for subclasses that can make the device vibrate.
     */
    public void haptic(int effectId) {
    }

    public void setOnExternCommandListener(OnExternCommandListener l) {
        mExternCommandListener = l;
    }

    public void setOnUICommandListener(OnUICommandListener l) {
        mUICommandListener = l;
    }

    /**
     * Passes a layout's extern command on to the listener, if there is one.
     */
    public void issueExternCommand(String command, Double numberParam, String strParam) {
        // Without a listener the command is dropped silently.
        if (mExternCommandListener != null) {
            mExternCommandListener.onCommand(command, numberParam, strParam);
        }
    }

    /**
     * Passes a layout's system UI visibility command on to the listener, if there is one.
     */
    public void setSystemUiVisibility(int visibility, boolean on) {
        if (mUICommandListener != null) {
            mUICommandListener.setSystemUiVisibility(visibility, on);
        }
    }
}
