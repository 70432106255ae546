/*
 * Stand-in for xUtils 2's HttpException: a failed request; its message starts with the HTTP
 * status (0 when none came).
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	/**
	 * Unlike xUtils, there is no getExceptionCode(); the code lives only in the message.
	 */
	public HttpException(int exceptionCode, String message) {
		super(exceptionCode + " " + message);
	}
}
