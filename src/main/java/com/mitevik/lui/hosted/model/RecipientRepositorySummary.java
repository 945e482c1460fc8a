/*
 * Builds one summary per group or single-user owner found in the registry under the list-container
 * and lookup-table keys, recording the owner's name, whether the owner still exists, and counts of
 * containers/lists and selection lists. getSummaryList runs addSummariesToList over four registry
 * subkey sets, collecting into a Hashtable keyed by a "G" or "N" prefix plus the raw ID, so each
 * owner is summarized once. It then returns the summaries sorted by SummaryComparator. That
 * prefixed ID becomes mUserID, and getCacheScope and getOwnerKey strip the first character to
 * recover the raw group name or numeric user ID.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;

import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

public class RecipientRepositorySummary
{
    public final String mOwnerName;
    public final String mUserID;
    public final boolean mOwnerIsGroup;
    public final boolean mOwnerExists;
    public final int mContainersAndListsCount;
    public final int mSelectionListCount;

    /**
     * Leaves both counts at -1, a value the counting path in addSummariesToList does not store for
     * the selection-list count, since that is a collection size.
     */
    public RecipientRepositorySummary(final String userID) throws ZXObjectStoreException, ZXRemoteException
    {
        this(userID, -1, -1);
    }

    public RecipientRepositorySummary(final String userIDParameter, final int containersAndListsCount,
                                      final int selectionListCount) throws ZXObjectStoreException, ZXRemoteException
    {
        mUserID = userIDParameter;
        // The ID must be non-empty, or substring throws; any prefix other than "G" is treated as a
        // single user whose remainder must parse as an integer at the user lookup.
        mOwnerIsGroup = "G".equals(mUserID.substring(0, 1));

        if (mOwnerIsGroup)
        {
            final String ownerGroup = mUserID.substring(1);

            mOwnerName = LUIMain.getAccountValidator().getGroupName(ownerGroup);

            // get account owners of all accounts included in target group
            mOwnerExists = !LUIMain.getGroupMembers(() -> ownerGroup).isEmpty();   
        }
        else
        {
            // For example, "N42" looks up user 42; an unknown user leaves mOwnerName null, and the
            // comparator sorts such owners first.
            User owner = LUIMain.getUserCache().getUser(Integer.valueOf(mUserID.substring(1)));

            mOwnerExists = owner != null;

            mOwnerName = mOwnerExists 
                    ? owner.getmName() 
                    : null;   
        }

        mContainersAndListsCount = containersAndListsCount;
        mSelectionListCount = selectionListCount;
    }
    
    
    
    public synchronized CacheScope getCacheScope()
    {
        // The scope's argument type must match the one addSummariesToList uses: the group name as
        // a String, or the user ID as an Integer.
        return mOwnerIsGroup
                ? new CacheScope(mUserID.substring(1))
                : new CacheScope(Integer.valueOf(mUserID.substring(1)));
    }
    
    
    
    public synchronized LUIReg.Key getOwnerKey(final LUIReg.Key listKey)
    {
        // For example, mUserID "N42" yields listKey.subkeyForSingle().subkey("42").
        return mOwnerIsGroup
                ? listKey.subkeyForGroup().subkey(mUserID.substring(1))
                : listKey.subkeyForSingle().subkey(mUserID.substring(1));
    }
    
    
    
    public static Iterator<RecipientRepositorySummary> getSummaryList() throws InternalServerException
    {
        final Hashtable<String, RecipientRepositorySummary> result = new Hashtable<>();

        final ListContainerCache cache = LUIMain.getListContainerCache();

        // Container keys are walked first; the lookup-table passes only add owners not already
        // present, still counting their containers from the cache.
        addSummariesToList(cache, result, LUIReg.Key.LIST_CONTAINER.subkeyForGroup(), true);

        addSummariesToList(cache, result, LUIReg.Key.LIST_CONTAINER.subkeyForSingle(), false);

        addSummariesToList(cache, result, LUIReg.Key.LOOKUP_TABLE.subkeyForGroup(), true);

        addSummariesToList(cache, result, LUIReg.Key.LOOKUP_TABLE.subkeyForSingle(), false);

        // Ties on owner name fall back to the unique prefixed ID, so the TreeSet drops no summary
        // as a duplicate.
        final TreeSet<RecipientRepositorySummary> summaryList = new TreeSet<>(new SummaryComparator());

        summaryList.addAll(result.values());

        return summaryList.iterator();
    }

    

    private static void addSummariesToList(final ListContainerCache cache,
                                           final Hashtable<String, RecipientRepositorySummary> summaries,
                                           final LUIReg.Key listTypeKey,
                                           final boolean isGroupKey) throws InternalServerException
    {
        try
        {
            final Vector<LUIReg.Key> keys = LUIMain.getRegistry().getSubkeys(listTypeKey);

            for (int i = 0; i < keys.size(); i++)
            {
                // The last subkey is the raw ID without the "G"/"N" prefix.
                final String userID = keys.elementAt(i).getLastSubkey();

                final String summaryKey = (isGroupKey ? "G" : "N") + userID;

                if (summaries.get(summaryKey) == null)
                {
                    int containersAndListsCount = 0;

                    // For single users the subkey must be numeric; a NumberFormatException is not
                    // caught below.
                    final CacheScope cacheScope = (isGroupKey
                                                            ? new CacheScope(userID)
                                                            : new CacheScope(Integer.valueOf(Integer.parseInt(userID))));

                    final Iterator<String> listContainerSequenceNumbers = cache.getEntrySeqNosOrdered(cacheScope);

                    while (listContainerSequenceNumbers.hasNext())
                    {
                        final ListContainer listContainer = cache.getEntry(
                                cacheScope,
                                listContainerSequenceNumbers.next());

                        // A sequence number with no cached entry adds nothing to the count.
                        if (listContainer != null)
                        {
                            containersAndListsCount++;

                            // Each container counts once, plus its hosted lists when it is in
                            // MULTIPLE mode: a MULTIPLE container with 3 lists adds 4, and one in
                            // any other mode adds 1.
                            if (listContainer.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE)
                            {
                                containersAndListsCount += listContainer.getHostedListsCount();
                            }
                        }
                    }

                    // Selection lists are counted as the registry entries directly under this
                    // owner's lookup-table key.
                    final LUIReg.Key selectionListKey = (isGroupKey
                                    ? LUIReg.Key.LOOKUP_TABLE.subkeyForGroup()
                                    : LUIReg.Key.LOOKUP_TABLE.subkeyForSingle()).subkey(userID);

                    summaries.put(summaryKey,
                                  new RecipientRepositorySummary(summaryKey,
                                           containersAndListsCount,
                                           LUIMain.getRegistry().getEntries(selectionListKey).size()));
                }
            }
        }
        catch (final ZXObjectStoreException | ZXRemoteException exc)
        {
            // Store and remote failures, including those from the constructor's owner lookups,
            // surface as a single InternalServerException.
            throw new InternalServerException("Unable to provide recipient repository summary", exc);
        }
    }

    private static class SummaryComparator implements Comparator<RecipientRepositorySummary>
    {
        @Override
        public boolean equals(final Object obj)
        {
            return false;
        }

        @Override
        public int compare(final RecipientRepositorySummary o1, final RecipientRepositorySummary o2)
        {
            if (o1 == o2)
            {
                return 0;
            }

            if (o1 == null)
            {
                return -1;
            }

            if (o2 == null)
            {
                return 1;
            }

            // Unnamed owners come before named ones and are ordered among themselves by prefixed
            // ID. Named owners are ordered by name, then by ID; with equal names, "G…" sorts
            // before "N…".
            if (o1.mOwnerName == null)
            {
                if (o2.mOwnerName == null)
                {
                    return o1.mUserID.compareTo(o2.mUserID);
                }

                return -1;
            }

            if (o2.mOwnerName == null)
            {
                return 1;
            }

            final int byName = o1.mOwnerName.compareTo(o2.mOwnerName);

            return byName != 0 ? byName : o1.mUserID.compareTo(o2.mUserID);
        }
    }
}
