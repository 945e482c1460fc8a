package com.mitevik.lib.util;

import com.mitevik.lib.struts2.MapProperty;

/**
 * A Map view over something that is no map, for frameworks that bind values by name: a subclass
 * gives get and put; the other operations are not supported (see MapProperty).
 */
public abstract class MapFacade<K, V> implements MapProperty<K, V> {
}
