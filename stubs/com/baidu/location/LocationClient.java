/*
 * Plain stand-in for the location SDK's LocationClient. Once started, it reads Android's
 * LocationManager every scan span and hands the newest known position, as a BDLocation, to the
 * registered listeners on the main looper, until stop().
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final LocationManager locationManager;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();

	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			Location location = newestLocation();
			if (location != null) {
				// coorType is ignored and Android's coordinates pass through unconverted; the real
				// SDK converts to the requested type.
				BDLocation position = new BDLocation(location.getLatitude(), location.getLongitude());
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(position);
				}
			}
			handler.postDelayed(this, Math.max(option.scanSpan, 1000));
		}
	};

	public LocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		handler.removeCallbacks(scan);
		// Spans under 1000 ms are raised to 1000 ms and repeat, whereas the real client locates
		// only once for them.
		handler.postDelayed(scan, Math.max(option.scanSpan, 1000));
	}

	public void stop() {
		handler.removeCallbacks(scan);
	}

	private Location newestLocation() {
		Location newest = null;
		for (String provider : locationManager.getProviders(true)) {
			if (!option.openGps && LocationManager.GPS_PROVIDER.equals(provider)) {
				continue;
			}
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}
}
