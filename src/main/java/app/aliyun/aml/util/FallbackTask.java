/*
 * Turns one XML element into an Intent and fires it, trying a list of candidate tasks in order
 * until one resolves to an activity. The constructor reads the element's attributes into flags, a
 * fixed URI and package, class and URI expressions. It then collects candidate tasks: the element
 * itself first, followed by child Intent elements. Extra children become bundle extras. getIntent
 * and getTask walk the candidates the same way. getIntent's result is extended with extras and
 * flags, and perform then broadcasts it, hands it to the root's unlock method, or starts it as an
 * activity.
 */
package app.aliyun.aml.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.aliyun.aml.Constants;
import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.data.Expression;
import app.aliyun.aml.data.VariableBinder;
import app.aliyun.aml.data.Variables;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FallbackTask {
    private static final String LOG_TAG = "FallbackTask";

    /**
     * A null element gives a null task rather than an exception, so callers can treat a missing
     * fallback as "none".
     */
    public static FallbackTask load(ScreenElementRoot root, Element ele) {
        if (ele == null) {
            return null;
        }

        return new FallbackTask(root, ele);
    }

    public static final String TAG_INTENT = "Intent";
    public static final String TAG_BROADCAST = "broadcast";
    public static final String TAG_URI = "uri";
    public static final String TAG_URI_EXP = "uriExp";
    public static final String TAG_PACKAGE_EXP = "packageExp";
    public static final String TAG_CLASS_EXP = "classExp";
    public static final String TAG_UNLOCK = "unlock";
    public static final String TAG_UNLOCK_ON_SHOWN = "unlockOnShown";
    public static final String TAG_ANIMATION = "anim";

    private ArrayList<Task> mTasks = new ArrayList<Task>();
    private Expression mUriExp, mPackageExp, mClassExp;
    private Uri mUri;
    /**
     * Bit 1 means no animation and bit 2 means unlock on shown. The value is passed to the root's
     * unlocked method and copied into Task.flag by getTask.
     */
    public int mFlag;
    public boolean noAnim;
    /** unlock || unlockOnShown task */
    public boolean mUnlock;
    public boolean mIsBroadcast;
    private ArrayList<Extra> mExtras;

    private ScreenElementRoot mRoot;

    private FallbackTask(ScreenElementRoot root, Element ele) {
        mRoot = root;

        mIsBroadcast = Boolean.parseBoolean(ele.getAttribute(TAG_BROADCAST));
        mUnlock = Boolean.parseBoolean(ele.getAttribute(TAG_UNLOCK));
        String uriStr = ele.getAttribute(TAG_URI);
        if (!TextUtils.isEmpty(uriStr)) {
            mUri = Uri.parse(uriStr);
        }
        mUriExp = Expression.build(ele.getAttribute(TAG_URI_EXP));
        mPackageExp = Expression.build(ele.getAttribute(TAG_PACKAGE_EXP));
        mClassExp = Expression.build(ele.getAttribute(TAG_CLASS_EXP));

        // Example: unlockOnShown="true" and anim="true" give mFlag 2. If anim is absent,
        // parseBoolean("") is false, so bit 1 is set and no animation is the default.
        if (Boolean.parseBoolean(ele.getAttribute(TAG_UNLOCK_ON_SHOWN))) {
            // unlock-on-shown flag
            mFlag |= 2;
            mUnlock = true;
        }
        if (!Boolean.parseBoolean(ele.getAttribute(TAG_ANIMATION))) {
            // no-animation flag
            mFlag |= 1;
        }

        // The element itself is always the first candidate, so it is tried before any child
        // Intent.
        mTasks.add(Task.load(root, ele));

        NodeList childs = ele.getChildNodes();
        int len = childs.getLength();
        // Child Intent elements are added only for a non-broadcast task with no package or class
        // expression. In other cases they are skipped without notice.
        boolean hasSubIntent = !mIsBroadcast && mPackageExp == null && mClassExp == null;
        for (int i = 0; i < len; i++) {
            Node item = childs.item(i);
            if (item.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String tag = item.getNodeName();
            // Each child is loaded inside its own try, so one malformed Extra or Intent is skipped
            // and the rest are still read.
            try {
                if (Extra.TAG_NAME.equals(tag)) {
                    if (mExtras == null) {
                        mExtras = new ArrayList<Extra>();
                    }
                    mExtras.add(new Extra((Element) item));
                } else if (hasSubIntent && TAG_INTENT.equals(tag)) {
                    mTasks.add(Task.load((Element) item));
                }
            } catch (Exception e) {
                    if (Constants.DEBUG) Log.e(LOG_TAG, "loadVariables error", e);
            }
        }
    }

    /**
     * Returns true once the intent has been dispatched. An intent marked for unlock that the root
     * cannot unlock falls through to startActivity. False means no candidate resolved or
     * startActivity threw.
     */
    public boolean perform() {
        Intent intent = getIntent();
        if (intent != null) {
            Context context = mRoot.getContext().mContext;
            if (mIsBroadcast) {
                context.sendBroadcast(intent);
                return true;
            } else if (mUnlock && unlock(intent)) {
                return true;
            } else {
                try {
                    context.startActivity(intent);
                    return true;
                } catch (Exception e) {
                    if (Constants.DEBUG) Log.e(LOG_TAG, "startActivity error", e);
                }
            }
        }
        return false;
    }

    private boolean unlock(Intent intent) {
        try {
            // getMethod finds only public methods on the root's runtime class. If there is no
            // unlocked(Intent, int), the exception is caught and false sends perform on to
            // startActivity.
            Method method = mRoot.getClass().getMethod("unlocked", Intent.class, int.class);
            method.invoke(mRoot, intent, mFlag);
            return true;
        } catch (Exception e) {
            if (Constants.DEBUG) Log.e(LOG_TAG, "unlock error", e);
        }
        return false;
    }

    /**
     * Package plus class sets an explicit component, and package alone only restricts the target
     * package. A class expression without a package expression has no effect. The same intent is
     * modified and returned.
     */
    private Intent setComponentExp(Intent intent) {
	if (mPackageExp != null) {
            Variables v = mRoot.getContext().mVariables;
            String pkg = mPackageExp.evaluateStr(v);
            if (mClassExp != null) {
                intent.setComponent(new ComponentName(pkg, mClassExp.evaluateStr(v)));
            } else {
                intent.setPackage(pkg);
        }
	}
	return intent;
    }

    public Intent getIntent() {
        Intent intent = null;
        Bundle extras = getExtras();
        Uri uri = getUri();

        // A broadcast uses only the first candidate and skips the resolveActivity check. The
        // no-animation flag is never added, because setFlags(0) clears any flags the task intent
        // carried.
        if (mIsBroadcast) {
            intent = mTasks.get(0).getIntent();
            setComponentExp(intent);
            if (extras != null) {
                intent.putExtras(extras);
            }
            if (uri != null) {
                intent.setData(uri);
            }
            intent.setFlags(0);
            return intent;
        }

        PackageManager pm = mRoot.getContext().mContext.getPackageManager();
        for (Task t : mTasks) {
            String id = t.id;
            // A task with an id refers to a task the root holds. That task's intent is used as it
            // is, without the component expressions or the URI. If it is missing or does not
            // resolve, the intent is cleared and the next candidate is tried.
            if (!TextUtils.isEmpty(id)) {
                Task task = mRoot.findTask(id);
                if (task != null) {
                    intent = task.getIntent();
                    if (pm.resolveActivity(intent, 0) != null) {
                        break;
                    }
                }
                intent = null;
                continue;
            }
            intent = t.getIntent();
            setComponentExp(intent);
            if (uri != null) {
                intent.setData(uri);
            }
            if (pm.resolveActivity(intent, 0) != null) {
                break;
            } else {
                intent = null;
            }
        }
        // Extras and the no-animation flag go only onto the winning intent. Example: with anim
        // absent, mFlag & 1 is 1, so FLAG_ACTIVITY_NO_ANIMATION is added.
        if (intent != null) {
            if (extras != null) {
                intent.putExtras(extras);
            }
            if ((mFlag & 1) != 0) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
        }
        return intent;
    }

    /**
     * Selects a candidate exactly as getIntent does, but returns the Task itself. For an id
     * reference this is the root's shared task, and mFlag is written into that shared object.
     */
    public Task getTask() {
        Task task = null;
        Uri uri = getUri();
        PackageManager pm = mRoot.getContext().mContext.getPackageManager();
        for (Task t : mTasks) {
            String id = t.id;
            if (!TextUtils.isEmpty(id)) {
                task = mRoot.findTask(id);
                if (task != null && pm.resolveActivity(task.getIntent(), 0) != null) {
                    break;
                }
                task = null;
            } else {
                Intent intent = t.getIntent();
                setComponentExp(intent);
                if (uri != null) {
                    intent.setData(uri);
                }
                if (pm.resolveActivity(intent, 0) != null) {
                    task = t;
                    break;
                }
            }
        }
        if (task != null) {
            task.flag = mFlag;
        }
        return task;
    }

    /**
     * Conditions are evaluated on every call. If every condition fails, the result is an empty,
     * non-null Bundle.
     */
    private Bundle getExtras() {
        if (mExtras == null || mExtras.isEmpty()) {
            return null;
        }
        Bundle extras = new Bundle();
        for (Extra e : mExtras) {
            if (e.isAvaliable()) {
                e.putExtra(extras);
            }
        }
        return extras;
    }

    /**
     * A literal uri attribute takes precedence, and uriExp is evaluated only when that attribute
     * is absent or empty.
     */
    private Uri getUri() {
        Uri uri = mUri;
        if (uri == null && mUriExp != null) {
            String uriStr = mUriExp.evaluateStr(mRoot.getVariables());
            if (uriStr != null) {
                uri = Uri.parse(uriStr);
            }
        }
        return uri;
    }

    /**
     * One typed intent extra. Its value comes from the expression attribute, and the optional
     * condition attribute decides whether it is added at all.
     */
    public class Extra extends VariableBinder.TypedValue {
        public static final String TAG_NAME = "Extra";

        public static final int BOOLEAN = 1001;

        private Expression mExpression;
        private Expression mCondition;

        public Extra(Element node) {
            super(node);
            mExpression = Expression.build(node.getAttribute("expression"));
            if (Constants.DEBUG && mExpression == null) {
                Log.e(LOG_TAG, "invalid expression of Intent Extra");
            }

            mCondition = Expression.build(node.getAttribute("condition"));
        }

        public void putExtra(Bundle extras) {
            switch (mType) {
                case Extra.BOOLEAN: {
                    // Any value above zero counts as true. Example: 0.5 gives true, while 0 and -1
                    // give false.
                    extras.putBoolean(mName, getDouble() > 0);
                    break;
                }
                case STRING: {
                    // A STRING extra named thread_id is stored as a long. A non-numeric or null
                    // string makes Long.parseLong throw NumberFormatException, which is not caught
                    // here.
                    if ("thread_id".equals(mName)) {
                        extras.putLong(mName, Long.parseLong(getString()));
                    } else {
                        extras.putString(mName, getString());
                    }
                    break;
                }
                case INT: {
                    // The cast truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
                    extras.putInt(mName, (int) getDouble());
                    break;
                }
                case LONG: {
                    extras.putLong(mName, (long) getDouble());
                    break;
                }
                case FLOAT: {
                    extras.putFloat(mName, (float) getDouble());
                    break;
                }
                case DOUBLE: {
                    extras.putDouble(mName, getDouble());
                    break;
                }
            }
        }

        public String getString() {
            return mExpression == null ? null : mExpression
                    .evaluateStr(mRoot.getContext().mVariables);
        }

        public double getDouble() {
            // A missing expression yields 0, which a BOOLEAN extra turns into false.
            return mExpression == null ? 0 : mExpression.evaluate(mRoot.getContext().mVariables);
        }

        public boolean isAvaliable() {
            // An Extra with no condition is always included, and one with a condition is included
            // only when it evaluates above zero.
            return (mCondition == null)
                    || (mCondition.evaluate(mRoot.getContext().mVariables) > 0);
        }
    }

}
