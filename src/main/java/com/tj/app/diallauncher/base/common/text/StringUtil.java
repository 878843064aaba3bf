package com.tj.app.diallauncher.base.common.text;

public class StringUtil {

	/**
	 * An ordered map of the pairs, e.g. map("a", "1", "b", "2") gives {a=1, b=2}.
	 */
	public static StringMap map(String... keysAndValues) {
		StringMap map = new StringMap();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}
}
