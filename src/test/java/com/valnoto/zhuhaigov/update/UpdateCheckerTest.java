/*
 * Robolectric tests for UpdateChecker against answers written through the Portal rule. serve
 * writes the version answer for ZHAppWeb/getAppPackage.action and a 50000-byte package under
 * apk/new.apk in portal.data. packages tells the shadow PackageManager what the downloaded archive
 * holds and what the installed app is signed with. check runs a checker in a given mode, and
 * waitForToast polls for a given toast. The tests follow the paths to install, to refusal and to
 * each error toast.
 */
package com.valnoto.zhuhaigov.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;

import com.valnoto.zhuhaigov.Portal;
import com.valnoto.zhuhaigov.R;
import com.valnoto.zhuhaigov.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

	@Rule
	public Portal portal = new Portal();

	/**
	 * A plain Activity is built anew for each test, because JUnit creates a fresh test instance
	 * per test method.
	 */
	private Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * The download target whose content, deletion and install intent the tests check.
	 */
	private File apk = new File(Environment.getExternalStorageDirectory(), "zhuhaigov.apk");

	private void serve(String url, int versionCode, String mustUpdate) throws Exception {
		portal.put("ZHAppWeb/getAppPackage.action", "{\"ack_code\":\"SUCESS\",\"data\":{\"download_url\":\"" + url
				+ "\",\"versionCode\":" + versionCode + ",\"isMustUpdate\":\"" + mustUpdate + "\"}}");
		// Only the package file at apk/new.apk exists, so download urls with other names find
		// nothing.
		new File(portal.data, "apk").mkdirs();
		Files.write(new File(portal.data, "apk/new.apk").toPath(), new byte[50000]);
	}

	/** What the downloaded package holds and what the installed app is signed with. */
	private void packages(String archivePackage, String archiveSignature) {
		PackageInfo archive = new PackageInfo();
		archive.packageName = archivePackage;
		archive.signatures = new Signature[] { new Signature(archiveSignature) };
		// The archive info is tied to the download path, so the checker sees it once the file is
		// there; the installed app's signature is always "0a0b0c".
		shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.signatures = new Signature[] { new Signature("0a0b0c") };
	}

	private UpdateChecker check(int mode) {
		UpdateChecker checker = new UpdateChecker(activity, mode);
		checker.checkUpdate();
		return checker;
	}

	private void waitForToast(int text) {
		Portal.waitFor(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void newerVersionFoundAfterTheMenuDownloadsChecksAndInstalls() throws Exception {
		// versionCode 2 with isMustUpdate "0" is an optional update, so cancel is visible.
		// MainActivity runs the check itself on start.
		serve("http://app.portal.example/apk/new.apk", 2, "0");
		packages(activity.getPackageName(), "0a0b0c");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Portal.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_cancel).getVisibility());
		dialog.findViewById(R.id.btn_ok).performClick();
		Portal.waitFor(main::isFinishing);
		// After a full download the bar reads 100, an install intent for the apk is started and
		// the main activity finishes.
		assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.pb_progressbar)).getProgress());
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		assertEquals(50000, apk.length());
	}

	@Test
	public void packageOfAnotherSignerOrNameIsDeletedAndRefused() throws Exception {
		serve("http://app.portal.example/apk/new.apk", 2, "1");
		// Two refused archives: the right package name with signature "ffff", and another package
		// name with the right signature.
		for (String[] archive : new String[][] { { "com.valnoto.zhuhaigov", "ffff" }, { "com.other.app", "0a0b0c" } }) {
			packages(archive[0], archive[1]);
			UpdateChecker checker = check(0);
			Portal.waitFor(() -> checker.dialog != null && checker.dialog.isShowing());
			// isMustUpdate "1" hides both the cancel button and the middle divider.
			assertEquals(View.GONE, checker.dialog.findViewById(R.id.btn_cancel).getVisibility());
			assertEquals(View.GONE, checker.dialog.findViewById(R.id.view_middle).getVisibility());
			checker.dialog.findViewById(R.id.btn_ok).performClick();
			waitForToast(R.string.server_error);
			assertFalse(apk.exists());
			assertNull(shadowOf(activity).getNextStartedActivity());
			assertFalse(activity.isFinishing());
			// Resetting keeps the next round's waitForToast from being met by this round's toast.
			ShadowToast.reset();
		}
	}

	@Test
	public void answersThatCannotUpdateTakeTheirBranches() throws Exception {
		// A download url not ending in .apk gives server_error.
		serve("http://app.portal.example/apk/new.zip", 2, "0");
		check(0);
		waitForToast(R.string.server_error);

		serve("http://app.portal.example/apk/new.apk", 1, "0");
		// The reset comes first, so the toast count measures only the silent check.
		ShadowToast.reset();
		// Mode 1 stores updateInfo but shows no toast when there is nothing newer; mode 0 shows
		// app_is_newest for the same answer.
		UpdateChecker silent = check(1);
		Portal.waitFor(() -> silent.updateInfo != null);
		assertEquals(0, ShadowToast.shownToastCount());
		check(0);
		waitForToast(R.string.app_is_newest);

		// An empty body, a missing answer and an HTML body all end in check_network.
		portal.put("ZHAppWeb/getAppPackage.action", "");
		check(0);
		waitForToast(R.string.check_network);
		ShadowToast.reset();
		new File(portal.data, "ZHAppWeb/getAppPackage.action").delete();
		check(0);
		waitForToast(R.string.check_network);
		ShadowToast.reset();
		portal.put("ZHAppWeb/getAppPackage.action", "<html>error</html>");
		check(0);
		waitForToast(R.string.check_network);

		serve("ftp://app.portal.example/apk/new.apk", 2, "0");
		UpdateChecker checker = check(0);
		Portal.waitFor(() -> checker.dialog != null && checker.dialog.isShowing());
		ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		ShadowToast.reset();
		// With no active network, ok shows check_network and keeps the dialog open; once the
		// network is back, the ftp url gives url_error and closes the dialog.
		checker.dialog.findViewById(R.id.btn_ok).performClick();
		waitForToast(R.string.check_network);
		assertTrue(checker.dialog.isShowing());
		shadowOf(connectivity).setActiveNetworkInfo(network);
		checker.dialog.findViewById(R.id.btn_ok).performClick();
		waitForToast(R.string.url_error);
		assertFalse(checker.dialog.isShowing());
	}
}
