/*
 * Draws an arc or pie of an oval centred on the element's anchor, with the angles read from
 * expressions on each draw.
 */
package app.aliyun.aml.elements.shape;

import android.graphics.Canvas;
import android.graphics.RectF;

import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.data.Expression;

import org.w3c.dom.Element;

/**
 * An arc of the oval w x h centred on the anchor, from startAngle over sweep degrees (clockwise
 * from three o'clock, both expressions); close="true" closes it through the centre as a pie.
 */
public class ArcScreenElement extends ShapeScreenElement {
    public static final String TAG_NAME = "Arc";

    private final Expression mStartAngleExp;
    private final Expression mSweepExp;
    private final boolean mClose;

    public ArcScreenElement(Element node, ScreenElementRoot root) {
        super(node, root);
        mStartAngleExp = Expression.build(node.getAttribute("startAngle"));
        mSweepExp = Expression.build(node.getAttribute("sweep"));
        mClose = Boolean.parseBoolean(node.getAttribute("close"));

        // Force the origin to be at the center.
        mAlign = Align.CENTER;
        mAlignV = AlignV.CENTER;
    }

    @Override
    protected void onDraw(Canvas c, DrawMode mode) {
        float w = getWidth();
        float h = getHeight();
        // The oval is w x h centred on the anchor, grown or shrunk for the stroke by getBox. A
        // negative size, or an inner stroke wider than the oval, draws nothing.
        RectF r = RectangleScreenElement.getBox(-w / 2, -h / 2, w, h, mode, mWeight);
        if (r == null) {
            return;
        }
        // Angles are in degrees and, unlike lengths, are not scaled. A missing expression gives 0,
        // so without sweep the arc has no length.
        float start = mStartAngleExp == null ? 0 : (float) mStartAngleExp.evaluate(getVariables());
        float sweep = mSweepExp == null ? 0 : (float) mSweepExp.evaluate(getVariables());
        // mClose joins both ends to the centre, giving a pie slice instead of an open arc.
        c.drawArc(r, start, sweep, mClose, mPaint);
    }
}
