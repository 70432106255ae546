/*
 * Robolectric tests for the QR scan screen. startScan opens ErcodeScanActivity and calls
 * surfaceCreated by hand; the tests then expect CameraManager's camera to exist. frame builds an
 * NV21 preview frame, white apart from an optional QR code inside the framing rect, and the tests
 * push it through the shadow camera's preview callback. A code ends the activity with an escaped
 * result, while a blank frame only makes the activity register a fresh preview callback.
 */
package com.valnoto.zhuhaigov.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Vibrator;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valnoto.zhuhaigov.Portal;
import com.valnoto.zhuhaigov.R;
import com.valnoto.zhuhaigov.activity.ErcodeScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	private ErcodeScanActivity startScan() {
		// Every media source is given a 200 ms length and no preparation delay, so the activity's
		// sound player has media info to work with.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(200, 0));
		ErcodeScanActivity scan = Robolectric.buildActivity(ErcodeScanActivity.class).setup().get();
		SurfaceView preview = scan.findViewById(R.id.preview_view);
		scan.surfaceCreated(preview.getHolder());
		return scan;
	}

	/** A preview frame (NV21) showing text as a QR code inside the framing rect, or nothing. */
	private static byte[] frame(String text) throws Exception {
		android.hardware.Camera.Size size = CameraManager.get().camera.getParameters().getPreviewSize();
		// NV21 holds width*height luminance bytes plus half as many chroma bytes; for example,
		// 480x320 gives 153600 + 76800 = 230400. Filling with 255 makes the picture white.
		byte[] data = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(data, (byte) 255);
		Rect rect = CameraManager.get().getFramingRect();
		if (text != null) {
			// The code is encoded at the framing rect's size so that it fills the rect. Dark
			// modules set only luminance bytes to 0, at row rect.top+y and column rect.left+x.
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, rect.width(), rect.height());
			for (int y = 0; y < code.getHeight(); y++) {
				for (int x = 0; x < code.getWidth(); x++) {
					if (code.get(x, y)) {
						data[(rect.top + y) * size.width + rect.left + x] = 0;
					}
				}
			}
		}
		return data;
	}

	private static Object previewCallback() {
		// Reads the shadow camera's private previewCallback field; a new object there shows the
		// activity asked for another frame.
		return ReflectionHelpers.getField(shadowOf(CameraManager.get().camera), "previewCallback");
	}

	@Test
	public void previewFrameWithCodeReturnsItEscaped() throws Exception {
		ErcodeScanActivity scan = startScan();
		shadowOf(CameraManager.get().camera).invokePreviewCallback(frame("https://pay.example/?a=1+1&b=2%"));
		Portal.waitFor(scan::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
		// The text comes back as "qrcode=" plus its URL-encoded form, where every reserved
		// character is escaped, '+' becomes %2B and '%' becomes %25. The method extra is "post",
		// and the phone vibrates for 200 ms.
		assertEquals("qrcode=https%3A%2F%2Fpay.example%2F%3Fa%3D1%2B1%26b%3D2%25", shadowOf(scan).getResultIntent().getStringExtra("data"));
		assertEquals("post", shadowOf(scan).getResultIntent().getStringExtra("method"));
		assertEquals(200L, shadowOf(scan.getSystemService(Vibrator.class)).getMilliseconds());
	}

	@Test
	public void frameWithoutCodeAsksForTheNextFrame() throws Exception {
		ErcodeScanActivity scan = startScan();
		Object first = previewCallback();
		shadowOf(CameraManager.get().camera).invokePreviewCallback(frame(null));
		Portal.waitFor(() -> previewCallback() != first);
		assertFalse(scan.isFinishing());
	}

	@Test
	public void backFinishesWithoutAResult() {
		ErcodeScanActivity scan = startScan();
		scan.findViewById(R.id.ll_title_back).performClick();
		assertTrue(scan.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
	}
}
