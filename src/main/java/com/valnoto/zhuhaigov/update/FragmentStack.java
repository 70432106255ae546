/*
 * Adds a fragment to a container in one committed transaction. It goes on the back stack under its
 * own tag, so a back press removes it again.
 */
package com.valnoto.zhuhaigov.update;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Adds fragments to a container, each on the back stack under its tag.
 */
public class FragmentStack {

	public void addFragment(FragmentManager manager, int containerId, Fragment fragment, String tag) {
		manager.beginTransaction().add(containerId, fragment, tag).addToBackStack(tag).commit();
	}
}
