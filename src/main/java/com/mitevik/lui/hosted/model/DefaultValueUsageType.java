package com.mitevik.lui.hosted.model;

/**
 * Indicates which subscribers a default value applies to.
 */
public enum DefaultValueUsageType
{
    NEW_SUBSCRIBERS(true),
    EXISTING_SUBSCRIBERS(false),
    /**
     * Only EXISTING_SUBSCRIBERS does not apply to new subscribers.
     */
    ALL_SUBSCRIBERS(true);

    public final boolean mAppliesToNewSubscribers;

    private DefaultValueUsageType(boolean appliesToNewSubscribers)
    {
        mAppliesToNewSubscribers = appliesToNewSubscribers;
    }
}
