/*
 * Shows one web page: it reads the "url" extra from the launching intent and places a
 * WebViewFragment for it into the fragment container under the tag "showFrg".
 */
package com.valnoto.zhuhaigov.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.valnoto.zhuhaigov.R;
import com.valnoto.zhuhaigov.update.FragmentStack;
import com.valnoto.zhuhaigov.fragment.WebViewFragment;

public class WebViewItemActivity extends FragmentActivity {

	private FragmentStack fragmentStack = null;
	private WebViewFragment webViewFragment = null;
	private String url = "http://";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_webviewactivity);

		if(null != getIntent()){
			// If the intent lacks the extra, this yields null and replaces the default.
			url = getIntent().getStringExtra("url");
		}
		fragmentStack = new FragmentStack();	
		webViewFragment = WebViewFragment.newInstance(url);
		fragmentStack.addFragment(getSupportFragmentManager(),
				R.id.fl_show_fragment, webViewFragment, "showFrg");
	}
}
