package com.mitevik.lui.hosted.model;

public class ZSysMergeInfo
{
    // Name of system field
    public final String mName;

    // Value of system field
    public final Object mValue;

    /**
     * Immutable pair; the value is kept as given, of any type.
     */
    public ZSysMergeInfo(String pName, Object pValue)
    {
        mName  = pName;
        mValue = pValue;
    }
}
