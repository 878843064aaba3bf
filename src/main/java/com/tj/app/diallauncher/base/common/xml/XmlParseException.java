/*
 * Parse failure type; as an IOException subclass, ordinary I/O handlers catch it. parse throws it
 * when an end tag finds no open element.
 */
package com.tj.app.diallauncher.base.common.xml;

import java.io.IOException;

public class XmlParseException extends IOException {
	public XmlParseException() { super(); }

	public XmlParseException(String message, Throwable cause) {
		super(message, cause);
	}

	public XmlParseException(String detailMessage) {
		super(detailMessage);
	}

	public XmlParseException(Throwable cause) {
		super(cause);
	}
}
