package app.dravibex.sensor;

/**
 * A reading of a sensor under its key ("ORIENTATION", "ROTATION_VECTOR", "MIC").
 */
public interface SensorCallback {
	/**
	 * The value is always a string: "x,y,z" for sensors, whole decibels for "MIC".
	 */
	void onSensorChanged(String key, String value);
}
