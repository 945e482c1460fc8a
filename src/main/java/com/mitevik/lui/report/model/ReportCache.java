/*
 * Keeps reports in two synchronized memory caches. Report objects are loaded lazily from the
 * object store under the key "report.it.Report." plus the ID, and ReportSummary entries are loaded
 * from the database. Creating, copying and renaming a report all take MULTI_REPORT_LOCK for the
 * acting scope, then check the title against every report visible to that scope, then store the
 * report through storeReport, which fills both caches. Rights are assigned only after that locked
 * section ends. New IDs come from a counter in the object store guarded by REPORT_ID_SYNC.
 * ReportIterator streams report IDs from SQL filtered by rights rows.
 */
package com.mitevik.lui.report.model;

import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.jdbc.DatabaseDrivenIterator;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.SingletonException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.SynchronizedMemoryCache;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.db.tables.ReportRightsTable;
import com.mitevik.lui.db.tables.ReportSummariesTable;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.JobIteratorBase;
import com.mitevik.lui.model.PLOAwareArchiveInputStream;
import com.mitevik.lui.model.ScopeAwareMultiLock;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.ReportFolderTree;
import com.mitevik.lui.model.v06.ReportTreeNodeContent;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.it012.Report;
import com.mitevik.lui.res.LUIResources;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Only one instance is meant to exist, and it is obtained through createReportCache.
 */
public class ReportCache
{
    /**
     * Report objects keyed by report ID. storeReport fills an entry, getReport fills one on a
     * cache miss, and deleteReport removes it.
     */
    private final SynchronizedMemoryCache<Integer, Report> mReports = new SynchronizedMemoryCache<Integer, Report>(Report.class);
    /**
     * Summaries keyed by report ID. storeReport builds an entry from the report, and
     * getReportSummary builds one from the database on a miss.
     */
    private final SynchronizedMemoryCache<Integer, ReportSummary> mReportSummaries = new SynchronizedMemoryCache<Integer, ReportSummary>(ReportSummary.class);

    /**
     * Object-store key whose value is the ID that the next getNextReportId call hands out.
     */
    private static final String STORE_KEY_CURRENT_REPORT_ID = "report.ReportCache.CurrentID";
    /**
     * Set by the first createReportCache call, so every later call throws.
     */
    private static boolean sIsCreated = false;

    /**
     * We need a lock at the report level because report-tree-operations should be protected
     * so that e.g. only one report with the same title can exist when actively using reports.
     * 
     * Note: This lock is used while the user tries to create a new report, copy a report, or
     * rename it.
     * 
     */
    public static final MultiReportLock MULTI_REPORT_LOCK = new MultiReportLock();
    

    /**
     * The first call returns a new cache; any later call throws SingletonException.
     */
    public static ReportCache createReportCache() throws SingletonException
    {
        if (sIsCreated)
            throw new SingletonException("ReportCache may be instantiated only once");
            
        sIsCreated = true;

        return new ReportCache();
    }

    /**
     * Use createReportCache() instead.
     */
    private ReportCache()
    {
    }
    
    /**
     * Selects which SQL ReportIterator.initIterator builds. IGNORE_RIGHTS is asserted against
     * there. USER_HAS_ANY_RIGHT and VISIBLE_TO_SCOPE both fall into the same final branch and
     * produce the same query.
     */
    public enum FilterType
    {
        IGNORE_RIGHTS,
        USER_HAS_ANY_RIGHT,
        /**
         * Only valid for a personal scope, which initIterator asserts. It matches rights rows of
         * that user that hold the report-creator role.
         */
        USER_HAS_CREATOR_RIGHT,
        /**
         * Reports without any rights entry.
         */
        CREATOR_IS_UNKNOWN,
        /**
         * For Group Scope: Report has a right entry of a member of the group.
         * For Personal Scope: Report has a right entry of the user.
         */
        VISIBLE_TO_SCOPE
    }

    /**
     * Returns the IDs of reports that have a rights row for the scope (or for a group member), in
     * ascending report_id order.
     */
    @NotNull
    public static ExceptionAwareIterator<Integer> getScopeVisibleReports(@NotNull CacheScope scope)
        throws InternalServerException
    {
        return new ReportIterator(scope, FilterType.VISIBLE_TO_SCOPE);
    }

    /**
     * Walks the rights rows of the report and returns the first user the user cache resolves. Rows
     * that do not resolve are skipped. It returns null when no rows exist or none resolve. The
     * query has no order by, so which user comes back first follows the database's row order.
     */
    @Nullable
    public static CacheScope getOwningScopeMember(Integer reportID) throws InternalServerException
    {
        try{
            try(Connection conn = LUIMain.getMainDBConnection()){
                try(PreparedStatement ps = conn.prepareStatement("select user_ref from " + ReportRightsTable.name() + " where report_id=?")){
                    ps.setInt(1, reportID);
                    try(ResultSet rst = ps.executeQuery()){
                        while(rst.next()){
                            User user = LUIMain.getUserCache().getUser(rst.getInt(1));
                            if(user != null){
                                return user;
                            }
                        }
        
                        return null;
                    }
                }
            }
        }
        catch (SQLException sqlExcp)
        {
            // Any SQL failure is reported as InternalServerException.
            throw new InternalServerException("Unable to determine report owner");
        }

    }
    
    /**
     * Yields report IDs as Integers from column 1 of the query built in initIterator. That method
     * sets the inherited mStatement and mResultSet on mConn.
     */
    public static class ReportIterator extends DatabaseDrivenIterator<Integer>
    {
        private CacheScope mCacheScope;
        private FilterType mFilterType;

        protected void initIterator() throws SQLException, InternalServerException
        {
            // Parameters are positional and are added in the same order as the "?" placeholders
            // are appended to rightCondition. DBUtil.createPreparedStatement binds them in that
            // order.
            Vector parms = new Vector();
            assert mFilterType != FilterType.IGNORE_RIGHTS;
            String sql;
            StringBuilder rightCondition = new StringBuilder();
            // Creator branch: the user_ref and report_right conditions join the summaries and
            // rights tables on report_id through the main DB plugin's join builder.
            if (mFilterType == FilterType.USER_HAS_CREATOR_RIGHT)
            {
                assert mCacheScope.isGroupScope() == false;
                JobIteratorBase.addCondition(rightCondition, "rights.user_ref=?");
                parms.add(mCacheScope.getmRef());
                JobIteratorBase.addCondition(rightCondition, "rights.report_right=?");
                parms.add(UserRightType.ROLE_REPORT_CREATOR.mValue);
                TableJoinTree tree = new TableJoinTree(ReportSummariesTable.name() + " summaries",
                                                       ReportRightsTable.name() + " rights",
                                                       "summaries.report_id",
                                                       "rights.report_id", 
                                                       true);
                // rightCondition always holds two conditions at this point, so the null
                // alternative is never taken.
                sql = LUIMain.getMainDBPlugin().getJoin("summaries.report_id", tree,  rightCondition.length() >0 ? rightCondition.toString() : null)
                        + " order by summaries.report_id";
            }
            else if (mFilterType == FilterType.CREATOR_IS_UNKNOWN)
            {
                // Finds reports with no rights rows at all. It needs no parameters.
                sql = "select report_id from " + ReportSummariesTable.name() + " summaries where not exists"
                      + "(select rights.report_id from " + ReportRightsTable.name() + " rights"
                      + " where rights.report_id = summaries.report_id)"
                      + " order by report_id";
            }
            else
            {                
                // A group scope gets its condition and parameters from
                // applyOwnerIsInSelectedGroupFilter. A personal scope matches its own user_ref.
                if (mCacheScope.isGroupScope())
                   JobIteratorBase.applyOwnerIsInSelectedGroupFilter(parms, rightCondition, mCacheScope);
               else
               {
                   JobIteratorBase.addCondition(rightCondition, "rights.user_ref=?");
                   parms.add(mCacheScope.getmRef());
               }
               // The exists subquery returns each report once even when several rights rows match.
               // For example, report 7 with rows for two group members appears only once.
               sql = "select report_id from " + ReportSummariesTable.name() + " summaries where exists"
                     + "(select rights.report_id from " + ReportRightsTable.name() + " rights"
                     + " where rights.report_id = summaries.report_id and " + rightCondition + ")"
                     + " order by report_id";
            }
            mStatement = DBUtil.createPreparedStatement(sql, parms, mConn);
            mResultSet = mStatement.executeQuery();
        }

        /**
         * The scope and filter must be set before prepareWork, because initIterator reads them.
         */
        public ReportIterator(CacheScope cacheScope, FilterType filterType) throws InternalServerException
        {
            mCacheScope = cacheScope;
            mFilterType = filterType;
            prepareWork();
        }

        protected Integer getNextFromResultSet() throws SQLException
        {
            return mResultSet.getInt(1);
        }

    }

    /**
     * Thrown by createReport and renameReport when another report visible to the scope already has
     * the requested title.
     */
    public static class ReportTitleNotUniqueException extends Exception
    {
    }

    /**
     * The length check, the uniqueness check, ID allocation and storing all happen while
     * MULTI_REPORT_LOCK is held, so two callers in the same scope cannot both pass the check for
     * one title. Rights are assigned after the lock is released.
     */
    public Report createReport (String title, final User user)
            throws InternalServerException, ExceptionAwareIterator.IteratorException,
                   SQLException, ReportTitleNotUniqueException, CacheBase.InvalidTooLongEntryNameException
    {
        Report newReport;
        try(Sync.Lock lock = Sync.getLock(MULTI_REPORT_LOCK, user))
        {
            // 255 characters is the title limit, the same bound getUniqueReportTitle and
            // copyReport apply.
            if (title.length() > 255)
                throw new CacheBase.InvalidTooLongEntryNameException(255);

            // Passing null as the excluded ID compares the title against every visible report.
            boolean isTitleUnique = existsReportWithTitle(title, user, null) == false;
            if (!isTitleUnique)
                throw new ReportTitleNotUniqueException();
            
            // The ID is taken only after both checks pass, so a rejected title does not advance
            // the counter.
            newReport  = storeReport(new Report(getNextReportId(), title));
            
        }
        Integer reportId = newReport.getReportID();
        // The creating user or scope always receives the creator role on the new report.
        user.setRightsForReport(reportId, UserRightType.ROLE_REPORT_CREATOR);
        if (user.isGroupScope())
        {
            // write settings collaboration to rights
            Hashtable collaborationData = (Hashtable)PreferencesUser.getPreferences(user).getDefaultEntry(PreferencesUser.Key.REPORT__COLLABORATION);
            if (collaborationData != null)
            {
                for (Enumeration memberIDs = collaborationData.keys(); memberIDs.hasMoreElements(); )
                {
                    User member = LUIMain.getUserCache().getUser((Integer)memberIDs.nextElement());
                    if (member != null)
                    {
                        member.setRightsForReport(reportId, 
                                                  new UserRightType((Integer)collaborationData.get(member.getmRef())));
                    }
                }
            }
        }
        return newReport;
    }

    /**
     * @return null if the report wasn't found
     */

    public Report renameReport (Integer reportID, String newTitle, CacheScope renamer)
            throws ReportTitleNotUniqueException, InternalServerException,
                    CacheBase.InvalidEmptyEntryNameException, CacheBase.InvalidTooLongEntryNameException
    {
            // Null, empty and over-255-character titles are rejected before any lookup or locking.
            if (newTitle == null || newTitle.isEmpty())
                throw new CacheBase.InvalidEmptyEntryNameException();
            if (newTitle.length() > 255)
                throw new CacheBase.InvalidTooLongEntryNameException(255);
        
        try{
                // The report is looked up outside the lock. An unknown ID returns null without
                // locking or touching the summary.
                Report report = getReport(reportID);
                if (report != null)
                {
                    try(Sync.Lock lock = Sync.getLock(MULTI_REPORT_LOCK, renamer))
                    {
                        // The renamed report is excluded, so keeping its current title is allowed.
                        // For example, renaming report 12 from "Sales" to "Sales" compares only
                        // other reports and does not throw.
                        boolean isTitleUnique = existsReportWithTitle(newTitle, renamer, reportID) == false;
                        if(!isTitleUnique){
                            throw new ReportTitleNotUniqueException();
                        }
                        report.rename(newTitle);
                    }
                    // Re-initializes the cached summary from the renamed report after the lock is
                    // released, so summaries reflect the new title.
                    updateReportSummary(reportID);
                }
                return report;
            }catch(SQLException | ExceptionAwareIterator.IteratorException excp){
                throw new InternalServerException("Error renaming report", excp);
            }
    }

    /**
     * Looks up the localized default title and returns its first free variant. Because the result
     * holds only while the lock is held, createReport checks the title again under its own lock.
     */
    public String getTitleForNewReport (final User user, ResourceBundle resourceBundle)
        throws InternalServerException, ExceptionAwareIterator.IteratorException
    {
        String cTitle = resourceBundle.getString("explorer/navigationPane.msg.defaultNameOfNewReport");

        try(Sync.Lock lock = Sync.getLock(MULTI_REPORT_LOCK, user))
        {
            return getUniqueReportTitle(user, cTitle);
        }
    }

    /**
     * The caller must already hold MULTI_REPORT_LOCK, which is asserted. i is incremented before
     * its first use, so after the base title the candidates are indexed 2, 3, and so on, each
     * built by Util.createIndexedTitle within 255 characters.
     */
    public String getUniqueReportTitle(final User user, final String baseTitle)
            throws InternalServerException, ExceptionAwareIterator.IteratorException
    {
        assert Sync.hasLock(MULTI_REPORT_LOCK);
        
        String title = baseTitle;
        int i = 1;
        while (existsReportWithTitle(title, user, null) == true)
        {
            ++i;
            title = Util.createIndexedTitle(baseTitle, i, 255);
        }
        return title;
    }

    /**
     * Picks a free copy title and stores the copy under the lock. It then gives the copier the
     * creator role and gives other group members the rights they held on the original.
     */
    public Report copyReport(final Report report, final User user, LUIResources resources)
        throws InternalServerException, SQLException, ExceptionAwareIterator.IteratorException, ZXObjectStoreException, ZXRemoteException
    {
        Report copiedReport;

        try(Sync.Lock lock = Sync.getLock(MULTI_REPORT_LOCK, user))
        {
            String idFirstCopy = resources.getString("app.msg.copyOfForFirstCopy");
            
            String title = report.getReportTitle();
            int copyCount = 0;
            // titleStart is the number of characters the pattern adds besides the 3-character
            // "{0}" placeholder, and maxLen is the room left for the title within 255. For a
            // pattern of length 11, titleStart is 8 and maxLen is 247, so a 300-character title is
            // shortened to 247.
            int titleStart = idFirstCopy.length() - "{0}".length();
            int maxLen = 255 - titleStart;
            String firstCopyTitle = 
                    Util.format(idFirstCopy, 
                                new Object[]{
                                    title.length() > maxLen
                                    ? Util.createShortTextVersion(title, maxLen, 10)
                                    : title});
            String titleStr;

            String idSubsequent = resources.getString("app.msg.copyOfForSubsequentCopies");
            titleStr = firstCopyTitle;
            
            // While the candidate title is taken, copyCount grows and the subsequent-copy pattern
            // is used, with {0} as the title and {1} as the count.
            while(existsReportWithTitle(titleStr, user, null) == true)
            {
                ++copyCount;
                String copyCountStr = String.valueOf(copyCount);
                titleStart = idSubsequent.length() - "{0}".length();
                // Subtracts both 3-character placeholders and adds back the digits of the count.
                // For a pattern of length 16 and count 2, titleStart is 16-3-(3-1) = 11 and maxLen
                // is 244. At count 10, titleStart is 12 and maxLen is 243.
                titleStart = titleStart - ("{1}".length() - copyCountStr.length());
                maxLen = 255 - titleStart;
                titleStr = Util.format(idSubsequent, 
                                       new Object[]{
                                           title.length() > maxLen
                                           ? Util.createShortTextVersion(title, maxLen, 10)
                                           : title,
                                           copyCountStr});
            }
            
            // The copy is built from a fresh ID, the chosen title and the source report, then
            // stored in both caches.
            copiedReport  = storeReport(new Report(getNextReportId(), titleStr, report));
        }
        
        // set the rights for all users to the the original rights of the copied
        // one, but replace if an existing user has created the report the user who created
        // report-copy
        Integer reportId = copiedReport.getReportID();
        user.setRightsForReport(reportId, UserRightType.ROLE_REPORT_CREATOR);
        if (user.isGroupScope())
        {
            for (UserAccount userMember : LUIMain.getGroupMembers(user))
            {
                // The copier is skipped so that its creator role is not overwritten by its right
                // on the original.
                if (userMember.getmSeqNo() == user.getmRef().intValue())
                    continue;
                User member = LUIMain.getUserCache().getUser(userMember.getmSeqNo());
                if (member != null)
                    member.setRightsForReport(reportId, member.getRightsForReport(report.getReportID()));
            }
        }
        return copiedReport;
    }

    /**
     * Caches are updated only after report.store() returns, so a failed store leaves both caches
     * unchanged. An SQLException is reported as InternalServerException.
     */
    public Report storeReport(Report report) throws InternalServerException
    {
        try{
            report.store();
            Integer reportID = report.getReportID();
            mReports.put(reportID, report);
            ReportSummary rsum = new ReportSummary();
            rsum.initFromReport(report);
            mReportSummaries.put(reportID, rsum);
            return report;
        }catch(SQLException excp){
            throw new InternalServerException("Error storing report", excp);
        }
    }

    /**
     * Reads the counter, treating a missing value as 0, writes counter+1 and returns the old
     * value. With 41 stored, it returns 41 and stores 42. REPORT_ID_SYNC keeps this
     * read-modify-write from interleaving between threads.
     */
    public static Integer getNextReportId()
        throws InternalServerException
    {
        synchronized(REPORT_ID_SYNC)
        {
            try{
                Integer newId = (Integer)LUIMain.getStore().get(STORE_KEY_CURRENT_REPORT_ID);
                if (newId == null)
                    newId = 0;
                LUIMain.getStore().put(STORE_KEY_CURRENT_REPORT_ID, newId + 1);
                return newId;
            }catch(ZXObjectStoreException excp){
                throw new InternalServerException("Unable to get next report ID", excp);
            }
        }
    }

    /**
     * The counter must be at least one higher than the remotely imported one so that
     * future export entries don't cause clashes with locally spawned ones.
     * @param remoteSeqNo   highest imported report sequence number
     * @throws ZXObjectStoreException
     */
    public static void registerMaxReportSeqNoDuringImport(int remoteSeqNo)
        throws ZXObjectStoreException
    {
        // Stores max(remote, local)+1. With local 10 and remote 25, the counter becomes 26. With
        // local 30 and remote 25, it becomes 31.
        synchronized(REPORT_ID_SYNC)
        {
            Integer oldCounter = (Integer)LUIMain.getStore().get(STORE_KEY_CURRENT_REPORT_ID);
            if (oldCounter == null)
                oldCounter = 0;
            // New counter must be higher than the present local one and the remote one
            int newCounter = Math.max(remoteSeqNo, oldCounter);
            LUIMain.getStore().put(STORE_KEY_CURRENT_REPORT_ID, newCounter + 1);
        }
    }

    /**
     * Deserializes one Report from the named ZIP entry and returns it without calling storeReport
     * or touching the caches. A missing entry, an I/O failure or an unknown class becomes
     * InternalServerException.
     */
    public static Report importExportedReport(String entryName, ZipFile zipFile)
            throws InternalServerException
    {
        ZipEntry entry = zipFile.getEntry(entryName);
        if (entry == null)
            throw new InternalServerException("ZipEntry " + entryName + " not found");
        
        try(PLOAwareArchiveInputStream ois = new PLOAwareArchiveInputStream(zipFile.getInputStream(entry), zipFile.getName())){
            return (Report)ois.readObject();
        }catch(ClassNotFoundException|IOException excp){
            throw new InternalServerException("Unable to import exported entry", excp);
        }
    }

    public static void deleteJobRefFromReports(int jobRef, CacheScope cacheScope) 
        throws InternalServerException, ExceptionAwareIterator.IteratorException
    {       
        // -1 is treated as no job reference, so nothing is done.
        if(jobRef == -1){
            return;
        }
        // The scope's report tree is used both for removing job references and for deleting nodes
        // of reports left empty.
        ReportFolderTree tree = (ReportFolderTree)ScopeSharedTreeType.REPORTS.get(cacheScope);
            ReportIterator reportIter = new ReportCache.ReportIterator(cacheScope, ReportCache.FilterType.VISIBLE_TO_SCOPE);
            ReportCache rcache = LUIMain.getReportCache();
            while(reportIter.hasNext()){
                Integer reportRef = reportIter.next();
                Report report = rcache.getReport(reportRef);
                // IDs whose report is absent from the store are skipped.
                if(report == null){
                    continue;
                }
                report.deleteJobRef(jobRef, tree, cacheScope);
                // A report left with no data sources is removed. If it has a tree node, only that
                // node is deleted and the tree saved for the scope. Without a node, deleteReport
                // is called directly.
                if(report.getDataSourceCount() == 0){
                    try{
                        try{
                            String nodeSeqNo = tree.getNodeSeqNoByContent(new ReportTreeNodeContent(report));
                            if(nodeSeqNo == null){
                                rcache.deleteReport(reportRef);
                                continue;
                            }
                            tree.deleteNode(nodeSeqNo, null);
                            tree.getTreeType().saveForUser(cacheScope, tree);
                        }catch(TreeViewTree.NodeNotFoundException nexcp){
                            rcache.deleteReport(reportRef);
                        }catch(TreeViewNode.NodeCannotBeDeletedException|TreeViewNode.InnerContentException excp){
                            // These tree exceptions are treated as impossible here and rethrown as
                            // Error.
                            throw new Error("not supposed to happen", excp);
                        }
                    }catch(ZXObjectStoreException|SQLException excp){
                        throw new InternalServerException("Unable to delete report after last datasource has been removed", excp);
                    }
                }
            }
    }

    /**
     * Removes the report from both caches and from the object store. It then deletes the summary
     * and rights rows through one connection and commits them together.
     */
    public void deleteReport(Integer reportID)
            throws ZXObjectStoreException, SQLException
    {
        // The same ID rule as getReport: null or negative IDs throw IllegalArgumentException.
        if (reportID == null || reportID < 0)
            throw new IllegalArgumentException("ID may not be null or negative");
        mReports.remove(reportID);
        LUIMain.getStore().delete("report.it.Report." + reportID);
        mReportSummaries.remove(reportID);
        try(Connection conn = LUIMain.getMainDBConnection())
        {
            try(PreparedStatement ps = conn.prepareStatement("delete from " + ReportSummariesTable.name() + " where report_id=?"))
            {
                ps.setInt(1, reportID);
                ps.executeUpdate();
            }
            try(PreparedStatement ps = conn.prepareStatement("delete from " + ReportRightsTable.name() + " where report_id=?"))
            {
                ps.setInt(1, reportID);
                ps.executeUpdate();
            }
            conn.commit();
        }
    }


    /**
     * Does nothing unless both the report and its summary are found. When both exist, the existing
     * summary object is re-initialized in place.
     */
    public void updateReportSummary (Integer reportID)
            throws SQLException, InternalServerException
    {
        Report rep = getReport(reportID);
        if (rep != null)
        {
            ReportSummary repSummary = getReportSummary(reportID);
            if (repSummary != null)
            {
                repSummary.initFromReport(rep);
            }
        }
    }

    /**
     * @return null if the report wasn't found
     */
    public Report getReport (Integer reportID)
        throws InternalServerException
    {
        // Null or negative IDs throw IllegalArgumentException, unlike a valid but unknown ID,
        // which yields null.
        if (reportID == null || reportID < 0)
            throw new IllegalArgumentException("ID may not be null or negative");
        
        // On a cache miss, the loader reads the same store key that deleteReport deletes. A store
        // failure surfaces as InternalServerException.
        return mReports.get(reportID, entry ->
        {
            try {
                return (Report)LUIMain.getStore().get("report.it.Report." + reportID);
            } catch (ZXObjectStoreException excp) {
                throw new InternalServerException("Could not load report from store", excp);
            }
        });
    }

    public ReportSummary getReportSummary (Integer reportID)
    {
        if (reportID == null || reportID < 0)
            throw new IllegalArgumentException("ID may not be null or negative");
        try{
        // On a miss, the summary is built from the database by ID. An SQLException is logged with
        // its stack trace and null is returned. InternalServerException from the cache is turned
        // into an Error, since this method declares no checked exceptions.
        return mReportSummaries.get(reportID, entry ->
        {
            try {
                return new ReportSummary(reportID);
            } catch (SQLException excp)
            {
                LUIMain.sLogger.logAndNotify("Report summary for " + reportID + " not found in DB: " + Util.getStackTrace(excp));
                return null;
            }
        });
        }catch(InternalServerException excp){
            throw new Error(excp);
        }
    }

    /**
     * Monitor for the counter read-modify-write in getNextReportId and
     * registerMaxReportSeqNoDuringImport.
     */
    private static final Object REPORT_ID_SYNC = new Object();

    /**
     * Loads every report visible to the scope and compares titles with case-sensitive equals. It
     * skips reports missing from the store and skips the one whose ID equals exceptionReportID.
     */
    public boolean existsReportWithTitle(String title, CacheScope scope, Integer exceptionReportID)
        throws InternalServerException, ExceptionAwareIterator.IteratorException
    {
        assert (Sync.hasLock(MULTI_REPORT_LOCK))
               : "Must lock the report-multi-lock first, otherwise the result of this method it not reliable. " +
                 "IMPORTANT: Even if the method is called in a locked context, the result of the method is only reliable until the lock is released again.";

        ReportIterator reportIter = new ReportIterator(scope, ReportCache.FilterType.VISIBLE_TO_SCOPE);
        while (reportIter.hasNext())
        {
            Report cReport = getReport(reportIter.next());
            if (cReport != null 
            &&  (exceptionReportID == null || !cReport.getReportID().equals(exceptionReportID))
            &&  cReport.getReportTitle().equals(title))
                return true;
        }
        return false;
    }

    /**
     * Lock for report-tree operations, with a deadlock check for lock ordering.
     */
    public static class MultiReportLock extends ScopeAwareMultiLock
    {
        /**
         * Holds Report plus Report's own lower-level lock classes, filled once in the static
         * block.
         */
        public static final Set<Class<? extends Sync.LockTargetBase>> LOWER_LEVEL_LOCK_CLASSES = new HashSet<Class<? extends Sync.LockTargetBase>>();
        static
        {
            LOWER_LEVEL_LOCK_CLASSES.add(Report.class);
            LOWER_LEVEL_LOCK_CLASSES.addAll(Report.LOWER_LEVEL_LOCK_CLASSES);
        }
        @Override
        public void detectPossibleDeadlock(Sync.LockedObjectList lockedObjects, boolean lockRun)
        {
            // Runs only with assertions enabled. It hands the already-locked objects and this set
            // to Sync.checkNoLowerLevelLockWarnings under the name ReportCache.MULTI_REPORT_LOCK.
            assert Sync.checkNoLowerLevelLockWarnings("ReportCache.MULTI_REPORT_LOCK",
                                                     lockedObjects,
                                                     LOWER_LEVEL_LOCK_CLASSES,
                                                     LUIMain.sLogger);
        }
    }
}
