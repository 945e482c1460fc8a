/*
 * Upgrades stored data from format v48 to v49 by queuing five conversion steps and then running
 * them through ConversionStepList. The steps remove a registry entry, HTML-encode list and dataset
 * public descriptions, add three columns to the job summaries table, fill those columns and
 * migrate auto-repeat jobs while walking every job ID, and add a device column to the events
 * table. The job walk relies on the columns added by the step queued just before it, so that step
 * must precede it. The job walk also sets the shared JobCache.sDatabaseReady flag and clears it
 * again when it finishes.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.action.ExternallyTriggeredAction;
import com.mitevik.lui.db.DatabaseTableWithIndexes;
import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.tableDefs.JobSummariesTableDefV10;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.db.tables.AutoRepeatInfoTable;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.it019.BounceInfo;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TriggerableMailJobDelivery;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.model.v06.ScheduleInfo;
import com.mitevik.lui.model.v06.ScheduleType;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListRecipients;
import com.mitevik.lui.recipients.model.it019.ListContributionType;
import com.mitevik.lui.recipients.model.it019.ListservListRecipients;
import com.mitevik.lui.recipients.model.it019.ListservListSettings;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;
import com.mitevik.trk.store.EventDeviceType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * Converter to move from v48 to v49 of the data files.
 */
public class ToV49Converter extends ConverterBase
{
  /**
   * Titles longer than this are cut to their first 255 characters; a 300-character title keeps
   * characters 0 to 254.
   */
  private static final int MAX_JOB_TITLE_LENGTH = 255;

  /**
   * Nothing is converted while the steps are being added; all work happens when execute() is
   * called at the end, and each step reports failure by throwing ConversionStepException.
   */
  @Override
  protected void performConversion() throws IOException,
                                            InternalServerException,
                                            ExceptionAwareIterator.IteratorException,
                                            SQLException,
                                            ConversionErrorsException
  {
    ConversionStepList lConversionSteps = new ConversionStepList();

    lConversionSteps.addStep("Cleaning nextSeqNo entry from registry", new ConversionStep()
    {
      @Override
      public Result execute() throws ConversionStepException, ZXObjectStoreException
      {
        // Removes the "nextSubsSeqNo" entry under the LIST_CONTAINER key; the step returns
        // OK_CONTINUE whether or not the entry existed.
        LUIMain.getRegistry().delete(LUIReg.Key.LIST_CONTAINER, LUIReg.Entry.make("nextSubsSeqNo"));

        return Result.OK_CONTINUE;
      }
    });

    lConversionSteps.addStep("Escaping HTML in list and dataset descriptions", new ConversionStep()
    {
      @Override
      public Result execute() throws ConversionStepException
      {
        try
        {
          // HTML escape all public descriptions in lists and datasets.
          ExceptionAwareIterator lInfos = LUIMain.getListContainerCache().getEntryList();
          // Each cache entry's mEntry is cast to ListContainer, so the list container cache is
          // expected to hold only list containers.
          while (lInfos.hasNext())
          {
            CacheBase.EntryInfo lInfo = (CacheBase.EntryInfo) lInfos.next();
            ListContainer lList = (ListContainer) lInfo.mEntry;
            lList.encodeHTMLAndWhitespaceInPublicDescription();

            // Each dataset is encoded and stored on its own before its parent list is stored.
            Iterator lDatasets = lList.getHostedLists();
            while (lDatasets.hasNext())
            {
              HostedListBase lDataset = (HostedListBase) lDatasets.next();
              lDataset.encodeHTMLAndWhitespaceInPublicDescription();
              lDataset.store();
            }
            lList.store();
          }
        }
        catch (ExceptionAwareIterator.IteratorException | InternalServerException aError)
        {
          // Iterator or server errors end this step by wrapping them in ConversionStepException.
          throw new ConversionStepException(aError);
        }

        return Result.OK_CONTINUE;
      }
    });

    lConversionSteps.addStep("Adding new columns to job summaries table", new ConversionStep()
    {
      @Override
      public Result execute() throws ConversionStepException
      {
        try (Connection lConnection = LUIMain.getMainDBConnection())
        {
          SystemDatabasePlugin lPlugin = LUIMain.getMainDBPlugin();

          // The indexes are dropped using the v48 table name, and the new columns come from the
          // v49 definition, taken by their positions 7, 10 and 23 in its column array.
          DatabaseTableWithIndexes lTable = TableList.getTable(TableID.JOB_SUMMARIES_TABLE, 48);
          lPlugin.dropAllIndexes(lTable.getName(), lConnection, LUIMain.sLogger);
          StandardBackupTable lNewTable = TableList.getTable(TableID.JOB_SUMMARIES_TABLE, 49);

          // Add the new columns of the v49 table definition to the existing table
          lPlugin.addNewColumn(lTable.getName(), lNewTable.getColumns()[7], lConnection, LUIMain.sLogger, ListContributionType.DISTRIBUTE.toString(), "UTF-8");
          lPlugin.addNewColumn(lTable.getName(), lNewTable.getColumns()[10], lConnection, LUIMain.sLogger, null, "UTF-8");
          lPlugin.addNewColumn(lTable.getName(), lNewTable.getColumns()[23], lConnection, LUIMain.sLogger, null, "UTF-8");
          // The indexes are rebuilt from the v49 definition only after all three columns exist.
          lNewTable.createIndexes(lConnection);
        }
        catch (SQLException | UnsupportedEncodingException aEx)
        {
          throw new ConversionStepException(aEx);
        }

        return Result.OK_CONTINUE;
      }
    });

    lConversionSteps.addStep("Updating job summaries table and converting old-style auto-repeat jobs", new ConversionStep()
    {
      @Override
      public Result execute() throws ConversionStepException
      {
        try
        {
          JobCache lJobCache = LUIMain.getJobCache();
          // Marks the database as ready for the job cache while the jobs are converted
          JobCache.sDatabaseReady = true;
          // Visit all jobs and update their job summary entries
          int lCount = 0;
          // Job IDs are read in ascending order using the table name from the v10 definition.
          String lJobIDs = "select " + JobSummariesTable.Col.JOB_ID + " from " + JobSummariesTableDefV10.INSTANCE.mName + " order by " + JobSummariesTable.Col.JOB_ID;

          // Parameters 1 to 3 fill the three new columns, and parameter 4 selects the row by job
          // ID.
          String lUpdate = "update " + JobSummariesTable.name() + " set "
                           + JobSummariesTable.Col.CONTRIBUTION_TYPE.name() + "=?,"
                           + JobSummariesTable.Col.BOUNCES_VALID_UNTIL.name() + "=?,"
                           + JobSummariesTable.Col.CLASSIC_LIST_NAME.name() + "=? where "
                           + JobSummariesTable.Col.JOB_ID.name() + "=?";

          // Deletes rows from the v48 auto-repeat info table by job ID.
          String lDeleteAutoRepeatInfo = "delete from " + TableList.getTableName(TableID.AUTO_REPEAT_INFO_TABLE, 48) +
                                         " where " + AutoRepeatInfoTable.Col.JOB_ID + "=?";

          // The ID query has its own connection, and updates and deletes use lUpdateConn, so the
          // periodic commits below run on a connection other than the one holding the open result
          // set.
          try (Connection lConnection = LUIMain.getMainDBConnection();
              Connection lUpdateConn = LUIMain.getMainDBConnection();
              PreparedStatement lStatement = lConnection.prepareStatement(lJobIDs);
              PreparedStatement lUpdateStatement = lUpdateConn.prepareStatement(lUpdate);
              PreparedStatement lDeleteStatement = lUpdateConn.prepareStatement(lDeleteAutoRepeatInfo))
          {
            try (ResultSet lResultSet = lStatement.executeQuery())
            {
              while (lResultSet.next())
              {
                String lJobID = lResultSet.getString(1);
                MailJob lJob;
                try
                {
                  // Jobs that fail to load, including on runtime exceptions, are logged and
                  // skipped; they get no summary update and are not counted.
                  lJob = lJobCache.getJob(lJobID);
                }
                catch (InternalServerException | RuntimeException aEx)
                {
                  LUIMain.sLogger.logAndNotify("Unable to load job " + lJobID + " during data conversion." +
                                               " Skipping job. Reason:\r\n" + Util.getStackTrace(aEx));
                  continue;
                }
                // A null job is skipped silently, with no summary update and no count.
                if (lJob != null)
                {
                  try
                  {
                    boolean lJobModified = false;
                    boolean lConvertedToExtended = false;
                    StateType lState = lJob.getmState();
                    ScheduleInfo lScheduleInfo = lJob.getmScheduleInfo();
                    if (lState == StateType.HANDLED_OK)
                    {
                      // Only on-demand or extended delivery jobs get their bounces valid-until time reset
                      if (lJob.getmRecipients().getmOnDemandDeliverySettings() != null ||
                          lScheduleInfo.getmRepeatType() == DeliveryRepeatType.EXTENDED)
                      {
                        // Jobs may have no bounce info at all
                        BounceInfo lBounceInfo = lJob.getmBounceStatistics();
                        if (lBounceInfo != null)
                        {
                          // The valid-until time becomes the current time of the conversion run.
                          lBounceInfo.setBouncesValidUntil(System.currentTimeMillis());
                          lJobModified = true;
                        }
                      }

                      if (lScheduleInfo.getmRepeatType() == DeliveryRepeatType.EXTENDED)
                      {
                        // Records an extended delivery success with the job's sent recipient count
                        // and 0 as the arguments.
                        lJob.getmScheduleInfo().recordExtendedDeliverySuccess(lJob.getmSentRecipientsCount(), 0);

                        if (lScheduleInfo.getmScheduleType() == ScheduleType.TRIGGERED)
                        {
                          LUIMain.sLogger.log(lJob, "Registering delivery trigger for handled job with triggered extended delivery");
                          TriggerableMailJobDelivery lDelivery = new TriggerableMailJobDelivery(lJob);
                          // A job without a token gets a newly registered action and stores its
                          // token; a job with a token has that token re-pointed at the new
                          // delivery object, so no second token is created.
                          if (lJob.getmDeliveryTriggerToken() == null)
                          {
                            lJob.setmDeliveryTriggerToken(ExternallyTriggeredAction.registerAction(lDelivery, null));
                          }
                          else
                          {
                            ExternallyTriggeredAction.updateRegisteredAction(lJob.getmDeliveryTriggerToken(), lDelivery);
                          }
                        }

                        lJobModified = true;
                      }
                    }
                    // Authorized classic auto-repeat jobs without drop-ins are converted to extended delivery
                    if (lState == StateType.AUTHORIZED && lScheduleInfo.getmRepeatType() == DeliveryRepeatType.REPEATED)
                    {
                      if (!lJob.getmContent().isUserDropInsPresent(true))
                      {
                        LUIMain.sLogger.log(lJob, "Converting authorized job to extended delivery");

                        lScheduleInfo.setToExtendedDeliveryDuringToV49Conversion();
                        // The chain ID is cleared here and the auto-repeat row is deleted once the
                        // job is stored. The delete runs on lUpdateConn, so it is committed with the
                        // summary updates.
                        lJob.setmAutoRepeatChainID(null);
                        lConvertedToExtended = true;

                        lJobModified = true;
                      }
                      else
                      {
                        LUIMain.sLogger.log(lJob, "Job is auto-repeat job with drop-ins, keep classic auto-repeat behavior");
                      }
                    }

                    if (lJob.getmTitle().length() > MAX_JOB_TITLE_LENGTH)
                    {
                      lJob.setmTitle(lJob.getmTitle().substring(0, MAX_JOB_TITLE_LENGTH));
                      lJobModified = true;
                      LUIMain.sLogger.log(lJob, "Title shortened to '" + lJob.getmTitle() + "'");
                    }
                    // Store the job only if it was changed; the summary columns are updated directly below
                    if (lJobModified)
                    {
                      // The job is marked modified before it is stored.
                      lJob.setModified();
                      lJob.store();
                    }
                    if (lConvertedToExtended)
                    {
                      // Drop the job's row from the auto-repeat info table
                      lDeleteStatement.setString(1, lJob.getmID());
                      lDeleteStatement.execute();
                    }
                  }
                  catch (ZXObjectStoreException aEx)
                  {
                    // Only store failures are caught here; the summary columns below are still
                    // updated for this job.
                    LUIMain.sLogger.logAndNotify("Unable to convert job " + lJobID + " to extended delivery during data conversion." +
                                                 " Skipping job. Reason:\r\n" + Util.getStackTrace(aEx));
                  }

                  // Read after the changes above, so a bounce reset made during this run is what
                  // gets written.
                  long lBouncesValidUntil = lJob.getBouncesValidUntil();
                  RecipientsBase lRecipients = lJob.getmRecipients();
                  String lOldListName = null;
                  ListContributionType lType;
                  // Listserv recipients keep their own contribution type and old list name. Hosted
                  // recipients get STANDARD if their source is a standard post and DISTRIBUTE
                  // otherwise. Every other recipient type gets DISTRIBUTE, and only listserv jobs
                  // get a list name.
                  if (lRecipients instanceof ListservListRecipients)
                  {
                    ListservListSettings lListservList = ((ListservListRecipients) lRecipients).getmListservList();
                    lType = lListservList.getmListContributionType();
                    lOldListName = lListservList.getmListservListName();
                  }
                  else if (lRecipients instanceof HostedRecipientListRecipients)
                  {
                    lType = ((HostedRecipientListRecipients) lRecipients).getSource().isStandardPost() ? ListContributionType.STANDARD : ListContributionType.DISTRIBUTE;
                  }
                  else
                  {
                    lType = ListContributionType.DISTRIBUTE;
                  }
                  lUpdateStatement.setString(1, lType.toString());
                  lUpdateStatement.setLong(2, lBouncesValidUntil);
                  // A null value needs an explicit SQL type
                  if (lOldListName != null)
                  {
                    lUpdateStatement.setString(3, lOldListName);
                  }
                  else
                  {
                    // The plugin supplies the SQL type used for a null string.
                    lUpdateStatement.setNull(3, LUIMain.getMainDBPlugin().getTypeForSetNull(JDBCPluginDataType.STRING));
                  }
                  lUpdateStatement.setString(4, lJobID);
                  lUpdateStatement.executeUpdate();

                  // Only jobs that reach the update are counted; with 2500 such jobs the loop
                  // commits after jobs 1000 and 2000.
                  if (++lCount % 1000 == 0)
                  {
                    lUpdateConn.commit();
                    LUIMain.sLogger.log(lCount + " jobs processed");
                  }
                }
              }
            }
            // The final commit covers the rest, which is the last 500 jobs in the 2500 example.
            lUpdateConn.commit();
            LUIMain.sLogger.log(lCount + " jobs processed in total");
          }
        }
        catch (SQLException aError)
        {
          // Any SQL error fails the whole step, and the finally block still clears the flag.
          throw new ConversionStepException(aError);
        }
        finally
        {
          // Reset the flag set above
          JobCache.sDatabaseReady = false;
        }

        return Result.OK_CONTINUE;
      }
    });

    lConversionSteps.addStep("Adding mobile device column to events table", new ConversionStep()
    {
      @Override
      public Result execute() throws ConversionStepException
      {
        try (Connection lConnection = LUIMain.getMainDBConnection())
        {
          SystemDatabasePlugin lPlugin = LUIMain.getMainDBPlugin();

          // As with the summaries table, indexes are dropped by the v48 name and rebuilt from the
          // v49 definition after the column at position 10 is added.
          DatabaseTableWithIndexes lTable = TableList.getTable(TableID.EVENTS_TABLE, 48);
          lPlugin.dropAllIndexes(lTable.getName(), lConnection, LUIMain.sLogger);
          StandardBackupTable lNewTable = TableList.getTable(TableID.EVENTS_TABLE, 49);

          // Existing rows get the "other" device type
          lPlugin.addNewColumn(lTable.getName(), lNewTable.getColumns()[10], lConnection, LUIMain.sLogger, String.valueOf(EventDeviceType.OTHER.mByteCode), "UTF-8");
          lNewTable.createIndexes(lConnection);
        }
        catch (SQLException | UnsupportedEncodingException aEx)
        {
          throw new ConversionStepException(aEx);
        }

        return Result.OK_CONTINUE;
      }
    });

    // Runs the queued steps; any step's exceptions propagate out of performConversion.
    lConversionSteps.execute();
  }
}
