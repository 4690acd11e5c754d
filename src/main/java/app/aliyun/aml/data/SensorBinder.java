package app.aliyun.aml.data;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.util.Utils;

import org.w3c.dom.Element;

/**
 * Puts the values of the default sensor of "type" (a Sensor.TYPE_* number) into the variables
 * "name.value1" to "name.value3" while the root runs: it listens from init and resume until
 * pause and finish.
 */
public class SensorBinder extends VariableBinder implements SensorEventListener {
    private static final String LOG_TAG = "SensorBinder";

    private final String mName;
    private final int mType;
    private SensorManager mSensorManager;
    private boolean mRegistered;

    public SensorBinder(Element e, ScreenElementRoot root) {
        super(root);
        mName = e.getAttribute("name");
        mType = Utils.getAttrAsInt(e, "type", 0);
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void init() {
        super.init();
        mSensorManager = (SensorManager) getContext().mContext
                .getSystemService(Context.SENSOR_SERVICE);
        register(true);
    }

    @Override
    public void resume() {
        super.resume();
        register(true);
    }

    @Override
    public void pause() {
        register(false);
        super.pause();
    }

    @Override
    public void finish() {
        register(false);
        super.finish();
    }

    private void register(boolean on) {
        if (mSensorManager == null || on == mRegistered) {
            return;
        }
        if (on) {
            Sensor sensor = mSensorManager.getDefaultSensor(mType);
            if (sensor == null) {
                Log.e(LOG_TAG, "no sensor of type " + mType);
                return;
            }
            mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            mSensorManager.unregisterListener(this);
        }
        mRegistered = on;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        for (int i = 0; i < event.values.length && i < 3; i++) {
            getContext().mVariables.putNum(mName + ".value" + (i + 1), event.values[i]);
        }
        mRoot.requestUpdate();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
