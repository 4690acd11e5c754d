/*
 * Works out the screen size that layout code sees, in portrait terms, and the full physical
 * display size, optionally shrunk by a matrix scale factor. It also records whether the two sizes
 * differ. setupDisplay reads both sizes from the default display and swaps each so width is the
 * shorter side. When the root element asks for it, setupDisplay divides both by 1.5 on displays
 * wider than 720 px. For a resized screen, checkScreenSize re-reads the usable size during init
 * and whenever the orientation flips. updateOrientation publishes the real size as variables.
 */
package app.aliyun.v3.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import app.aliyun.aml.Constants;
import app.aliyun.aml.ScreenContext;
import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.util.Utils;

import org.w3c.dom.Element;

public class FancyElementRoot extends ScreenElementRoot {
	private static final String LOG_TAG = "FancyRoot";

	public static final String REAL_SCREEN_WIDTH = "real_screen_width";
	public static final String REAL_SCREEN_HEIGHT = "real_screen_height";

	/**
	 * Real widths above this, in pixels, select a matrix scale of 1.5; widths at or below it keep
	 * 1.0.
	 */
	private static final int MATRIX_MIN_WIDTH = 720;

	protected float mMatrixScale = 1.0f;

	protected int mRealScreenWidth;
	protected int mRealScreenHeight;

	private boolean mResizedScreen;

	public FancyElementRoot(ScreenContext context) {
		super(context);
	}

	@Override
	protected void setupDisplay(Element root) {
		boolean useMatrix = false;
		if (!Constants.IS_HIGH_END_EGL) {
			// The attribute is read only on devices without the high-end EGL flag; otherwise
			// useMatrix stays false and mMatrixScale keeps 1.0.
			useMatrix = Boolean.parseBoolean(root.getAttribute("matrixScale"));
		}

		WindowManager windowManager =
				(WindowManager) getContext().mContext.getSystemService(
				Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		// Density is taken from the same display before any scaling; the later size division does
		// not touch it.
		mRawTargetDensity = dm.densityDpi;

		Point realSize = new Point();
		display.getSize(realSize);
		int screenWidth = realSize.x;
		int screenHeight = realSize.y;
		if (screenWidth > screenHeight) {
			int t = screenWidth;
			screenWidth = screenHeight;
			screenHeight = t;
		}

		int realWidth = screenWidth;
		int realHeight = screenHeight;
		// getRealSize exists only from API 17, so older devices keep the real size equal to the
		// usable size, which leaves mResizedScreen false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				display.getRealSize(realSize);
				realWidth = realSize.x;
				realHeight = realSize.y;
				if (realWidth > realHeight) {
					int t = realWidth;
					realWidth = realHeight;
					realHeight = t;
				}
			} catch (Throwable e) {
				Log.e(LOG_TAG, "cannot get display real size");
			}
		}

		if (useMatrix) {
			// Example: a real width of 1080 is above 720, so the scale is 1.5 and a 1080x1920
			// screen becomes 720x1280.
			mMatrixScale = (realWidth > MATRIX_MIN_WIDTH) ? 1.5f : 1.0f;
			mScreenWidth = Math.round(screenWidth / mMatrixScale);
			mScreenHeight = Math.round(screenHeight / mMatrixScale);
			mRealScreenWidth = Math.round(realWidth / mMatrixScale);
			mRealScreenHeight = Math.round(realHeight / mMatrixScale);
		} else {
			mScreenWidth = screenWidth;
			mScreenHeight = screenHeight;
			mRealScreenWidth = realWidth;
			mRealScreenHeight = realHeight;
		}

		// Example: a usable 1080x1794 against a real 1080x1920 gives true, since the heights
		// differ.
		mResizedScreen = mRealScreenWidth != mScreenWidth
				|| mRealScreenHeight != mScreenHeight;
	}

	@Override
	public void init() {
		// Runs before the base init so the refreshed usable size is in place when it executes.
		checkScreenSize();
		super.init();
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		// The size is re-read only when the landscape state differs from mLandscape, and before
		// the base class handles the change.
		if (mLandscape != (config.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
			checkScreenSize();
		}

		super.onConfigurationChanged(config);
	}

	private void checkScreenSize() {
		if (mResizedScreen && allowScreenRotation()) {
			// This stays 1.0 when matrix scaling was off, so the division then only rounds the raw
			// size.
			final float realScreenScale = mMatrixScale;

			WindowManager windowManager =
					(WindowManager) getContext().mContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			Point realSize = new Point();
			display.getSize(realSize);
			int screenWidth = realSize.x;
			int screenHeight = realSize.y;
			if (screenWidth > screenHeight) {
				int t = screenWidth;
				screenWidth = screenHeight;
				screenHeight = t;
			}

			mScreenWidth = Math.round(screenWidth / realScreenScale);
			mScreenHeight = Math.round(screenHeight / realScreenScale);
		}
	}

	public int getRealScreenWidth() {
		return mRealScreenWidth;
	}

	public int getRealScreenHeight() {
		return mRealScreenHeight;
	}

	public boolean isResizedScreen() {
		return mResizedScreen;
	}

	@Override
	protected void updateOrientation(int orientation) {
		// Published values are in the root's scaled units. Example: a real width of 1280 with a
		// scale of 2 is stored as 640.
		final float scale = getScale();

		switch (orientation) {
			// Orientation values other than portrait and landscape write neither variable.
			case Configuration.ORIENTATION_PORTRAIT:
				Utils.putVariableNumber(REAL_SCREEN_WIDTH, mContext.mVariables,
						Double.valueOf(mRealScreenWidth / scale));
				Utils.putVariableNumber(REAL_SCREEN_HEIGHT, mContext.mVariables,
						Double.valueOf(mRealScreenHeight / scale));
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				// landscape: real width and height are swapped
				Utils.putVariableNumber(REAL_SCREEN_WIDTH, mContext.mVariables,
						Double.valueOf(mRealScreenHeight / scale));
				Utils.putVariableNumber(REAL_SCREEN_HEIGHT, mContext.mVariables,
						Double.valueOf(mRealScreenWidth / scale));
				break;
		}

		super.updateOrientation(orientation);
	}

	public float getMatrixScale() {
		return mMatrixScale;
	}
}
