/*
 * Stand-in for xUtils 2's HttpException: a failed request, with its HTTP status (0 when none
 * came) in the message's place of origin.
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	public HttpException(int exceptionCode, String message) {
		super(exceptionCode + " " + message);
	}
}
