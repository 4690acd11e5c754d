/*
 * Serves per-slot SIM data on MediaTek Gemini dual-SIM builds, where each query is tied to a slot.
 * avaliable() probes for the GeminiPhone class, and init() binds ITelephony and loads the
 * IPhoneSubInfo interface; init must run before any query. Serial number, operator, SIM state and
 * network type come from ITelephony via invokeTelephonyMethod. Subscriber id and line number come
 * from a per-slot IPhoneSubInfo binder via invokePhoneSubInfoMethod. Both helpers share one Method
 * cache and return null on failure, and SMS, default slot and network templates use further Gemini
 * classes and settings.
 */
package app.aliyun.telephony;

import android.app.PendingIntent;
import android.content.Context;
import android.net.NetworkTemplate;
import android.os.IBinder;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * MediaTek sim card manager
 * @hide
 */
public class MediaTekSimManager extends SimManagerFactory.SimManager{
    /**
     * Only the presence of the GeminiPhone class is checked. Nothing is invoked, so any build that
     * has the class counts as available.
     */
    public static boolean avaliable(){
        try{
            Class.forName("com.android.internal.telephony.gemini.GeminiPhone");
            return true;
        }catch(Exception e){
            return false;
        }
    }
    
    @Override
    public void init(Context context) throws ExceptionInInitializerError{
        super.init(context);
        
        mTelephony = ITelephony.Stub.asInterface(ServiceManager.getService(Context.TELEPHONY_SERVICE));
        try{
            // A missing IPhoneSubInfo aborts init with ExceptionInInitializerError, because the
            // subscriber id and line number lookups depend on it.
            mIPhoneSubInfoClass = Class.forName("com.android.internal.telephony.IPhoneSubInfo");
        }catch(ClassNotFoundException e){
            throw new ExceptionInInitializerError();
        }
    }
           
    /**
     * Looks up methodName(int) on ITelephony first and, if it is not declared, methodName +
     * "Gemini"(int); for example, getSimState may resolve to getSimStateGemini. Whichever method
     * is found is cached under the plain name, so later calls skip both lookups.
     */
    private Object invokeTelephonyMethod(String methodName, int slotId){
        Method method = mMethodMap.get(methodName);
        if(method == null){
            try{
                method = ITelephony.class.getDeclaredMethod(methodName, new Class[]{int.class});
                mMethodMap.put(methodName, method);
            }catch(NoSuchMethodException e){
                // Fall back to the "Gemini" variant of the method
                try {
                    method = ITelephony.class.getDeclaredMethod(methodName + "Gemini", new Class[]{int.class});
                    mMethodMap.put(methodName, method);
                } catch (Exception ex) {
                    if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", "getMethod error:" + methodName, e);
                    return null;
                }
            }catch(Exception e){
                if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", "getMethod error:" + methodName, e);
                return null;
            }
        }
        
        Object object = null;
        try{
            object = method.invoke(mTelephony, slotId);
        }catch(Exception e){
            if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", methodName, e);
        }
        
        return object;
    }
    
    /**
     * Resolves a no-argument method on IPhoneSubInfo and calls it on that slot's binder, so the
     * slot selects the target object rather than being an argument. mMethodMap is shared with
     * invokeTelephonyMethod and keyed only by name, so each name must be resolved through just one
     * of the two helpers.
     */
    private Object invokePhoneSubInfoMethod(String methodName, int slotId){
        Method method = mMethodMap.get(methodName);
        if(method == null){
            try{
                method = mIPhoneSubInfoClass.getDeclaredMethod(methodName, (Class<?> [])null);
                mMethodMap.put(methodName, method);
            }catch(Exception e){
                if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", "getMethod error:" + methodName, e);
                return null;
            }
        }
        
        Object object = null;
        try{
            // If getPhoneSubInfo gives null, invoking the instance method throws; that is caught
            // here and yields null.
            object = method.invoke(getPhoneSubInfo(slotId));
        }catch(Exception e){
            if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", methodName, e);
        }
        
        return object;
    }
    
    @Override
    public String getSimSerialNumber(int slotId){
        try {
            return (String) invokeTelephonyMethod("getSimSerialNumber", slotId);
        } catch (Exception e) {
            if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", "getSimSerialNumber", e);
        }
        
        return null;
    }
    
    @Override
    public String getSubscriberId(int slotId){
        try {
            // Read from the slot's IPhoneSubInfo rather than from ITelephony, so slot 1 queries
            // the iphonesubinfo2 service.
            return (String) invokePhoneSubInfoMethod("getSubscriberId", slotId);
        } catch (Exception e) {
            if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", "getSubscriberId", e);
        }
        
        return null;
    }
    
    @Override
    public NetworkTemplate buildTemplateMobileBySlot(int slotId){
        try{
            // The Gemini builder takes the slot's subscriber id plus a long SIM id from
            // getSimIdBySlot. If the builder does not exist, the lookup throws and null is
            // returned.
            Method method = NetworkTemplate.class.getDeclaredMethod("buildTemplateMobileAllGemini", String.class, long.class);
            return (NetworkTemplate)method.invoke(null, getSubscriberId(slotId), getSimIdBySlot(slotId));
        }catch(Exception e){
            if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", "buildTemplateMobileBySlot", e);
        }
        
        return null;
    }
    
    @Override
    public int getDefaultSlot(){
        // Reads the SIM id chosen for data from system settings, defaulting to -5 when it is
        // unset; only positive ids are searched for.
        long simId = Settings.System.getLong(mContext.getContentResolver(), GPRS_CONNECTION_SIM_SETTING, DEFAULT_SIM_NOT_SET);
        if(simId > 0){
            try{
                Class<?> simInfoClass = Class.forName("android.provider.Telephony$SIMInfo");
                // Walks the inserted SIM list and returns the mSlot of the entry whose mSimId
                // equals the stored id. For example, a stored id 3 whose entry has mSlot 1 gives
                // slot 1.
                ArrayList<?> simList = (ArrayList<?>) simInfoClass.getMethod("getInsertedSIMList", Context.class).invoke(null, mContext);
                Iterator<?> iterator = simList.iterator();
                while(iterator.hasNext()){
                    Object simInfo = iterator.next();
                    Class<?> clazz = simInfo.getClass();
                    if(clazz.getField("mSimId").getLong(simInfo) == simId)
                        return clazz.getField("mSlot").getInt(simInfo);
                }
            }catch(Exception e){
                if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", "getSimList", e);
                // A reflection failure yields slot 0, while a stored id with no inserted match
                // falls through to -5, so callers see different values for the two cases.
                return 0;
            }
            
            return DEFAULT_SIM_NOT_SET;
        }else{
            return DEFAULT_SIM_NOT_SET;
        }
    }
    
    @Override
    public int getSimCount(){
        // Read once from the persist.gemini.sim_num property when the class loads, defaulting to
        // two.
        return SIM_NUM_PROP;
    }
    
    @Override
    public List<SimManagerFactory.SimInfo> getSimList(boolean refresh){
        return super.getSimList(refresh);
    }
    
    private String processDisplayName(String text){
        text = text.trim().replaceFirst(" [0-9][0-9]", "");
        if("\u5361".equals(text))
            return "";
        else
            return text;
    }
    
    @Override
    public String getNetworkOperator(int slotId){
        try {
            return (String) invokeTelephonyMethod("getNetworkOperator", slotId);
        } catch (Exception e) {
            if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", "getNetworkOperator", e);
        }
        
        return null;
    }
    
    @Override
    public String getNetworkOperatorName(int slotId){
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
            return (String) invokePhoneSubInfoMethod("getLine1Number", slotId);
        } catch (Exception e) {
            if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", "getLine1Number", e);
        }
        
        return null;
    }
    
    /**
     * Returns the IPhoneSubInfo proxy for a slot, creating the SparseArray lazily and caching
     * proxies by slot. A null result, whether from a missing service or a failed call, is never
     * kept as a usable entry, so the next call looks it up again.
     */
    private Object getPhoneSubInfo(int slotId) {
        if(mPhoneSubInfo == null)
            mPhoneSubInfo = new SparseArray<Object>();
        
        Object obj = mPhoneSubInfo.get(slotId);
        if(obj != null)
            return obj;
        
        // Slot 0 uses "iphonesubinfo", further slots append their 1-based number
        try {
            Class<?> clazz = Class.forName("com.android.internal.telephony.IPhoneSubInfo$Stub");
            Method method = clazz.getDeclaredMethod("asInterface", new Class[]{IBinder.class});
            // For example, slot 1 asks ServiceManager for iphonesubinfo2 and slot 2 for
            // iphonesubinfo3.
            obj = method.invoke(null, ServiceManager.getService("iphonesubinfo" + (slotId > 0 ? String.valueOf(slotId + 1) : "")));
            mPhoneSubInfo.put(slotId, obj);
        } catch (Exception e) {
            if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", "getPhoneSubInfo:" + slotId, e);
        }
        
        return obj;
    }
    
    @Override
    public int getSimState(int slotId){
        try{
            // A null from the helper makes the Integer unboxing throw; that is caught and mapped
            // to SIM_STATE_UNKNOWN, and getNetworkType below works the same way.
            return (Integer)invokeTelephonyMethod("getSimState", slotId);
        }catch(Exception e){
            if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", "getSimState", e);
        }
        
        return TelephonyManager.SIM_STATE_UNKNOWN;
    }
    
    @Override
    public int getNetworkType(int slotId){
        try{
            return (Integer)invokeTelephonyMethod("getNetworkType", slotId);
        }catch(Exception e){
            if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", "getNetworkType", e);
        }
        
        return TelephonyManager.NETWORK_TYPE_UNKNOWN;
    }
    
    @Override
    public void sendTextMessage(String destinationAddress, String scAddress, String text, int slotId, PendingIntent sentIntent, PendingIntent deliveryIntent){
        try{
            // GeminiSmsManager offers a static sendTextMessageGemini with the slot as its fourth
            // argument, so no manager instance is needed. Failures are only logged.
            Class<?> clazz = Class.forName("android.telephony.gemini.GeminiSmsManager");
            clazz.getMethod("sendTextMessageGemini", new Class[]{String.class, String.class, String.class, int.class, PendingIntent.class, PendingIntent.class})
                .invoke(null, destinationAddress, scAddress, text, slotId, sentIntent, deliveryIntent);
        }catch(Exception e){
            if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", "sendTextMessage", e);
        }
    }
    
    private ITelephony mTelephony;
    
    private SparseArray<Object> mPhoneSubInfo;
    private Class<?> mIPhoneSubInfoClass;
    
    private static final boolean CONFIG_USE_SIM_ADAPTER = false;
    private static final String GPRS_CONNECTION_SIM_SETTING = "gprs_connection_sim_setting";
    /**
     * Settings default for the data SIM id, and the value getDefaultSlot returns when no positive
     * id is stored or none matches.
     */
    private static final int DEFAULT_SIM_NOT_SET = -5;
    private static final boolean CONFIG_USE_DISPLAY_NAME = true;
                            
    private HashMap<String, Method> mMethodMap = new HashMap<String, Method>();
    private static final int SIM_NUM_PROP = SystemProperties.getInt("persist.gemini.sim_num", 2);
}
