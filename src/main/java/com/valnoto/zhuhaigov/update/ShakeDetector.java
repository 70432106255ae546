/*
 * Turns accelerometer readings into shake events. start registers this object for the default
 * accelerometer, and each reading is compared with the previous one. When the length of the
 * difference vector reaches SHAKE_THRESHOLD, the listener is told. stop unregisters and forgets
 * the last reading.
 */
package com.valnoto.zhuhaigov.update;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports a shake: a change of acceleration between two accelerometer readings that is strong
 * enough. start() listens to the accelerometer, stop() lets it go.
 */
public class ShakeDetector implements SensorEventListener {

	/** The least change of acceleration, in m/s², between two readings that counts as a shake. */
	static final float SHAKE_THRESHOLD = 15f;

	private final SensorManager sensorManager;
	private ShakeListener listener;
	private float[] last;

	public ShakeDetector(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setListener(ShakeListener listener) {
		this.listener = listener;
	}

	public void start() {
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// On a device without an accelerometer, start does nothing and no shake is ever reported.
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void stop() {
		sensorManager.unregisterListener(this);
		// Forgetting the last reading keeps the first reading after a restart from being compared
		// with a stale one.
		last = null;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Copied because the values array belongs to the event, and only a copy can be kept as the
		// previous reading.
		float[] now = event.values.clone();
		if (last != null) {
			float dx = now[0] - last[0];
			float dy = now[1] - last[1];
			float dz = now[2] - last[2];
			// Example: from (0, 0, 9.8) to (12, 0, 0), the difference is (12, 0, -9.8) and its
			// length is sqrt(144 + 96.04) ≈ 15.5. That is at least 15, so it counts as a shake.
			if (Math.sqrt(dx * dx + dy * dy + dz * dz) >= SHAKE_THRESHOLD && listener != null) {
				listener.onShake();
			}
		}
		last = now;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
