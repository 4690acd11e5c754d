/*
 * Implements SimManager for a two-slot stack, detected by the presence of the SprdRIL class, and
 * reaches per-slot services through hidden platform methods called by reflection. init must run
 * first, because it fills mTelephonyManagers with one TelephonyManager per slot from
 * TelephonyManager.getDefault(int) and every per-slot getter reads that array. Each getter catches
 * any exception, such as an out-of-range slot or an unfilled array, logs it only when DEBUG is on,
 * and returns a neutral value: null, 0 or an UNKNOWN constant.
 */
package app.aliyun.telephony;

import android.app.PendingIntent;
import android.content.Context;
import android.net.NetworkTemplate;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;

public class SprdSimManager extends SimManagerFactory.SimManager {

    /**
     * Fixed slot count; it sizes the manager array, bounds the init loop and is what getSimCount
     * reports.
     */
    private static final int SIM_NUM_PROP = 2;
    private TelephonyManager[] mTelephonyManagers = new TelephonyManager[SIM_NUM_PROP];

    public static boolean avaliable() {
        try {
            // Only the class's presence is checked, so any failure to load it, including one
            // thrown while it initializes, counts as not available.
            Class.forName("com.android.internal.telephony.SprdRIL");
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public void init(Context context) throws ExceptionInInitializerError {
        super.init(context);
        try {
            // getDefault(int) is looked up on TelephonyManager itself and called statically with
            // the slot index.
            Method getDefault = TelephonyManager.class.getDeclaredMethod(
                    "getDefault", Integer.TYPE);
            for (int i = 0; i < SIM_NUM_PROP; i++) {
                mTelephonyManagers[i] = (TelephonyManager) getDefault.invoke(
                        null, i);
            }
        } catch (Exception e) {
            // Any reflection failure ends init with this error, and the caller of init receives
            // it.
            throw new ExceptionInInitializerError();
        }
    }

    @Override
    public NetworkTemplate buildTemplateMobileBySlot(int slot) {
        try {
            // Builds a template from the slot's subscriber ID; null is returned if building it
            // throws.
            return NetworkTemplate.buildTemplateMobileAll(getSubscriberId(slot));
        } catch (Exception e) {
            if (SimManagerFactory.DEBUG) {
                Log.e(TAG, "buildTemplateMobileBySlot", e);
            }
        }
        return null;
    }

    @Override
    public int getDefaultSlot() {
        try {
            Method getDefaultDataPhoneId = TelephonyManager.class
                    .getDeclaredMethod("getDefaultDataPhoneId", Context.class);
            // Static hidden method that takes the context and returns the data slot; it falls back
            // to slot 0 when missing or failing.
            return (Integer) getDefaultDataPhoneId.invoke(null, mContext);
        } catch (Exception e) {
            if (SimManagerFactory.DEBUG) {
                Log.e(TAG, "getDefaultSlot", e);
            }
        }
        return 0;
    }

    @Override
    public int getSimState(int slot) {
        try {
            // A slot outside 0..1 or an entry left null by a failed init lands in the catch below.
            return mTelephonyManagers[slot].getSimState();
        } catch (Exception e) {
            if (SimManagerFactory.DEBUG) {
                Log.e(TAG, "getSimState", e);
            }
        }
        return TelephonyManager.SIM_STATE_UNKNOWN;
    }

    @Override
    public int getNetworkType(int slot) {
        try {
            return mTelephonyManagers[slot].getNetworkType();
        } catch (Exception e) {
            if (SimManagerFactory.DEBUG) {
                Log.e(TAG, "getNetworkType", e);
            }
        }
        return TelephonyManager.NETWORK_TYPE_UNKNOWN;
    }

    @Override
    public String getSimSerialNumber(int slot) {
        try {
            return mTelephonyManagers[slot].getSimSerialNumber();
        } catch (Exception e) {
            if (SimManagerFactory.DEBUG) {
                Log.e(TAG, "getSimSerialNumber", e);
            }
        }
        return null;
    }

    @Override
    public String getNetworkOperator(int slot) {
        try {
            return mTelephonyManagers[slot].getNetworkOperator();
        } catch (Exception e) {
            if (SimManagerFactory.DEBUG) {
                Log.e(TAG, "getNetworkOperator", e);
            }
        }
        return null;
    }

    @Override
    public String getNetworkOperatorName(int slot) {
        try {
            return mTelephonyManagers[slot].getNetworkOperatorName();
        } catch (Exception e) {
            if (SimManagerFactory.DEBUG) {
                Log.e(TAG, "getNetworkOperator", e);
            }
        }
        return null;
    }

    @Override
    public String getLine1Number(int slot) {
        try {
            return mTelephonyManagers[slot].getLine1Number();
        } catch (Exception e) {
            if (SimManagerFactory.DEBUG) {
                Log.e(TAG, "getLine1Number", e);
            }
        }
        return null;
    }

    @Override
    public String getSubscriberId(int slot) {
        try {
            return mTelephonyManagers[slot].getSubscriberId();
        } catch (Exception e) {
            if (SimManagerFactory.DEBUG) {
                Log.e(TAG, "getSubscriberId", e);
            }
        }
        return null;
    }

    @Override
    public void sendTextMessage(String destinationAddress, String scAddress,
            String text, int slot, PendingIntent sentIntent,
            PendingIntent deliveryIntent) {
        try {
            // SmsManager.getDefault(int) is called statically to get the manager bound to the
            // given slot.
            Object smsManager = Class
                    .forName("android.telephony.SmsManager")
                    .getDeclaredMethod("getDefault", Integer.TYPE)
                    .invoke(null, slot);
            // getDeclaredMethod searches only the runtime class of that object, not its
            // superclasses, so the five-argument sendTextMessage must be declared there.
            Method sendTextMessage = smsManager
                    .getClass()
                    .getDeclaredMethod("sendTextMessage", String.class, String.class,
                            String.class, PendingIntent.class, PendingIntent.class);

            sendTextMessage.invoke(smsManager, destinationAddress, scAddress,
                    text, sentIntent, deliveryIntent);
        } catch (Exception e) {
            // Failures are only logged, and the method returns normally either way, so callers get
            // no sign that sending did not start.
            if (SimManagerFactory.DEBUG) {
                Log.e(TAG, "sendTextMessage", e);
            }
        }
    }

    @Override
    public int getSimCount() {
        // Reports the fixed count even when a slot has no card; getSimList then marks such slots
        // through isSimEnabled.
        return SIM_NUM_PROP;
    }

}
