/*
 * Declares one accessor returning a count as a long.
 */
package com.mitevik.lib.util;

public interface Counter
{
    public long getCount();
}
