package com.mitevik.lib.util;

import java.util.Comparator;

/**
 * A Case-Aware comparator for Strings.
 *
 * The implementation tries to act much like String.compareTo(), and yet be case-aware.
 * It sorts first case-independent, but when the strings are essentially the same
 * (String.compareToIgnoreCase returns 0), it orders with case-awareness.
 */
public class CaseAwareStringComparator implements Comparator<String>
{

    /**
     * A null argument sorts before any string.
     */
    public int compare(String string1, String string2)
    {

        if(string1 == null)
        {
            return (string2 == null) ? 0 : -1;
        }

        if(string2 == null)
        {
            return 1;
        }

        int result = string1.compareToIgnoreCase(string2);

        // Ties that ignore case are broken by the exact comparison, so "Abc" sorts before "abc"
        // and only identical strings give 0.
        if(result == 0)
        {
            return string1.compareTo(string2);
        }
        else
        {
            return result;
        }

    }

}
