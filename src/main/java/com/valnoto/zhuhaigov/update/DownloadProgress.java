/*
 * Callback bound to one Downloader. Each written chunk is reported by its byte count, and -1 marks
 * a completed download.
 */
package com.valnoto.zhuhaigov.update;

/**
 * Told by a Downloader of each chunk it writes (its byte count) and, with -1, of the end.
 */
public abstract class DownloadProgress {

	/** The download this progress belongs to. */
	protected final Downloader downloader;

	public DownloadProgress(Downloader downloader) {
		this.downloader = downloader;
	}

	public abstract void onProgress(int bytes);
}
