/*
 * Resolves phone numbers to contact display names, keeping a per-number cache, and tells
 * registered callbacks when contact data changes. query serves a name from the cache or looks it
 * up through the phone-lookup provider. bind adds a callback and registers a single content
 * observer when first needed. unbind removes the callback and unregisters the observer once no
 * callbacks remain. When the observer fires on the main looper, the cache is emptied and every
 * callback gets refresh(true), so callers re-query for fresh names.
 */
package app.aliyun.aml.data;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;

import app.aliyun.aml.Constants;

import java.util.HashMap;
import java.util.HashSet;

public final class ContactBinder {
    public interface ContactBinderCallback {
        void refresh(boolean changed);
    }

    private static ContactBinder sInstance;

    private static final String LOG_TAG = "ContactBinder";

    private HashMap<String, String> mCache = new HashMap<String, String>();
    private ChangeObserver mChangeObserver = new ChangeObserver();
    private boolean mRegistered;
    private Context mContext;
    private HashSet<ContactBinderCallback> mBinders = new HashSet<ContactBinder.ContactBinderCallback>();
    /**
     * Column index of the display name, found on the first successful lookup and reused for later
     * cursors.
     */
    private int mDisplayNameIndex = -1;
    private Handler mHandler;

    public ContactBinder(Context c) {
        mContext = c;
        mHandler = new Handler(c.getMainLooper());
    }

    /**
     * Returns one shared instance; the context from the first call is kept, and later arguments
     * are ignored.
     */
    public static synchronized ContactBinder getInstance(Context c) {
        if (sInstance == null) {
            sInstance = new ContactBinder(c);
        }
        return sInstance;
    }

    /**
     * Empties only the shared instance's cache, leaving callbacks and the observer as they are; it
     * does nothing before getInstance has created an instance.
     */
    public static void clear(){
        if(sInstance != null){
            sInstance.mCache.clear();
        }
    }

    public String query(String number) {
        String name = mCache.get(number);
        if (name == null) {
            if (Constants.DEBUG) {
                Log.d(LOG_TAG, "query number: " + number);
            }
            // A number with no match stores null, which reads back like a miss, so such numbers
            // are looked up again on every call.
            name = queryInner(number);
            mCache.put(number, name);
        }
        return name;
    }

    public void bind(ContactBinderCallback binder) {
        mBinders.add(binder);
        register();
    }

    public void unbind(ContactBinderCallback binder) {
        mBinders.remove(binder);
        if (mBinders.size() == 0) {
            unregister();
        }
    }

    private class ChangeObserver extends ContentObserver {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        };

        @Override
        public void onChange(boolean selfChange) {
            // Clearing before notifying means callbacks that query during refresh get new names
            // rather than stale cached ones.
            mCache.clear();
            for (ContactBinderCallback b : mBinders) {
                b.refresh(true);
            }
        }

        public ChangeObserver() {
            super(mHandler);
        }
    };

    private void register() {
        if (!mRegistered) {
            mRegistered = true;
            mContext.getContentResolver()
                    .registerContentObserver(
                            PhoneLookup.CONTENT_FILTER_URI, false,
                            mChangeObserver);
        }
    }

    private void unregister() {
        if (mRegistered) {
            mContext.getContentResolver().unregisterContentObserver(
                    mChangeObserver);
            mRegistered = false;
        }
    }

    private String queryInner(String number) {
        Cursor c = null;
        try {
            c = mContext
                    .getContentResolver()
                    .query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(number)), null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int index = mDisplayNameIndex;
                if (index < 0) {
                    index = c.getColumnIndex(PhoneLookup.DISPLAY_NAME);
                    mDisplayNameIndex = index;
                }
                return c.getString(index);
            }
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
