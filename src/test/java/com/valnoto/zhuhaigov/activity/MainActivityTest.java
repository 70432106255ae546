/*
 * Checks MainActivity against the portal server. It builds one tab and page per menu item, shows
 * the network error view for bad or unreachable menu answers and recovers on reload, and selects
 * tabs by tap or by a link to another tab's page. Back goes back within the page, or otherwise
 * needs two presses to exit. startMain, webView and clickLink are shared with DownloadServiceTest.
 */
package com.valnoto.zhuhaigov.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnoto.zhuhaigov.Portal;
import com.valnoto.zhuhaigov.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public Portal portal = new Portal();

	/**
	 * Returns once the first tab's fragment has a view, or once the network error view shows
	 * because the menu failed.
	 */
	static MainActivity startMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Portal.waitFor(() -> main.fragments.size() > 0 && main.fragments.get(0).getView() != null
				|| main.findViewById(R.id.ll_net_error).isShown());
		return main;
	}

	static WebView webView(MainActivity main, int tab) {
		return main.fragments.get(tab).getView().findViewById(R.id.webview_content);
	}

	/** Lets the page in the tab follow a clicked link. */
	static boolean clickLink(MainActivity main, int tab, String url) {
		WebView view = webView(main, tab);
		// The anchor hit-test result makes the load look like a tapped link to the page's
		// WebViewClient.
		shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, url));
		boolean handled = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
		// Runs whatever the client posted to the main looper before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
		return handled;
	}

	@Test
	public void menuBuildsOneTabPerItem() {
		// Deleting this icon from the served data makes its request fail.
		new java.io.File(portal.data, "icons/me.png").delete();
		AtomicInteger iconFetches = new AtomicInteger();
		// The default ResponseCache is consulted on each HttpURLConnection request, so counting
		// get() calls for the icon's path counts its fetches. Returning null sends every request
		// on to the server.
		ResponseCache.setDefault(new ResponseCache() {
			@Override
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
				if (uri.getPath().equals("/icons/me.png")) {
					iconFetches.incrementAndGet();
				}
				return null;
			}

			@Override
			public CacheRequest put(URI uri, URLConnection connection) {
				return null;
			}
		});
		MainActivity main = startMain();
		String[] names = { "首页", "网上办事", "便民服务", "我的" };
		// The served menu is expected to hold four items, shown with these names in this order.
		assertEquals(4, main.tabViews.size());
		for (int i = 0; i < 4; i++) {
			View tab = main.tabViews.get(i);
			assertEquals(names[i], ((TextView) tab.findViewById(R.id.tv_bottom_title_bar)).getText());
			// Fragments are created as their tab is reached, so each one is waited for before
			// checking that its page loaded the item's link.
			Portal.waitFor(() -> main.fragments.get(main.tabViews.indexOf(tab)).getView() != null);
			assertEquals(main.menuItems.get(i).link, shadowOf(webView(main, i)).getLastLoadedUrl());
		}
		// Only the selected tab, the first at start, shows its ll_top part.
		assertEquals(View.VISIBLE, main.tabViews.get(0).findViewById(R.id.ll_top).getVisibility());
		assertEquals(View.GONE, main.tabViews.get(1).findViewById(R.id.ll_top).getVisibility());
		ImageView icon = main.tabViews.get(0).findViewById(R.id.img_top_title_bar);
		// Waits until the first tab's icon has been downloaded and shown at the width the served
		// file has.
		Portal.waitFor(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 32);
		assertFalse(main.findViewById(R.id.ll_net_error).isShown());

		// After at least two fetches of the missing icon, another half second passes; the count
		// must still be 2 then.
		Portal.waitFor(() -> iconFetches.get() >= 2);
		long end = System.currentTimeMillis() + 500;
		Portal.waitFor(() -> System.currentTimeMillis() > end);
		// Reset before the assertion so a failure doesn't leave the counting cache in place for
		// other tests.
		ResponseCache.setDefault(null);
		assertEquals("a missing icon is fetched once more, not again and again", 2, iconFetches.get());
	}

	@Test
	public void badMenuAnswersShowNetErrorAndReloadRecovers() throws Exception {
		// Keeps the served menu so it can be restored for the last reload.
		String menu = new String(java.nio.file.Files.readAllBytes(
				new java.io.File(portal.data, "ZHAppWeb/getAppMenu.action").toPath()), "UTF-8");
		// An empty answer shows the error view.
		portal.put("ZHAppWeb/getAppMenu.action", "");
		MainActivity main = startMain();
		View error = main.findViewById(R.id.ll_net_error);
		assertTrue(error.isShown());

		// A truncated JSON answer and an answer with an empty data list both leave the error view
		// shown after reload.
		portal.put("ZHAppWeb/getAppMenu.action", "{\"ack_code\":\"SUCESS\",\"data\":[");
		main.findViewById(R.id.btn_reload).performClick();
		Portal.waitFor(error::isShown);
		portal.put("ZHAppWeb/getAppMenu.action", "{\"ack_code\":\"SUCESS\",\"data\":[]}");
		main.findViewById(R.id.btn_reload).performClick();
		Portal.waitFor(error::isShown);

		// Keeps the proxy port for the final reload.
		String port = System.getProperty("http.proxyPort");
		// The port of a socket closed when this block ends: pointing the proxy there makes
		// requests fail to connect.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		portal.put("ZHAppWeb/getAppMenu.action", menu);
		main.findViewById(R.id.btn_reload).performClick();
		Portal.waitFor(error::isShown);
		// A menu answer that can't be fetched shows the error view and builds no tabs.
		assertTrue(main.tabViews.isEmpty());

		// With the proxy restored, reload builds the four tabs again and hides the error view.
		System.setProperty("http.proxyPort", port);
		main.findViewById(R.id.btn_reload).performClick();
		Portal.waitFor(() -> main.tabViews.size() == 4);
		assertFalse(error.isShown());
	}

	@Test
	public void tabTapAndLinkToAnotherTabSelectIt() {
		MainActivity main = startMain();
		// Tapping the third tab selects it, deselects the first, shows only its ll_top, turns the
		// pager to it and loads its link.
		main.tabViews.get(2).performClick();
		assertTrue(main.menuItems.get(2).isSelected);
		assertFalse(main.menuItems.get(0).isSelected);
		assertEquals(View.VISIBLE, main.tabViews.get(2).findViewById(R.id.ll_top).getVisibility());
		assertEquals(View.GONE, main.tabViews.get(0).findViewById(R.id.ll_top).getVisibility());
		assertEquals(2, main.contentPager.getCurrentItem());
		assertEquals(main.menuItems.get(2).link, shadowOf(webView(main, 2)).getLastLoadedUrl());

		// A link from the third tab to the second tab's page, with an added query, is handled by
		// switching tabs. The second tab loads the full link, query included.
		String link = main.menuItems.get(1).link + "?from=bmfw";
		assertTrue(clickLink(main, 2, link));
		assertEquals(1, main.contentPager.getCurrentItem());
		assertTrue(main.menuItems.get(1).isSelected);
		assertEquals(link, shadowOf(webView(main, 1)).getLastLoadedUrl());
	}

	@Test
	public void backGoesBackInThePageElseTwoPressesExit() {
		MainActivity main = startMain();
		// After a link in the first tab, with the page able to go back, back calls goBack once and
		// leaves the activity open.
		clickLink(main, 0, "http://app.example/ZHAppWeb/detail.html");
		shadowOf(webView(main, 0)).setCanGoBack(true);
		main.onBackPressed();
		assertEquals(1, shadowOf(webView(main, 0)).getGoBackInvocations());
		assertFalse(main.isFinishing());

		// After the first tab is tapped again, back doesn't call goBack but shows the exit toast
		// instead.
		main.tabViews.get(0).performClick();
		main.onBackPressed();
		assertEquals(1, shadowOf(webView(main, 0)).getGoBackInvocations());
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// The second press in a row finishes the activity.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
