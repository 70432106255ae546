/*
 * Robolectric tests for the shake screen. startShark registers an accelerometer with the shadow
 * SensorManager and then builds SharkActivity, and move sends one accelerometer reading per value,
 * varying only x while y stays 0 and z stays 9.8. The first test chooses the right-hand tab,
 * shakes, runs the location service the activity started, and feeds a GPS fix; the activity must
 * then finish with a url built from that fix. The second test checks that gentler readings start
 * nothing, that each tab sets mode, and that back cancels.
 */
package com.valnoto.zhuhaigov.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import com.valnoto.zhuhaigov.Portal;
import com.valnoto.zhuhaigov.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SharkActivityTest {

	private SharkActivity startShark() {
		SensorManager sensors = MyApplication.getInstance().getSystemService(SensorManager.class);
		// The sensor is added before buildActivity so that it already exists when the activity's
		// setup runs.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		return Robolectric.buildActivity(SharkActivity.class).setup().get();
	}

	private static void move(float... x) {
		SensorManager sensors = MyApplication.getInstance().getSystemService(SensorManager.class);
		for (float value : x) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
					.setValues(new float[] { value, 0, 9.8f }).build());
		}
	}

	@Test
	public void shakeLocatesAndReturnsTheUrl() {
		SharkActivity shark = startShark();
		shark.findViewById(R.id.ll_select_right).performClick();
		// Readings go out in order; the jump from 0 to 20 on x is what this test expects to count
		// as a shake.
		move(0, 20);
		Intent start = shadowOf(shark).getNextStartedService();
		assertEquals(XYCoodService.class.getName(), start.getComponent().getClassName());
		// The service is built from the very intent the activity sent, with flags 0 and start id
		// 1.
		Robolectric.buildService(XYCoodService.class, start).create().startCommand(0, 1);

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(22.27);
		here.setLongitude(113.57);
		here.setTime(System.currentTimeMillis());
		// Latitude 22.27 and longitude 113.57 come back in the url as coordinate=113.57,22.27,
		// longitude first, and param=item comes from the right-hand tab clicked above.
		shadowOf(shark.getSystemService(LocationManager.class)).simulateLocation(here);
		Portal.waitFor(shark::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(shark).getResultCode());
		assertEquals("http://wap.cityportal.example/webapp/shakeProcess.action?coordinate=113.57,22.27&param=item",
				shadowOf(shark).getResultIntent().getStringExtra("url"));
		// Once the url has been returned, the same service must have been stopped.
		assertEquals(start.getComponent(), shadowOf(shark).getNextStoppedService().getComponent());
	}

	@Test
	public void weakMovementIsNoShakeAndTabsSetTheMode() {
		SharkActivity shark = startShark();
		// Steps of 10, -8 and 10 between readings are expected to stay below the shake threshold.
		move(0, 10, 2, -8);
		assertNull(shadowOf(shark).getNextStartedService());
		shark.findViewById(R.id.ll_select_right).performClick();
		assertEquals("item", shark.mode);
		shark.findViewById(R.id.ll_select_left).performClick();
		assertEquals("hall", shark.mode);
		shark.findViewById(R.id.ll_title_back).performClick();
		assertTrue(shark.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(shark).getResultCode());
	}
}
