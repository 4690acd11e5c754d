/*
 * Draws a shape element described by layout XML as a fill pass and a stroke pass, while subclasses
 * supply the geometry through onDraw. The constructor reads colors, weight, cap, dash pattern,
 * stroke alignment, blend mode and optional shader children, and puts most of them into one shared
 * Paint. tick runs only while the element is visible and refreshes colors, shaders, weight and
 * blend mode from variables. doRender then sets up the Paint for each pass and draws either onto
 * the target canvas or into an offscreen buffer bitmap that is then drawn onto the target. finish
 * stops the shaders and drops the buffer.
 */
package app.aliyun.aml.elements.shape;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.Log;

import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.data.Expression;
import app.aliyun.aml.data.Variables;
import app.aliyun.aml.elements.AnimatedScreenElement;
import app.aliyun.aml.elements.shader.ShadersElement;
import app.aliyun.aml.util.ColorParser;
import app.aliyun.aml.util.Utils;

import org.w3c.dom.Element;

/**
 * Subclasses implement onDraw for their geometry. Both passes reuse mPaint, so style, shader,
 * color and alpha are set again before each pass rather than carried over from the previous one.
 */
public abstract class ShapeScreenElement extends AnimatedScreenElement {
    private static final String LOG_TAG = "ShapeScreenElement";

    // Properties
    protected ColorParser mStrokeColorParser;
    protected ColorParser mFillColorParser;

    private int mStrokeColor;
    private int mFillColor;
    /**
     * Fixed at construction and passed to onDraw for the stroke pass only; the fill pass always
     * receives DrawMode.FILL.
     */
    private final DrawMode mStrokeAlign;
    private boolean mUseBuffer;
    protected float mWeight;

    protected ShadersElement mStrokeShadersElement;
    protected ShadersElement mFillShadersElement;

    // Expressions
    protected Expression mWeightExp;
    protected Expression mParticleColorExp;
    protected Expression mXfermodeNumExp;

    // Other
    protected Paint mPaint = new Paint();
    /**
     * Holds -1 until a number has been applied. tick compares against it, so the first evaluated
     * value other than -1 installs a blend mode.
     */
    protected int mXfermodeNum = -1;

    /**
     * Created on first use as {-1} and passed to the resource manager with every buffer bitmap
     * request.
     */
    private int[] mKey;
    private Canvas mBufferCanvas;
    private Paint mBufferPaint;
    private Bitmap mBufferBitmap;
    private boolean mUseStrokeColorHeader;
    private boolean mUseFillColorHeader;

    protected enum DrawMode {
        STROKE_CENTER,
        STROKE_OUTER,
        STROKE_INNER,
        // none stroke
        FILL;
        /**
         * Any value other than "inner" or "center" maps to STROKE_OUTER, including an empty or
         * missing attribute, because equalsIgnoreCase on the literal returns false for null.
         */
        public static DrawMode getStrokeAlign(String strMode) {
            if ("inner".equalsIgnoreCase(strMode)) {
                return DrawMode.STROKE_INNER;
            } else if ("center".equalsIgnoreCase(strMode)) {
                return DrawMode.STROKE_CENTER;
            } else {
                return DrawMode.STROKE_OUTER;
            }
        }
    }

    public ShapeScreenElement(Element node, ScreenElementRoot root) {
        super(node, root);
        // Default stroke width is one scaled unit. It is replaced every visible tick if a weight
        // expression exists.
        mWeight = scale(1.0);

        String strokeColor = node.getAttribute("strokeColor");
        if (!TextUtils.isEmpty(strokeColor)) {
            mStrokeColorParser = new ColorParser(strokeColor);
        }

        String fillColor = node.getAttribute("fillColor");
        if (!TextUtils.isEmpty(fillColor)) {
            mFillColorParser = new ColorParser(fillColor);
        }
        // Boolean.parseBoolean is true only for "true" in any case, so a missing attribute
        // disables buffering.
        mUseBuffer = Boolean.parseBoolean(node.getAttribute("buffer"));
        mWeightExp = Expression.build(node.getAttribute("weight"));
        mParticleColorExp = Expression.build(node.getAttribute("particle_color"));
        Paint.Cap cap = getCap(node.getAttribute("cap"));
        mPaint.setStrokeCap(cap);

        float[] dashPathIntervals = resolveDashIntervals(node);
        if(dashPathIntervals != null) {
            // A phase of 0 starts the pattern at the beginning of the first dash.
            DashPathEffect dashPathEffect = new DashPathEffect(dashPathIntervals, 0);
            mPaint.setPathEffect(dashPathEffect);
        }

        mStrokeAlign = DrawMode.getStrokeAlign(node.getAttribute("strokeAlign"));
        mXfermodeNumExp = Expression.build(node.getAttribute("xfermodeNum"));

        // A numeric xfermode expression takes precedence. The static xfermode name is applied only
        // when no expression was built.
        if(mXfermodeNumExp == null) {
            String xfermode = node.getAttribute("xfermode");
            if (!TextUtils.isEmpty(xfermode)) {
                mPaint.setXfermode(new PorterDuffXfermode(Utils.getPorterDuffMode(xfermode)));
            }
        }

        mUseStrokeColorHeader = Boolean.parseBoolean(node.getAttribute("strokeColorHeader"));
        mUseFillColorHeader = Boolean.parseBoolean(node.getAttribute("fillColorHeader"));
        mPaint.setAntiAlias(true);
        loadShadersElement(node, root);
    }

    private int[] getKey() {
        if (mKey == null) {
            mKey = new int[] {-1};
        }
        return mKey;
    }

    /**
     * An empty or unrecognised value keeps BUTT.
     */
    private final Paint.Cap getCap(String strCap) {
        Paint.Cap cap = Paint.Cap.BUTT;
        if (!TextUtils.isEmpty(strCap)) {
            if (strCap.equalsIgnoreCase("round")) {
                cap = Paint.Cap.ROUND;
            } else if (strCap.equalsIgnoreCase("square")) {
                cap = Paint.Cap.SQUARE;
            }
        }
        return cap;
    }

    private void loadShadersElement(Element node, ScreenElementRoot root) {
        Element child = Utils.getChild(node, "StrokeShaders");
        if (child != null) {
            mStrokeShadersElement = new ShadersElement(child, root);
        }

        child = Utils.getChild(node, "FillShaders");
        if (child != null) {
            mFillShadersElement = new ShadersElement(child, root);
        }
    }

    /**
     * Turns the comma-separated dash attribute into a DashPathEffect interval array, returning
     * null when there should be no dash. For example, "10,5" gives {10, 5}. "10,5,3" gives null
     * because the count is odd, and "a,5" logs an error and gives null.
     */
    private float[] resolveDashIntervals(Element node) {
        String dashIntervals = node.getAttribute("dash");
        if(!TextUtils.isEmpty(dashIntervals)) {
            String[] dashIntervalsArray = dashIntervals.split(",");
            int length = dashIntervalsArray.length;
            // the intervals array must contain an even numbers, and the number of elements must be
            // 2 at least
            if(length < 2 || length % 2 != 0) {
                return null;
            }

            float[] dashs = new float[length];
            for(int i = 0; i < length; i++) {
                try {
                    dashs[i] = Float.parseFloat(dashIntervalsArray[i]);
                } catch(NumberFormatException e) {
                    Log.e(LOG_TAG, "dash format error");
                    return null;
                }
            }
            return dashs;
        }
        return null;
    }

    @Override
    public void doRender(Canvas c) {
        // The fill pass runs when either a fill shader or a fill color exists. The shader wins
        // when both are present.
        if (mFillShadersElement != null || mFillColorParser != null) {
            mPaint.setStyle(Paint.Style.FILL);
            if (mFillShadersElement != null) {
                Shader shader = mFillShadersElement.getShader();
                mPaint.setShader(shader);
                mPaint.setAlpha(getAlpha());
            } else {
                Variables vars = getVariables();
                updateFillColor(vars);
                mPaint.setShader(null);
                // setColor also sets alpha from the color, so the following setAlpha must come
                // after it to take effect.
                mPaint.setColor(mFillColor);
                // The unsigned shift extracts the color's alpha byte as 0–255. For example,
                // 0x80FF0000 gives 128, which is passed to getAlpha.
                mPaint.setAlpha(getAlpha(mFillColor >>> 24));
            }

            if (mUseBuffer) {
                Canvas bufferCanvas = getBufferCanvas();
                onDraw(bufferCanvas, DrawMode.FILL);
                // The whole buffer is drawn at the origin with mBufferPaint, so the element's
                // blend mode applies to the pass as a single layer.
                c.drawBitmap(mBufferBitmap, 0, 0, mBufferPaint);
            } else {
                onDraw(c, DrawMode.FILL);
            }
        }

        // A weight of zero or less skips the stroke entirely, even when a stroke color or shader
        // is set.
        if (mWeight > 0 && (mStrokeShadersElement != null || mStrokeColorParser != null)) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mWeight);

            if (mStrokeShadersElement != null) {
                Shader shader = mStrokeShadersElement.getShader();
                mPaint.setShader(shader);
                mPaint.setAlpha(getAlpha());
            } else {
                Variables vars = getVariables();
                updateStrokeColor(vars);
                mPaint.setShader(null);
                mPaint.setColor(mStrokeColor);
                mPaint.setAlpha(getAlpha(mStrokeColor >>> 24));
            }

            if (mUseBuffer) {
                Canvas bufferCanvas = getBufferCanvas();
                // The alignment lets the subclass place the stroke inside, outside or centred on
                // the shape's outline.
                onDraw(bufferCanvas, mStrokeAlign);
                c.drawBitmap(mBufferBitmap, 0, 0, mBufferPaint);
            } else {
                onDraw(c, mStrokeAlign);
            }
        }
    }

    @Override
    protected void onVisibilityChange(boolean visibility) {
        super.onVisibilityChange(visibility);
        if (mStrokeShadersElement != null) {
            mStrokeShadersElement.onVisibilityChange(visibility);
        }
        if (mFillShadersElement != null) {
            mFillShadersElement.onVisibilityChange(visibility);
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (mStrokeShadersElement != null) {
            mStrokeShadersElement.onVisibilityChange(false);
        }
        if (mFillShadersElement != null) {
            mFillShadersElement.onVisibilityChange(false);
        }
        // Clearing the reference makes the next buffered render request a bitmap again, because
        // getBufferCanvas treats null as needing allocation.
        mBufferBitmap = null;
    }

    /**
     * Returns a cleared canvas backed by a bitmap at least as large as the element's maximum and
     * current size.
     */
    private Canvas getBufferCanvas() {
        float mw = getMaxWidth();
        float mh = getMaxHeight();
        // Sizes are rounded up, for example 100.2 becomes 101, so the bitmap never cuts off a
        // fractional edge.
        int nw = (int) Math.ceil(Math.max(mw, getWidth()));
        int nh = (int) Math.ceil(Math.max(mh, getHeight()));

        // The bitmap is replaced only when it must grow. A smaller later size keeps the larger
        // existing bitmap.
        if (mBufferBitmap == null || nw > mBufferBitmap.getWidth() || nh > mBufferBitmap.getHeight()) {
            mBufferBitmap = getContext().mResourceManager.getMaskBufferBitmap(nw, nh, getKey());

            mBufferCanvas = new Canvas(mBufferBitmap);
            mBufferCanvas.setDensity(0);
            // Copy paint
            mBufferPaint = new Paint(mPaint);
            mBufferPaint.setAlpha(255);
            mPaint.setXfermode(null);
        }

        // The buffer is cleared on every call, so the fill and stroke passes are each drawn and
        // composited separately with no leftover pixels.
        mBufferCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

        return mBufferCanvas;
    }

    protected abstract void onDraw(Canvas c, DrawMode mode);

    /**
     * A nonzero header color takes priority when enabled. A header color of 0 falls back to the
     * parser. Nothing changes when a particle color expression exists, because tick assigns the
     * color from that expression instead.
     */
    private void updateFillColor(Variables vars) {
        if (mFillColorParser != null && mParticleColorExp == null) {
            int color = 0;
            if (mUseFillColorHeader) {
                color = mRoot.getHeaderColor();
            }
            if (color == 0) {
                color = mFillColorParser.getColor(vars);
            }
            mFillColor = color;
        }
    }

    /**
     * Follows the same header-then-parser rule as updateFillColor, using the stroke settings.
     */
    private void updateStrokeColor(Variables vars) {
        if (mStrokeColorParser != null && mParticleColorExp == null) {
            int color = 0;
            if (mUseStrokeColorHeader) {
                color = mRoot.getHeaderColor();
            }
            if (color == 0) {
                color = mStrokeColorParser.getColor(vars);
            }
            mStrokeColor = color;
        }
    }

    @Override
    public void tick(long currentTime) {
        super.tick(currentTime);
        if (isVisible()) {
            Variables vars = getVariables();

            if (mStrokeColorParser != null) {
                updateStrokeColor(vars);
                // A particle color overrides the parsed color. An empty result keeps the previous
                // value, and a string Color.parseColor cannot read makes it throw.
                if (mParticleColorExp != null) {
                    String strColor = mParticleColorExp.evaluateStr(getVariables());
                    if (!TextUtils.isEmpty(strColor)) {
                        mStrokeColor = Color.parseColor(strColor);
                    }
                }
            }
            if (mFillColorParser != null) {
                updateFillColor(vars);
                if (mParticleColorExp != null) {
                    String strSolidColor = mParticleColorExp.evaluateStr(getVariables());
                    if (!TextUtils.isEmpty(strSolidColor)) {
                        mFillColor = Color.parseColor(strSolidColor);
                    }
                }
            }

            if (mStrokeShadersElement != null) {
                mStrokeShadersElement.updateShader();
            }
            if (mFillShadersElement != null) {
                mFillShadersElement.updateShader();
            }

            if (mWeightExp != null) {
                // Scaled the same way as the default weight, so expression values use the same
                // units as the constructor default.
                mWeight = scale(mWeightExp.evaluate(vars));
            }

            if(mXfermodeNumExp != null) {
                // The cast truncates, so 3.7 becomes 3. A new PorterDuffXfermode is created only
                // when the number changes, not on every tick.
                int newXfermodeNum = (int) mXfermodeNumExp.evaluate(getVariables());
                if(newXfermodeNum != mXfermodeNum) {
                    mXfermodeNum = newXfermodeNum;
                    mPaint.setXfermode(new PorterDuffXfermode(Utils.getPorterDuffMode(mXfermodeNum)));
                }
            }
        }
    }
}
