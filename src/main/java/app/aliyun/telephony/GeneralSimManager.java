/*
 * Single-SIM fallback that answers every slot query from the inherited mTelephonyManager, so the
 * slotId argument is ignored throughout. Each call is wrapped so that an exception is logged in
 * debug builds and replaced by null, SIM_STATE_UNKNOWN or NETWORK_TYPE_UNKNOWN. Slot and SIM-id
 * lookups return 0 and the SIM count is 1, which describes one card in slot 0. CodeAroraSimManager
 * extends this class and reuses whatever it does not override.
 */
package app.aliyun.telephony;

import android.app.PendingIntent;
import android.net.NetworkTemplate;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Generic SIM manager
 * @hide
 */
public class GeneralSimManager extends SimManagerFactory.SimManager{
    @Override
    public String getSimSerialNumber(int slotId){
        try {
            return mTelephonyManager.getSimSerialNumber();
        } catch (Exception e) {
            if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", "getSimSerialNumber", e);
        }
        
        return null;
    }
    
    @Override
    public String getSubscriberId(int slotId){
        try {
            return mTelephonyManager.getSubscriberId();
        } catch (Exception e) {
            if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", "getSubscriberId", e);
        }
        
        return null;
    }
    
    @Override
    public String getNetworkOperator(int slotId){
        try {
            return mTelephonyManager.getNetworkOperator();
        } catch (Exception e) {
            if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", "getNetworkOperator", e);
        }
        
        return null;
    }
    
    @Override
    public String getNetworkOperatorName(int slotId){
        try {
            return mTelephonyManager.getNetworkOperatorName();
        } catch (Exception e) {
            if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", "getNetworkOperator", e);
        }
        
        return null;
    }

    
    @Override
    public String getLine1Number(int slotId){
        try {
            return mTelephonyManager.getLine1Number();
        } catch (Exception e) {
            if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", "getLine1Number", e);
        }
        
        return null;
    }
    
    @Override
    public void sendTextMessage(String destinationAddress, String scAddress, String text, int slotId, PendingIntent sentIntent, PendingIntent deliveryIntent){
        try {
            // SmsManager is reached by name through reflection. The five-argument sendTextMessage
            // carries no slot, so slotId is dropped, and any failure is only logged.
            Object smsManager = Class.forName("android.telephony.SmsManager").getDeclaredMethod("getDefault").invoke(null);
            smsManager.getClass().getDeclaredMethod("sendTextMessage", 
            new Class[] {String.class, String.class, String.class, PendingIntent.class, PendingIntent.class})
                .invoke(smsManager, destinationAddress, scAddress, text, sentIntent, deliveryIntent);
        } catch (Exception e) {
            if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", "sendTextMessage", e);
        }
    }
    
    @Override
    public int getSimState(int slotId){
        try {
            // Returns whatever TelephonyManager reports; the fallback below is used only when this
            // call throws.
            return mTelephonyManager.getSimState();
        } catch (Exception e) {
            if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", "getSimState", e);
        }
        
        return TelephonyManager.SIM_STATE_UNKNOWN;
    }
    
    @Override
    public long getSimIdBySlot(int slotId){
        // With one card there is no SIM id to map, so 0 is returned for every slot.
        return 0L;
    }
    
    @Override
    public int getSlotBySubscriberId(String subscriberId){
        // Every subscriber id maps to slot 0, which matches getDefaultSlot and a SIM count of one.
        return 0;
    }
    
    @Override
    public NetworkTemplate buildTemplateMobileBySlot(int slotId){
        try{
            // Reads the subscriber id directly instead of through getSubscriberId. An exception
            // from it is therefore caught here and gives null, rather than building a template
            // from a null id.
            return NetworkTemplate.buildTemplateMobileAll(mTelephonyManager.getSubscriberId());
        }catch(Exception e){
            if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", "buildTemplateMobileBySlot", e);
        }
        
        return null;
    }
    
    @Override
    public int getNetworkType(int slotId){
        try{
            // NETWORK_TYPE_UNKNOWN below is returned only when this call throws.
            return mTelephonyManager.getNetworkType();
        }catch(Exception e){
            if (SimManagerFactory.DEBUG) Log.e("SimManagerFactory", "getNetworkType", e);
        }
        
        return TelephonyManager.NETWORK_TYPE_UNKNOWN;
    }
    
    @Override
    public int getDefaultSlot() {
        return 0;
    }
    
    @Override
    public int getSimCount(){
        return 1;
    }
}
