/*
 * Downloads the file named by the starting intent through the system DownloadManager into the
 * public Downloads folder, and opens it with a view intent when that download completes
 * successfully. Each onStartCommand replaces the completion receiver and reads the apkUrl and
 * downloadName extras. A repeated URL only shows a toast, while a new one deletes any old file of
 * the same name and enqueues a request. The receiver checks the finished download's status against
 * the shared fileNames map and mimeType field, then stops the service.
 */
package com.valnoto.zhuhaigov.activity;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;

@SuppressLint("InlinedApi")
public class DownloadService extends Service {

	private long downloadId;

	/**
	 * Maps each enqueued download id to its file name; the receiver acts only on ids found here
	 * and removes an entry once it opens the file.
	 */
	HashMap<Long, String> fileNames = new HashMap<Long, String>();

	/**
	 * MIME type of the most recently started download, reused for the view intent when a download
	 * completes.
	 */
	String mimeType;

	private String downloadName;

	/**
	 * Last URL started; an incoming URL equal to it is not downloaded again.
	 */
	private String apkUrl = "";

	private BroadcastReceiver receiver;

	DownloadManager downloadManager;
	
	
	/**
	 * 开始下载
	 */
	private void startDownload() {
		downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse(apkUrl));
		// The extension is the text after the last dot; a name with no dot gives lastIndexOf -1,
		// so the whole name is used as the extension.
		String type = getFileName().substring(getFileName().lastIndexOf(".") + 1);
		Log.e("DownloadService", "" + type);
		mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type);
		Log.e("mimeString=", "" + mimeType);
		request.setTitle(getFileName());
		request.setMimeType(mimeType);

		request.setDestinationInExternalPublicDir(
				Environment.DIRECTORY_DOWNLOADS, getFileName());
		// enqueue returns the id that the completion broadcast later carries as EXTRA_DOWNLOAD_ID.
		downloadId = downloadManager.enqueue(request);
		fileNames.put(downloadId, getFileName());
	}

	/** 获得文件名称 */
	private String getFileName() {
		String fileName = "";
		try {
			// With no downloadName, the name is the URL's last path segment, URL-decoded: for
			// .../files/app%20v2.apk that gives app v2.apk. The result is cached in downloadName,
			// so later calls reuse it until the next start reads the extra again; a decoding
			// failure yields an empty name.
			fileName = URLDecoder.decode(TextUtils.isEmpty(downloadName) ? apkUrl.substring(
					apkUrl.lastIndexOf("/") + 1, apkUrl.length()) : downloadName, "UTF-8");
			downloadName = fileName;
		} catch (Exception e) {
			fileName = "";
		}
		return fileName;
	}
	
	/**
	 * 删除上次的下载文件
	 */
	private void deleteOldFile() {
		try {
			File localFile = new File(Environment
					.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_DOWNLOADS).toString()
					+ "/" + getFileName());
			if (localFile.exists()) {
				Log.i("down", "----delete file");
				localFile.delete();
			} else {
				Log.i("down", "----no file");
			}

		} catch (Exception e) {
			Log.e("DownloadService", "" + e.toString());
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// 注册下载完毕广播接收者(替换上次启动时注册的)
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				long receiverDownloadId = intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				DownloadManager.Query query = new DownloadManager.Query().setFilterById(receiverDownloadId);
				Cursor c = downloadManager.query(query);

				// Starts as failed so a cursor with no rows counts as a failed download; with
				// several rows the last row's status wins.
				int status = DownloadManager.STATUS_FAILED;
				while (c.moveToNext()) {
					status = c.getInt(c
							.getColumnIndex(DownloadManager.COLUMN_STATUS));
					if (status == DownloadManager.STATUS_FAILED) {
						int reason = c
								.getInt(c
										.getColumnIndex(DownloadManager.COLUMN_REASON));
						Log.e("DownloadService", "FAILED REASON=" + reason);
					}
				}
				c.close();
				if (fileNames.containsKey(receiverDownloadId)
						&& status == DownloadManager.STATUS_SUCCESSFUL) {
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					install.setDataAndType(Uri.fromFile(new File(Environment
							.getExternalStorageDirectory()
							+ "/download/"
							+ fileNames.get(receiverDownloadId))), mimeType);
					startActivity(install);
					fileNames.remove(receiverDownloadId);
				} else if (fileNames.containsKey(receiverDownloadId)
						&& status != DownloadManager.STATUS_SUCCESSFUL) {
					Toast.makeText(context, "", Toast.LENGTH_SHORT)
							.show();
				}
				// Runs for every completion broadcast received, whether or not its id is in
				// fileNames.
				stopSelf();
			}
		};
		registerReceiver(receiver,
				new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		// A null intent, which the system passes when it restarts a sticky service, stops the
		// service; the receiver just registered is removed in onDestroy.
		if (intent == null) {
			stopSelf();
		} else {
			String url = intent.getStringExtra("apkUrl");
			downloadName = intent.getStringExtra("downloadName");
			if (url == null || "".equals(url)) {
				stopSelf();
				return START_STICKY;
			}
			if (url.equals(apkUrl)) {
				Toast.makeText(this, getFileName() + "", Toast.LENGTH_SHORT)
						.show();
			} else {
				apkUrl = url;
				deleteOldFile();
				startDownload();
			}
		}
		return START_STICKY;
	}

}
