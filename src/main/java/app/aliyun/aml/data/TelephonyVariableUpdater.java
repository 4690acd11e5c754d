/*
 * Keeps two script variables, "plmn" and "sim_count", in step with the device's SIM cards. It
 * recomputes them when the updater resumes and when an SPN-strings or SIM-state broadcast reaches
 * onNotify through the shared NotifierManager. init acquires those two notifiers and finish
 * releases them, so the calls come in pairs. When the extra text contains "Class", it also listens
 * for data connection changes and appends the network generation (such as "4G") to the names. That
 * path reuses the names cached in mPlmns by the last full refresh instead of querying the SIM
 * manager again.
 */
package app.aliyun.aml.data;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.aliyun.aml.Constants;
import app.aliyun.aml.NotifierManager;
import app.aliyun.aml.util.IndexedNumberVariable;
import app.aliyun.aml.util.IndexedStringVariable;
import app.aliyun.telephony.SimManagerFactory;
import app.aliyun.util.ConnUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TelephonyVariableUpdater extends VariableUpdater implements NotifierManager.OnNotifyListener {
    private final static boolean DEBUG = Constants.DEBUG;
    public final static String USE_TAG = "Telephony";

    protected NotifierManager mNotifierManager;
    protected IndexedStringVariable mPlmnVariable;
    protected IndexedStringVariable[] mPlmnVariables;
    protected IndexedNumberVariable mSimCountVariable;
    /**
     * Operator name per slot, sized to mSimCount; written by full refreshes and read back when
     * only the network class changes.
     */
    protected String[] mPlmns;
    protected int mSimCount;
    private SimManagerFactory.SimManager mSim;
    protected int mDefaultSim;
    /**
     * Generation number, or 0 when data isn't connected; only values above 2 add a suffix. Without
     * "Class" it stays 0, so names are never changed.
     */
    protected int mNetworkClass;
    protected static final boolean SUPPORT_MULTI_VARIABLE = false;
    protected boolean mAppendNetworkClass;

    public TelephonyVariableUpdater(VariableUpdaterManager vm) {
        this(vm, null);
    }

    /**
     * If {@code extra} contains "Class", the network class (e.g. "4G") is
     * appended to the operator name of the default SIM.
     */
    public TelephonyVariableUpdater(VariableUpdaterManager vm, String extra) {
        super(vm);
        mNotifierManager = NotifierManager.getInstance(vm.getContext().mContext);
        mSim = SimManagerFactory.getSimManager(vm.getContext().mContext);
        mSimCountVariable = new IndexedNumberVariable("sim_count", getContext().mVariables);
        mPlmnVariable = new IndexedStringVariable("plmn", getContext().mVariables);
        // Clamped to at least 1 so mPlmns has a slot and a manager reporting zero SIMs still takes
        // the single-SIM branch.
        mSimCount = Math.max(mSim.getSimCount(), 1);
        mPlmns = new String[mSimCount];
        // Substring match, so any extra containing "Class" turns the feature on.
        if (!TextUtils.isEmpty(extra) && extra.contains("Class")) {
            mAppendNetworkClass = true;
        }
    }

    @Override
    public void init() {
        if (getContext().mRoot.isLocaleChanged()) {
            mSim.localeChanged();
        }
        // Both broadcasts go to onNotify, which runs a full refresh.
        mNotifierManager.acquireNotifier("android.provider.Telephony.SPN_STRINGS_UPDATED", this);
        mNotifierManager.acquireNotifier("android.intent.action.SIM_STATE_CHANGED", this);
        if (mAppendNetworkClass) {
            // The default slot is read only here, so later changes to it are not picked up until
            // init runs again.
            mDefaultSim = mSim.getDefaultSlot();
            mNetworkClass = ConnUtils.getMobileNetworkClass(getContext().mContext);
            TelephonyManager tm = TelephonyManager.from(getContext().mContext);
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        }
    }

    public static String getLocalizedNetworkOperatorName(Locale locale, int subId) {
        return SimManagerFactory.getLocalizedNetworkOperatorName(locale, subId);
    }

    @Override
    public void finish() {
        mNotifierManager.releaseNotifier("android.provider.Telephony.SPN_STRINGS_UPDATED", this);
        mNotifierManager.releaseNotifier("android.intent.action.SIM_STATE_CHANGED", this);
        if (mAppendNetworkClass) {
            TelephonyManager tm = TelephonyManager.from(getContext().mContext);
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            // An unknown state is ignored so it doesn't wipe the suffix; any other state that
            // isn't connected resets the class to 0 and removes it.
            if (state == TelephonyManager.DATA_UNKNOWN) {
                return;
            }
            int networkClass = 0;
            if (state == TelephonyManager.DATA_CONNECTED) {
                networkClass = ConnUtils.getMobileNetworkClass(networkType);
            }
            // Redraws only on a real change, and passes true so updatePlmn re-formats cached names
            // without querying the SIMs.
            if (mNetworkClass != networkClass) {
                mNetworkClass = networkClass;
                updatePlmn(true);
            }
        }
    };

    @Override
    public void resume() {
        super.resume();
        updatePlmn(false);
    }

    @Override
    public void onNotify(Context context, Intent intent, Object object) {
        updatePlmn(false);
    }

    private String getPlmnWithNetworkClass(String plmn) {
        // With plmn "Net" and class 4 this gives "Net4G"; with class 2 it gives "Net" unchanged.
        return mNetworkClass > 2 ? plmn + mNetworkClass + 'G' : plmn;
    }

    private StringBuilder appendPlmnWithNetworkClass(StringBuilder sb, int slotId) {
        // Only the slot equal to mDefaultSim gets the suffix, so other SIMs show their bare names.
        if (slotId == mDefaultSim && mNetworkClass > 2) {
            sb.append(mNetworkClass).append('G');
        }
        return sb;
    }

    /**
     * With true, only re-formats the names cached in mPlmns; with false, queries the SIM manager,
     * refills the cache and sets sim_count too.
     */
    private void updatePlmn(boolean networkClassChanged) {
        if (mSimCount == 1) {
            if (networkClassChanged) {
                final String plmn = mPlmns[0];
                if (!TextUtils.isEmpty(plmn)) {
                    mPlmnVariable.set(getPlmnWithNetworkClass(plmn));
                } else {
                    // An empty cached name means no enabled SIM at the last refresh, so this uses
                    // the same slot -1 fallback as that refresh.
                    mPlmnVariable.set(mSim.getLocalizedNetworkOperatorName(-1));
                }
            } else {
                if (mSim.isSimEnabled(0)) {
                    mSimCountVariable.set(1d);
                    mPlmns[0] = mSim.getLocalizedNetworkOperatorName(0, true);
                    mPlmnVariable.set(getPlmnWithNetworkClass(
                            mPlmns[0]));
                } else {
                    mPlmns[0] = null;
                    mSimCountVariable.set(0d);
                    mPlmnVariable.set(
                            mSim.getLocalizedNetworkOperatorName(-1));
                }
            }
        } else {
            if (networkClassChanged) {
                // Skipped when sim_count is unset or 0, so the fallback text from the last refresh
                // stays.
                Double avaliable = mSimCountVariable.get();
                if (avaliable != null && avaliable > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0, N = mPlmns.length; i < N; i++) {
                        String plmn = mPlmns[i];
                        if (!TextUtils.isEmpty(plmn)) {
                            appendPlmnWithNetworkClass(sb.append(plmn), i).append("   ");
                        }
                    }
                    // Names are joined with three spaces and the trailing separator is cut off.
                    // Slots "A" and "B" with class 4 and default slot 0 give "A4G   B". An empty
                    // builder uses the fallback.
                    mPlmnVariable.set(sb.length() > 3 ? sb.substring(0, sb.length() - 3)
                            : mSim.getLocalizedNetworkOperatorName(-1));
                }
            } else {
                List<SimManagerFactory.SimInfo> listAll = mSim.getSimList(true);

                // placeholder SIMs for debugging without real cards
                if (DEBUG && listAll.size() == 0) {
                    listAll = new ArrayList<SimManagerFactory.SimInfo>();
                    listAll.add(new SimManagerFactory.SimInfo(0, 0L, "Demo 1", ""));
                    listAll.add(new SimManagerFactory.SimInfo(1, 1L, "Demo 2", ""));
                    listAll.add(new SimManagerFactory.SimInfo(2, 2L, "Demo 3", ""));
                    listAll.add(new SimManagerFactory.SimInfo(3, 3L, "Demo 4", ""));
                }
                String plmns = null;
                StringBuilder sb = null;
                boolean anyAvaliable = false;
                int count = listAll.size();
                if (count > 0) {
                    sb = new StringBuilder();
                    for (int i = 0; i < count; i++) {
                        SimManagerFactory.SimInfo simInfo = listAll.get(i);
                        String label = simInfo.label;
                        if (label == null) {
                            // A missing label is replaced by the slot 0 name whatever i is.
                            label = mSim.getLocalizedNetworkOperatorName(0);
                        }
                        if (i < mPlmns.length) {
                            mPlmns[i] = label;
                        }
                        appendPlmnWithNetworkClass(sb.append(label), i).append("   ");
                        if (simInfo.enabled) {
                            anyAvaliable = true;
                        }
                    }
                    // Every listed SIM's name is joined, but the text is published only if at
                    // least one is enabled. sim_count is then the number listed, not the number
                    // enabled.
                    if (anyAvaliable) {
                        plmns = sb.substring(0, sb.length() - 3);
                    }
                }
                if (anyAvaliable) {
                    mSimCountVariable.set(count);
                    mPlmnVariable.set(plmns);
                } else {
                    mSimCountVariable.set(0d);
                    mPlmnVariable.set(
                            mSim.getLocalizedNetworkOperatorName(-1));
                }
            }
        }
        // Runs after every path, including a skipped multi-SIM re-format.
        getContext().requestUpdate();
    }

}
