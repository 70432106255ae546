/*
 * Turns each fix from the location client into a local broadcast on the service's action. Latitude
 * goes under the X extra and longitude under the Y extra, both as strings. Null fixes are dropped,
 * and POI results are ignored.
 */
package com.valnoto.zhuhaigov.activity;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

public class LocationBroadcaster implements BDLocationListener {

	final XYCoodService service;
	
	public LocationBroadcaster(XYCoodService locationService){
		service = locationService;
	}
	
	@Override
	public void onReceiveLocation(BDLocation location) {
		 if (location != null) {
		        Intent intent = new Intent(XYCoodService.ACTION_LOCATION);
		            intent.putExtra(XYCoodService.EXTRA_X_COORD, String.valueOf(location.getLatitude()));
		            intent.putExtra(XYCoodService.EXTRA_Y_COORD, String.valueOf(location.getLongitude()));
		        // Local broadcasts stay inside this app's process, where SharkActivity listens for
		        // them.
		        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
		      }
	}

	@Override
	public void onReceivePoi(BDLocation location) {
		
	}
}
