/*
 * Detects shakes from the accelerometer and calls an OnShakeListener. setShakeListener stores the
 * callback and registers for sensor events. onSensorChanged then drops events closer than 70 ms
 * apart and computes the change in acceleration since the last accepted event, scaled by the
 * elapsed time. It reports a shake when that value reaches the threshold and the shake setting is
 * enabled.
 */
package cn.lormeza.note.sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import cn.lormeza.sdk.settings.WizSystemSettings;

public class ShakeListener implements SensorEventListener {
    private OnShakeListener mShakeListener;
    private Context mContext;
    private SensorManager mSensorManger;
    private float mLastX;
    private float mLastY;
    private float mLastZ;
    private long mLastUpdateTime;
    private Sensor mSensor;

    public ShakeListener(Context context) {
        mContext = context;
        mSensorManger = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManger != null) {
            // Without an accelerometer mSensor stays null, and register does nothing.
            mSensor = mSensorManger.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }

    public void register() {
        if (mSensor != null) {
            mSensorManger.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void unRegister() {
        mSensorManger.unregisterListener(this);
    }

    /**
     * Registration happens here, so events start only after a listener is set; unRegister must be
     * called to stop them.
     */
    public void setShakeListener(OnShakeListener listener) {
        mShakeListener = listener;

        register();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The setting is read on every event. While it is off, the stored time and axis values are
        // not updated.
        if (!WizSystemSettings.isShakeEnable(mContext)) {
            return;
        }

        long currentUpdateTime = System.currentTimeMillis();

        long timeInterval = currentUpdateTime - mLastUpdateTime;

        // Events less than 70 ms after the last accepted one are dropped. The very first event has
        // a huge interval, because the stored time starts at 0, so its speed is near zero.
        if (timeInterval < 5 * 14) return;

        mLastUpdateTime = currentUpdateTime;

        // 传递下来的加速度的值
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        float deltaX = x - mLastX;
        float deltaY = y - mLastY;
        float deltaZ = z - mLastZ;
        mLastX = x;
        mLastY = y;
        mLastZ = z;
        // Example: an acceleration change of magnitude 30 over 70 ms gives 30 / 70 * 10000, about
        // 4286, which reaches the 4200 threshold and counts as a shake.
        double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ
                * deltaZ) / timeInterval * 10000;
        if (speed >= 5 * 840) {
            mShakeListener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface OnShakeListener {
        void onShake();
    }
}
