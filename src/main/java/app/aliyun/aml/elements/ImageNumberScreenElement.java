/*
 * Draws a number as a row of digit images. The constructor splits src into a base name and an
 * extension. init, and each tick while visible, evaluate the number expression. When the text
 * changes, the bitmaps and their total scaled size are rebuilt. getWidth and getHeight fall back
 * to that size when w or h is absent. doRender places the bitmaps side by side from the box's left
 * edge.
 */
package app.aliyun.aml.elements;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.data.Expression;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * A number drawn with digit images (tag ImageNumber): the value of the expression number, each
 * character drawn with an image named after src, e.g. src="num.png" gives num_0.png .. num_9.png,
 * and num_dot.png for '.' and ':'. The images stand side by side from the left of the box, each
 * at its size times the root's scale; without w and h the box is as large as the images.
 */
public class ImageNumberScreenElement extends AnimatedScreenElement {
    private final String mSrcName;
    private final String mSrcExt;
    private final Expression mNumberExp;
    private final ArrayList<Bitmap> mDigits = new ArrayList<Bitmap>();
    private final Paint mPaint = new Paint();
    private final RectF mRect = new RectF();
    private String mText;
    private float mDigitsWidth;
    private float mDigitsHeight;

    public ImageNumberScreenElement(Element node, ScreenElementRoot root) {
        super(node, root);
        String src = node.getAttribute("src");
        int dot = src.lastIndexOf('.');
        // For example, "num.png" gives "num" and ".png". A src without a dot is used whole, with
        // no extension.
        mSrcName = dot < 0 ? src : src.substring(0, dot);
        mSrcExt = dot < 0 ? "" : src.substring(dot);
        mNumberExp = Expression.build(node.getAttribute("number"));
        mPaint.setFilterBitmap(true);
    }

    /**
     * The characters to draw now.
     */
    protected String getNumberText() {
        return mNumberExp == null ? null : mNumberExp.evaluateStr(getVariables());
    }

    private void updateDigits() {
        String text = getNumberText();
        // Rebuilds only when the text changes; null text keeps the previous digits.
        if (text == null || text.equals(mText)) {
            return;
        }
        mText = text;
        mDigits.clear();
        mDigitsWidth = 0;
        mDigitsHeight = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Any other character, such as '-', gets no image and is skipped without leaving a
            // gap.
            String name = ch == '.' || ch == ':' ? "dot" : (Character.isDigit(ch) ? String.valueOf(ch) : null);
            Bitmap b = name == null ? null
                    : getContext().mResourceManager.getBitmap(mSrcName + "_" + name + mSrcExt);
            // A bitmap the resource manager cannot provide is also skipped.
            if (b != null) {
                mDigits.add(b);
                // Widths add up and the height is the tallest image. For example, at scale 2,
                // images 10 and 12 wide and 20 tall give 44 by 40.
                mDigitsWidth += scale(b.getWidth());
                mDigitsHeight = Math.max(mDigitsHeight, scale(b.getHeight()));
            }
        }
    }

    @Override
    public void init() {
        super.init();
        updateDigits();
    }

    @Override
    public void tick(long currentTime) {
        super.tick(currentTime);
        if (isVisible()) {
            updateDigits();
        }
    }

    @Override
    public float getWidth() {
        float w = super.getWidth();
        // An explicit w only moves the box for alignment; the digits keep their own sizes.
        return w < 0 ? mDigitsWidth : w;
    }

    @Override
    public float getHeight() {
        float h = super.getHeight();
        return h < 0 ? mDigitsHeight : h;
    }

    @Override
    public void doRender(Canvas c) {
        // The canvas is at the anchor, so this is the box's left edge relative to it. For example,
        // CENTER with a width of 44 gives -22.
        float left = getLeft() - getX();
        float top = getTop() - getY();
        mPaint.setAlpha(getAlpha());
        for (Bitmap b : mDigits) {
            float w = scale(b.getWidth());
            // Each digit is drawn at its own scaled size, not stretched to fill the box.
            mRect.set(left, top, left + w, top + scale(b.getHeight()));
            c.drawBitmap(b, null, mRect, mPaint);
            left += w;
        }
    }
}
