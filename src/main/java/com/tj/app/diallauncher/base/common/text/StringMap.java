/*
 * Keeps string pairs in insertion order, or in access order when built with accessOrder true, and
 * adds a key lookup that ignores letter case.
 */
package com.tj.app.diallauncher.base.common.text;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class StringMap extends LinkedHashMap<String, String> {
	public StringMap() {
		super();
	}

	public StringMap(int capacity, float loadFactor,boolean accessOrder) {
		super(capacity, loadFactor,accessOrder);
	}

	public StringMap(int capacity, float loadFactor) {
		super(capacity, loadFactor);
	}

	public StringMap(int capacity) {
		super(capacity);
	}

	public StringMap(Map<? extends String, ? extends String> map) {
		super(map);
	}

    /**
     * Scans keys in iteration order and returns the value of the first key equal to key ignoring
     * case; it gives null when none matches or when that key maps to null.
     */
    public String getIgnoreCase(String key){
        String s=null;
        Iterator<String> iter = keySet().iterator();
        while(iter.hasNext()){
            String k=iter.next();
            if(k.equalsIgnoreCase(key)){
                s=get(k);
                break;
            }
        }
        return s;

    }
}
