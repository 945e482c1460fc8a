package com.mitevik.lib.util;

import java.util.Set;

/**
 * Set that forbids modification (a read-only view of the given set).
 */
public class SetPetrifier<E> extends CollectionPetrifier<E> implements Set<E> {

    public SetPetrifier(Set<E> set) {
        super(set);
    }
}
