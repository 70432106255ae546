/*
 * Stand-in for xUtils 2's BitmapUtils, which no registry serves. display() shows the config's
 * loading drawable, fetches the image on a background thread, decodes it within the config's
 * maximum size and hands it to the callback on the main looper; a failed fetch or decode hands
 * over the config's failed drawable. Decoded images stay in a memory cache until clearCache().
 */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.core.BitmapSize;

public class BitmapUtils {

	private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(64);

	/**
	 * Ignores the context, which xUtils uses to find a folder for its disk cache; this stub keeps
	 * images in memory only.
	 */
	public BitmapUtils(Context context) {
	}

	public void clearCache() {
		memoryCache.evictAll();
	}

	public <T extends View> void display(final T container, final String uri,
			final BitmapDisplayConfig config, final BitmapLoadCallBack<T> callBack) {
		Bitmap cached = uri == null ? null : memoryCache.get(uri);
		if (cached != null) {
			callBack.onLoadCompleted(container, uri, cached, config);
			return;
		}
		if (container instanceof ImageView && config.getLoadingDrawable() != null) {
			((ImageView) container).setImageDrawable(config.getLoadingDrawable());
		}
		HttpUtils.EXECUTOR.execute(() -> {
			Bitmap bitmap;
			try {
				bitmap = decode(HttpUtils.fetch("GET", uri), config);
			} catch (Exception e) {
				bitmap = null;
			}
			final Bitmap loaded = bitmap;
			HttpUtils.MAIN.post(() -> {
				if (loaded == null) {
					callBack.onLoadFailed(container, uri, config.getLoadFailedDrawable());
				} else {
					memoryCache.put(uri, loaded);
					callBack.onLoadCompleted(container, uri, loaded, config);
				}
			});
		});
	}

	private static Bitmap decode(byte[] data, BitmapDisplayConfig config) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		BitmapSize max = config.getBitmapMaxSize();
		int sample = 1;
		while (max != null && max.getWidth() > 0 && max.getHeight() > 0
				&& (options.outWidth / (sample * 2) >= max.getWidth()
						|| options.outHeight / (sample * 2) >= max.getHeight())) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		options.inPreferredConfig = config.getBitmapConfig();
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
