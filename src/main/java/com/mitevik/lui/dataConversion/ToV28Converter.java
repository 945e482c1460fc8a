/*
 * Fills in the recipients count of handled jobs in the v28 job summaries table, using each job's
 * stored sent-recipients count. performConversion first reads the handled job IDs listed for
 * version 27, loads each job, and gathers the qualifying counts into a map keyed by job ID. Only
 * after that does it run one update per map entry against the v28 table and commit once. Any
 * SQLException is rethrown as an InternalServerException.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.recipients.model.it019.ListContributionType;
import com.mitevik.lui.recipients.model.it019.ListservListRecipients;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Converts the data from v27 to v28.
 */
public class ToV28Converter extends ConverterBase
{
    @Override
    public void performConversion() throws InternalServerException
    {
        // The static job cache flag is raised before any job is loaded through getJobIfPossible
        // below.
        JobCache.sDatabaseReady = true;
        
        try (Connection lConn = LUIMain.getMainDBConnection())
        {
            // Maps job ID to sent recipients count; keys come from the loaded job's own ID, so a
            // repeated ID keeps only the last count put.
            HashMap<String, Integer> lRecipientsCountMap = new HashMap<>();
            
            try (PreparedStatement lJobIDListStatement = JobSummariesTable.getStatementForJobIds(lConn, 27, JobListType.HANDLED))
            {
                ResultSet lSet = lJobIDListStatement.executeQuery();
                while (lSet.next())
                {
                    String lJobID = lSet.getString(1);
                    MailJob lJob = getJobIfPossible(lJobID);
                    if (lJob != null)
                    {
                        RecipientsBase lRecipients = lJob.getmRecipients();
                        // Only standard-contribution listserv list jobs with a recorded count
                        // qualify: a count of 0 is kept, while -1 is skipped and leaves that job's
                        // row untouched.
                        if ((lRecipients instanceof ListservListRecipients) && 
                            (((ListservListRecipients)lRecipients).getmListservList().getmListContributionType() == ListContributionType.STANDARD) && 
                            lJob.getmSentRecipientsCount() > -1)
                        	lRecipientsCountMap.put(lJob.getmID(), lJob.getmSentRecipientsCount());
                    }
                }
            }
            
            if (!lRecipientsCountMap.isEmpty())
            {
                // Job IDs were listed for version 27, but the update targets the version 28 table
                // name, setting RECIPIENTS_COUNT where JOB_ID matches.
                String lSQL = "update " + TableList.getTableName(TableID.JOB_SUMMARIES_TABLE, 28) + " set " + 
                                    JobSummariesTable.Col.RECIPIENTS_COUNT.name() + "=? where " + JobSummariesTable.Col.JOB_ID.name() + "=?";
                try (PreparedStatement lCountUpdate = lConn.prepareStatement(lSQL))
                {
                    for (String lID : lRecipientsCountMap.keySet())
                    {
                    	lCountUpdate.setInt(1, lRecipientsCountMap.get(lID));
                        lCountUpdate.setString(2, lID);
                        lCountUpdate.executeUpdate();
                    }
                }
                // Committed once after all updates; with an empty map nothing is written or
                // committed.
                lConn.commit();
            }
        }
        catch (SQLException e)
        {
            throw new InternalServerException("Unable to perform conversion", e);
        }
    }
}
