/*
 * Each shake starts the location service through the activity's intent; repeated shakes while it
 * runs reach the existing service instead of creating another.
 */
package com.valnoto.zhuhaigov.activity;

import android.util.Log;

import com.valnoto.zhuhaigov.update.ShakeListener;

class LocateOnShakeListener implements ShakeListener {

	final SharkActivity activity;
	
    LocateOnShakeListener(SharkActivity sharkActivity){
    	activity = sharkActivity;
    }

	@Override
	public void onShake() {
		// 摇一摇的时候开启服务定位
		Log.i("shake", "---------------摇啊摇");
		activity.startService(activity.serviceIntent);	
	}
}
