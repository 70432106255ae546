package com.valnoto.zhuhaigov.config;

/**
 * Names shared by the activities, the push receiver and the JavaScript bridge.
 */
public class AppConfig {

	/** Broadcast that MainActivity listens for besides the push message action. */
	public static final String BROADCAST_ACTION = "com.valnoto.zhuhaigov.BROADCAST_ACTION";

	/** Preferences file that holds the push registration id. */
	public static final String sharedPrefsName = "zhuhaigov_config";

	/** Key of the push registration id in sharedPrefsName. */
	public static final String registrationIdKey = "registration_id";
}
