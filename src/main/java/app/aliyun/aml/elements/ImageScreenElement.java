package app.aliyun.aml.elements;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import app.aliyun.aml.ScreenElementRoot;

import org.w3c.dom.Element;

/**
 * An image (tag Image): the bitmap of src from the BitmapProvider named by srcType (a theme file
 * by default), drawn into the element's box: w x h, or the bitmap's size times the root's scale
 * when they are absent. loadAsync="true" lets a provider load in the background.
 */
public class ImageScreenElement extends AnimatedScreenElement {
    protected BitmapProvider mBitmapProvider;
    /**
     * Whether a bitmap given through setBitmap belongs to this element and is recycled on finish.
     */
    protected boolean mRecycleBitmap = true;
    protected Paint mPaint = new Paint();
    protected Bitmap mCurrentBitmap;

    private final String mSrc;
    private final boolean mSync;
    private Bitmap mGivenBitmap;
    private final RectF mRect = new RectF();

    public ImageScreenElement(Element node, ScreenElementRoot root) {
        super(node, root);
        String src = node.getAttribute("src");
        mSrc = TextUtils.isEmpty(src) ? null : src;
        mSync = !Boolean.parseBoolean(node.getAttribute("loadAsync"));
        mBitmapProvider = BitmapProvider.create(root, node.getAttribute("srcType"));
        mPaint.setFilterBitmap(true);
    }

    @Override
    public void init() {
        super.init();
        if (mBitmapProvider != null) {
            mBitmapProvider.init(mSrc);
            updateBitmap();
        }
    }

    @Override
    public void tick(long currentTime) {
        super.tick(currentTime);
        if (mBitmapProvider != null && isVisible()) {
            updateBitmap();
        }
    }

    private void updateBitmap() {
        Bitmap b = mBitmapProvider.getBitmap(mSrc, mSync);
        if (b != mCurrentBitmap) {
            mCurrentBitmap = b;
            updateBitmapInfo();
        }
    }

    /**
     * Shows the given bitmap in place of the provider's.
     */
    public void setBitmap(Bitmap b) {
        if (mBitmapProvider != null) {
            mBitmapProvider.mBitmap = b;
        }
        mGivenBitmap = b;
        if (b != mCurrentBitmap) {
            mCurrentBitmap = b;
            updateBitmapInfo();
            requestUpdate();
        }
    }

    public void setRecycleBitmap(boolean b) {
        mRecycleBitmap = b;
    }

    /**
     * Called when the current bitmap has changed.
     */
    protected void updateBitmapInfo() {
    }

    @Override
    public float getWidth() {
        float w = super.getWidth();
        return w < 0 && mCurrentBitmap != null ? scale(mCurrentBitmap.getWidth()) : w;
    }

    @Override
    public float getHeight() {
        float h = super.getHeight();
        return h < 0 && mCurrentBitmap != null ? scale(mCurrentBitmap.getHeight()) : h;
    }

    @Override
    public void doRender(Canvas c) {
        Bitmap b = mCurrentBitmap;
        if (b == null || b.isRecycled()) {
            return;
        }
        float left = getLeft() - getX();
        float top = getTop() - getY();
        mRect.set(left, top, left + getWidth(), top + getHeight());
        mPaint.setAlpha(getAlpha());
        c.drawBitmap(b, null, mRect, mPaint);
    }

    @Override
    public void finish() {
        super.finish();
        if (mBitmapProvider != null) {
            mBitmapProvider.finish();
        }
        if (mRecycleBitmap && mGivenBitmap != null) {
            mGivenBitmap.recycle();
        }
        mGivenBitmap = null;
        mCurrentBitmap = null;
    }
}
