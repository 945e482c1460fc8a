/*
 * Upgrades stored data from schema version 36 to 37. performConversion registers a list of named
 * conversion steps and runs them with one execute call at its end. The steps add an events index
 * and new columns, copy the hosted delivery stats into a rebuilt table, and rewrite each mail
 * job's settings and summary row. They also convert hosted target-group sources and seed owner
 * notify preferences and the account recovery flag. Two locals captured by the lambdas carry state
 * between steps: a map from owner ref to collected notify addresses, and a one-element counter
 * array. The job step builds a MailJobSummaryData per job; its constructor derives send-date codes
 * and counts, and its setter fills the summary update in column order.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.dataConversion.ConversionStep.ConversionStepException;
import com.mitevik.lui.dataConversion.ConversionStep.Result;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.DatabaseTableWithIndexes;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.db.tables.AutoRepeatInfoTable;
import com.mitevik.lui.db.tables.HostedDeliveryStatsTable;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.JobIdComparer;
import com.mitevik.lui.model.MailJobUtil;
import com.mitevik.lui.model.UserCache;
import com.mitevik.lui.model.it019.BounceInfo;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.ContentType;
import com.mitevik.lui.model.it019.JobFolderTree;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.model.v06.NotifyRecipient;
import com.mitevik.lui.model.v06.ScheduleInfo;
import com.mitevik.lui.model.v06.ScheduleType;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.preferences.form.PushServicePreferencesForm;
import com.mitevik.lui.recipients.model.it019.DatasetMembersRecipients;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListRecipients;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.Recipients;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.recipients.model.it019.TargetGroupRecipients;
import com.mitevik.lui.targetGroups.model.TargetGroupCache;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupContainer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DataTruncation;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

public class ToV37Converter extends ConverterBase
{
	@Override
	public void performConversion() throws InternalServerException, IOException, SQLException, ConversionErrorsException
	{
		// Each addStep call below only registers a lambda. Nothing touches the database until
		// steps.execute() runs at the end of this method.
		ConversionStepList steps = new ConversionStepList();
		

		steps.addStep("Adding new index to events table", () ->
			{
				// Asks for the v37 definition of the events table, because the index to create
				// exists only in that version's index list.
				DatabaseTableWithIndexes eventsTbl = TableList.getTable(TableID.EVENTS_TABLE, 37);
				ZIndexDefinition[] indexes = eventsTbl.getIndexes();
				
				try(Connection dbConn = LUIMain.getMainDBConnection())
				{
					// Creates only the last index definition of the v37 events table. The list
					// must therefore end with the index that is new in this version.
					LUIMain.getMainDBPlugin().createIndex(
							eventsTbl.getName(),
							indexes[indexes.length-1],
							dbConn,
							LUIMain.sLogger);
					
				}
				catch(SQLException e)
				{
					// SQL failures are wrapped in ConversionStepException, the only checked
					// exception a step lambda throws here. Every step below follows the same
					// pattern.
					throw new ConversionStepException(e);
				}
				
				return Result.OK_CONTINUE;
			});
		steps.addStep("Adding and initializing new DISPLAY_ID column to auto-repeat info table", () ->
			{
				try
				{
					// Appends the v37 DISPLAY_ID column, passing "0" as its initial value. The
					// loop below then overwrites that value per chain.
					addColumnToEndOfTable(37, TableID.AUTO_REPEAT_INFO_TABLE, "0");
					String autoRepInfoTblName = TableList.getTableName(TableID.AUTO_REPEAT_INFO_TABLE, 37);
					try(Connection dbConn = LUIMain.getMainDBConnection();
						//note: we need distinct here, otherwise a record for every job would be loaded
						PreparedStatement selStmt = dbConn.prepareStatement("select distinct chain_id from " + autoRepInfoTblName + " order by chain_id"); //NOSONAR
						PreparedStatement updStmt = dbConn.prepareStatement("update " + autoRepInfoTblName + " set display_id = ? where chain_id = ?")) //NOSONAR
					{
						// Chain IDs come back sorted, so the nested steps are registered in
						// chain_id order and draw their display IDs from the counter in that
						// order.
						ResultSet chainIDsRS = selStmt.executeQuery();
	
						//process chains one-by-one, each as its own conversion step
						ConversionStepList repeatChainSteps = new ConversionStepList();
						while(chainIDsRS.next())
						{
							String currentChainID = chainIDsRS.getString(1);
							repeatChainSteps.addStep(ToV37Converter.class.getSimpleName() + ": Setting display id for chain with id " + currentChainID, () ->
								{
									try
									{
										// Reads the application-wide display-ID counter, which
										// defaults to 0 when unset, and stores the incremented
										// value before using the old one. For example, with the
										// counter at 5 this chain gets display ID 5 and the
										// registry holds 6 for the next chain.
										int id = LUIMain.getHubRegistry().get(HUBReg.Key.APPLICATION, HUBReg.Entry.AUTO_REPEAT_CHAIN_DISPLAY_ID, 0);
										LUIMain.getHubRegistry().put(HUBReg.Key.APPLICATION, HUBReg.Entry.AUTO_REPEAT_CHAIN_DISPLAY_ID, id+1);
										updStmt.setInt(1, id);
										updStmt.setString(2, currentChainID);
										// Updates every row of the chain at once, because the
										// where clause matches on chain_id and not on job.
										updStmt.executeUpdate();
									}
									catch(ZXObjectStoreException | SQLException | ZXRemoteException e)
									{
										throw new ConversionStepException(e);
									}
									
									return Result.OK_CONTINUE;
								});
						}
						
						// The nested steps use updStmt, so they must run inside this try block
						// before the statements are closed. The single commit afterwards saves all
						// chains' display IDs together.
						repeatChainSteps.execute();
						dbConn.commit();
					}
				}
				catch(InternalServerException | SQLException e)
				{
					throw new ConversionStepException(e);
				}
				
				
				return Result.OK_CONTINUE;
			});

		// This assignment runs while steps are still being registered, so the flag is already true
		// before the first step executes and before any job is loaded below.
		JobCache.sDatabaseReady = true;

		steps.addStep("Adding and initializing new TRACKING_TYPE column to tracked jobs table", () ->
			{
				try
				{
					// Appends the TRACKING_TYPE column with the BLIND detail level as its initial
					// value. Rows whose job cannot be loaded below keep that value.
					addColumnToEndOfTable(37, TableID.JOBS_TABLE, String.valueOf(TrackingType.BLIND.getDetailLevel()));
					String tblName = TableList.getTableName(TableID.JOBS_TABLE, 37);
					try(Connection dbConn = LUIMain.getMainDBConnection();
						PreparedStatement selStmt = dbConn.prepareStatement("select job_id, ref from " + tblName); //NOSONAR
						PreparedStatement updStmt = dbConn.prepareStatement("update " + tblName + " set tracking_type = ? where ref = ?")) //NOSONAR
					{
						ResultSet jobRefsRS = selStmt.executeQuery();
						while(jobRefsRS.next())
						{
							String currentJobID = jobRefsRS.getString(1);
							int jobRef = jobRefsRS.getInt(2);
							// Jobs that getJobIfPossible does not return are skipped, so only
							// loadable jobs get their real tracking detail level.
							MailJob job = getJobIfPossible(currentJobID);
							if(job != null)
							{
								updStmt.setInt(1, job.getmTrackingInfo().getmType().getDetailLevel());
								// Matches on the integer ref column and not on job_id, so the row
								// read in this iteration is the one updated.
								updStmt.setInt(2, jobRef);
								updStmt.executeUpdate();
							}
						}
						
						dbConn.commit();
					}
				}
				catch(InternalServerException | SQLException e)
				{
					throw new ConversionStepException(e);
				}
				
				
				return Result.OK_CONTINUE;
			});
		steps.addStep("Converting hosted delivery stats table and data to new version", () ->
			{
				try(Connection dbConn = LUIMain.getMainDBConnection())
				{
					SystemDatabasePlugin pluggie = LUIMain.getMainDBPlugin();
					DatabaseTable oldDeliveryStatsTbl = TableList.getTable(TableID.HOSTED_DELIVERY_STATS_TABLE, 36);
					// The whole step is a no-op when no v36 stats table exists.
					if(oldDeliveryStatsTbl.existsTable(dbConn))
					{
						DatabaseTableWithIndexes newDeliveryStatsTbl = TableList.getTable(TableID.HOSTED_DELIVERY_STATS_TABLE, 37);
						if(newDeliveryStatsTbl.existsTable(dbConn))
						{
							// Drops any existing v37 table so it is rebuilt empty and rows are not
							// copied twice.
							pluggie.dropTable(newDeliveryStatsTbl, dbConn);
						}
						newDeliveryStatsTbl.checkIfTableExistsAndInitIfNecessary(dbConn, true);
						Connection streamingConnection = null;
						try
						{
							// Rows are read through a separate streaming connection while inserts
							// and commits go through dbConn. Periodic commits on dbConn therefore
							// do not disturb the open result set.
							streamingConnection = getAndPrepareStreamingAccessConnection(dbConn);
							try(Statement oldDataRowsSt = streamingConnection.createStatement();
								PreparedStatement newDataInsertSt = dbConn.prepareStatement(newDeliveryStatsTbl.getTableDefinition().getInsertSQL()))
							{
								//golden rule #1 of relational databases: Don't do in an application what a database can do better...
								ResultSet idAndDateRS = oldDataRowsSt.executeQuery(
									"SELECT d." + HostedDeliveryStatsTable.Col.JOB_ID               +
									  ", d."    + HostedDeliveryStatsTable.Col.CONTAINER_SEQ_NO     +
									  ", d."    + HostedDeliveryStatsTable.Col.LIST_SEQ_NO          +
									  ", d."    + HostedDeliveryStatsTable.Col.SUBSCRIBER_SEQ_NO    +
									  ", d."    + HostedDeliveryStatsTable.Col.LUI_PR_ID            +
									  ", d."    + HostedDeliveryStatsTable.Col.SUBSCRIBER_INDEX     +
									  ", j."    + JobSummariesTable.Col.SEND_DATE                   +
									" FROM "    + oldDeliveryStatsTbl.getName() + " d" +
									  ", "      + TableList.getTableName(TableID.JOB_SUMMARIES_TABLE, 36) + " j" +
									" WHERE j." + JobSummariesTable.Col.JOB_ID + " = d." + HostedDeliveryStatsTable.Col.JOB_ID);
								int iterationCnt = 0;
								int batchCnt = 0;
								// Asks the plugin once whether batched inserts work. If they do
								// not, each row is inserted with its own executeUpdate.
								boolean batchInsertSupported = pluggie.isBatchInsertSupported(dbConn);
								while(idAndDateRS.next())
								{
									// Each setter uses the v37 JDBC index of its column, so the
									// insert SQL's parameter order is not hard-coded here. The
									// result set columns are read by their position in the SELECT
									// above.
									newDataInsertSt.setString(HostedDeliveryStatsTable.Col.JOB_ID.getJDBCIndex(37),           idAndDateRS.getString(1));
									newDataInsertSt.setInt   (HostedDeliveryStatsTable.Col.CONTAINER_SEQ_NO.getJDBCIndex(37), idAndDateRS.getInt   (2));
									newDataInsertSt.setInt   (HostedDeliveryStatsTable.Col.LIST_SEQ_NO.getJDBCIndex(37),      idAndDateRS.getInt   (3));
									newDataInsertSt.setLong  (HostedDeliveryStatsTable.Col.SUBSCRIBER_SEQ_NO.getJDBCIndex(37),idAndDateRS.getLong  (4));
									newDataInsertSt.setString(HostedDeliveryStatsTable.Col.LUI_PR_ID.getJDBCIndex(37),        idAndDateRS.getString(5));
									newDataInsertSt.setInt   (HostedDeliveryStatsTable.Col.SUBSCRIBER_INDEX.getJDBCIndex(37), idAndDateRS.getInt   (6));
									newDataInsertSt.setLong  (HostedDeliveryStatsTable.Col.SEND_TIME.getJDBCIndex(37),        idAndDateRS.getLong  (7));
									if(batchInsertSupported)
									{
										newDataInsertSt.addBatch();
										batchCnt++;
										// Flushes every 100 queued rows and resets the counter.
										if(batchCnt >= 100)
										{
											newDataInsertSt.executeBatch();
											newDataInsertSt.clearBatch();
											batchCnt = 0;
										}
									}
									else
									{
										newDataInsertSt.executeUpdate();
									}
									
									
									iterationCnt++;
									// Commits and logs every 100000 rows. Since 100000 is a
									// multiple of 100, the batch was flushed on this same row, so
									// nothing is left unsent at a commit. For example, row 100000
									// brings batchCnt to 100, executes the batch and then commits.
									if(iterationCnt % 100000 == 0)
									{
										dbConn.commit();
										LUIMain.sLogger.log(newDeliveryStatsTbl.getName() + ": inserted " +iterationCnt + " rows from table " + oldDeliveryStatsTbl.getName());
									}
								}
								
								// Flushes the final partial batch. For example, with 250 rows, two
								// batches of 100 ran inside the loop and the last 50 are sent
								// here.
								if(batchInsertSupported && batchCnt > 0)
								{
									newDataInsertSt.executeBatch();
									newDataInsertSt.clearBatch();
								}
	
								LUIMain.sLogger.log(newDeliveryStatsTbl.getName() + ": inserted " +iterationCnt + " rows from table " + oldDeliveryStatsTbl.getName());
								dbConn.commit();
								streamingConnection.rollback(); //end the reading transaction of the streaming connection
								// The old table is dropped only after the final commit. A failure
								// before this point leaves the v36 data in place.
								pluggie.dropTable(oldDeliveryStatsTbl, dbConn);
							}
						}
						finally
						{
							// The streaming connection is released only when the helper returned a
							// connection other than dbConn, which try-with-resources already
							// closes. Release errors are swallowed so they cannot hide the step's
							// own exception.
							if(streamingConnection != dbConn)
							{
								try
								{
									// always attempt to return the streaming connection to the pool
									LUIMain.releaseMainDBConnection(streamingConnection);
								}
								catch(Exception exc)
								{
									// ignore
								}
							}
						}
					}
				}
				catch(java.sql.SQLException | InternalServerException e)
				{
					throw new ConversionStepException(e);
				}
				
				
				return Result.OK_CONTINUE;
			});
		steps.addStep("Adding new EXPECTED_*_RATE, EXTENDED_DLV_STOP_DATE and UNSUBSCRIBE_COUNT columns to job summaries table", ()->
			{
				try
				{
					// Appends seven columns to the v37 job summaries table. The summary update in
					// initializeSettingsForJob writes these columns, so this step has to precede
					// the job step.
					addColumnsToEndOfTable(37, TableID.JOB_SUMMARIES_TABLE, 7);
				}
				catch(InternalServerException e)
				{
					throw new ConversionStepException(e);
				}				
				return Result.OK_CONTINUE;
			});
		
		// State shared by the steps below. The map collects notify addresses per owner ref while
		// jobs are converted and is read by the owner-preferences step. The one-element array lets
		// the lambdas change a counter that is captured effectively final.
		final HashMap<Integer, TreeSet<String>> preferenceAddresses = new HashMap<>();
		final int[] jobsProcessed = {0};
		steps.addStep("Initializing new settings for all jobs", () -> 
			{
				try(Connection dbConn = LUIMain.getMainDBConnection())
				{
					//jobs handling step 1: Initialize settings in main DB
					Vector<String> allJobIDs = new Vector<>();
					try(Statement allJobsStmt = dbConn.createStatement())
					{
						// All job IDs are read into memory first, so this result set is fully
						// consumed and its statement closed before the per-job updates and commits
						// run on the same connection.
						ResultSet jobList = allJobsStmt.executeQuery("select job_id from " + TableList.getTable(TableID.JOB_SUMMARIES_TABLE, 37).getName());
						while(jobList.next())
						{
							allJobIDs.add(jobList.getString(1));
						}
					}
					
					DatabaseTableWithIndexes newFollowupTbl = TableList.getTable(TableID.FOLLOWUP_JOBS_TABLE, 37);
					// Creates the v37 follow-up jobs table if needed before its insert statement
					// is prepared. The statement is reused for every job.
					newFollowupTbl.checkIfTableExistsAndInitIfNecessary(dbConn, true);
					try(PreparedStatement followupIDStmt = dbConn.prepareStatement(newFollowupTbl.getTableDefinition().getInsertSQL()))
					{
						for(String jobID : allJobIDs)
						{
							initializeSettingsForJob(jobID, preferenceAddresses, jobsProcessed, dbConn, followupIDStmt);
						}
					}
				}
				catch(SQLException | InternalServerException | ZXObjectStoreException e)
				{
					throw new ConversionStepException(e);
				}
				
				if(jobsProcessed[0] > 0)
				{
					LUIMain.sLogger.log(ToV37Converter.class.getSimpleName() + ": Processed " + jobsProcessed[0] + " jobs, done.");
				}
				// Resets the shared counter so the target-group step counts from zero.
				jobsProcessed[0] = 0;
				
				return Result.OK_CONTINUE;
			});

		steps.addStep("Converting all hosted target groups", () ->
			{
				try
				{
					//go through all target groups of all owners
					TargetGroupCache tgCache = LUIMain.getTargetGroupCache();
					Iterator<CacheScope> groups = tgCache.getOwnerList();
					while(groups.hasNext())
					{
						CacheScope currentGroupRef = groups.next();
						Iterator<String> groupTargetGroups = tgCache.getEntryList(currentGroupRef);
						while(groupTargetGroups.hasNext())
						{
							String targetGroupKey = groupTargetGroups.next();
							TargetGroupContainer tgContainer = tgCache.getEntry(currentGroupRef, targetGroupKey);
							// Entries for which the cache returns null are skipped and not
							// counted.
							if(tgContainer != null)
							{
								convertHostedObjectSources(tgContainer, currentGroupRef);
								// Reuses the shared counter for target groups and logs progress
								// every 1000.
								jobsProcessed[0]++;
								if(jobsProcessed[0]%1000 == 0)
								{
									LUIMain.sLogger.log(ToV37Converter.class.getSimpleName() + ": Working on all target groups, currently processed " + jobsProcessed[0] + " target groups, please wait...");
								}
							}
						}
					}
					
					if(jobsProcessed[0] > 0)
					{
						LUIMain.sLogger.log(ToV37Converter.class.getSimpleName() + ": Processed " + jobsProcessed[0] + " target groups, done.");
					}
					jobsProcessed[0] = 0;
				}
				catch(InternalServerException | ZXObjectStoreException e)
				{
					throw new ConversionStepException(e);
				}
				
				return Result.OK_CONTINUE;
			});
		steps.addStep("Initializing custom notify addresses in preferences of all job owners", () ->
			{
				try
				{
					int usersProcessed = 0;
					UserCache uCache = LUIMain.getUserCache();
					// Only owners that gathered at least one address during the job step appear
					// here. Refs the user cache cannot resolve are skipped without being counted.
					for(Integer ref : preferenceAddresses.keySet())
					{
						User owner = uCache.getUser(ref);
						if(owner != null)
						{
							PreferencesUser ownerPrefs = PreferencesUser.getPreferences(owner);
							TreeSet<String> allAddresses = preferenceAddresses.get(ref);
							// Adds the owner's collected addresses, which the TreeSet holds sorted
							// and without duplicates, to the owner's custom notify addresses. The
							// preferences are then stored.
							PushServicePreferencesForm.addToCustomNotifyAddresses(ownerPrefs, allAddresses);
							ownerPrefs.storeIfOwnerIsAlive();
							usersProcessed++;
							if(usersProcessed%1000 == 0)
							{
								steps.log("Working on job owners, currently processed " + usersProcessed + " owners, please wait...");
							}
						}
					}
					
					if(usersProcessed > 0)
					{
						steps.log("Processed " + usersProcessed + " job owners, done.");
					}
				}
				catch(InternalServerException e)
				{
					throw new ConversionStepException(e);
				}
				
				return Result.OK_CONTINUE;
			});
		steps.addStep("Initializing 'Account Recovery' setting in HUB", () ->
			{
				try
				{
					boolean accountRecoveryConfigured = false;

					// A missing ini value leaves accountRecoveryConfigured false.
					String userEmailTemplateDir = LUIMain.sIniValues.getIniString("UserInfoNotificationMailFolder", null);
					if(userEmailTemplateDir != null)
					{
						File userNameTemplate = new File(userEmailTemplateDir, "userNameMail.txt");
						File pwdChangeTemplate = new File(userEmailTemplateDir, "passwordConfirmMail.txt");
						// Account recovery counts as configured only when both mail templates are
						// present as regular files in the configured folder.
						accountRecoveryConfigured = userNameTemplate.exists() && userNameTemplate.isFile() &&
													pwdChangeTemplate.exists() && pwdChangeTemplate.isFile();
					}

					// The registry is written only to switch the feature off. When both templates
					// are present, the existing entry is left untouched.
					if(!accountRecoveryConfigured)
					{
						LUIMain.getHubRegistry().put(HUBReg.Key.APPLICATION, HUBReg.Entry.ACCOUNT_RECOVERY, false);
					}
				}
				catch(ZXObjectStoreException | ZXRemoteException e)
				{
					throw new ConversionStepException(e);
				}
				return Result.OK_CONTINUE;
			});
		steps.execute();
	}
	
	/**
	 * Converts one job and rewrites its v37 summary row and follow-up links, then commits. Jobs
	 * that cannot be loaded are skipped without being counted or committed.
	 */
	private void initializeSettingsForJob(String jobID,
										  HashMap<Integer, TreeSet<String>> preferenceAddresses,
								          int[] jobsProcessed,
								          Connection dbConn,
								          PreparedStatement followupIDStmt) throws InternalServerException, ZXObjectStoreException, SQLException
	{
		MailJob job = getJobIfPossible(jobID);
		if(job != null)
		{
			//jobs handling step 1a: Initialize settings in main DB
			try(Sync.Lock lock = Sync.getWriteLock(job))
			{
				// Sets the expected open, click and bounce rates to 12.0, 1.0 and 4.0 for every
				// converted job, whatever values it had before.
				job.setCustomExpectedOpenRate(12.0);
				job.setCustomExpectedClickRate(1.0);
				job.setCustomExpectedBounceRate(4.0);
				// Converting the notify addresses may store the job by itself. The store below
				// also saves the hosted-source conversion, which does not store.
				convertNotifyAddresses(job, preferenceAddresses);
				
				convertHostedObjectSources(job);
				
				job.setModified();
				job.store();
				MailJobSummaryData data = new MailJobSummaryData(job, dbConn);
				// The twenty SET columns and the job_id condition must stay in the same order as
				// the parameters written by setSummaryRowStatementValues.
				try(PreparedStatement insertJobStmt = dbConn.prepareStatement(
						"update " + TableList.getTable(TableID.JOB_SUMMARIES_TABLE, 37).getName() + 
						" set " + JobSummariesTable.Col.FULL_JOB_ID.name() + "=?," +
							      JobSummariesTable.Col.TITLE.name() + "=?," +
							      JobSummariesTable.Col.CONTENT_TYPE.name() + "=?," +
							      JobSummariesTable.Col.STATE.name() + "=?," +
							      JobSummariesTable.Col.SEND_DATE.name() + "=?," +
							      JobSummariesTable.Col.RECIPIENTS_TYPE.name() + "=?," +
							      JobSummariesTable.Col.RECIPIENTS_COUNT.name() + "=?," +
							      JobSummariesTable.Col.BOUNCE_COUNT.name() + "=?," +
							      JobSummariesTable.Col.OWNER_REF.name() + "=?," +
							      JobSummariesTable.Col.OWNER_GROUP.name() + "=?," +
							      JobSummariesTable.Col.DUE_DATE.name() + "=?," +
							      JobSummariesTable.Col.AUTO_ARCHIVE.name() + "=?," +
							      JobSummariesTable.Col.FOLDER.name() + "=?," +
							      JobSummariesTable.Col.EXPECTED_VIEW_RATE.name() + "=?," +
							      JobSummariesTable.Col.EXPECTED_CLICK_RATE.name() + "=?," +
							      JobSummariesTable.Col.EXPECTED_BOUNCE_RATE.name() + "=?," +
							      JobSummariesTable.Col.EXTENDED_DLV_STOP_DATE.name() + "=?," +
							      JobSummariesTable.Col.UNSUBSCRIBE_COUNT.name() + "=?," +
							      JobSummariesTable.Col.CONTAINER_SEQ_NO.name() + "=?," +
							      JobSummariesTable.Col.LIST_SEQ_NO.name() + "=?" +
							" where " + JobSummariesTable.Col.JOB_ID.name() + "=?"))
				{
					data.setSummaryRowStatementValues(insertJobStmt);
					insertJobStmt.executeUpdate();
				}
				catch(DataTruncation e)
				{
					// A value too long for its column is only logged, so one job cannot stop the
					// step. Any other SQLException still propagates.
					LUIMain.sLogger.log(ToV37Converter.class.getSimpleName() + ": DataTruncation when updating summary of job " + job.getmID() + " (possibly job title or ID prefix too long?). Reason: " + e);
				}
			}
			
			Collection<String> followupJobs = job.getSourceJobIDs(job.getmOwner(), dbConn);
			if(followupJobs != null && !followupJobs.isEmpty())
			{
				JobCache jCache = LUIMain.getJobCache();
				for(String followupJobID : followupJobs)
				{
					// A link row is inserted only for IDs the job cache knows. Parameter 1 is the
					// listed ID and parameter 2 the current job.
					if(jCache.existsJob(followupJobID))
					{
						followupIDStmt.setString(1, followupJobID);
						followupIDStmt.setString(2, jobID);
						followupIDStmt.executeUpdate();
					}
				}
			}
			
			// Commits per job, so jobs converted before a later failure stay saved.
			dbConn.commit();
			jobsProcessed[0]++;
			if(jobsProcessed[0]%1000 == 0)
			{
				LUIMain.sLogger.log(ToV37Converter.class.getSimpleName() + ": Working on all mail jobs, currently processed " + jobsProcessed[0] + " jobs, please wait...");
			}
		}
	}

	/**
	 * Converts the old-style notify addresses in the passed job to a new v6 list.<br>
	 * If the job has an owner, addresses not belonging to any group user are collected for the owner's custom notify addresses (<-- see method param!).<br>
	 */
	private void convertNotifyAddresses(MailJob inJob, HashMap<Integer, TreeSet<String>> preferenceAddresses) throws InternalServerException
	{
		try
		{
			// The old address string is reached by reflection on the private field
			// mNotifyAddresses.
			Field f = MailJob.class.getDeclaredField("mNotifyAddresses");
			f.setAccessible(true);
			String oldNotifyAddresses = (String)f.get(inJob);
			// A job whose old field is already null is left alone. Because the field is cleared
			// after conversion, running this again on the same job does nothing.
			if(oldNotifyAddresses != null)
			{
				CacheScope jobOwner = inJob.getmOwner();
				// shared is true only when the job has a direct owner. An owner found by the
				// fallback lookup gets neither the preference collection nor the self-skip below.
				boolean shared = jobOwner != null;
				if(jobOwner == null)
				{
					//try to look up owning scope by other means
					jobOwner = MailJobUtil.getOwningScope(inJob);
				}
				Vector<NotifyRecipient> nRecipients = new Vector<>();
				// StringTokenizer treats CR and LF each as a delimiter, so blank lines produce no
				// entries.
				Vector<String> addressList = Util.tokensToVector(new StringTokenizer(oldNotifyAddresses, "\r\n"));
				if(jobOwner != null)
				{
					for(String address : addressList)
					{
						// Example: with the lines "a" and "b", where "a" is the contact address of
						// two group users and "b" of none, two user recipients are added for "a",
						// skipping the owner's own account. "b" is added as a plain address
						// recipient and remembered for the owner.
						Collection<UserAccount> assignedGroupUsers = PushServicePreferencesForm.getUsersInGroupWithContactAddress(jobOwner, address);
						if(assignedGroupUsers.isEmpty())
						{
							//address is not obviously from group user
							nRecipients.add(new NotifyRecipient(address));
							if(shared)
							{
								//remember the address for the custom notify addresses of the job owner
								TreeSet<String> jobOwnerAddresses = preferenceAddresses.get(jobOwner.getmRef());
								if(jobOwnerAddresses == null)
								{
									jobOwnerAddresses = new TreeSet<>();
									preferenceAddresses.put(jobOwner.getmRef(), jobOwnerAddresses);
								}
								jobOwnerAddresses.add(address);
							}
						}
						else
						{
							for(UserAccount assignedGroupUser : assignedGroupUsers)
							{
								//skip the job owner's own account
								if(!shared || jobOwner.getmRef().intValue() != assignedGroupUser.getmSeqNo())
								{
									nRecipients.add(new NotifyRecipient(assignedGroupUser));
								}
							}
						}
					}
				}
				else
				{
					//no owning scope found, keep the plain addresses
					for(String address : addressList)
					{
						nRecipients.add(new NotifyRecipient(address));
					}
				}
	
				inJob.setmCustomDeliveryNotifyRecipients(nRecipients);
				// Clears the old string after the new list is set, then stores the job so the
				// cleared field is saved.
				f.set(inJob, null);
				inJob.store();
			}
		}
		catch(ZXObjectStoreException | NoSuchFieldException | IllegalAccessException | ZXRemoteException e)
		{
			throw new InternalServerException("Unable to convert old-style delivery notify addresses", e);
		}
	}
	
	/**
	 * Converts the hosted source of a target group to the new version and stores the target group.
	 */
	private void convertHostedObjectSources(TargetGroupContainer targetGroup, CacheScope scope) throws InternalServerException
	{
		// Only hosted recipient-list and dataset-members sources are converted and stored. Target
		// groups with any other source are neither changed nor stored.
		RecipientsSource source = targetGroup.getmTargetGroup().getSource();
		if(source instanceof HostedRecipientListSource)
		{
			((HostedRecipientListSource)source).convertToNewVersion();
			targetGroup.store(scope);
		}
		else if(source instanceof DatasetMembersSource)
		{
			((DatasetMembersSource)source).convertToNewVersion(scope);
			targetGroup.store(scope);
		}
	}

	/**
	 * Converts the hosted sources of the job's inner recipients and of its target group to the new version.<br>
	 * <br>
	 * Does NOT store the job.
	 */
	private void convertHostedObjectSources(MailJob job) throws InternalServerException
	{
		// Only jobs whose outer recipients are a target group are converted. The target group's
		// source is cast to the same kind as the inner recipients' source, so both must match.
		if(job.getmOuterRecipients() instanceof TargetGroupRecipients)
		{
			TargetGroupRecipients selectedTargetGroup = (TargetGroupRecipients)job.getmOuterRecipients();
			Recipients innerRecipients = selectedTargetGroup.getmInnerRecipients();
			// The job owner is passed as the scope for dataset-member conversion.
			User jobOwner = job.getmOwner();
			if(innerRecipients instanceof HostedRecipientListRecipients)
			{
				//convert the inner recipients' source
				((HostedRecipientListRecipients)innerRecipients).getSource().convertToNewVersion();

				//also have to make sure the TG is converted
				((HostedRecipientListSource)selectedTargetGroup.getmTargetGroup().getSource()).convertToNewVersion();
			}
			else if(innerRecipients instanceof DatasetMembersRecipients)
			{
				//convert the inner recipients' source
				((DatasetMembersRecipients)innerRecipients).getSource().convertToNewVersion(jobOwner);

				//also have to make sure the TG is converted
				((DatasetMembersSource)selectedTargetGroup.getmTargetGroup().getSource()).convertToNewVersion(jobOwner);
			}
		}
	}
	
	/**
	 * Just a bunch of data to generate the job summary database table.
	 */
	private static class MailJobSummaryData
	{
		private final String mJobID;
		private final String mFullJobID;
		private final String mTitle;
		private final String mFolderSeqNo;
		private final Integer mAutoArchiveThreshold;
		private final ContentType mContentType;
		private final StateType mState;
		private Date mSendDate;
		private Integer mRecipientsCount;
		private Integer mUnsubscribeCount;
		private Integer mBounceCount;
		/**
		 * Null here makes the owner ref and group columns SQL NULL and leaves the folder path
		 * empty.
		 */
		@Nullable
		private final User mOwner;         //null only for historical jobs for which the owner has since been deleted
		private String mFolderPath;
		private final RecipientsType mRecipientsType;
		private boolean mAutoRepeatChainRoot;
		private String mAutoRepeatChainId;
		/**
		 * Read from the auto-repeat info table. It is -1 when the job has no row there.
		 */
		private final int mAutoRepeatChainDisplayId;
		private int mAutoRepeatChainPosition;
		private final Date mDueDate;
		private JobIdComparer mJobIdComparer;
		private long mCompareHelperDueDate;
		/**
		 * a number describing the send date to be shown in jobs list, as well as how it's sorted relative to other jobs:<br>
		 * -2 = "not scheduled yet" (TIMED_AUTO without send time)<br>
		 * -1 = triggered<br>
		 *  0 = no date available<br>
		 * >0 = send time<br>
		 */
		private long mSendTimeStamp;
		/**
		 * Sort key for the job list. A real send time is used as is, triggered jobs get
		 * Long.MAX_VALUE, and jobs coded -2 or 0 get Long.MAX_VALUE - 1, so undated jobs sort
		 * after all dated ones.
		 */
		private final long mJobListComparisonTimeStamp;
		private final Double mExpectedViewRate;
		private final Double mExpectedBounceRate;
		private final Double mExpectedClickRate;
		/**
		 * Milliseconds of the delivery stop date. It is Long.MAX_VALUE for an extended repeat with
		 * no stop date and null for any other schedule.
		 */
		private Long mExtendedDeliveryStopDate;
		private final Integer mContainerSeqNo;
		private final Integer mListSeqNo;
		
		/**
		 * Derives every summary value from the job, plus the auto-repeat row read through conn.
		 * The send date and its timestamp code depend on the job state, as the branches below
		 * show.
		 */
		private MailJobSummaryData (MailJob job, Connection conn) throws SQLException, InternalServerException
		{
			mJobID = job.getmID();
			mFullJobID = job.getmFullID();
			mTitle = job.getmTitle();
			mFolderSeqNo = job.getmFolderSeqNo();
			mAutoArchiveThreshold = job.getmAutoArchiveThreshold();
			mState = job.getmState();
			mDueDate = job.getmDueDate() != null ? job.getmDueDate().getTime() : null;
			// Counts stay null, and are written as SQL NULL, unless a handled state below sets
			// them.
			mRecipientsCount = null;
			mUnsubscribeCount = null;
			mBounceCount = null;
			mExpectedViewRate = job.getCustomExpectedOpenRate();
			mExpectedClickRate = job.getCustomExpectedClickRate();
			mExpectedBounceRate = job.getCustomExpectedBounceRate();
			ScheduleInfo scheduleInfo = job.getmScheduleInfo();
			ScheduleType schedType = scheduleInfo.getmScheduleType();
			mExtendedDeliveryStopDate = null;
			if(scheduleInfo.ismComplete() && scheduleInfo.getmRepeatType() == DeliveryRepeatType.EXTENDED)
			{
				//prefer the extended delivery stop date, fall back to the repeat-until date; without any date the delivery never stops
				GregorianCalendar jobStopDate = scheduleInfo.getmExtendedDeliveryStopDate();
				if(jobStopDate == null)
				{
					jobStopDate = scheduleInfo.getmRepeatUntil();
				}
				mExtendedDeliveryStopDate = jobStopDate != null ? jobStopDate.getTimeInMillis() : Long.MAX_VALUE;
			}
			// For a NEW job the timestamp is -1 when triggered, the scheduled send time when one
			// is set, and 0 otherwise.
			if (mState == StateType.NEW)
			{
				if (schedType == ScheduleType.TRIGGERED)
				{
					mSendDate = null;
					mSendTimeStamp = -1;
				}
				else
				{
					if (scheduleInfo.getmSendTime() != null)
					{
						//normal case, work with date
						mSendDate = scheduleInfo.getmSendTime().getTime();
						mSendTimeStamp = mSendDate.getTime();
					}
					else
					{
						mSendDate = null;
						mSendTimeStamp = 0;
					}
				}
			}
			else if (mState == StateType.FAILED || mState == StateType.BEING_PROCESSED)
			{
				//if a date is already available, it makes sense not to hide it ("Send Date" might also just mean "Started at" for these jobs)
				if (job.getmSendDate() != null)
				{
					mSendDate = job.getmSendDate();
					mSendTimeStamp = mSendDate.getTime();
				}
				else if (mState == StateType.BEING_PROCESSED)
				{
					mSendDate = null;
					mSendTimeStamp = 0;
				}				
			}
			else if (mState == StateType.HANDLED_FAILED)
			{
				if (job.getmSendDate() != null)
				{
					mSendDate = job.getmSendDate();
					mSendTimeStamp = mSendDate.getTime();
				}
				else
				{
					mSendDate = null;
					mSendTimeStamp = 0;
				}

				// A HANDLED_FAILED job has its recipient and bounce counts written as 0 and not
				// NULL.
				mRecipientsCount = 0;
				mBounceCount = 0;
			}
			else if (mState == StateType.HANDLED_OK)
			{
				// A HANDLED_OK job must have a send date, because getTime is called on it without
				// a null check.
				mSendDate = job.getmSendDate();
				mSendTimeStamp = mSendDate.getTime();
				// The recipient count is taken only when the sent count is not negative. The
				// bounce count is set only when bounce info is available, and it is 0 if the
				// statistics object is null.
				if (job.getmSentRecipientsCount() > -1)
				{
					mRecipientsCount = job.getmSentRecipientsCount();
					if(job.isBounceInfoAvailable())
					{
						BounceInfo bounceInfo = job.getmBounceStatistics();
						mBounceCount = bounceInfo == null ? 0 : bounceInfo.getTotalCount();
					}
				}
				// The unsubscribe count is read for every HANDLED_OK job, with null passed to the
				// content variants' counter.
				mUnsubscribeCount = job.getContentVariants().getUnsubscribeCount(null);
			}
			else
			{
				/*
				 * For all other states, the send date is derived from the schedule.
				 */
				if (schedType == ScheduleType.TIMED)
				{
					Calendar gc = scheduleInfo.getmSendTime();
					if (gc != null)
					{
						mSendDate  = gc.getTime();
						mSendTimeStamp = mSendDate.getTime();
					}
					else
					{
						mSendDate  = null;
						mSendTimeStamp = 0;
					}
				}
				else if(schedType == ScheduleType.TIMED_AUTO)
				{
					// A positive send time in the authorize data means the send was already
					// accepted, so that time is shown instead of the -2 code.
					if(job.getmAuthorizeSendData().mSendTime > 0)
					{
						//schedule type is still auto, but someone accepted the send and set the time, thus we show the send time...
						mSendDate = new Date(job.getmAuthorizeSendData().mSendTime);
						mSendTimeStamp = mSendDate.getTime();
					}
					else
					{
						mSendDate  = null;
						mSendTimeStamp = -2;
					}
				}
				else if(schedType == ScheduleType.TRIGGERED)
				{
					mSendDate  = null;
					mSendTimeStamp = -1;
				}
				else
				{
					mSendDate = null;
					mSendTimeStamp = 0;
				}
			}
	
			/*
			 * Set the timestamp that the job list can sort by.
			 */
			ScheduleType schedTypeCopy;
			// Example: a NEW triggered job has mSendTimeStamp -1, which maps to TRIGGERED and then
			// to Long.MAX_VALUE. A TIMED_AUTO job without a time has -2, which maps to TIMED_AUTO
			// and then to Long.MAX_VALUE - 1.
			if(mSendTimeStamp > 0)
			{
				mJobListComparisonTimeStamp = mSendTimeStamp;
			}
			else
			{
				if(mSendTimeStamp < -1) //TIMED_AUTO
				{
					schedTypeCopy = ScheduleType.TIMED_AUTO;
				}
				else if(mSendTimeStamp == -1) //triggered
				{
					schedTypeCopy = ScheduleType.TRIGGERED;
				}
				else if(mSendTimeStamp == 0) //immediately
				{
					schedTypeCopy = ScheduleType.IMMEDIATELY;
				}
				else
				{
					schedTypeCopy = ScheduleType.TIMED;
				}
				
				if(schedTypeCopy == ScheduleType.TRIGGERED)
				{
					mJobListComparisonTimeStamp = Long.MAX_VALUE;
				}
				else
				{
					mJobListComparisonTimeStamp = Long.MAX_VALUE - 1;
				}
			}
			if(!job.isContentHTML())
			{
				mContentType = ContentType.PLAIN;
			}
			else
			{
				mContentType = ContentType.HTML;
			}
			try(PreparedStatement autoRepeatChainIDPrepStmt = conn.prepareStatement(
				"select " + AutoRepeatInfoTable.Col.CHAIN_ID.name() +
				  "," + AutoRepeatInfoTable.Col.IS_ROOT.name() +
				  "," + AutoRepeatInfoTable.Col.DISPLAY_ID.name() + 
				  "," + AutoRepeatInfoTable.Col.POS_IN_CHAIN.name() +
				" from " + AutoRepeatInfoTable.name() +
				" where job_id=?"))
			{
				// The job ID selects the job's auto-repeat row. Only the first row returned is
				// used.
				autoRepeatChainIDPrepStmt.setString(1, mJobID);
				ResultSet jobInfoRS = autoRepeatChainIDPrepStmt.executeQuery();
				if(jobInfoRS.next())
				{
					mAutoRepeatChainId = jobInfoRS.getString(1);
					mAutoRepeatChainRoot = jobInfoRS.getBoolean(2);
					mAutoRepeatChainDisplayId = jobInfoRS.getInt(3);
					mAutoRepeatChainPosition = jobInfoRS.getInt(4);
				}
				else
				{
					mAutoRepeatChainDisplayId = -1;
				}
			}
			
			RecipientsBase recipients = job.getmRecipients();
			mRecipientsType = recipients.getmRecipientsType();
			mOwner = job.getmOwner();
			// The folder path is resolved only for jobs that have an owner and a folder sequence
			// number.
			if(mOwner != null)
			{
				JobFolderTree jobFolders = (JobFolderTree)ScopeSharedTreeType.JOBS.get(mOwner);
				if(mFolderSeqNo != null)
				{
					try
					{
						mFolderPath = jobFolders.getPathToNode(mFolderSeqNo, false, null);
					}
					catch(TreeViewTree.NodeNotFoundException e)
					{
						//folder not found, folder path is set to empty string below
					}
				}
			}
			// Any case that left the path unresolved, such as no owner, no folder or an unknown
			// node, ends up with an empty string.
			if(mFolderPath == null)
			{
				mFolderPath = "";
			}
			
			// Container and list sequence numbers are parsed only for plain Recipients backed by a
			// dataset-members or hosted list source. A dataset source has no list number, so
			// mListSeqNo stays null. Every other case leaves both null.
			if(recipients instanceof Recipients)
			{
				RecipientsSource mailJobSource = ((Recipients)recipients).getmSource();
				if(mailJobSource instanceof DatasetMembersSource)
				{
					mContainerSeqNo = Util.parseInt(((DatasetMembersSource)mailJobSource).getmContainerSeqNo());
					mListSeqNo = null;
				}
				else if(mailJobSource instanceof HostedRecipientListSource)
				{
					mContainerSeqNo = Util.parseInt(((HostedRecipientListSource)mailJobSource).getmContainerSeqNo());
					mListSeqNo = Util.parseInt(((HostedRecipientListSource)mailJobSource).getmListSeqNo());
				}
				else
				{
					mContainerSeqNo = null;
					mListSeqNo = null;
				}
			}
			else
			{
				mContainerSeqNo = null;
				mListSeqNo = null;
			}
		}
		
		/**
		 * Sets the values of the summary update statement, the job ID as the last parameter.
		 */
		private void setSummaryRowStatementValues(PreparedStatement insertJobStmt) throws SQLException
		{
			// The plugin supplies the SQL type code used for each setNull, so NULL values are
			// typed the way the target database expects.
			SystemDatabasePlugin mainDBPlugin = LUIMain.getMainDBPlugin();
			// curParamIdx advances once per column, in the order of the SET list in
			// initializeSettingsForJob. Adding or moving a column means changing both places.
			int curParamIdx = 1;
			insertJobStmt.setString(curParamIdx++, mFullJobID);
			insertJobStmt.setString(curParamIdx++, mTitle);
			insertJobStmt.setString(curParamIdx++, mContentType.toString());
			insertJobStmt.setString(curParamIdx++, mState.toString());
			if (mSendDate != null)
			{
				insertJobStmt.setLong(curParamIdx++, mSendDate.getTime());
			}
			else
			{
				// Without a send date, jobs in lists other than HANDLED store their timestamp code
				// (-2, -1 or 0), while handled jobs store 0.
				if (mState.mMatchingJobList != JobListType.HANDLED)
				{
					insertJobStmt.setLong(curParamIdx++, mSendTimeStamp);
				}
				else
				{
					insertJobStmt.setLong(curParamIdx++, 0);
				}
			}
			insertJobStmt.setString(curParamIdx++, mRecipientsType.toString());
			if (mRecipientsCount != null)
			{
				insertJobStmt.setInt(curParamIdx++, mRecipientsCount);
			}
			else
			{
				insertJobStmt.setNull(curParamIdx++, mainDBPlugin.getTypeForSetNull(JDBCPluginDataType.INT));
			}
			if(mBounceCount != null)
			{
				insertJobStmt.setInt(curParamIdx++, mBounceCount);
			}
			else
			{
				insertJobStmt.setNull(curParamIdx++, mainDBPlugin.getTypeForSetNull(JDBCPluginDataType.INT));
			}
			// Both owner columns are always written. The group name is stored only for a
			// group-scope owner, and a missing owner sets both columns to NULL.
			if(mOwner != null)
			{
				insertJobStmt.setInt(curParamIdx++, mOwner.getmRef());
				if(mOwner.isGroupScope())
				{
					insertJobStmt.setString(curParamIdx++, mOwner.getmGroup());
				}
				else
				{
					insertJobStmt.setNull(curParamIdx++, mainDBPlugin.getTypeForSetNull(JDBCPluginDataType.STRING));
				}
			}
			else
			{
				insertJobStmt.setNull(curParamIdx++, mainDBPlugin.getTypeForSetNull(JDBCPluginDataType.INT));
				insertJobStmt.setNull(curParamIdx++, mainDBPlugin.getTypeForSetNull(JDBCPluginDataType.STRING));
			}

			if(mDueDate != null)
			{
				insertJobStmt.setLong(curParamIdx++, mDueDate.getTime());
			}
			else
			{
				insertJobStmt.setNull(curParamIdx++, mainDBPlugin.getTypeForSetNull(JDBCPluginDataType.LONG));
			}
			
			// mAutoArchiveThreshold is unboxed for setInt, so it must not be null here.
			insertJobStmt.setInt(curParamIdx++, mAutoArchiveThreshold);
			if(mFolderSeqNo != null)
			{
				insertJobStmt.setString(curParamIdx++, mFolderSeqNo);
			}
			else
			{
				insertJobStmt.setNull(curParamIdx++, mainDBPlugin.getTypeForSetNull(JDBCPluginDataType.STRING));
			}
			
			if(mExpectedViewRate != null)
			{
				insertJobStmt.setDouble(curParamIdx++, mExpectedViewRate);
			}
			else
			{
				insertJobStmt.setNull(curParamIdx++, mainDBPlugin.getTypeForSetNull(JDBCPluginDataType.DOUBLE));
			}
			
			if(mExpectedClickRate != null)
			{
				insertJobStmt.setDouble(curParamIdx++, mExpectedClickRate);
			}
			else
			{
				insertJobStmt.setNull(curParamIdx++, mainDBPlugin.getTypeForSetNull(JDBCPluginDataType.DOUBLE));
			}
			
			if(mExpectedBounceRate != null)
			{
				insertJobStmt.setDouble(curParamIdx++, mExpectedBounceRate);
			}
			else
			{
				insertJobStmt.setNull(curParamIdx++, mainDBPlugin.getTypeForSetNull(JDBCPluginDataType.DOUBLE));
			}

			if(mExtendedDeliveryStopDate != null)
			{
				insertJobStmt.setLong(curParamIdx++, mExtendedDeliveryStopDate);
			}
			else
			{
				insertJobStmt.setNull(curParamIdx++, mainDBPlugin.getTypeForSetNull(JDBCPluginDataType.LONG));
			}
			
			if(mUnsubscribeCount != null)
			{
				insertJobStmt.setInt(curParamIdx++, mUnsubscribeCount);
			}
			else
			{
				insertJobStmt.setNull(curParamIdx++, mainDBPlugin.getTypeForSetNull(JDBCPluginDataType.INT));
			}
			if(mContainerSeqNo != null)
			{
				insertJobStmt.setInt(curParamIdx++, mContainerSeqNo);
			}
			else
			{
				insertJobStmt.setNull(curParamIdx++, mainDBPlugin.getTypeForSetNull(JDBCPluginDataType.INT));
			}
			if(mListSeqNo != null)
			{
				insertJobStmt.setInt(curParamIdx++, mListSeqNo);
			}
			else
			{
				insertJobStmt.setNull(curParamIdx++, mainDBPlugin.getTypeForSetNull(JDBCPluginDataType.INT));
			}
			
			// The job ID fills the final placeholder, the one in the where clause, making it the
			// twenty-first parameter.
			insertJobStmt.setString(curParamIdx++, mJobID);
		}
	}
}
