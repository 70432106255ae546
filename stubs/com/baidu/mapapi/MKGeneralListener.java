/*
 * Plain stand-in for the map SDK's MKGeneralListener.
 */
package com.baidu.mapapi;

public interface MKGeneralListener {

	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
