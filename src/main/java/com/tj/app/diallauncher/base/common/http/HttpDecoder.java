package com.tj.app.diallauncher.base.common.http;

import java.io.UnsupportedEncodingException;

public class HttpDecoder {

	/**
	 * Takes a body whose bytes were read as ISO-8859-1, one char each. Chunk sizes count bytes, so
	 * the chunk framing is removed on those, when chunked; then the body is decoded as UTF-8.
	 */
	public static String decodeBody(String body, boolean chunked) throws HttpParseException, UnsupportedEncodingException {
		if(chunked) {
			body = decodeChunked(body);
		}
		return new String(body.getBytes("ISO-8859-1"), "UTF-8");
	}

	public static String decodeChunked(String chunked) throws HttpParseException {
		try {
			StringBuffer result = new StringBuffer();
			int dataLength = 0;
			
			do {
				// 查找第一个长度部分的结束标识
				int idx = chunked.indexOf("\r\n");
				
				if(idx < 0) {
					// 查找不到
					throw new HttpParseException(String.format("no length part(indicator idx:%d/target:%s)", idx, chunked.substring(0, Math.min(chunked.length(), 10)).replaceAll("\r", "\\\\r").replaceAll("\n", "\\\\n")));
				} else {
					String dataLengthStr = chunked.substring(0, idx);
					dataLength = Integer.parseInt(dataLengthStr, 16);
					
					if(dataLength < 0) 
						throw new HttpParseException(String.format("data length cannot be negative numbers(%d)", dataLength));
					
					if(dataLength > 0) {
						// 去除长度部分
						chunked = chunked.substring(idx + 2);
						// 取出数据
						String data = chunked.substring(0, dataLength);
						result.append(data);

						// 过滤出剩下的数据
						chunked = chunked.substring(dataLength + 2);
					}
				}
			} while(dataLength > 0);
			
			return result.toString();
		} catch (NumberFormatException | StringIndexOutOfBoundsException e) {
			throw new HttpParseException("decode chunked failed");
		}
	}
}
