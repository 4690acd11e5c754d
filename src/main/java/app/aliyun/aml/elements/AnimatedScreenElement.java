/*
 * Places and sizes an element from layout expressions and draws it relative to its anchor. The
 * constructor parses the x, y, w, h, maxWidth and maxHeight expressions once. init, and each tick
 * while visible, evaluate them into cached pixel values through scale. getLeft and getTop combine
 * the cached anchor, the size and the alignment into a box. render moves the canvas to the anchor
 * before doRender, so subclasses draw in coordinates relative to the anchor. Subclasses override
 * getWidth and getHeight to give a size when w or h is absent.
 */
package app.aliyun.aml.elements;

import android.graphics.Canvas;
import android.view.MotionEvent;

import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.data.Expression;
import app.aliyun.aml.util.Utils;

import org.w3c.dom.Element;

/**
 * An element with a position (x, y: its anchor), a size (w, h) and an alignment of the size
 * around the anchor, from expressions evaluated on each tick, in scaled pixels. It is drawn with
 * the canvas moved to its anchor.
 */
public abstract class AnimatedScreenElement extends ScreenElement {
    public enum Align {
        LEFT, CENTER, RIGHT
    }

    public enum AlignV {
        TOP, CENTER, BOTTOM
    }

    protected Align mAlign = Align.LEFT;
    protected AlignV mAlignV = AlignV.TOP;

    private final Expression mXExp;
    private final Expression mYExp;
    private final Expression mWidthExp;
    private final Expression mHeightExp;
    private final Expression mMaxWidthExp;
    private final Expression mMaxHeightExp;
    private float mX;
    private float mY;
    /**
     * -1 marks "no size". It stays -1 whenever there is no w expression, which lets subclasses
     * supply their own width.
     */
    private float mWidth = -1;
    private float mHeight = -1;

    public AnimatedScreenElement(Element node, ScreenElementRoot root) {
        super(node, root);
        mXExp = Utils.createExp(node, "x", "left");
        mYExp = Utils.createExp(node, "y", "top");
        mWidthExp = Utils.createExp(node, "w", "width");
        mHeightExp = Utils.createExp(node, "h", "height");
        mMaxWidthExp = Expression.build(node.getAttribute("maxWidth"));
        mMaxHeightExp = Expression.build(node.getAttribute("maxHeight"));
        String align = node.getAttribute("align");
        // Any other value keeps the default LEFT, and TOP for alignV below.
        if (align.equalsIgnoreCase("center")) {
            mAlign = Align.CENTER;
        } else if (align.equalsIgnoreCase("right")) {
            mAlign = Align.RIGHT;
        }
        String alignV = node.getAttribute("alignV");
        if (alignV.equalsIgnoreCase("center")) {
            mAlignV = AlignV.CENTER;
        } else if (alignV.equalsIgnoreCase("bottom")) {
            mAlignV = AlignV.BOTTOM;
        }
    }

    /**
     * A length of the layout in pixels.
     */
    protected float scale(double v) {
        // For example, a root scale of 1.5 turns 100 layout units into 150 pixels.
        return (float) (v * mRoot.getScale());
    }

    @Override
    public void init() {
        super.init();
        updatePosition();
    }

    @Override
    public void tick(long currentTime) {
        super.tick(currentTime);
        // A hidden element keeps its last evaluated position until it becomes visible again.
        if (isVisible()) {
            updatePosition();
        }
    }

    private void updatePosition() {
        // An absent x or y puts the anchor at 0, while an absent w or h leaves -1 rather than 0.
        mX = mXExp == null ? 0 : scale(mXExp.evaluate(getVariables()));
        mY = mYExp == null ? 0 : scale(mYExp.evaluate(getVariables()));
        mWidth = mWidthExp == null ? -1 : scale(mWidthExp.evaluate(getVariables()));
        mHeight = mHeightExp == null ? -1 : scale(mHeightExp.evaluate(getVariables()));
    }

    protected boolean definedSize() {
        // Only checks that both expressions exist, not what they evaluate to.
        return mWidthExp != null && mHeightExp != null;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    /**
     * The width from w, or -1 when it has none.
     */
    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public float getMaxWidth() {
        // Without maxWidth this falls back to getWidth, so a subclass's own width is used.
        return mMaxWidthExp == null ? getWidth() : scale(mMaxWidthExp.evaluate(getVariables()));
    }

    public float getMaxHeight() {
        return mMaxHeightExp == null ? getHeight() : scale(mMaxHeightExp.evaluate(getVariables()));
    }

    /**
     * The left edge, from the anchor, the width and the alignment.
     */
    public float getLeft() {
        // A negative (undefined) width counts as 0, so the anchor itself is the left edge. For
        // example, x=100 and w=40 give 80 for CENTER and 60 for RIGHT.
        float w = Math.max(0, getWidth());
        return mAlign == Align.CENTER ? mX - w / 2 : (mAlign == Align.RIGHT ? mX - w : mX);
    }

    public float getTop() {
        float h = Math.max(0, getHeight());
        return mAlignV == AlignV.CENTER ? mY - h / 2 : (mAlignV == AlignV.BOTTOM ? mY - h : mY);
    }

    /**
     * The given alpha times this element's.
     */
    public int getAlpha(int alpha) {
        // For example, 200 with an own alpha of 128 gives 200*128/255 = 100 after integer
        // division.
        return alpha * getAlpha() / 255;
    }

    /**
     * True when the point, in the root's pixels, lies within this element.
     */
    public boolean touched(float x, float y) {
        // getLeft is relative to the parent's child origin; the accumulated offsets of the
        // ancestor groups turn it into root pixels. With a width of -1 no x meets both bounds, so
        // an element without a size is never touched.
        float left = getLeft() + (mParent == null ? 0 : mParent.getChildrenOffsetX());
        float top = getTop() + (mParent == null ? 0 : mParent.getChildrenOffsetY());
        return x >= left && x <= left + getWidth() && y >= top && y <= top + getHeight();
    }

    @Override
    public void render(Canvas c) {
        // save and restore keep the translation from reaching siblings. Because the canvas sits at
        // the anchor, subclasses subtract getX and getY from getLeft and getTop.
        if (isVisible() && getAlpha() > 0) {
            c.save();
            c.translate(mX, mY);
            doRender(c);
            c.restore();
        }
    }
}
