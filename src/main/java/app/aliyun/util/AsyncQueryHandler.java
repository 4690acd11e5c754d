package app.aliyun.util;

import android.content.Context;

/**
 * The framework's AsyncQueryHandler, made from a Context.
 */
public abstract class AsyncQueryHandler extends android.content.AsyncQueryHandler {
    public AsyncQueryHandler(Context context) {
        super(context.getContentResolver());
    }
}
