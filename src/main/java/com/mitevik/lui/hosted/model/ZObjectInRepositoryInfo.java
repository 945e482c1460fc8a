/*
 * Immutable record naming an object by its list container sequence number, an optional list
 * sequence number and a name, plus how many hosted lists link to it; instances sort by name,
 * ignoring case.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;

public class ZObjectInRepositoryInfo implements Comparable<ZObjectInRepositoryInfo>
{
    @NotNull public final String mListContainerSeqNo;
    @Nullable public final String mListSeqNo;
    @NotNull public final String mName;
    /**
     * The number of hosted lists linked to this object.
     */
    public final int mHostedListsCount;

    public ZObjectInRepositoryInfo(@NotNull String listContainerSeqNo, @Nullable String listSeqNo,
        @NotNull String name, int hostedListsCount)
    {
        this.mListContainerSeqNo = listContainerSeqNo;
        this.mListSeqNo = listSeqNo;
        this.mName = name;
        this.mHostedListsCount = hostedListsCount;
    }

    @Override
    public int compareTo(ZObjectInRepositoryInfo cp)
    {
        // Names differing only in case, such as "News" and "news", compare as 0, so a sorted set
        // keeps just one of them.
        return mName.compareToIgnoreCase(cp.mName);
    }
}
