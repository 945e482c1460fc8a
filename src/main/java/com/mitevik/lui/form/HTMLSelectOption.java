/*
 * Holds the key and visible text of one select option; both fields are final, so an instance never
 * changes after construction.
 */
package com.mitevik.lui.form;

import com.mitevik.lib.util.Petrifiable;

/**
 * One <option> element inside a HTML <select> element.
 */
public class HTMLSelectOption implements Petrifiable
{
    private final String mKey;
    private final String mDisplayText;

    public HTMLSelectOption( String key, String displayText )
    {
        mKey = key;
        mDisplayText = displayText;
    }

    public String getKey()
    {
        return mKey;
    }

    public String getDisplayText()
    {
        return mDisplayText;
    }

    /**
     * Returns the same instance instead of a copy, matching ismPetrified always reporting true and
     * petrify doing nothing.
     */
    public Object clone()
    {
        return this;
    }

    public boolean ismPetrified()
    {
        return true;
    }

    public void petrify()
    {
    }
}
