/*
 * Plain stand-in for the push service's client. No push server can be reached here: init only
 * records that the client was set up.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {

	private static boolean debugMode;
	private static boolean initialized;

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void init(Context context) {
		// Only sets a flag; the real SDK starts its push service here.
		initialized = true;
		if (debugMode) {
			Log.d("JPushInterface", "push client set up for " + context.getPackageName());
		}
	}

	public static boolean isInitialized() {
		return initialized;
	}
}
