/*
 * Parses and holds one HTTP message header: the start line split into three parts, plus the header
 * fields in arrival order. parse fills this state from raw text and returns whatever follows the
 * blank line, so a caller can go on to the body. The list-based get, getAll and keys helpers do
 * all lookups; getValue, getHeaderField and the Props overrides are thin wrappers over them.
 * Repeated names are kept as separate pairs, so single-value lookups return the first match and
 * getAll gathers every value.
 */
package com.tj.app.diallauncher.base.common.http;

import android.text.TextUtils;

import com.tj.app.diallauncher.base.Base;
import com.tj.app.diallauncher.base.common.text.StringMap;
import com.tj.app.diallauncher.base.log.Logger;
import com.tj.app.diallauncher.base.props.Props;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpHeader extends Props {

	private static final String TAG = "HttpHeader";

	private static Logger logger = Base.logger;

	private String firstPart;
	private String secondPart;
	private String thirdPart;
	private String firstLine;
	private String rawString;
	/**
	 * Ordered name/value pairs; duplicate names stay as separate entries.
	 */
	private List<Pair> fields = new ArrayList<HttpHeader.Pair>();

	public HttpHeader() {
	}

	public HttpHeader(HttpHeader header) {
		copyFrom(header);
	}

	public HttpHeader(String header) throws HttpParseException {
		parse(header);
	}

	/**
	 * The pair list is rebuilt rather than shared, but the Pair objects themselves are shared;
	 * they have no setters, so neither header can change the other's fields.
	 */
	public void copyFrom(HttpHeader header) {
		this.rawString = header.rawString;
		this.firstPart = header.firstPart;
		this.secondPart = header.secondPart;
		this.thirdPart = header.thirdPart;
		this.firstLine = header.firstLine;
		this.fields.clear();
		this.fields.addAll(header.fields);
	}

	public void clear() {
		rawString = null;
		firstLine = null;
		firstPart = null;
		secondPart = null;
		thirdPart = null;
		fields.clear();
	}

	public String parse(String src) throws HttpParseException {
		// Cleared first, so a failed parse never keeps values from an earlier one; a bad field
		// line still leaves the start line and earlier fields set, while rawString stays null.
		clear();

		if(src == null) {
			throw new HttpParseException("null");
		}
		
		// 先截取出表头部分,查找表头的结束位置
		// 结束位置总是两个回车
		int headEnd = src.indexOf("\r\n\r\n");
		if(headEnd < 0)
			throw new HttpParseException("Invalid http header");

		// Keeps the header up to and including the blank line; for "GET / HTTP/1.1\r\nA:
		// b\r\n\r\nbody" the method returns "body".
		String headerStr = src.substring(0, headEnd + 4);

		// 再用\r\n分割行
		String[] lines = headerStr.split("\r\n");
		boolean first = true;

		for(String line : lines) {
			if(first) {
				first = false;

				String tempLine = line.trim();
				String wholeLine = tempLine;

				// 解析第一行 eg:GET /pub/WWW/TheProject.html HTTP/1.1
				// method url http/1.1|http/1.0
				String[] temp = new String[3];
				// Only the first two spaces split the line, so the third part keeps its own
				// spaces: "HTTP/1.1 404 Not Found" gives "HTTP/1.1", "404" and "Not Found".
				int idx = tempLine.indexOf(' ');
				if(idx < 0) {
					throw new HttpParseException("first line must contains three part - " + wholeLine);
				}

				temp[0] = tempLine.substring(0, idx);
				tempLine = tempLine.substring(idx + 1);
				idx = tempLine.indexOf(' ');
				if(idx < 0) {
					throw new HttpParseException("first line must contains three part - " + wholeLine);
				}

				temp[1] = tempLine.substring(0, idx);
				tempLine = tempLine.substring(idx + 1);

				if(tempLine.length() == 0) {
					throw new HttpParseException("first line must contains three part - " + wholeLine);
				}

				temp[2] = tempLine;

				firstLine = line.trim();
				firstPart = temp[0];
				secondPart = temp[1];
				thirdPart = temp[2];
			} else {
				// 以下为各种字段的解析
				int p = line.indexOf(':');
				if(p < 0)
					throw new HttpParseException("field format error - "+line);

				String name = line.substring(0, p).trim();
				String value = line.substring(p + 1).trim();

				put(fields, name, value);
			}
		}

		rawString = headerStr;
		return src.substring(headEnd+4);
	}

	/**
	 * Appends rather than replaces, so setProperty on an existing name adds a second pair, and
	 * lookups still return the first one.
	 */
	public void put(List<Pair> fieldPairs, String name, String value) {
		fieldPairs.add(new Pair(name, value));
	}

	public void putAll(List<Pair> fieldPairs, Map<String, String> fields) {
		Iterator<String> iter = fields.keySet().iterator();
		while(iter.hasNext()) {
			String key = iter.next();
			String value = fields.get(key);
			
			fieldPairs.add(new Pair(key, value));
		}
	}
	
	public String getIgnoreCase(List<Pair> fieldPairs, String name) {
		return get(fieldPairs, name, true);
	}
	
	public String get(List<Pair> fieldPairs, String name) {
		return get(fieldPairs, name, false);
	}
	
	public String get(List<Pair> fieldPairs, String name, boolean ignoreCase) {
		String find = null;
		for(Pair pair : fieldPairs) {
			if(ignoreCase) {
				if(pair.name.equalsIgnoreCase(name)) {
					find = pair.value;
					break;
					}
			} else {
				if(pair.name.equals(name)) {
					find = pair.value;
					break;
				}
			}
		}
		
		return find;
	}
	
	public String[] getAllIgnoreCase(List<Pair> fieldPairs, String name) {
		return getAll(fieldPairs, name, true);
	}
	public String[] getAll(List<Pair> fieldPairs, String name) {
		return getAll(fieldPairs, name, false);
	}
	
	/**
	 * Returns null, not an empty array, when no pair matches.
	 */
	public String[] getAll(List<Pair> fieldPairs, String name, boolean ignoreCase) {
		List<String> valueList = new ArrayList<String>();
		int count = 0;
		for(Pair pair : fieldPairs) {
			if(ignoreCase ? pair.name.equalsIgnoreCase(name) : pair.name.equals(name)) {
				valueList.add(pair.value);
				count++;
			}
		}
		
		return count > 0 ? valueList.toArray(new String[0]): null;
	}

	/**
	 * 获取相应头的某个属性
	 * @param key
	 * @return
	 */
	public String getValue(String key) {
		return get(fields, key);
	}

	public String getValueIgnoreCase(String key) {
		return getIgnoreCase(fields, key);
	}
	
	/**
	 * 兼容接口
	 * @param name
	 * @return
	 */
	public String getHeaderField(String name) {
		return getIgnoreCase(fields, name);
	}

	/**
	 * Distinct names in first-seen order, compared case-sensitively, so Host and host count as two
	 * keys.
	 */
	public List<String> keys(List<Pair> fieldPairs) {
		List<String> keys = new ArrayList<String>();
		for(Pair pair : fieldPairs) {
			if(!keys.contains(pair.name))
				keys.add(pair.name);
		}
		
		return keys;
	}
	
	/**
	 * Each distinct name maps to all its values; because getAll matches case-sensitively here,
	 * Host and host stay separate entries.
	 */
	public Map<String, String[]> getFields() {
		List<String> keys = keys(fields);
		Map<String, String[]> fieldMap = new LinkedHashMap<String, String[]>();
		for(String key : keys)
			fieldMap.put(key, getAll(fields, key));
		
		return fieldMap;
	}

	/**
	 * 获取第一行内容
	 * @return
	 */
	public String getFirstLine() {
		return firstLine;
	}

	public String getFirstPart() {
		return firstPart;
	}

	public String getSecondPart() {
		return secondPart;
	}

	public String getThirdPart() {
		return thirdPart;
	}

	public String getRawString() {
		return rawString;
	}

	public boolean isParsed() {
		return !TextUtils.isEmpty(firstLine);
	}

	/**
	 * Reads the middle part as a number, which suits a status line such as "HTTP/1.1 200 OK"; for
	 * a request line like "GET /x HTTP/1.1" it logs the failure and returns 0, as it also does
	 * when nothing is parsed.
	 */
	public int getStatus() {
		if(isParsed()) {
			try {
				return Integer.parseInt(secondPart);
			} catch (NumberFormatException e) {
				logger.e(TAG, "", e);
			}
		}

		return 0;
	}

	/**
	 * Returns the raw header text of the last successful parse, or null; fields added later with
	 * setProperty are not included.
	 */
	@Override
	public String toString() {
		return rawString;
	}

	@Override
	public void setProperty(String name, String value) {
		put(fields, name, value);
	}

	@Override
	public String getProperty(String name) {
		return getIgnoreCase(fields, name);
	}

	/**
	 * Keeps only the first value of each case-sensitive name.
	 */
	@Override
	public StringMap getProperties() {
		List<String> keys = keys(fields);
		StringMap map = new StringMap();
		for(String key : keys)
			map.put(key, get(fields, key));

		return map;
	}

	/**
	 * 是否使用chunk编码
	 * @return
	 */
	public boolean isChunked() {
		// The name is matched ignoring case, and the whole value must equal chunked in any case; a
		// value such as "gzip, chunked" counts as not chunked.
		String encode = getProperty("Transfer-Encoding");
		return encode != null && encode.equalsIgnoreCase("chunked");
	}

	/**
	 * 获取body的字节数
	 * @return
	 */
	public int getContentLength() {
		// -1 means the field is absent or not a whole number; "Content-Length: 42" gives 42.
		int length = -1;
		try {
			String lengthStr = getProperty("Content-Length");
			if(lengthStr != null) {
				length = Integer.parseInt(lengthStr);
			}
		} catch(NumberFormatException e) {
			logger.e(TAG, "", e);
		}

		return length;
	}

	private static class Pair {
		private String name;
		private String value;

		public Pair(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}
}
