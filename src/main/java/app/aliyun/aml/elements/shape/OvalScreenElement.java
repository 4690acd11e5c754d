/*
 * Draws an ellipse centred on the element origin, sized by the element's width and height, with
 * the bounds adjusted by the stroke weight for each draw mode.
 */
package app.aliyun.aml.elements.shape;

import android.graphics.Canvas;
import android.graphics.RectF;

import app.aliyun.aml.ScreenElementRoot;

import org.w3c.dom.Element;

/**
 * An oval.
 */
public class OvalScreenElement extends ShapeScreenElement {
    public static final String TAG_NAME = "Oval";
    public static final String TAG_NAME1 = "Ellipse";

    public OvalScreenElement(Element ele, ScreenElementRoot root) {
        super(ele, root);

        // Force the origin to be at the center.
        mAlign = Align.CENTER;
        mAlignV = AlignV.CENTER;
    }

    @Override
    public void onDraw(Canvas c, DrawMode mode) {
        float w = getWidth();
        float h = getHeight();
        if (w < 0 || h < 0) {
            return;
        }
        if (mode == DrawMode.STROKE_OUTER) {
            // The full weight is added because half of it lies on each side; for example, width
            // 100 with weight 6 gives 106, so the bounds run from -53 to 53.
            w += mWeight;
            h += mWeight;
        } else if (mode == DrawMode.STROKE_INNER) {
            w -= mWeight;
            h -= mWeight;
            // When the inner stroke is wider than the shape, nothing is drawn.
            if (w < 0 || h < 0) {
                return;
            }
        }
        float left = -w / 2;
        float top = -h / 2;
        c.drawOval(new RectF(left, top, left + w, top + h), mPaint);
    }
}
