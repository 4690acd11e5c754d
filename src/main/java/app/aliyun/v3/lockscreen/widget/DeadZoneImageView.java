/*
 * Image view that draws a translucent circle centered behind its image while it is pressed. A down
 * event sets the circle to its full radius and animates its alpha from 0x30 to 0x40. Up, cancel or
 * outside animates alpha to 0 and the radius to the smaller size. The animator drives the
 * zoneAlpha and radius properties starting from their current values. setColor tints both the
 * image and the circle. Disabling dims the image and clears the circle.
 */
package app.aliyun.v3.lockscreen.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class DeadZoneImageView extends ImageView {
	public static final String TAG = "DeadZoneTextView";
	public static final boolean DEBUG = true;

	private static final int ALPHA_MAX = 0x40;
	private static final int ALPHA_MIN = 0x30;
	private static final int ANIM_DURATION = 100;
	
	private float mRadiusMax;
	private float mRadiusMin;
	private float mRadius;
	private int mAplha;
	private int mImageAlpha = 255;
	private boolean mDown;
	
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
	private boolean mFillWidthOrHeight = false;
	private Animator mAnimator;
	
	public DeadZoneImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public DeadZoneImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DeadZoneImageView(Context context) {
		super(context);
		init();
	}

	private void init() {
		mPaint.setColor(Color.WHITE);
	}
	
	public void setColor(int color){
		// Takes the color's top byte as the image alpha, e.g. 0x80ff0000 gives 128, and applies
		// the tint forced opaque so tint and transparency stay separate.
		mImageAlpha = color >>> 24;
		setImageAlpha(mImageAlpha);
		setColorFilter(color|0xff000000, PorterDuff.Mode.SRC_ATOP);
		mPaint.setColor(color);
	}
	
	public void setFillWidthOrHeight(boolean fill){
		mFillWidthOrHeight = fill;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// With a height of 101 px, integer division gives a press radius of 50 and a release
		// target of 40.4.
		int len = mFillWidthOrHeight ? w : h;
		mRadiusMax = len / 2;
		mRadiusMin = len / 2.5f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isEnabled()){
			final int action = event.getAction();
			if (action == MotionEvent.ACTION_OUTSIDE || action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_CANCEL) {
				// The circle stops drawing once alpha reaches 0, whatever the radius.
				startAnimation(0, mRadiusMin);
				mDown = false;
			} else if (action == MotionEvent.ACTION_DOWN){
				// A repeated down is ignored until up, cancel or outside clears mDown.
				if (!mDown){
					mAplha = ALPHA_MIN;
					// The radius jumps to the maximum and stays there; only the alpha animates.
					startAnimation(ALPHA_MAX, mRadius = mRadiusMax);
					mDown = true;
				}
			}
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// A disabled view draws the image at half the stored alpha, e.g. 255 becomes 127, and
		// enabling restores the full value.
		setImageAlpha(enabled ? mImageAlpha : mImageAlpha / 2);
		if (!enabled){
			cancelAnimation();
			setZoneAlpha(0);
			setRadius(0);
		}
	}
	
	private void setZoneAlpha(int alpha){
		this.mAplha = alpha;
	}
	
	/**
	 * Invalidating here redraws on every animation frame, which also picks up the new zone alpha.
	 */
	private void setRadius(float r){
		this.mRadius = r;
		invalidate();
	}
	
	private void startAnimation(int alpha, float r){
		// Starting from the current values lets a release during the press animation continue
		// without a jump.
		cancelAnimation();
		mAnimator = ObjectAnimator.ofPropertyValuesHolder(DeadZoneImageView.this,
				PropertyValuesHolder.ofInt("zoneAlpha", this.mAplha, alpha),
				PropertyValuesHolder.ofFloat("radius", this.mRadius, r));
    	mAnimator.setDuration(ANIM_DURATION);
    	mAnimator.start();
	}
	
	private void cancelAnimation(){
		if (mAnimator != null && mAnimator.isRunning()){
			mAnimator.cancel();
		}
		mAnimator = null;
	}
	
	@Override
	public void onDraw(Canvas c) {
		// Drawing before super.onDraw keeps the image on top of the circle.
		if (this.mRadius > 0 && mAplha > 0){
			int w = getWidth() / 2;
			int h = getHeight() / 2;
			mPaint.setAlpha(mAplha);
			c.drawCircle(w, h, this.mRadius, mPaint);
		}
		super.onDraw(c);
	}
	

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		cancelAnimation();
	}
}
