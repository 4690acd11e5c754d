/*
 * Draws one line of text whose string is worked out again on init, on setText and on each tick
 * while visible. updateText stores that string in mText and sets the size and colour of mPaint,
 * and getWidth, getHeight and doRender all measure from that stored text and paint. A string given
 * by setText wins over textExp, and textExp wins over the formatted text attribute.
 */
package app.aliyun.aml.elements;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;

import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.data.Expression;
import app.aliyun.aml.util.ColorParser;
import app.aliyun.aml.util.Utils;

import org.w3c.dom.Element;

/**
 * A line of text (tag Text): the string of the expression textExp, or else the attribute text
 * (alternatively format) with its @name and #name replaced by the variables; setText replaces
 * both. color (default white, may be "@name"), size (layout units, default 24). Without w the
 * box is as wide as the text, without h as high as the font; the text sits in the box by align.
 */
public class TextScreenElement extends AnimatedScreenElement {
    private static final float DEFAULT_SIZE = 24;

    private final String mFormat;
    private final Expression mTextExp;
    private final ColorParser mColorParser;
    private final float mSize;
    private final Paint mPaint = new Paint();
    private String mSetText;
    private String mText = "";

    public TextScreenElement(Element node, ScreenElementRoot root) {
        super(node, root);
        String format = node.getAttribute("text");
        mFormat = TextUtils.isEmpty(format) ? node.getAttribute("format") : format;
        mTextExp = Expression.build(node.getAttribute("textExp"));
        String color = node.getAttribute("color");
        mColorParser = new ColorParser(TextUtils.isEmpty(color) ? "#FFFFFFFF" : color);
        mSize = Utils.getStringAsFloat(node.getAttribute("size"), DEFAULT_SIZE);
        mPaint.setAntiAlias(true);
    }

    /**
     * Shows this text instead of the one of the layout.
     */
    public void setText(String text) {
        // Passing null hands the text back to the layout's textExp or format on the next update.
        mSetText = text;
        updateText();
        requestUpdate();
    }

    /**
     * The text of this element now.
     */
    protected String getText() {
        if (mSetText != null) {
            return mSetText;
        }
        if (mTextExp != null) {
            return mTextExp.evaluateStr(getVariables());
        }
        return Utils.formatText(mFormat, getVariables());
    }

    private void updateText() {
        String text = getText();
        // A null string from the expression or the format is kept as an empty string, so
        // measureText and drawText always get a string.
        mText = text == null ? "" : text;
        // The size is in layout units, so scale turns 24 into pixels. It is set here, before
        // getWidth or doRender measure anything.
        mPaint.setTextSize(scale(mSize));
        mPaint.setColor(mColorParser.getColor(getVariables()));
    }

    @Override
    public void init() {
        super.init();
        updateText();
    }

    @Override
    public void tick(long currentTime) {
        super.tick(currentTime);
        if (isVisible()) {
            updateText();
        }
    }

    @Override
    public float getWidth() {
        float w = super.getWidth();
        // A negative width means w was not given. The box then fits the current text exactly, so
        // LEFT, CENTER and RIGHT all draw at the same place.
        return w < 0 ? mPaint.measureText(mText) : w;
    }

    @Override
    public float getHeight() {
        float h = super.getHeight();
        return h < 0 ? mPaint.getFontSpacing() : h;
    }

    @Override
    public void doRender(Canvas c) {
        float textWidth = mPaint.measureText(mText);
        float left = getLeft() - getX();
        // room is negative when the text is wider than the box. Centred text then overflows
        // equally on both sides, and right-aligned text overflows to the left; for example, 100 px
        // of text in an 80 px box starts at left - 10 when centred.
        float room = getWidth() - textWidth;
        if (mAlign == Align.CENTER) {
            left += room / 2;
        } else if (mAlign == Align.RIGHT) {
            left += room;
        }
        int color = mColorParser.getColor(getVariables());
        mPaint.setColor(color);
        mPaint.setAlpha(getAlpha(color >>> 24));
        // ascent is negative, so subtracting it puts the baseline the font's ascent below the top
        // of the box, and the tallest glyphs touch the top.
        c.drawText(mText, left, getTop() - getY() - mPaint.ascent(), mPaint);
    }
}
