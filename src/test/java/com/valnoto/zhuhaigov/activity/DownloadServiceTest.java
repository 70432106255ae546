/*
 * Checks DownloadService with Robolectric's DownloadManager shadow. It covers a download-marked
 * link tapped in a page and a download offered by the page's DownloadListener. A completed
 * download opens a viewer, a failed one shows a toast, an empty url stops the service, and a
 * second start doesn't register a second completion receiver. Each download is ended by setting
 * the shadow request's status and sending the completion broadcast.
 */
package com.valnoto.zhuhaigov.activity;

import static com.valnoto.zhuhaigov.activity.MainActivityTest.clickLink;
import static com.valnoto.zhuhaigov.activity.MainActivityTest.startMain;
import static com.valnoto.zhuhaigov.activity.MainActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;

import com.valnoto.zhuhaigov.Portal;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	@Rule
	public Portal portal = new Portal();

	/**
	 * Creates the service and delivers the intent once, with flags 0 and start id 1.
	 */
	private static DownloadService start(Intent intent) {
		ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class, intent);
		return controller.create().startCommand(0, 1).get();
	}

	/** The request that the service queued. */
	private static ShadowDownloadManager.ShadowRequest request(DownloadService service) {
		// Looks up the first queued download id in the service's fileNames, then its request in
		// the shadow DownloadManager.
		return shadowOf(shadowOf(service.downloadManager).getRequest(service.fileNames.keySet().iterator().next()));
	}

	private static void complete(DownloadService service, int status) {
		// Both the request and the broadcast use that same first id.
		long id = service.fileNames.keySet().iterator().next();
		request(service).setStatus(status);
		service.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// The service is expected to stop itself once it has handled the broadcast.
		Portal.waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void downloadLinkQueuesTheFileAndOpensItWhenComplete() {
		MainActivity main = startMain();
		// The zhfunction=download parameter marks the link as a download, so MainActivity starts
		// the service instead of loading the page. The url's percent-encoded file name is expected
		// back decoded as the request title.
		clickLink(main, 0, "http://app.example/files/%E5%8A%9E%E4%BA%8B%E6%8C%87%E5%8D%97.pdf?zhfunction=download");
		DownloadService service = start(shadowOf(main).getNextStartedService());
		assertEquals("办事指南.pdf", request(service).getTitle());

		complete(service, DownloadManager.STATUS_SUCCESSFUL);
		Intent view = shadowOf((Application) service.getApplicationContext()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// A successful download opens an ACTION_VIEW on the file under a download folder.
		assertTrue(view.getData().getPath().endsWith("/download/办事指南.pdf"));

		// A second start command reuses the receiver: exactly one is registered for the completion
		// broadcast.
		service.onStartCommand(new Intent().putExtra("apkUrl", "http://app.example/files/b.pdf"), 0, 2);
		assertEquals(1, shadowOf(service.getApplication())
				.getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).size());
	}

	@Test
	public void pageDownloadsFailedDownloadsAndEmptyUrls() {
		MainActivity main = startMain();
		// Offers a file through the page's DownloadListener with a percent-encoded
		// Content-Disposition file name.
		shadowOf(webView(main, 0)).getDownloadListener().onDownloadStart(
				"http://app.example/files/form.doc?zhfunction=download&zhkey=vendor.example", "agent",
				"attachment; filename=%E8%A1%A8.doc", "application/msword", 10);
		Intent intent = shadowOf(main).getNextStartedService();
		// The query string, including the zh parameters, is dropped from the url handed to the
		// service.
		assertEquals("http://app.example/files/form.doc", intent.getStringExtra("apkUrl"));
		DownloadService service = start(intent);
		// Here the title comes from the Content-Disposition file name, decoded.
		assertEquals("表.doc", request(service).getTitle());

		// A failed download shows one toast and opens nothing.
		complete(service, DownloadManager.STATUS_FAILED);
		assertEquals(1, ShadowToast.shownToastCount());
		assertNull(shadowOf((Application) service.getApplicationContext()).getNextStartedActivity());

		// An empty url makes the service stop itself right after the start command.
		assertTrue(shadowOf(start(new Intent().putExtra("apkUrl", ""))).isStoppedBySelf());
	}
}
