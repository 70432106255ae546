/*
 * Body of the update answer: an ack code, the download url of the package, its version code and
 * whether the update is mandatory.
 */
package com.valnoto.zhuhaigov.model;

/**
 * The answer of getAppPackage.action.
 */
public class UpdateModel {

	public String ack_code;
	public Data data;

	public static class Data {
		public String download_url;
		public int versionCode;
		/** "1" when the update can't be declined. */
		public String isMustUpdate;
	}
}
