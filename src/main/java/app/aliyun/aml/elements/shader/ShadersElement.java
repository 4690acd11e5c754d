/*
 * Builds an Android gradient Shader from a gradient definition and keeps it cached. The
 * constructor reads the expressions and stops once. updateShader evaluates them and rebuilds the
 * shader only when a colour or value differs from the last build, and getShader builds it on first
 * use. onVisibilityChange drops the cached shader and values, so the next getShader builds afresh.
 */
package app.aliyun.aml.elements.shader;

import android.graphics.LinearGradient;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.text.TextUtils;

import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.data.Expression;
import app.aliyun.aml.util.ColorParser;
import app.aliyun.aml.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The gradient of a shape's FillShaders or StrokeShaders: a LinearGradient child (from x, y to
 * x1, y1) or a RadialGradient child (centre x, y and radius), in layout units relative to the
 * shape's anchor, with its colours from its GradientStop children (color, position 0 to 1).
 * The values are expressions, evaluated again by updateShader while the shape is visible.
 */
public class ShadersElement {
    private final ScreenElementRoot mRoot;
    private final boolean mRadial;
    private final Expression mXExp;
    private final Expression mYExp;
    private final Expression mX1Exp;
    private final Expression mY1Exp;
    private final Expression mRadiusExp;
    private final ArrayList<ColorParser> mStopColors = new ArrayList<ColorParser>();
    private final float[] mPositions;
    private int[] mColors;
    private float[] mValues;
    private Shader mShader;

    public ShadersElement(Element node, ScreenElementRoot root) {
        mRoot = root;
        Element gradient = Utils.getChild(node, "RadialGradient");
        // Only a RadialGradient child makes the gradient radial. Without any gradient child, the
        // attributes are read from node itself as a linear gradient.
        mRadial = gradient != null;
        if (gradient == null) {
            gradient = Utils.getChild(node, "LinearGradient");
        }
        if (gradient == null) {
            gradient = node;
        }
        mXExp = Expression.build(gradient.getAttribute("x"));
        mYExp = Expression.build(gradient.getAttribute("y"));
        mX1Exp = Expression.build(gradient.getAttribute("x1"));
        mY1Exp = Expression.build(gradient.getAttribute("y1"));
        mRadiusExp = Expression.build(gradient.getAttribute("radius"));
        ArrayList<Float> positions = new ArrayList<Float>();
        NodeList children = gradient.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Stops are matched case-insensitively and kept in document order. A stop without
            // color is transparent, and one without position sits at 0.
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equalsIgnoreCase("GradientStop")) {
                Element stop = (Element) child;
                String color = stop.getAttribute("color");
                mStopColors.add(new ColorParser(TextUtils.isEmpty(color) ? "#00000000" : color));
                positions.add(Utils.getStringAsFloat(stop.getAttribute("position"), 0));
            }
        }
        mPositions = new float[positions.size()];
        for (int i = 0; i < mPositions.length; i++) {
            mPositions[i] = positions.get(i);
        }
    }

    /**
     * The shader of the values last evaluated; null without two stops.
     */
    public Shader getShader() {
        if (mShader == null) {
            updateShader();
        }
        return mShader;
    }

    /**
     * A shape that is hidden drops its shader; it is made again when needed.
     */
    public void onVisibilityChange(boolean visible) {
        if (!visible) {
            mShader = null;
            mValues = null;
        }
    }

    /**
     * Evaluates the values again and makes a new shader when they changed.
     */
    public void updateShader() {
        // Android gradients need at least two colours, so with fewer stops no shader is made and
        // getShader keeps returning null.
        if (mPositions.length < 2) {
            return;
        }
        int[] colors = new int[mPositions.length];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = mStopColors.get(i).getColor(mRoot.getVariables());
        }
        // All five values are in pixels, because eval multiplies by the root scale. They are
        // compared as one array, so a change of x1 or y1 also rebuilds a radial shader, and a
        // change of radius rebuilds a linear one.
        float[] values = new float[] {eval(mXExp), eval(mYExp), eval(mX1Exp), eval(mY1Exp), eval(mRadiusExp)};
        if (mShader != null && Arrays.equals(colors, mColors) && Arrays.equals(values, mValues)) {
            return;
        }
        mColors = colors;
        mValues = values;
        if (mRadial) {
            // The radius is kept at 1 pixel or more because RadialGradient rejects a radius of 0
            // or below.
            mShader = new RadialGradient(values[0], values[1], Math.max(values[4], 1), colors, mPositions,
                    Shader.TileMode.CLAMP);
        } else {
            mShader = new LinearGradient(values[0], values[1], values[2], values[3], colors, mPositions,
                    Shader.TileMode.CLAMP);
        }
    }

    private float eval(Expression exp) {
        // A missing expression gives 0; x=10 at scale 1.5 gives 15 pixels.
        return exp == null ? 0 : (float) (exp.evaluate(mRoot.getVariables()) * mRoot.getScale());
    }
}
