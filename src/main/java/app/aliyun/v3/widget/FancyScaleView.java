/*
 * A view that draws its content enlarged by the root's matrix scale and maps touches back by the
 * inverse factor. Content laid out at the reduced size therefore fills the view. On resized
 * screens it keeps the status bar height as a top margin. That margin is subtracted in onLayout
 * before the layout size is converted into the root's units.
 */
package app.aliyun.v3.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;
import android.view.MotionEvent;

import app.aliyun.aml.AdvancedView;
import app.aliyun.aml.RenderThread;

public class FancyScaleView extends AdvancedView {
	private static final String LOG_TAG = "FancyScaleView";

	private float mMatrixScale = 1.0f;
	private Matrix mTouchMatrix;

	protected int mMarginTop;
	private FancyElementRoot mRoot;

	public FancyScaleView(Context context, FancyElementRoot root) {
		super(context, root);
		init(root);
	}

	public FancyScaleView(Context context, FancyElementRoot root, RenderThread renderThread) {
		super(context, root, renderThread);
		init(root);
	}

	private void init(FancyElementRoot root) {
		if (root.isResizedScreen()) {
			// The margin stays 0 when the screen is not resized or the platform dimension is not
			// found.
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				mMarginTop = getResources().getDimensionPixelSize(resourceId);
			}
		}
		mRoot = root;
		// mRoot is set first because onLayout reads it; a scale of 1.0 returns early and leaves no
		// touch matrix.
		setMatrixScale(root.getMatrixScale());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mTouchMatrix != null) {
			event.transform(mTouchMatrix);
		}

		return super.onTouchEvent(event);
	}

	public void setMatrixScale(float scale) {
		if (mMatrixScale == scale) {
			return;
		}
		mMatrixScale = scale;
		if (scale == 1.0f) {
			mTouchMatrix = null;
		} else {
			if (mTouchMatrix == null) {
				mTouchMatrix = new Matrix();
			}
			// Touches use the inverse factor. Example: with a scale of 1.5, touches are scaled by
			// about 0.667, so a tap at x = 1080 arrives at 720.
			scale = 1.0f / scale;
			mTouchMatrix.setScale(scale, scale);
		}

		if (DEBUG) {
			Log.d(LOG_TAG, "matrixScale:" + mMatrixScale);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mMatrixScale != 1.0f) {
			// The canvas is scaled before the base class draws, so all content is enlarged
			// together.
			canvas.scale(mMatrixScale, mMatrixScale);
		}
		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if(changed) {
			// Example: a root scale of 1 with a matrix scale of 1.5 turns a 1080 px wide layout
			// into 720 units.
			float scale = mRoot.getScale() * mMatrixScale;
			int width = right - left;
			int height = bottom - top;
			// The top margin is removed only when the view does not fit system windows and its
			// height equals the root's screen height.
			if(!getFitsSystemWindows() && height == mRoot.getScreenHeight()) {
				height -= mMarginTop;
			}

			updateViewSize(width / (double) scale, height / (double) scale);
		}
	}
}
