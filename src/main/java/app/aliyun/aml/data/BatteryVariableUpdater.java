/*
 * Turns battery-changed broadcasts into the battery_level and battery_state variables, or hands
 * them to the root. The superclass is built with the battery-changed action and delivers those
 * broadcasts to onNotify. With a category other than NoCategory, the plugged state and level go to
 * the root's onRefreshBatteryInfo by reflection. Otherwise a state code is derived here, and both
 * variables are written only when level or state changes, followed by an update request.
 */
package app.aliyun.aml.data;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

import app.aliyun.aml.ScreenContext;
import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.util.IndexedNumberVariable;

import java.lang.reflect.Method;

/**
 * Indexed battery info update class
 */
public class BatteryVariableUpdater extends NotifierVariableUpdater {
    public static final String USE_TAG = "Battery";

    private static final String LOG_TAG = "BatteryVariableUpdater";

    private IndexedNumberVariable mBatteryLevel;
    private IndexedNumberVariable mBatteryStatus;

    private int mStatus;
    private int mLevel;
    private Method mOnRefreshMethod;
    private ScreenContext mContext;
    private boolean mSetCategory;

    public BatteryVariableUpdater(VariableUpdaterManager vm,String category) {
        this(vm);
        // Only the two-argument constructor can set this; the one-argument form leaves it false,
        // so the variables are computed locally.
        mSetCategory = !"NoCategory".equals(category);
    }

    public BatteryVariableUpdater(VariableUpdaterManager vm) {
        super(vm, Intent.ACTION_BATTERY_CHANGED);
        mContext = vm.getContext();
        mBatteryLevel = new IndexedNumberVariable("battery_level",
                getContext().mVariables);
        mBatteryStatus = new IndexedNumberVariable("battery_state",
                getContext().mVariables);
    }

    @Override
    public void init() {
        super.init();
        // Resetting to -1 makes the first broadcast after init always publish, since only levels
        // of 0 or more get past the level check.
        mStatus = -1;
        mLevel = -1;
    }

    @Override
    public void onNotify(Context context, Intent intent, Object data) {
        if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            if(mSetCategory){
                ScreenElementRoot root = mContext.mRoot;
                if(root != null){
                    try {
                        if(null == mOnRefreshMethod){
                            // The method is looked up once and cached; any failure, including a
                            // root class without it, is logged and the broadcast is dropped.
                            mOnRefreshMethod = root.getClass().getMethod("onRefreshBatteryInfo", new Class[]{boolean.class,int.class});
                        }
                        mOnRefreshMethod.invoke(root, plugged > 0,level);
                    } catch (Exception e) {
                        Log.e(LOG_TAG,"can't invoke onRefreshBatteryInfo");
                    }
                }
            }else{
                if (level >= 0) {
                    // Battery state: 0 normal, 1 charging, 2 low, 3 full
                    int newStatus;
                    // Example: plugged in at level 100 gives 3, plugged in at 57 gives 1,
                    // unplugged at 15 gives 2, unplugged at 57 gives 0.
                    if (plugged > 0) {
                        if (level >= 100) {
                            newStatus = 3;
                        } else {
                            newStatus = 1;
                        }
                    } else {
                        if (level <= 20) {
                            newStatus = 2;
                        } else {
                            newStatus = 0;
                        }
                    }

                    if (level != mLevel || newStatus != mStatus) {
                        mLevel = level;
                        // A reported level above 100 is stored as 100, while mLevel keeps the raw
                        // value for the change test.
                        mBatteryLevel.set(level >= 100 ? 100 : level);
                        mBatteryStatus.set(mStatus = newStatus);
                        getContext().requestUpdate();
                    }
                }
            }
        }
    }
}
