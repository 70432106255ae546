/*
 * Background service that runs the location client while it exists and publishes each fix through
 * LocationBroadcaster. onCreate starts location, first creating the shared map manager on the
 * application if it is null. onDestroy stops the client, then destroys and clears that manager. It
 * offers no binding, so callers use startService and stopService.
 */
package com.valnoto.zhuhaigov.activity;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;

public class XYCoodService extends Service{

	public static String ACTION_LOCATION = "xxxxxx_gps_xxxxxxx";
	public static String EXTRA_X_COORD = "xCood";
	public static String EXTRA_Y_COORD = "yCood";
	public LocationBroadcaster locationListener = new LocationBroadcaster(this);
	private LocationClient locationClient;
	
	private void startLocation() {
		MyApplication application = (MyApplication)getApplication();
		if (application.mapManager == null) {
			application.mapManager = new BMapManager(getApplicationContext());
			application.mapManager.init(new MapGeneralListener());
		}
		
		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(locationListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);//打开gps
		option.setCoorType("bd09ll");  //   设置坐标类型为bd09ll
		//   设置定位结果更新间隔
		option.setScanSpan(1000);
		locationClient.setLocOption(option);
		locationClient.start();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate(); 
		startLocation();
	}

	@Override
	public void onDestroy() {
		if (locationClient != null) {  
			locationClient.stop();  
		}  
		MyApplication application = (MyApplication)getApplication();
		if (application.mapManager != null) {
			// Clearing the field lets the next startLocation build a new manager.
			application.mapManager.destroy();
			application.mapManager = null;
		}
		
		super.onDestroy();
	}
}
