/*
 * Null-safe emptiness check: null and a zero-length string both count as empty.
 */
package com.base.util;

public class StringHelper {

	/** True for null and for "". */
	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}
}
