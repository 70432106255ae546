/*
 * Serializable push message that carries only the url to open, so it can travel as an intent
 * extra.
 */
package com.valnoto.zhuhaigov.model;

import java.io.Serializable;

/**
 * A push message handed to MainActivity under the extra "JPush_entity".
 */
public class MessageEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	public String msg_url;
}
