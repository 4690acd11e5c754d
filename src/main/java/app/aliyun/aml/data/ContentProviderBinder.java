package app.aliyun.aml.data;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.util.Utils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Queries a content provider (uri, columns, where, args, order; the args are comma-separated
 * values passed as the where's parameters) into variables: each Variable child (name, column,
 * type, row) gets its column of that row, and "name.count" the number of rows. It queries on
 * init, on resume and whenever the provider notifies a change of the uri.
 */
public class ContentProviderBinder extends VariableBinder {
    private static final String LOG_TAG = "ContentProviderBinder";

    private final String mName;
    private final Uri mUri;
    private final String[] mColumns;
    private final String mWhere;
    private final String[] mArgs;
    private final String mOrder;
    private final ArrayList<Column> mVariables = new ArrayList<Column>();
    private ContentObserver mObserver;

    public ContentProviderBinder(Element e, ScreenElementRoot root, VariableBinderManager vm) {
        super(root);
        mName = e.getAttribute("name");
        mUri = Uri.parse(e.getAttribute("uri"));
        mColumns = split(e.getAttribute("columns"));
        mWhere = TextUtils.isEmpty(e.getAttribute("where")) ? null : e.getAttribute("where");
        mArgs = split(e.getAttribute("args"));
        mOrder = TextUtils.isEmpty(e.getAttribute("order")) ? null : e.getAttribute("order");
        NodeList list = e.getElementsByTagName("Variable");
        for (int i = 0; i < list.getLength(); i++) {
            mVariables.add(new Column((Element) list.item(i), getContext().mVariables));
        }
    }

    private static String[] split(String s) {
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        String[] parts = s.split(",");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void init() {
        super.init();
        mObserver = observe(this, mUri, true);
        refresh();
    }

    /**
     * Registers an observer that refreshes the binder on each change of the uri.
     */
    static ContentObserver observe(final VariableBinder b, Uri uri, boolean descendants) {
        ContentObserver observer = new ContentObserver(b.getContext().getHandler()) {
            @Override
            public void onChange(boolean selfChange) {
                b.refresh();
            }
        };
        b.getContext().mContext.getContentResolver().registerContentObserver(uri, descendants,
                observer);
        return observer;
    }

    @Override
    public void resume() {
        super.resume();
        refresh();
    }

    @Override
    public void finish() {
        unobserve(this, mObserver);
        mObserver = null;
        super.finish();
    }

    static void unobserve(VariableBinder b, ContentObserver observer) {
        if (observer != null) {
            b.getContext().mContext.getContentResolver().unregisterContentObserver(observer);
        }
    }

    @Override
    public void refresh() {
        Cursor c = null;
        try {
            c = getContext().mContext.getContentResolver().query(mUri, mColumns, mWhere, mArgs,
                    mOrder);
            int count = c == null ? 0 : c.getCount();
            if (!TextUtils.isEmpty(mName)) {
                getContext().mVariables.putNum(mName + ".count", count);
            }
            for (Column v : mVariables) {
                if (v.mRow < count && c.moveToPosition(v.mRow)) {
                    v.set(c);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "query error: " + mUri, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        mRoot.requestUpdate();
    }

    /**
     * A Variable child: the value of a column in a row (0 unless given) of the result.
     */
    private static class Column extends Variable {
        String mColumn;
        int mRow;

        Column(Element ele, Variables vars) {
            super(ele, vars);
        }

        @Override
        protected void onLoad(Element ele) {
            mColumn = ele.getAttribute("column");
            mRow = Utils.getAttrAsInt(ele, "row", 0);
        }

        void set(Cursor c) {
            int index = c.getColumnIndex(mColumn);
            if (index < 0) {
                return;
            }
            switch (mType) {
                case STRING:
                    mStringVar.set(c.getString(index));
                    break;
                case BOOLEAN:
                    mNumberVar.set(c.getInt(index) != 0 ? 1 : 0);
                    break;
                default:
                    mNumberVar.set(c.getDouble(index));
                    break;
            }
        }
    }
}
