/*
 * Collects header text one char at a time until it contains a blank line, then refuses any further
 * chars.
 */
package com.tj.app.diallauncher.base.common.http;

import java.nio.ByteBuffer;

public class HttpHeaderBuffer {

	private StringBuffer headerBuffer;

	public HttpHeaderBuffer() {
		headerBuffer = new StringBuffer();
	}

	public boolean isBufferComplete() {
		return headerBuffer.length() >= 4 && headerBuffer.toString().indexOf("\r\n\r\n") >= 0;
	}

	/**
	 * 填充buffer直到遇到http包头结束标识
	 * @param buffer
	 * @return 填充完毕或者由于不能继续填充返回false,其余都返回true;
	 */
	public boolean fillToLast(ByteBuffer buffer) {
		// Returns true only when it consumed bytes and the header is still incomplete. When it
		// reaches the blank line it returns false and leaves the ByteBuffer positioned at the
		// first body byte. For example, an empty buffer gives false and "ab" gives true.
		if(!isBufferComplete()) {
			boolean fillToLast = false;

			do {
				if(!buffer.hasRemaining())
					return fillToLast;

				char c = (char)buffer.get();
				fillToLast = fillIfNeed(c);
				if(!fillToLast)
					return fillToLast;
			} while(headerBuffer.length() < 4 || !headerBuffer.toString().endsWith("\r\n\r\n"));

			return false;

		} else
			return false;
	}

	/**
	 * 填充数据直到http包头数据完整
	 * @param c
	 */
	public boolean fillIfNeed(char c) {
		if(isBufferComplete())
			return false;
		else {
			headerBuffer.append(c);
			return true;
		}
	}

	@Override
	public String toString() {
		return headerBuffer.toString();
	}
}
