/*
 * Turns accelerometer readings into at most one shake message every two seconds, posted to the
 * Handler given at construction. lastShakeTime is the only state kept between events.
 */
package com.obbedor.app.core.common;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;

/**
 * 摇一摇监听：加速度超过阈值时给画面的 Handler 发 what=10 的消息（画面据此打开帮助页）。
 * Shakes closer together than SHAKE_INTERVAL_MS count once.
 */
public class JoyinWiseSensorEventListener implements SensorEventListener {

	/** 发给画面的消息编号 */
	private static final int MSG_SHAKE = 10;

	/** 任一轴的加速度（m/s²）超过此值算摇动 */
	private static final float SHAKE_THRESHOLD = 17f;

	private static final long SHAKE_INTERVAL_MS = 2000;

	private final Handler handler;

	private long lastShakeTime = 0;

	public JoyinWiseSensorEventListener(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event == null || event.sensor == null || event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
			return;
		float[] values = event.values;
		if (values == null || values.length < 3)
			return;
		// One axis beyond 17 m/s² is enough; at rest, gravity puts only about 9.8 on one axis,
		// which is below the threshold.
		if (Math.abs(values[0]) > SHAKE_THRESHOLD || Math.abs(values[1]) > SHAKE_THRESHOLD
				|| Math.abs(values[2]) > SHAKE_THRESHOLD) {
			long now = System.currentTimeMillis();
			// lastShakeTime starts at 0, so the first shake always passes. Events inside the
			// interval are dropped without moving the window.
			if (now - lastShakeTime < SHAKE_INTERVAL_MS)
				return;
			lastShakeTime = now;
			if (handler != null)
				handler.sendEmptyMessage(MSG_SHAKE);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
