/*
 * A MapProperty whose put always throws UnsupportedOperationException.
 */
package com.mitevik.lib.struts2;

public interface ReadOnlyMapProperty<K,V> extends MapProperty<K,V> {
    default V put(K key, V value) {
        throw new UnsupportedOperationException();
    }
}
