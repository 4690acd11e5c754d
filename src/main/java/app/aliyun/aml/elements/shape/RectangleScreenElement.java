/*
 * Draws a plain or rounded rectangle over the element's box. getBox, shared with ArcScreenElement,
 * adjusts the box for each stroke mode and returns null when nothing is left to draw.
 */
package app.aliyun.aml.elements.shape;

import android.graphics.Canvas;
import android.graphics.RectF;

import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.data.Expression;

import org.w3c.dom.Element;

/**
 * A rectangle filling the element's box, with round corners of radius cornerRadius (an
 * expression in layout units) when it is above 0.
 */
public class RectangleScreenElement extends ShapeScreenElement {
    public static final String TAG_NAME = "Rectangle";

    private final Expression mCornerRadiusExp;

    public RectangleScreenElement(Element node, ScreenElementRoot root) {
        super(node, root);
        mCornerRadiusExp = Expression.build(node.getAttribute("cornerRadius"));
    }

    /**
     * The box (left, top, width, height, relative to the anchor) grown by half the weight on
     * each side for an outer stroke and shrunk for an inner one; null when nothing is left.
     */
    static RectF getBox(float left, float top, float w, float h, DrawMode mode, float weight) {
        if (w < 0 || h < 0) {
            return null;
        }
        // A stroke is centred on the edge, so moving the edge by half the weight puts the stroke
        // wholly outside or inside the box. A 100 x 50 box with weight 4 becomes 104 x 54 for
        // STROKE_OUTER and 96 x 46 for STROKE_INNER.
        float d = mode == DrawMode.STROKE_OUTER ? weight / 2 : (mode == DrawMode.STROKE_INNER ? -weight / 2 : 0);
        // An inner stroke wider than the box leaves no box; weight 60 on height 50 gives 50 - 60 <
        // 0.
        if (w + 2 * d < 0 || h + 2 * d < 0) {
            return null;
        }
        return new RectF(left - d, top - d, left + w + d, top + h + d);
    }

    @Override
    protected void onDraw(Canvas c, DrawMode mode) {
        RectF r = getBox(getLeft() - getX(), getTop() - getY(), getWidth(), getHeight(), mode, mWeight);
        if (r == null) {
            return;
        }
        // The radius is scaled to pixels. A radius of 0, or a missing expression, draws square
        // corners.
        float radius = mCornerRadiusExp == null ? 0 : scale(mCornerRadiusExp.evaluate(getVariables()));
        if (radius > 0) {
            c.drawRoundRect(r, radius, radius, mPaint);
        } else {
            c.drawRect(r, mPaint);
        }
    }
}
