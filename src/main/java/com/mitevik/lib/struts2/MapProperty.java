/*
 * MapProperty makes Map an interface that only needs get and put. putAll is built on put, while
 * size, isEmpty, containsKey, containsValue, remove, clear and the three views all default to
 * throwing UnsupportedOperationException.
 */
package com.mitevik.lib.struts2;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A Map through which Struts 2 (OGNL) reads and writes indexed properties, e.g.
 * "values['3']": implementers give get and put; the other Map operations are not supported.
 */
public interface MapProperty<K,V> extends Map<K,V> {

    V get(Object key);

    V put(K key, V value);

    default int size() {
        throw new UnsupportedOperationException();
    }

    default boolean isEmpty() {
        throw new UnsupportedOperationException();
    }

    default boolean containsKey(Object key) {
        throw new UnsupportedOperationException();
    }

    default boolean containsValue(Object value) {
        throw new UnsupportedOperationException();
    }

    default V remove(Object key) {
        throw new UnsupportedOperationException();
    }

    default void putAll(Map<? extends K, ? extends V> map) {
        // Entries are put one by one in the given map's iteration order, so a later equal key
        // overwrites an earlier one. A failing put leaves the entries already put in place.
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    default void clear() {
        throw new UnsupportedOperationException();
    }

    default Set<K> keySet() {
        throw new UnsupportedOperationException();
    }

    default Collection<V> values() {
        throw new UnsupportedOperationException();
    }

    default Set<Map.Entry<K,V>> entrySet() {
        throw new UnsupportedOperationException();
    }
}
