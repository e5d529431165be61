/*
 * Listens to the default light sensor and turns each lux reading into an ambient light level. It
 * stores that level in the shared App.mAmbientLight and then passes it to the registered listener.
 * register must run before unregister, since it decides whether the sensor is used at all.
 */
package com.solvinex.android.gentlealarm;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

public class LightSensor implements SensorEventListener {

	private Display.OnSettingChangedListener mListener;

	private boolean mDisabled;
	
	public void register(Context context, Display.OnSettingChangedListener ambientLightListener) {
		// Below Ice Cream Sandwich the sensor is never registered, and unregister then does
		// nothing either.
		mDisabled = Util.getSDKVersion() < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
		mListener = ambientLightListener;
		if (mDisabled) {
			Log.w(getClass(), "light sensor not used due to firmware error");
		} else {
			SensorManager sm = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
			Sensor light = sm.getDefaultSensor(Sensor.TYPE_LIGHT);
			sm.registerListener(this, light, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	public void unregister(Context context) {
		if (!mDisabled) {
			SensorManager sm = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
			Sensor light = sm.getDefaultSensor(Sensor.TYPE_LIGHT);
			sm.unregisterListener(this, light);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Levels rise in uneven steps over widening lux bands: 250 lux falls in the 100 to 399
		// band and gives 7, while 5 lux gives 1.
		int lux = (int) event.values[0];
		int ambientMode;
		// map lux ranges to ambient light levels
		if (lux < 10) ambientMode = 1;
		else if (lux < 20) ambientMode = 2;
		else if (lux < 40) ambientMode = 3;
		else if (lux < 100) ambientMode = 4;
		else if (lux < 400) ambientMode = 7;
		else if (lux < 1600) ambientMode = 10;
		else if (lux < 10000) ambientMode = 13;
		else if (lux < 50000) ambientMode = 16;
		else ambientMode = 19;
		// Only a change of level is logged, but the listener is called on every reading.
		if (ambientMode != App.mAmbientLight) Log.w(getClass(), "light "+ambientMode+", "+lux);
		App.mAmbientLight = ambientMode;
		if (mListener != null) mListener.onSettingChanged(App.mAmbientLight);
	}

}
