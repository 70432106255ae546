/*
 * Immutable pair sent from ProgressWebView to MainActivity's ui handler. It holds the callback
 * that receives the chosen file and the page's first accepted type, which is empty when the page
 * lists none.
 */
package com.valnoto.zhuhaigov.model;

import android.webkit.ValueCallback;

/**
 * A page's file input: the callback that takes the chosen file and the accepted type.
 */
public class OpenFileChooserModel {

	private final ValueCallback uploadMsg;
	private final String acceptType;

	public OpenFileChooserModel(ValueCallback uploadMsg, String acceptType) {
		this.uploadMsg = uploadMsg;
		this.acceptType = acceptType;
	}

	public ValueCallback getUploadMsg() {
		return uploadMsg;
	}

	public String getAcceptType() {
		return acceptType;
	}
}
