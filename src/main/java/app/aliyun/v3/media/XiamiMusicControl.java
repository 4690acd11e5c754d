/*
 * Follows a music player app's current song, play state and cover art, reading them from the
 * player's content provider and falling back to its broadcasts. doRegister listens for two player
 * broadcasts, and requestMetadata starts an asynchronous provider query through QueryHandler. The
 * query result passes through onQueryComplete to a QueryTask, which reads title and artist and
 * decodes cover art off the main thread. After the first finished query, a ContentObserver on the
 * provider URI forces a new query on every change. mCookie marks the latest query so stale results
 * are closed, and mProviderAvaliable turns false once a query returns no cursor, after which
 * metadata comes only from broadcasts.
 */
package app.aliyun.v3.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.aliyun.media.MusicControlFactory;
import app.aliyun.util.AsyncQueryHandler;

import java.lang.ref.SoftReference;

public class XiamiMusicControl extends MusicControlFactory.CommonMusicControl {

	private static final String SERVICE_INTENT = "fm.xiami.third_remote_binder";
	private static final String SERVICE_YUNOS_INTENT = "fm.xiami.yunos.third_remote_binder";
	private static final String LOG_TAG = "XiamiMusicControl";
	/**
	 * A constant true, so the service-start branch in requestMetadata always runs.
	 */
	private static final boolean START_SERVICE = true;

	private IntentFilter mFilter = new IntentFilter();
	private Uri mUri;
	/**
	 * mInited is set by the first checkMusicActive call, and mNotified records that broadcast
	 * metadata was already sent once while the provider is in use.
	 */
	private boolean mInited, mNotified, mServiceStarted, mProviderAvaliable = true;
	private boolean mLastActiveState, mObserverRegistered;
	private QueryHandler mQueryHandler;
	/**
	 * A new object for each query, compared by identity in onQueryComplete to drop results of
	 * earlier queries.
	 */
	private Object mCookie;
	private QueryTask mQueryTask;
	/**
	 * Holds the last decoded cover softly, so the next decode can reuse its memory through
	 * inBitmap unless the collector has cleared it.
	 */
	private SoftReference<Bitmap> mRefBitmap;

	public XiamiMusicControl(Context context, MusicControlFactory.TrackUpdateCallback cb, Handler h) {
		super(context, cb, h);
		mFilter.addAction("fm.xiami.golauncher.notify");
		mFilter.addAction("fm.xiami.bc.play_state_changed");
		try {
			// If creation fails, mQueryHandler stays null, which turns requestMetadata into a
			// no-op and makes doUnregister skip the cancel.
			mQueryHandler = new QueryHandler(context, this);
		} catch (Exception e) {
			Log.e(LOG_TAG, "cannot create QueryHandler");
		}
	}

	private BroadcastReceiver mPlayerStatusListener = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("fm.xiami.golauncher.notify".equals(action)) {
				// With the provider gone, each broadcast's metadata is forwarded; while it is in
				// use, only the first one is, with album set to a single space.
				if (!mProviderAvaliable) {
					responseMetadata(intent);
				} else if (!mNotified) {
					mNotified = true;
					intent.putExtra("album", " ");
					responseMetadata(intent);
				}
				cancelCheckActive();
				checkMusicActive();
			} else if ("fm.xiami.bc.play_state_changed".equals(action)) {
				cancelCheckActive();
				String state = intent.getStringExtra("state");
				// An empty state is answered by asking isMusicActive; otherwise only "playing"
				// counts as active and is stored, so "paused" reports and remembers false.
				responseState(TextUtils.isEmpty(state) ? isMusicActive() : (mLastActiveState = "playing".equals(state)));
			}
		}
	};

	private void responseMetadata(Intent intent) {
		String title = intent.getStringExtra("song_name");
		// The title comes from "song_name", and from "track" when that is empty.
		if (TextUtils.isEmpty(title))
			title = intent.getStringExtra("track");
		String artist = intent.getStringExtra("artist");
		String album = intent.getStringExtra("album");
		responseMetadata(title, artist, album);
	}

	@Override
	public boolean isMusicActive() {
		// Caches the base class result; until the first checkMusicActive call, mCheckActive is
		// kept as its inverse.
		mLastActiveState = super.isMusicActive();
		if (!mInited) {
			mCheckActive = !mLastActiveState;
		}
		return mLastActiveState;
	}

	/**
	 * The first call only marks initialisation. Later calls report playing once when the last
	 * known state was inactive but the song changed, and store true so repeated calls do not
	 * report again.
	 */
	private void checkMusicActive() {
		if (!mInited) {
			mInited = true;
			return;
		}
		if (!mLastActiveState && isMusicChanged()) {
			mLastActiveState = true;
			responseState(true);
		}
	}

	private ContentObserver mContentObserver = new ContentObserver(mHandler) {

		@Override
		public void onChange(boolean selfChange) {
			// Forcing cancels any query or task in flight and starts over.
			requestMetadata(true);
		}
	};

	private void onQueryComplete(Object cookie, Cursor cursor) {
		// Results of any query but the latest, or arriving after unregister, are closed unused. A
		// null cursor sends the broadcast only the first time, because the flag is cleared here.
		if (mRegistered && cookie == mCookie) {
			if (cursor != null) {
				try {
					closeFetchTask();

					mQueryTask = new QueryTask();
					// Set before execute, so a task cancelled before it starts still closes it.
					mQueryTask.mCursor = cursor;
					mQueryTask.execute(cursor);
				} catch (Exception e) {
					Log.e(LOG_TAG, e.toString());
				}
			} else if (mProviderAvaliable) {
				// provider not available, fall back to broadcasts
				mProviderAvaliable = false;
				Intent intent = new Intent("com.xiami.meta_changed");
				mContext.sendBroadcast(intent);
			}
		} else if (cursor != null) {
			cursor.close();
		}
	}

	private class QueryTask extends AsyncTask<Cursor, Void, Bitmap> {
		private Cursor mCursor;

		@Override
		protected Bitmap doInBackground(Cursor... params) {
			Bitmap b = null;
			mCursor = params[0];

			if (mCursor == null)
				return b;

			try {
				if (mCursor.getCount() > 0 && mCursor.moveToFirst()) {
					String title = mCursor.getString(mCursor.getColumnIndex("songname"));
					String artist = mCursor.getString(mCursor.getColumnIndex("artistname"));
					responseMetadata(title, artist, null);
					checkMusicActive();
					if (isMusicChanged()) {
						byte[] data = mCursor.getBlob(mCursor.getColumnIndex("albumcover"));
						if (data != null) {
							BitmapFactory.Options opt = null;
							if (mRefBitmap != null) {
								Bitmap bitmap = mRefBitmap.get();
								if (bitmap != null) {
									opt = new BitmapFactory.Options();
									opt.inBitmap = bitmap;
								}
							}
							b = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
							if (b != null) {
								mRefBitmap = new SoftReference<Bitmap>(b);
							}
						}
					}
				}
			} catch (Throwable t) {
				Log.e(LOG_TAG, t.toString(), t);
			} finally {
				if (mCursor != null)
					mCursor.close();
			}

			return b;
		}

		@Override
		protected void onCancelled(Bitmap result) {
			if (mCursor != null)
				mCursor.close();
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs even when no bitmap was decoded, so the first finished query registers the
			// observer, and later provider changes force a new query.
			registerObserver(true);
			// The result is null when no cover was decoded, and it is still passed on.
			responseArtwork(result);
		}
	}

	/**
	 * A single fixed token lets cancelQuery remove any pending query; mIsQuerying stays true from
	 * startQuery until completion or cancel.
	 */
	private static final class QueryHandler extends AsyncQueryHandler {

		private static final int QUERY_TOKEN = 100;
		private XiamiMusicControl mControl;
		private boolean mIsQuerying;

		@Override
		protected Handler createHandler(Looper looper) {
			return new CatchingWorkerHandler(looper);
		}

		protected class CatchingWorkerHandler extends AsyncQueryHandler.WorkerHandler {
			public CatchingWorkerHandler(Looper looper) {
				super(looper);
			}

			@Override
			public void handleMessage(Message msg) {
				// Exceptions thrown while the worker runs a request are logged and dropped instead
				// of ending the worker thread.
				try {
					super.handleMessage(msg);
				} catch (Exception e) {
					Log.w(LOG_TAG, "Exception on background worker thread");
				}
			}
		}

		public QueryHandler(Context context, XiamiMusicControl control) {
			super(context);
			mControl = control;
		}

		public boolean isQuerying() {
			return mIsQuerying;
		}

		public void cancelQuery() {
			super.cancelOperation(QUERY_TOKEN);
			mIsQuerying = false;
		}

		public void startQuery(Object cookie, Uri uri, String[] projection, String where, String[] args, String sortOrder) {
			mIsQuerying = true;
			super.startQuery(QUERY_TOKEN, cookie, uri, projection, where, args, sortOrder);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// The result is handed on before the flag clears, so isQuerying is still true while
			// onQueryComplete runs.
			mControl.onQueryComplete(cookie, cursor);
			mIsQuerying = false;
		}
	}

	@Override
	protected void setTargetPackage(String target) {
		super.setTargetPackage(target);
		// "fm.xiami.main" selects the first URI, and any other package the second.
		mUri = Uri.parse("fm.xiami.main".equals(mTargetPackage) ? "content://fm.xiami.bmamba.data.dataprovider/ThirdAppColumns"
				: "content://fm.xiami.bmamba.yunos.data.dataprovider/ThirdAppColumns");// support xiami yunos version
	}

	@Override
	public void doRegister() {
		// Broadcasts are delivered on mHandler's thread; the null permission accepts them from any
		// sender.
		mContext.registerReceiver(mPlayerStatusListener, mFilter, null, mHandler);
	}

	@Override
	public void doUnregister() {
		try {
			// Steps run in order inside one try, so an exception in an earlier step skips the
			// later ones and is only logged.
			registerObserver(false);
			if (mQueryHandler != null)
				mQueryHandler.cancelQuery();

			closeFetchTask();

			mContext.unregisterReceiver(mPlayerStatusListener);
		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString());
		}
	}

	@Override
	protected void requestMetadata() {
		requestMetadata(false);

		if (START_SERVICE) {
			// The broadcast is sent on each call. The service is started directly only on the
			// first call or while nothing is playing, and only when no receiver resolves for that
			// broadcast.
			Intent it = new Intent("fm.xiami.create_playService");
			mContext.sendBroadcast(it);
			if (!mServiceStarted || !isMusicActive()) {
				mServiceStarted = true;
				try {
					if (mContext.getPackageManager().queryBroadcastReceivers(it, 0).size() <= 0) {
						mContext.startService(new Intent("fm.xiami.main".equals(mTargetPackage) ? SERVICE_INTENT : SERVICE_YUNOS_INTENT));
					}
				} catch (Exception e) {
					// On a failed start, system builds try an explicit service component instead.
					if (app.aliyun.os.Process.IS_SYSTEM) {
						try {
							Intent intent = new Intent();
							intent.setClassName("fm.xiami.yunos", "fm.xiami.bmamba.PlayService");
							mContext.startService(intent);
						} catch (Exception e1) {
							Log.e(LOG_TAG, "cannot start xiami player service");
						}
					}
				}
			}
		}
	}

	private void requestMetadata(boolean force) {
		// Nothing is queried when the provider is off, the handler is missing or the control is
		// unregistered. An unforced request is also skipped while a query or a decode task is
		// still running.
		if (mProviderAvaliable && mQueryHandler != null) {
			if (force || (!mQueryHandler.isQuerying() && !isFetchTaskStarted())) {
				if (mRegistered) {
					mQueryHandler.cancelQuery();
					closeFetchTask();
					mQueryHandler.startQuery(mCookie = new Object(), mUri, null, null, null, null);
				}
			}
		}
	}

	private boolean isFetchTaskStarted() {
		// Both PENDING and RUNNING count as started.
		return mQueryTask != null && mQueryTask.getStatus() != AsyncTask.Status.FINISHED;
	}

	private void closeFetchTask() {
		if (isFetchTaskStarted()) {
			// Cancelling with interrupt lets onCancelled close the task's cursor.
			mQueryTask.cancel(true);
			Log.w(LOG_TAG, "cancel last updateAlbum");
		}
		mQueryTask = null;
	}

	/**
	 * The flag keeps repeated calls from registering the observer twice, or unregistering it when
	 * it was never added.
	 */
	private void registerObserver(boolean register) {
		// Each registration adds an entry, so the observer is registered at most once.
		if (register == mObserverRegistered)
			return;
		mObserverRegistered = register;
		if (register) {
			mContext.getContentResolver().registerContentObserver(mUri, true, mContentObserver);
		} else {
			try {
				mContext.getContentResolver().unregisterContentObserver(mContentObserver);
			} catch (Exception e) {
			}
		}
	}
}
