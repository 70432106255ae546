/*
 * Downloads a url into a file at the root of external storage. getContentLength asks the server
 * for the file size with a HEAD request. download streams the body in 8 KB chunks, passing each
 * chunk's size to the DownloadProgress and then -1 at the end. close() sets a flag that download
 * checks between chunks, so it is meant to be called from another thread.
 */
package com.valnoto.zhuhaigov.update;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one url into the external storage folder, reporting each chunk to a
 * DownloadProgress and -1 once the whole file is written. close() stops it.
 */
public class Downloader {

	private final String url;
	/**
	 * Volatile so that a close() from another thread is seen by the loop in download().
	 */
	private volatile boolean closed = false;

	public Downloader(String url) {
		this.url = url;
	}

	/** The size the server gives for the file, or -1 when it gives none or can't be reached. */
	public int getContentLength() {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				// HEAD asks only for headers, so the size is read without the body.
				// getContentLength itself gives -1 when the server sends no length.
				connection.setRequestMethod("HEAD");
				return connection.getContentLength();
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			Log.e("Downloader", String.valueOf(e));
			return -1;
		}
	}

	/** Writes the file under fileName in the external storage folder. */
	public void download(String fileName, DownloadProgress progress) {
		File file = new File(Environment.getExternalStorageDirectory(), fileName);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				// The flag is checked before every read, so after close() no further chunk is
				// read. The loop also ends when read returns 0 or -1.
				for (int n; !closed && (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
					progress.onProgress(n);
				}
			} finally {
				connection.disconnect();
			}
			// A closed download leaves a partial file and never reports -1. An IOException is only
			// logged, so -1 is withheld then too.
			if (!closed) {
				progress.onProgress(-1);
			}
		} catch (IOException e) {
			Log.e("Downloader", String.valueOf(e));
		}
	}

	public void close() {
		closed = true;
	}
}
