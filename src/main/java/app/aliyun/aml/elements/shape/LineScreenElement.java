/*
 * Draws a straight segment from the anchor to an offset given by expressions, which are evaluated
 * again on each draw.
 */
package app.aliyun.aml.elements.shape;

import android.graphics.Canvas;

import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.data.Expression;

import org.w3c.dom.Element;

/**
 * A line from the anchor (x, y) to (x1, y1) from the anchor, in layout units, drawn with the
 * stroke only.
 */
public class LineScreenElement extends ShapeScreenElement {
    public static final String TAG_NAME = "Line";

    private final Expression mX1Exp;
    private final Expression mY1Exp;

    public LineScreenElement(Element node, ScreenElementRoot root) {
        super(node, root);
        mX1Exp = Expression.build(node.getAttribute("x1"));
        mY1Exp = Expression.build(node.getAttribute("y1"));
    }

    @Override
    protected void onDraw(Canvas c, DrawMode mode) {
        // A line encloses no area, so the fill pass draws nothing and only the stroke passes draw
        // the line.
        if (mode == DrawMode.FILL) {
            return;
        }
        // Offsets are scaled to pixels. A missing offset is 0, so with neither given the line has
        // zero length.
        float x1 = mX1Exp == null ? 0 : scale(mX1Exp.evaluate(getVariables()));
        float y1 = mY1Exp == null ? 0 : scale(mY1Exp.evaluate(getVariables()));
        c.drawLine(0, 0, x1, y1, mPaint);
    }
}
