/*
 * Checks GuideActivity with Robolectric. A short swipe turns to the second page and shows the
 * start button, after which the guide finishes by itself into MainActivity. The start button opens
 * MainActivity at once. A longer swipe leaves the guide on its first page. The last test checks
 * what MyApplication sets up at start: the push library, a cleared permissionOk and a mapManager.
 */
package com.valnoto.zhuhaigov.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.valnoto.zhuhaigov.Portal;
import com.valnoto.zhuhaigov.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

	/**
	 * A two-event swipe at y 100: down at fromX, then up at toX 50 ms later, with no move events
	 * between.
	 */
	private static void swipe(View view, float fromX, float toX) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void guideTurnsPagesShowsStartAndOpensMainActivity() {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		View start = guide.findViewById(R.id.btn_start);
		assertEquals(View.GONE, start.getVisibility());

		// A 30 px right-to-left swipe is expected to reach the second page, where the start button
		// shows.
		swipe(guide.viewPager, 300, 270);
		Portal.waitFor(() -> guide.viewPager.getCurrentItem() == 1);
		assertEquals(View.VISIBLE, start.getVisibility());

		// With no tap, the guide finishes by itself and starts MainActivity.
		Portal.waitFor(guide::isFinishing);
		Intent next = shadowOf(guide).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void startButtonOpensMainActivity() {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		guide.findViewById(R.id.btn_start).performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}

	@Test
	public void longSwipeStopsThePaging() throws Exception {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		// A 100 px swipe, unlike the 30 px one above, is expected to leave the pager on page 0.
		swipe(guide.viewPager, 300, 200);
		// Real time passes while the looper clock doesn't. Idling afterwards runs only tasks
		// already due, and the pager must still be on page 0 with no activity started.
		Thread.sleep(2600);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, guide.viewPager.getCurrentItem());
		assertNull(shadowOf(guide).getNextStartedActivity());
	}

	@Test
	public void appStartSetsUpMapAndPush() {
		MyApplication app = MyApplication.getInstance();
		assertTrue(cn.jpush.android.api.JPushInterface.isInitialized());
		// Waits until permissionOk has been cleared, then expects a map manager to exist.
		Portal.waitFor(() -> !app.permissionOk);
		assertTrue(app.mapManager != null);
	}
}
