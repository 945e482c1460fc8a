/*
 * Upgrades stored data from schema 32 to 33 as four steps run in order by one ConversionStepList,
 * all sharing one main database connection and its two prepared statements. The first step
 * rewrites forward-to-friend event levels, then clears and re-stores the report result buffers of
 * each handled job. The second and third steps replace column 5 of the bounce statistics table
 * with the new BOUNCED column and set it on every existing row. The last removes two
 * scope-specific bounce registry entries per account, handling each group only once.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.db.DatabaseTableWithIndexes;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.UserCache;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.trk.store.EventType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Converter : 32 => 33
 *
 */
public class ToV33Converter extends ConverterBase
{
    @Override
    protected void performConversion() throws IOException, InternalServerException, ExceptionAwareIterator.IteratorException, SQLException, ConversionErrorsException
    {
        // The events table name for version 33 builds both update statements below.
        String eventsTableName = TableList.getTableName(TableID.EVENTS_TABLE, 33);

        // Runs before fSql2, which is what turns a level of 1 into null: 1 becomes 0 here, then 0
        // becomes null below, while 3 only becomes 2. Run the other way round, a level of 1 would
        // end as 0.
        String fSql1 = "update " + eventsTableName + " set forward_level = forward_level - 1 where event_type = ? and forward_level is not null";
        String fSql2 = "update " + eventsTableName + " set forward_level = null where event_type = ? and forward_level = 0";
        // Steps are only queued here; nothing touches the database until steps.execute() at the
        // end of the try block.
        ConversionStepList steps = new ConversionStepList();

        // ok do the patch steps
        try (Connection conn = LUIMain.getMainDBConnection(); PreparedStatement ps1 = conn.prepareStatement(fSql1); PreparedStatement ps2 = conn.prepareStatement(fSql2))
        {
            // The lambda uses conn, ps1 and ps2 from the enclosing try, so it only works while
            // steps.execute() runs inside that block.
            steps.addStep("Adjusting forward-to-friend levels in old data", () ->
            {
                try
                {
                    // Both statements are bound to the same forward event code, so events of other
                    // types keep their level.
                    ps1.setByte(1, EventType.EMAIL_FORWARD.mCode);

                    int result = ps1.executeUpdate();
                    if (result > 0)
                    {
                        LUIMain.sLogger.log(result + " forward-to-friend events converted (step 1: decrement level)");
                    }

                    ps2.setByte(1, EventType.EMAIL_FORWARD.mCode);

                    result = ps2.executeUpdate();
                    if (result > 0)
                    {
                        LUIMain.sLogger.log(result + " forward-to-friend events converted (step 2: nullify level 0)");
                    }

                    // Commits both level updates before the job loop below, which works on a
                    // second connection.
                    conn.commit();

                    // go and invalidate the sum and distribution report result buffers in handled jobs

                    JobCache.sDatabaseReady = true;     // Will need to preload jobs so we have to do this here

                    // Job IDs are read through the version 32 summaries layout, limited to the
                    // handled job list.
                    try (Connection innerConn = LUIMain.getMainDBConnection(); PreparedStatement fetchJobIDStmt = JobSummariesTable.getStatementForJobIds(innerConn, 32, JobListType.HANDLED))
                    {
                        try (ResultSet rs = fetchJobIDStmt.executeQuery())
                        {
                            // Queues one step per handled job; all run in order at
                            // distSteps.execute() while the result set is still open.
                            ConversionStepList distSteps = new ConversionStepList();
                            while (rs.next())
                            {
                                final String jobID = rs.getString(1);

                                distSteps.addStep("Resetting sum and distribution report result buffers for job " + jobID, () ->
                                {
                                    MailJob mailJob = getJobIfPossible(jobID);
                                    if (mailJob != null)        // could have been purged
                                    {
                                        try
                                        {
                                            // The job keeps these buffers in its content variants;
                                            // it is stored so that they stay dropped.
                                            mailJob.getContentVariants().clearReportResultBuffers();
                                            // The job is flagged as modified before store() so
                                            // that the cleared buffers are saved.
                                            mailJob.setModified();
                                            mailJob.store();
                                        }
                                        catch (ZXObjectStoreException e)
                                        {
                                            // Wrapped so the store failure reaches the step list
                                            // as a step failure.
                                            throw new ConversionStep.ConversionStepException(e);
                                        }
                                    }

                                    return ConversionStep.Result.OK_CONTINUE;
                                });
                            }
                            distSteps.execute();
                        }
                    }
                }
                catch (SQLException e)
                {
                    // An SQL error in the updates or the job query fails the whole step the same
                    // way.
                    throw new ConversionStep.ConversionStepException(e);
                }

                // keep going
                return ConversionStep.Result.OK_CONTINUE;
            });

            // This step and the next share conn with the first step and depend on running after
            // it.
            steps.addStep("Adding new column BOUNCED to bounce statistics table", () ->
            {
                try
                {
                    SystemDatabasePlugin plugin = LUIMain.getMainDBPlugin();

                    // The version 32 definition supplies the current table name, its indexes and
                    // the column at index 5 to drop. Its indexes are dropped first and recreated
                    // afterwards from the version 33 definition.
                    DatabaseTableWithIndexes currentBounceTable = TableList.getTable(TableID.BOUNCE_STATISTICS_TABLE, 32);

                    for (ZIndexDefinition indexDef : currentBounceTable.getIndexes())
                    {
                        plugin.dropIndex(currentBounceTable.getName(), indexDef, conn, LUIMain.sLogger);
                    }

                    // replace column 5 of the old table with the new column

                    plugin.dropColumn(currentBounceTable.getName(), currentBounceTable.getColumns()[5].mName, conn, LUIMain.sLogger);

                    DatabaseTableWithIndexes upgradeBounceTable = TableList.getTable(TableID.BOUNCE_STATISTICS_TABLE, 33);

                    // The new column is the version 33 definition's column at index 5, added with
                    // "0" and null as the last two arguments.
                    plugin.addNewColumn(upgradeBounceTable.getName(), upgradeBounceTable.getColumns()[5], conn, LUIMain.sLogger, "0", null);

                    // recreate the dropped indexes
                    plugin.createIndexes(upgradeBounceTable.getName(), upgradeBounceTable.mIndexes, conn, LUIMain.sLogger);
                }
                catch (SQLException | UnsupportedEncodingException e)
                {
                    throw new ConversionStep.ConversionStepException(e);
                }

                return ConversionStep.Result.OK_CONTINUE;
            });

            steps.addStep("Updating existing bounce statistics rows to 'bounced = true'", () ->
            {
                // The update has no where clause, so every row of the bounce statistics table gets
                // bounced = true.
                String sql_updateBounceTable = "update " + TableList.getTable(TableID.BOUNCE_STATISTICS_TABLE, 33).getName() + " set bounced=?";

                try (PreparedStatement ps = conn.prepareStatement(sql_updateBounceTable))
                {
                    ps.setBoolean(1, true);

                    int result = ps.executeUpdate();
                    if (result > 0)
                    {
                        LUIMain.sLogger.log(result + " bounces converted to new format");
                    }

                    // Committed right away so the new values are saved before the settings step
                    // runs.
                    conn.commit();
                }
                catch (SQLException e)
                {
                    throw new ConversionStep.ConversionStepException(e);
                }

                return ConversionStep.Result.OK_CONTINUE;
            });

            steps.addStep("Removing all scope-specific bounce settings", () ->
                {
                    try
                    {
                        Iterator<UserAccount> groupAccountIt = LUIMain.getAccounts();
                        UserCache userCache = LUIMain.getUserCache();
                        LUIReg luiReg = LUIMain.getRegistry();
                        // Shared by all per-account steps queued below, so a group is handled by
                        // the first of its accounts only. Accounts with a null group are always
                        // processed.
                        TreeSet<String> handledGroups = new TreeSet<>();

                        ConversionStepList deleteList = new ConversionStepList();

                        while (groupAccountIt.hasNext())
                        {
                            UserAccount acct = groupAccountIt.next();

                            // Each lambda captures its own acct. The group check runs when the
                            // step executes, not when it is queued.
                            deleteList.addStep("Removing scope-specific bounce settings for " + acct.toString(), () ->
                            {
                                try
                                {
                                    if (acct.getmGroup() != null)
                                    {
                                        // skip if already handled
                                        if (handledGroups.contains(acct.getmGroup()))
                                            return ConversionStep.Result.OK_CONTINUE;

                                        handledGroups.add(acct.getmGroup());
                                    }

                                    // The account's sequence number looks up the user whose scope
                                    // gives the bounce settings subkey.
                                    User user = userCache.getUser(acct.getmSeqNo());
                                    LUIReg.Key scopedKey = LUIReg.Key.BOUNCE_SETTINGS.subkeyForScope(user);

                                    // Both entries are deleted under the scoped key only.
                                    luiReg.delete(scopedKey, LUIReg.Entry.make("DaysUntilBounceIsIgnored"));
                                    luiReg.delete(scopedKey, LUIReg.Entry.make("DaysBetweenFirstAndLastBounce"));
                                }
                                catch (ZXObjectStoreException e)
                                {
                                    throw new ConversionStep.ConversionStepException(e);
                                }

                                return ConversionStep.Result.OK_CONTINUE;
                            });
                        }

                        // Runs the per-account deletions in queue order, inside this outer step.
                        deleteList.execute();
                    }
                    catch (ZXObjectStoreException | ZXRemoteException e)
                    {
                        // Failures reading the accounts or the user cache are wrapped as step
                        // failures.
                        throw new ConversionStep.ConversionStepException(e);
                    }

                    return ConversionStep.Result.OK_CONTINUE;
                }
            );

            // Runs the four queued steps in the order added.
            steps.execute();
        }
    }
}
