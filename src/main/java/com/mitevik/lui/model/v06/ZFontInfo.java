package com.mitevik.lui.model.v06;

import com.mitevik.lib.util.NotNull;

import java.io.Serializable;

/**
 * Can be used in various contexts, where we store the font type and size.
 */
public class ZFontInfo implements Serializable
{
    private static final long serialVersionUID = -1385569484249980452L;

    /**
     * equals calls mFamily.equals, so a null family makes equals on this instance throw
     * NullPointerException.
     */
    @NotNull
    public final String mFamily;
    public final int mSize;

    /**
     * @param family font family
     * @param size font size
     */
    public ZFontInfo(@NotNull String family, int size)
    {
        mFamily = family;
        mSize = size;
    }

    /**
     * @param family font family
     * @return new instance with specified font family
     */
    public ZFontInfo withFamily(final String family)
    {
        // Returns a new instance; this one is final and stays unchanged.
        return new ZFontInfo(family, mSize);
    }

    /**
     * @param size desired font size
     * @return new instance with specified font size
     */
    public ZFontInfo withSize(final int size)
    {
        return new ZFontInfo(mFamily, size);
    }

    /**
     * Two font infos are equal when their family and size are equal.
     *
     * @param o the object to compare with this.
     * @return true if the provided object is equal to this instance.
     */
    @Override
    public boolean equals(Object o)
    {
        // Identity short-circuits first, then size is compared before the family string.
        return (this == o)
                || (o instanceof ZFontInfo
                && mSize == ((ZFontInfo) o).mSize
                && mFamily.equals(((ZFontInfo) o).mFamily));
    }

    /**
     * @return hash code consistent with {@link #equals(Object)}.
     */
    @Override
    public int hashCode()
    {
        return 31 * (mFamily == null ? 0 : mFamily.hashCode()) + mSize;
    }
}
