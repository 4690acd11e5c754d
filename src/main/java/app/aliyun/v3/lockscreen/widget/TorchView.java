/*
 * Draws a torch icon and, while the torch is on, a light beam fanning upward from it, and tilts
 * both with the device using gravity or accelerometer readings. onSizeChanged builds the beam path
 * and the icon rectangle and sets the pivot below the icon. setRotation turns a matrix about that
 * pivot, and onDraw applies it. Sensor events, accepted at most once per 100 ms, start short
 * rotation animations that call setRotation. Torch state comes from updateTorchCover or, when
 * enabled before attach, from a broadcast. The sensor listener and the receiver are registered on
 * attach and removed on detach.
 */
package app.aliyun.v3.lockscreen.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.View;

import app.aliyun.util.Utils;

public class TorchView extends View {
    /**
     * Degrees of rotation per unit of the sensor's x reading; example: x = 3 gives 21 degrees.
     */
    private static final int ANGLE_MULTIPLY = 7;
    /**
     * Milliseconds between accepted sensor events, and also the length of each rotation animation,
     * so one animation roughly ends as the next starts.
     */
    private static final int UPDATE_INTERVAL = 100;
    private static final int COLOR_START = 0x00000000;
    private static final int COLOR_END = 0xffffffff;
    private static final int COLOR_BACKGROUND = 0xff000000;
    /**
     * Distance in dp that the beam's top corners reach past the left, right and top edges of the
     * view.
     */
    private static final int EDGE_LENGTH = 80;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Paint mBgPaint = new Paint();
    private Path mPath = new Path();
    /**
     * Applied in onDraw to turn on antialiasing and bitmap filtering for the rotated drawing.
     */
    private DrawFilter mDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Bitmap mTorch;
    private Rect mTorchRect = new Rect();
    private Context mContext;
    private Matrix mMatrix = new Matrix();
    private int mCenterX;
    private int mBottom;
    private Animator mAnimator;
    private int mEdgeLength;
    boolean mTorchOn = false;
    /**
     * Elapsed-realtime moment at which the torch turned on, or -1 while it is off.
     */
    long mTorchOnMillis = -1;
    private float mRotation;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    /**
     * Read in both onAttachedToWindow and onDetachedFromWindow to decide on registering and
     * unregistering the receiver, so it should keep one value while attached.
     */
    private boolean mReceiveTorchState;

    public TorchView(Context context) {
        super(context);
        mContext = context;
        mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
        // The cast binds to density alone, so density is truncated before the multiply: density
        // 2.75 gives 2 * 80 = 160 px.
        mEdgeLength = (int)context.getResources().getDisplayMetrics().density * EDGE_LENGTH;
        mTorch = BitmapFactory.decodeResource(getResources(), Utils.getFallbackResId(context, "drawable", "kgd_ic_torch"));
        mBgPaint.setColor(COLOR_BACKGROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // SRC mode replaces every pixel with opaque black. The background is not rotated, because
        // the matrix is applied only after it.
        canvas.drawColor(COLOR_BACKGROUND, PorterDuff.Mode.SRC);
        canvas.concat(mMatrix);
        canvas.setDrawFilter(mDrawFilter);
        if (mTorchOn) {
            // The beam is drawn first, then an opaque rectangle under the icon so the beam does
            // not show through the icon's transparent areas, then the icon.
            canvas.drawPath(mPath, mPaint);
        }
        canvas.drawRect(mTorchRect, mBgPaint);
        canvas.drawBitmap(mTorch, null, mTorchRect, mPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The matrix reset drops any rotation built on the old pivot; the next setRotation
        // rebuilds it.
        makePath(w, h);
        mMatrix.reset();
    }

    private void makePath(int w, int h) {
        int th = mTorch.getHeight();
        int tw = mTorch.getWidth();
        int eW = mEdgeLength;
        int l = -eW;
        int r = w + eW;
        int t = -eW;
        // The beam's apex, half the icon width below the vertical middle.
        int b = (int)(h * 0.5) + tw / 2;
        int centerX = w / 2;
        Path p = mPath;
        p.rewind();
        p.moveTo(l, t);
        p.lineTo(centerX, b);
        p.lineTo(r, t);
        p.moveTo(r, t);
        p.lineTo(centerX, b);
        // The gradient runs from transparent at the top to white at the apex and is clamped
        // outside that range.
        mPaint.setShader(new LinearGradient(0, 0, 1, b, COLOR_START, COLOR_END, Shader.TileMode.CLAMP));
        // The icon's top sits at the vertical middle, and the pivot lies half an icon width below
        // its bottom. Example: a 720 x 1280 view and a 100 x 150 icon give apex y 690, icon rect
        // (670, 640, 770, 790) and pivot (360, 840).
        l = centerX - tw / 2;
        t = b - tw / 2;
        b = t + th;
        r = centerX + tw / 2;
        mTorchRect.set(l, t, r, b);
        mCenterX = centerX;
        mBottom = b + tw / 2;
    }

    /**
     * Overrides View.setRotation, so the view itself is not turned; the angle only rebuilds the
     * drawing matrix about (mCenterX, mBottom). The animator's "rotation" property also lands
     * here.
     */
    public void setRotation(float rotation) {
        mRotation = rotation;
        mMatrix.reset();
        mMatrix.preRotate(rotation, mCenterX, mBottom);
        // Invalidates the area from the top down to the pivot, across the full width.
        postInvalidate(0, 0, mCenterX * 2, mBottom);
    }

    /**
     * Returns the stored angle, so reads of rotation match what setRotation stored.
     */
    public float getRotation() {
        return mRotation;
    }

    private void cancelRotateAnimation() {
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.cancel();
        }
    }

    private void startRotateAnimation(float nextRotation) {
        cancelRotateAnimation();
        // Starts from the stored angle, so a cancelled animation hands over from where it stopped.
        mAnimator = ObjectAnimator.ofFloat(this, "rotation", mRotation, nextRotation);
        mAnimator.setDuration(UPDATE_INTERVAL);
        mAnimator.start();
    }

    private SensorEventListener mSensorEventListener = new SensorEventListener() {
        private long mLastTime;

        @Override
        public void onSensorChanged(SensorEvent event) {
            long thisTime = SystemClock.elapsedRealtime();
            // mLastTime starts at 0, so the first event always passes; later events within 100 ms
            // of the last accepted one are dropped.
            if (thisTime - mLastTime >= UPDATE_INTERVAL) {
                // values[0] is the x axis, about -9.8 to 9.8 m/s² under gravity alone, which gives
                // roughly ±69 degrees.
                float x = event.values[0];
                startRotateAnimation(x * ANGLE_MULTIPLY);
                mLastTime = thisTime;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private BroadcastReceiver mTorchStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any positive torch_state counts as on; a missing extra reads as 0, off.
            final boolean enable = intent.getIntExtra("torch_state", 0) > 0;
            mTorchOnMillis = enable ? SystemClock.elapsedRealtime() : -1;

            // Posted to the view's queue; updateTorchCover sets the on-time again when it runs.
            post(new Runnable() {

                @Override
                public void run() {
                    updateTorchCover(enable);
                }

            });
        }
    };

    public long getTorchOnMillis() {
        // Example: turned on at 5000 ms and read at 8000 ms, it returns 3000; while off it returns
        // -1.
        return mTorchOnMillis == -1 ? -1 : SystemClock.elapsedRealtime() - mTorchOnMillis;
    }

    public void resetTorchState() {
        cancelRotateAnimation();
        // setRotation(0) also invalidates, so the beam is gone on the next draw.
        setRotation(0);
        mTorchOnMillis = -1;
        mTorchOn = false;
    }

    public void updateTorchCover(boolean on) {
        mTorchOn = on;
        mTorchOnMillis = on ? SystemClock.elapsedRealtime() : -1;
        postInvalidate(0, 0, mCenterX * 2, mBottom);
    }

    public void setReceiveTorchState(boolean b) {
        mReceiveTorchState = b;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mReceiveTorchState) {
            getContext().registerReceiver(mTorchStateReceiver, new IntentFilter("com.aliyun.torch.TORCH_STATE_CHANGED"));
        }
        // The gravity sensor is preferred and the accelerometer is the fallback; without either,
        // the view does not rotate.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if (mSensor == null) {
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if (mSensor != null) {
            mSensorManager.registerListener(mSensorEventListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Reset before unregistering, so a later attach starts upright with the torch shown off.
        resetTorchState();
        super.onDetachedFromWindow();
        if (mReceiveTorchState) {
            getContext().unregisterReceiver(mTorchStateReceiver);
        }
        if (mSensor != null) {
            mSensorManager.unregisterListener(mSensorEventListener);
            mSensor = null;
        }
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
