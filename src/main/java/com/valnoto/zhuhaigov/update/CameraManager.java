/*
 * Keeps the one camera used by the scanner behind a static instance that init creates and get
 * returns. open must come before startPreview. Frame and focus requests are ignored unless the
 * camera is open and previewing. Frames come one per request through a one-shot callback and reach
 * a handler as messages. getFramingRect and buildLuminanceSource share the cached square that the
 * decoder crops each frame to.
 */
package com.valnoto.zhuhaigov.update;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * The one camera of the scanner: opens it on a preview surface, hands one preview frame at a time
 * to a handler, keeps it focusing, and gives the framing rect in which codes are decoded.
 */
public final class CameraManager {

	private static CameraManager cameraManager;

	private final Context context;
	Camera camera;
	private Point previewSize;
	private Rect framingRect;
	private boolean previewing;

	/**
	 * Creates the shared instance once, and later calls keep the first context. get() returns null
	 * until this has run.
	 */
	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager(context);
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	private CameraManager(Context context) {
		this.context = context;
	}

	/**
	 * Does nothing while a camera is already held. Resetting framingRect makes getFramingRect
	 * recompute it for this preview size.
	 */
	public void open(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("no camera");
			}
			camera.setPreviewDisplay(holder);
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewSize = new Point(size.width, size.height);
			framingRect = null;
		}
	}

	public void close() {
		if (camera != null) {
			stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			// Clearing the one-shot callback first keeps an already requested frame from being
			// delivered after the preview stops.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	/** Sends the next preview frame to the handler as message what, with the frame's size. */
	public void requestPreviewFrame(final Handler handler, final int what) {
		// Each request yields at most one frame, so the receiver has to ask again for every next
		// frame. The message carries the width in arg1, the height in arg2 and the bytes in obj.
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					handler.obtainMessage(what, previewSize.x, previewSize.y, data).sendToTarget();
				}
			});
		}
	}

	/** Focuses once and sends message what to the handler when done. */
	public void requestAutoFocus(final Handler handler, final int what) {
		if (camera != null && previewing) {
			camera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					// The reply is held back 1.5 s and carries success as a Boolean in obj. A
					// handler that requests focus again on each reply therefore refocuses about
					// every 1.5 s.
					handler.sendMessageDelayed(handler.obtainMessage(what, success), 1500L);
				}
			});
		}
	}

	/** The square in the middle of the preview, in preview pixels, where codes are looked for. */
	public Rect getFramingRect() {
		// Stays null until open has set previewSize. Example: a 1280x720 preview gives side
		// 720*3/4 = 540, which a 1080 px wide display leaves unchanged; left = (1280-540)/2 = 370
		// and top = (720-540)/2 = 90, so the rect is (370, 90, 910, 630). The side is capped at
		// the display width, and that cap is at least 1.
		if (framingRect == null && previewSize != null) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			int side = Math.min(previewSize.x, previewSize.y) * 3 / 4;
			side = Math.min(side, Math.max(metrics.widthPixels, 1));
			int left = (previewSize.x - side) / 2;
			int top = (previewSize.y - side) / 2;
			framingRect = new Rect(left, top, left + side, top + side);
		}
		return framingRect;
	}

	/** The luminance of the framing rect in a preview frame of the given size. */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		Rect rect = getFramingRect();
		// Crops the frame to the framing rect. The last argument asks for no horizontal mirroring.
		return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
				rect.width(), rect.height(), false);
	}
}
