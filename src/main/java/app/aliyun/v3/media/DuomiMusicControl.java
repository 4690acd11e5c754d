/*
 * Controls a remote music player through its bound service, speaking the binder protocol by hand
 * with raw transact calls and interface tokens. doRegister starts an asynchronous bind, and
 * onServiceConnected then stores the binder, registers mDuomiCallback with the service and fetches
 * the current track. The service calls back with event codes, each of which triggers either a
 * fresh track query or a play-state report. The shared state is mDuomiService: it is null before
 * connection and after a disconnect, and isMusicActive then falls back to the base class.
 */
package app.aliyun.v3.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import app.aliyun.media.MusicControlFactory;

public class DuomiMusicControl extends MusicControlFactory.CommonMusicControl {

	/**
	 * Set and cleared only by mDuomiConn; every transact in this class goes through it.
	 */
	private IBinder mDuomiService;
	private static final String DESCRIPTOR = "com.duomi.api.DMAPI";
	private static final String SERVICE_INTENT = "com.duomi.api";
	private static final String LOG_TAG = "DuomiAPI";
	/**
	 * Method codes on the remote interface, as offsets from FIRST_CALL_TRANSACTION; each must
	 * match the service's own numbering, or a call reaches a different remote method.
	 */
	private static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 33;
	private static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 34;
	private static final int TRANSACTION_isPlaying = IBinder.FIRST_CALL_TRANSACTION + 38;
	private static final int TRANSACTION_callbackSongChanged = IBinder.FIRST_CALL_TRANSACTION + 0;
	private static final int TRANSACTION_callbackStateChanged = IBinder.FIRST_CALL_TRANSACTION + 1;
	private static final int TRANSACTION_getCurrentTrack = IBinder.FIRST_CALL_TRANSACTION + 35;

	public DuomiMusicControl(Context context, MusicControlFactory.TrackUpdateCallback cb, Handler h) {
		super(context, cb, h);
		mDetectMusicChange = false;
	}

	@Override
	public void doRegister() {
		// Binding is asynchronous, so the binder arrives later in mDuomiConn; BIND_AUTO_CREATE
		// creates the service if it is not running, and setPackage limits the intent to
		// mTargetPackage.
		mContext.bindService(new Intent(SERVICE_INTENT).setPackage(mTargetPackage), mDuomiConn, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void doUnregister() {
		try {
			// The callback is unregistered while the binder is still held, and only then is the
			// service unbound. The binding stays after a disconnect, so it is unbound without a
			// binder too.
			if (mDuomiService != null)
				this.registerCallback(mDuomiCallback, false);
			mContext.unbindService(mDuomiConn);
		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString());
		}
	}

	@Override
	public boolean isMusicActive() {
		if (mDuomiService == null)
			return super.isMusicActive();

		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			// Flags 0 make the call synchronous, so the reply is filled before transact returns;
			// readException rethrows an exception sent back by the service, and any failure ends
			// in the log and a false result.
			mDuomiService.transact(TRANSACTION_isPlaying, _data, _reply, 0);
			_reply.readException();
			return (0 != _reply.readInt());
		} catch (Exception e) {
			Log.d(LOG_TAG, e.toString());
		} finally {
			_reply.recycle();
			_data.recycle();
		}

		return false;
	}

	@Override
	protected void requestMetadata() {
		requestTrack();
	}

	/**
	 * The reply holds an int flag and, when it is nonzero, four strings read in the order the
	 * service writes them, with the first discarded. A zero flag reports the base class's
	 * no-playlist text as the title, with artist and album null.
	 */
	private void requestTrack() {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mDuomiService.transact(TRANSACTION_getCurrentTrack, _data, _reply, 0);
			_reply.readException();
			String title = null, artist = null, album = null;
			if (0 != _reply.readInt()) {
				_reply.readString();// skipped field
				title = _reply.readString();
				artist = _reply.readString();
				album = _reply.readString();
			} else {
				title = getNoPlaylistStr();
			}
			responseMetadata(title, artist, album);
		} catch (Exception e) {
			Log.d(LOG_TAG, e.toString());
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	private ServiceConnection mDuomiConn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mCheckActive = false;
			// The binder is stored before the two calls below, since both transact on it.
			mDuomiService = service;
			registerCallback(mDuomiCallback, true);
			requestTrack();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mCheckActive = true;
			mDuomiService = null;
		}

	};

	/**
	 * Code 1 re-reads the track, and code 2 asks the service whether it is playing and reports
	 * that; other codes and arg1 are ignored.
	 */
	private DuomiCallback mDuomiCallback = new DuomiCallback.Stub() {

		@Override
		public void callback(int arg0, String arg1) throws RemoteException {
			switch (arg0) {
				case 1:/* song changed */
					requestTrack();
					break;
				case 2:/* play state changed */
					responseState(isMusicActive());
					break;
			}
		}

	};

	/**
	 * Sends this process's callback binder, or null when cb is null, with the register or
	 * unregister code chosen by enable. Failures are logged, not thrown, so doUnregister still
	 * goes on to unbind.
	 */
	public void registerCallback(DuomiCallback cb, boolean enable) {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeStrongBinder(cb != null ? cb.asBinder() : null);
			mDuomiService.transact(enable ? TRANSACTION_registerCallback : TRANSACTION_unregisterCallback, _data, _reply, 0);
			_reply.readException();
		} catch (Exception e) {
			Log.d(LOG_TAG, e.toString());
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public static interface DuomiCallback extends IInterface {

		void callback(int arg0, String arg1) throws RemoteException;

		/**
		 * Receives the service's incoming calls in this process, while Proxy is the sending side
		 * for a binder from elsewhere.
		 */
		public static abstract class Stub extends Binder implements DuomiCallback {
			private static final String DESCRIPTOR = "com.duomi.api.APICallback";
			static final int TRANSACTION_callback = FIRST_CALL_TRANSACTION + 0;

			public Stub() {
				// Registering the descriptor lets queryLocalInterface return this object
				// in-process, so asInterface can skip wrapping it in a Proxy.
				this.attachInterface(this, DESCRIPTOR);
			}

			public static DuomiCallback asInterface(IBinder obj) {
				if (obj == null)
					return null;
				IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
				if (iin != null && iin instanceof DuomiCallback) {
					return (DuomiCallback) iin;
				}
				return new Stub.Proxy(obj);
			}

			@Override
			public IBinder asBinder() {
				return this;
			}

			@Override
			public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				switch (code) {
					case INTERFACE_TRANSACTION:
						reply.writeString(DESCRIPTOR);
						return true;
					// The int and string are read in the same order Proxy.callback writes them;
					// unknown codes go to Binder's default handling.
					case TRANSACTION_callback:
						data.enforceInterface(DESCRIPTOR);
						int arg0 = data.readInt();
						String arg1 = data.readString();
						this.callback(arg0, arg1);
						reply.writeNoException();
						return true;
				}
				return super.onTransact(code, data, reply, flags);
			}

			private static class Proxy implements DuomiCallback {
				private IBinder mRemote;

				Proxy(IBinder remote) {
					mRemote = remote;
				}

				@Override
				public IBinder asBinder() {
					return mRemote;
				}

				@Override
				public void callback(int arg0, String arg1) throws RemoteException {
					Parcel _data = Parcel.obtain();
					Parcel _reply = Parcel.obtain();
					try {
						_data.writeInterfaceToken(DESCRIPTOR);
						_data.writeInt(arg0);
						_data.writeString(arg1);
						mRemote.transact(Stub.TRANSACTION_callback, _data, _reply, 0);
						_reply.readException();
					} finally {
						_reply.recycle();
						_data.recycle();
					}
				}
			}
		}
	}
}
