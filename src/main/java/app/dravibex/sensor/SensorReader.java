/*
 * Wraps one SensorManager sensor chosen by key: "ROTATION_VECTOR" picks the rotation vector
 * sensor, and any other key picks the deprecated orientation sensor. Between start() and stop(),
 * each event's first three values go to the callback as "x,y,z" under the same key.
 */
package app.dravibex.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reads the "ORIENTATION" or "ROTATION_VECTOR" sensor and hands on its values as "x,y,z".
 */
public class SensorReader implements SensorEventListener {
	private final SensorManager manager;
	private final Sensor sensor;
	private final String key;
	private final SensorCallback callback;

	@SuppressWarnings("deprecation")
	public SensorReader(Context context, String key, SensorCallback callback) {
		this.key = key;
		this.callback = callback;
		manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensor = manager.getDefaultSensor(key.equals("ROTATION_VECTOR") ? Sensor.TYPE_ROTATION_VECTOR : Sensor.TYPE_ORIENTATION);
	}

	public void start() {
		// A device without the sensor leaves it null, so start() registers nothing and no readings
		// ever arrive.
		if (sensor != null) {
			manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void stop() {
		manager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		callback.onSensorChanged(key, event.values[0] + "," + event.values[1] + "," + event.values[2]);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
