/*
 * Centered text view that shows an alert message and shakes it sideways with a decaying animation.
 * When a reset text or a custom reset runnable is set, it restores the text after a delay. alert
 * sets the text and starts the shake. When the shake ends, or at once when shaking is off or there
 * is no room, resetText posts the reset runnable after the timeout. Both the animation and the
 * pending reset are stopped by cancel and on detach, and each new alert replaces the one before.
 */
package app.aliyun.v3.lockscreen.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
* 摇晃型提醒 : 文字
*/
public class ShakeTextView extends AutoScaleTextView {
    private static final int SHAKING_DURATION = 800;
    private static final int RESET_TIMEOUT_MS = 1500;
    /**
     * Cap on the shake amplitude in dp; init converts it to pixels in mMaxOffset.
     */
    private static final int MAX_OFFSET = 40;
    private boolean mShakeEnabled = true;
    private Animator mAnimator;
    private TimeInterpolator mInterpolator = new DecelerateInterpolator();
    private float mMaxOffset;
    /**
     * Set once a custom reset runnable is installed; from then on the reset is posted even when no
     * reset text was given.
     */
    private boolean mCustomReset;

    public ShakeTextView(Context context) {
        super(context);
        init();
    }

    public ShakeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShakeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Delay before the reset runs, taken from the latest alert.
     */
    private int mTimeout;
    private CharSequence mResetText;
    /**
     * resetText removes this runnable before posting it, so at most one reset is pending.
     */
    private Runnable mResetRunnable = new ResetRunnable();

    private class ResetRunnable implements Runnable {
        public void run() {
            setText(mResetText);
        }
    }

    /**
     * 水平摇晃动画，幅度逐渐衰减至 0
     */
    private void startAnimation(float offset) {
        if (offset <= 0) {
            // Nothing to shake: the reset still comes back after the timeout.
            resetText();
            return;
        }
        // The keyframes swing left and right with shrinking amplitude and end at 0. Example:
        // offset 80 px gives -80, 80, -40, 40, about -26.7, 20, 0 over 800 ms, eased by the
        // decelerate interpolator.
        mAnimator = ObjectAnimator.ofFloat(this, View.TRANSLATION_X, -offset, offset,
                -offset / 2, offset / 2, -offset / 3, offset / 4, 0);
        mAnimator.setInterpolator(mInterpolator);
        mAnimator.setDuration(SHAKING_DURATION);
        mAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // A hardware layer during the shake lets the translation redraw without rendering
                // the text again; the layer is dropped when the animation ends.
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setLayerType(View.LAYER_TYPE_NONE, null);
                // The reset is scheduled only after the shake finishes, so the timeout counts from
                // the end of the animation.
                resetText();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        mAnimator.start();
    }

    private void cancelAnimation() {
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.cancel();
        }
        mAnimator = null;
    }

    @Override
    @Deprecated
    public void setGravity(int gravity) {
        // Default Gravity.CENTER
    }

    private void resetText() {
        // Removing first keeps a single pending reset when this runs more than once.
        removeCallbacks(mResetRunnable);

        // 设置了自定义重置回调或重置文字时，延时执行重置
        if (mCustomReset || mResetText != null) {
            postDelayed(mResetRunnable, mTimeout);
        }
    }

    /**
     * Uses the 1500 ms timeout and no reset text, so without a custom reset runnable the message
     * stays.
     */
    public void alert(CharSequence msg) {
        alert(msg, RESET_TIMEOUT_MS);
    }

    public void alert(CharSequence msg, int timeoutMs) {
        alert(msg, null, timeoutMs);
    }

    public void alert(CharSequence msg, CharSequence reset, int timeoutMs) {
        // The reset text and timeout are stored before any branch, so a reset always uses the
        // latest alert's values.
        mResetText = reset;
        mTimeout = timeoutMs;
        // A null msg keeps the current text but still shakes it.
        if (msg != null) {
            setText(msg);
        }
        if (mShakeEnabled) {
            cancelAnimation();
            removeCallbacks(mResetRunnable);
            // The offset is the free space on each side of the centered first line, capped at 40
            // dp, so the shake keeps the text inside the view. Example: width 600, line width 400
            // and density 2 give min(80, 100) = 80 px; text as wide as the view gives 0 and no
            // shake.
            startAnimation(Math
                    .min(mMaxOffset, (getWidth() - getLayout().getLineWidth(0)) / 2));
        } else {
            removeCallbacks(mResetRunnable);
            resetText();
        }
    }

    /**
     * Stops the shake and any pending reset and leaves the current text in place.
     */
    public void cancel() {
        cancelAnimation();
        removeCallbacks(mResetRunnable);
    }

    public void toggleShake(boolean enabled) {
        mShakeEnabled = enabled;
    }

    private void init() {
        // Calls the parent directly, because this class's setGravity ignores every call.
        super.setGravity(Gravity.CENTER);
        mMaxOffset = MAX_OFFSET * getResources().getDisplayMetrics().density;

        // 关闭自动缩放保证宽度一致
        mAutoScale = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // 取消正在执行的动画
        cancelAnimation();
        // 移除待执行的重置回调（取消动画时的结束回调会再次投递）
        removeCallbacks(mResetRunnable);
    }

    public void setResetRunable(Runnable r) {
        // The old runnable is removed while the field still refers to it; after the swap,
        // removeCallbacks could no longer find it.
        mCustomReset = true;

        removeCallbacks(mResetRunnable);
        mResetRunnable = r;
    }
}
