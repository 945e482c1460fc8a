/*
 * Keeps the unsaved-changes flag in one field, false until setChanged(true).
 */
package com.mitevik.lib.util;

public abstract class ChangeAwareBase implements ChangeAware
{
    private boolean mChanged;

    @Override
    public void setChanged(boolean changed)
    {
        mChanged = changed;
    }

    @Override
    public boolean isChanged()
    {
        return mChanged;
    }
}
