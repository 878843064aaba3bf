package com.tj.app.diallauncher.base.common.http;

public class HttpUtil {

	/**
	 * Replaces the five XML special characters with their entities, e.g. "a<b" gives "a&lt;b".
	 */
	public static String escapeXml(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c); break;
			}
		}
		return sb.toString();
	}
}
