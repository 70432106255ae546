/*
 * Runs the app the way a device launches it, without assertions. It builds the launcher activity
 * named by the manifest and waits for it to finish by itself. It then builds the activity that was
 * started next as MainActivity and waits for the first tab page or the network error view. Finally
 * it prints each tab, with its selection, and the url the first tab loaded.
 */
package com.valnoto.zhuhaigov.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.valnoto.zhuhaigov.Portal;
import com.valnoto.zhuhaigov.R;
import com.valnoto.zhuhaigov.model.TitleBarModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app here (README: "Start the app"): the launcher activity from the manifest, the
 * guide running into MainActivity against the portal stand-in, then prints the main screen's tabs.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Rule
	public Portal portal = new Portal();

	@Test
	public void start() throws Exception {
		// The launch intent comes from the package manager, so the manifest decides which activity
		// starts.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.valnoto.zhuhaigov");
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity guide = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("launched " + launcher.getSimpleName());
		// Waits, with the looper clock running, until the launcher activity finishes by itself.
		Portal.waitFor(guide::isFinishing);
		Intent next = shadowOf(guide).getNextStartedActivity();
		// The next started intent is cast to MainActivity, so the run fails if the launcher opens
		// another class.
		MainActivity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(MainActivity.class), next).setup().get();
		// Either the first fragment has a view or the main screen shows its network error view;
		// the run ends on whichever comes first.
		Portal.waitFor(() -> !main.fragments.isEmpty() && main.fragments.get(0).getView() != null
				|| main.findViewById(R.id.ll_net_error).isShown());
		for (TitleBarModel item : main.menuItems) {
			System.out.println("tab: " + item.name + (item.isSelected ? " (selected)" : ""));
		}
		if (!main.fragments.isEmpty()) {
			WebView first = main.fragments.get(0).getView().findViewById(R.id.webview_content);
			System.out.println("first tab loaded: " + shadowOf(first).getLastLoadedUrl());
		} else {
			System.out.println("the menu did not load: the main screen shows ll_net_error");
		}
	}
}
