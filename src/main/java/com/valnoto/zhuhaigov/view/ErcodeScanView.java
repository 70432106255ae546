/*
 * Draws the viewfinder layer over the camera preview. The region outside CameraManager's framing
 * rect is dimmed, the rect gets a green outline, and yellow dots mark the possible result points
 * reported so far. drawViewfinder clears the points for a new frame and addPossibleResultPoint
 * appends one. Both request a redraw through postInvalidate.
 */
package com.valnoto.zhuhaigov.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.valnoto.zhuhaigov.update.CameraManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the viewfinder over the camera preview: the dimmed outside, the frame, and the possible
 * result points that the decoder reports.
 */
public class ErcodeScanView extends View {

	private static final int MAX_POINTS = 20;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Every access locks this list, and redraws go through postInvalidate, so points can be added
	 * from any thread while onDraw reads them.
	 */
	private final List<ResultPoint> possibleResultPoints = new ArrayList<ResultPoint>();

	public ErcodeScanView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Clears the points of the last frame and draws the viewfinder anew. */
	public void drawViewfinder() {
		synchronized (possibleResultPoints) {
			possibleResultPoints.clear();
		}
		postInvalidate();
	}

	public void addPossibleResultPoint(ResultPoint point) {
		synchronized (possibleResultPoints) {
			possibleResultPoints.add(point);
			// Only the newest 20 points are kept; the oldest is dropped first.
			if (possibleResultPoints.size() > MAX_POINTS) {
				possibleResultPoints.remove(0);
			}
		}
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		CameraManager cameraManager = CameraManager.get();
		Rect frame = cameraManager == null ? null : cameraManager.getFramingRect();
		// Nothing is drawn until CameraManager exists and has a framing rect, which needs an
		// opened camera.
		if (frame == null) {
			return;
		}
		int width = getWidth();
		int height = getHeight();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x60000000);
		// Four bands cover everything outside the frame: full width above and below it, plus the
		// strips to its left and right. Color 0x60000000 is a translucent black.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		paint.setColor(Color.GREEN);
		canvas.drawRect(frame, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.YELLOW);
		synchronized (possibleResultPoints) {
			for (ResultPoint point : possibleResultPoints) {
				// Points are offset by the frame's corner because they are positions within the
				// framing rect that the luminance source is cropped to.
				canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 6, paint);
			}
		}
	}
}
