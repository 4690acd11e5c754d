/*
 * Reads per-slot SIM and network data on dual-SIM devices by calling MSimTelephonyManager through
 * reflection, because that class is reached only by name. avaliable() is the probe to run first.
 * init() then resolves the class and its default instance. Every slot query goes through
 * invokeTelephonyMethod, which caches each resolved Method by name. Failures become null,
 * SIM_STATE_UNKNOWN or slot 0 instead of exceptions, and members not overridden here, such as
 * getNetworkType, come from GeneralSimManager and ignore the slot.
 */
package app.aliyun.telephony;

import android.app.PendingIntent;
import android.content.Context;
import android.net.NetworkTemplate;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * SIM manager for CodeAurora multi-SIM builds, accessed through reflection
 * @hide
 */
public class CodeAroraSimManager extends GeneralSimManager{
    /**
     * Needs both the MSimTelephonyManager class and a true result from the static
     * TelephonyManager.isMultiSimEnabled. A missing class, a missing method or a null result
     * (unboxing throws) all land in the catch and give false.
     */
    public static boolean avaliable(){
        try{
            Class.forName("android.telephony.MSimTelephonyManager");
            return (Boolean) TelephonyManager.class.getMethod("isMultiSimEnabled").invoke(null);
        }catch(Exception e){
            return false;
        }
    }
    
    @Override
    public void init(Context context) throws ExceptionInInitializerError{
        // Runs the parent setup first. If the class or its static getDefault cannot be reached,
        // the whole init fails with ExceptionInInitializerError, so after a successful init both
        // reflection fields are set.
        super.init(context);
        
        try{
            mMSimTelephonyManagerClass = Class.forName("android.telephony.MSimTelephonyManager");
            mMSimTelephonyManager = mMSimTelephonyManagerClass.getDeclaredMethod("getDefault").invoke(null);
        }catch(Exception e){
            throw new ExceptionInInitializerError();
        }
    }
    
    /**
     * Resolves methodName as a one-int-parameter method declared on MSimTelephonyManager and
     * caches it in mMethodMap, so each name is looked up once. It returns null both when the
     * method is missing and when the call throws, so callers cannot tell those cases from a real
     * null result.
     */
    private Object invokeTelephonyMethod(String methodName, int slotId) {
        Method method = mMethodMap.get(methodName);
        if (method == null) {
            try {
                method = mMSimTelephonyManagerClass.getDeclaredMethod(methodName, new Class[]{int.class});
                mMethodMap.put(methodName, method);
            } catch (Exception e) {
                if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", "getMethod error:" + methodName, e);
                return null;
            }
        }
        
        Object object = null;
        try {
            // The slot is boxed into the single int argument; for example, getSubscriberId with
            // slot 1 calls getSubscriberId(1) on the default instance.
            object = method.invoke(mMSimTelephonyManager, slotId);
        } catch (Exception e) {
            if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", methodName, e);
        }
        return object;
    }
    
    @Override
    public String getSimSerialNumber(int slotId) {
        try {
            // invokeTelephonyMethod already swallows lookup and call failures, so this catch only
            // sees a result of the wrong type failing the String cast.
            return (String) invokeTelephonyMethod("getSimSerialNumber", slotId);
        } catch (Exception e) {
            if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", "getSimSerialNumber", e);
        }
        
        return null;
    }
    
    @Override
    public String getSubscriberId(int slotId) {
        try {
            return (String) invokeTelephonyMethod("getSubscriberId", slotId);
        } catch (Exception e) {
            if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", "getSubscriberId", e);
        }
        
        return null;
    }
    
    @Override
    public String getNetworkOperator(int slotId) {
        try {
            return (String) invokeTelephonyMethod("getNetworkOperator", slotId);
        } catch (Exception e) {
            if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", "getNetworkOperator", e);
        }
        
        return null;
    }
    
    @Override
    public String getNetworkOperatorName(int slotId) {
        try {
            return (String) invokeTelephonyMethod("getNetworkOperatorName", slotId);
        } catch (Exception e) {
            if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", "getNetworkOperatorName", e);
        }
        
        return null;
    }
    
    @Override
    public String getLine1Number(int slotId){
        try {
            return (String) invokeTelephonyMethod("getLine1Number", slotId);
        } catch (Exception e) {
            if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", "getLine1Number", e);
        }
        
        return null;
    }
    
    @Override
    public int getSimState(int slotId) {
        try {
            // If the helper returns null, unboxing the null Integer throws NullPointerException,
            // which is caught and turned into SIM_STATE_UNKNOWN below.
            return (Integer) invokeTelephonyMethod("getSimState", slotId);
        } catch (Exception e) {
            if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", "getSimState", e);
        }
        
        return TelephonyManager.SIM_STATE_UNKNOWN;
    }
    
    @Override
    public NetworkTemplate buildTemplateMobileBySlot(int slotId) {
        try {
            // The template is keyed by the subscriber id this class reads for the slot, so it
            // depends on that reflective lookup for the same slot.
            return NetworkTemplate.buildTemplateMobileAll(getSubscriberId(slotId));
        } catch (Exception e) {
            if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", "buildTemplateMobileBySlot", e);
        }
        
        return null;
    }
    
    @Override
    public int getDefaultSlot(){
        try {
            // Looked up on each call rather than through invokeTelephonyMethod, since this method
            // takes no slot argument. The preferred data subscription counts as the default slot,
            // and 0 is returned on any failure.
            Method method = mMSimTelephonyManagerClass.getDeclaredMethod("getPreferredDataSubscription");
            return (Integer) method.invoke(mMSimTelephonyManager);
        } catch (Exception e) {
            if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", "getPreferredDataSubscription", e);
        }
        
        return 0;
    }
    
    @Override
    public int getSimCount(){
        // Fixed at two whether or not cards are inserted.
        return SIM_NUM_PROP;
    }
    
    @Override
    public void sendTextMessage(String destinationAddress, String scAddress, String text, int slotId, PendingIntent sentIntent, PendingIntent deliveryIntent){
        try {
            // Uses the multi-SIM SMS manager, whose sendTextMessage takes the slot as its last
            // argument. Failures are only logged, so the caller gets no sign that nothing was
            // sent.
            Class<?> msimSmsManagerClass = Class.forName("android.telephony.MSimSmsManager");
            Object msimSmsManager = msimSmsManagerClass.getDeclaredMethod("getDefault").invoke(null);
            msimSmsManagerClass.getDeclaredMethod("sendTextMessage", new Class[] {String.class, String.class, String.class, PendingIntent.class, PendingIntent.class, int.class})
                .invoke(msimSmsManager, destinationAddress, scAddress, text, sentIntent, deliveryIntent, slotId);
        } catch (Exception e) {
            if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", "sendTextMessage", e);
        }
    }
    
    /**
     * Default MSimTelephonyManager instance set by init; the target of every reflective query.
     */
    private Object mMSimTelephonyManager;      
    private Class<?> mMSimTelephonyManagerClass; 
    private HashMap<String,Method> mMethodMap = new HashMap<String, Method>();
    private static final int SIM_NUM_PROP = 2;
}
