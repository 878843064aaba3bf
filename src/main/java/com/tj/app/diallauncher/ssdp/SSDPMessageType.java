/*
 * Kinds of SSDP message, chosen by SSDPMessage.checkMessageType from the start line's prefix.
 */
package com.tj.app.diallauncher.ssdp;

public enum SSDPMessageType {
	UNKNOWN,
	MSEARCH,
	HTTP_RESPONSE,
	NOTIFY
};
