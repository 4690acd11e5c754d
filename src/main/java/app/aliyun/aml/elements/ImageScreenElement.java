package app.aliyun.aml.elements;

import android.graphics.Bitmap;
import android.graphics.Paint;

import app.aliyun.aml.ScreenElementRoot;

import org.w3c.dom.Element;

// SKELETON: to be written in full.
public class ImageScreenElement extends AnimatedScreenElement {
    protected BitmapProvider mBitmapProvider;
    protected boolean mRecycleBitmap;
    protected Paint mPaint = new Paint();
    protected Bitmap mCurrentBitmap;

    public ImageScreenElement(Element node, ScreenElementRoot root) {
        super(node, root);
    }

    public void setBitmap(Bitmap b) {
        mCurrentBitmap = b;
    }

    public void setRecycleBitmap(boolean b) {
        mRecycleBitmap = b;
    }

    protected void updateBitmapInfo() {
    }
}
