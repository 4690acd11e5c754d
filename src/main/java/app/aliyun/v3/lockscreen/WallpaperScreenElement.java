/*
 * Draws the cached lock wallpaper bitmap as an image element, optionally scaled to fill the screen
 * and tinted with a static cover color. init loads the bitmap and sets the tint. updateBitmapInfo
 * and tick re-run layout when the bitmap changes or the orientation flips. layout builds the
 * matrix that doRender concatenates around the parent's drawing.
 */
package app.aliyun.v3.lockscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextUtils;
import android.view.Surface;
import android.view.WindowManager;

import app.aliyun.aml.elements.ImageScreenElement;
import app.aliyun.content.res.ThemeResources;
import app.aliyun.graphics.FastBitmapDrawable;
import app.aliyun.v3.widget.FancyElementRoot;

import org.w3c.dom.Element;

public class WallpaperScreenElement extends ImageScreenElement {
	public static final String TAG_NAME = "Wallpaper";
	
	private static final boolean PEEK_DESKTOP_WALLPAPER = false;
	
	private static final boolean AUTO_ROTATE = true;
	
	public static final String LOG_TAG = "Wallpaper";
	
	private Matrix mMatrix;
	private boolean mFill;
	private boolean mCover;
	protected FancyElementRoot mRoot;
	
	private static int WALLPAPER_COLOR = 0;
	
	public WallpaperScreenElement(Element node, FancyElementRoot root) {
		super(node, root);
		
		mRoot = root;
		mBitmapProvider = null;
		
		String fill = node.getAttribute("fill");
		// Fill defaults to true when the attribute is empty, but only for elements that define no
		// size.
		mFill = !definedSize() && (TextUtils.isEmpty(fill) || Boolean.parseBoolean(fill));
		
		mCover = Boolean.parseBoolean(node.getAttribute("cover"));
		
		mRecycleBitmap = false;
	}
	
	@Override
	public void init() {
		super.init();
		
		Bitmap wallpaper = null;
		
		FastBitmapDrawable drawable = ThemeResources.getLockWallpaperCache(getContext().mContext);
		
		if(drawable != null) {
			wallpaper = drawable.getBitmap();
		}
		
		if(wallpaper != null) {
			setBitmap(wallpaper);
		}
		
		// The tint applies only when cover is true and a non-zero color was set through
		// setWallpaperCoverColor before init runs.
		if(mCover && WALLPAPER_COLOR != 0) {
			mPaint.setColorFilter(new PorterDuffColorFilter(WALLPAPER_COLOR, PorterDuff.Mode.SRC_ATOP));
		}
	}
	
	@Override
	protected void updateBitmapInfo() {
		super.updateBitmapInfo();
		
		layout(mRoot.isLandscape());
	}
	
	@Override
	public void tick(long currentTime) {
		super.tick(currentTime);
		
		boolean landscape = mRoot.isLandscape();
		
		if(mLandscape != landscape) {
			layout(landscape);
		}
	}
	
	private boolean mLandscape;
	
	private void layout(boolean landscape) {
		if(mFill && mCurrentBitmap != null) {
			mLandscape = landscape;
			float sw = mRoot.getRealScreenWidth();
			float sh = mRoot.getRealScreenHeight();

			// The swap makes sw and sh match the requested orientation, since the reported real
			// size may follow the other orientation.
			if(landscape && sw < sh || !landscape && sw > sh) {
				float tmp = sw;
				sw = sh;
				sh = tmp;
			}

			int w = mCurrentBitmap.getWidth();
			int h = mCurrentBitmap.getHeight();

			// This is a cover scale, so the larger factor makes the bitmap fill both sides. In
			// portrait, a 1080x1920 screen and a 1080x1600 bitmap give max(1920/1600, 1080/1080) =
			// 1.2, and dx below is (1080 - 1296) / 2 = -108, which centers the overflow. In
			// landscape, width and height are crossed because the bitmap gets rotated.
			float ratio = Math.max((landscape ? sw : sh) / h , (landscape ? sh : sw) / w);

			// In portrait, an exact 1.0 ratio needs no transform, so the matrix is dropped.
			if(ratio != 1.0f || landscape) {
				if(mMatrix == null) {
					mMatrix = new Matrix();
				}
				
				mMatrix.reset();
				
				mMatrix.preScale(ratio, ratio);
				
				// The pre calls apply to points in reverse order: rotate, translate, shift by half
				// the bitmap, then scale; postTranslate runs last. Square bitmaps skip the
				// rotation and are only centered vertically.
				if(landscape && w != h) {
					mMatrix.preTranslate(-w / 2 ,  - h / 2);
					
					Context context = getContext().mContext;
					int rotate = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
							.getDefaultDisplay().getRotation();
					
					// A landscape layout on an even display rotation is bumped by one, so 0
					// becomes ROTATION_90 and 2 becomes ROTATION_270, and one of the two rotate
					// branches always runs.
					if(landscape && rotate % 2 == 0) {
						rotate = rotate + 1;
					}
					
					if(rotate == Surface.ROTATION_90) {
						mMatrix.preTranslate(0 , w);
						mMatrix.preRotate(-90);
					}
					else if(rotate == Surface.ROTATION_270) {
						mMatrix.preTranslate(h , 0);
						mMatrix.preRotate(90);
					}
					
					mMatrix.postTranslate(w * ratio / 2, h * ratio / 2);
				}
				else if(landscape) {
					float dy = (sh - h * ratio) / 2;
					
					mMatrix.postTranslate(0, dy);
				}
				else {
					float dx = (sw - w * ratio) / 2;
					
					mMatrix.postTranslate(dx, 0);
				}
			}
			else {
				mMatrix = null;
			}
		}	
	}
	
	@Override
	public void finish() {
		super.finish();
		// Dropping the matrix here means the next layout builds it again.
		mMatrix = null;
	}
	
	@Override
	public void doRender(Canvas canvas) {
		if(mCurrentBitmap != null) {
			// The save and restore keep the matrix from affecting later elements drawn on the same
			// canvas.
			final int saveCount = canvas.save();
			if (mMatrix != null) {
				canvas.concat(mMatrix);
			}	
			super.doRender(canvas);
			canvas.restoreToCount(saveCount);
		}
	}
	
	/**
	 * The color is static and shared, and it only affects elements whose init runs after this
	 * call.
	 */
	public static void setWallpaperCoverColor(int color) {
		WALLPAPER_COLOR = color;
	}
}
