/*
 * Renders a group of children into its own bitmap instead of onto the screen. init allocates the
 * bitmap and its canvas once, doRender clears and redraws the bitmap each frame, and getBitmap
 * hands it to whatever shows it. finish drops both, after which nothing is drawn and getBitmap
 * returns null.
 */
package app.aliyun.aml.elements;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

import app.aliyun.aml.ScreenElementRoot;

import org.w3c.dom.Element;

/**
 * A group drawn off screen (tag VirtualScreen): each frame its children are drawn into a bitmap
 * of its size (w x h, or the screen's without them), and nothing onto the screen. An Image with
 * srcType="VirtualScreen" and src set to this element's name shows the bitmap; it must come
 * after this element in the layout.
 */
public class VirtualScreen extends ElementGroup {
    private Bitmap mBitmap;
    private Canvas mCanvas;

    public VirtualScreen(Element node, ScreenElementRoot root) {
        super(node, root);
    }

    @Override
    public void init() {
        super.init();
        int w = Math.round(getWidth() < 0 ? mRoot.getScreenWidth() : getWidth());
        int h = Math.round(getHeight() < 0 ? mRoot.getScreenHeight() : getHeight());
        // The size is fixed at init, so later changes of w or h do not resize the bitmap. It is at
        // least 1 x 1 because createBitmap rejects a zero size.
        mBitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public void doRender(Canvas c) {
        if (mCanvas != null) {
            // CLEAR wipes the last frame's pixels, which drawing a transparent colour in the
            // default mode would leave in place.
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            super.doRender(mCanvas);
        }
    }

    @Override
    public void finish() {
        super.finish();
        mBitmap = null;
        mCanvas = null;
    }
}
