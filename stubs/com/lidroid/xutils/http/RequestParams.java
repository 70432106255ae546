/*
 * Stand-in for xUtils 2's RequestParams. The app passes none, so it has no members.
 */
package com.lidroid.xutils.http;

/**
 * Empty, unlike xUtils, whose RequestParams carries query and body parameters.
 */
public class RequestParams {
}
