/*
 * Base of every layout element. The constructor reads the name, the category and the visibility
 * and alpha expressions. init and tick evaluate these expressions. Visibility combines show, the
 * category state and the expression, and isVisible adds the ancestors. A change in this element's
 * own visibility fires onVisibilityChange. render draws only when the element is visible and its
 * alpha, multiplied down through its parents, is above 0. The remaining lifecycle methods are
 * empty for subclasses to override.
 */
package app.aliyun.aml.elements;

import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.MotionEvent;

import app.aliyun.aml.Constants;
import app.aliyun.aml.ScreenContext;
import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.data.Expression;
import app.aliyun.aml.data.Variables;

import org.w3c.dom.Element;

/**
 * An element of a layout: its name, category, visibility (shown, the visibility expression
 * evaluated on tick, and the parent's) and alpha.
 */
public abstract class ScreenElement implements ITicker {
    protected static final boolean DEBUG = Constants.DEBUG;

    protected ScreenElementRoot mRoot;
    protected ElementGroup mParent;
    protected String mName;
    /**
     * True when the name attribute is non-empty.
     */
    protected boolean mHasName;
    protected String mCategory;
    protected boolean mShow = true;

    private boolean mVisibleByExp = true;
    private boolean mCategoryShown = true;
    /**
     * The visibility last reported to onVisibilityChange. init sets it without firing the hook.
     */
    private boolean mLastVisible;
    private int mAlpha = 255;
    private final Expression mVisibilityExp;
    private final Expression mAlphaExp;

    public ScreenElement(Element node, ScreenElementRoot root) {
        mRoot = root;
        mName = node.getAttribute("name");
        mHasName = !TextUtils.isEmpty(mName);
        mCategory = node.getAttribute("category");
        mVisibilityExp = Expression.build(node.getAttribute("visibility"));
        mAlphaExp = Expression.build(node.getAttribute("alpha"));
        // Elements of a category stay hidden until the category is shown.
        mCategoryShown = TextUtils.isEmpty(mCategory);
    }

    public ScreenContext getContext() {
        return mRoot.getContext();
    }

    public Variables getVariables() {
        return mRoot.getVariables();
    }

    public String getName() {
        return mName;
    }

    public void setParent(ElementGroup parent) {
        mParent = parent;
    }

    /**
     * Visible by itself: shown, of a shown category, and its visibility expression is not 0.
     */
    public boolean isVisibleInner() {
        // Ignores the parent; isVisible adds the ancestors' visibility.
        return mShow && mCategoryShown && mVisibleByExp;
    }

    public boolean isVisible() {
        return isVisibleInner() && (mParent == null || mParent.isVisible());
    }

    public void show(boolean show) {
        mShow = show;
        checkVisibilityChange();
        // A redraw is requested even when the visibility did not change.
        mRoot.requestUpdate();
    }

    /**
     * Shows or hides this element when it belongs to the category.
     */
    public void showCategory(String category, boolean show) {
        // Elements without a category have an empty category, so a non-empty category name never
        // matches them.
        if (category.equals(mCategory)) {
            mCategoryShown = show;
            checkVisibilityChange();
        }
    }

    private void checkVisibilityChange() {
        boolean visible = isVisibleInner();
        // Only changes in this element's own visibility fire the hook; a parent being hidden does
        // not.
        if (visible != mLastVisible) {
            mLastVisible = visible;
            onVisibilityChange(visible);
        }
    }

    protected void onVisibilityChange(boolean visible) {
    }

    /**
     * The alpha of the alpha expression (255 without one), times the parent's.
     */
    public int getAlpha() {
        int alpha = mAlpha;
        if (mParent != null) {
            // For example, 128 under a parent of 128 gives 64.
            alpha = alpha * mParent.getAlpha() / 255;
        }
        return alpha;
    }

    public void init() {
        mLastVisible = isVisibleInner();
        evaluate();
    }

    @Override
    public void tick(long currentTime) {
        evaluate();
    }

    private void evaluate() {
        if (mVisibilityExp != null) {
            // Any non-zero value counts as visible, including 0.5 or -1.
            mVisibleByExp = mVisibilityExp.evaluate(getVariables()) != 0;
            checkVisibilityChange();
        }
        if (mAlphaExp != null) {
            // Clamped to 0..255 after truncation. For example, 300 gives 255, -20 gives 0 and 12.9
            // gives 12.
            mAlpha = Math.max(0, Math.min(255, (int) mAlphaExp.evaluate(getVariables())));
        }
    }

    /**
     * Draws this element when it is visible.
     */
    public void render(Canvas c) {
        if (isVisible() && getAlpha() > 0) {
            doRender(c);
        }
    }

    public void doRender(Canvas c) {
    }

    public boolean onTouch(MotionEvent event) {
        return false;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void reset() {
    }

    public void finish() {
    }

    public ScreenElement findElement(String name) {
        // The name passed in must not be null.
        return name.equals(mName) ? this : null;
    }

    public void requestUpdate() {
        mRoot.requestUpdate();
    }

    /**
     * Goes straight to the root, and the root's handling applies.
     */
    public void requestFramerate(float framerate) {
        mRoot.requestFramerate(framerate);
    }
}
