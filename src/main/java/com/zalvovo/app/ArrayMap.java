/*
 * Insertion-ordered map kept as two parallel public lists, where keys[i] pairs with values[i];
 * lookups scan linearly, and put ignores duplicate keys, returning false.
 */
package com.zalvovo.app;

import java.util.ArrayList;

public class ArrayMap<K, V> {

	public ArrayList<K> keys = new ArrayList<K>();
	public ArrayList<V> values = new ArrayList<V>();

	public boolean put(K key, V value) {
		if (!keys.contains(key)) {
			keys.add(key);
			values.add(value);
			return true;
		}
		return false;
	}

	public void put(ArrayList<K> keys, ArrayList<V> values) {
		for (K key : keys) {
			this.put(key, values.get(keys.indexOf(key)));
		}
	}

	public V get(int position) {
		// An out-of-range position, including -1 for a missing key, yields null.
		return values.size() > position && position > -1 ? values.get(position) : null;
	}

	public V get(K key) {
		int position = keys.indexOf(key);
		return get(position);
	}
}
