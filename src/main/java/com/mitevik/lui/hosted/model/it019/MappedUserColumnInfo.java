/*
 * Records one user column's position in an original column list and its data type, together with a
 * changed flag and a petrified flag. Once the petrified flag is set, the setters refuse edits.
 * getMappedUserColumnInfos builds one entry per column of a UserColumns, numbered in order. The
 * copy constructors carry the type and changed flag across but always start unpetrified.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Petrifiable;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;

import java.io.Serializable;

public class MappedUserColumnInfo
    implements Petrifiable, Serializable
{
	static final long serialVersionUID = 749395165581432580L;

	/**
	 * Index into the source UserColumns' full list, or -1 when the object was built from a type
	 * alone.
	 */
	private int mOriginalIndex;
    private UserColumnDataType mType;
    private boolean mPetrified;
    /**
     * Transient, so it reads back false after deserialization.
     */
    private transient boolean mChanged;

    public MappedUserColumnInfo(int originalIndex, UserColumnDataType type)
    {
        mOriginalIndex = originalIndex;
        mType = type;
    }

    public MappedUserColumnInfo(UserColumnDataType type)
    {
        mOriginalIndex = -1;
        mType = type;
    }


    public MappedUserColumnInfo(MappedUserColumnInfo original)
    {
        this(original, original.mOriginalIndex);
    }

    /**
     * The copy starts unpetrified, so it can be edited even when the original was frozen.
     */
    public MappedUserColumnInfo(MappedUserColumnInfo original, int originalIndex)
    {
        mOriginalIndex = originalIndex;
        mType = original.mType;
        mChanged = original.mChanged;
        mPetrified = false;
    }

    public void setUserColumnType(UserColumnDataType type)
    {
        if (ismPetrified())
        {
            throw new PetrificationException();
        }

        // Only a real difference sets mChanged, and this method never clears the flag. Setting the
        // same type, or null over null, leaves it as it was.
        if (!Util.areObjectsEqual(mType, type))
        {
            // changed
            mChanged = true;
        }

        mType = type;
    }


    public UserColumnDataType getUserColumnType()
    {
        return mType;
    }

    public int getmOriginalIndex()
    {
        return mOriginalIndex;
    }

    public void setChanged(boolean changed)
    {
        if (ismPetrified())
        {
            throw new PetrificationException();
        }

        mChanged = changed;
    }

    public boolean isChanged()
    {
        return mChanged;
    }

    public boolean ismPetrified()
    {
        return mPetrified;
    }

    public void petrify()
    {
        mPetrified = true;
    }

    @NotNull
    public static PetrifiableVector<MappedUserColumnInfo> getMappedUserColumnInfos(@NotNull UserColumns cols)
    {
        PetrifiableVector<MappedUserColumnInfo> mappedCols = new PetrifiableVector<MappedUserColumnInfo>(MappedUserColumnInfo.class);
        // sizeOfAll and getFromAll walk the complete column list, so each entry's index i matches
        // that column's position there. Example: the third column gets mOriginalIndex 2.
        for (int i = 0 ; i < cols.sizeOfAll() ; i++)
        {
            final UserColumnDefinition ucd = cols.getFromAll(i);

            // add new mapped user column definition
            MappedUserColumnInfo newMappedUserColumnInfo = new MappedUserColumnInfo(i, ucd.getmType());
            mappedCols.add(newMappedUserColumnInfo);
        }

        return mappedCols;
    }

    @Override
    public Object clone()
    {
        // The clone keeps index and type only, so mChanged and mPetrified start false on it.
        MappedUserColumnInfo newMappedUserColumnInfo = new MappedUserColumnInfo(mType);

        newMappedUserColumnInfo.mOriginalIndex = mOriginalIndex;
        newMappedUserColumnInfo.mType = mType;

        return newMappedUserColumnInfo;
    }
}
