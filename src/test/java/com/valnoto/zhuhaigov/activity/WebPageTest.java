/*
 * Robolectric tests for how the web tabs of MainActivity and WebViewItemActivity react to the
 * pages they show. They use the MainActivityTest helpers to start the main screen, get a tab's
 * WebView and click a link in it. They then drive the WebViewClient, the WebChromeClient and the
 * "ncp" JavaScript interface directly through their shadows. Each test checks what the app starts,
 * toasts or loads in response.
 */
package com.valnoto.zhuhaigov.activity;

import static com.valnoto.zhuhaigov.activity.MainActivityTest.clickLink;
import static com.valnoto.zhuhaigov.activity.MainActivityTest.startMain;
import static com.valnoto.zhuhaigov.activity.MainActivityTest.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valnoto.zhuhaigov.Portal;
import com.valnoto.zhuhaigov.R;
import com.valnoto.zhuhaigov.config.AppConfig;
import com.valnoto.zhuhaigov.fragment.WebViewFragment;
import com.valnoto.zhuhaigov.model.MessageEntity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

	@Rule
	public Portal portal = new Portal();

	@Test
	public void pageLinksTakeTheirBranches() {
		MainActivity main = startMain();
		WebView page = webView(main, 0);
		// A function=scanCode link starts ErcodeScanActivity for a result.
		clickLink(main, 0, "http://app.example/page?function=scanCode");
		assertEquals(ErcodeScanActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

		clickLink(main, 0, "http://app.example/page?function=update");
		// The update link runs the update check, which here ends in the app_is_newest toast.
		Portal.waitFor(() -> main.getString(R.string.app_is_newest).equals(ShadowToast.getTextOfLatestToast()));

		// The page is marked as able to go back before the goback link, and exactly one goBack
		// call is expected.
		shadowOf(page).setCanGoBack(true);
		clickLink(main, 0, "http://app.example/page?action=goback");
		assertEquals(1, shadowOf(page).getGoBackInvocations());

		// A tel: link opens the dialer with the same uri.
		clickLink(main, 0, "tel:12345");
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:12345", call.getDataString());

		// For a zhfunction=download link, the query is cut off and the rest is handed to a service
		// as the apkUrl extra.
		clickLink(main, 0, "http://app.example/files/guide.pdf?zhfunction=download");
		assertEquals("http://app.example/files/guide.pdf",
				shadowOf(main).getNextStartedService().getStringExtra("apkUrl"));

		CookieManager.getInstance().setCookie("http://app.example", "session=1");
		// A clearcookie link empties the whole cookie store, and the link itself is still loaded
		// in the page.
		clickLink(main, 0, "http://app.example/logout?zhfunction=clearcookie");
		assertFalse(CookieManager.getInstance().hasCookies());
		assertEquals("http://app.example/logout?zhfunction=clearcookie", shadowOf(page).getLastLoadedUrl());

		// With an UNKNOWN_TYPE hit test, such as a redirect with no user tap, the client returns
		// false and loads nothing itself, so the last loaded url is unchanged.
		shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
		assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://app.example/redirect"));
		assertEquals("http://app.example/logout?zhfunction=clearcookie", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void loadErrorShowsNoContentAndReloadLoadsTheTab() {
		MainActivity main = startMain();
		WebView page = webView(main, 1);
		View noContent = main.fragments.get(1).getView().findViewById(R.id.ll_no_content);
		WebViewClient client = shadowOf(page).getWebViewClient();
		// A load error shows the no-content view of tab 1; a later start and finish of a page hide
		// it again.
		client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", "http://app.example/x");
		assertEquals(View.VISIBLE, noContent.getVisibility());
		client.onPageStarted(page, "http://app.example/y", null);
		client.onPageFinished(page, "http://app.example/y");
		// The view is only expected to be gone after the main looper has run its queued work for
		// one simulated second.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(View.GONE, noContent.getVisibility());
		// Even after another url is loaded, the reload button loads the tab's own menu link, not
		// the current page.
		page.loadUrl("http://app.example/x");
		main.fragments.get(1).getView().findViewById(R.id.btn_reload).performClick();
		assertEquals(main.menuItems.get(1).link, shadowOf(page).getLastLoadedUrl());
		client.onPageStarted(page, main.menuItems.get(1).link, null);
		assertEquals(View.GONE, noContent.getVisibility());
	}

	/**
	 * Gets the object registered as the "ncp" interface and calls the named no-argument method on
	 * it by reflection. setAccessible lets the call reach a method or class that is not public.
	 * Idling the main looper afterwards lets any work the method posted there run before the
	 * caller asserts.
	 */
	private static void callBridge(WebView page, String method) throws Exception {
		Object bridge = shadowOf(page).getJavascriptInterface("ncp");
		Method call = bridge.getClass().getDeclaredMethod(method);
		call.setAccessible(true);
		call.invoke(bridge);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void javascriptBridgeAnswersThePage() throws Exception {
		MainActivity main = startMain();
		WebView page = webView(main, 0);
		// With READ_PHONE_STATE granted, the bridge answers by loading a javascript: url that
		// passes the device id to deviceIdCallBack.
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(main.getSystemService(android.telephony.TelephonyManager.class)).setDeviceId("860000000000001");
		callBridge(page, "getDeviceId");
		assertEquals("javascript:deviceIdCallBack('860000000000001')", shadowOf(page).getLastLoadedUrl());

		main.getSharedPreferences(AppConfig.sharedPrefsName, Context.MODE_PRIVATE).edit()
				.putString(AppConfig.registrationIdKey, "reg-42").commit();
		// While the page shows a foreign url, the registration id is not sent; only on the tab's
		// own menu link does RegistrationIdCallBack get 'reg-42'.
		page.loadUrl("http://other.example/");
		callBridge(page, "get_jpush_registration_id");
		assertEquals("http://other.example/", shadowOf(page).getLastLoadedUrl());
		page.loadUrl(main.menuItems.get(0).link);
		callBridge(page, "get_jpush_registration_id");
		assertEquals("javascript:RegistrationIdCallBack('reg-42')", shadowOf(page).getLastLoadedUrl());

		CookieManager.getInstance().setCookie("http://app.example", "session=1");
		callBridge(page, "clearCookie");
		assertFalse(CookieManager.getInstance().hasCookies());
	}

	/**
	 * Opens the file chooser through the WebChromeClient with a callback that stores what the page
	 * would get. The reference starts as an empty array, so null afterwards means the callback was
	 * given null. A negative choice cancels the picker dialog; otherwise the item at that index is
	 * clicked, where 0 is the camera and 1 is the file chooser.
	 */
	private static AtomicReference<Uri[]> chooseFile(MainActivity main, int choice) {
		AtomicReference<Uri[]> chosen = new AtomicReference<Uri[]>(new Uri[0]);
		ValueCallback<Uri[]> callback = chosen::set;
		WebView page = webView(main, 0);
		shadowOf(page).getWebChromeClient().onShowFileChooser(page, callback, null);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (choice < 0) {
			picker.cancel();
			shadowOf(Looper.getMainLooper()).idle();
		} else {
			shadowOf(picker).clickOnItem(choice);
		}
		return chosen;
	}

	@Test
	public void fileInputGetsTheChosenFileOrNull() {
		// External storage is marked as mounted before the activity starts; the camera branch
		// below then hands back a file path ending in tmp/filechoosertmp.png.
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		MainActivity main = startMain();
		AtomicReference<Uri[]> chosen = chooseFile(main, 1);
		Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Uri file = Uri.parse("content://files/report.pdf");
		// receiveResult delivers the chooser's answer to the activity, and the page's callback
		// gets the data uri as a one-element array.
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
		assertArrayEquals(new Uri[] { file }, chosen.get());

		chosen = chooseFile(main, 0);
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A 4x4 bitmap in the "data" extra is written to the temp png, and the callback gets that
		// file's uri; the file must not be empty.
		Intent picture = new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, picture);
		assertTrue(chosen.get()[0].getPath().endsWith("tmp/filechoosertmp.png"));
		assertTrue(new java.io.File(chosen.get()[0].getPath()).length() > 0);

		chosen = chooseFile(main, -1);
		// Cancelling the picker gives the callback null, not an empty array.
		assertNull(chosen.get());
	}

	@Test
	public void pushMessagesOpenTheirPage() {
		MessageEntity message = new MessageEntity();
		message.msg_url = "http://app.example/notice/1.html";
		// A MessageEntity in the JPush_entity extra makes tab 0 load its msg_url once all four
		// fragments have views.
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("JPush_entity", message)).setup().get();
		Portal.waitFor(() -> main.fragments.size() == 4 && main.fragments.get(0).getView() != null
				&& message.msg_url.equals(shadowOf(webView(main, 0)).getLastLoadedUrl()));

		main.tabViews.get(3).performClick();
		Intent push = new Intent("com.example.jpushdemo.MESSAGE_RECEIVED_ACTION");
		// A broadcast with empty extras is sent first and must not stop the next one, whose JSON
		// msg_url is then loaded in tab 3.
		main.sendBroadcast(push.putExtra("extras", ""));
		main.sendBroadcast(new Intent(push).putExtra("extras", "{\"msg_url\":\"http://app.example/notice/2.html\"}"));
		Portal.waitFor(() -> "http://app.example/notice/2.html".equals(shadowOf(webView(main, 3)).getLastLoadedUrl()));
		// a sender without the app's signature permission
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).requestedPermissions = new String[0];
		// After the permission change, the broadcast's url must not be loaded even after a second
		// of idling; tab 3 keeps notice/2.
		main.sendBroadcast(new Intent(push).putExtra("extras", "{\"msg_url\":\"http://other.example/\"}"));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals("http://app.example/notice/2.html", shadowOf(webView(main, 3)).getLastLoadedUrl());
	}

	@Test
	public void singlePageShowsItsUrl() {
		// The url extra ends up loaded in the WebViewFragment that the activity adds under the tag
		// "showFrg".
		WebViewItemActivity item = Robolectric.buildActivity(WebViewItemActivity.class,
				new Intent().putExtra("url", "http://app.example/item.html")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		WebViewFragment fragment = (WebViewFragment) item.getSupportFragmentManager().findFragmentByTag("showFrg");
		WebView page = fragment.getView().findViewById(R.id.webview_content);
		assertEquals("http://app.example/item.html", shadowOf(page).getLastLoadedUrl());
	}
}
