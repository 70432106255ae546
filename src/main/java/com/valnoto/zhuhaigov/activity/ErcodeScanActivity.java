/*
 * Shows a camera preview, decodes a QR code through a ScanHandler and returns the decoded text to
 * the calling activity as a result intent. onCreate sets up CameraManager, the views and an
 * InactivityTimer. Each onResume opens the camera at once if the preview surface already exists,
 * or waits for surfaceCreated; onPause quits the handler and closes the camera. When a code is
 * decoded, handleDecode beeps and vibrates if allowed, percent-encodes the text into a qrcode=
 * post body and finishes.
 */
package com.valnoto.zhuhaigov.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.valnoto.zhuhaigov.R;
import com.valnoto.zhuhaigov.update.CameraManager;
import com.valnoto.zhuhaigov.update.InactivityTimer;
import com.valnoto.zhuhaigov.update.ScanHandler;
import com.valnoto.zhuhaigov.view.ErcodeScanView;

import java.io.IOException;
import java.util.Vector;

/**
 * 二维码扫描界面
 * 
 */
public class ErcodeScanActivity extends Activity implements SurfaceHolder.Callback {

	private ScanHandler scanHandler;
	private ErcodeScanView viewfinderView;
	/**
	 * True while the preview surface exists; it lets onResume open the camera directly and keeps
	 * surfaceCreated from opening it a second time.
	 */
	private boolean hasSurface;
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	private boolean vibrate;
	private SurfaceView previewView;
	private LinearLayout backLayout;
	private TextView titleView;
	private String scanResult = "";
	private Context activity;

	private int screenWidth;

	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			// If opening the camera fails, the method returns without creating a handler, so
			// getHandler keeps returning null.
			CameraManager.get().open(surfaceHolder);
		} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			return;
		}
		// The handler is created once and kept until onPause or releaseScanner quits it.
		if (scanHandler == null) {
			scanHandler = new ScanHandler(this, decodeFormats, characterSet);
		}
	}

	private void initViews() {
		viewfinderView = (ErcodeScanView) findViewById(R.id.viewfinder_view);
		previewView = (SurfaceView) findViewById(R.id.preview_view);
		backLayout = (LinearLayout) findViewById(R.id.ll_title_back);
		titleView = (TextView) findViewById(R.id.tv_title);
		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ErcodeScanActivity.this.finish();
			}
		});
		titleView.setText("");

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
	}

	private void setupScanner() {
		SurfaceHolder surfaceHolder = previewView.getHolder();
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			// This surface type is required for camera preview on older Android versions and is
			// ignored on newer ones.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		// These fields are only ever assigned null, so every ScanHandler built in initCamera
		// receives null formats and a null character set.
		decodeFormats = null;
		characterSet = null;

		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Silent and vibrate ringer modes turn the beep off; vibration stays on either way.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;
	}

	private void releaseScanner() {
		if (scanHandler != null) {
			scanHandler.quit();
			scanHandler = null;
		}
		CameraManager.get().close();
	}

	private void initBeepSound() {
		// The player is built once; if loading or preparing the beep fails it is set to null, and
		// scans then run without sound.
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(completionListener);
			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(0.1f, 0.1f);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinds after each play so the next start plays the beep from the beginning.
			mediaPlayer.seekTo(0);
		}
	};

	private void playBeepAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(200L);
		}
	}

	public ErcodeScanView getViewfinderView() {
		return viewfinderView;
	}

	public void handleDecode(Result rawResult, Bitmap barcode) {
		inactivityTimer.onActivity();

		playBeepAndVibrate();
		// Percent-encoding keeps spaces, & and = in the scanned text from splitting the qrcode=
		// field; for example a b&c becomes a%20b%26c.
		scanResult = Uri.encode(rawResult.getText());
		Intent i = new Intent();
		i.putExtra("url", "");
		i.putExtra("method", "post");
		i.putExtra("data", "qrcode=" + scanResult);
		setResult(RESULT_OK, i);
		finish();
	}

	public Handler getHandler() {
		return scanHandler;
	}

	public void refreshViewfinder() {
		viewfinderView.drawViewfinder();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_news_code_scan);
		activity = this;
		CameraManager.init(getApplication());

		initViews();
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
	}
	
	@Override
	public void onDestroy() {
		inactivityTimer.shutdown();
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();		
		
		// Runs after super.onDestroy and repeats the onPause cleanup, closing the camera and
		// quitting the handler if it is still present.
		releaseScanner();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (scanHandler != null) {
			scanHandler.quit();
			scanHandler = null;
		}
		CameraManager.get().close();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setupScanner();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
}
