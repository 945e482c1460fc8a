package com.mitevik.lib.util;

/**
 * Callback interface to filter elements
 */
public interface Filter<E> {

    /**
     * Returns true, if this element is allowed,
     */
    boolean isAllowed(E pElement);

}
