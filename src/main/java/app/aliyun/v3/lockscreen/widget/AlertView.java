/*
 * Shows a short text message in a bar pinned to the bottom of a given parent FrameLayout, fading
 * it in and later out. The first alert attaches the view to the parent, and builds the gradient
 * background and a ShakeTextView child once. Each later alert only replaces the text and starts a
 * fade to full alpha. When the fade-in ends, the child is given mHideRunnable and the display
 * timeout. mHideRunnable fades to transparent and sets GONE. mAnimator always holds the current
 * fade, so each new fade cancels the one before it.
 */
package app.aliyun.v3.lockscreen.widget;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AlertView extends FrameLayout {
	
	/**
	 * Multiplied by display density to get pixels: at density 2.0 the bar and its gradient are 100
	 * px tall.
	 */
	public static final int ALERT_HEIGHT = 50; //dip
	
	private static final int ALERT_FADE_DURATION = 200;
	private static final int DISPLAY_TIMEOUT = 2000;

	private FrameLayout mParent;
	private ShakeTextView mAlert;
	private float mDensity;
	private boolean mShakeEnabled = true;
	/**
	 * The running fade-in or fade-out; it is cancelled before being replaced.
	 */
	private Animator mAnimator;
	
	public AlertView(Context context, FrameLayout parent) {
		super(context);
		setVisibility(GONE);
		mParent = parent;
	}

	public void alert(int resId){
		alert(getContext().getString(resId));
	}
	
	/**
	 * Cancels any current fade, then fades alpha to 0 and sets GONE in the end callback, which
	 * also fires when this fade is later cancelled.
	 */
	private Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
		    checkCancelAnimator();
		    mAnimator = ObjectAnimator.ofFloat(AlertView.this, ALPHA, 0f);
		    mAnimator.addListener(new AnimatorListener() {
				@Override public void onAnimationStart(Animator animation) {}
				@Override public void onAnimationRepeat(Animator animation) {}
				@Override public void onAnimationEnd(Animator animation) {
					setVisibility(GONE);
				}
				@Override public void onAnimationCancel(Animator animation) {}
			});
		    mAnimator.start();
		}
	};
	
	/**
	 * Hides on demand: stops the current fade, calls the child's cancel, then posts the fade-out
	 * to the UI thread.
	 */
	public void cancel() {
		checkCancelAnimator();
		post(mHideRunnable);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops a posted hide and the running fade so neither acts on the view after it leaves the
		// window.
		removeCallbacks(mHideRunnable);
		checkCancelAnimator();
	}
	
	private void checkCancelAnimator(){
		if (mAnimator != null && mAnimator.isRunning()){
			mAnimator.cancel();
		}
		if (mAlert != null){
			mAlert.cancel();
		}
	}
	
	public void toggleShake(boolean shake){
		mShakeEnabled = shake;
		if (mAlert != null){
			mAlert.toggleShake(shake);
		}
	}
	
	public void alert(CharSequence text){
		// A hide posted earlier by cancel would otherwise fade out this new message.
		removeCallbacks(mHideRunnable);
		
		final Context context = getContext();

		// Only on first use: adds the view to the parent, full width and ALERT_HEIGHT dip tall at
		// the bottom. The density read here is reused when the child is built.
		if (getParent() == null){
			mDensity = context.getResources().getDisplayMetrics().density;

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams
					(ViewGroup.LayoutParams.MATCH_PARENT, (int)(ALERT_HEIGHT * mDensity));
			lp.gravity = Gravity.BOTTOM;
			mParent.addView(this, lp);
		}
		
		if (mAlert == null){
			final float density = mDensity;
			
			ShapeDrawable sd = new ShapeDrawable(new RectShape());
			// The gradient runs from transparent at the top to translucent black at the bottom
			// over the bar height, and CLAMP holds the end colors beyond it.
			sd.getPaint().setShader(new LinearGradient(0, 0, 1, (int)(ALERT_HEIGHT * density), 
            		new int[]{0, 0x20000000, 0x40000000, 0x50000000}, null, Shader.TileMode.CLAMP));
			setBackground(sd);
			// Starts transparent so the first fade-in ramps up from 0.
			setAlpha(0);
			
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams
					(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			
			ShakeTextView textview = new ShakeTextView(context);
			textview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			textview.setTextColor(0xd0ffffff);
			textview.setTranslationY(5f * density);
			textview.toggleShake(mShakeEnabled);
			
			mAlert = textview;
			
			addView(textview, lp);
		}
		
		// Keeps the bar above siblings added to the parent after it.
		mParent.bringChildToFront(this);
		mAlert.setText(text);
		
		// After the cancel, whose end callback of a running fade-out sets GONE.
		checkCancelAnimator();
		setVisibility(VISIBLE);
	    mAnimator = ObjectAnimator.ofFloat(this, ALPHA, 1f);
	    mAnimator.setDuration(ALERT_FADE_DURATION);
	    mAnimator.addListener(new AnimatorListener() {
			@Override public void onAnimationStart(Animator animation) {
				mAlert.setLayerType(LAYER_TYPE_HARDWARE, null);
			}
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				// Once fully shown, the child is given mHideRunnable and DISPLAY_TIMEOUT and takes
				// over the rest of the display.
				mAlert.setResetRunable(mHideRunnable);
				mAlert.alert(null, DISPLAY_TIMEOUT);
			}
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
	    mAnimator.start();
	}
	
	/**
	 * Reporting no overlap lets alpha during the fades be applied without an offscreen buffer.
	 */
	public boolean hasOverlappingRendering() {
        return false;
    }
}
