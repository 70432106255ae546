/*
 * Plain stand-in for the map SDK's BMapManager. The map key can't be verified here, so init()
 * reports it as refused through onGetPermissionState on the main looper.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BMapManager {

	/** The code that onGetPermissionState gets for a key that was not verified. */
	public static final int PERMISSION_REFUSED = 300;

	public BMapManager(Context context) {
	}

	public boolean init(final MKGeneralListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onGetPermissionState(PERMISSION_REFUSED));
		return true;
	}

	public void destroy() {
	}
}
