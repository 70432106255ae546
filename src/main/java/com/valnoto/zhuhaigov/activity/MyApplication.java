/*
 * Keeps a static reference to the running application, set in onCreate. It owns the shared map
 * manager, which it initializes at startup along with push messaging. XYCoodService may destroy
 * and null that manager, and its startLocation creates a new one when the field is null.
 */
package com.valnoto.zhuhaigov.activity;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.BMapManager;

public class MyApplication extends Application {

	private static MyApplication mInstance = null;
	public boolean permissionOk = true;
	public BMapManager mapManager = null;
	
	public static MyApplication getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		// 定位时初始化
		initBaiduMap(this);
		//极光推送
		JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
	}

	public void initBaiduMap(Context context) {
		if (mapManager == null) {
			mapManager = new BMapManager(context);
		}
		if (!mapManager.init(new MapGeneralListener())) {
			Toast.makeText(MyApplication.getInstance().getApplicationContext(), "BMapManager  初始化错误!", Toast.LENGTH_LONG).show();
		}
	}
	
}
