/*
 * Draws a circle centred on the element origin. The radius comes from an expression evaluated on
 * each draw, then grows or shrinks by half the stroke weight so that an outer or inner stroke lies
 * fully outside or inside the nominal edge.
 */
package app.aliyun.aml.elements.shape;

import android.graphics.Canvas;

import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.data.Expression;
import app.aliyun.aml.util.Utils;

import org.w3c.dom.Element;

/**
 * A circle element.
 */
public class CircleScreenElement extends ShapeScreenElement {
    public static final String TAG_NAME = "Circle";

    private Expression mRadiusExp;

    public CircleScreenElement(Element ele, ScreenElementRoot root) {
        super(ele, root);

        mRadiusExp = Utils.createExp(ele, "r", "radius");

        // Force the origin to be at the center.
        mAlign = Align.CENTER;
        mAlignV = AlignV.CENTER;
    }

    private final float getRadius() {
        // A missing radius expression gives 0; otherwise the evaluated value is passed through
        // scale.
        return mRadiusExp != null ? scale((float) mRadiusExp.evaluate(mRoot.getVariables())) : 0;
    }

    @Override
    public void onDraw(Canvas c, DrawMode mode) {
        float r = getRadius();
        // Example: r 10 with weight 4 draws at 12 for STROKE_OUTER and at 8 for STROKE_INNER.
        if (mode == DrawMode.STROKE_OUTER) {
            r += mWeight / 2.0f;
        } else if (mode == DrawMode.STROKE_INNER) {
            r -= mWeight / 2.0f;
        }
        c.drawCircle(0, 0, r, mPaint);
    }
}
