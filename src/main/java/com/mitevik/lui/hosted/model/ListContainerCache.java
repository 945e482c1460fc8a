/*
 * Keeps the one cache of ListContainer entries. It is built on CacheBase with registry-backed
 * sequence-number sources for containers, hosted lists and importers, and it locks through one
 * shared MultiContainerLock. createListContainerCache may run only once; it seeds the next
 * hosted-list sequence number from the registry when none is stored. setDatabaseReady then starts
 * a background thread that periodically purges unsubscribed addresses from HostedListservList
 * tables, while cleanupHostedData repairs containers at startup and drops orphaned subscribe-time
 * statistics. Static helpers check names against the cache and record, per host, which containers
 * are linked to WA.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.EmptyIterator;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.ExceptionAwareIteratorWrapper;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NestedExceptionAwareIterator;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.SingletonException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.db.HostedObjectType;
import com.mitevik.lui.db.tables.SubscribeTimeStatsTable;
import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration;
import com.mitevik.lui.hosted.model.it019.ListservListImportPhase;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.ScopeAwareMultiLock;
import com.mitevik.lui.model.ScopeLevelListservConnector;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class ListContainerCache extends CacheBase<ListContainer>
{
    /**
     * Private; instances are created by createListContainerCache().
     */
    private ListContainerCache()
    {
        // Containers take their own sequence numbers from the NEXT_SEQ_NO entry under the
        // LIST_CONTAINER key. The static MULTI_CONTAINER_LOCK is handed to CacheBase as this
        // cache's multi lock.
        super(new CacheBase.SeqNoSynchronizer(LUIReg.Key.LIST_CONTAINER, LUIReg.Entry.NEXT_SEQ_NO), MULTI_CONTAINER_LOCK, ListContainer.class);
    }



    /**
     * I am the only ListContainerCache which is allowed to exist, so I guard against multiple creations.
     */
    private static boolean sIsCreated = false;

    /**
     * Signals whether the database connection is ready.
     */
    private static boolean sDatabaseReady = false;


    /**
     * Factory
     */
    public static ListContainerCache createListContainerCache()
            throws SingletonException, InternalServerException
    {
        if (sIsCreated)
        {
            throw new SingletonException("ListContainerCache may be instantiated only once");
        }
        // The flag is set before construction and before the registry seeding, so a factory call
        // that later throws still blocks every further call.
        sIsCreated = true;

        ListContainerCache res = new ListContainerCache();

        LUIReg reg = LUIMain.getRegistry();
        try
        {
            // Seeding runs only when NEXT_LIST_SEQ_NO is absent. Each entry name under every
            // HOSTED_LIST subkey is read as an integer list sequence number, and one past the
            // highest is stored. For example, entry names 3, 7 and 5 store 8. With no entries,
            // highestUsedSeqNo stays -1 and nothing is stored.
            if (reg.get(LUIReg.Key.LIST_CONTAINER, LUIReg.Entry.NEXT_LIST_SEQ_NO) == null)
            {
                Vector<LUIReg.Key> hostedListKeys = reg.getSubkeys(LUIReg.Key.HOSTED_LIST);
                
                int highestUsedSeqNo = -1;
                
                for (int i = 0; i < hostedListKeys.size(); i++)
                {
                    LUIReg.Key hostedListKey = hostedListKeys.elementAt(i);
                    Vector<LUIReg.Entry> entries = reg.getEntries(hostedListKey);
                    
                    for (int j = 0; j < entries.size(); j++)
                    {
                        LUIReg.Entry regEntry = entries.elementAt(j);

                        int seqNo = regEntry.nameAsInt();
                        
                        highestUsedSeqNo = Math.max(highestUsedSeqNo, seqNo);
                    }
                }
                
                
                if (highestUsedSeqNo >= 0)
                {
                    reg.put(LUIReg.Key.LIST_CONTAINER, LUIReg.Entry.NEXT_LIST_SEQ_NO, highestUsedSeqNo + 1);
                }
            }
        }
        catch (ZXObjectStoreException e)
        {
            throw new InternalServerException("Error updating nextListSeqNo", e);
        }


        return res;
    }


    /**
     * Sequence number source for hosted lists.
     * For my nextSeqNo - for list containers - see super.
     */
    public final CacheBase.SeqNoSynchronizer mListSeqNoSynchronizer =
        new CacheBase.SeqNoSynchronizer(LUIReg.Key.LIST_CONTAINER, LUIReg.Entry.NEXT_LIST_SEQ_NO);


    /**
     * Sequence number source for hosted data importers.
     */
    public final CacheBase.SeqNoSynchronizer mHostedDataImporterSeqNoSynchronizer =
        new CacheBase.SeqNoSynchronizer(LUIReg.Key.LIST_CONTAINER, LUIReg.Entry.NEXT_IMPORTER_SEQ_NO);



    /**
     * Validates a new container name, or a hosted list name.
     */
    public static ActionErrors validateContainerName(HttpSession httpSession, ListContainer excludeEntry, String newContainerName)
            throws InternalServerException
    {
        // Returns an empty ActionErrors when the name is free. On a clash it adds a general error
        // under "errors" and a field marker under "mName".
        ActionErrors res = new ActionErrors();

        // The session's User serves as the CacheScope, so names are compared only within that
        // user's scope.
        User cacheScope = (User) httpSession.getAttribute(User.SESSION_KEY);

        // MULTI_CONTAINER_LOCK is held for this scope across both findSeqNoOfEntry and getEntry,
        // so the seq no found is resolved under the same lock.
        try (Sync.Lock lock = Sync.getLock(ListContainerCache.MULTI_CONTAINER_LOCK, cacheScope))
        {
            ListContainerCache listContainerCache = LUIMain.getListContainerCache();

            // excludeEntry is handed to findSeqNoOfEntry as the entry to leave out of the search.
            String resSeqNo = listContainerCache.findSeqNoOfEntry(cacheScope, newContainerName, excludeEntry);

            if (resSeqNo != null)
            {
                ListContainer existingEntry = listContainerCache.getEntry(cacheScope, resSeqNo);

                // If the entry can no longer be fetched, no error is reported.
                if (existingEntry != null) // double check, paranoia
                {
                    // The message depends on the clashing entry: a SINGLE container reports a
                    // list-name clash, any other mode reports a container-name clash.
                    String actionError =
                        (existingEntry.getMembershipAreaMode() == MembershipAreaMode.SINGLE ?
                            "hosted.err.listNameAlreadyExists"
                          : "hosted.err.containerNameAlreadyExists");

                    res.add("errors", new ActionError(actionError));
                    res.add("mName", new ActionError("hosted.err.fieldMarker"));
                }
            }
        }

        return res;
    }


    /**
     * Must be called once, after the main database is usable; the assertion catches a second call
     * when assertions are enabled. The call starts one cleanup thread that loops until it is
     * interrupted.
     */
    public void setDatabaseReady()
    {
        assert ! sDatabaseReady;

        sDatabaseReady = true;

        Thread cleanupThread = new Thread("CleanupLISTSERVSubscribers")
        {
            public void run()
            {
                // Each pass sleeps first, so the first cleanup happens one interval after this
                // call. The labelled loop is left only on InterruptedException.
                container: for (;;)
                {
                    // Declared outside the try so the error handler can name the container and
                    // list being processed when the failure happened.
                    ListContainer container = null;
                    HostedListBase hostedList = null;

                    try
                    {
                        // The interval is re-read on every pass, so a changed
                        // UNSUBSCRIBED_CLEANUP_INTERVAL applies from the next cycle. The value is
                        // in minutes: the default 10 gives 10 * 1000 * 60 = 600000 ms.
                        long cleanupMillis = LUIMain.sIniValues.getIniLong(LUIIni.Entry.UNSUBSCRIBED_CLEANUP_INTERVAL, 10) * 1000 * 60;

                        LUIMain.sLogger.log("Next unsubscribed LISTSERV list subscribers cleanup: " + new Date(System.currentTimeMillis() + cleanupMillis));

                        sleep(cleanupMillis);

                        // Each pass enters the gatekeeper and opens one main DB connection, which
                        // is shared by all lists in that pass. Both are closed at the end of the
                        // pass, also on exception.
                        try (Gatekeeper gk = LUIMain.GATEKEEPER.enter();
                                Connection connection = LUIMain.getMainDBConnection())
                        {
                            // Walks the entries returned by CacheBase.getEntryList, which takes no
                            // scope argument here.
                            ExceptionAwareIterator<CacheBase.EntryInfo<ListContainer>> iterator = getEntryList();

                            long foundUnsubscribes = 0;
                            long cleanedLists = 0;

                            while (iterator.hasNext())
                            {
                                CacheBase.EntryInfo<ListContainer> eInfo = iterator.next();
                                container = eInfo.mEntry;

                                Iterator<HostedListBase> itLists = container.getHostedLists();

                                while (itLists.hasNext())
                                {
                                    hostedList = itLists.next();

                                    // Only HostedListservList entries are cleaned; every other
                                    // list type is skipped.
                                    if (hostedList instanceof HostedListservList)
                                    {
                                        // The container write lock is taken before the list's
                                        // write lock. Both are released after each list, so the
                                        // container is not held for the whole pass.
                                        try (Sync.Lock containerLock = Sync.getWriteLock(container);
                                                Sync.Lock hostedListLock = Sync.getWriteLock(hostedList))
                                        {
                                            // Lists whose table has not been created yet are
                                            // skipped.
                                            if (hostedList.ismTableCreated())
                                            {
                                                // Passes the container's seq no, its e-mail column
                                                // name and its charset. The returned count is added
                                                // to the totals as deleted subscribers.
                                                long foundOnCurrentList = ((HostedListservList) hostedList).cleanupEMailUnsubscribes(connection,
                                                        container.getmSeqNo(), container.getUEMailColumnName(), container.getmCharset());

                                                // A list counts as cleaned only when its count is
                                                // above zero. For example, three lists returning 2,
                                                // 0 and 5 give 7 deleted subscribers from 2 lists.
                                                if (foundOnCurrentList > 0)
                                                {
                                                    foundUnsubscribes += foundOnCurrentList;
                                                    cleanedLists++;
                                                }
                                            }
                                        }
                                    }
                                }

                                // Reset after each container so an error raised by the outer
                                // iterator is not blamed on the previous container's last list.
                                hostedList = null;
                            }

                            container = null;


                            if (foundUnsubscribes > 0)
                            {
                                LUIMain.sLogger.log("Unsubscribed LISTSERV list subscribers cleanup: " +
                                        "Deleted a total of " + foundUnsubscribes + " subscribers " +
                                        "from " + cleanedLists + " LISTSERV lists.");
                            }
                            else
                            {
                                LUIMain.sLogger.log("Unsubscribed LISTSERV list subscribers cleanup: No unsubscribed subscribers found.");
                            }
                        }
                    }
                    catch (InterruptedException e)
                    {
                        // Interruption is the only way the thread ends, whether it comes during
                        // sleep or during a pass.
                        break container;
                    }
                    catch (ExceptionAwareIterator.IteratorException | SQLException | InternalServerException e)
                    {
                        // Any other listed failure ends only the current pass. The message names
                        // the container and, when known, the list; after logging, the loop sleeps
                        // and tries again.
                        StringBuilder sb = new StringBuilder("Error while cleaning up LISTSERV unsubscribes");

                        if (container != null)
                        {
                            sb.append(", ");

                            container.appendLogMessagePart(sb);

                            if (hostedList != null)
                            {
                                sb.append(", ");

                                hostedList.appendLogMessagePart(sb);
                            }
                        }

                        sb.append(": ").append(Util.getStackTrace(e));

                        LUIMain.sLogger.logAndNotify(sb.toString());
                    }
                }
            }
        };

        // No daemon flag is set, so the thread inherits the daemon status of the thread calling
        // this method.
        cleanupThread.start();
    }


    /**
     * Startup repair over every cached container. It finishes or removes interrupted list imports,
     * reconciles each non-SINGLE container's tree with its hosted lists, and records every
     * container and list seq no. Subscribe-time statistics for objects not recorded are then
     * deleted. Errors are logged and notified rather than thrown.
     */
    public void cleanupHostedData()
    {
        try (Gatekeeper gk = LUIMain.GATEKEEPER.enter();
                Connection connection = LUIMain.getMainDBConnection())
        {
            // Holds every container and hosted list seen, by seq no and type. The statistics step
            // treats any stats row absent from here as left over.
            Vector<Pair<Object, HostedObjectType>> containersAndLists = new Vector<>();

            ExceptionAwareIterator<CacheBase.EntryInfo<ListContainer>> containerIterator = getEntryList();

            // The statistics step runs only if every container was processed without a Throwable,
            // so stats are never deleted against an incomplete list of known objects.
            boolean checkStats = true;

            while (containerIterator.hasNext())
            {
                ListContainer container = containerIterator.next().mEntry;

                try
                {
                    containersAndLists.add(new Pair<Object, HostedObjectType>(container.getmSeqNo(), HostedObjectType.LIST_CONTAINER));

                    try (Sync.Lock containerLock = Sync.getWriteLock(container))
                    {
                        container.adjustNextSubscriberSeqNo(connection);

                        Iterator<HostedListBase> hostedListIterator = container.getHostedLists();

                        while (hostedListIterator.hasNext())
                        {
                            HostedListBase hostedList = hostedListIterator.next();

                            // Lists are recorded before the type check and before any deletion
                            // below. A list deleted during this run therefore still counts as
                            // known, and its stats are kept in this run.
                            containersAndLists.add(new Pair<Object, HostedObjectType>(hostedList.getmSeqNo(), HostedObjectType.HOSTED_LIST));

                            if (!(hostedList instanceof HostedListservList))
                            {
                                continue;
                            }

                            HostedListservList hlList = (HostedListservList) hostedList;

                            ListservListImportPhase importPhase = hlList.getmImportPhase();

                            // A list still in HEADER_IMPORTED_SUBSCRIBERS_PENDING is deleted
                            // outright through checkIfHostedListExistsAndDelete and is not
                            // resumed.
                            if (importPhase == ListservListImportPhase.HEADER_IMPORTED_SUBSCRIBERS_PENDING)
                            {
                                LUIMain.sLogger.log(hostedList, "Deleting hosted list to clean up aborted import.");
    
                                container.checkIfHostedListExistsAndDelete(hostedList.getmSeqNo(), true, true);
    
                                continue;
                            }
                            else if (importPhase == ListservListImportPhase.SUBSCRIBERS_IMPORTED_HEADER_PUT_PENDING)
                            {
                                // A list in SUBSCRIBERS_IMPORTED_HEADER_PUT_PENDING is completed
                                // instead. Its header is synced with TRANSFER_CHANGES, its phase
                                // is cleared, and it is stored under the container's owner, seq no
                                // and user columns.
                                LUIMain.sLogger.log(hostedList, "All subscribers have been imported already, performing remaining import operations");
    
                                ScopeLevelListservConnector connector = ScopeLevelListservConnector.getConnector(container.getmOwner());
    
                                // The list write lock is taken while the container's write lock is
                                // still held, the same order the cleanup thread uses.
                                try (Sync.Lock hostedListLock = Sync.getWriteLock(hlList))
                                {
                                    hlList.getAndSyncHeaderWithLISTSERV(connector, HostedListservList.HeaderSyncMode.TRANSFER_CHANGES);
    
                                    // The phase is cleared before store, so the stored state
                                    // carries no pending phase.
                                    hlList.markImportPhase(null);
    
                                    hlList.store(container.getmOwner(), container.getmSeqNo(), container.getmUserColumns());
    
                                    LUIMain.sLogger.log(hlList, container.getmOwner(),
                                            "Non-hosted LISTSERV list and all its subscribers migrated successfully to Hosted LISTSERV List");
                                }
                                catch (ListservConnection.NoListservDefinedException | HostedListservList.ZXMaximumNumberOfLISTSERVListsReachedException |
                                            HostedListservList.ZXListHeaderNotAcceptedByLISTSERVException | ListservConnection.ListservPasswordException |
                                            ListservConnection.MissingPostmasterPrivilegeException | ListservConnection.ListservIOException e)
                                {
                                    // Connection and header errors are logged and notified, and
                                    // the loop carries on with the next list.
                                    LUIMain.sLogger.logAndNotify(hostedList, "Unable to complete aborted import during startup: "+ Util.getStackTrace(e));
                                }
                            }
                        }

                        // Tree reconciliation applies only to containers whose MembershipAreaMode
                        // is not SINGLE.
                        if (container.getMembershipAreaMode() != MembershipAreaMode.SINGLE)
                        {
                            /**
                             * Delete lonesome tree nodes which are missing their list record.
                             */
                            TreeViewTree tree = container.getmTree();
    
                            Iterator<String> nodeSeqNos = tree.getNodeSeqNos();
    
                            // Nodes are collected first and deleted afterwards, so the tree is not
                            // changed while getNodeSeqNos is being iterated.
                            Vector<String> lonesomeNodeSeqNos = new Vector<>();
    
                            while (nodeSeqNos.hasNext())
                            {
                                String nodeSeqNo = nodeSeqNos.next();
    
                                TreeViewNode node = tree.getNode(nodeSeqNo);
    
                                // Only nodes holding HostedListWarehouseTreeNodeContent refer to a
                                // list; nodes with other content are left alone.
                                if (node.getmContent() instanceof HostedListWarehouseTreeNodeContent)
                                {
                                    HostedListWarehouseTreeNodeContent hlContent = (HostedListWarehouseTreeNodeContent) node.getmContent();
    
                                    HostedListBase hostedList = container.getHostedList(hlContent.getListSeqNo());
    
                                    if (hostedList == null) // =~ the list does not exist
                                    {
                                        lonesomeNodeSeqNos.add(node.getmSeqNo());
                                    }
                                }
                            }
    
                            if (!lonesomeNodeSeqNos.isEmpty())
                            {
                                for(String lonesomeNodeSeqNo: lonesomeNodeSeqNos)
                                {
                                    tree.deleteNode(lonesomeNodeSeqNo, null);
                                }
    
                                // Stored once after all deletions, and only when at least one node
                                // was deleted.
                                container.store(container.getmOwner());
                            }
    
    
                            /**
                             * Reverse case: there are lists but no tree nodes for them.
                             * Lists that point to a different container are deleted.
                             */
                            hostedListIterator = container.getHostedLists();
    
                            // Set when a foreign list is queued or a missing node is created, so
                            // this step stores the container at most once.
                            boolean updateContainer = false;
    
                            Vector<HostedListBase> listsForDeletion = new Vector<>();
    
                            while (hostedListIterator.hasNext())
                            {
                                HostedListBase hostedList = hostedListIterator.next();
    
                                // A list whose ListContainerSeqNo differs from this container's
                                // getSeqNo is queued for deletion. The deletion happens after the
                                // loop, so the list iterator is not disturbed.
                                if (!Util.areObjectsEqual(container.getSeqNo(), hostedList.getListContainerSeqNo()))
                                {
                                    listsForDeletion.add(hostedList);
                                    updateContainer = true;
                                }
                                else
                                {
                                    // A content object is built from the list to look up its node.
                                    // If no node matches, that same object becomes a new node
                                    // under the root.
                                    HostedListWarehouseTreeNodeContent node = new HostedListWarehouseTreeNodeContent(hostedList);
    
                                    if (tree.getNodeSeqNoByContent(node) == null)
                                    {
                                        tree.createNode(tree.getmRootSeqNo(), node);
    
                                        updateContainer = true;
                                    }
                                }
                            }
    
    
                            // Each deletion is tried on its own. A failure is logged, and the
                            // remaining deletions still run.
                            for (HostedListBase listForDeletion : listsForDeletion)
                            {
                                LUIMain.sLogger.log(listForDeletion, "This list was found as corrupted during startup. Maybe copying the list failed for some reason? Trying to delete...");
    
                                try
                                {
                                    container.checkIfHostedListExistsAndDelete(listForDeletion.getmSeqNo(), false, true);
    
                                    LUIMain.sLogger.log(listForDeletion, "Corrupted list deleted successfully");
                                }
                                catch (InternalServerException | RuntimeException | Error e)
                                {
                                    LUIMain.sLogger.log(listForDeletion, "Unable to delete corrupted list. Error was: " + Util.getStackTrace(e));
                                }
                            }
    
    
    
                            // The container is stored if nodes were created or foreign lists were
                            // queued, even when some of those deletions failed.
                            if (updateContainer)
                            {
                                container.store(container.getmOwner());
    
                                LUIMain.sLogger.log(container, "Found and repaired missing tree nodes during startup");
                            }
                        }
                    }
                }
                catch (Throwable th)
                {
                    // The failure is confined to this container, and the loop moves on to the next
                    // one. Disabling the statistics step here keeps stats that only this container
                    // might have owned.
                    checkStats = false;

                    LUIMain.sLogger.logAndNotify(container,
                            "Error when trying to initialize hosted lists during startup: " + Util.getStackTrace(th));
                }
            }


            if (checkStats)
            {
                // Collects the distinct seq_no and type pairs in SubscribeTimeStatsTable that
                // match no container or list recorded above.
                Vector<Pair<String, HostedObjectType>> leftOvers = new Vector<>();

                try (Statement statement = connection.createStatement())
                {
                    ResultSet rs = statement.executeQuery("select distinct seq_no, type from " + SubscribeTimeStatsTable.name());

                    for (;rs.next();)
                    {
                        // A type byte equal to LIST_CONTAINER.mCatalogTableRowValue means a
                        // container; any other value is taken as a hosted list. The int seq_no is
                        // turned into its decimal string.
                        Pair<String, HostedObjectType> item =
                                new Pair<>(String.valueOf(rs.getInt(1)),
                                        (rs.getByte(2) == HostedObjectType.LIST_CONTAINER.mCatalogTableRowValue ?
                                                HostedObjectType.LIST_CONTAINER : HostedObjectType.HOSTED_LIST));

                        boolean found = false;

                        for (Pair<Object, HostedObjectType> item2: containersAndLists)
                        {
                            // A match needs both the same type and the same seq no string. For
                            // example, a stats row (12, container) matches a recorded container
                            // "12" but not a list "12".
                            if (item2.mSecond == item.mSecond && ((String) item2.mFirst).equals(item.mFirst))
                            {
                                found = true;
                                break;
                            }
                        }

                        if (!found)
                        {
                            leftOvers.add(item);
                        }
                    }
                }

                // Deletion runs on a separate thread, so this method returns without waiting for
                // it. The thread holds the gatekeeper for the whole run and exits it in finally.
                if (!leftOvers.isEmpty())
                {
                    Thread deleteThread = new Thread(() -> {
                        try
                        {
                            LUIMain.GATEKEEPER.enter();

                            for (Pair<String, HostedObjectType> item3: leftOvers)
                            {
                                LUIMain.sLogger.log("Deleting left-over subscribe time stats for " + item3.mFirst + " (" + item3.mSecond + ")");

                                // The seq no string was made from an int column, so parseInt
                                // recovers the same value.
                                HostedObjectBase.cleanupSubscribeTimeStats(Integer.parseInt(item3.mFirst), item3.mSecond);
                            }
                        }
                        finally
                        {
                            LUIMain.GATEKEEPER.exit();
                        }
                    });

                    deleteThread.start();
                }
            }
        }
        catch (Throwable th)
        {
            // Any failure here, including opening the connection or the stats query, is logged and
            // notified, and the method returns normally.
            LUIMain.sLogger.logAndNotify("Error when trying to clean up hosted data during startup: " + Util.getStackTrace(th));
        }
    }

    /**
     * Each container read from disk has its tree converted from an older form by
     * convertModelTreeFromOld. A NodeNotFoundException during that conversion does not fail the
     * read.
     */
    @Override
    @NotNull
    protected ListContainer doAfterCacheGetFromDisk(@NotNull ListContainer res) throws InternalServerException
    {
        try
        {
            res.convertModelTreeFromOld();
        }
        catch (TreeViewTree.NodeNotFoundException e)
        {
            // Ignored; the container is returned as loaded.
        }

        return res;
    }

    /**
     * Like getEntry, but returns something more specific.
     */
    public HostedListBase getHostedListForContainer(CacheScope owner, String containerSeqNo, final String uniqueListName)
            throws InternalServerException
    {
        // Returns null when the container is not found in the owner's scope. Otherwise the lookup
        // by unique list name is left to ListContainer.
        ListContainer container = getEntry(owner, containerSeqNo);

        if (container == null)
        {
            return null;
        }

        return container.getHostedList(uniqueListName);
    }

    /**
     * Get base storage key
     */
    @Override
    @NotNull
    protected LUIReg.Key getBaseKey()
    {
        // CacheBase stores containers under this key. The NEXT_LIST_SEQ_NO and
        // NEXT_IMPORTER_SEQ_NO entries live under the same key.
        return LUIReg.Key.LIST_CONTAINER;
    }

    /**
     * Get "my name" - a single word describing me
     */
    @Override
    @NotNull
    protected String getMyName()
    {
        return "listCont";
    }


    /**
     * Iterator of all hosted lists in this cache.
     */
    public ExceptionAwareIterator<HostedListBase> getHostedLists(final CacheScope cacheScope) throws ExceptionAwareIterator.IteratorException
    {
        // Flattens containers into their lists. The outer iterator walks the scope's container seq
        // nos from getEntrySeqNosOrdered, each seq no is resolved to its container, and that
        // container's hosted lists are returned one by one.
        NestedExceptionAwareIterator.Producer<String/* container seq no */, HostedListBase, HostedListBase> producer =
            new NestedExceptionAwareIterator.Producer<String, HostedListBase, HostedListBase>()
        {

            @Override
            public ExceptionAwareIterator<String> produceMainIterator() throws Exception
            {
                return new ExceptionAwareIteratorWrapper<>(getEntrySeqNosOrdered(cacheScope));
            }


            @Override
            public ExceptionAwareIterator<HostedListBase> produceNextInnerIterator(String containerSeqNo)
                    throws Exception
            {
                // Each container is fetched only when the outer iterator reaches it. A seq no
                // whose container is not found gets an empty inner iterator and contributes no
                // lists.
                ListContainer container = getEntry(cacheScope, containerSeqNo);

                if (container != null)
                {
                    return new ExceptionAwareIteratorWrapper<>(container.getHostedLists());
                }

                return new ExceptionAwareIteratorWrapper<>(new EmptyIterator<HostedListBase>());
            }


            @Override
            public HostedListBase produceValue(HostedListBase element)
            {
                // Elements pass through unchanged.
                return element;
            }
        };

        return new NestedExceptionAwareIterator<>(producer);
    }



    public static void setContainerLinkedToWa(ListContainer container, boolean isLinked, boolean forceWrite)
            throws
                ListservConnection.BadListservPasswordException,
                ListservConnection.MissingListservPasswordException,
                ZXObjectStoreException,
                InternalServerException, ListservConnection.ListservIOException, ListservConnection.MissingPostmasterPrivilegeException
    {
        // The host of the owner's list-admin connection serves as the registry entry name. When no
        // host is configured, nothing is recorded or written.
        ScopeLevelListservConnector connector = ScopeLevelListservConnector.getConnector(container.getmOwner());
        String listservHostname = connector.getmListAdminConnection().getmConnectionInfo().mHost;

        if (listservHostname != null /* connection info defined */)
        {
            // Always asks for a WA write; the private overload still writes only if an interface
            // link is defined for that host.
            setContainerLinkedToWa(listservHostname, container, isLinked, true, forceWrite);
        }
    }



    /**
     * Updates the registry only; nothing is written to WA.
     */
    public static void setContainerLinkedToWaWithoutWritingToWa(String hostName, ListContainer container, boolean isLinked) throws ZXObjectStoreException, InternalServerException
    {
        try
        {
            // With writeToWa false the WA write is skipped. A LISTSERVCommunicationFailedException
            // is still declared by the private overload and is rethrown wrapped in an Error.
            setContainerLinkedToWa(hostName, container, isLinked, false, false);
        }
        catch (ListservConnection.LISTSERVCommunicationFailedException e)
        {
            throw new Error(e);
        }
    }


    /**
     * @param hostname LISTSERV server hostname. Used to pick the proper LISTSERV interface link.
     * @param writeToWa whether the container links are written to WA
     * @param forceWrite write even if the linked set did not change
     */
    private static void setContainerLinkedToWa(@NotNull String hostname, ListContainer container, boolean isLinked,
            boolean writeToWa, boolean forceWrite)
                    throws
                        ZXObjectStoreException,
                        ListservConnection.ListservIOException,
                        ListservConnection.BadListservPasswordException,
                        InternalServerException,
                        ListservConnection.MissingListservPasswordException,
                        ListservConnection.MissingPostmasterPrivilegeException
    {
        String containerSeqNo = container.getmSeqNo();

        LUIReg registry = LUIMain.getRegistry();

        // The registry keeps, per hostname, a TreeSet of linked container seq nos. A null set is
        // treated as empty.
        TreeSet<String> linkedContainerSeqNosSet =
            (TreeSet<String>) registry.get(LUIReg.Key.CONTAINERS_ACTUALLY_LINKED_TO_WA, LUIReg.Entry.make(hostname));

        // Records whether the set actually changed, so the registry is rewritten only on change.
        boolean modified = false;

        // A container counts as linked only when isLinked is true and it is open for subscribers;
        // in every other case it is removed from the set. For example, isLinked true on a
        // container closed to subscribers removes "4" if present.
        if (isLinked && container.ismOpenForSubscribers())
        {
            if (linkedContainerSeqNosSet == null || !linkedContainerSeqNosSet.contains(containerSeqNo))
            {
                if (linkedContainerSeqNosSet == null)
                {
                    linkedContainerSeqNosSet = new TreeSet<>();
                }

                linkedContainerSeqNosSet.add(containerSeqNo);
                modified = true;
            }
        }
        else
        {
            if (linkedContainerSeqNosSet != null && linkedContainerSeqNosSet.contains(containerSeqNo))
            {
                linkedContainerSeqNosSet.remove(containerSeqNo);
                modified = true;
            }
        }


        // forceWrite alone can trigger the WA write of the current set while leaving the registry
        // untouched.
        if (modified || forceWrite)
        {
            if (modified)
            {
                 registry.put(LUIReg.Key.CONTAINERS_ACTUALLY_LINKED_TO_WA, LUIReg.Entry.make(hostname),
                        linkedContainerSeqNosSet);
            }

            // WA is written only when writeToWa is true and an interface link exists for the host.
            // The whole set for that host is sent, not just this container.
            if (writeToWa && WAAccessManager.isInterfaceLinkDefined(hostname))
            {
                WAAccessManager.writeContainerLinksToWA_16_5(hostname, registry, linkedContainerSeqNosSet);
            }
        }
    }


    public void resetAllPageBlockContentBuffers(CacheScope cacheScope) throws InternalServerException
    {
        // Clears the page-block content of each container in the scope that can be loaded; a seq
        // no whose container is not found is skipped.
        Iterator<String> containerSeqNosIt = getEntrySeqNosOrdered(cacheScope);

        while (containerSeqNosIt.hasNext())
        {
            String containerSeqNo = containerSeqNosIt.next();
            ListContainer container = getEntry(cacheScope, containerSeqNo);

            if (container != null)
            {
                container.resetPageBlockContent();
            }
        }
    }



    /**
     * Removes the user's rights from the collaborations of all containers in the scope.
     *
     * @param teamSeqNo Optional (may be null); if null, the user's own scope is used.
     * @throws InternalServerException
     */
    public void deleteFromAllContainerTeamCollaborations(int userSeqNo, String teamSeqNo)
            throws InternalServerException
    {
        // With a team seq no, the team's scope is searched; otherwise the scope is built from the
        // user's own seq no.
        CacheScope cacheScope = (teamSeqNo == null) ? new CacheScope(Integer.valueOf(userSeqNo)) : new CacheScope(teamSeqNo);

        Iterator<String> containerSeqNosIt = getEntrySeqNosOrdered(cacheScope);

        while (containerSeqNosIt.hasNext())
        {
            String containerSeqNo = containerSeqNosIt.next();
            ListContainer container = getEntry(cacheScope, containerSeqNo);

            if (container != null)
            {
                try (Sync.Lock containerLock = Sync.getWriteLock(container))
                {
                    // Containers without a collaboration are left unchanged and are not stored.
                    ListContainerCollaboration oldColl = container.getmCollaboration();

                    if (oldColl != null)
                    {
                        // The collaboration is cloned, and the user's combined rights are set to 0
                        // on the copy. The copy then replaces the original through
                        // updateCollaboration, so the held collaboration object is not edited in
                        // place.
                        ListContainerCollaboration newColl = (ListContainerCollaboration) oldColl.clone();

                        newColl.setCombinedRights(userSeqNo, 0);

                        container.updateCollaboration(newColl);

                        // Stored while the write lock is held, once for every container that has a
                        // collaboration, whether or not the user had rights in it.
                        container.store(container.getmOwner());
                    }
                }
            }
        }
    }



    /**
     * Lock type of MULTI_CONTAINER_LOCK. Its deadlock check passes this lock's name, the held-lock
     * info and LOWER_LEVEL_LOCK_CLASSES to Sync.checkNoLowerLevelLockWarnings.
     */
    public static class MultiContainerLock extends ScopeAwareMultiLock
    {
        /**
         * Checks lower level lock warnings (assertion only).
         */
        public void detectPossibleDeadlock(Sync.LockedObjectList lockHeldInfo, boolean isUnsynchronizedCall)
        {
            // The call sits inside an assert, so the check is skipped entirely when assertions are
            // disabled.
            assert Sync.checkNoLowerLevelLockWarnings("ListContainerCache.MULTI_CONTAINER_LOCK", lockHeldInfo,
                    LOWER_LEVEL_LOCK_CLASSES, LUIMain.sLogger);
        }



        public static final Set<Class<? extends Sync.LockTargetBase>> LOWER_LEVEL_LOCK_CLASSES;
        static
        {
            // The set holds ListContainer, the selection-list multi lock and User. Each of these
            // three classes' own LOWER_LEVEL_LOCK_CLASSES is then added, which extends the set one
            // level further down.
            LOWER_LEVEL_LOCK_CLASSES = Util.asHashSet(new Class[] {
                    ListContainer.class,
                    SelectionListCache.MultiSelectionListLock.class,
                    User.class
                });

            LOWER_LEVEL_LOCK_CLASSES.addAll(ListContainer.LOWER_LEVEL_LOCK_CLASSES);
            LOWER_LEVEL_LOCK_CLASSES.addAll(SelectionListCache.MultiSelectionListLock.LOWER_LEVEL_LOCK_CLASSES);
            LOWER_LEVEL_LOCK_CLASSES.addAll(User.LOWER_LEVEL_LOCK_CLASSES);
        }
    }



    /**
     * Multi lock over all list containers.
     */
    public static final MultiContainerLock MULTI_CONTAINER_LOCK = new MultiContainerLock();



    /**
     * Lock object for the redirect URL.
     */
    private static final Object REDIRECT_URL_SYNC = new Object();


}
