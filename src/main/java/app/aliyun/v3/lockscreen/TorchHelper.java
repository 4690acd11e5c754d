/*
 * Switches a torch on, off or paused, either by writing configured strings to a device file or,
 * when that file was missing or not writable at construction, by opening the camera in torch flash
 * mode. getInstance creates one shared instance, and register hooks up a receiver that turns
 * toggle broadcasts into setFlashOn or setFlashOff calls. Every successful switch goes through
 * saveTorchState, which records the mode, broadcasts the new state while the receiver is
 * registered and sets a system property. setFlashOn holds a partial wake lock, and pause, off or
 * any failure releases it.
 */
package app.aliyun.v3.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.util.Log;

import app.aliyun.v3.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class TorchHelper {
	private static final String TAG = "TorchHelper";
	private static final boolean DEBUG = Config.DEBUG;

	private static String CONFIG_FLASHLIGHT_DEVICE = "/sys/bus/platform/drivers/kd_camera_flashlight/yunoslight";
	private static String CONFIG_FLASHLIGHT_ON = "0x1 0x1";
	private static String CONFIG_FLASHLIGHT_OFF = "0x1 0x0";

	private static final boolean START_PREVIEW;

	static {
		START_PREVIEW = LockScreenConfigFile.getBoolean("flashlight_preview",false);

		String value = LockScreenConfigFile.getString("flashlight_device");

		// The on and off strings are read only when a device path is configured, so overrides for
		// them alone are ignored.
		if(value != null) {
			CONFIG_FLASHLIGHT_DEVICE = value;
			value = LockScreenConfigFile.getString("flashlight_on");

			if(value != null) {
				CONFIG_FLASHLIGHT_ON = value;
			}

			value = LockScreenConfigFile.getString("flashlight_off");

			if(value != null) {
				CONFIG_FLASHLIGHT_OFF = value;
			}
		}
	}

	private Context mContext;

	private File mFlashlightDevice;
	private PowerManager mPm;
	private PowerManager.WakeLock mWakeLock;

	private boolean mRegisterReceiver;

	/**
	 * mFlashlightDevice is chosen once in the constructor, so calling this after the instance
	 * exists changes the written strings but not which file is used.
	 */
	public static void setFlashlightDevice(String dev, String on, String off) {
		CONFIG_FLASHLIGHT_DEVICE = dev;
		CONFIG_FLASHLIGHT_ON = on;
		CONFIG_FLASHLIGHT_OFF = off;
	}

	private static TorchHelper sInstance;
	/**
	 * The first caller's context is kept, and later calls return the same instance whatever
	 * context they pass.
	 */
	public static TorchHelper getInstance(Context context) {
		if(sInstance == null) {
			sInstance = new TorchHelper(context);
		}

		return sInstance;
	}

	private TorchHelper(Context context) {
		mContext = context;
		mPm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

		File flashlightDevice = new File(CONFIG_FLASHLIGHT_DEVICE);

		// Otherwise mFlashlightDevice stays null, and that null is what sends every switch method
		// down the camera path.
		if(flashlightDevice.exists() && flashlightDevice.canWrite()) {
			mFlashlightDevice = flashlightDevice ;
		}
	}

	//Broadcast actions and extras for toggling the torch
	public static final boolean TORCH_ENABLE = SystemProperties.getBoolean("ro.aliyun.torchlight", true);
	public static final String TORCH_STATE_CHANGED = "com.aliyun.torch.TORCH_STATE_CHANGED";
	public static final String TORCH_STATE = "torch_state";

	public static final String TOGGLE_TORCH = "com.aliyun.torch.TOGGLE_TORCH";
	public static final String EXTRA_NAME = "enable";

	public static final int TORCH_STATE_ON = 1;
	public static final int TORCH_STATE_OFF = 0;
	public static final int TORCH_STATE_UNKNOWN = -1;

	public void register() {
		// With the property off nothing is registered and mRegisterReceiver stays false, so
		// saveTorchState sends no broadcast.
		if (TORCH_ENABLE) {
			mContext.registerReceiver(mTorchReceiver, new IntentFilter(TOGGLE_TORCH));
			mRegisterReceiver = true;
		}
	}

	public void unregister() {
		if (TORCH_ENABLE) {
			mContext.unregisterReceiver(mTorchReceiver);
			mRegisterReceiver = false;
		}
	}

	private void acquireWakeLock() {
		// A new lock is made only when none is held, so repeated setFlashOn calls leave a single
		// acquired lock for releaseWakeLock to drop.
		if (mWakeLock == null || !mWakeLock.isHeld()) {
			mWakeLock = mPm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, toString());
			mWakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		if (mWakeLock != null) {
			if (mWakeLock.isHeld()) {
				mWakeLock.release();
			}
			mWakeLock = null;
		}
	}

	private Camera mCamera;
	private Camera.Parameters mParameters;

	public boolean setFlashOn() {
		if(DEBUG)Log.d(TAG, "setFlashOn");

		try {
			acquireWakeLock();

			if(mFlashlightDevice != null) {
				writeFile(mFlashlightDevice,CONFIG_FLASHLIGHT_ON);
			}
			else {
				// The camera is opened once and kept across pause, and only setFlashOff or a
				// failure releases it; when flashlight_preview is set, a preview runs on a dummy
				// texture.
				if(mCamera == null) {
					mCamera = Camera.open();
					if(mCamera == null) {
						releaseWakeLock();
						return false;
					}
					mCamera.cancelAutoFocus();
					if(START_PREVIEW) {
						mCamera.setPreviewTexture(new SurfaceTexture(0));
						mCamera.startPreview();
						if(DEBUG)Log.d(TAG, "startPreview");
					}
				}

				mParameters = mCamera.getParameters();
				mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				mCamera.setParameters(mParameters);
			}

			saveTorchState(TorchMode.ON);
			return true;
		}
		catch (Exception e) {
			// On failure the mode is reset to OFF and the camera and lock are released, so nothing
			// stays held for a torch that did not turn on.
			saveTorchState(TorchMode.OFF);	//reset status

			closeCamera();

			releaseWakeLock();

			Log.e(TAG, "toggle torch on error", e);
		}

		return false;
	}

	public boolean setFlashPause() {
		if(DEBUG)Log.d(TAG, "setFlashPause");

		try {
			if(mFlashlightDevice != null) {
				writeFile(mFlashlightDevice,CONFIG_FLASHLIGHT_OFF);
			}
			else {
				// Pause keeps the camera open, and the next setFlashOn reuses it and fetches its
				// parameters again.
				if(mCamera != null) {
					mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					mCamera.setParameters(mParameters);
				}

				if(START_PREVIEW) {
					if(mCamera != null)mCamera.stopPreview();
					if(DEBUG)Log.d(TAG, "stopPreview");
				}
			}

			saveTorchState(TorchMode.PAUSE);

			releaseWakeLock();

			return true;
		}
		catch (Exception e) {
			releaseWakeLock();

			closeCamera();

			Log.e(TAG, "toggle torch on error", e);
		}

		return false;
	}

	public boolean setFlashOff() {
		if(DEBUG)Log.d(TAG, "setFlashOff");

		try {
			if(mFlashlightDevice != null) {
				writeFile(mFlashlightDevice,CONFIG_FLASHLIGHT_OFF);
			}
			else {
				if(mCamera != null) {
					if(START_PREVIEW) {
						mCamera.stopPreview();
						if(DEBUG)Log.d(TAG, "stopPreview");
					}

					mCamera.release();
					mCamera = null;
					mParameters = null;
				}
			}

			saveTorchState(TorchMode.OFF);

			releaseWakeLock();

			return true;
		}
		catch(Exception e){
			releaseWakeLock();

			closeCamera();

			Log.e(TAG, "toggle torch off error", e);
		}

		return false;
	}

	private void closeCamera() {
		if(mFlashlightDevice == null) {
			try {
				if(mCamera != null) {
					if(START_PREVIEW) {
						mCamera.stopPreview();
						if(DEBUG)Log.d(TAG, "stopPreview");
					}

					mCamera.release();
					mCamera = null;
					mParameters = null;
				}
			}
			catch(Exception e){
				Log.e(TAG, "close camera error", e);
			}
		}
	}

	public enum TorchMode {
		ON, OFF, PAUSE
	}

	private TorchMode mMode;

	public TorchMode getMode() {
		// Before the first switch mMode is null, which reads as OFF.
		return mMode == null ? TorchMode.OFF : mMode;
	}

	/**
	 * A failed write is thrown, so the caller reports it and keeps no state that did not happen.
	 */
	private void writeFile(File file, String content) throws IOException {
		FileWriter fw = null;

		try {
			fw = new FileWriter(file);
			fw.write(content);
			fw.flush();
		}
		catch (IOException e) {
			throw e;
		}
		finally {
			if(fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
					// ignored
				}
			}
		}
	}

	private void saveTorchState(TorchMode mode) {
		mMode = mode;

		// PAUSE and OFF both map to TORCH_STATE_OFF and to the property value false, so listeners
		// cannot tell them apart.
		final boolean enable = (mode == TorchMode.ON) ? true : false;
		int state = enable ? TorchHelper.TORCH_STATE_ON
				: TorchHelper.TORCH_STATE_OFF;

		if (mRegisterReceiver) {
			Intent intent = new Intent(TorchHelper.TORCH_STATE_CHANGED);
			intent.putExtra(TorchHelper.TORCH_STATE, state);
			mContext.sendBroadcast(intent);
		}

		SystemProperties.set("sys.torchlight", String.valueOf(enable));
	}

	private BroadcastReceiver mTorchReceiver =  new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(TorchHelper.TOGGLE_TORCH)) {
				// A missing extra gives UNKNOWN and toggles by getMode; PAUSE is not ON, so a
				// paused torch turns back on. Values other than the three constants are ignored.
				int flag = intent.getIntExtra(TorchHelper.TORCH_STATE,
						TorchHelper.TORCH_STATE_UNKNOWN);
				if (flag == TorchHelper.TORCH_STATE_UNKNOWN) {
					if (getMode() == TorchMode.ON) {
						setFlashOff();
					} else {
						setFlashOn();
					}
				} else if (flag == TorchHelper.TORCH_STATE_OFF) {
					setFlashOff();
				} else if (flag == TorchHelper.TORCH_STATE_ON) {
					setFlashOn();
				}
			}
		}
	};
}
