package com.mitevik.lib.util;

public interface ChangeAware
{
    /**
     * Sets the (unsaved) changes state of the implementing class.
     *
     * @param changed the new changes state
     */
    public void setChanged(boolean changed);

    /**
     * Returns the unsaved changes state last set through setChanged.
     */
    public boolean isChanged();
}
