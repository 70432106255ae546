/*
 * Builds a single BitmapUtils on the first call and returns that same one afterwards. The method
 * is synchronized so concurrent first calls build only one. It is built on the application
 * context, so it holds no activity.
 */
package com.valnoto.zhuhaigov.update;

import android.content.Context;

import com.lidroid.xutils.BitmapUtils;

/**
 * One BitmapUtils for the whole app, so the tab icons share its cache.
 */
public class BitmapUtilsFactory {

	private static BitmapUtils bitmapUtils;

	public static synchronized BitmapUtils getBitmapUtils(Context context) {
		if (bitmapUtils == null) {
			bitmapUtils = new BitmapUtils(context.getApplicationContext());
		}
		return bitmapUtils;
	}
}
