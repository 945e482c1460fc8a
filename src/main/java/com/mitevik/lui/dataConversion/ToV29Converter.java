/*
 * Moves each handled job's social media application mappings from the v28 mapping table into the
 * v29 one, then drops the v28 table. Job IDs come from the v28 job summaries; each job that can be
 * loaded has its old application refs looked up through its tracker job reference. These refs are
 * then written as (job ID, application ID) rows. A job with no tracker reference, or with no rows
 * in the old table, gets every application known to the sharing settings cache.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.SocialMediaSharingSettingsCache;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.v06.JobListType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

/**
 * Converts the data from v28 to v29.
 */
public class ToV29Converter extends ConverterBase
{

    @Override
    public void performConversion() throws SQLException, InternalServerException
    {
        // The connection is shared by the table setup, every statement and the commits below, and
        // is closed when this block ends.
        try (Connection lConn = LUIMain.getMainDBConnection())
        {
            // The old table is keyed by the job's tracker reference, not its job ID, so the lookup
            // parameter is the value from getmTrackerJobRef.
            String lSqlTrackerApps = "select media_application_ref from " + TableList.getTableName(TableID.JOB_SOCIAL_MEDIA_APPLICATIONS_MAP_TABLE, 28) + " where job_ref=?";
            
            // create the new table for v29, before the insert into it is prepared.
            TableList.getTable(TableID.JOB_SOCIAL_MEDIA_APPLICATIONS_MAP_TABLE, 29).checkIfTableExistsAndInitIfNecessary(lConn, true);
            
            // Both statements are prepared once and reused for every job; the insert fills the v29
            // table's two columns in order: job ID, then application ID.
            try (PreparedStatement lAppRefsStatement = lConn.prepareStatement(lSqlTrackerApps);
            	 PreparedStatement lTrackerMapInsert = lConn.prepareStatement("insert into " + TableList.getTableName(TableID.JOB_SOCIAL_MEDIA_APPLICATIONS_MAP_TABLE, 29) + " values (?,?)"))
            {
                HashMap<Integer, ?> lSocialMediaApplications = SocialMediaSharingSettingsCache.getSocialMediaSharingApplications();
                // A copy of the cache's application IDs, used as the default set for jobs without
                // their own refs.
                Vector<Integer> lAllTrackerApplications = new Vector<>(lSocialMediaApplications.keySet());
                
                // copy all the data from the old table to the new.
                JobCache.sDatabaseReady = true;
                int lCount = 0;
                // A single buffer reused across jobs; it is cleared before each lookup so refs
                // from one job never carry into the next.
                Vector<Integer> lTrackerApplications = new Vector<>();
                try (PreparedStatement lJobIDListStatement = JobSummariesTable.getStatementForJobIds(lConn, 28, JobListType.HANDLED);
            	     ResultSet jobSet = lJobIDListStatement.executeQuery())
                {
                    while (jobSet.next())
                    {
                        String lJobID = jobSet.getString(1);
                        // Jobs for which this returns null are skipped and get no rows in the new
                        // table.
                        MailJob lJob = getJobIfPossible(lJobID);
                        if (lJob != null)
                        {
                        	Vector<Integer> lTrackerAppsToUse = null;
                        	// get the old tracker application refs for this job (if it was using a tracker).
                            int lTrackerJobRef = lJob.getmTrackerJobRef();
                            // A reference of -1 means no tracker, so the job falls through to the
                            // full application set.
                            if (lTrackerJobRef != -1)
                            {
                                lTrackerApplications.clear();
                                lAppRefsStatement.setInt(1, lJob.getmTrackerJobRef());
                                try (ResultSet appSet = lAppRefsStatement.executeQuery())
                                {
                                    while (appSet.next())
                                        lTrackerApplications.add(appSet.getInt(1));
                                }
                                
                                // A tracker job with zero mapped rows also gets the full set
                                // rather than no rows at all.
                                if (lTrackerApplications.isEmpty())
                                    lTrackerAppsToUse = lAllTrackerApplications;
                                else
                                    lTrackerAppsToUse = lTrackerApplications;
                            }
                            else
                                lTrackerAppsToUse = lAllTrackerApplications;
                            
                            // insert all the updated tracker applications.
                            for (int lAppID : lTrackerAppsToUse)
                            {
                                lTrackerMapInsert.setString(1, lJob.getmID());
                                lTrackerMapInsert.setInt(2, lAppID);
                                lTrackerMapInsert.executeUpdate();
                                
                                lCount++;
                                // Commits at every 1000th inserted row (1000, 2000, ...), so a run
                                // of 2500 rows commits twice here and the last 500 rows are
                                // committed after the loop.
                                if ((lCount % 1000) == 0)
                                    lConn.commit();
                            }
                        }
                    }
                    
                    lConn.commit();
                }
                
                // drop the old table.
                SystemDatabasePlugin lPlugin = LUIMain.getMainDBPlugin();
                // The drop runs only after the copy loop has finished and committed; an exception
                // earlier leaves the v28 table in place.
                lPlugin.dropTable(TableList.getTable(TableID.JOB_SOCIAL_MEDIA_APPLICATIONS_MAP_TABLE, 28), lConn);
            }
        }
    }

}
