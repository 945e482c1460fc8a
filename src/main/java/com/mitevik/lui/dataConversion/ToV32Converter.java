/*
 * Gives each mail job that has an export origin and a test-send tracker job ref other than -1 a
 * newly allocated tracker job ref, as part of converting stored data from version 31 to 32. Job
 * IDs are read from the version 31 job summaries, and each ID becomes one queued step. The steps
 * run only after the ID result set is closed. Each step loads the job, takes the next ref from the
 * hub registry and advances the registry counter, registers the ref with the tracker, inserts a
 * matching row into the version 32 jobs table on its own connection, and then stores the updated
 * job.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TrackingType;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Converter : 31 => 32
 *
 */
public class ToV32Converter extends ConverterBase
{
    @Override
    public void performConversion() throws InternalServerException, IOException, SQLException, ConversionErrorsException
    {
        JobCache.sDatabaseReady = true;     // Will need to preload jobs so we have to do this here
        // Resolved at version 32, the layout this conversion produces; only its name is used, to
        // build the insert statement inside each step.
        StandardBackupTable jobsTable = TableList.getTable(TableID.JOBS_TABLE, 32);
        HUBRegLocal hubReg = LUIMain.getHubRegistry();

        // step 1a - assign new test send tracker job refs to migrated jobs

        try (Connection conn = LUIMain.getMainDBConnection())
        {
            // Passes null where later converters pass a JobListType; the IDs come from the version
            // 31 summaries.
            try (PreparedStatement fetchJobIDStmt = JobSummariesTable.getStatementForJobIds(conn, 31, null))
            {
                ConversionStepList steps = new ConversionStepList();
                try (ResultSet rs = fetchJobIDStmt.executeQuery())
                {
                    while (rs.next())
                    {
                        final String jobID = rs.getString(1);

                        // Only the ID is captured here; the lambda does its work later, when
                        // steps.execute() runs after the query has been fully read.
                        steps.addStep("Assigning test send job ref to job with ID " + jobID, () ->
                        {
                            MailJob mailJob = getJobIfPossible(jobID);
                            if (mailJob != null)        // could have been purged
                            {
                                // Jobs with no export origin, or whose tracker ref is -1, are left
                                // unchanged and still count as a successful step.
                                if (mailJob.getmExportOrigin() != null && mailJob.getmTestSendInfo().getmTrackerJobRef() != -1)     // then need to migrate
                                {
                                    try
                                    {
                                        // get next tracker job ref
                                        Integer jobRef = (Integer) hubReg.get(HUBReg.Key.APPLICATION, HUBReg.Entry.NEXT_JOB_REF);
                                        // A missing registry entry fails only this job's step,
                                        // through the catch below, as a ConversionStepException.
                                        if (jobRef == null)
                                        {
                                            throw new ZXObjectStoreException("Could not retrieve next job ref from registry");
                                        }

                                        // increment so we don't reuse it
                                        hubReg.put(HUBReg.Key.APPLICATION, HUBReg.Entry.NEXT_JOB_REF, jobRef + 1);

                                        // record the tracking job in the jobs table
                                        String ssql = "insert into " + jobsTable.getName() + " (full_job_id, job_id, job_title, send_time, ref, event_count) values (?,?,?,?,?,0)";

                                        // register with tracker
                                        LUIMain.getTrackerWrapper().registerJob(jobRef, mailJob.getTrackingType() == TrackingType.PERSONAL);

                                        // A fresh connection is opened and committed for this one
                                        // insert, so each job's tracking row is committed apart
                                        // from the outer connection that holds the ID query.
                                        // Example: with the registry at 500 and full job ID X, the
                                        // row gets full_job_id TEST-X, ref 500 and event_count 0,
                                        // and the registry now holds 501.
                                        try (Connection innerConn = LUIMain.getMainDBConnection(); PreparedStatement ps = innerConn.prepareStatement(ssql))
                                        {
                                            ps.setString(1, "TEST-" + mailJob.getmFullID());
                                            ps.setString(2, mailJob.getmID());
                                            ps.setString(3, mailJob.getmTitle());
                                            // send_time is the time of the conversion in
                                            // milliseconds since the epoch, not the job's own send
                                            // time.
                                            ps.setLong  (4, System.currentTimeMillis());
                                            ps.setInt   (5, jobRef);

                                            ps.executeUpdate();

                                            innerConn.commit();
                                        }

                                        // store it in the mail job
                                        mailJob.getmTestSendInfo().setmTrackerJobRef(jobRef);
                                        // The test send info is marked modified before store(),
                                        // the same order the other converters use for changed
                                        // content.
                                        mailJob.getmTestSendInfo().setModified();
                                        mailJob.store();

                                        LUIMain.sLogger.log(mailJob, "New test send job ref assigned to migrated job");

                                    }
                                    catch (ZXObjectStoreException | SQLException | ZXRemoteException e)
                                    {
                                        // Checked failures from the registry, the database or
                                        // remote calls are rethrown as ConversionStepException,
                                        // the one exception this step lambda throws.
                                        throw new ConversionStep.ConversionStepException(e);
                                    }
                                }
                            }

                            return ConversionStep.Result.OK_CONTINUE;
                        });
                    }
                }

                // Runs the queued steps after the ID result set is closed; the statement and the
                // outer connection stay open until it returns.
                steps.execute();
            }
        }
    }
}
