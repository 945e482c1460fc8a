/*
 * Converts stored mail jobs, listed in two registry queues, into rows of the delivery statistics
 * table on a background thread, then patches profile IDs and stored e-mail addresses in that
 * table. run drains the A/B split variant queue and then the standard or hosted queue through
 * processJobs, handling each job under the gatekeeper and a write lock on the job. The queue is
 * saved back to the registry after each job, so a restart resumes at the head. Recipients are
 * streamed from a job's final-recipients large object through an iterator into
 * insertRecipientsIntoDeliveryStatsTable, which resolves profile IDs and batches the inserts,
 * while one ResultCounter collects counts for the closing log line. initBusyFlag must run before
 * isBusy or startUpdate.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.RecipientsDeliveryBatchHandler;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lib.util.function.RunnableXA;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.db.ibm.DB2DriverPluginBase;
import com.mitevik.lui.db.mysql.MySQLConnectorJDriverPlugin;
import com.mitevik.lui.db.oracle.OracleDriverPluginBase;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.tables.JobCatalogTable;
import com.mitevik.lui.db.tables.JobDeliveryStatsTable;
import com.mitevik.lui.db.tables.TablesCatalogTable;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.MailJobUtil;
import com.mitevik.lui.model.ProfileAndDeliveryStatsDeleteThread;
import com.mitevik.lui.model.RecipientProfileSynchronizer;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.recipients.form.HeaderFieldType;
import com.mitevik.lui.recipients.model.HeaderFieldsCollection;
import com.mitevik.lui.recipients.model.ParsedRecipientRow;
import com.mitevik.lui.recipients.model.ParsedRecipientsRowIterator;
import com.mitevik.lui.recipients.model.RecipientsIterator;
import com.mitevik.lui.recipients.model.RecipientsIteratorBase;
import com.mitevik.lui.recipients.model.SendableRecipientIterator;
import com.mitevik.lui.recipients.model.SendableRecipientsInfo;
import com.mitevik.lui.recipients.model.it019.ABSplitJobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitJobVariantRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitListRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitTargetGroupRecipients;
import com.mitevik.lui.recipients.model.it019.DatasetMembersRecipients;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListRecipients;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.ListRecipients;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;
import com.mitevik.lui.recipients.model.it019.SendableRecipient;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDatasetMembers;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupHostedRecipientList;

import java.io.DataInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.function.Consumer;

/**
 * Background thread to convert existing jobs into delivery stats rows. This thread is lengthy running
 * and is only launched if there are such jobs detected.
 */
public class JobDeliveryTableUpdateThread extends Thread {

  /**
   * The single instance created by startUpdate, set only when there is work to do.
   */
  private static JobDeliveryTableUpdateThread sSingleton;
  /**
   * Stays null until initBusyFlag runs; volatile so other threads see the false written at the end
   * of run.
   */
  private static volatile Boolean sBusy;

  private JobDeliveryTableUpdateThread() {
    super(JobDeliveryTableUpdateThread.class.getSimpleName());
  }

  /**
   * Must be called first to collect the busy flag
   * @throws ZXObjectStoreException
   */
  public static void initBusyFlag() throws ZXObjectStoreException {
    // True exactly when the registry still holds the UPDATE_DELIVERY_STATS_TABLE entry; run
    // deletes that entry on success, so the next initBusyFlag after a finished conversion yields
    // false.
    sBusy = (LUIMain.getRegistry().get(LUIReg.Key.AFTER_DATA_CONVERSION, LUIReg.Entry.UPDATE_DELIVERY_STATS_TABLE) != null);
  }

  /**
   * Returns whether the update thread runs or not. Thread is running as long as there are normal jobs or
   * A/B split jobs that are not converted.
   */
  public static boolean isBusy() {
    try {
      // Unboxing the Boolean while it is still null throws NullPointerException, which is turned
      // into an error that names the required call order.
      return sBusy;
    }
    catch(NullPointerException e) {
      throw new IllegalStateException("Must call initBusyFlag() before querying isBusy()");
    }
  }

  public static void startUpdate() {
    // With assertions enabled, a second call fails here.
    assert(sSingleton == null);
    // The thread is created and started only while the registry flag says conversion work remains.
    if(isBusy()) {
      sSingleton = new JobDeliveryTableUpdateThread();
      sSingleton.start();
    }
  }

  @Override
  public void run() {
    try {
      // One counter is shared by both queue passes and the SQL updates below, so the final log
      // line covers all of them.
      ResultCounter resultCounter = new ResultCounter();
      // false selects the A/B split variant queue and true the standard or hosted queue, so
      // variants are converted first.
      processJobs(false, resultCounter);
      processJobs(true, resultCounter);
      /*
       * Reset permission-based personal tracking IDs (starting with '*') to -1
       */
      try(Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
        // The gatekeeper is held across all the SQL steps below and the reset of the busy flag.
        try(Connection mainConn = LUIMain.getMainDBConnection()) {
          // Sets LUI_PR_ID to "-1" on every row whose ID begins with '*'; for example "*42"
          // becomes "-1", since '%' in the LIKE pattern matches the rest of the value.
          try(PreparedStatement ps = mainConn.prepareStatement("update "+JobDeliveryStatsTable.name()+" set "+
                                             JobDeliveryStatsTable.Col.LUI_PR_ID+"=? where "+
                                             JobDeliveryStatsTable.Col.LUI_PR_ID+" like ?")) {
            ps.setString(1, "-1");
            ps.setString(2, "*%");
            int updated = ps.executeUpdate();
            // Each statement is committed explicitly, so the update counts logged are already
            // persisted.
            mainConn.commit();
            LUIMain.sLogger.log("Permission-based personal tracking records in delivery stats updated: "+updated);
            resultCounter.addToTotalUpdateCount(updated);
          }
        /*
         * Now gather all profile tables which are personal profiles and update the delivery stats table
         * In case the EMAIL isn't in the delivery stats table yet.
         */
          try(PreparedStatement ps = mainConn.prepareStatement("select "+TablesCatalogTable.Col.TABLE_INDEX+","+
                                                                        TablesCatalogTable.Col.DB_NAMES+" from "+
                                                                        TablesCatalogTable.name()+
                                                                        " where "+TablesCatalogTable.Col.PERSONAL_PROFILE+"=?")) {
            // Only catalog entries flagged as personal profiles are examined.
            ps.setBoolean(1, true);
            try(ResultSet rs = ps.executeQuery()) {
              while(rs.next()) {
                int tableIdx = rs.getInt(1);
                String dbNames = rs.getString(2);
                /*
                 * Check if there is an EMAIL merge field in this profile
                 */
                StringTokenizer tokens = new StringTokenizer(dbNames,";");
                boolean skip = true;
                while(tokens.hasMoreTokens()) {
                  String dbName = tokens.nextToken();
                  if("EMAIL".equals(dbName)) {
                    skip = false;
                    break;
                  }
                }
                if(skip) {
                  /*
                   * Profile not linked to the EMAIL merge field, skip processing
                   */
                  continue;
                }
                /*
                 * Update the joined table records in the delivery stats table
                 */
                TableJoinTree dsjct = new TableJoinTree(  JobDeliveryStatsTable.name()+" jdst",
                                                          JobCatalogTable.name()+" jct",
                                                          "jdst."+JobDeliveryStatsTable.Col.JOB_ID,
                                                          "jct."+JobCatalogTable.Col.JOB_ID,
                                                          false);
                SystemDatabasePlugin plugin = LUIMain.getMainDBPlugin();
                // dsjct joins each stats row to its job catalog row by JOB_ID; jobJCT extends that
                // join to the profile table LUI_<tableIdx> on the profile ID and on the job's
                // TABLE_INDEX equal to tableIdx, so only jobs using this profile table are
                // touched.
                TableJoinTree jobJCT= new TableJoinTree(  dsjct,
                                                          "LUI_"+tableIdx+" pr",
                                                          new String[]{"pr.LUI_PR_ID",
                                                                       "jct."+JobCatalogTable.Col.TABLE_INDEX},
                                                          new String[]{"jdst."+JobDeliveryStatsTable.Col.LUI_PR_ID,
                                                                       String.valueOf(tableIdx)},
                                                          false);
                // Only rows without a stored e-mail are filled, so a rerun does not overwrite
                // values already set.
                String emailIsNullCondition = "jdst."+JobDeliveryStatsTable.Col.UEMAIL+" is null";
                String joinTablesNoUpdate = plugin.getJoinTables(dsjct);
                // MySQL form: a multi-table update that sets the upper-cased EMAIL through a
                // correlated subquery on LUI_PR_ID, limited to jobs on this profile table.
                String mySQLSQL = "update "+joinTablesNoUpdate+" set jdst."+
                                              JobDeliveryStatsTable.Col.UEMAIL+"= "+
                                              "(select upper(pr.EMAIL) from LUI_"+
                                               tableIdx+" pr where pr.LUI_PR_ID=jdst."+
                                               JobDeliveryStatsTable.Col.LUI_PR_ID+") "+
                                               "where jct."+JobCatalogTable.Col.TABLE_INDEX+"="+tableIdx+" and jdst."+JobDeliveryStatsTable.Col.UEMAIL+" is null";
                // Oracle form: updates an inline view of the join, where each row pairs the old
                // column with the new upper-cased EMAIL.
                String oracleSQL = "update ("+
                                      plugin.getJoin("jdst."+JobDeliveryStatsTable.Col.UEMAIL+" old, upper(pr.EMAIL) new",
                                                     jobJCT,
                                                     emailIsNullCondition)+") upd "+
                                      "set upd.old = upd.new"+
                                   "";
                // Default form for dialects that accept update ... from with a joined table list.
                String defaultSQL = "update jdst set jdst."+JobDeliveryStatsTable.Col.UEMAIL+" = upper(pr.EMAIL) from "+plugin.getJoinTables(jobJCT)+" where "+emailIsNullCondition;
                // DB2 form: each outer row takes its value from the join matched on LUI_PR_ID and
                // JOB_ID, and the exists clause limits the update to rows that have such a match,
                // so unmatched rows are not set to null.
                String db2SQL = "update "+JobDeliveryStatsTable.name()+" outer"+
                                   " set "+JobDeliveryStatsTable.Col.UEMAIL+"=("+
                                   plugin.getJoin("upper(pr.EMAIL)",
                                                  jobJCT,
                                                  emailIsNullCondition+" and jdst."+JobDeliveryStatsTable.Col.LUI_PR_ID+"=outer."+JobDeliveryStatsTable.Col.LUI_PR_ID+
                                                           " and jdst."+JobDeliveryStatsTable.Col.JOB_ID+"=outer."+JobDeliveryStatsTable.Col.JOB_ID)+")"+
                                   " where exists ("+plugin.getJoin("pr.EMAIL", jobJCT, emailIsNullCondition+
                                                                                                   " and jdst."+JobDeliveryStatsTable.Col.LUI_PR_ID+"=outer."+JobDeliveryStatsTable.Col.LUI_PR_ID+
                                                                                                   " and jdst."+JobDeliveryStatsTable.Col.JOB_ID+"=outer."+JobDeliveryStatsTable.Col.JOB_ID)+")"+
                                   "";
                String sql;
                // All four statements are built on each pass, but only the one that fits the main
                // database plugin type is executed.
                if(plugin instanceof DB2DriverPluginBase) {
                  sql = db2SQL;
                }
                else if(plugin instanceof MySQLConnectorJDriverPlugin) {
                  sql = mySQLSQL;
                }
                else if(plugin instanceof OracleDriverPluginBase) {
                  sql = oracleSQL;
                }
                else {
                  sql = defaultSQL;
                }
                // Each profile table's update is committed on its own, so updates to earlier
                // tables persist if a later one throws.
                try(PreparedStatement updStat = mainConn.prepareStatement(sql)) {
                  LUIMain.sLogger.log("Issuing SQL: "+sql);
                  int updCount = updStat.executeUpdate();
                  LUIMain.sLogger.log("Records updated: "+updCount);
                  resultCounter.addToTotalUpdateCount(updCount);
                  mainConn.commit();
                }
              }
            }
          }
        }
        // The flag is cleared and the registry entry removed only after every step above has
        // succeeded; an exception skips both, so the next startup runs the conversion again.
        sBusy = false;
        LUIMain.getRegistry().delete(LUIReg.Key.AFTER_DATA_CONVERSION, LUIReg.Entry.UPDATE_DELIVERY_STATS_TABLE);
      }
      // The summary is logged only when at least one row was inserted or updated.
      if(resultCounter.hasInsertsOrUpdates()) {
        LUIMain.sLogger.log(getClass().getSimpleName()+ ": Completed successfully. "+
                            "Total jobs processed: "+resultCounter.getProcessedJobsCount()+". "+
                            "Total records inserted: "+resultCounter.getTotalInsertCount()+". "+
                            "Total records updated: "+resultCounter.getTotalUpdateCount());
      }
      // Pending deletions of profiles and delivery stats run only after a successful conversion;
      // the catch below bypasses this call.
      ProfileAndDeliveryStatsDeleteThread.processPendingJobsAndTables();
    }
    catch(SQLException | RuntimeException | Error | ZXObjectStoreException e) {
      // Any failure ends the thread after logging and notifying, with sBusy left as it was.
      LUIMain.sLogger.logAndNotify("Unable to perform job delivery statistics update. Problem was: "+Util.getStackTrace(e));
    }
  }

  /**
   * Drains one registry queue of job IDs: true reads STANDARD_OR_HOSTED_JOBS_TO_CONVERT and false
   * reads AB_SPLIT_VARIANT_JOBS_TO_CONVERT. A missing entry means that queue is finished.
   */
  private void processJobs(boolean normalJobs, ResultCounter resultCounter) throws ZXObjectStoreException {
    LUIReg.Entry registryEntry = (normalJobs) ? LUIReg.Entry.STANDARD_OR_HOSTED_JOBS_TO_CONVERT : LUIReg.Entry.AB_SPLIT_VARIANT_JOBS_TO_CONVERT;

    // The registry holds the queue as a Vector of job IDs.
    Vector<String> jobsToConvertQueue = (Vector<String>)LUIMain.getRegistry().get(LUIReg.Key.AFTER_DATA_CONVERSION, registryEntry);

    if (jobsToConvertQueue == null) {
      /*
       * There are no jobs to convert for parent or variants
       */
      return;
    }
    LUIMain.sLogger.log(getClass().getSimpleName()+ ": Processing "+jobsToConvertQueue.size()+(normalJobs ? " standard mail jobs" : " A/B-split job variants"));
    // Each pass handles the head of the queue and removes it afterwards; the callbacks below may
    // append parent IDs or remove later entries while it runs.
    while(!jobsToConvertQueue.isEmpty()) {
      String jobId = jobsToConvertQueue.firstElement();
      // An effectively final alias, so the lambdas can modify the same Vector.
      Vector<String> varJobsToConvertQueue = jobsToConvertQueue;
      // The gatekeeper is taken per job and released between jobs.
      try(Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
        try {
          if (normalJobs) {
            processStandardJob(jobId, resultCounter, false);
          }
          else if (ABSplitJob.isVariantJobID(jobId)){
            // Appends the parent once; the contains check keeps it from being queued twice by its
            // several variants.
            processABSplitVariant(jobId, resultCounter, abJobID -> {
              /*
               * Queue the parent job so it gets cleaned up after its variants
               */
              if (!varJobsToConvertQueue.contains(abJobID)) {
                varJobsToConvertQueue.add(abJobID);
              }
            }, abJobID -> {
              /*
               * Drop the parent and all its other variants from the queue
               */
              Iterator<String> varJobIterator = varJobsToConvertQueue.iterator();
              /*
               * First element is the one currently being processed. Just skip over it
               */
              varJobIterator.next();
              String variantIdToSkip;
              // Removes the parent and every "parent#" variant after the head. For example, a
              // failure on P#1 with [P#1, P#2, Q#1, P] leaves [P#1, Q#1], and the head is removed
              // after the catch.
              while (varJobIterator.hasNext()) {
                variantIdToSkip = varJobIterator.next();
                if (variantIdToSkip.equals(abJobID) || variantIdToSkip.startsWith(abJobID+"#")) {
                  varJobIterator.remove();
                }
              }
            });
          }
          else {
            /*
             * This actually is not a variant id but a parent id. Clean up all the related ones
             */
            processABSplitParent(jobId);
          }
        }
        catch(InternalServerException | ExceptionAwareIterator.IteratorException | ZXObjectStoreException | SQLException | Error | RuntimeException e) {
          // The error is logged and the loop continues; the job is still removed from the queue
          // below, so it is not retried.
          LUIMain.sLogger.logAndNotify("Severe error when trying to process job with id "+ jobId +
                          ", skipping job and continuing with data conversion. "+
                          "The administrator may have to delete this job when the startup is complete. "+
                          "Error was: \r\n"+Util.getStackTrace(e));
        }
        /*
         * Now that we're done, remove job from the list and store the queue again (might have shrunk with variants jobs dropped)
         */
        jobsToConvertQueue.removeElementAt(0);
        // The queue is persisted after every job; once it is empty the entry is deleted, which
        // makes the null check above end later runs at once.
        if (jobsToConvertQueue.isEmpty()) {
          LUIMain.getRegistry().delete(LUIReg.Key.AFTER_DATA_CONVERSION, registryEntry);
        }
        else {
          LUIMain.getRegistry().put(LUIReg.Key.AFTER_DATA_CONVERSION, registryEntry, jobsToConvertQueue);
        }
      }
    }
  }

  /**
   * Copies the relevant record into the delivery stats table for one A/B split job variant.
   *
   * @param jobID the variant ID of the job to process
   * @param resultCounter result counter to know how many jobs have been processed
   * @param parentJobEmptied called with the parent job ID once the variant is going to be processed
   * @param relatedVariantsSkipped called with the parent job ID if processing the variant failed
   *
   * @throws InternalServerException
   * @throws SQLException
   * @throws ZXObjectStoreException
   * @throws ExceptionAwareIterator.IteratorException
   */
  public static void processABSplitVariant(@NotNull String jobID, @NotNull ResultCounter resultCounter, @NotNull Consumer<String> parentJobEmptied, @NotNull Consumer<String> relatedVariantsSkipped) throws InternalServerException, SQLException, ZXObjectStoreException, ExceptionAwareIterator.IteratorException {
    // The parent ID is derived before the try, so the failure callback always receives it.
    String abSplitParentID = ABSplitJob.getParentABSplitJobID(jobID);
    try {
      JobCache jobCache = LUIMain.getJobCache();
      MailJob variantJob = jobCache.getJob(jobID);
      // An unknown job is treated as done, and neither callback is called.
      if (variantJob == null) {
        return;
      }
      try(Sync.Lock l = Sync.getWriteLock(variantJob)) {
        // The state is checked under the write lock, so a deletion cannot slip in between this
        // check and the conversion.
        if (variantJob.getmState() == StateType.DELETED) {
          /*
           * Job was deleted in the meantime
           */
          return;
        }
        // The parent is queued even when the variant then returns early for a missing send date or
        // an unsupported source, so the parent cleanup still runs.
        parentJobEmptied.accept(abSplitParentID);
        Date date = variantJob.getmSendDate();
        if(date == null) {
          return;
        }
        ABSplitJobVariantRecipients variantJobResponseRecipients = (ABSplitJobVariantRecipients) variantJob.getmRecipients();
        ABSplitRecipients abParentRec = variantJobResponseRecipients.getmParentRecipients();
        // A target-group wrapper is replaced by its inner source, so the type check below sees the
        // real source.
        if(abParentRec instanceof ABSplitTargetGroupRecipients) {
          abParentRec = ((ABSplitTargetGroupRecipients)abParentRec).getmInnerRecipients();
        }
        // Other source types return without inserting or counting the job.
        if (!(abParentRec instanceof ABSplitListRecipients) && !(abParentRec instanceof ABSplitJobResponseRecipients)) {
          // Only list and job response sources are handled here
          return;
        }
        SendableRecipientIterator<? extends SendableRecipient> iterator = getVariantRecipients(variantJobResponseRecipients);
        // getVariantRecipients returns null when the parent has no headers or no final-recipients
        // large object.
        if (iterator == null) {
          return;
        }
        // Both stay -1 for list sources and go to the batch handler as the container and list
        // sequence numbers.
        int containerSeqNo = -1;
        int listSeqNo = -1;
        // For a hosted job-response source, both numbers are parsed from the conditions; a
        // non-numeric value throws NumberFormatException, which the catch below does not cover, so
        // only processJobs logs it.
        if ((abParentRec instanceof ABSplitJobResponseRecipients) && ((ABSplitJobResponseRecipients)abParentRec).getmConditions().isHostedObjectSource()) {
          String v = ((ABSplitJobResponseRecipients)abParentRec).getmConditions().getListContainerSeqNo();
          /*
           * A hosted split source is expected to be a list; parsing fails otherwise
           */
          containerSeqNo = Integer.parseInt(v);
          listSeqNo = Integer.parseInt(((ABSplitJobResponseRecipients)abParentRec).getmConditions().getListSeqNo());
        }
        try (Connection connection = LUIMain.getMainDBConnection()) {
          // No after-insert action is given, so the variant's large object is left in place here;
          // processABSplitParent cleans each variant later.
          insertRecipientsIntoDeliveryStatsTable(connection, variantJob, containerSeqNo, listSeqNo, iterator, date.getTime(), abParentRec.getHeaderFields(), resultCounter, null);
          // The job summary update and the inserted rows are committed together.
          jobCache.updateJobSummary(variantJob, connection);
          connection.commit();
        }
        // The job is counted only after the commit succeeded.
        resultCounter.incrementProcessedJobsCount();
      }
    }
    catch(InternalServerException | SQLException | ZXObjectStoreException | ExceptionAwareIterator.IteratorException e) {
      /*
       * As an error occurred within the processing of the variants, don't try again to process any of
       * the variants of this parent
       */
      relatedVariantsSkipped.accept(abSplitParentID);
      // The callback runs before the rethrow, so the caller drops the related variants and then
      // logs the error.
      throw e;
    }
  }

  /**
   * Cleans up the final recipient PLOs of the variants of an A/B split
   * parent job after the variants have been converted
   *
   * @param jobID the ID of the A/B split parent job to cleanup
   *
   * @throws InternalServerException
   */
  public static void processABSplitParent(@NotNull String jobID) throws ZXObjectStoreException, InternalServerException {
    // A parent that is no longer cached is skipped.
    ABSplitJob abSplitJob = LUIMain.getJobCache().getABSplitJob(jobID);
    if (abSplitJob == null) {
      return;
    }
    LUIMain.sLogger.log(abSplitJob, "Cleaning up final recipients PLOs of A/B split job "+jobID+" after having converted variants");
    Iterator<MailJob> jobIterator = abSplitJob.getJobs();
    // Each variant is cleaned under its own write lock; a failure on one is logged and the loop
    // goes on to the next.
    while (jobIterator.hasNext()) {
      MailJob variantJob = jobIterator.next();
      if (variantJob == null) {
        continue;
      }
      try(Sync.Lock l = Sync.getWriteLock(variantJob)) {
        if (variantJob.getmState() == StateType.DELETED) {
          continue;
        }
        /*
         * Clean variant jobs final recipients PLO
         */
        variantJob.cleanupForDataProtection();
        variantJob.setModified();
        variantJob.store();
      }
      catch(InternalServerException | ZXObjectStoreException | Error | RuntimeException e) {
        LUIMain.sLogger.logAndNotify("Severe error when trying to process variant-job with id "+ variantJob.getmID() +
                                     ", skipping job and continuing with data conversion. "+
                                     "The administrator may have to delete this job when the startup is complete. "+
                                     "Error was: \r\n"+Util.getStackTrace(e));
      }
    }
    // The parent is marked modified and stored even if some variants failed.
    abSplitJob.setModified();
    abSplitJob.store(abSplitJob.getmID());
  }

  /**
   * Converts one standard job by its source type; syncConversion true skips the tracking-ID reset
   * for hosted-object jobs, and this thread always passes false.
   */
  public static void processStandardJob(@NotNull String jobID, @NotNull ResultCounter resultCounter, boolean syncConversion) throws InternalServerException, SQLException, ZXObjectStoreException, ExceptionAwareIterator.IteratorException {
    JobCache jobCache = LUIMain.getJobCache();
    MailJob job = jobCache.getJob(jobID);
    if (job == null) {
      return;
    }
    try(Sync.Lock l = Sync.getWriteLock(job)) {
      // A job never sent (one imported from the archive) has no delivery to copy, as for a variant
      if (job.getmState() == StateType.DELETED || job.getmSendDate() == null) {
        return;
      }
      RecipientsBase jobRecipients = job.getmRecipients();
      // Job-response sources: non-hosted ones are copied into the stats table, hosted ones only
      // have their final recipients cleaned up.
      if (jobRecipients instanceof JobResponseRecipients) {
        JobResponseRecipients jobResponseRecipients = (JobResponseRecipients) jobRecipients;
        PersistentLargeObject ploFinal = jobResponseRecipients.getFinalRecipients();
        if (ploFinal == null) {
          return;
        }
        /*
         * Only non-hosted sources insert into the delivery stats table
         */
        if (!jobResponseRecipients.getmConditions().isHostedObjectSource()) {
          try (Connection connection = LUIMain.getMainDBConnection()) {
            // The iterator reads the large object's stream and takes the address from the headers'
            // e-mail index.
            RecipientsIterator iterator = new RecipientsIterator(new DataInputStream(ploFinal.getInputStream()), jobResponseRecipients.getmHeaders().getmEMailHeaderIndex());
            // cleanupForDataProtection is passed as the after-insert action, so the large object
            // is removed only after all rows were batched and before the job is stored.
            insertRecipientsIntoDeliveryStatsTable(connection, job, -1, -1, iterator, job.getmSendDate().getTime(), jobResponseRecipients.getHeaderFields(), resultCounter, job::cleanupForDataProtection);
            jobCache.updateJobSummary(job, connection);
            connection.commit();
          }
        }
        else {
          /*
           * Just clean up the final recipients
           */
          job.cleanupForDataProtection();
          job.setModified();
          job.store();
        }
      }
      else if (jobRecipients instanceof ListRecipients) {
        // List sources are always copied into the stats table when a final-recipients object
        // exists.
        PersistentLargeObject ploFinal = ((ListRecipients) jobRecipients).getmRecipients().getmFinalRecipients();
        if (ploFinal == null) {
          return;
        }
        try (Connection connection = LUIMain.getMainDBConnection()) {
          ListRecipients hostedRecipients = (ListRecipients)jobRecipients;
          RecipientsIterator iterator = new RecipientsIterator(new DataInputStream(ploFinal.getInputStream()), hostedRecipients.getmHeaders().getmEMailHeaderIndex());
          insertRecipientsIntoDeliveryStatsTable(connection, job, -1, -1, iterator, job.getmSendDate().getTime(), hostedRecipients.getHeaderFields(), resultCounter, job::cleanupForDataProtection);
          jobCache.updateJobSummary(job, connection);
          connection.commit();
        }
      }
      else if(!syncConversion && ((jobRecipients instanceof DatasetMembersRecipients) || (jobRecipients instanceof HostedRecipientListRecipients))) {
        /*
         * Reset unique tracking IDs of hosted object jobs in the delivery statistics table
         */
        resultCounter.addToTotalUpdateCount(removeUniqueTrackingIDsFromDeliveryStatsTable(job));
      }
      // Reached by every branch that does not return early, including those that wrote no rows.
      resultCounter.incrementProcessedJobsCount();
    }
  }

  /**
   * Builds an iterator over the variant's slice of the parent's final-recipients object, passing
   * the variant's start index and recipient count to VariantParsedRecipientsRowIterator. Returns
   * null when the headers or the large object are missing.
   */
  private static SendableRecipientIterator<? extends SendableRecipient> getVariantRecipients(ABSplitJobVariantRecipients variantJobRecipients) throws InternalServerException {
    ABSplitRecipients parentRecipResponseRecipients = variantJobRecipients.getmParentRecipients();
    Headers headers = parentRecipResponseRecipients.getmHeaders();
    if (headers == null) {
      return null;
    }
    PersistentLargeObject ploFinal = parentRecipResponseRecipients.getFinalRecipients();
    if (ploFinal == null) {
      return null;
    }
    // Locks the variant job, then its recipients object, while the indices are read and the
    // iterator is built.
    try (Sync.Lock l1 = Sync.getWriteLock(variantJobRecipients.getmMyJob()); Sync.Lock l2 = Sync.getWriteLock(variantJobRecipients)) {
      long endINdex = variantJobRecipients.getmRecipientsCount();
      long startIndex = variantJobRecipients.getmRecipientsStartIndex();
      DataInputStream dis = null;
      // The stream is closed in finally only on failure; on success the returned iterator owns it,
      // and insertRecipientsIntoDeliveryStatsTable closes it.
      boolean success = false;
      // In the hosted cases, the column right after these fields holds the subscriber sequence
      // number.
      int countOfHeaders = headers.getCountOfAllFields();
      try {
        dis = new DataInputStream(ploFinal.getInputStream());
        RecipientsIteratorBase<?> recipIter;
        // Case 1: Hosted recipient list target group
        // Case 2: Dataset members target group
        // Case 3: Hosted object source from job response conditions
        if ((parentRecipResponseRecipients instanceof ABSplitTargetGroupRecipients && ((ABSplitTargetGroupRecipients) parentRecipResponseRecipients).getmTargetGroup() instanceof TargetGroupHostedRecipientList)
         || (parentRecipResponseRecipients instanceof ABSplitTargetGroupRecipients && ((ABSplitTargetGroupRecipients) parentRecipResponseRecipients).getmTargetGroup() instanceof TargetGroupDatasetMembers)
         || (parentRecipResponseRecipients instanceof ABSplitJobResponseRecipients && ((ABSplitJobResponseRecipients) parentRecipResponseRecipients).getmConditions().isHostedObjectSource()) ) {
          // Hosted sources use the iterator that splits off the trailing system value as the
          // subscriber sequence number.
          recipIter = new UpdateThreadRecipientsIterator(new ABSplitJobVariantRecipients.VariantParsedRecipientsRowIterator(dis, startIndex, endINdex), dis, countOfHeaders);
        }
        else {
          // Other sources take the address from the headers' e-mail index.
          recipIter = new RecipientsIterator(new ABSplitJobVariantRecipients.VariantParsedRecipientsRowIterator(dis, startIndex, endINdex), dis, headers.getmEMailHeaderIndex());
        }
        success = true;
        return recipIter;
      }
      catch(ZXObjectStoreException | ExceptionAwareIterator.IteratorException e) {
        throw new InternalServerException("Error getting recipients", e);
      }
      finally {
        if (!success && dis != null) {
          // Errors from close are dropped so the original exception propagates.
          try {dis.close();} catch(Exception e) {}
        }
      }
    }
  }

  // Overrides sending recipient iterator to use the systems values on top of the recipient values
  private static class UpdateThreadRecipientsIterator extends RecipientsIteratorBase<UpdateThreadSendableRecipient> {

    /**
     * Index of the first system column; earlier columns are merge values. For example, offset 3
     * and row [a@x, Ann, B, 17] give merge values [a@x, Ann, B] and sequence 17, while a row of
     * only three values gets -1.
     */
    private int mSysValuesOffset;

    private UpdateThreadRecipientsIterator(ParsedRecipientsRowIterator iterator, DataInputStream dis, int headerCount) {
      super(iterator, dis);
      mSysValuesOffset = headerCount;
    }

    @Override
    public boolean hasNext() throws ExceptionAwareIterator.IteratorException {
      // Overriding this method the same way to return UpdateThreadSendableRecipient only
      if(mCurrent == null) {
        // mCurrent is filled only when empty, so repeated hasNext calls do not consume rows.
        if(mIterator.hasNext()) {
          ParsedRecipientRow recipientRow = mIterator.next();
          // subList is a view of the split row; Long.parseLong throws on a non-numeric system
          // value.
          mCurrent = new UpdateThreadSendableRecipient(recipientRow.mSplittedRow.subList(0, mSysValuesOffset), (mSysValuesOffset < recipientRow.mSplittedRow.size()) ? Long.parseLong(recipientRow.mSplittedRow.get(mSysValuesOffset)) : -1);
        }
      }
      return (mCurrent != null);
    }
  }

  /**
   * A recipient built from a row's merge values plus the subscriber sequence number taken from the
   * system column.
   */
  public static class UpdateThreadSendableRecipient implements SendableRecipient {

    private List<String> mMergeValues;
    private long mSeqNo;

    private UpdateThreadSendableRecipient(List<String> mergeValues, long seqNo) {
      mMergeValues = mergeValues;
      mSeqNo = seqNo;
    }

    @Override
    public Iterator<String> getMergeValues() {
      return mMergeValues.iterator();
    }

    @Override
    public Object getMergeValue(int pIndex) {
      // Index access is unsupported; this code uses only the iterator, the address and the
      // sequence number.
      throw new UnsupportedOperationException();
    }

    @Override
    public String getAddress() {
      // The address is taken as the first merge value.
      return mMergeValues.get(0);
    }

    public long getSubscriberSeqNo() {
      return mSeqNo;
    }
  }

  /**
   * Replaces the job's stats rows with one row per recipient from the iterator, resolving a
   * profile ID per recipient when the job has a profile table. It runs the optional after-insert
   * action and stores the job; the caller commits pConn.
   */
  private static void insertRecipientsIntoDeliveryStatsTable(@NotNull Connection pConn, @NotNull MailJob job, int pContainerSeqNo, int pListSeqNo, @NotNull SendableRecipientIterator<? extends SendableRecipient> pSendableIterator, long pSendTime, @NotNull HeaderFieldsCollection pHeaderCols, @NotNull ResultCounter pCounter, RunnableXA pAfterInsert) throws SQLException, ExceptionAwareIterator.IteratorException, InternalServerException, ZXObjectStoreException {
    LUIMain.sLogger.log(job.getmRecipients(), "Starting to convert final recipients PLO to records in delivery statistics table");
    // Existing rows for the job are deleted first, so a rerun does not duplicate them.
    MailJobUtil.deleteDeliveryStatsForJob(job.getmID());
    // A null result means no profile lookup: LUI_PR_ID becomes "-1" and PROF_TAB_INDEX null.
    RecipientProfileSynchronizer.ZProfileTableInfo profileTableInfo = RecipientProfileSynchronizer.getProfileTableInfo(job, (SendableRecipientsInfo) job.getmRecipients(), pConn);
    SystemDatabasePlugin dbPlugin = LUIMain.getMainDBPlugin();
    int[] tableFieldIndex = null;
    if (profileTableInfo != null) {
      Vector<Headers.HeaderField> cols = pHeaderCols.getFields();
      // Maps each job header position to its profile column position. For example, profile columns
      // [EMAIL, NAME] and headers [NAME, EMAIL, CITY] give [1, 0, 0]; a header with no profile
      // column keeps the default 0.
      tableFieldIndex = new int[cols.size()];
      for (int i = 0; i < profileTableInfo.mUserNamesOfTable.length; i++) {
        String profileTableField = profileTableInfo.mUserNamesOfTable[i];
        int tableToJobIndex = -1;
        for (int j = 0; j < cols.size(); j++) {
          Headers.HeaderField col = cols.get(j);
          if (col.mergeFieldName().equals(profileTableField)) {
            tableToJobIndex = j;
            break;
          }
        }
        tableFieldIndex[tableToJobIndex] = i;
      }
    }
    // The insert statement comes from the stats table definition; the profile select is prepared
    // only when profile info exists.
    try (RecipientsDeliveryBatchHandler dsHandler = new RecipientsDeliveryBatchHandler().prepare(pContainerSeqNo, pListSeqNo, connection -> connection.prepareStatement(JobDeliveryStatsTable.get().getTableDefinition().getInsertSQL()), null, 100, 100);
         PreparedStatement profStatement = (profileTableInfo != null) ? pConn.prepareStatement(profileTableInfo.mSelectStatementSQL) : null) {
      // On Oracle, the select SQL is also passed to getProfileID.
      boolean isOracle = (LUIMain.getMainDBPlugin() instanceof OracleDriverPluginBase);
      // Zero-based recipient index for each row; after the loop it equals the number of rows
      // handed to the handler.
      int seqNo = 0;
      Vector<String> mergeFieldsExcludingSysValues = null;
      try {
      while (pSendableIterator.hasNext()) {
        SendableRecipient rec = pSendableIterator.next();
        String lui_pr_id = null;
        if (profileTableInfo != null) {
          if (job.getTrackingType() == TrackingType.PERSONAL) {
            // The list of merge fields that are not additional merge fields is built once, on the
            // first personal-tracking recipient.
            if (mergeFieldsExcludingSysValues == null) {
              mergeFieldsExcludingSysValues = new Vector<>();
              for (Headers.HeaderField headerField : pHeaderCols) {
                if (headerField.type() != HeaderFieldType.ADDITIONAL_MERGE_FIELD) {
                  mergeFieldsExcludingSysValues.add(headerField.mergeFieldName());
                }
              }
            }
            lui_pr_id = RecipientProfileSynchronizer.getProfileID(rec, pHeaderCols, mergeFieldsExcludingSysValues, tableFieldIndex, profStatement, isOracle ? profileTableInfo.mSelectStatementSQL : null, pConn);
          }
          else if (job.getTrackingType() == TrackingType.ANONYMOUS) {
            // Anonymous tracking matches on the job's anonymous column list instead of the merge
            // fields.
            lui_pr_id = RecipientProfileSynchronizer.getProfileID(rec, pHeaderCols, job.getTrackingAnonymousColumnList(), tableFieldIndex, profStatement, isOracle ? profileTableInfo.mSelectStatementSQL : null, pConn);
          }
        }
        // Passed to prepareRows, which hands it back to the lambda as luiPrId along with the
        // sequence numbers and seqNo as the subscriber index.
        String profileId = lui_pr_id;
        dsHandler.prepareRows((statements, containerSeqNo, listSeqNo, luiPrId, subscriberIndex) -> {
          statements[0].setString(JobDeliveryStatsTable.Col.JOB_ID.getJDBCIndex(), job.getmID());
          statements[0].setInt(JobDeliveryStatsTable.Col.CONTAINER_SEQ_NO.getJDBCIndex(), containerSeqNo);
          statements[0].setInt(JobDeliveryStatsTable.Col.LIST_SEQ_NO.getJDBCIndex(), listSeqNo);
          // A real subscriber sequence number exists only for hosted-source recipients; all others
          // get -1.
          statements[0].setLong(JobDeliveryStatsTable.Col.SUBSCRIBER_SEQ_NO.getJDBCIndex(), (rec instanceof UpdateThreadSendableRecipient) ? ((UpdateThreadSendableRecipient) rec).getSubscriberSeqNo() : -1);
          // A missing profile ID is stored as "-1", the same value the resets in this class write.
          statements[0].setString(JobDeliveryStatsTable.Col.LUI_PR_ID.getJDBCIndex(), luiPrId != null ? luiPrId : "-1");
          statements[0].setInt(JobDeliveryStatsTable.Col.SUBSCRIBER_INDEX.getJDBCIndex(), subscriberIndex);
          statements[0].setLong(JobDeliveryStatsTable.Col.SEND_TIME.getJDBCIndex(), pSendTime);
          // Stored upper-cased, matching the upper(pr.EMAIL) values filled in by run.
          statements[0].setString(JobDeliveryStatsTable.Col.UEMAIL.getJDBCIndex(), rec.getAddress().toUpperCase());
          statements[0].setBoolean(JobDeliveryStatsTable.Col.BOUNCED.getJDBCIndex(), false);
          if (profileTableInfo == null) {
            statements[0].setNull(JobDeliveryStatsTable.Col.PROF_TAB_INDEX.getJDBCIndex(), dbPlugin.getTypeForSetNull(JDBCPluginDataType.INT));
          }
          else {
            statements[0].setInt(JobDeliveryStatsTable.Col.PROF_TAB_INDEX.getJDBCIndex(), profileTableInfo.mTableIndex);
          }
        }, profileId, seqNo++);
        dsHandler.processRow();
      }
      // Sends any rows still pending in the last partial batch.
      dsHandler.completeLeftoverBatch();
      }
      finally {
        // Closes the iterator and its stream whether the loop finished or threw.
        pSendableIterator.close();
      }
      // The after-insert action runs only after every row was handed to the handler.
      if (pAfterInsert != null) {
        pAfterInsert.run();
      }
      job.setModified();
      job.store();
      LUIMain.sLogger.log(job, "Converted successfully. Records inserted: "+seqNo);
      // seqNo equals the number of recipients processed, for example 250 after 250 rows.
      pCounter.addToTotalInsertCount(seqNo);
    }
  }

  /**
   * Resets the profile IDs of a job with unique tracking in the delivery statistics table
   *
   * @param pJob
   * @return the number of updated records
   * @throws SQLException
   */
  private static int removeUniqueTrackingIDsFromDeliveryStatsTable(MailJob pJob) throws SQLException {
    int updates = 0;
    // Only UNIQUE tracking is reset; other tracking types return 0 without touching the database.
    if (pJob.getTrackingType() == TrackingType.UNIQUE) {
      LUIMain.sLogger.log(pJob.getmRecipients(), "Updating records in delivery statistics table");
      try (Connection connection = LUIMain.getMainDBConnection();
           PreparedStatement pstmt = connection.prepareStatement("update "+JobDeliveryStatsTable.name()+" set "+ JobDeliveryStatsTable.Col.LUI_PR_ID +"=? where "+ JobDeliveryStatsTable.Col.JOB_ID+"=?")) {
        pstmt.setString(1, "-1");
        pstmt.setString(2, pJob.getmID());
        updates = pstmt.executeUpdate();
        // Uses its own connection and commit, separate from any caller's transaction.
        connection.commit();
      }
      LUIMain.sLogger.log(pJob, "Updated successfully. Records updated: "+updates);
    }
    return updates;
  }

  /**
   * Plain counters with no synchronization; within run, only the update thread changes them.
   */
  public static class ResultCounter {
    private int mProcessedJobsCount;
    private int mTotalUpdateCount;
    private int mTotalInsertCount;

    public int getProcessedJobsCount() {
      return mProcessedJobsCount;
    }

    public void incrementProcessedJobsCount() {
      mProcessedJobsCount++;
    }

    public int getTotalUpdateCount() {
      return mTotalUpdateCount;
    }

    public void addToTotalUpdateCount(int pValue) {
      mTotalUpdateCount += pValue;
    }

    public int getTotalInsertCount() {
      return mTotalInsertCount;
    }

    public void addToTotalInsertCount(int pValue) {
      mTotalInsertCount += pValue;
    }

    /**
     * True if any insert or update was counted; processed jobs alone do not make it true.
     */
    public boolean hasInsertsOrUpdates() {
      return (mTotalInsertCount > 0 || mTotalUpdateCount > 0) ? true : false;
    }
  }
}
