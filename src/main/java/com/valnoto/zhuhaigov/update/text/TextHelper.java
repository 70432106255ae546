/*
 * Forwards to StringHelper.isEmpty, so null and "" both count as empty.
 */
package com.valnoto.zhuhaigov.update.text;

import com.base.util.StringHelper;

public class TextHelper {

	/** True for null and for "". */
	public static boolean isEmpty(String text) {
		return StringHelper.isEmpty(text);
	}
}
