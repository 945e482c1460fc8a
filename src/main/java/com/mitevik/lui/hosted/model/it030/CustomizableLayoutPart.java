/*
 * Base class for layout parts, holding what they share: a petrified flag, a simple-or-expert
 * editing mode, and deprecated font and color settings. clone lets the subclass copy its own
 * members through cloneInternal, then copies the colors and the mode onto that copy. equals
 * compares the colors. initFromOld carries the petrified flag over from a part of the older it019
 * model.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Petrifiable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.HostedImageReferenceHolder;
import com.mitevik.lui.model.it019.FontScheme;
import com.mitevik.lui.model.it019.PageStyleColors;

import java.io.Serializable;

@SuppressWarnings("UnusedDecl")
abstract public class CustomizableLayoutPart
    implements Serializable,
    Petrifiable,
    HostedImageReferenceHolder
{
    static final long serialVersionUID = -3103169233935217060L;

    /**
     * Defaults to false, so a new part is in expert mode until setSimpleMode(true) is called.
     */
    private volatile boolean mSimpleMode;

    /**
     * Set to true by petrify and copied from the old part by initFromOld.
     */
    private boolean mPetrified;

    @Deprecated
    private volatile FontScheme mFontScheme;

    @Deprecated
    private volatile PageStyleColors mColors;

    public boolean ismPetrified()
    {
        return mPetrified;
    }

    public void petrify()
    {
        mPetrified = true;
    }

    public boolean isExpertMode()
    {
        return !mSimpleMode;
    }

    public void setSimpleMode(final boolean simpleMode)
    {
        mSimpleMode = simpleMode;
    }

    /**
     * The petrified flag is not copied here, so a copy is petrified only if cloneInternal sets it
     * or CustomizableLayoutObject.set stores it.
     */
    @Override
    public CustomizableLayoutPart clone()
    {
        // ---------------------------------------------------------------------
        // First we clone the member objects.
        // ---------------------------------------------------------------------
        final CustomizableLayoutPart clone = cloneInternal();

        // ---------------------------------------------------------------------
        // Copy each deprecated field separately.
        // ---------------------------------------------------------------------
        if (mColors != null)
        {
            // Gives the clone its own PageStyleColors object, built by the copy constructor.
            clone.mColors = new PageStyleColors(mColors);
        }

        // ---------------------------------------------------------------------
        // Copy primitive members.
        // ---------------------------------------------------------------------
        clone.mSimpleMode = mSimpleMode;

        // ---------------------------------------------------------------------
        // Done.
        // ---------------------------------------------------------------------
        return clone;
    }

    /**
     * Subclasses create the new instance and copy their own members; clone then fills in the
     * shared fields.
     */
    public abstract CustomizableLayoutPart cloneInternal();

    @Override
    public boolean equals(final Object candidate)
    {
        // ---------------------------------------------------------------------
        // Execute
        // ---------------------------------------------------------------------
        if (!(candidate instanceof CustomizableLayoutPart))
        {
            return false;
        }

        // Only the deprecated colors are compared at this level, so the mode and the petrified
        // flag do not affect equality.
        return Util.areObjectsEqual(((CustomizableLayoutPart)candidate).mColors, mColors);
    }

    @Deprecated
    public @Nullable FontScheme getFontScheme()
    {
        return mFontScheme;
    }

    @Deprecated
    public PageStyleColors getColors()
    {
        return mColors;
    }

    /**
     * Copies only the petrified flag; the other shared fields keep their defaults.
     */
    public static void initFromOld(
        final CustomizableLayoutPart thisFragment,
        final com.mitevik.lui.hosted.model.it019.CustomizableLayoutPart sourceFragment)
    {
        // ---------------------------------------------------------------------
        // Set petrified mode.
        // ---------------------------------------------------------------------
        thisFragment.mPetrified = sourceFragment.ismPetrified();
    }
}
