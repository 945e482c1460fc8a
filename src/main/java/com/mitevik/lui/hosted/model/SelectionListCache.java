/*
 * Caches selection lists, each keyed by a sequence-number string within a CacheScope, and tracks
 * which user columns reference each list. Instances come only from createSelectionListCache, and
 * all of them share one static multi-lock that is also handed to CacheBase. Deleting an entry
 * reads it, takes its write lock and reads it again, and refuses while columns still reference it.
 * Column references are kept in step by registerColumnRefs, which calls unregisterColumnRefs for
 * the old column set before registering the new one.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.SingletonException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.ScopeAwareMultiLock;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;

import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

public class SelectionListCache extends CacheBase<DBSelectionList>
{
	// Ensure singleton
    private static boolean sIsCreated;
    
    /**
     * The flag is set before the constructor runs, so any second call throws SingletonException,
     * even if the first construction failed.
     */
    public static SelectionListCache createSelectionListCache()
        throws SingletonException
    {
        if (sIsCreated)
            throw new SingletonException("SelectionListCache may be instantiated only once");
        sIsCreated = true;
        return new SelectionListCache();
    }

    /**
     * Sequence numbers for new entries come from the lookup-table registry key and its next-seq-no
     * entry, and every entry uses the shared static lock.
     */
    protected SelectionListCache()
    {
		super(new CacheBase.SeqNoSynchronizer(LUIReg.Key.LOOKUP_TABLE, LUIReg.Entry.NEXT_SEQ_NO),
			  MULTI_SELECTION_LIST_LOCK, 
			  DBSelectionList.class);
    }

    @NotNull
    protected LUIReg.Key getBaseKey()
    {
        return LUIReg.Key.LOOKUP_TABLE;
    }

    @NotNull
    protected String getMyName()
    {
        return "selectionList";
    }

    /**
     * A single static instance, so every cache entry and operation goes through the same
     * multi-lock.
     */
    public static final MultiSelectionListLock MULTI_SELECTION_LIST_LOCK = new MultiSelectionListLock();

    public static class MultiSelectionListLock extends ScopeAwareMultiLock
    {
        /**
         * The check runs only inside an assert, so with assertions disabled this method does
         * nothing; with them enabled it warns when a lock of a class in LOWER_LEVEL_LOCK_CLASSES
         * is already held.
         */
        public void detectPossibleDeadlock(Sync.LockedObjectList lockedObjectList,
                boolean softDeadlockCheck)
        {
            assert Sync.checkNoLowerLevelLockWarnings(
                    "SelectionListCache.MULTI_SELECTION_LIST_LOCK",
                    lockedObjectList,
                    LOWER_LEVEL_LOCK_CLASSES,
                    LUIMain.sLogger);
        }

        // Any lower-level lock should be added here. If in doubt, it does not
        // hurt to add a lock here, it _does_ hurt, however, when a crucial lock
        // is left out...
        public static final Set<Class<? extends Sync.LockTargetBase>> LOWER_LEVEL_LOCK_CLASSES =
                Util.asHashSet(
                        DBSelectionList.class,
                        User.class);

        /**
         * Also adds the classes that DBSelectionList and User treat as lower-level, so locks held
         * below those levels are caught too.
         */
        static
        {
            LOWER_LEVEL_LOCK_CLASSES.addAll(DBSelectionList.LOWER_LEVEL_LOCK_CLASSES);
            LOWER_LEVEL_LOCK_CLASSES.addAll(User.LOWER_LEVEL_LOCK_CLASSES);
        }
    }
    
    /**
     * Returns false only when the entry exists and is still referenced; a missing entry, or one
     * removed while waiting for the lock, counts as deleted and returns true.
     */
    public boolean handleDeleteSelectionList(CacheScope scope, String gklSeqNoAsString, boolean userInitiated)
        throws InternalServerException
    {
        DBSelectionList sl = getEntry(scope, gklSeqNoAsString);
        if(null != sl)
        {
            try(Sync.Lock unused = Sync.getWriteLock(sl))
            {
                // Re-read under the lock, the entry may have been removed meanwhile
                sl = getEntry(scope, gklSeqNoAsString);
                if(null != sl)
                {
                    // A positive count means user columns still point at this list, so deleting it
                    // would leave those columns dangling.
                    if(sl.getmObjectReferencesCount() > 0)
                    {
                        return false;
                    }
                    else
                    {
                        super.deleteEntry(scope, gklSeqNoAsString, userInitiated, false);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Works in two passes so that a missing list throws before any old reference is touched. The
     * first pass groups the new columns by selection-list seq-no, and each reference records the
     * column name and its index in the all-columns list. For example, columns at indexes 0 and 2
     * that both use list "5" give {"5": [(name0, 0), (name2, 2)]}. The second pass drops the old
     * references and registers each group with one call.
     */
    public void registerColumnRefs(String objectType, String subscribedObjOrSubscriberID, String recipientKey, String recipientID,
            UserColumns newColumns, UserColumns oldColumns, CacheScope targetScope)
        throws InternalServerException
    {
        Hashtable<String,Vector<DBSelectionList.ZColumnReference>> refsPerSL = new Hashtable<>();
        for (int i = 0; i < newColumns.sizeOfAll(); i++)
        {
            UserColumnDefinition colDef = newColumns.getFromAll(i);
            SelectionListSource slSource = colDef.getmSelectionListSource();
            // A seq-no of "-1" means no list is attached, so that column is skipped.
            if (slSource != null && slSource.getmSelectionListSeqNo()!=null && !"-1".equals(slSource.getmSelectionListSeqNo()))
            {
                String selectionListSeqNo = slSource.getmSelectionListSeqNo();
                DBSelectionList sl = getEntry(targetScope, selectionListSeqNo);
                if (sl==null)
                {
                    throw new InternalServerException("Could not find selection list with seq-no "+selectionListSeqNo);
                }

                Vector<DBSelectionList.ZColumnReference> columnReferenceVector = refsPerSL.computeIfAbsent(selectionListSeqNo, k -> new Vector<>());
                columnReferenceVector.add(new DBSelectionList.ZColumnReference(colDef.getmName(), i));
            }
        }

        // Runs only after every new list has been found, so a failed validation leaves the old
        // registration unchanged.
        unregisterColumnRefs(subscribedObjOrSubscriberID, recipientID, oldColumns, targetScope);
        for (String selectionListSeqNo : refsPerSL.keySet())
        {
            // Looked up again; a list removed since validation is skipped without error.
            DBSelectionList sl = getEntry(targetScope, selectionListSeqNo);
            if (sl!=null)
            {
                sl.registerColumnRef(objectType, subscribedObjOrSubscriberID, recipientKey, recipientID, refsPerSL.get(selectionListSeqNo));
            }
        }
    }

    /**
     * A null oldColumns does nothing. Each old column that names a list causes one unregister
     * call, so a list used by several columns is unregistered several times, and lists no longer
     * in the cache are skipped.
     */
    public void unregisterColumnRefs(String subscribedObjOrSubscriberID, String recipientID,
            UserColumns oldColumns, CacheScope targetScope)
        throws InternalServerException
    {
        if (oldColumns!=null)
        {
            for (int i = 0; i < oldColumns.sizeOfAll(); i++)
            {
                UserColumnDefinition colDef = oldColumns.getFromAll(i);
                SelectionListSource slSource = colDef.getmSelectionListSource();
                if (slSource != null && slSource.getmSelectionListSeqNo()!=null)
                {
                    DBSelectionList sl = getEntry(targetScope, slSource.getmSelectionListSeqNo());
                    if (sl!=null)
                    {
                        sl.unregisterColumnRef(subscribedObjOrSubscriberID, recipientID);
                    }
                }
            }
        }
    }
}
