/*
 * Chooses one process-wide SimManager for the device's telephony stack and gives callers
 * slot-indexed access to SIM and operator data through it. getSimManager tries the vendor
 * subclasses in a fixed order and falls back to GeneralSimManager, and getSimManager(Context) then
 * runs init, which must come before any method that reads mContext, mLocale or the
 * TelephonyManager. The base class builds a cached SimInfo list from the abstract per-slot
 * queries. It turns numeric operator codes into display names through a per-instance cache that is
 * filled from the static locale table, and localeChanged refreshes the locale and empties that
 * cache.
 */
package app.aliyun.telephony;

import android.app.PendingIntent;
import android.content.Context;
import android.net.NetworkTemplate;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;

import app.aliyun.os.Config;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SimManagerFactory {

    static final String TAG = "SimManagerFactory";
    public static final boolean DEBUG = Config.DEBUG;

    private SimManagerFactory() {
    }

    /**
     * Plain mutable record for one slot; getSimList fills simId with the slot index, so the two
     * values match for every entry it creates.
     */
    public static class SimInfo {
        public int slot;
        public long simId;
        public String label;
        public String number;
        public boolean enabled;

        public SimInfo(int slot, long simId, String label, String number) {
            this(slot, simId, label, number, true);
        }

        public SimInfo(int slot, long simId, String label, String number,
                boolean enabled) {
            this.slot = slot;
            this.simId = simId;
            this.label = label;
            this.number = number;
            this.enabled = enabled;
        }

        @Override
        public String toString() {
            return "slot: " + slot + ", "
                    + "simId: " + simId + ", "
                    + "label: " + label + ", "
                    + "number: " + number + ", "
                    + "enabled: " + enabled;
        }
    }

    public static class SimComparator implements Comparator<SimInfo> {

        @Override
        public int compare(SimInfo lhs, SimInfo rhs) {
            // Orders by ascending slot: lhs slot 0 and rhs slot 1 gives -1, so slot 0 sorts first.
            return rhs.slot > lhs.slot ? -1 : rhs.slot == lhs.slot ? 0 : 1;
        }

    }

    /**
     * Subclasses supply the raw per-slot queries; the concrete methods here combine them and
     * depend on getSimCount and isSimEnabled to decide which slots exist.
     */
    public static abstract class SimManager {

        static final String TAG = "SimManagerFactory";
        protected Context mContext;
        protected TelephonyManager mTelephonyManager;
        protected Locale mLocale;
        /**
         * Cache keyed by numeric operator code. It also stores raw operator names as a fallback,
         * and localeChanged clears it.
         */
        private final SparseArray<String> mLocalizedNetworkOperatorNames = new SparseArray<String>(
                5);
        protected List<SimInfo> mSimList;

        /**
         * Reads the locale before storing the context; subclasses call super.init first and may
         * throw ExceptionInInitializerError from their own setup.
         */
        public void init(Context context) throws ExceptionInInitializerError {
            mLocale = context.getResources().getConfiguration().locale;
            mContext = context;
            mTelephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
        }

        /**
         * Drops the context and service handle; methods that use mContext need another init call
         * before they work again.
         */
        public void finish() {
            mContext = null;
            mTelephonyManager = null;
        }

        public void localeChanged() {
            mLocale = mContext.getResources().getConfiguration().locale;
            // Cached names depend on mLocale, so they are discarded to be rebuilt in the new
            // language on the next lookup.
            mLocalizedNetworkOperatorNames.clear();
        }

        /**
         * 
         * Build a {@link NetworkTemplate} that will match the mobile network
         * of the default slot.
         * 
         */
        public NetworkTemplate buildTemplateMobileDefault() {
            return buildTemplateMobileBySlot(getDefaultSlot());
        }

        /**
         * Build a {@link NetworkTemplate} that will match a specific mobile
         * network. ({@code IMSI})
         */
        public abstract NetworkTemplate buildTemplateMobileBySlot(int slot);

        public abstract int getDefaultSlot();

        public abstract int getNetworkType(int slot);

        public abstract String getSimSerialNumber(int slot);

        public abstract String getSubscriberId(int slot);

        public abstract String getNetworkOperator(int slot);

        public abstract String getNetworkOperatorName(int slot);

        public abstract String getLine1Number(int slot);

        public abstract void sendTextMessage(String destinationAddress,
                String scAddress, String text, int slot, PendingIntent sentIntent,
                PendingIntent deliveryIntent);

        public int getSlotBySubscriberId(String IMSI) {
            List<SimInfo> simList = getSimList();
            for (SimInfo info : simList) {
                int slot = info.slot;
                String subscriberId = getSubscriberId(slot);
                // Comparing through subscriberId guards against slots whose subscriber ID is null.
                if (subscriberId != null && subscriberId.equals(IMSI)) {
                    return slot;
                }
            }
            // 0 is returned both for no match and for a match in slot 0.
            return 0;
        }

        public String getLocalizedNetworkOperatorName(int networkOperator) {
            String localizedName = mLocalizedNetworkOperatorNames
                    .get(networkOperator);
            // Only non-null results are cached, so a code the table does not know is looked up
            // again on each call unless the two-argument overload stores a raw name for it.
            if (localizedName == null) {
                localizedName = SimManagerFactory.getLocalizedNetworkOperatorName(mLocale,
                        networkOperator);
                if (localizedName != null) {
                    mLocalizedNetworkOperatorNames.put(networkOperator,
                            localizedName);
                }
            }
            return localizedName;
        }

        /**
         * Gives the label for a slot: a disabled slot gets the name for code 0, and an enabled
         * slot gets the localized or raw operator name for its numeric code.
         */
        public String getLocalizedNetworkOperatorName(int slot, boolean enabled) {
            String labelName = null;
            if (enabled) {
                try {
                    // A null or non-numeric operator string throws NumberFormatException here,
                    // which leaves labelName null.
                    int network = Integer.parseInt(getNetworkOperator(slot));

                    labelName = getLocalizedNetworkOperatorName(network);
                    if (labelName == null) {
                        // Example: a code the table lacks returns null above, so the slot's raw
                        // operator name is used and cached under that code for later calls.
                        labelName = getNetworkOperatorName(slot);
                        if (labelName != null) {
                            mLocalizedNetworkOperatorNames.put(network,
                                    labelName);
                        }
                    }
                } catch (NumberFormatException e) {
                    // no numeric operator code: leave the label empty
                }
            } else {
                // Code 0 is the table's no-service entry, e.g. "No Service" for a non-Chinese
                // locale.
                labelName = getLocalizedNetworkOperatorName(0);
            }
            return labelName;
        }

        public long getSimIdBySlot(int slot) {
            List<SimInfo> simList = getSimList();
            for (SimInfo info : simList) {
                if (info.slot == slot) {
                    return info.simId;
                }
            }
            // 0 is returned when no slot matches.
            return 0;
        }

        public int getSlotBySimId(long simId) {
            List<SimInfo> simList = getSimList(false);
            for (SimInfo info : simList) {
                if (info.simId == simId) {
                    return info.slot;
                }
            }
            return 0;
        }

        /**
         * Returns the cached list and builds it only on first use.
         */
        public List<SimInfo> getSimList() {
            return getSimList(false);
        }

        public abstract int getSimCount();

        public abstract int getSimState(int slot);

        public boolean isSimEnabled(int slot) {
            return (getSimState(slot) == TelephonyManager.SIM_STATE_READY);
        }

        public List<SimInfo> getSimList(boolean reload) {
            // Rebuilds when nothing is cached or the caller forces it; the new list replaces the
            // cached one before it is filled.
            if (null == mSimList || reload) {
                mSimList = new ArrayList<SimInfo>();
                try {
                    int N = getSimCount();
                    for (int i = 0; i < N; i++) {
                        boolean enabled = isSimEnabled(i);
                        // simId is the slot index here, so getSimIdBySlot and getSlotBySimId map
                        // each slot to itself.
                        mSimList.add(new SimInfo(i, i,
                                getLocalizedNetworkOperatorName(i, enabled),
                                getLine1Number(i), enabled));
                    }
                } catch (Exception e) {
                    // An exception part-way through leaves only the slots added so far in the
                    // cached list, and it stays cached until a reload.
                    if (DEBUG) {
                        Log.e(TAG, "getSimList", e);
                    }
                }
            }

            return mSimList;
        }

    }

    /**
     * Shared by all callers; setSimManager can replace it, and getSimManager creates it only when
     * it is null.
     */
    private static SimManager sSimManager = null;

    public static void setSimManager(SimManager simManager) {
        sSimManager = simManager;
    }

    /**
     * MUST call init after that!!!
     */
    public static SimManager getSimManager() {
        if (null == sSimManager) {
            try {
                // The first stack whose check succeeds wins, so the order of these checks decides
                // which manager is used.
                if (MediaTekSimManager.avaliable()) {
                    sSimManager = new MediaTekSimManager();
                } else if (CodeAroraSimManager.avaliable()) {
                    sSimManager = new CodeAroraSimManager();
                } else if (SprdSimManager.avaliable()) {
                    sSimManager = new SprdSimManager();
                }
            } catch (ExceptionInInitializerError e) {
                Log.e(TAG, "init SimManager error, use default", e);
            }

            // Reached when no vendor check succeeds or one failed, so a manager is always
            // returned.
            if (null == sSimManager) {
                sSimManager = new GeneralSimManager();
            }
        }
        return sSimManager;
    }

    public static SimManager getSimManager(Context context) {
        SimManager simManager = getSimManager();
        // init runs on every call, so the shared manager takes the context passed by the most
        // recent caller.
        simManager.init(context);
        return simManager;
    }

    /**
     * Changes networkOperator code into a localized network operator name.
     * 
     * @param locale
     *            The locale.
     * @param networkOperator
     *            A numeric network operator code, or -1 for no SIM card and
     *            0 for no service.
     * @return The localized network operator name, or null if unknown.
     */

    public static String getLocalizedNetworkOperatorName(Locale locale,
            int networkOperator) {
        // Each known code gives a simplified-Chinese name for zh locales, a traditional-Chinese
        // name for zh_TW and zh_HK, and an English name for any other language.
        switch (networkOperator) {
        case 46000:
        case 46002:
        case 46007:
            if ("zh".equals(locale.getLanguage())) {
                String country = locale.getCountry();
                if ("TW".equals(country) || "HK".equals(country)) {
                    return "中國移動";
                }
                return "中国移动";
            } else {
                return "China Mobile";
            }
        case 46001:
            if ("zh".equals(locale.getLanguage())) {
                String country = locale.getCountry();
                if ("TW".equals(country) || "HK".equals(country)) {
                    return "中國聯通";
                }
                return "中国联通";
            } else {
                return "China Unicom";
            }
        case 46003:
            if ("zh".equals(locale.getLanguage())) {
                String country = locale.getCountry();
                if ("TW".equals(country) || "HK".equals(country)) {
                    return "中國電信";
                }
                return "中国电信";
            } else {
                return "China Telecom";
            }
        case -1:
            if ("zh".equals(locale.getLanguage())) {
                String country = locale.getCountry();
                if ("TW".equals(country) || "HK".equals(country)) {
                    return "無SIM卡， 僅限緊急呼叫";
                }
                return "无SIM卡， 仅限紧急呼叫";
            } else {
                return "No SIM card, Emergency calls only";
            }
        case 0:
            if ("zh".equals(locale.getLanguage())) {
                String country = locale.getCountry();
                if ("TW".equals(country) || "HK".equals(country)) {
                    return "無服務";
                }
                return "无服务";
            } else {
                return "No Service";
            }
        default:
            // Unknown codes return null, which the instance cache does not store.
            return null;
        }
    }

    @Deprecated
    public static String getLocalizedNetworkOperatorName(int networkOperator) {
        // Uses the process default locale instead of the locale captured by init.
        return getLocalizedNetworkOperatorName(Locale.getDefault(),
                networkOperator);
    }

}
