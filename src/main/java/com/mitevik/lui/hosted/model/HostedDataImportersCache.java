package com.mitevik.lui.hosted.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.SoftRefHashtable;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.db.HostedObjectType;
import com.mitevik.lui.hosted.model.it030.HostedDataImporter;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;

import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Caches the importers of one hosted object, keyed by importer sequence number. The registry key
 * depends on whether the object is a hosted list or a list container.
 */
public class HostedDataImportersCache
{
    private String mHostedObjectSeqNo;

    private HostedObjectType mHostedObjectType;

    /**
     * Generated importer objects. Only Importer objects that have been accessed
     * at least once since system startup will be added to this cache.
     *
     * The key to this cache is the importer sequence number.
     */
    private SoftRefHashtable<String, HostedDataImporter> mImporters;

    public HostedDataImportersCache(HostedObjectBase hostedObject, String hostedObjectSeqNo)
    {
        // Anything that is not a HostedListBase is treated as a list container, and this choice
        // fixes the registry key for all lookups.
        this.mHostedObjectType = hostedObject instanceof HostedListBase ? HostedObjectType.HOSTED_LIST : HostedObjectType.LIST_CONTAINER;
        this.mHostedObjectSeqNo = hostedObjectSeqNo;
        // getImporter treats a null from this table as a miss and reloads from the registry.
        this.mImporters = new SoftRefHashtable<>();
    }

    /**
     * @param importerName
     * @return true if an importer with the given name exists in the cache
     */
    public synchronized boolean isImporterWithNameInCache(String importerName) throws ZXObjectStoreException
    {
        return isImporterWithNameInCache(importerName, null);
    }

    /**
     * @param importerName
     * @param except an importer to be excluded from the search
     * @return true if an importer with the given name other than <code>except</code> exists in the cache
     */
    public synchronized boolean isImporterWithNameInCache(String importerName, HostedDataImporter except) throws ZXObjectStoreException
    {
        // do not allow null
        if (importerName == null)
        {
            throw new IllegalArgumentException("listName may not be empty");
        }

        // look for it
        LUIReg.Key importerRegKey = mHostedObjectType == HostedObjectType.HOSTED_LIST ? LUIReg.Key.HOSTED_LIST_IMPORTER :
                                                                                         LUIReg.Key.LIST_CONTAINER_IMPORTER;
        // The search reads the registry, not mImporters, so importers that have never been loaded
        // are found too.
        Vector importerEntries = LUIMain.getRegistry().getEntries(importerRegKey.subkey(mHostedObjectSeqNo));
        for (int i = 0; i < importerEntries.size(); i++)
        {
            HostedDataImporter importer = (HostedDataImporter) LUIMain.getRegistry().get(importerRegKey.subkey(mHostedObjectSeqNo),
                                                                  (LUIReg.Entry) importerEntries.elementAt(i));

            // The name match is exact and case-sensitive. An except without a sequence number
            // excludes nothing, so an unsaved importer is compared against all stored ones.
            if (importer.getmImporterName().equals(importerName)
                && (except == null || except.getmImporterSeqNo() == null || !except.getmImporterSeqNo().equals(importer.getmImporterSeqNo())))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @param importerSeqNo
     * @return The Importer identified by <code>seqNo</code> or <code>null</code>
     *         if no Importer with the given sequence number exists.
     */
    public synchronized HostedDataImporter getImporter(String importerSeqNo) throws InternalServerException
    {
        // do not allow null
        if (importerSeqNo == null)
        {
            throw new IllegalArgumentException("seqNo may not be null");
        }

        // see if the importer is in the cache already
        HostedDataImporter importer = mImporters.getRefObject(importerSeqNo);

        // see if the importer exists in the store
        if (importer == null)
        {
            try
            {
                // look for it
                LUIReg.Key importerRegKey = mHostedObjectType == HostedObjectType.HOSTED_LIST ? LUIReg.Key.HOSTED_LIST_IMPORTER :
                                                                                                LUIReg.Key.LIST_CONTAINER_IMPORTER;
                // A null from the registry is returned as is and is not cached.
                importer = (HostedDataImporter)LUIMain.getRegistry().get(
                        importerRegKey.subkey(mHostedObjectSeqNo),
                        LUIReg.Entry.make(importerSeqNo)
                        );
            }
            catch (ZXObjectStoreException e)
            {
                throw new InternalServerException("Error when trying to get hosted list "+importerSeqNo+" from store", e);
            }

            if (importer != null)
            {
                // once we've read the importer from the store, add it to the cache
                mImporters.putRefObject(importerSeqNo, importer);
            }
        }

        return importer;
    }

    /**
     * Deletes the importer identified
     *
     * @param importerSeqNo
     * @throws InternalServerException
     */
    public synchronized void deleteImporter(String importerSeqNo) throws InternalServerException
    {
        // do not allow delete(null)
        if (importerSeqNo == null)
        {
            throw new IllegalArgumentException("seqNo may not be null");
        }
        // The importer is loaded before its cache entry is removed, so an importer that is not
        // cached is still deleted from the store.
        HostedDataImporter importer = getImporter(importerSeqNo);
        // The entry is removed before importer.delete, so a failed delete leaves no stale cache
        // entry; the next getImporter reloads from the registry.
        mImporters.remove(importerSeqNo);
        if (importer != null)
        {
            importer.delete(mHostedObjectSeqNo, mHostedObjectType);
        }
    }

    /**
     * @return Returns an Iterator for enumerating all importers (sorted by name, case insensitive)
     *         related to the hosted object whose importers are listed here.
     */
    public synchronized Iterator<HostedDataImporter> getImporters() throws InternalServerException
    {
        // Pairs are compared by name only, ignoring case. A second importer whose name differs
        // only in case is not added, because TreeSet keeps the first equal element.
        TreeSet<Pair<String, HostedDataImporter>> importers = new TreeSet((obj1, obj2) -> {
            Pair<String, HostedDataImporter> p1 = (Pair<String, HostedDataImporter>) obj1;
            Pair<String, HostedDataImporter> p2 = (Pair<String, HostedDataImporter>) obj2;
            return p1.mFirst.compareToIgnoreCase(p2.mFirst);
        });

        try
        {
            // get them from the registry
            LUIReg.Key importerRegKey = mHostedObjectType == HostedObjectType.HOSTED_LIST ? LUIReg.Key.HOSTED_LIST_IMPORTER :
                                                                                             LUIReg.Key.LIST_CONTAINER_IMPORTER;
            Vector importerEntries = LUIMain.getRegistry().getEntries(importerRegKey.subkey(mHostedObjectSeqNo));
            for (int i = 0; i < importerEntries.size(); i++)
            {
                // Each importer goes through getImporter, so listing them also fills the cache.
                HostedDataImporter importer = getImporter(((LUIReg.Entry) importerEntries.elementAt(i)).mName);

                importers.add(new Pair<String, HostedDataImporter>(importer.getmImporterName(), importer));
            }
        }
        catch (ZXObjectStoreException e)
        {
            throw new InternalServerException(e);
        }

        // return the list as iterator
        Iterator<Pair<String, HostedDataImporter>> innerIterator = importers.iterator();
        // The iterator is read-only, and remove always throws.
        return new Iterator<HostedDataImporter>(){
            @Override
            public boolean hasNext() {
                return innerIterator.hasNext();
            }
            @Override
            public HostedDataImporter next() {
                return innerIterator.next().mSecond;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }};
    }

    /**
     * @return Returns the number of importers which exist for this hosted object
     */
    public synchronized int getImporterCount() throws InternalServerException
    {
        LUIReg.Key importerRegKey = mHostedObjectType == HostedObjectType.HOSTED_LIST ? LUIReg.Key.HOSTED_LIST_IMPORTER :
                                                                                         LUIReg.Key.LIST_CONTAINER_IMPORTER;
        try
        {
            // Counts registry entries, so this can exceed the number returned by getImporters when
            // names collide ignoring case.
            return LUIMain.getRegistry().getEntries(importerRegKey.subkey(mHostedObjectSeqNo)).size();
        }
        catch (ZXObjectStoreException e)
        {
            throw new InternalServerException(e);
        }
    }
}
