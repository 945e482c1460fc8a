package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.Petrifiable;

import java.io.Serializable;

/**
 * Template for hosted UI customizable layout part object.
 */
@Deprecated
public abstract class CustomizableLayoutPart implements Serializable, Petrifiable
{
    /** Explicitly take control on storage compatibility. */
    static final long serialVersionUID = -3103169233935217060L;

    /** Whether the part is immutable */
    private boolean mPetrified;

    /**
     * The flag is one-way: petrify() sets it and nothing in this class clears it.
     */
    public boolean ismPetrified()
    {
        return mPetrified;
    }

    /**
     * Make part readonly permanently
     */
    public void petrify()
    {
        this.mPetrified = true;
    }

    /**
     * Creates a copy of this object. Used to copy values from one state version to another.
     *
     */
    @Override
    public abstract CustomizableLayoutPart clone();
}
