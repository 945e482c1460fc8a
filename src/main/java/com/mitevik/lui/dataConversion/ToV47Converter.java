/*
 * Upgrades stored data to the version 47 layout by running an ordered list of conversion steps,
 * each making one registry, database or cached-object change. performConversion registers nine
 * steps in a ConversionStepList and then runs them with execute. Each step returns OK_CONTINUE on
 * success and turns any checked failure into a ConversionStepException. The steps reach shared
 * state through LUIMain: the registries, the main database, the account validator and the caches.
 * Compact-mode scopes are moved to standard mode by the nested CompactScopeConverter, which
 * adjusts the recipient list and, for group scopes, the team collaboration rights.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.hub.RecoveringRemoteAccountValidatorWrapper;
import com.mitevik.hub.adminui.GroupInfoBase;
import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.hub.adminui.UserInterfaceMode;
import com.mitevik.lib.backup.BackupAwareFileObjectStoreRegistry;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.SelectionListCache;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;
import com.mitevik.lui.hosted.model.it019.PredefinedProfileFieldType;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.HostedRecipientList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ListContainerNotificationMailType;
import com.mitevik.lui.hosted.model.it030.ListLayoutCustomization;
import com.mitevik.lui.hosted.model.it030.ListNotificationMailType;
import com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization;
import com.mitevik.lui.hosted.model.it030.NotificationMailContent;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.TeamCollaboration;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.ContentType;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.JobFilterType;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.PageStyleColors;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.it019.ZCacheScopeFilterSettings;
import com.mitevik.lui.model.v06.CustomColorsList;
import com.mitevik.lui.preferences.PreferencesUser;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Converter plugged into ConverterBase by overriding performConversion; the static helpers and the
 * nested converter serve the steps registered there or are public for outside callers.
 */
public class ToV47Converter extends ConverterBase {

    /** index used in generating unique part of cid */
    private static int sCIDIndex = 0;

    /**
     * Generates a new content-id for embedded objects.
     * The cid consists of a hex-converted timestamp in millis and a hex-converted index
     * to guarantee uniqueness. The prefix according to RFC 2392 is not included.
     * @return the generated cid (without prefix)
     */
    public static synchronized String generateCIDWithoutPrefix() {
        // Example: at 255 ms after the epoch with the counter at 10, the result is "ff" followed
        // by "a", giving "ffa", and the counter moves on to 11.
        return Long.toHexString(System.currentTimeMillis()) + Integer.toHexString(sCIDIndex++);
    }

    public static HTMLBinary getHTMLBinaryFromPLO(PersistentLargeObject plo) throws IOException, ZXObjectStoreException {
        String ctmain = null;
        String ctsub = null;
        String ct = plo.getContentDescription();
        if (ct != null) {
            int semcol = ct.indexOf(';');
            // The upper bound demands at least one character after the semicolon: for "a;" the
            // semicolon sits at index 1 and the length is 2, so 1 < 1 fails and the split is
            // skipped.
            if (semcol > -1 && semcol < ct.length() - 1) {
                ctmain = ct.substring(0, semcol);
                ctsub = ct.substring(semcol+1);
            }
        }
        // Testing ctmain alone is enough because both parts are only ever assigned together.
        if (ctmain == null) {
            ctmain = "image/*";
            ctsub  = "image";
        }
        // Failures while reading the object's data propagate unchanged as IOException or
        // ZXObjectStoreException.
        return new HTMLBinary(ctsub, ctmain, plo.getData());
    }

    /**
     * Removes every deprecated linked-list registry entry stored for the given container sequence
     * number and returns the removed names in the order the registry listed them. The caller uses
     * them to tell the owner which lists were unlinked. With no entries the result is an empty
     * vector. A store failure is rethrown as InternalServerException; entries deleted before it
     * stay deleted and no names are returned.
     */
    public static Vector<String> cleanupLinkedListservListsInToV47Conversion(String listContainerSeqNo)
    throws InternalServerException {
        Vector<String> rc = new Vector<String>();
        LUIReg reg = LUIMain.getRegistry();
        try {
            // The deprecated key is narrowed by the container's sequence number, so only that
            // container's linked-list entries are read and deleted.
            LUIReg.Key sk = LUIReg.DeprecatedKey.LINKED_LIST.subkey(listContainerSeqNo);
            //list contains deprecated registry entries
            Vector<LUIReg.Entry> llis = reg.getEntries(sk);
            for (LUIReg.Entry rentry: llis) {
                // The name is recorded before the delete so it can still be reported once the
                // entry is gone.
                rc.add(rentry.mName);
                reg.delete(sk, rentry);
            }
        }
        catch (ZXObjectStoreException storeEx) {
            throw new InternalServerException("Unable to cleanup linked listserv lists", storeEx);
        }
        return rc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void performConversion() throws IOException, InternalServerException, ExceptionAwareIterator.IteratorException, SQLException, ConversionErrorsException {
        //convert
        ConversionStepList steps = new ConversionStepList();

        //delete ExplorerHistory from registry
        steps.addStep(
                "Removing ExplorerHistory entries from registry",
                () -> {
                    try {
                        //history entries are not key-related but independent, so we use special accessor and delete
                        //all entries
                        final BackupAwareFileObjectStoreRegistry reg = LUIMain.getRegistry().getWrappedRegistry();
                        final String keyname = "ExplorerHistory";

                        // The wrapped registry is addressed by plain key name with a null second
                        // argument, and every listed entry name is deleted under that same key; an
                        // empty listing leaves nothing to do.
                        final Vector<String> entries = reg.getEntryNames(keyname, null);
                        for (String entryname : entries) {
                            reg.delete(keyname, null, entryname);
                        }
                    }
                    catch (ZXObjectStoreException e) {
                        // Store failures are wrapped into the step's exception type; entries
                        // deleted before the failure stay deleted.
                        throw new ConversionStep.ConversionStepException(e);
                    }
                    return ConversionStep.Result.OK_CONTINUE;
                }
        );

        //remove single-list registry entries from registry counter
        steps.addStep(
                "Removing superfluous list counter from registry",
                () -> {
                    try {
                        final LUIReg reg = LUIMain.getRegistry();
                        // These two entry names are deleted under each counter subkey of both the
                        // single branch and the group branch, so counters of single and group
                        // scopes are cleared alike.
                        final LUIReg.Entry rlkey = LUIReg.Entry.make("recipList");
                        final LUIReg.Entry llkey = LUIReg.Entry.make("lsvList");

                        // The deletes are unconditional, so every subkey found is handed both
                        // entry names whether or not it holds them.
                        final Vector<LUIReg.Key> singleCounts = reg.getSubkeys(LUIReg.Key.HOSTED_COUNTER.subkeyForSingle());
                        for (LUIReg.Key singleKey : singleCounts) {
                            reg.delete(singleKey, rlkey);
                            reg.delete(singleKey, llkey);
                        }

                        final Vector<LUIReg.Key> groupCounts = reg.getSubkeys(LUIReg.Key.HOSTED_COUNTER.subkeyForGroup());
                        for (LUIReg.Key groupKey : groupCounts) {
                            reg.delete(groupKey, rlkey);
                            reg.delete(groupKey, llkey);
                        }
                    }
                    catch (ZXObjectStoreException e) {
                        throw new ConversionStep.ConversionStepException(e);
                    }
                    return ConversionStep.Result.OK_CONTINUE;
                }
        );

        //delete deprecated tables
        steps.addStep(
                "Dropping deprecated database tables",
                () -> {
                    // The connection is closed by try-with-resources even when a drop fails; both
                    // table definitions are looked up as they are defined for version 46.
                    try (Connection con = LUIMain.getMainDBConnection()) {
                        SystemDatabasePlugin dbPlugin = LUIMain.getMainDBPlugin();
                        dbPlugin.dropTable(TableList.getTable(TableID.JOB_DELIVERIES_TABLE, 46),con);
                        dbPlugin.dropTable(TableList.getTable(TableID.MONTHLY_MAX_LIST_SIZES_TABLE, 46),con);
                    }
                    catch (SQLException e) {
                        // A failed drop ends the step; if the first drop fails the second one is
                        // not attempted.
                        throw new ConversionStep.ConversionStepException(e);
                    }
                    return ConversionStep.Result.OK_CONTINUE;
                }
        );

        //convert all BASIC scopes to standard mode
        steps.addStep(
                "Converting all basic-mode scopes to standard mode",
                () -> {
                    //we might be called within the lui installer and therefore we explicitly have to inform
                    //about the database layer initialization
                    JobCache.sDatabaseReady = true;

                    // userInterfaceMode is read per scope from the hub registry. Scopes set to
                    // COMPACT are converted, and the entry is then deleted for every scope
                    // whatever its value, so no scope keeps it once this step completes.
                    try {
                        final HUBReg.Entry useed = HUBReg.Entry.make("userInterfaceMode");
                        final HUBRegLocal hubRegistry = LUIMain.getHubRegistry();
                        final RecoveringRemoteAccountValidatorWrapper accValidator = LUIMain.getAccountValidator();
                        final SelectionListCache selLstCache = LUIMain.getSelectionListCache();

                        //at first convert all single accounts
                        Vector<UserAccount> allAccs = accValidator.getAccountsInGroup(null);
                        // getAccountsInGroup(null) supplies the accounts handled in this first
                        // pass; each account scope is built from the account's sequence number.
                        for (final UserAccount account: allAccs) {
                            final CacheScope scope = new CacheScope(Integer.valueOf(account.getmSeqNo()));
                            final HUBReg.Key key = scope.getHubRegKey();
                            // Enum identity comparison: a missing entry or any other mode skips
                            // the conversion but still reaches the delete below.
                            if (hubRegistry.get(key, useed) == UserInterfaceMode.COMPACT) {
                                new CompactScopeConverter(
                                        scope,
                                        "Account  '"+account.getmUserName()+"'/'"+account.getmSeqNo()+"'"
                                        ).convert(selLstCache);
                            }
                            // Deleting only after converting means a conversion that throws leaves
                            // this scope's entry in place, and the step stops with that failure.
                            hubRegistry.delete(key, useed);
                        }

                        //next convert all basic mode groups including memberships
                        Vector<GroupInfoBase> allGrps = accValidator.getGroups();
                        // Same handling for groups; because these scopes are group scopes, the
                        // converter also adjusts their team collaboration rights.
                        for (final GroupInfoBase group: allGrps) {
                            final CacheScope scope = new CacheScope(group);
                            final HUBReg.Key key = scope.getHubRegKey();
                            if (hubRegistry.get(key, useed) == UserInterfaceMode.COMPACT) {
                                new CompactScopeConverter(
                                        scope,
                                        "Group '"+group.getName()+"'"
                                        ).convert(selLstCache);
                            }
                            hubRegistry.delete(key, useed);
                        }
                    }
                    catch (ZXObjectStoreException|InternalServerException|ZXRemoteException e) {
                        throw new ConversionStep.ConversionStepException(e);
                    }
                    return ConversionStep.Result.OK_CONTINUE;
                }
        );

        //convert color list
        steps.addStep(
                "Converting personalized colors to new version",
                () -> {
                    //we might be called within the lui installer and therefore we explicitly have to inform
                    //about the database layer initialization
                    JobCache.sDatabaseReady = true;

                    try {
                        final HUBReg.Entry useed = HUBReg.Entry.make("userInterfaceMode");
                        final HUBRegLocal hubRegistry = LUIMain.getHubRegistry();
                        final RecoveringRemoteAccountValidatorWrapper accValidator = LUIMain.getAccountValidator();
                        final SelectionListCache selLstCache = LUIMain.getSelectionListCache();

                        // at first convert all single accounts
                        Vector<UserAccount> allAccs = accValidator.getAccountsInGroup(null);
                        // Every account and then every group gets its stored page-style colours
                        // rewritten in the new list format; scopes without stored colours are left
                        // untouched by the helper.
                        for (final UserAccount account : allAccs) {
                            convertPageStyleColorsToNewVersionForScope(new CacheScope(account));
                        }

                        // next convert all groups
                        Vector<GroupInfoBase> allGrps = accValidator.getGroups();
                        for (final GroupInfoBase group : allGrps) {
                            convertPageStyleColorsToNewVersionForScope(new CacheScope(group));
                        }
                    } catch (ZXObjectStoreException | ZXRemoteException e) {
                        // Registry or remote failures end the step; scopes handled before the
                        // failure keep their converted colours.
                        throw new ConversionStep.ConversionStepException(e);
                    }
                    return ConversionStep.Result.OK_CONTINUE;
                }
        );

        //delete recently used recipients from registry
        //use wrapped registry
        steps.addStep(
                "Removing RecentlyUsedTestRecipients entries from registry",
                () -> {
                    try {
                        final BackupAwareFileObjectStoreRegistry reg = LUIMain.getRegistry().getWrappedRegistry();
                        final String keyname = "RecentlyUsedTestRecipients";

                        //recently used test recipients entries are not key-related but independent, so we
                        //delete all subkeys
                        final Vector<String> entries = reg.getSubkeys(keyname, null);
                        // Unlike the history step, whole subkeys are deleted here: each subkey
                        // name listed below the key is passed to delete.
                        for (String account : entries) {
                            reg.delete(keyname, account);
                        }
                    }
                    catch (ZXObjectStoreException e) {
                        throw new ConversionStep.ConversionStepException(e);
                    }
                    return ConversionStep.Result.OK_CONTINUE;
                }
        );

        //convert all datasets
        steps.addStep(
                "Converting all datasets",
                () -> {
                    // Walks every cached list container. For each one it prunes deprecated
                    // notification mails from the container and its hosted lists, seeds a draft
                    // welcome mail, runs the container's own conversions, stores it and reports
                    // unlinked listserv lists. A failure on any container aborts the step;
                    // containers already handled stay converted.
                    final ExceptionAwareIterator iter = LUIMain.getListContainerCache().getEntryList();
                    try {
                        while (iter.hasNext()) {
                            // The iterator is untyped, so each element is cast to the cache's
                            // entry info, which carries the owner and the container itself.
                            CacheBase.EntryInfo entryInfo = (CacheBase.EntryInfo)iter.next();

                            // Locks are taken in declaration order, first the multi-container lock
                            // for the owner and then the container's write lock, and are released
                            // in reverse when the block ends, including on exceptions.
                            try (
                                Sync.Lock oLock = Sync.getLock(ListContainerCache.MULTI_CONTAINER_LOCK, entryInfo.mOwner);
                                Sync.Lock cLock = Sync.getWriteLock((Sync.ReadWriteTarget)entryInfo.mEntry)
                            ) {
                                //modify container
                                //remove farewell mail from member area layout customization and keep the
                                //welcome mail in a separate variable
                                NotificationMailContent dsWelcomeMail = null;
                                // The production welcome mail is read before any removal so it can
                                // serve as the fallback for the draft created further down.
                                MemberAreaLayoutCustomization maCust = ((ListContainer)entryInfo.mEntry).getmMemberAreaCustomization();
                                if (maCust != null) {
                                    boolean contentRemoved = false;
                                    //copy welcome mail data-prod into separate variable
                                    dsWelcomeMail = maCust.getMailContent(ListContainerNotificationMailType.WELCOME_MAIL, CustomizationVersion.PRODUCTION);

                                    //remove farewell mail for all customization versions
                                    final ListContainerNotificationMailType mailType = ListContainerNotificationMailType.FAREWELL_MAIL;
                                    // Removal is tried for every customization version;
                                    // contentRemoved becomes true if any single version held a
                                    // farewell mail.
                                    for (CustomizationVersion version : CustomizationVersion.values()) {
                                        boolean removed = maCust.removeMailContent(mailType, version);
                                        contentRemoved |= removed;
                                        if (removed) {
                                            LUIMain.sLogger.log(
                                                    (LoggingAwareObject)entryInfo.mEntry,
                                                    "Removed notification mail of type "+mailType+" from dataset layout customization."
                                                    );
                                        }
                                    }

                                    //store modified layout customization only if contents really changed
                                    if (contentRemoved) {
                                        // An emptied customization is replaced by null before
                                        // storing, so the container keeps no empty object; an
                                        // unchanged customization is not stored at all.
                                        if (maCust.isEmpty()) {
                                            ((ListContainer)entryInfo.mEntry).setmMemberAreaCustomization(null);
                                        }
                                        ((ListContainer)entryInfo.mEntry).store(entryInfo.mOwner);
                                    }
                                }

                                //modify hosted list
                                //store welcome mail into separate variable (this will be used as fallback) and
                                //remove welcome and farewell mails for each hosted list customization
                                HostedListBase hostedList;
                                // The container sequence number is needed to store each hosted
                                // list and, later, to find the container's linked-list registry
                                // entries.
                                final String dsSeqNo = ((ListContainer)entryInfo.mEntry).getSeqNo();
                                final Iterator<HostedListBase> hostedIter = ((ListContainer)entryInfo.mEntry).getHostedLists();
                                // On hosted lists both welcome and farewell mails are deprecated;
                                // the nested loops below visit each of the two types for every
                                // customization version.
                                final EnumSet<ListNotificationMailType> deprecated = EnumSet.of(
                                        ListNotificationMailType.WELCOME_MAIL,
                                        ListNotificationMailType.FAREWELL_MAIL
                                );
                                // Holds the first non-null production welcome mail met among the
                                // hosted lists in iteration order; later lists never replace it.
                                NotificationMailContent listWelcomeMail = null;
                                while (hostedIter.hasNext()) {
                                    hostedList = hostedIter.next();
                                    ListLayoutCustomization mlCust = hostedList.getmListPagesLayout();
                                    if (mlCust != null) {
                                        boolean contentRemoved = false;

                                        //copy list-specific welcome mail to keep as data-set fallback when needed
                                        if (listWelcomeMail == null) {
                                            // Read before the removal loop, so the list still
                                            // holds its mail; a customization without one leaves
                                            // the variable null and the next list is tried.
                                            listWelcomeMail = mlCust.getMailContent(ListNotificationMailType.WELCOME_MAIL, CustomizationVersion.PRODUCTION);
                                        }

                                        //remove notification mails of deprecated types
                                        for (final ListNotificationMailType type : deprecated) {
                                            // Example: for WELCOME_MAIL with PRODUCTION the mail
                                            // is first copied into the container-level welcome
                                            // slot of the same customization and only then
                                            // removed; every other type and version pair is simply
                                            // removed.
                                            for (CustomizationVersion version : CustomizationVersion.values()) {
                                                //the list-specific production welcome mail is moved into the
                                                //data-set-specific welcome mail storage
                                                if (type == ListNotificationMailType.WELCOME_MAIL && version == CustomizationVersion.PRODUCTION) {
                                                    //return value is not needed here
                                                    mlCust.modifyMailContentForDataConversion(
                                                            ListContainerNotificationMailType.WELCOME_MAIL,
                                                            CustomizationVersion.PRODUCTION,
                                                            mlCust.getMailContent(type, CustomizationVersion.PRODUCTION)
                                                    );
                                                }

                                                //remove deprecated content
                                                boolean removed = mlCust.removeMailContent(type, version);
                                                // Only farewell removals are logged; welcome
                                                // removals stay silent because the production
                                                // welcome mail is carried over elsewhere.
                                                contentRemoved |= removed;
                                                if (removed && type == ListNotificationMailType.FAREWELL_MAIL) {
                                                    LUIMain.sLogger.log(
                                                            hostedList,
                                                            "Removed notification mail of type "+type+" from list layout customization."
                                                            );
                                                }
                                            }
                                        }

                                        //store modified layout customization only if contents really changed
                                        if (contentRemoved) {
                                            if (mlCust.isEmpty()) {
                                                hostedList.setmListPagesLayout(null);
                                            }
                                            // The hosted list is stored only when something was
                                            // removed, using the container owner, the container
                                            // sequence number and the container's user columns.
                                            hostedList.store(
                                                    entryInfo.mOwner,
                                                    dsSeqNo,
                                                    ((ListContainer)entryInfo.mEntry).getmUserColumns()
                                            );
                                        }
                                    }
                                }

                                //create draft welcome mail, preferring the list-specific welcome mail when present
                                NotificationMailContent wmail = (listWelcomeMail != null) ? listWelcomeMail : dsWelcomeMail;
                                ((ListContainer)entryInfo.mEntry).createDraftWelcomeMailDuringToV47Conversion(wmail);

                                //convert hosted list tree contents
                                ((ListContainer)entryInfo.mEntry).convertHostedListsTreeDuringToV47Conversion();

                                //convert membership area mode
                                ((ListContainer)entryInfo.mEntry).convertMembershipAreaModeDuringToV47Conversion();

                                //init membership area subscriber layout type too
                                ((ListContainer)entryInfo.mEntry).convertSubscriberAreaLayoutDuringToV47Conversion();

                                //re-init data-set instance
                                ((ListContainer)entryInfo.mEntry).initAfterLoad();

                                //re-store data-set
                                ((ListContainer)entryInfo.mEntry).store(((ListContainer)entryInfo.mEntry).getmOwner());

                                // Linked listserv entries are removed only after the container has
                                // been converted and stored. The returned names are joined and
                                // sent to the owner as a notification, and nothing is sent when
                                // none were found.
                                final Vector<String> removedLists = cleanupLinkedListservListsInToV47Conversion(dsSeqNo);
                                if (!removedLists.isEmpty()) {
                                    // Example: removed entries "a" and "b" are joined into "a, b"
                                    // for the message text.
                                    final String lslist = Util.collectionToSeparatedList(removedLists, ", ");
                                    String notification =
                                        "The following linked LISTSERV lists have been removed from the dataset \"" +
                                        ((ListContainer)entryInfo.mEntry).getmName() +
                                        "\": " + lslist + ". This means that current or future subscribers of any of these " +
                                        "lists can currently only manage their subscriptions directly through LISTSERV or " +
                                        "via E-Mail. If you wish to restore this functionality, please contact Northwind Support.";
                                    // The message is logged and delivered to the container owner
                                    // in one call.
                                    LUIMain.sLogger.logAndNotify(entryInfo.mOwner, notification);
                                }
                            }
                            catch (InternalServerException|TreeViewTree.NodeNotFoundException|ZXObjectStoreException e) {
                                // Failures are wrapped per container and end the step; the locks
                                // of this container are released before the exception leaves the
                                // block.
                                throw new ConversionStep.ConversionStepException(e);
                            }
                        }
                    }
                    catch (ExceptionAwareIterator.IteratorException e) {
                        // The iterator's wrapper exception is unwrapped so the step reports the
                        // underlying cause.
                        throw new ConversionStep.ConversionStepException(e.getCause());
                    }
                    return ConversionStep.Result.OK_CONTINUE;
                }
        );
        
        //convert HTML images of HTML mail jobs in JOB_SUMMARIES_TABLE
        steps.addStep(
                "Converting HTML images of mail jobs",
                () -> {
                    // Selects the ids of all jobs marked as HTML in the job summaries table as
                    // defined for version 47, then loads and converts each one. The connection and
                    // statement close at the end of the block; under JDBC, closing the statement
                    // also closes its result set.
                    try (
                            Connection connection = LUIMain.getMainDBConnection();
                            PreparedStatement checkContentTypeStmt =
                                    connection.prepareStatement(
                                            "select " + JobSummariesTable.Col.JOB_ID.name() + " from " +
                                            TableList.getTable(
                                                    TableID.JOB_SUMMARIES_TABLE, 47
                                            ).getName() + " where " + JobSummariesTable.Col.CONTENT_TYPE.name() +
                                            "=?"
                                            )
                            ) {
                        // Binds the single placeholder to the string form of ContentType.HTML.
                        checkContentTypeStmt.setString(1, ContentType.HTML.toString());
                        ResultSet result = checkContentTypeStmt.executeQuery();
                        while (result.next()) {
                            final String jobSeqnum = result.getString(1);
                            // Each id is logged before it is processed, so the log shows which job
                            // was being handled when a failure occurs.
                            LUIMain.sLogger.log("Working on mail job " + jobSeqnum);
                            // Jobs the base class lookup cannot provide come back as null and are
                            // skipped; the loaded job's own content check must also agree before
                            // convertToV47 runs, so a summary row marked HTML is not enough on its
                            // own.
                            MailJob job = this.getJobIfPossible(jobSeqnum);
                            if (job != null) {
                                if (job.isContentHTML()) {
                                    job.convertToV47();
                                }
                            }
                        }
                    } catch (SQLException e) {
                        throw new ConversionStep.ConversionStepException(e);
                    }
                    return ConversionStep.Result.OK_CONTINUE;
                }
        );

        // convert the list headers of all hosted listserv lists
        steps.addStep(
                "Converting all hosted listserv lists",
                () -> {
                    // Second pass over all cached containers, this time converting stored listserv
                    // list headers. Only the container write lock is taken here, without the
                    // owner's multi-container lock used in the dataset step.
                    final ExceptionAwareIterator iter = LUIMain.getListContainerCache().getEntryList();
                    try {
                        while (iter.hasNext()) {
                            CacheBase.EntryInfo entryInfo = (CacheBase.EntryInfo)iter.next();

                            try (
                                    Sync.Lock cLock = Sync.getWriteLock((Sync.ReadWriteTarget)entryInfo.mEntry)
                            ) {
                                final String dsSeqNo = ((ListContainer)entryInfo.mEntry).getSeqNo();
                                final Iterator<HostedListBase> hostedIter = ((ListContainer)entryInfo.mEntry).getHostedLists();
                                HostedListBase hostedList;
                                while (hostedIter.hasNext()) {
                                    hostedList = hostedIter.next();
                                    // Only listserv lists carry these headers; other hosted list
                                    // types are skipped. Each listserv list is additionally
                                    // write-locked while its header is converted and stored.
                                    if (hostedList instanceof HostedListservList) {
                                        //synchronize the list access
                                        try (
                                                Sync.Lock oLock = Sync.getWriteLock(hostedList)
                                        ) {
                                            ListservListHeaderWrapper lsvListHeaderCacheElement =
                                                    ((HostedListservList) hostedList).getmListservListHeader();
                                            String lsvListHeader = ((HostedListservList) hostedList).getmListHeaderOfLastPUT();
                                            // Lists without a header from their last PUT are left
                                            // unchanged and not stored; otherwise the cached
                                            // header element is converted from that text and the
                                            // list name, and the list is stored the same way as in
                                            // the dataset step.
                                            if (lsvListHeader != null) {
                                                lsvListHeaderCacheElement.convertToV47(
                                                        lsvListHeader,
                                                        ((HostedListservList) hostedList).getLISTSERVListName()
                                                );
                                                hostedList.store(
                                                        entryInfo.mOwner,
                                                        dsSeqNo,
                                                        ((ListContainer) entryInfo.mEntry).getmUserColumns()
                                                );
                                            }
                                        }
                                    }
                                }
                            } catch (InternalServerException e) {
                                // Only InternalServerException is caught per container; it ends
                                // the step after the container lock is released.
                                throw new ConversionStep.ConversionStepException(e);
                            }
                        }
                    }
                    catch (ExceptionAwareIterator.IteratorException e) {
                        throw new ConversionStep.ConversionStepException(e.getCause());
                    }
                    return ConversionStep.Result.OK_CONTINUE;
                });

        // Registering the steps changed no data; execute runs them in the order they were added
        // above.
        steps.execute();
    }

    /**
     * Replaces a scope's stored page-style colours with a CustomColorsList built from them, under
     * the same CUSTOM_DESIGN key and entry. A scope without that entry is left as it is. Registry
     * failures propagate as ZXObjectStoreException to the calling step.
     */
    private void convertPageStyleColorsToNewVersionForScope(CacheScope cacheScope) throws ZXObjectStoreException {
        LUIReg.Key key = LUIReg.Key.CUSTOM_DESIGN.subkeyForScope(cacheScope);
        PageStyleColors colorsOld = (PageStyleColors) LUIMain.getRegistry().get(key, LUIReg.Entry.CUSTOM_DESIGN_COLORS);
        if (colorsOld != null) {
            CustomColorsList newColors = CustomColorsList.createFromOld(colorsOld);
            LUIMain.getRegistry().put(key, LUIReg.Entry.CUSTOM_DESIGN_COLORS, newColors);
        }
    }

    /**
     * Converts one compact-mode scope to standard mode. convert runs the recipient-list adjustment
     * and, for group scopes, the team-collaboration adjustment, then logs one summary line built
     * from the counters those methods set. The step creates a fresh instance for each compact
     * scope it finds.
     */
    private static class CompactScopeConverter {

        /** scope to convert */
        private final CacheScope mScope;

        /** String used for logging, typically "Account 'xxx'/'yyy'" or "Group 'xxx'" */
        private final String mScopeForLogging;

        /**
         * Counters set to zero at the start of the adjustment that fills them and read by convert
         * afterwards for the summary.
         */
        private int mConvertedLookupTablesCount;
        private int mConvertedListColumnsCount;
        private int mAdjustedJobCollaborationsCount;
        private int mAdjustedDefaultCollaborationsCount;

        private CompactScopeConverter(@NotNull final CacheScope scope, @NotNull final String scopeForLogging) {
            mScope = scope;
            mScopeForLogging = scopeForLogging;
        }

        /**
         * Converts scope owned by this converter
         * @throws InternalServerException  if retrieving group members or scope joblist failed
         */
        public void convert(SelectionListCache selectionListCache) throws InternalServerException {
            // Each non-zero counter adds a part beginning with ", "; the separator in front of the
            // first part is replaced below.
            StringBuilder sb = new StringBuilder();

            //adjust the compact recipient list, if it exists
            adjustCompactRecipientList(selectionListCache);
            if (mConvertedLookupTablesCount > 0) {
                sb.append(", ");
                sb.append(mConvertedLookupTablesCount).append(" lookup tables converted");
            }
            if (mConvertedListColumnsCount > 0) {
                sb.append(", ");
                sb.append(mConvertedListColumnsCount).append(" list columns converted");
            }

            //adjust team collaboration for group scopes only
            if (mScope.isGroupScope()) {
                // Account scopes skip this call, so their two collaboration counters stay zero and
                // add nothing to the summary.
                adjustTeamCollaboration();
                if (mAdjustedDefaultCollaborationsCount > 0) {
                    sb.append(", ");
                    sb.append(mAdjustedDefaultCollaborationsCount).append(" default team collaborations adjusted");
                }
                if (mAdjustedJobCollaborationsCount > 0) {
                    sb.append(", ");
                    sb.append(mAdjustedJobCollaborationsCount).append(" job team collaborations adjusted");
                }
            }

            if (sb.length() > 0) {
                // Replaces the leading ", " with " (" and closes the parenthesis. Example: counts
                // 2 and 3 give ", 2 lookup tables converted, 3 list columns converted", which
                // becomes " (2 lookup tables converted, 3 list columns converted)". With nothing
                // counted the builder stays empty and the log line ends at its full stop.
                sb.replace(0, 2, " (").append(')');
            }

            //report succesful conversion
            LUIMain.sLogger.log(mScopeForLogging+" successfully converted from basic to standard mode."+sb);
        }

        /**
         * "conversion" of compact recipient list data includes:
         *  - transfer PredefinedProfileFieldType FROM UserColumnDefinition instance TO SelectionList instance as part of lookup table
         *  - delete PredefinedProfileFieldType from UserColumnDefinition instance for types #NAME, #FIRST_NAME, #LAST_NAME, #ZIP_CODE, #CITY, #PHONE_NUMBER
         *
         * Sets following attributes:
         *  mConvertedLookupTablesCount, mConvertedListColumnsCount
         *
         * @param selectionListCache for retrieving all selection list
         * @throws InternalServerException if reading from the registry failed
         */
        private void adjustCompactRecipientList(@NotNull SelectionListCache selectionListCache) throws InternalServerException {
            final CacheScope scope = mScope;
            mConvertedLookupTablesCount = 0;
            mConvertedListColumnsCount = 0;

            HostedRecipientList recipientList = null;
            final ListContainerCache dsCache = LUIMain.getListContainerCache();
            try {
                // Only the first container entry registered for the scope is examined; any further
                // entries are not looked at.
                Vector<LUIReg.Entry> entries = LUIMain.getRegistry().getEntries(LUIReg.Key.LIST_CONTAINER.subkeyForScope(scope));
                if (!entries.isEmpty()) {
                    ListContainer ds = dsCache.getEntry(scope, entries.elementAt(0).mName);
                    if (ds != null) {
                        // The single-list-mode list is cast to HostedRecipientList; a container
                        // without such a list throws the exception ignored below, which leaves
                        // recipientList null.
                        recipientList = (HostedRecipientList) ds.getListForSingleListMode();
                    }
                }
            }
            catch (ListContainer.RequiredListForSingleListModeNotFoundException noDefinedRecipListEx) {
                //ignore this - no listcontainer containing a recipient list in current scope
            }
            catch (ZXObjectStoreException registryEx) {
                throw new InternalServerException(registryEx);
            }

            // No container or no recipient list means nothing to convert, and both counters stay
            // at zero.
            if (recipientList == null) {
                return;
            }
            //ds should NOT be null at this point as we received a recipientList instance here
            ListContainer ds = recipientList.getListContainer();
            UserColumns userColumns = recipientList.getmUserColumns();

            // Null user columns also end the adjustment with both counters at zero.
            if (userColumns != null) {
                // The size is taken once and both passes use index access over all columns,
                // visible or not.
                int columnCount = userColumns.sizeOfAll();
                //handle list columns and LookupTables:
                // - transfer PredefinedProfileFieldType FROM UserColumnDefinition instance TO SelectionList instance
                // - delete PredefinedProfileFieldType from UserColumnDefinition instance
                int toLookupCpyCount = 0;
                UserColumnDefinition ucd;
                PredefinedProfileFieldType predefTyp;
                SelectionListSource selLstSrc;
                String selectionListSeqNo;
                DBSelectionList selLst;
                for (int i=0; i<columnCount; i++) {
                    ucd = userColumns.getFromAll(i);
                    predefTyp = ucd.getmPredefinedType();
                    // Any non-null predefined type is copied, not only the six cleared later; a
                    // column without a selection list source, without a sequence number or whose
                    // list is not in the cache is skipped and not counted.
                    if (predefTyp != null) {
                        selLstSrc = ucd.getmSelectionListSource();
                        selectionListSeqNo = (selLstSrc == null) ? null : selLstSrc.getmSelectionListSeqNo();
                        selLst = (selectionListSeqNo == null) ? null : selectionListCache.getEntry(scope, selectionListSeqNo);
                        if (selLst != null) {
                            selLst.setPredefinedProfileFieldType(predefTyp);
                            // Each selection list is stored for the scope right away, so lists
                            // updated before a later failure stay updated.
                            selLst.store(scope);
                            toLookupCpyCount++;
                        }
                    }
                }
                mConvertedLookupTablesCount = toLookupCpyCount;

                //delete PredefinedProfileFieldType from list definition - this has to be performed after the lookup tables were updated
                int delFromListColCount = 0;
                EnumSet<PredefinedProfileFieldType> profileFieldsSet = EnumSet.of(
                        PredefinedProfileFieldType.NAME,
                        PredefinedProfileFieldType.FIRST_NAME,
                        PredefinedProfileFieldType.LAST_NAME,
                        PredefinedProfileFieldType.ZIP_CODE,
                        PredefinedProfileFieldType.CITY,
                        PredefinedProfileFieldType.PHONE_NUMBER);
                // This pass must follow the copy above because it clears the types the copy reads;
                // run first, the six types would never reach a lookup table. Example: a CITY
                // column with a lookup table is counted in both passes, a CITY column without one
                // only here.
                for (int i=0; i<columnCount; i++) {
                    ucd = userColumns.getFromAll(i);
                    // EnumSet.contains returns false for a null type, so columns without a
                    // predefined type are skipped.
                    if (profileFieldsSet.contains(ucd.getmPredefinedType())) {
                        ucd.setmPredefinedType(null);
                        delFromListColCount++;
                    }
                }
                if (delFromListColCount > 0) {
                    // The recipient list is stored only when a column changed, with the
                    // container's sequence number and user columns; the copy pass alone needs no
                    // store here because it stored the selection lists itself.
                    recipientList.store(scope, ds.getSeqNo(), ds.getmUserColumns());
                }
                mConvertedListColumnsCount = delFromListColCount;
            }
        }

        /**
         * Conversion to standard mode requires to setup membership team collaboration
         *  between each pair of current group users:
         *
         * * Change default permission for new jobs:
         *  For each current user in group:
         *   Grant all collaboration rights to all other current group users.
         *
         * * Change job permissions:
         *  For each job in group:
         *   For each current user in group:
         *    - If the user is the job creator, grant creator rights
         *    - Else grant all collaboration rights.
         *
         * @throws InternalServerException interal server error for example reading from registry failed
         */
        private void adjustTeamCollaboration() throws InternalServerException {
            // The group name drives the job filter and the error message; the assert states that
            // only group scopes reach this method.
            String groupName = mScope.getmGroup();
            assert groupName != null;

            mAdjustedDefaultCollaborationsCount = 0;
            mAdjustedJobCollaborationsCount = 0;

            Vector<UserAccount> allmembers;
            try {
                allmembers = LUIMain.getAccountValidator().getAccountsInGroup(mScope);
                // Null or empty membership ends the method with both counters at zero.
                if (allmembers == null || allmembers.isEmpty()) {
                    return;     //no members of group => nothing to adjust
                }
            }
            catch (ZXObjectStoreException|ZXRemoteException e) {
                throw new InternalServerException(e);
            }
            //all members will get all rights
            int rightsToAssignValue = 0;
            // The mask ORs together the right value of every collaboration role. Example: if the
            // roles carried the values 1, 2 and 4, the mask would be 7.
            TeamCollaboration.Role[] roles = TeamCollaboration.Role.values();
            for (TeamCollaboration.Role role : roles) {
                rightsToAssignValue |= role.mRight.mValue;
            }

            // Change default permissions for new jobs for all members
            //(permission format is '<userref> => <associated rights>')

            //for each member, assign all rights for all others
            Hashtable<Integer, Integer> newDefaultPermissionsTable;
            PreferencesUser prefs;

            for (final UserAccount member : allmembers) {
                // A fresh table per member, keyed by the other members' sequence numbers. Example:
                // members 5, 7 and 9 give member 5 the table {7: mask, 9: mask}; a member is never
                // mapped to itself, compared with equals.
                newDefaultPermissionsTable = new Hashtable<>();

                //assign all rights to all other group members
                for (final UserAccount collabHitter : allmembers) {
                    if (!member.equals(collabHitter)) {
                        newDefaultPermissionsTable.put(collabHitter.getmSeqNo(), rightsToAssignValue);
                    }
                }

                // The table becomes the default job collaboration entry in the member's
                // preferences, which are then stored through storeIfOwnerIsAlive.
                prefs = PreferencesUser.getPreferences(member.getmSeqNo());
                prefs.putDefaultEntry(PreferencesUser.Key.JOB__COLLABORATION, newDefaultPermissionsTable);
                prefs.storeIfOwnerIsAlive();
            }
            // Counts every member, since each one received a new default table.
            mAdjustedDefaultCollaborationsCount = allmembers.size();

            //Change permissions for all jobs in group
            try {
                // Jobs are selected by owner group; with none the method returns after the default
                // permissions, leaving the job counter at zero.
                Iterator<String> jobSeqnumIter = JobCache.getJobs(new ZCacheScopeFilterSettings(groupName, JobFilterType.OWNER_IS_IN_SELECTED_GROUP));
                if (!jobSeqnumIter.hasNext()) {
                    return;     //zero (= 0) jobs owned by group - no permission needs to be adjusted
                }

                int adjustJobsCount = 0;
                final JobCache jobCache = LUIMain.getJobCache();
                while (jobSeqnumIter.hasNext()) {
                    final String jobSeqnum = jobSeqnumIter.next();
                    // Jobs that cannot be loaded are skipped; for each loaded job every member
                    // found in the user cache gets rights for it.
                    MailJob job = jobCache.getJob(jobSeqnum);
                    if (job != null) {
                        User jobCreator = job.getmOwner();
                        for (final UserAccount member : allmembers) {
                            User user = LUIMain.getUserCache().getUser(member.getmSeqNo());
                            if (user != null) {
                                // The creator is found by comparing the owner's reference with the
                                // member's sequence number; the creator gets ROLE_CREATOR and
                                // every other member the full mask, so a job without an owner
                                // gives every member the full mask.
                                if (jobCreator != null && jobCreator.getmRef().intValue() == member.getmSeqNo()) {
                                    user.setRightsForJob(jobSeqnum, UserRightType.ROLE_CREATOR);
                                }
                                else {
                                    user.setRightsForJob(jobSeqnum, new UserRightType(rightsToAssignValue));
                                }
                            }
                        }

                        // A job counts once however many members were updated, even when no member
                        // was found in the user cache.
                        adjustJobsCount++;  //jobs that could not be loaded are not counted
                    }
                }

                //store amount of updated jobs
                mAdjustedJobCollaborationsCount = adjustJobsCount;
            }
            catch (SQLException e) {
                // Only SQLException from the job lookup is wrapped here, with the group name in
                // the message; preferences and job rights already written stay changed.
                throw new InternalServerException(
                        "Unable to adjust job team collaboration from basic to standard mode for group '"+groupName+"'",
                        e
                        );
            }
        }
    }

}
