/*
 * Protocol version strings as they appear in HTTP start lines.
 */
package com.tj.app.diallauncher.base.common.http;

public class HttpConstants {
	public static final String VERSION_1_1 = "HTTP/1.1";
	public static final String VERSION_1_0 = "HTTP/1.0";
}
