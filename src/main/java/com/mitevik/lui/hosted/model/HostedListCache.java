package com.mitevik.lui.hosted.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.SynchronizedMemoryCache;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;

import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Caches the hosted lists of one list container. Methods that change the cache assert that the
 * caller holds the container's write lock.
 */
public class HostedListCache
{
    private final ListContainer mMyListContainer;

    /**
     * Generated List objects. Only List objects that have been accessed
     * at least once since system startup will be added to this cache.
     *
     */
    private final SynchronizedMemoryCache<String, HostedListBase> mLists;

    /**
     * Cached first list of this container (by name, case insensitive); reset when a list is deleted.
     */
    private volatile HostedListBase mFirstList;

    public HostedListCache(final ListContainer lc)
    {
        mMyListContainer = lc;
        mLists = new SynchronizedMemoryCache<>(HostedListBase.class);
    }

    /**
     * @param s
     * @return The List identified by <code>seqNo</code> or <code>null</code>
     *         if no List with the given sequence number exists in this Folder.
     */
    @Nullable
    public HostedListBase getList(final String s) throws InternalServerException
    {
        assert s != null;

        // Loaded lists are bound to this container by initListAfterLoad before they are cached. A
        // null from the registry is returned as is.
        return mLists.get(s, entry -> {
            HostedListBase l = null;
            try
            {
                l = (HostedListBase)LUIMain.getRegistry().get(LUIReg.Key.HOSTED_LIST.subkey(mMyListContainer.getmSeqNo()), LUIReg.Entry.make(s));
                if (l != null)
                {
                    l.initListAfterLoad(mMyListContainer);
                }
            }
            catch (ZXObjectStoreException e)
            {
                throw new InternalServerException("Error when trying to load hosted list " + s + " from store", e);
            }
            return l;
        });
    }

    public void replace(final String listSeqNo, final HostedListBase hostedListBase) throws InternalServerException
    {
        // The list for listSeqNo must exist, because the result of getList is used without a null
        // check.
        assert Sync.hasWriteLock(mMyListContainer);

        final HostedListBase curHostedListBase = getList(listSeqNo);

        // The old instance is marked invalid before the new one takes its place.
        curHostedListBase.setInvalid();

        // Compared by identity, so mFirstList follows the replacement only if it was this very
        // instance.
        if(mFirstList == curHostedListBase)
        {
            mFirstList = hostedListBase;
        }

        mLists.put(listSeqNo, hostedListBase);
    }

    public HostedListBase getFirstList() throws InternalServerException
    {
        // Computed lazily. For a container with no lists it stays null and is recomputed on every
        // call.
        if (mFirstList == null)
        {
            Iterator listsIgnoreNameDuplicates = getListsIgnoreNameDuplicates();

            if (listsIgnoreNameDuplicates.hasNext())
            {
                mFirstList = (HostedListBase) listsIgnoreNameDuplicates.next();
            }
        }

        return mFirstList;
    }

    public void addListToCache(final HostedListBase list)
    {
        assert list != null;
        assert list.getmSeqNo() != null : "list was not yet stored, can't add to cache";
        assert Sync.hasWriteLock(mMyListContainer);

        mLists.put(list.getmSeqNo(), list);   // add list to cache
    }

    public boolean checkIfListExistsAndDelete(final String listSeqNo, final boolean deleteFromConverterTable) throws InternalServerException
    {
        assert listSeqNo != null;
        assert Sync.hasWriteLock(mMyListContainer);

        final HostedListBase list = getList(listSeqNo);

        // do not allow delete(null) or delete(list not existing)
        if (list == null)
        {
            return false;
        }

        // delete stored list
        mFirstList = null;
        mLists.remove(listSeqNo);

        // The list is removed from the cache first, then deleted, and then its table conversions
        // are cleaned up.
        list.delete(deleteFromConverterTable);

        TableConverter.cleanUpAfterDelete(list);

        TableConverterV2.abortAndCleanupConversions(list);

        return true;
    }

    /**
     * @return Returns an Iterator for enumerating all lists (sorted by name, case insensitive)
     *         which are assigned to this Folder.
     */
    public Iterator<HostedListBase> getListsIgnoreNameDuplicates() throws InternalServerException
    {
        // create a TreeSet of HostedListBase objects
        // (sorted by list name)
        final TreeSet<Pair<String, HostedListBase>> listsSorted = new TreeSet((obj1,obj2) -> {
            Pair<String, HostedListBase> p1 = (Pair<String, HostedListBase>)obj1;
            Pair<String, HostedListBase> p2 = (Pair<String, HostedListBase>)obj2;
            return p1.mFirst.compareToIgnoreCase(p2.mFirst);
        });
        try
        {
            // get them from the registry
            final String folderSeqNo = mMyListContainer.getmSeqNo();
            // A container without a sequence number yields an empty iterator instead of a registry
            // lookup.
            if (folderSeqNo != null)
            {
                final Vector listEntries = LUIMain.getRegistry().getEntries(LUIReg.Key.HOSTED_LIST.subkey(folderSeqNo));
                for (int i = 0; i < listEntries.size(); i++)
                {
                    HostedListBase theList = getList(((LUIReg.Entry) listEntries.elementAt(i)).mName);
                    if (theList != null)
                    {
                        listsSorted.add(new Pair(theList.getmName(), theList));
                    }
                }
            }
        }
        catch (ZXObjectStoreException e)
        {
            throw new InternalServerException(e);
        }

        // return the list as iterator
        final Iterator<Pair<String, HostedListBase>> innerIterator = listsSorted.iterator();
        return new Iterator<HostedListBase>() {
            @Override
            public boolean hasNext() {
                return innerIterator.hasNext();
            }
            @Override
            public HostedListBase next() {
                return innerIterator.next().mSecond;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
   }

    /**
     * @return Returns an Iterator for enumerating all lists which are assigned to this Folder
     */
    public Iterator<HostedListBase> getListsIncludingNameDuplicates() throws InternalServerException
    {
        // create a vector of HostedList objects
        final Vector<HostedListBase> listsVector = new Vector();
        try
        {
            // get them from the registry
            final Vector listEntries = LUIMain.getRegistry().getEntries(LUIReg.Key.HOSTED_LIST.subkey(mMyListContainer.getmSeqNo()));
            for (int i = 0; i < listEntries.size(); i++)
            {
                HostedListBase theList = getList(((LUIReg.Entry) listEntries.elementAt(i)).mName);
                if (theList != null)
                {
                    listsVector.add(theList);
                }
            }
        }
        catch (ZXObjectStoreException e)
        {
            throw new InternalServerException(e);
        }

        return listsVector.iterator();
   }

    /**
     * @return Returns the number of Hosted Lists which are assigned to this Folder
     */
    public int getListCount() throws InternalServerException
    {
        try
        {
            // Counts registry entries, including lists that load as null or share a name ignoring
            // case.
            return LUIMain.getRegistry().getEntries(LUIReg.Key.HOSTED_LIST.subkey(mMyListContainer.getmSeqNo())).size();
        }
        catch (ZXObjectStoreException e)
        {
            throw new InternalServerException(e);
        }
    }

}
