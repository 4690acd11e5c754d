package app.aliyun.v3.lockscreen;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.data.ContactBinder;
import app.aliyun.aml.data.VariableBinder;
import app.aliyun.aml.data.VariableBinderManager;
import app.aliyun.aml.util.ConfigFile;
import app.aliyun.aml.util.IndexedNumberVariable;
import app.aliyun.aml.util.IndexedStringVariable;
import app.aliyun.content.res.ThemeConstants;

/**
 * What every lock screen gets besides its layout's binders: the missed calls (call_missed_count,
 * and call_missed_name, the latest caller's contact name or else number) and the unread
 * messages (sms_unread_count, sms_unread_name), and the values and apps saved from the lock
 * style's settings (ConfigHelper), as variables and as the tasks that findTask finds.
 */
class BuiltinVariableBinders {
    static void fill(VariableBinderManager m) {
        ScreenElementRoot root = m.getRoot();
        m.add(new UnreadBinder(root, Uri.parse("content://call_log/calls"), "type=? AND new=?",
                new String[] { "3", "1" }, "number", "call_missed"));
        m.add(new UnreadBinder(root, Uri.parse("content://sms/inbox"), "seen=? AND read=?",
                new String[] { "0", "0" }, "address", "sms_unread"));
        ConfigFile config = new ConfigFile();
        config.load(ThemeConstants.CONFIG_EXTRA_PATH);
        config.apply(root);
    }

    /**
     * The count of the rows of a uri that match, and the contact name of the latest one's number,
     * read again when the rows or the contacts change.
     */
    private static class UnreadBinder extends VariableBinder implements
            ContactBinder.ContactBinderCallback {
        private final Uri mUri;
        private final String mWhere;
        private final String[] mWhereArgs;
        private final String mNumberColumn;
        private final IndexedNumberVariable mCount;
        private final IndexedStringVariable mName;
        private ContentObserver mObserver;

        UnreadBinder(ScreenElementRoot root, Uri uri, String where, String[] whereArgs,
                String numberColumn, String name) {
            super(root);
            mUri = uri;
            mWhere = where;
            mWhereArgs = whereArgs;
            mNumberColumn = numberColumn;
            mCount = new IndexedNumberVariable(name + "_count", root.getVariables());
            mName = new IndexedStringVariable(name + "_name", root.getVariables());
        }

        @Override
        public void init() {
            mObserver = new ContentObserver(getContext().getHandler()) {
                @Override
                public void onChange(boolean selfChange) {
                    refresh();
                }
            };
            getContext().mContext.getContentResolver().registerContentObserver(mUri, true,
                    mObserver);
            ContactBinder.getInstance(getContext().mContext).bind(this);
            refresh();
        }

        @Override
        public void finish() {
            if (mObserver != null) {
                getContext().mContext.getContentResolver().unregisterContentObserver(mObserver);
                mObserver = null;
            }
            ContactBinder.getInstance(getContext().mContext).unbind(this);
        }

        @Override
        public void refresh(boolean changed) {
            refresh();
        }

        @Override
        public void refresh() {
            int count = 0;
            String number = null;
            Cursor c = null;
            try {
                c = getContext().mContext.getContentResolver().query(mUri,
                        new String[] { mNumberColumn }, mWhere, mWhereArgs, "date DESC");
                if (c != null) {
                    count = c.getCount();
                    if (c.moveToFirst()) {
                        number = c.getString(0);
                    }
                }
            } catch (Exception e) {
                // Without the permission or the provider there is nothing to count.
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            String name = number == null ? null
                    : ContactBinder.getInstance(getContext().mContext).query(number);
            mCount.set(count);
            mName.set(name != null ? name : number);
            mRoot.requestUpdate();
        }
    }
}
