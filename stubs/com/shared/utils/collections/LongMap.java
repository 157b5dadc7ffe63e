// Stand-in for the collections library's map with long keys (backed by a HashMap; keys() returns a copy).
package com.shared.utils.collections;

import java.util.HashMap;

public class LongMap<V> {

	private final HashMap<Long, V> map = new HashMap<Long, V>();

	public synchronized V get(long key) {
		return map.get(key);
	}

	public synchronized V put(long key, V value) {
		return map.put(key, value);
	}

	public synchronized V remove(long key) {
		return map.remove(key);
	}

	public synchronized boolean containsKey(long key) {
		return map.containsKey(key);
	}

	public synchronized void clear() {
		map.clear();
	}

	public synchronized long[] keys() {
		long[] keys = new long[map.size()];
		int i = 0;
		for (Long key : map.keySet()) {
			keys[i++] = key;
		}
		return keys;
	}
}
