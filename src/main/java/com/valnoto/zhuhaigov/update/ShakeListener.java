/*
 * Single callback that a ShakeDetector calls for each reading it counts as a shake.
 */
package com.valnoto.zhuhaigov.update;

public interface ShakeListener {

	void onShake();
}
