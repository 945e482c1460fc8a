/*
 * Collects options under one label for an optgroup element; groups sort by that label.
 */
package com.mitevik.lui.form;

import java.util.Vector;

/**
 * One <optgroup> element with n <option> children inside a HTML <select> element.
 */
public class HTMLSelectOptionGroup implements Comparable<HTMLSelectOptionGroup>
{
    private final String mLabel;
    private Vector<HTMLSelectOption> mOptions;

    public HTMLSelectOptionGroup(String label)
    {
        mLabel = label;
        // getOptions hands out this list itself, so callers adding to it change the group
        // directly.
        mOptions = new Vector<HTMLSelectOption>();
    }

    public void addOption( HTMLSelectOption option )
    {
        mOptions.add( option );
    }

    public String getLabel()
    {
        return mLabel;
    }

    public Vector<HTMLSelectOption> getOptions()
    {
        return mOptions;
    }

    public int compareTo(HTMLSelectOptionGroup other)
    {
        // Plain String comparison of labels, so ordering is case-sensitive by character code, e.g.
        // "Zeta" sorts before "alpha".
        return mLabel.compareTo( other.mLabel );
    }
}
