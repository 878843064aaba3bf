package com.tj.app.diallauncher.text;

import java.util.List;

public class ListStringer {

	public interface Stringifier<T> {
		public String stringify(T item);
	}

	/**
	 * Joins the stringified items with the separator; an empty list gives "".
	 */
	public static <T> String toString(List<T> list, Stringifier<T> stringifier, String separator) {
		StringBuilder sb = new StringBuilder();
		for (T item : list) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(stringifier.stringify(item));
		}
		return sb.toString();
	}
}
