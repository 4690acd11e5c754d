/*
 * Tracks what an external music player is playing and reports it through the inherited
 * responseMetadata, responseState and responseArtwork calls. Data comes in two ways: broadcasts
 * carrying track and play-state extras, and an asynchronous query of the player's content provider
 * whose cursor is decoded on a background task. A query starts with a fresh cookie, and
 * onQueryComplete drops any result whose cookie is stale. After the first decoded result, a
 * content observer is registered so that later provider changes force a new query.
 * setTargetPackage must run before any query, because it sets the URI that is queried and
 * observed.
 */
package app.aliyun.v3.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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
import java.util.List;

public class XiamiWalkmanControl extends MusicControlFactory.CommonMusicControl {
    private static final String LOG_TAG = "XiamiWalkmanControl";

    private static final boolean START_SERVICE = true;

    /**
     * Started directly by requestMetadata when the target package is "fm.xiami.main"; any other
     * target uses SERVICE_YUNOS_INTENT.
     */
    private static final String SERVICE_INTENT = "fm.xiami.third_remote_binder";

    private static final String SERVICE_YUNOS_INTENT = "fm.xiami.walkman.third_remote_binder";

    /**
     * Provider URI chosen in setTargetPackage; used both for the query and for the content
     * observer.
     */
    private Uri mUri;

    private IntentFilter mFilter;

    /**
     * Starts true and is cleared the first time a query returns a null cursor. After that,
     * requestMetadata(boolean) does nothing, and every notify broadcast supplies the metadata
     * instead.
     */
    private boolean mProviderAvaliable = true;

    /**
     * Limits the direct service start in requestMetadata() to one attempt per instance.
     */
    private boolean mServiceStarted;

    /**
     * While the provider is available, only the first notify broadcast is forwarded as metadata.
     */
    private boolean mNotified;

    /**
     * Last known playing state, taken from the base check, a "state" extra, or inferred in
     * checkMusicActive.
     */
    private boolean mLastActiveState;

    /**
     * Cleared until the first checkMusicActive call, which only sets it; later calls may infer
     * that playback started.
     */
    private boolean mInited;

    private boolean mObserverRegistered;

    /**
     * Last decoded cover, offered as inBitmap to the next decode so its memory can be reused. If
     * the GC clears it, the next decode allocates a new bitmap.
     */
    private SoftReference<Bitmap> mRefBitmap;

    /**
     * Uses one fixed token for every query, so cancelQuery always targets the single outstanding
     * query; it also tracks whether a query is in flight and forwards results to the owning
     * control.
     */
    private static final class QueryHandler extends AsyncQueryHandler {
        private static final int QUERY_TOKEN = 100;

        private XiamiWalkmanControl mControl;

        private boolean mIsQuerying;

        /**
         * Logs any exception thrown while the base worker handles a message, so the failure does
         * not propagate out of the worker's handler.
         */
        protected class CatchingWorkerHandler extends AsyncQueryHandler.WorkerHandler {
            public CatchingWorkerHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                try {
                    // Perform the operation depending on the asynchronous operation.
                    super.handleMessage(msg);
                } catch (Exception e) {
                    Log.w(LOG_TAG, "Exception on background worker thread");
                }
            }
        }

        /**
         * Makes the base class run its operations on the catching subclass.
         */
        @Override
        protected Handler createHandler(Looper looper) {
            return new CatchingWorkerHandler(looper);
        }

        public QueryHandler(Context context, XiamiWalkmanControl c) {
            super(context);
            mControl = c;
        }

        public boolean isQuerying() {
            return mIsQuerying;
        }

        public void cancelQuery() {
            super.cancelOperation(QUERY_TOKEN);
            mIsQuerying = false;
        }

        public void startQuery(Object cookie, Uri uri, String[] projection, String selection,
                String[] selectionArgs,
                String orderBy) {
            mIsQuerying = true;
            super.startQuery(QUERY_TOKEN, cookie, uri, projection, selection, selectionArgs,
                    orderBy);
        }

        /**
         * The control is called before the flag clears, so isQuerying still returns true while
         * onQueryComplete runs.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            mControl.onQueryComplete(cookie, cursor);
            mIsQuerying = false;
        }
    }

    private QueryHandler mQueryHandler;

    /**
     * Reads the first cursor row, reports song and artist, updates the play state, and decodes the
     * cover blob only when the track changed.
     */
    private class QueryTask extends AsyncTask<Cursor, Void, Bitmap> {
        private Cursor mCursor;

        @Override
        protected Bitmap doInBackground(Cursor... cursor) {
            Bitmap bitmap = null;
            mCursor = cursor[0];
            if (mCursor == null) {
                return null;
            }
            try {
                if (mCursor.getCount() > 0) {
                    if (mCursor.moveToFirst()) {
                        String song;
                        String artist;
                        String album;
                        song = mCursor.getString(mCursor
                                .getColumnIndex("songname"));
                        artist = mCursor.getString(mCursor
                                .getColumnIndex("artistname"));
                        // The provider row supplies no album, so null is reported.
                        album = null;
                        responseMetadata(song, artist, album);
                        // Runs after responseMetadata so that isMusicChanged sees the metadata
                        // just reported.
                        checkMusicActive();
                        if (isMusicChanged()) {
                            byte[] b = mCursor.getBlob(mCursor
                                    .getColumnIndex("albumcover"));
                            if (b != null) {
                                // Stays null when no earlier bitmap survives, which gives an
                                // ordinary decode.
                                BitmapFactory.Options opt = null;
                                if (mRefBitmap != null) {
                                    Bitmap bmp = mRefBitmap.get();
                                    if (bmp != null) {
                                        opt = new BitmapFactory.Options();
                                        opt.inBitmap = bmp;
                                    }
                                }
                                bitmap = BitmapFactory.decodeByteArray(b,
                                        0, b.length, opt);
                                // A failed decode keeps the previous reusable bitmap.
                                if (bitmap != null) {
                                    mRefBitmap = new SoftReference<Bitmap>(bitmap);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                Log.e(LOG_TAG, e.toString(), e);
            } finally {
                if (mCursor != null) {
                    mCursor.close();
                }
            }
            return bitmap;
        }

        /**
         * Closes the cursor when the task is cancelled before doInBackground can close it.
         */
        @Override
        protected void onCancelled(Bitmap bitmap) {
            if (mCursor != null) {
                mCursor.close();
            }
        }

        /**
         * Registering here means the observer exists only after a fetch completes. The bitmap may
         * be null and is passed on unchanged.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            registerObserver(true);
            responseArtwork(bitmap);
        }
    }

    /**
     * Uses "song_name", falling back to "track" when it is empty or missing.
     */
    private void responseMetadata(Intent intent) {
        String song;
        String artist;
        String album;
        song = intent.getStringExtra("song_name");
        if (TextUtils.isEmpty(song)) {
            song = intent.getStringExtra("track");
        }
        artist = intent.getStringExtra("artist");
        album = intent.getStringExtra("album");
        responseMetadata(song, artist, album);
    }

    /**
     * A notify broadcast forwards metadata every time once the provider is unavailable; otherwise
     * it forwards only the first, with album forced to a single space. Either way the play state
     * is rechecked afterward.
     */
    private BroadcastReceiver mPlayerStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("fm.xiami.golauncher.notify".equals(action)) {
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
                // A "state" of "playing" gives true and any other non-empty value gives false;
                // both are stored in mLastActiveState by the inline assignment. A missing or empty
                // value falls back to the base check.
                responseState(TextUtils.isEmpty(state) ? isMusicActive()
                        : (mLastActiveState = "playing".equals(state)));
            }
        }
    };

    /**
     * Caches the base result. Before initialization, it sets the inherited mCheckActive to true
     * when not playing and to false when playing.
     */
    @Override
    public boolean isMusicActive() {
        mLastActiveState = super.isMusicActive();
        if (!mInited) {
            mCheckActive = false == mLastActiveState;
        }
        return mLastActiveState;
    }

    /**
     * Example: the last state was not playing and a new song arrives after initialization, so
     * playback is assumed to have started and responseState(true) is sent once.
     */
    private void checkMusicActive() {
        if (!mInited) {
            mInited = true;
        } else if (!mLastActiveState) {
            if (isMusicChanged()) {
                mLastActiveState = true;
                responseState(true);
            }
        }
    }

    /**
     * Callbacks are posted to mHandler. Passing true forces a new query, cancelling any query or
     * task in flight.
     */
    private ContentObserver mContentObserver = new ContentObserver(mHandler) {
        public void onChange(boolean selfChange) {
            requestMetadata(true);
        }
    };

    /**
     * If QueryHandler creation fails, mQueryHandler stays null; requestMetadata(boolean) then
     * returns early and doUnregister skips the cancel.
     */
    public XiamiWalkmanControl(Context context, MusicControlFactory.TrackUpdateCallback callback,
            Handler handler) {
        super(context, callback, handler);
        mFilter = new IntentFilter();
        mFilter.addAction("fm.xiami.golauncher.notify");
        mFilter.addAction("fm.xiami.bc.play_state_changed");
        try {
            mQueryHandler = new QueryHandler(context, this);
        } catch (Exception e) {
            Log.e(LOG_TAG, "cannot create QueryHandler");
        }
    }

    /**
     * The "fm.xiami.main" package gets its own provider authority, and every other target shares
     * the other one.
     */
    @Override
    protected void setTargetPackage(String pkg) {
        super.setTargetPackage(pkg);
        mUri = Uri.parse("fm.xiami.main".equals(mTargetPackage)
                ? "content://fm.xiami.bmamba.data.dataprovider/ThirdAppColumns"
                : "content://com.xiami.walkman.data.dataprovider/ThirdAppColumns");
    }

    @Override
    public void doRegister() {
        // Receiver callbacks run on mHandler, the same handler the content observer uses.
        mContext.registerReceiver(mPlayerStatusListener, mFilter, null, mHandler);
    }

    @Override
    public void doUnregister() {
        // All steps share one try, so an exception from a later step such as unregisterReceiver is
        // only logged.
        try {
            registerObserver(false);
            if (mQueryHandler != null) {
                mQueryHandler.cancelQuery();
            }
            closeFetchTask();
            mContext.unregisterReceiver(mPlayerStatusListener);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    /**
     * Starts a non-forced query and sends the wake-up broadcast on every call. Only on the first
     * call does it also start the service directly when no receiver resolves that broadcast.
     */
    @Override
    protected void requestMetadata() {
        requestMetadata(false);
        Intent reload = new Intent("fm.xiami.create_playService");
        mContext.sendBroadcast(reload);
        if (!mServiceStarted) {
            mServiceStarted = true;
            try {
                // start the service directly when nothing receives the wakeup broadcast
                PackageManager pm = mContext.getPackageManager();
                List<ResolveInfo> list = pm.queryBroadcastReceivers(reload, 0);
                if (list.size() <= 0) {
                    Intent it = new Intent(
                            "fm.xiami.main".equals(mTargetPackage)
                                    ? SERVICE_INTENT : SERVICE_YUNOS_INTENT);
                    mContext.startService(it);
                }
            } catch (Exception e) {
                // Only when IS_SYSTEM is true does it retry with an explicit service component
                // after the first attempt throws.
                if (app.aliyun.os.Process.IS_SYSTEM) {
                    try {
                        Intent intent = new Intent();
                        intent.setClassName("com.xiami.walkman",
                                "com.xiami.walkman.service.PlayService");
                        mContext.startService(intent);
                    } catch (Exception e1) {
                        Log.e(LOG_TAG, "cannot start xiami player service");
                    }
                }
            }
        }
    }

    /**
     * A forced call replaces any query or task in progress, while a non-forced call starts only
     * when both are idle. Nothing starts unless mRegistered is set. Each start gets a new cookie,
     * so results from replaced queries are discarded.
     */
    private void requestMetadata(boolean require) {
        if (!mProviderAvaliable || mQueryHandler == null) {
            return;
        }
        if (require || (!mQueryHandler.isQuerying() && !isFetchTaskStarted())) {
            if (mRegistered) {
                mQueryHandler.cancelQuery();
                closeFetchTask();
                mQueryHandler.startQuery(mCookie = new Object(), mUri, null, null, null, null);
            }
        }
    }

    private boolean isFetchTaskStarted() {
        // A task that is pending or running counts as started.
        return mQueryTask != null && mQueryTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    /**
     * Cancels with interruption if the task is unfinished, and always drops the reference so the
     * next check sees no task.
     */
    private void closeFetchTask() {
        if (isFetchTaskStarted()) {
            mQueryTask.cancel(true);
            Log.w(LOG_TAG, "cancel last updateAlbum");
        }
        mQueryTask = null;
    }

    private QueryTask mQueryTask;

    private Object mCookie;

    /**
     * A stale cookie or an unregistered control closes the cursor unused. A null cursor marks the
     * provider unavailable and sends a broadcast only on that first transition.
     */
    private void onQueryComplete(Object cookie, Cursor cursor) {
        if (!mRegistered || cookie != mCookie) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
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
        } else {
            if (mProviderAvaliable) {
                mProviderAvaliable = false;
                Intent reload = new Intent("com.xiami.meta_changed");
                mContext.sendBroadcast(reload);
            }
        }
    }

    /**
     * Registered with notifyForDescendants true, so changes under child URIs also trigger a new
     * query. Unregister exceptions are ignored, and the flag is updated first either way.
     */
    private void registerObserver(boolean register) {
        // Each registration adds an entry, so the observer is registered at most once.
        if (register == mObserverRegistered) {
            return;
        }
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
