/*
 * Identifies one hosted listserv list by the pair of its list sequence number and container
 * sequence number, and turns that pair back into the live list object. Equality and hashing use
 * both numbers. getHostedList first looks up the container in the application's list-container
 * cache for the given scope, then asks that container for the list.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.CacheScope;

import java.io.Serializable;

public class ZHostedListservListInfo implements Serializable
{
    /**
     * A fixed serialVersionUID keeps previously serialized instances readable while the class
     * stays compatible.
     */
    static final long serialVersionUID = 2422068743255027114L;

    /**
     * Both numbers are checked for null only when assertions are enabled.
     */
    public final String mListSeqNo;
    public final String mContainerSeqNo;

    /**
     * Copies both numbers from source; a null source throws NullPointerException on the field
     * access.
     */
    public ZHostedListservListInfo(final ZHostedListservListInfo source)
    {
        // ---------------------------------------------------------------------
        // Set fields.
        // ---------------------------------------------------------------------
        this(source.mListSeqNo, source.mContainerSeqNo);
    }

    public ZHostedListservListInfo(final String listSeqNo, final String containerSeqNo)
    {
        super();

        // ---------------------------------------------------------------------
        // Check parameters.
        // ---------------------------------------------------------------------
        assert listSeqNo != null : "List seqNo may not null here";
        // Without -ea these checks are skipped, so null can be stored and equals or hashCode would
        // then throw.
        assert containerSeqNo != null : "Container seqNo may not be null here";

        // ---------------------------------------------------------------------
        // Set fields.
        // ---------------------------------------------------------------------
        mListSeqNo = listSeqNo;
        mContainerSeqNo = containerSeqNo;
    }

    @Override
    public synchronized boolean equals(final Object candidate)
    {
        return candidate instanceof ZHostedListservListInfo
            && mListSeqNo.equals(((ZHostedListservListInfo)candidate).mListSeqNo)
            && mContainerSeqNo.equals(((ZHostedListservListInfo)candidate).mContainerSeqNo);
    }

    @Override
    public int hashCode()
    {
        // Order matters: with hashes 2 and 5 the result is 31*2+5=67, while swapping them gives
        // 31*5+2=157.
        return 31 * mListSeqNo.hashCode() + mContainerSeqNo.hashCode();
    }

    public synchronized HostedListservList getHostedList(final CacheScope cacheScope)
        throws ZXObjectStoreException, InternalServerException, HostedListBase.ListNotFoundException
    {
        // ---------------------------------------------------------------------
        // Fetch.
        // ---------------------------------------------------------------------
        final ListContainer lc = LUIMain.getListContainerCache().getEntry(cacheScope, mContainerSeqNo);
        // Stays null when the container is absent from the cache, leading to
        // ListNotFoundException.
        HostedListBase hl = null;
        if (lc != null)
        {
            hl = lc.getHostedList(mListSeqNo);
        }

        // ---------------------------------------------------------------------
        // Return.
        // ---------------------------------------------------------------------
        if (hl != null)
        {
            // A list of another HostedListBase subtype here throws ClassCastException.
            return (HostedListservList)hl;
        }

        throw new HostedListBase.ListNotFoundException();
    }
}
