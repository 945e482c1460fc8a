package com.mitevik.lib.json;

/**
 * The JSONString interface allows a class to provide its own JSON text.
 * 
 * The <code>toJSONString()</code> method must result in valid JSON text, not just any string.
 *
 */
public interface JSONString {
    /**
     * Implementations must return complete, valid JSON text, not an arbitrary string.
     */
    public String toJSONString();
}
