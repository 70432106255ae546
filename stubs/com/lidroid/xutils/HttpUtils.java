/*
 * Stand-in for xUtils 2's HttpUtils, which no registry serves. Only the members the app calls:
 * send() makes a real request with HttpURLConnection on a background thread, calls onStart on
 * the caller's thread and onSuccess or onFailure on the main looper.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtils {

	static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "xutils-http");
		thread.setDaemon(true);
		return thread;
	});

	static final Handler MAIN = new Handler(Looper.getMainLooper());

	/**
	 * Ignores params, unlike xUtils, whose send() puts the RequestParams into the request; this
	 * stub never calls onLoading either, while xUtils reports progress through it.
	 */
	public void send(final HttpMethod method, final String url, RequestParams params,
			final RequestCallBack<String> callBack) {
		callBack.onStart();
		EXECUTOR.execute(() -> {
			try {
				final String text = new String(fetch(method.name(), url), StandardCharsets.UTF_8);
				MAIN.post(() -> callBack.onSuccess(new ResponseInfo<String>(text)));
			} catch (final HttpException e) {
				MAIN.post(() -> callBack.onFailure(e, e.getMessage()));
			}
		});
	}

	/** The body of a successful answer; any other answer or an I/O error throws. */
	static byte[] fetch(String method, String url) throws HttpException {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				connection.setRequestMethod(method);
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				int code = connection.getResponseCode();
				if (code >= 300) {
					throw new HttpException(code, connection.getResponseMessage());
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try (InputStream in = connection.getInputStream()) {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
					}
				}
				return out.toByteArray();
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			throw new HttpException(0, String.valueOf(e));
		}
	}
}
