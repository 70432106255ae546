/*
 * Defines the navigation contract that a web-page tab must offer: loading, posting, silent loading
 * and back handling.
 */
package com.valnoto.zhuhaigov.fragment;

import android.support.v4.app.Fragment;

public abstract class BaseWebViewFragment extends Fragment {
	
	public abstract void loadUrl(String url);

	public abstract void postUrl(String url,String data);

	public abstract boolean goBackIfPossible();

	public abstract void loadUrlSilently(String url);

}
