/*
 * Detects shakes from the accelerometer. Samples are handled at most once every 70ms, and only
 * while the shake setting is on. Each sample measures how far the reading moved since the last
 * one, divides by the elapsed milliseconds, and scales by 10000. onShake fires when that value
 * reaches 4200. setShakeListener registers the sensor too, and unRegister stops all updates to
 * this listener.
 */
package cn.lormeza.sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import cn.lormeza.sdk.settings.WizSystemSettings;

public class ShakeListener implements SensorEventListener {

	public interface OnShakeListener {
		void onShake();
	}

	private SensorManager mSensorManger;
	private Sensor mSensor;

	private long mLastUpdateTime;
	private float mLastX;
	private float mLastY;
	private float mLastZ;

	private OnShakeListener mShakeListener;
	private Context mContext;

	public ShakeListener(Context ctx) {
		mContext = ctx;
		mSensorManger = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		if (mSensorManger != null) {
			mSensor = mSensorManger.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
	}

	public void register() {
		if (mSensor != null) {
			// Does nothing on devices without an accelerometer.
			mSensorManger.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void unRegister() {
		mSensorManger.unregisterListener(this);
	}

	public void setShakeListener(OnShakeListener listener) {
		mShakeListener = listener;
		register();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (WizSystemSettings.isShakeEnable(mContext)) {

			long currentUpdateTime = System.currentTimeMillis();
			// On the first event the last time is 0, so the interval is huge and the speed is near
			// zero.
			long timeInterval = currentUpdateTime - mLastUpdateTime;

			// set time interval 70
			if (timeInterval < 70) {
				return;
			}
			mLastUpdateTime = currentUpdateTime;
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			float deltaX = x - mLastX;
			float deltaY = y - mLastY;
			float deltaZ = z - mLastZ;

			mLastX = x;
			mLastY = y;
			mLastZ = z;

			// set shaking speed 4200
			double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeInterval * 10000;

			if (speed >= 4200) {
				mShakeListener.onShake();
			}
		}
	}
}
