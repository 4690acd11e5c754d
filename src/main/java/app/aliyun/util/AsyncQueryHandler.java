package app.aliyun.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * Runs queries on a shared worker thread and answers on the context's main looper, so it can be
 * made on any thread, with or without a Looper.
 */
public abstract class AsyncQueryHandler extends Handler {
    private static Looper sLooper;

    private final ContentResolver mResolver;
    private final Handler mWorkerHandler;

    public AsyncQueryHandler(Context context) {
        super(context.getMainLooper());
        mResolver = context.getContentResolver();
        synchronized (AsyncQueryHandler.class) {
            if (sLooper == null) {
                HandlerThread thread = new HandlerThread("AsyncQueryWorker");
                thread.start();
                sLooper = thread.getLooper();
            }
        }
        mWorkerHandler = createHandler(sLooper);
    }

    /** One query: what is asked, and the cookie and cursor that come back. */
    private static final class Query {
        Object cookie;
        Uri uri;
        String[] projection;
        String selection;
        String[] selectionArgs;
        String orderBy;
        Cursor cursor;
    }

    protected class WorkerHandler extends Handler {
        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Query q = (Query) msg.obj;
            try {
                q.cursor = mResolver.query(q.uri, q.projection, q.selection, q.selectionArgs, q.orderBy);
            } catch (Exception e) {
                // as the framework's handler: a failed query answers with no cursor
            }
            AsyncQueryHandler.this.obtainMessage(msg.what, q).sendToTarget();
        }
    }

    protected Handler createHandler(Looper looper) {
        return new WorkerHandler(looper);
    }

    public void startQuery(int token, Object cookie, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String orderBy) {
        Query q = new Query();
        q.cookie = cookie;
        q.uri = uri;
        q.projection = projection;
        q.selection = selection;
        q.selectionArgs = selectionArgs;
        q.orderBy = orderBy;
        mWorkerHandler.obtainMessage(token, q).sendToTarget();
    }

    /**
     * Drops the queries of the token that have not started yet.
     */
    public final void cancelOperation(int token) {
        mWorkerHandler.removeMessages(token);
    }

    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
    }

    @Override
    public void handleMessage(Message msg) {
        Query q = (Query) msg.obj;
        onQueryComplete(msg.what, q.cookie, q.cursor);
    }
}
