/*
 * Draws a quadratic Bezier curve from the origin through one control point to an end point, with
 * coordinates evaluated from expressions on each draw. updatePath rebuilds the cached Path only
 * when a coordinate has changed, and onDraw then draws it.
 */
package app.aliyun.aml.elements.shape;

import android.graphics.Canvas;
import android.graphics.Path;

import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.data.Expression;

import org.w3c.dom.Element;

/**
 * A quadratic Bezier curve with one control point.
 */
public class QuadScreenElement extends ShapeScreenElement {
    public static final String TAG_NAME = "Quad";

    private Expression mEndXExp;
    private Expression mEndYExp;
    private Expression mControlXExp;
    private Expression mControlYExp;

    private Path mPath = new Path();
    private float mEndX;
    private float mEndY;
    private float mControlX;
    private float mControlY;

    public QuadScreenElement(Element ele, ScreenElementRoot root) {
        super(ele, root);

        // x1/y1 is the control point and x2/y2 is the end point.
        mControlXExp = Expression.build(ele.getAttribute("x1"));
        mControlYExp = Expression.build(ele.getAttribute("y1"));
        mEndXExp = Expression.build(ele.getAttribute("x2"));
        mEndYExp = Expression.build(ele.getAttribute("y2"));
    }

    /**
     * A null expression gives 0; otherwise the getter returns the scaled value evaluated from the
     * context variables.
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

    private void updatePath() {
        float cx = getControlX();
        float cy = getControlY();
        float ex = getEndX();
        float ey = getEndY();
        // When every coordinate is unchanged, the existing path is kept, which avoids rebuilding
        // it on each draw.
        if (cx == mControlX && cy == mControlY && ex == mEndX && ey == mEndY) {
            return;
        }

        // rewind drops the previous curve. With no moveTo, quadTo starts at (0,0).
        mPath.rewind();
        mPath.quadTo(cx, cy, ex, ey);

        // The cache is updated after building, so the next comparison sees these values.
        mControlX = cx;
        mControlY = cy;
        mEndX = ex;
        mEndY = ey;
    }

    @Override
    public void onDraw(Canvas c, DrawMode mode) {
        updatePath();
        c.drawPath(mPath, mPaint);
    }
}
