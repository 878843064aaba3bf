package com.tj.app.diallauncher.base.common.http;

import java.io.IOException;

/**
 * Extends IOException, as XmlParseException does, so IOException handlers also catch it.
 */
public class HttpParseException extends IOException {
	public HttpParseException(String detailMessage) {
		super(detailMessage);
	}
}
