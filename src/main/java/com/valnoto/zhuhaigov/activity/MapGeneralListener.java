/*
 * Reports map SDK status. Network-state code 2 or 3 shows a long toast through the application
 * context, and other codes are ignored. The permission check result is stored in the application's
 * permissionOk flag.
 */
package com.valnoto.zhuhaigov.activity;

import android.widget.Toast;

import com.baidu.mapapi.MKGeneralListener;

public class MapGeneralListener implements MKGeneralListener {

	@Override
	public void onGetNetworkState(int iError) {
		if (iError == 2) {
			Toast.makeText(MyApplication.getInstance().getApplicationContext(), "您的网络出错啦！", Toast.LENGTH_LONG).show();
		}
		else if (iError == 3) {
			Toast.makeText(MyApplication.getInstance().getApplicationContext(), "输入正确的检索条件！", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onGetPermissionState(int iError) {
		// 非零值表示key验证未通过
				if (iError != 0) {
					MyApplication.getInstance().permissionOk = false;
				}else {
					MyApplication.getInstance().permissionOk = true;
				}
	}

}
