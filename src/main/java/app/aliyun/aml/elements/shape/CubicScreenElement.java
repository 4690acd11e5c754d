/*
 * Draws a cubic Bezier curve from the origin through two control points to an end point, with all
 * six coordinates evaluated from attribute expressions on each draw. onDraw calls updatePath,
 * which rebuilds the cached Path only when some coordinate differs from the values stored at the
 * last rebuild. It then draws the path with the shared paint.
 */
package app.aliyun.aml.elements.shape;

import android.graphics.Canvas;
import android.graphics.Path;

import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.data.Expression;

import org.w3c.dom.Element;

/**
 * A cubic Bezier curve with two control points.
 */
public class CubicScreenElement extends ShapeScreenElement {
    public static final String TAG_NAME = "Cubic";

    private Expression mEndXExp;
    private Expression mEndYExp;
    private Expression mControlXExp;
    private Expression mControlYExp;
    private Expression mControlX1Exp;
    private Expression mControlY1Exp;

    /**
     * The cached path and the coordinates it was last built from; updatePath compares against
     * these to skip rebuilding.
     */
    private Path mPath = new Path();
    private float mEndX;
    private float mEndY;
    private float mControlX;
    private float mControlY;
    private float mControlX1;
    private float mControlY1;

    public CubicScreenElement(Element ele, ScreenElementRoot root) {
        super(ele, root);

        // Attributes x1/y1 and x2/y2 are the two control points, and x3/y3 is the end point.
        mControlXExp = Expression.build(ele.getAttribute("x1"));
        mControlYExp = Expression.build(ele.getAttribute("y1"));
        mControlX1Exp = Expression.build(ele.getAttribute("x2"));
        mControlY1Exp = Expression.build(ele.getAttribute("y2"));
        mEndXExp = Expression.build(ele.getAttribute("x3"));
        mEndYExp = Expression.build(ele.getAttribute("y3"));
    }

    /**
     * Each getter returns 0 when its expression is null; otherwise it returns the scaled
     * evaluation against the context variables.
     */
    private final float getEndX() {
        return mEndXExp != null ? scale(mEndXExp.evaluate(getContext().mVariables)) : 0;
    }

    private final float getEndY() {
        return mEndYExp != null ? scale(mEndYExp.evaluate(getContext().mVariables)) : 0;
    }

    private final float getControlX() {
        return mControlXExp != null ? scale(mControlXExp.evaluate(getContext().mVariables)) : 0;
    }

    private final float getControlY() {
        return mControlYExp != null ? scale(mControlYExp.evaluate(getContext().mVariables)) : 0;
    }

    private final float getControlX1() {
        return mControlX1Exp != null ? scale(mControlX1Exp.evaluate(getContext().mVariables)) : 0;
    }

    private final float getControlY1() {
        return mControlY1Exp != null ? scale(mControlY1Exp.evaluate(getContext().mVariables)) : 0;
    }

    private void updatePath() {
        // C(x1,y1), C1(x2,y2), END(x3,y3)
        float cx = getControlX();
        float cy = getControlY();
        float cx1 = getControlX1();
        float cy1 = getControlY1();
        float ex = getEndX();
        float ey = getEndY();
        if (cx != mControlX || cy != mControlY ||
                cx1 != mControlX1 || cy1 != mControlY1 ||
                ex != mEndX || ey != mEndY) {
            // rewind clears the old curve so segments do not pile up. With no moveTo, cubicTo
            // starts at (0,0), the element origin.
            mPath.rewind();
            mPath.cubicTo(cx, cy, cx1, cy1, ex, ey);
            // These are stored only after a rebuild, so a later draw with identical values reuses
            // the path unchanged.
            mControlX = cx;
            mControlY = cy;
            mControlX1 = cx1;
            mControlY1 = cy1;
            mEndX = ex;
            mEndY = ey;
        }
    }

    @Override
    public void onDraw(Canvas c, DrawMode mode) {
        updatePath();
        c.drawPath(mPath, mPaint);
    }
}
