/*
 * Exposes the device's active notifications to the screen's variables under the element's name
 * attribute. The constructor resolves the notification-manager and status-bar-notification methods
 * by reflection. Each resume fetches the active notifications from the notification service and
 * keeps those that request lights, sound or vibration and carry ticker text. It then publishes
 * their count and indexed package and ticker entries. The list collected in resume is shared with
 * tick, which watches the selected variable and copies the chosen entry into the selected package
 * and ticker variables.
 */
package app.aliyun.aml.data;

import android.app.Notification;
import android.os.Build;
import android.os.IBinder;
import android.os.ServiceManager;
import android.text.TextUtils;
import android.util.Log;

import app.aliyun.aml.Constants;
import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.util.IndexedNumberVariable;
import app.aliyun.aml.util.IndexedStringVariable;
import app.aliyun.aml.util.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;

import org.w3c.dom.Element;

public class NotificationBinder extends VariableBinder {
    public static final String TAG_NAME = "NotificationBinder";
    private static final String LOG_TAG = TAG_NAME;

    private static final boolean DEBUG = Constants.DEBUG;

    /**
     * Notification manager interface, looked up once by getNotificationInterface and reused across
     * resumes.
     */
    private Object mNoMan;
    /**
     * Reflected methods set in the constructor; if the lookup fails they stay null, and resume
     * then ends in its catch block.
     */
    private Method mGetActiveNotifications;
    private Method mGetPackageName;
    private Method mGetNotification;

    private IndexedNumberVariable mCount;
    private IndexedNumberVariable mSelectedVar;
    /**
     * Index last copied into the selected package and ticker variables; tick compares it with the
     * selected variable to detect a change.
     */
    private int mSelected;

    private IndexedStringVariable mSelectedPackageVar;
    private IndexedStringVariable mSelectedTickerTextVar;

    private String mName;

    /**
     * Package name and ticker text pairs (index 0 and 1) of the notifications kept by the last
     * resume, in the order the service returned them.
     */
    private ArrayList<String[]> mNotifications = new ArrayList<String[]>();

    /**
     * Packages whose notifications are skipped whatever their flags.
     */
    private static final HashSet<String> IGNORED_PACKAGES = new HashSet<String>();
    static {
        IGNORED_PACKAGES.add("android");
        IGNORED_PACKAGES.add("com.android.systemui");
    }

    /**
     * True on API level 18 and above.
     */
    public static boolean isClassAvaliable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public NotificationBinder(Element ele, ScreenElementRoot root) {
        super(root);
        mName = ele.getAttribute("name");
        // Without a name no variables are created, so tick returns at once on the null selected
        // variable and resume fails inside its try block.
        if (TextUtils.isEmpty(mName))
            return;
        Variables v = root.getContext().mVariables;
        mCount = new IndexedNumberVariable(mName, "count", v);
        mSelectedVar = new IndexedNumberVariable(mName, "selected", v);

        mSelectedPackageVar = new IndexedStringVariable(mName, "package", v);
        mSelectedTickerTextVar = new IndexedStringVariable(mName, "ticker_text", v);

        try {
            // A failure here is only logged, and the method fields stay null.
            Class<?> clazz = Class.forName("android.app.INotificationManager");
            mGetActiveNotifications = clazz.getMethod("getActiveNotifications",
                    String.class);

            clazz = Class.forName("android.service.notification.StatusBarNotification");
            mGetPackageName = clazz.getMethod("getPackageName");
            mGetNotification = clazz.getMethod("getNotification");
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    @Override
    public void resume() {
        super.resume();
        try {
            Object noMan = getNotificationInterface();
            // The caller's own package name is passed as the argument to getActiveNotifications.
            Object[] sbns = (Object[]) mGetActiveNotifications.invoke(noMan, getContext().mContext
                    .getPackageName());

            // Cleared before the null check, so a null result empties the list while the count and
            // selection variables keep their earlier values.
            mNotifications.clear();
            if (sbns != null) {
                Variables vars = getContext().mVariables;
                Method getPackageName = mGetPackageName;
                Method getNotification = mGetNotification;

                // count is both the number of kept entries and the index suffix for the next
                // variables, e.g. the third kept notification writes package2 and ticker_text2.
                int count = 0;
                for (Object sbn : sbns) {
                    String pName = (String) getPackageName.invoke(sbn);
                    if (IGNORED_PACKAGES.contains(pName))
                        continue;
                    Object n = getNotification.invoke(sbn);
                    if (n == null) {
                        // A null notification ends the scan at once, so the count and selection
                        // variables are not updated in this pass.
                        return;
                    }

                    Notification notification = (Notification) n;
                    // Notifications that request no lights, no sound and no vibration are skipped,
                    // so silent ones are never counted.
                    if ((notification.flags & Notification.FLAG_SHOW_LIGHTS) == 0 &&
                            notification.sound == null && notification.vibrate == null) {
                        continue;
                    }

                    Utils.putVariableString(mName, "package" + count, vars, pName);
                    CharSequence tickerText = notification.tickerText;
                    // Entries without ticker text are not added to the list and do not advance
                    // count.
                    if (tickerText == null) {
                        continue;
                    }
                    Utils.putVariableString(mName, "ticker_text" + count, vars, tickerText.toString());
                    mNotifications.add(new String[] {
                            pName, tickerText.toString()
                    });
                    count++;
                    if (DEBUG)
                        Log.d(LOG_TAG, sbn.toString() + "," + tickerText);
                }
                mCount.set(count);
                // An out-of-range selection falls back to the first entry, and that value is
                // written back to the variable. With no entry, package and ticker become null.
                if (mSelected < 0 || mSelected >= count) {
                    mSelected = 0;
                    mSelectedVar.set(0);
                }
                String[] pt = count > 0 ? mNotifications.get(mSelected) : new String[2];
                mSelectedPackageVar.set(pt[0]);
                mSelectedTickerTextVar.set(pt[1]);
            }
        } catch (Exception e) {
            if (DEBUG)
                Log.e(LOG_TAG, "get notification", e);
        }
    }

    /**
     * Wraps the notification service binder with INotificationManager.Stub.asInterface on first
     * use and caches it; if the lookup throws, nothing is cached and the next resume tries again.
     */
    private final Object getNotificationInterface() throws Exception {
        if (mNoMan == null) {
            Class<?> clazzNoMan = Class.forName("android.app.INotificationManager$Stub");
            Method asInterface = clazzNoMan.getMethod("asInterface", IBinder.class);
            mNoMan = asInterface.invoke(null, ServiceManager.getService("notification"));
        }
        return mNoMan;
    }

    @Override
    public void tick() {
        super.tick();
        if (mSelectedVar == null) {
            return;
        }

        // Only a change in the variable's integer value triggers an update, e.g. a value of 2.7
        // selects index 2.
        Double var = mSelectedVar.get();
        if (var == null || var.intValue() == mSelected) {
            return;
        }
        // mSelected is stored before the range check, so an out-of-range value is remembered and
        // not rechecked until the variable changes again or resume resets it.
        mSelected = var.intValue();
        // ignore selections outside the collected notifications
        if (mSelected < 0 || mSelected >= mNotifications.size()) {
            return;
        }
        String[] pt = mNotifications.get(mSelected);
        mSelectedPackageVar.set(pt[0]);
        mSelectedTickerTextVar.set(pt[1]);
    }
}
