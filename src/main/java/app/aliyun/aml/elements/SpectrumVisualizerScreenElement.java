/*
 * Draws a bar chart of the live audio spectrum. enableUpdate attaches an Android Visualizer to
 * session 0 and allocates the FFT buffer. tick copies one FFT capture into mLevels each frame
 * while the element is visible, and doRender draws one bar per level up from the bottom of the
 * box. A non-null mVisualizer is the updating state that all three share. Stopping, whether by
 * enableUpdate(false), a failing getFft or finish, releases it and zeroes the levels so the bars
 * vanish.
 */
package app.aliyun.aml.elements;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.text.TextUtils;
import android.util.Log;

import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.util.ColorParser;
import app.aliyun.aml.util.Utils;

import java.util.Arrays;

import org.w3c.dom.Element;

/**
 * Bars of the spectrum of the audio playing (tag SpectrumVisualizer), read from a Visualizer on
 * the output mix while enableUpdate(true): attribute bars (the number of bars, default 16) side
 * by side across the box w x h, each as high as its band's level, from the bottom, in color
 * (default white). Without a Visualizer (its failure is logged) no bars are drawn.
 */
public class SpectrumVisualizerScreenElement extends AnimatedScreenElement {
    private static final String LOG_TAG = "SpectrumVisualizer";
    /**
     * Bytes of one spectrum, within the range every Visualizer takes (128 to 1024).
     */
    private static final int CAPTURE_SIZE = 512;

    private final ColorParser mColorParser;
    private final float[] mLevels;
    private final Paint mPaint = new Paint();
    /**
     * The visualizer while updating (package access for tests that feed it).
     */
    Visualizer mVisualizer;
    private byte[] mFft;

    public SpectrumVisualizerScreenElement(Element node, ScreenElementRoot root) {
        super(node, root);
        String color = node.getAttribute("color");
        mColorParser = new ColorParser(TextUtils.isEmpty(color) ? "#FFFFFFFF" : color);
        // A bars value below 1 still gives one bar, so the divisions by mLevels.length in tick and
        // doRender never divide by zero.
        mLevels = new float[Math.max(1, Utils.getAttrAsInt(node, "bars", 16))];
    }

    /**
     * Starts or stops reading the spectrum.
     */
    public void enableUpdate(boolean enable) {
        // Asking for the state already in place does nothing, so repeated calls never open a
        // second Visualizer nor release a null one.
        if (enable == (mVisualizer != null)) {
            return;
        }
        if (enable) {
            Visualizer v = null;
            // The constructor or either setter can throw, so any failure is caught and logged. A
            // half-set-up Visualizer is released so its native resources go, and mVisualizer stays
            // null so no bars are drawn.
            try {
                v = new Visualizer(0);
                v.setCaptureSize(CAPTURE_SIZE);
                v.setEnabled(true);
                mFft = new byte[CAPTURE_SIZE];
                mVisualizer = v;
            } catch (Throwable e) {
                Log.e(LOG_TAG, "no visualizer", e);
                if (v != null) {
                    v.release();
                }
            }
        } else {
            mVisualizer.release();
            mVisualizer = null;
            Arrays.fill(mLevels, 0);
        }
        // Asks for a frame, so a start begins updating and a stop shows the cleared bars.
        requestUpdate();
    }

    @Override
    public void tick(long currentTime) {
        super.tick(currentTime);
        if (mVisualizer != null && isVisible()) {
            try {
                mVisualizer.getFft(mFft);
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "getFft", e);
                // After a failing capture, updating stays off until enableUpdate(true) is called
                // again.
                enableUpdate(false);
                return;
            }
            // Bin k (k >= 1) is the pair of bytes at 2k, 2k + 1; the bins are spread over the bars.
            int bins = mFft.length / 2 - 1;
            // The 512-byte capture gives 255 bins. With 16 bars perBar is 15, so bar 0 takes bins
            // 1..15, bar 15 takes bins 226..240, and the bins past 16 x 15 are not shown. With
            // more than 255 bars perBar is 1, and the bars past 255 stay at 0.
            int perBar = Math.max(1, bins / mLevels.length);
            for (int i = 0; i < mLevels.length; i++) {
                float max = 0;
                for (int k = 1 + i * perBar; k <= Math.min(bins, (i + 1) * perBar); k++) {
                    max = Math.max(max, (float) Math.hypot(mFft[2 * k], mFft[2 * k + 1]));
                }
                // The magnitude of two signed bytes reaches about 181. Dividing by 128 and capping
                // at 1 puts a bin of magnitude 64 at half height and anything from 128 up at full
                // height.
                mLevels[i] = Math.min(1, max / 128);
            }
        }
    }

    @Override
    public void doRender(Canvas c) {
        float left = getLeft() - getX();
        float bottom = getTop() - getY() + Math.max(0, getHeight());
        float barWidth = Math.max(0, getWidth()) / mLevels.length;
        int color = mColorParser.getColor(getVariables());
        mPaint.setColor(color);
        // The colour's own alpha byte (0x80 for #80FFFFFF) goes through getAlpha, and the result
        // replaces the alpha that setColor put on the paint.
        mPaint.setAlpha(getAlpha(color >>> 24));
        for (int i = 0; i < mLevels.length; i++) {
            if (mLevels[i] > 0) {
                float x = left + i * barWidth;
                c.drawRect(x, bottom - mLevels[i] * getHeight(), x + barWidth, bottom, mPaint);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Releases the Visualizer when the element goes away; this does nothing if it was not
        // running.
        enableUpdate(false);
    }
}
