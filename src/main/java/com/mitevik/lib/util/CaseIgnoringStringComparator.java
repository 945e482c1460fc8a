/*
 * Orders strings by compareToIgnoreCase, so "abc" and "ABC" compare equal; a null first argument
 * throws NullPointerException.
 */
package com.mitevik.lib.util;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A Case-Ignoring comparator for Strings.
 *
 */
public class CaseIgnoringStringComparator implements Comparator<String>, Serializable
{
    private static final long serialVersionUID = -3956562779821663554L;

    public int compare(String s1, String s2)
    {
        return s1.compareToIgnoreCase(s2);
    }
}
