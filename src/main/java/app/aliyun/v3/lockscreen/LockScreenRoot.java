/*
 * Runs a lock screen built from a loaded element tree. It turns battery and carrier updates into
 * variables, frame rates and shown categories, and sends unlock, haptic, sound and wakelock
 * requests to an outside UnlockerCallback. onLoad reads frame-rate attributes and factory flags.
 * init then publishes the security and carrier flags, replays any battery update that arrived
 * before it, and starts listening for data-connection changes. finish undoes that, so battery
 * updates are buffered again until the next init. setUnlockerCallback must run before init,
 * because init, haptic and several other methods call the callback without a null check.
 */
package app.aliyun.v3.lockscreen;

import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;

import app.aliyun.aml.ScreenContext;
import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.data.BatteryVariableUpdater;
import app.aliyun.aml.data.TelephonyVariableUpdater;
import app.aliyun.aml.data.VariableUpdaterManager;
import app.aliyun.aml.data.VolumeVariableUpdater;
import app.aliyun.aml.elements.ButtonScreenElement;
import app.aliyun.aml.elements.ElementGroup;
import app.aliyun.aml.elements.ScreenElement;
import app.aliyun.aml.util.IndexedNumberVariable;
import app.aliyun.aml.util.IndexedStringVariable;
import app.aliyun.aml.util.Utils;
import app.aliyun.telephony.SimManagerFactory;
import app.aliyun.util.ConnUtils;
import app.aliyun.util.TwilightUtils;
import app.aliyun.v3.widget.FancyElementRoot;

import org.w3c.dom.Element;

public class LockScreenRoot extends FancyElementRoot implements
        ScreenElementRoot.OnExternCommandListener {

    /**
     * Name of the variable that init sets to 1 or 0 from the factory's carrier-custom config.
     */
    public static final String CARRIER_CUSTOM = "carrier_custom";

    private static final String LOG_TAG = "LockScreenRoot";
    private static final String TAG_NAME_BATTERYFULL = "BatteryFull";
    private static final String TAG_NAME_CHARGING = "Charging";
    private static final String TAG_NAME_LOWBATTERY = "BatteryLow";
    private static final String TAG_NAME_NORMAL = "Normal";

    /**
     * Name of the variable that init sets to 1 when the callback reports a secure keyguard,
     * otherwise 0.
     */
    public static final String IS_SECURE = "__is_secure";

    /**
     * Frame rates for the charging, low and full battery categories; each falls back to
     * mNormalFrameRate when its attribute is absent.
     */
    private float mFrameRateCharging;
    private float mFrameRateBatteryLow;
    private float mFrameRateBatteryFull;

    /**
     * Holds a battery update received before init, so init can apply it once the tree is ready.
     */
    private BatteryInfo mBatteryInfo;
    /**
     * Category last shown. It is compared by reference, which works because it only ever holds
     * null or one of the four TAG_NAME constants.
     */
    private String mBatteryCategory;
    /**
     * True from init until finish; while false, battery updates are buffered and listener changes
     * skip the carrier refresh.
     */
    private boolean mInit;

    private UnlockerCallback mUnlockerCallback;
    private boolean mBatterySetCategory;
    private boolean mNeedTelephonyVariable;
    private boolean mAppendNetworkClass;

    /**
     * Localized texts for "no SIM" and for a present SIM with a null plmn; init refreshes them
     * only when the locale changed.
     */
    private String mNoSimCard;
    private String mDefaultNetworkOperatorName;
    /**
     * Last carrier data received, kept so the phone-state listener can rebuild the plmn text when
     * the network class changes.
     */
    private SparseArray<String> mPlmns;
    private SparseBooleanArray mSimState;
    /**
     * Mobile network class, 0 when not connected; a value above 2 is shown as a suffix such as
     * "4G".
     */
    private int mNetworkClass;
    /**
     * Slot whose entry gets the network-class suffix in multi-SIM text.
     */
    private int mDefaultSim;

    private IndexedNumberVariable mBatteryState;
    private IndexedNumberVariable mBatteryLevel;
    /**
     * Created in onLoad only when telephony variables are needed; onRefreshCarrierInfo touches
     * them only under the same flag.
     */
    private IndexedNumberVariable mSimCount;
    private IndexedStringVariable mPlmn;

    public LockScreenRoot(ScreenContext context) {
        super(context);
        mBatteryState = new IndexedNumberVariable("battery_state",
                getContext().mVariables);
        mBatteryLevel = new IndexedNumberVariable("battery_level",
                getContext().mVariables);
        setOnExternCommandListener(this);
        context.registerObjectFactory("BitmapProvider", new LockscreenBitmapProviderFactory());
    }

    /**
     * Walks nested groups depth-first and calls endUnlockMoving on every UnlockerScreenElement
     * found, passing ele along unchanged; a null group ends that branch.
     */
    private void endUnlockMoving(ElementGroup group, UnlockerScreenElement ele) {
        if (group == null)
            return;
        for (ScreenElement child : group.getElements()) {
            if (child instanceof ElementGroup) {
                endUnlockMoving((ElementGroup) child, ele);
            } else if (child instanceof UnlockerScreenElement) {
                ((UnlockerScreenElement) child).endUnlockMoving(ele);
            }
        }
    }

    /**
     * Mirror of the end walk: every UnlockerScreenElement in the tree, at any depth, is told that
     * ele started moving.
     */
    private void startUnlockMoving(ElementGroup group, UnlockerScreenElement ele) {
        if (group == null)
            return;
        for (ScreenElement child : group.getElements()) {
            if (child instanceof ElementGroup) {
                startUnlockMoving((ElementGroup) child, ele);
            } else if (child instanceof UnlockerScreenElement) {
                ((UnlockerScreenElement) child).startUnlockMoving(ele);
            }
        }
    }

    public void endUnlockMoving(UnlockerScreenElement ele) {
        endUnlockMoving(mElementGroup, ele);
    }

    @Override
    public void finish() {
        super.finish();
        // Stops the data-connection listening that init may have started.
        TelephonyManager.from(getContext().mContext).listen(mPhoneStateListener,
                PhoneStateListener.LISTEN_NONE);
        // Clearing these makes the next init start fresh, and buffers battery updates until then.
        mBatteryCategory = null;
        mInit = false;
        mBatteryInfo = null;
    }

    @Override
    public void haptic(int effectId) {
        mUnlockerCallback.haptic(effectId);
    }

    @Override
    public void init() {
        TwilightUtils.getTwilightState(true);
        Utils.putVariableNumber(IS_SECURE, getContext().mVariables, mUnlockerCallback.isSecure() ? 1.0
                : 0.0);
        Utils.putVariableNumber(CARRIER_CUSTOM, getContext().mVariables,
                LockScreenElementFactory.CONFIG_CARRIER_CUSTOM ? 1.0 : 0.0);
        // Must be set before onRefreshBatteryInfo below, otherwise that call would only buffer the
        // values again.
        mInit = true;
        if (mBatteryInfo != null) {
            onRefreshBatteryInfo(mBatteryInfo.isPluggedIn, mBatteryInfo.batteryLevel);
            mBatteryInfo = null;
        } else {
            // In normal state
            onRefreshBatteryInfo(false, 50);
        }
        if (mNeedTelephonyVariable) {
            if (isLocaleChanged()) {
                mNoSimCard = TelephonyVariableUpdater.getLocalizedNetworkOperatorName(getLocale(), -1);
                mDefaultNetworkOperatorName = TelephonyVariableUpdater.getLocalizedNetworkOperatorName(getLocale(), 0);
            }
            if (mAppendNetworkClass) {
                mNetworkClass = ConnUtils.getMobileNetworkClass(getContext().mContext);
                TelephonyManager.from(getContext().mContext).listen(mPhoneStateListener,
                        PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
                try {
                    // Any exception from the SIM manager falls back to the factory's static
                    // default slot.
                    mDefaultSim = SimManagerFactory.getSimManager(getContext().mContext).getDefaultSlot();
                } catch (Exception e) {
                    mDefaultSim = LockScreenElementFactory.sDefaultSim;
                }
            }
        }
        // The parent init runs last, after the variables above are published.
        super.init();
    }

    @Override
    protected void onAddVariableUpdater(VariableUpdaterManager manager) {
        super.onAddVariableUpdater(manager);
        manager.add(new BatteryVariableUpdater(manager));
        manager.add(new VolumeVariableUpdater(manager));
    }

    @Override
    public void onButtonInteractive(ButtonScreenElement element, ButtonScreenElement.ButtonAction action) {
        mUnlockerCallback.pokeWakelock();
    }

    @Override
    protected boolean onLoad(Element root) {
        if (!super.onLoad(root)) {
            return false;
        }

        float scale = getScale();
        // Raw size is the screen size divided by the scale; for example, 1080x1920 at scale 1.5
        // gives 720x1280.
        setupRawSize(mScreenWidth / scale, mScreenHeight / scale, false);

        mFrameRateCharging = Utils.getStringAsFloat(
                getRawAttr("frameRateCharging"), mNormalFrameRate);
        mFrameRateBatteryLow = Utils.getStringAsFloat(
                getRawAttr("frameRateBatteryLow"), mNormalFrameRate);
        mFrameRateBatteryFull = Utils.getStringAsFloat(
                getRawAttr("frameRateBatteryFull"), mNormalFrameRate);
        BuiltinVariableBinders.fill(mVariableBinderManager);

        // Assumes the context's factory is a LockScreenElementFactory; any other factory fails
        // this cast.
        LockScreenElementFactory factory = (LockScreenElementFactory) getContext().mFactory;
        mBatterySetCategory = factory.mBatterySetCategory;
        mNeedTelephonyVariable = factory.mUpdateTelephonyVariable;
        if (mNeedTelephonyVariable) {
            mSimCount = new IndexedNumberVariable("sim_count", getContext().mVariables);
            mPlmn = new IndexedStringVariable("plmn", getContext().mVariables);
            mAppendNetworkClass = factory.mAppendNetworkClass;
        }
        return true;
    }

    /**
     * Tracks the data-connection state to update mNetworkClass, and re-renders the carrier text
     * when the class changes after init.
     */
    PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            // Unknown states are ignored, so the last known class stays in place.
            if (state == TelephonyManager.DATA_UNKNOWN) {
                return;
            }
            // Any state other than connected gives class 0, which removes the suffix.
            int networkClass = 0;
            if (state == TelephonyManager.DATA_CONNECTED) {
                networkClass = ConnUtils.getMobileNetworkClass(networkType);
            }
            if (mNetworkClass != networkClass) {
                mNetworkClass = networkClass;
                // Before init, only the new class is recorded; init's later carrier refresh will
                // use it.
                if (mInit) {
                    onRefreshCarrierInfo(mPlmns, mSimState);
                }
            }
        }

    };

    /**
     * For example, "X" with class 4 becomes "X 4G"; with class 2 or lower, or no connection, it is
     * returned unchanged.
     */
    private String getPlmnWithNetworkClass(String plmn) {
        if (plmn == null) {
            return null;
        }
        return mNetworkClass > 2 ? (plmn + ' ' + mNetworkClass + 'G') : plmn;
    }

    private StringBuilder appendPlmnWithNetworkClass(StringBuilder plmn, int index) {
        // Only the default slot gets the suffix, since the class describes the single data
        // connection.
        if (index == mDefaultSim && mNetworkClass > 2) {
            return plmn.append(' ').append(mNetworkClass).append('G');
        }
        return plmn;
    }

    /**
     * Turns per-slot plmn names and SIM presence into the sim_count and plmn variables. It ignores
     * calls when telephony variables are off or either input is null.
     */
    public void onRefreshCarrierInfo(SparseArray<String> plmns, SparseBooleanArray simState) {
        if (mNeedTelephonyVariable) {
            if (plmns == null || simState == null) {
                return;
            }
            mPlmns = plmns;
            mSimState = simState;
            boolean hasSim = false;
            int simCount = simState.size();
            // A single state entry counts as having a SIM whatever its value; the one-SIM branch
            // below then checks the actual state.
            if (simCount == 1) {
                hasSim = true;
            } else {
                for (int i = 0; i < simCount; i++) {
                    if (simState.valueAt(i)) {
                        hasSim = true;
                    }
                }
            }
            if (!hasSim || plmns == null || plmns.size() == 0) {
                mSimCount.set(0);
                mPlmn.set(mNoSimCard);
            } else if (simCount == 1 && plmns.size() == 1) {
                mSimCount.set(1);
                String plmnString = plmns.valueAt(0);
                mPlmn.set(simState.get(plmns.keyAt(0),
                        false) ? (plmnString == null ? mDefaultNetworkOperatorName : getPlmnWithNetworkClass(plmnString)) : mNoSimCard);
            } else {
                // Example: slots 0 and 1 present with "A" and "B", default slot 0 and class 4,
                // gives "A 4G   B" and a count of 2.
                StringBuilder plmn = new StringBuilder();
                int realSimCount = 0;
                int length = plmns.size();
                for (int i = 0; i < length; i++) {
                    String plmnString = plmns.valueAt(i);
                    if (simState.get(plmns.keyAt(i), false)) {
                        if (plmnString != null) {
                            // The network class is appended only where the slot keyAt(i) matches
                            // mDefaultSim. SIMs are joined with three spaces.
                            appendPlmnWithNetworkClass(plmn.append(plmnString), plmns.keyAt(i)).append("   ");
                        } else {
                            plmn.append(mDefaultNetworkOperatorName).append("   ");
                        }
                        realSimCount++;
                    }
                }
                mSimCount.set(realSimCount);
                // Drops the trailing three-space separator; if no slot had a SIM, the no-SIM text
                // is shown instead.
                mPlmn.set(realSimCount > 0 ? plmn.substring(0, plmn.length() - 3) : mNoSimCard);
            }
            requestUpdate();
        }
    }

    /**
     * Maps plug state and level to a category, a battery_state code and a frame rate, applied only
     * when the category changes.
     */
    public void onRefreshBatteryInfo(boolean plugged, int batteryLevel) {
        if (!mInit) {
            mBatteryInfo = new BatteryInfo(plugged, batteryLevel);
            return;
        }
        mBatteryLevel.set(batteryLevel);

        if (mElementGroup != null) {
            String category = null;
            float frameRate = 0;
            int batteryState = 0;
            if (plugged) {
                // Plugged in at 100 or more is Full (3), otherwise Charging (1). Unplugged below
                // 20 is Low (2), otherwise Normal (0). For example, unplugged at 15 gives
                // BatteryLow, state 2 and mFrameRateBatteryLow.
                if (batteryLevel >= 100) {
                    category = TAG_NAME_BATTERYFULL;
                    batteryState = 3;
                    frameRate = mFrameRateBatteryFull;
                } else {
                    category = TAG_NAME_CHARGING;
                    batteryState = 1;
                    frameRate = mFrameRateCharging;
                }
            } else {
                if (batteryLevel < 20) {
                    category = TAG_NAME_LOWBATTERY;
                    batteryState = 2;
                    frameRate = mFrameRateBatteryLow;
                } else {
                    category = TAG_NAME_NORMAL;
                    batteryState = 0;
                    frameRate = mNormalFrameRate;
                }
            }
            // Reference comparison against the last shown category; an unchanged category does no
            // work.
            if (category != mBatteryCategory) {
                // requestFramerate runs only when the rate actually differs.
                if (frameRate != mFrameRate) {
                    mFrameRate = frameRate;
                    requestFramerate(frameRate);
                }
                requestUpdate();
                mBatteryState.set(batteryState);
                if (mBatterySetCategory) {
                    // All four categories are hidden before the chosen one is shown, so at most
                    // one is visible.
                    mElementGroup.showCategory(TAG_NAME_BATTERYFULL, false);
                    mElementGroup.showCategory(TAG_NAME_CHARGING, false);
                    mElementGroup.showCategory(TAG_NAME_LOWBATTERY, false);
                    mElementGroup.showCategory(TAG_NAME_NORMAL, false);
                    mElementGroup.showCategory(mBatteryCategory = category, true);
                }
                if (DEBUG) {
                    Log.d(LOG_TAG, "onRefreshBatteryInfo:" + category + " setCategory:"
                            + mBatterySetCategory + ", level:" + batteryLevel);
                }
            }
        }
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        // With no element tree loaded, any touch unlocks at once with no intent and snap target 0.
        if (mElementGroup == null) {
            mUnlockerCallback.unlocked(null, 0);
            return false;
        }
        return super.onTouch(event);
    }

    public void pokeWakelock() {
        if (mUnlockerCallback != null) {
            mUnlockerCallback.pokeWakelock();
        }
    }

    public void setUnlockerCallback(UnlockerCallback unlockerCallback) {
        mUnlockerCallback = unlockerCallback;
    }

    boolean isKeyguardSecure() {
        // A missing callback is treated as secure.
        return mUnlockerCallback == null || mUnlockerCallback.isSecure();
    }

    @Override
    protected boolean shouldPlaySound() {
        return mUnlockerCallback.isSoundEnable();
    }

    public void startUnlockMoving(UnlockerScreenElement ele) {
        startUnlockMoving(mElementGroup, ele);
    }

    public void unlocked(Intent intent, int defaultSnapTarget) {
        mUnlockerCallback.unlocked(intent, defaultSnapTarget);
    }

    /**
     * Plug state and level buffered by onRefreshBatteryInfo before init.
     */
    private static class BatteryInfo {
        public int batteryLevel;
        public boolean isPluggedIn;

        public BatteryInfo(boolean isPluggedIn, int batteryLevel) {
            this.isPluggedIn = isPluggedIn;
            this.batteryLevel = batteryLevel;
        }
    }

    @Override
    public void onCommand(String extern, Double numberParam, String strParam) {
        if ("unlock".equals(extern)) {
            // The number is truncated and clamped at 0; for example, 3.7 gives 3 and -2 gives 0.
            // Bit 0 also requests no animation.
            int defaultSnapTarget = numberParam == null ? 0 : Math.max(0, numberParam.intValue());
            Intent intent = null;
            if (strParam != null) {
                // strParam becomes the intent action; without it, unlocking carries no intent.
                intent = new Intent(strParam);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                if ((defaultSnapTarget & 1) != 0) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                }
            }
            unlocked(intent, defaultSnapTarget);
        } else if ("pokewakelock".equals(extern)) {
            pokeWakelock();
        }
    }

    /**
     * Host-side hooks that the root uses to unlock, query security and sound, and give haptic and
     * wakelock feedback.
     */
    public static interface UnlockerCallback {

        public void unlocked(Intent intent, int snapTarget);

        public boolean isSecure();

        public boolean isSoundEnable();

        public void haptic(int effectId);

        public void pokeWakelock();

        public void pokeWakelock(int duration);
    }
}
