/*
 * Abstract view that draws a path supplied by a subclass, plus the same pressed-state circle as
 * the other dead-zone views. On every size change the shared Path is emptied and passed to
 * onUpdatePath(Path, int, int) to be rebuilt for the new bounds. Touch events animate the circle's
 * alpha and radius. setEnabled halves the path's alpha and clears the circle. setColor sets the
 * color of both paints, and the circle's alpha is overridden at draw time.
 */
package app.aliyun.v3.lockscreen.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public abstract class DeadZonePathView extends View {
	public static final String TAG = "DeadZonePathView";
	public static final boolean DEBUG = true;

	private static final int ALPHA_MAX = 0x40;
	private static final int ALPHA_MIN = 0x30;
	private static final int ANIM_DURATION = 100;
	
	private float mRadiusMax;
	private float mRadiusMin;
	private float mRadius;
	private int mAplha;
	private int mPathAlpha = 255;
	private boolean mDown;
	
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
	private Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
	private boolean mFillWidthOrHeight = false;
	private Path mPath = new Path();
	private Animator mAnimator;
	
	public DeadZonePathView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public DeadZonePathView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DeadZonePathView(Context context) {
		super(context);
		init();
	}

	private void init() {
		mPaint.setColor(Color.WHITE);
	}
	
	public void setColor(int color){
		mPaint.setColor(color);
		mPathPaint.setColor(color);
		// The color's alpha byte is stored so setEnabled can halve or restore it.
		mPathAlpha = color >>> 24;
	}
	
	/**
	 * Returns the live paint, so changes made to it apply from the next draw.
	 */
	public Paint getPathPaint(){
		return mPathPaint;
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
		
		// The path is cleared first, so subclasses build into an empty path in view pixel
		// coordinates.
		mPath.rewind();
		onUpdatePath(mPath, w, h);
	}
	
	/**
	 * Rebuilds from the current size; called before layout it gets width and height of 0.
	 */
	public void onUpdatePath(){
		mPath.rewind();
		onUpdatePath(mPath, getWidth(), getHeight());
	}
	
	public abstract void onUpdatePath(Path path, int width, int height);

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isEnabled()){
			final int action = event.getAction();
			if (action == MotionEvent.ACTION_OUTSIDE || action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_CANCEL) {
				// Fades the circle out while shrinking it toward len / 2.5.
				startAnimation(0, mRadiusMin);
				mDown = false;
			} else if (action == MotionEvent.ACTION_DOWN){
				// A repeated down is ignored until up, cancel or outside clears mDown.
				if (!mDown){
					mAplha = ALPHA_MIN;
					// The radius is set to the maximum at once, so only alpha rises from 0x30 to
					// 0x40.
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
		// A disabled view halves the path alpha, e.g. 255 becomes 127, and a later enable restores
		// it.
		mPathPaint.setAlpha(enabled ? mPathAlpha : mPathAlpha / 2);
		if (!enabled){
			cancelAnimation();
			setZoneAlpha(0);
			setRadius(0);
		}
	}
	
	protected void setZoneAlpha(int alpha){
		this.mAplha = alpha;
	}
	
	/**
	 * Invalidating redraws each animation frame and so also applies the latest zone alpha.
	 */
	protected void setRadius(float r){
		this.mRadius = r;
		invalidate();
	}
	
	/**
	 * Animates from the current alpha and radius so an interrupted press continues smoothly.
	 */
	private void startAnimation(int alpha, float r){
		cancelAnimation();
		mAnimator = ObjectAnimator.ofPropertyValuesHolder(DeadZonePathView.this,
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
		super.onDraw(c);
		// The circle is skipped at zero radius or alpha, and the path is drawn last so it stays
		// above the circle.
		if (this.mRadius > 0 && mAplha > 0){
			int w = getWidth() / 2;
			int h = getHeight() / 2;
			mPaint.setAlpha(mAplha);
			c.drawCircle(w, h, this.mRadius, mPaint);
		}
		c.drawPath(mPath, mPathPaint);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		cancelAnimation();
	}
	
	/**
	 * No overlap lets view alpha be applied without an offscreen buffer.
	 */
	public boolean hasOverlappingRendering() {
        return false;
    }
}
