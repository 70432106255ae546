/*
 * A WebView that lays a 6 px horizontal progress bar over its top edge and drives it from its own
 * WebChromeClient. The same client takes the page's file-chooser requests. It wraps the WebView
 * callback into an OpenFileChooserModel and posts that to MainActivity's ui handler, which is
 * expected to answer later.
 */
package com.valnoto.zhuhaigov.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import com.valnoto.zhuhaigov.activity.MainActivity;
import com.valnoto.zhuhaigov.model.OpenFileChooserModel;

/**
 * A WebView with a thin progress bar along its top that its WebChromeClient fills. A page's file
 * input is handed to MainActivity's ui handler as message 1.
 */
public class ProgressWebView extends WebView {

	final ProgressBar progressBar;

	public ProgressWebView(Context context) {
		this(context, null);
	}

	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setMax(100);
		// Absolute layout params place the bar at x 0, y 0, full width and 6 px high.
		addView(progressBar, new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, 6, 0, 0));
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Hidden once loading reaches 100 and shown again when a new load reports less.
				progressBar.setVisibility(newProgress >= 100 ? GONE : VISIBLE);
				progressBar.setProgress(newProgress);
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
					FileChooserParams fileChooserParams) {
				// Outside MainActivity there is no ui handler to post to, so the request is
				// declined by returning false.
				if (!(getContext() instanceof MainActivity)) {
					return false;
				}
				String[] types = fileChooserParams == null ? null : fileChooserParams.getAcceptTypes();
				// Only the first accepted type is passed on, and none gives "".
				String acceptType = types == null || types.length == 0 ? "" : types[0];
				// Adapts the single-Uri callback the handler uses to the array callback WebView
				// expects. A null Uri, as from a cancelled pick, is passed on as null.
				ValueCallback<Uri> uploadMsg = new ValueCallback<Uri>() {
					@Override
					public void onReceiveValue(Uri uri) {
						filePathCallback.onReceiveValue(uri == null ? null : new Uri[] { uri });
					}
				};
				((MainActivity) getContext()).getUiHandler()
						.obtainMessage(1, new OpenFileChooserModel(uploadMsg, acceptType)).sendToTarget();
				// Returning true tells WebView that filePathCallback will be answered later,
				// through the model posted above.
				return true;
			}
		});
	}
}
