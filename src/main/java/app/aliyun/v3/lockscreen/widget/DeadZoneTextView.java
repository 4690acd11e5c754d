/*
 * Auto-scaling text view with the same pressed-state circle as the other dead-zone views, drawn
 * behind the text. It keeps an enabled color and a half-alpha disabled color. It swaps between
 * them on enable changes unless the text colors are stateful. While disabled it drops the text
 * shadow. Touch events animate the circle's alpha and radius from their current values, and
 * disabling clears the circle.
 */
package app.aliyun.v3.lockscreen.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DeadZoneTextView extends AutoScaleTextView {
	public static final String TAG = "DeadZoneTextView";
	public static final boolean DEBUG = true;

	private static final int ALPHA_MAX = 0x40;
	private static final int ALPHA_MIN = 0x30;
	private static final int ANIM_DURATION = 100;
	
	private float mRadiusMax;
	private float mRadiusMin;
	private float mRadius;
	private int mAplha;
	private int mColor;
	private int mDisabledColor;
	private boolean mDown;
	
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
	private boolean mFillWidthOrHeight = false;
	private Animator mAnimator;
	
	public DeadZoneTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public DeadZoneTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DeadZoneTextView(Context context) {
		super(context);
		init();
	}

	private void init() {
		mPaint.setColor(Color.WHITE);
		// A color from the layout attributes is restored on enable until setTextColor(int).
		mColor = getCurrentTextColor();
		// For example, 0xfa336699 has alpha 0xfa / 2 = 0x7d and becomes 0x7d336699.
		mDisabledColor = (mColor & 0xffffff) | ((mColor >>> 24) / 2 << 24);
	}
	
	@Override
	public void setTextColor(int color) {
		super.setTextColor(color);
		// The circle paint takes the text color too, though onDraw replaces its alpha.
		mPaint.setColor(mColor = color);
		// Same color with half the alpha
		mDisabledColor = (color & 0xffffff) | ((color >>> 24) / 2 << 24);
	}
	
	public void setFillWidthOrHeight(boolean fill){
		mFillWidthOrHeight = fill;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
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
				startAnimation(0, mRadiusMin);
				mDown = false;
			} else if (action == MotionEvent.ACTION_DOWN){
				// Repeated downs are ignored until up, cancel or outside resets mDown.
				if (!mDown){
					mAplha = ALPHA_MIN;
					// The radius snaps to the maximum, and only alpha animates upward.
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
		ColorStateList colors = getTextColors();
		// Only a plain color is swapped, since a stateful list already has a disabled state.
		// super.setTextColor is used so mColor is not replaced.
		if (colors == null || !colors.isStateful()){
			super.setTextColor(enabled ? mColor : mDisabledColor);
		}
		// The shadow is cleared while disabled and restored from the view's stored shadow settings
		// on enable.
		if (getShadowRadius() > 0){
			if (enabled){
				getPaint().setShadowLayer(getShadowRadius(),
						getShadowDx(), getShadowDy(), getShadowColor());
			} else {
				getPaint().clearShadowLayer();
			}
		}
		if (!enabled){
			cancelAnimation();
			setZoneAlpha(0);
			setRadius(0);
		}
	}
	
	private void setZoneAlpha(int alpha){
		this.mAplha = alpha;
	}
	
	private void setRadius(float r){
		this.mRadius = r;
		// Invalidating redraws each animation frame, which also shows the updated zone alpha.
		invalidate();
	}
	
	private void startAnimation(int alpha, float r){
		cancelAnimation();
		mAnimator = ObjectAnimator.ofPropertyValuesHolder(DeadZoneTextView.this,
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
		// Drawn before super.onDraw so the text sits on top of the centered circle.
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
