/*
 * Runs the scan loop between the main looper and a private decode thread. The constructor starts
 * the preview and requests a frame and a focus. Each frame goes to the decode thread as DECODE,
 * where zxing tries to read a code from the framing rect. A miss comes back as DECODE_FAILED and
 * leads to a request for the next frame. A hit comes back as DECODE_SUCCEEDED, stops the loop and
 * is passed to the activity. quit() ends the loop.
 */
package com.valnoto.zhuhaigov.update;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.valnoto.zhuhaigov.activity.ErcodeScanActivity;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Vector;

/**
 * Drives a scan: starts the preview, has each preview frame decoded with zxing on its own thread,
 * asks for the next frame while a frame holds no code, and hands a decoded code to the activity.
 */
public final class ScanHandler extends Handler {

	/**
	 * DECODE is handled on the decode thread; the other three come back to this handler on the
	 * main looper.
	 */
	static final int DECODE = 1;
	static final int DECODE_SUCCEEDED = 2;
	static final int DECODE_FAILED = 3;
	static final int AUTO_FOCUS = 4;

	private final ErcodeScanActivity activity;
	private final HandlerThread decodeThread;
	private final Handler decodeHandler;
	private boolean running;

	public ScanHandler(ErcodeScanActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
		super(Looper.getMainLooper());
		this.activity = activity;
		final MultiFormatReader reader = new MultiFormatReader();
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// When no formats are given, only QR codes are looked for.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats == null || decodeFormats.isEmpty()
				? EnumSet.of(BarcodeFormat.QR_CODE) : decodeFormats);
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		// Points found while decoding are sent to the activity's viewfinder view through a
		// ResultPointForwarder.
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ResultPointForwarder(activity.getViewfinderView()));
		reader.setHints(hints);

		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		// One reader serves every frame on this thread. It is reset after each frame, so state
		// from one frame never carries into the next.
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != DECODE) {
					return;
				}
				Result result = null;
				try {
					BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
							CameraManager.get().buildLuminanceSource((byte[]) msg.obj, msg.arg1, msg.arg2)));
					result = reader.decodeWithState(bitmap);
				} catch (ReaderException | RuntimeException e) {
					// no code in this frame: result stays null
				} finally {
					reader.reset();
				}
				if (result != null) {
					ScanHandler.this.obtainMessage(DECODE_SUCCEEDED, result).sendToTarget();
				} else {
					ScanHandler.this.sendEmptyMessage(DECODE_FAILED);
				}
			}
		};

		// running is set before the first request so the replies aren't dropped. The preview must
		// start first because CameraManager ignores frame and focus requests while it is not
		// previewing.
		running = true;
		CameraManager.get().startPreview();
		restartPreviewAndDecode();
	}

	private void restartPreviewAndDecode() {
		CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
		CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
		activity.refreshViewfinder();
	}

	@Override
	public void handleMessage(Message message) {
		if (!running) {
			return;
		}
		switch (message.what) {
		case AUTO_FOCUS:
			// Each focus reply asks for the next focus, which keeps a cycle of about 1.5 s while
			// scanning.
			CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
			break;
		case DECODE_SUCCEEDED:
			// Cleared before the call so that messages still queued or arriving later are dropped
			// and the activity gets only one result.
			running = false;
			activity.handleDecode((Result) message.obj, null);
			break;
		case DECODE_FAILED:
			// A frame without a code asks for the next one, so at most one frame is being decoded
			// at a time.
			CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
			break;
		}
	}

	/** Stops the preview and the decode thread; later messages are dropped. */
	public void quit() {
		running = false;
		CameraManager.get().stopPreview();
		// Quitting the thread drops any DECODE still queued there. The removals below drop replies
		// already posted to this handler.
		decodeThread.quit();
		removeMessages(DECODE_SUCCEEDED);
		removeMessages(DECODE_FAILED);
		removeMessages(AUTO_FOCUS);
	}
}
