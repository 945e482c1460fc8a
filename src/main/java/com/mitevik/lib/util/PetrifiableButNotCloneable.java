package com.mitevik.lib.util;

/**
 * This is a marker interface for petrifiable objects which are not cloneable.
 */
public interface PetrifiableButNotCloneable {
}
