package com.mitevik.lui.hosted.model;

/**
 * <p>Indicates the layout version to use when loading default layouts, such as for certain system generated emails.</p>
 *
 * <p>Note that using anything other than the current layout can lead to problems for users in terms of shared
 * resources, and in ways not necessarily immediately obvious.</p>
 */
public enum DefaultLayoutVersion
{
    V1("/V1"),
    /**
     * CURRENT is the last constant declared, so a new version must be declared after this one to
     * become the default.
     */
    V2("/V2");

    /**
     * The prefix starts with a slash.
     */
    public final String mPathPrefix;

    private DefaultLayoutVersion(String pFilePathPrefix)
    {
        mPathPrefix = pFilePathPrefix;
    }

    /**
     * Indicates the most current layout version, which is always the last one declared.
     */
    public final static DefaultLayoutVersion CURRENT = values()[values().length - 1];
}
