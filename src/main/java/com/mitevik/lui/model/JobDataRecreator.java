/*
 * Rebuilds the database records of one archived mail job from entries of a zip archive: tracker
 * job refs, URL refs, profile mappings, tracking events, delivery stats, social media application
 * mappings, social sharing counts, short URLs and follow-up entries. recreate fixes the order of
 * these steps, and subclasses supply the zip entries and the mapping of old to new refs through
 * the abstract methods. Text entries are read line by line as ISO-8859-1 with one field per line
 * in a fixed order; event entries are binary and read through a DataInputStream. The archive
 * version in mArchivedJobInfo selects the layout, and a null info is read as the newest layout.
 * recreateURLs reports each old-to-new URL ref pair through mapURLRef before recreateEvents runs,
 * whose click events look refs up through getMappedURLRefForOldURLRef.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.io.ByteCountingInputStream;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.jdbc.BatchHandler;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.SemaphoreWrapper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.AuthorizeSendingAction;
import com.mitevik.lui.action.ExternallyTriggeredAction;
import com.mitevik.lui.dataConversion.ToV31Converter;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.tables.AutoRepeatInfoTable;
import com.mitevik.lui.db.tables.EventsTable;
import com.mitevik.lui.db.tables.JobDeliveryStatsTable;
import com.mitevik.lui.db.tables.JobRightsTable;
import com.mitevik.lui.db.tables.JobSocialMediaApplicationsMapTable;
import com.mitevik.lui.db.tables.JobURLMapTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.db.tables.ShortURLTable;
import com.mitevik.lui.db.tables.SocialSharingCountsTable;
import com.mitevik.lui.db.tables.URLTable;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.hubplugin.it019.model.SocialSharingBase;
import com.mitevik.lui.hubplugin.it019.model.SocialSharingIcon;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.social.it034.SocialMediaSharingApplicationSettings;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.model.v06.ExternalOnDemandDeliveryAction;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.model.v06.ZOnDemandDeliverySettings;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;
import com.mitevik.lui.report.TrackingEventManager;
import com.mitevik.trk.store.EventDeviceType;
import com.mitevik.trk.store.EventType;
import com.mitevik.trk.store.ZXTableException;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Holds the state for recreating one job from one zip file; a subclass decides where each entry
 * comes from and how legacy refs for URLs, media applications and profiles map to new ones.
 */
public abstract class JobDataRecreator
{
	/**
	 * Null when the recreation is not part of an import archive; every version check below then
	 * takes the newest-format branch.
	 */
	protected ZArchivedJobInfo	mArchivedJobInfo;
	/**
	 * Source of every entry read in this class; streams opened on it are closed by the reading
	 * method, the file itself is not.
	 */
	protected ZipFile					mZipFile;
	/**
	 * Job whose ID and tracker refs key every inserted row; recreateOwnerAndFolderForAutoRepeatJob
	 * also changes its folder and owner.
	 */
	protected MailJob					mJob;
	protected User						mAdminUser;
	/**
	 * Used here only in the message of the URL entry corruption error.
	 */
	protected String					mVariantJobIDSuffix;
	/**
	 * May be null; it is only used to set the current owner key when an auto-repeat owner is
	 * copied.
	 */
	protected JobList					mJobList;
	
	// column names of the table mapping old to recreated profile ids
	protected static final String OLD_PR_ID = "OLD_PR_ID";
	/**
	 * Both names build the lookup "select NEW_PR_ID from <mapping table> where OLD_PR_ID=?" used
	 * for delivery stats and events.
	 */
	protected static final String NEW_PR_ID = "NEW_PR_ID";
	
	/**
	 * Only stores the references; no entry is read and no connection is used until recreate.
	 */
	protected JobDataRecreator(ZArchivedJobInfo pArchivedJobInfo, MailJob pJob, String pVariantJobIDSuffix, ZipFile pZipFile, JobList pJobList, User pAdminUser) throws ZXObjectStoreException
	{
		mArchivedJobInfo = pArchivedJobInfo;
		mJob = pJob;
		mVariantJobIDSuffix = pVariantJobIDSuffix;
		mZipFile = pZipFile;
		mJobList = pJobList;
		mAdminUser = pAdminUser;
	}
	
	/**
	 * Runs all recreation steps in a fixed order on one connection. The test-send tracker ref is
	 * recreated for any state; URLs, events, profiles and stats only for jobs handled OK. Checked
	 * store, SQL and IO exceptions are wrapped in InternalServerException, while an
	 * InternalServerException from a step passes through unchanged.
	 */
	public void recreate(Connection pG2DBConn) throws InternalServerException, AutoRepeatJobAlreadyImportedException
	{
		try
		{
			// A ref of -1 or lower means there is no tracker job for the test send; this call
			// passes false, the main tracker ref below passes true.
			if(mJob.getmTestSendInfo().getmTrackerJobRef() > -1)
				recreateTrackerJobRef(false, pG2DBConn);
			if(mJob.getmState() == StateType.HANDLED_OK)
			{
				// Both a tracker ref and tracking being on are needed; otherwise there are no URLs
				// or events to rebuild and only delivery stats are written.
				if(mJob.getmTrackerJobRef() > -1 && mJob.getmTrackingInfo().isTrackingOn())
				{
					recreateTrackerJobRef(true, pG2DBConn);
					recreateURLs(pG2DBConn);
					// recreate profiles table, if any, then events and delivery stats
					try (ProfilesTransaction trans = prepareRecreateProfilesTable(pG2DBConn))
					{
						// A null transaction means no profiles table; events then get a null
						// mapping table name, so recipient IDs keep their archived values.
						if(trans != null)
							performRecreateProfilesTable(trans, pG2DBConn);
						// Events and delivery stats run inside the try so the transaction, and its
						// mapping table, is still open while both look up new profile IDs; close
						// runs after both.
						recreateEvents(trans == null ? null : trans.getProfileMappingTableName(), pG2DBConn);
						recreateDeliveryStats(trans, pG2DBConn);
					}
					catch(IOException | SQLException | InternalServerException | Error | RuntimeException pe)
					{
						LUIMain.sLogger.logAndNotify("Problem during ongoing ProfilesTransaction: " + Util.getStackTrace(pe));
						throw pe;
					}
				}
				else
					recreateDeliveryStats(new ProfilesTransaction() {}, pG2DBConn);
				// These three steps run for every job handled OK, whether tracking is on or not.
				recreateSocialMediaApplications(pG2DBConn);
				recreateSocialSharingStats(pG2DBConn);
				recreateShortURLs(pG2DBConn);
			}
			// Runs for every job state, including jobs not handled OK.
			recreateSourceFollowUpEntries(pG2DBConn);
		}
		catch(SQLException | IOException | ZXObjectStoreException | ZXRemoteException pe)
		{
			throw new InternalServerException("Error during recreate of job data", pe);
		}
	}

	protected abstract ZipEntry getSocialSharingStatsEntry() throws IOException;
	protected abstract ZipEntry getShortURLsEntry() throws IOException;
	protected abstract boolean isRecreateShortURLs();
	protected abstract ZipEntry getDeliveryStatsEntry();
	protected abstract ZipEntry getUrlInfoEntry() throws IOException;
	protected abstract ZipEntry getSocialMediaApplicationsInfoEntry() throws IOException;
	protected abstract ZipEntry getEventsInfoEntry() throws IOException;
	/**
	 * Returns null when the archive has no profiles table to recreate; otherwise the returned
	 * transaction supplies the mapping table name and profile table index used by events and
	 * delivery stats.
	 */
	protected abstract @Nullable ProfilesTransaction prepareRecreateProfilesTable(@NotNull Connection pG2DBConn) throws IOException, SQLException, InternalServerException;
	protected abstract void performRecreateProfilesTable(@NotNull ProfilesTransaction pTrans, @NotNull Connection pG2DBConn) throws IOException, SQLException, InternalServerException;
	protected abstract ZipEntry getProfileInfoEntry() throws IOException;
	
	/**
	 * Reads forward-to-friend and sharing counts in one of three line layouts chosen by archive
	 * version (below 5, 5 to 8, newer or no info). lCurrentLine lives outside the try so a parse
	 * error can quote the offending line.
	 */
	protected void recreateSocialSharingStats(Connection pG2DBConn) throws InternalServerException
	{
		String lCurrentLine = null;
		try
		{
			ZipEntry lEntry = getSocialSharingStatsEntry();
			// A missing entry is not an error; the job simply had no sharing counts.
			if(lEntry == null) return; // no social sharing stats for job -> nothing to import
			try(PreparedStatement lInsertStmt = pG2DBConn.prepareStatement(SocialSharingCountsTable.get().getTableDefinition().getInsertSQL());
					BufferedReader lReader = new BufferedReader(new InputStreamReader(mZipFile.getInputStream(lEntry), "ISO8859_1")))
			{
				BatchHandler lBatchHandler = new BatchHandler(pG2DBConn);
				// Uses the same 100 and 1000 values that the event inserter below uses as its
				// batch size and commit interval.
				lBatchHandler.setupForNewBatch(lInsertStmt, 100, 1000);
				final String lJobID = mJob.getmID();
				// Versions 8 and below have no content variant column; all their rows go to
				// content variant 0.
				if(mArchivedJobInfo != null && mArchivedJobInfo.mArchiveVersion <= 8)
				{
					if(mArchivedJobInfo.mArchiveVersion < 5) // old archive
					{
						// email stats are collected per recipient id and forward level and inserted afterwards
						final TreeMap<String, TreeMap<Integer, ToV31Converter.ZCounts>> lStatsMap = new TreeMap<>();
						// Each record is five lines: recipient ID, forward level, click count,
						// view count, media ref. A record cut short ends in parseInt(null),
						// reported as a parse error on line 'null'.
						while((lCurrentLine = lReader.readLine()) != null)
						{
							String lRecipientID = lCurrentLine;
							lCurrentLine = lReader.readLine();
							int lForwardLevel = Integer.parseInt(lCurrentLine);
							lCurrentLine = lReader.readLine();
							int lClickCount = Integer.parseInt(lCurrentLine);
							lCurrentLine = lReader.readLine();
							int lViewCount = Integer.parseInt(lCurrentLine);
							lCurrentLine = lReader.readLine();
							int lMediaRef = Integer.parseInt(lCurrentLine);
														
							// Refs of 500 and up are legacy media application refs, mapped without
							// inserting new applications (second argument true).
							if(lMediaRef >= 500)
								lMediaRef = getSocialMediaApplicationRef(lMediaRef, true);
							// Email counts are only collected here, keyed by recipient and then
							// forward level; a second record with the same pair replaces the
							// first.
							if(lMediaRef == SocialMediaApplicationType.EMAIL.mRef)
								lStatsMap.computeIfAbsent(lRecipientID, pID -> new TreeMap<>()).put(lForwardLevel, new ToV31Converter.ZCounts(lClickCount, lViewCount));
							else
							{
								// Non-email records are written at once, with the publish media
								// ref taken from the recipient ID itself.
								ToV31Converter.insertSocialEvent(lJobID, lRecipientID, lForwardLevel,
										SocialSharingCountsTable.parsePublishMediaRefFromRecipientId(lRecipientID),
										lMediaRef, lClickCount, 0, lViewCount,
										lInsertStmt, lBatchHandler, 52);
								lBatchHandler.processRow();
							}
						}
						// insert the collected email stats per recipient
						for(String lRecipientID : lStatsMap.keySet())
						{
							ToV31Converter.adjustAndInsertF2FViaEmailStats(lJobID, lRecipientID, lStatsMap.get(lRecipientID), lInsertStmt, lBatchHandler, 52);
						}
					}
					else // not so old archive
					{
						// restore each entry using archived keys & values
						while((lCurrentLine = lReader.readLine()) != null)
						{
							lInsertStmt.setString(SocialSharingCountsTable.Col.JOB_ID.getJDBCIndex(), lJobID);
							lInsertStmt.setInt(SocialSharingCountsTable.Col.CONTENT_VARIANT_REF.getJDBCIndex(), 0); // old archive -> original content variant
							lInsertStmt.setString(SocialSharingCountsTable.Col.RECIPIENT_ID.getJDBCIndex(), lCurrentLine);
							lCurrentLine = lReader.readLine();
							lInsertStmt.setInt(SocialSharingCountsTable.Col.FORWARD_LEVEL.getJDBCIndex(), Integer.parseInt(lCurrentLine));
							lCurrentLine = lReader.readLine();
							lInsertStmt.setInt(SocialSharingCountsTable.Col.CLICK_COUNT.getJDBCIndex(), Integer.parseInt(lCurrentLine));
							lCurrentLine = lReader.readLine();
							lInsertStmt.setInt(SocialSharingCountsTable.Col.VIEW_COUNT.getJDBCIndex(), Integer.parseInt(lCurrentLine));
							lCurrentLine = lReader.readLine();
							lInsertStmt.setInt(SocialSharingCountsTable.Col.SUBSCRIBE_COUNT.getJDBCIndex(), Integer.parseInt(lCurrentLine));
							lCurrentLine = lReader.readLine();
							lInsertStmt.setInt(SocialSharingCountsTable.Col.MEDIA_REF.getJDBCIndex(), Integer.parseInt(lCurrentLine));
							lCurrentLine = lReader.readLine();
							lInsertStmt.setInt(SocialSharingCountsTable.Col.PUBLISH_MEDIA_REF.getJDBCIndex(), Integer.parseInt(lCurrentLine));
							lBatchHandler.processRow();
						}
					}
				}
				else // current archive format, including content variant ref
					while((lCurrentLine = lReader.readLine()) != null)
					{
						lInsertStmt.setString(SocialSharingCountsTable.Col.JOB_ID.getJDBCIndex(), lJobID);
						lInsertStmt.setInt(SocialSharingCountsTable.Col.CONTENT_VARIANT_REF.getJDBCIndex(), Integer.parseInt(lCurrentLine));
						lCurrentLine = lReader.readLine();
						lInsertStmt.setString(SocialSharingCountsTable.Col.RECIPIENT_ID.getJDBCIndex(), lCurrentLine);
						lCurrentLine = lReader.readLine();
						lInsertStmt.setInt(SocialSharingCountsTable.Col.FORWARD_LEVEL.getJDBCIndex(), Integer.parseInt(lCurrentLine));
						lCurrentLine = lReader.readLine();
						lInsertStmt.setInt(SocialSharingCountsTable.Col.CLICK_COUNT.getJDBCIndex(), Integer.parseInt(lCurrentLine));
						lCurrentLine = lReader.readLine();
						lInsertStmt.setInt(SocialSharingCountsTable.Col.VIEW_COUNT.getJDBCIndex(), Integer.parseInt(lCurrentLine));
						lCurrentLine = lReader.readLine();
						lInsertStmt.setInt(SocialSharingCountsTable.Col.SUBSCRIBE_COUNT.getJDBCIndex(), Integer.parseInt(lCurrentLine));
						lCurrentLine = lReader.readLine();
						lInsertStmt.setInt(SocialSharingCountsTable.Col.MEDIA_REF.getJDBCIndex(), Integer.parseInt(lCurrentLine));
						lCurrentLine = lReader.readLine();
						lInsertStmt.setInt(SocialSharingCountsTable.Col.PUBLISH_MEDIA_REF.getJDBCIndex(), Integer.parseInt(lCurrentLine));
						lBatchHandler.processRow();
					}
				// Writes the rows still waiting below the batch size.
				lBatchHandler.completeLeftoverBatch();
			}
		}
		catch(IOException | SQLException pe)
		{
			throw new InternalServerException("Unable to recreate forward-to-friend statistics", pe);
		}
		catch (NumberFormatException pe)
		{
			// Parse errors are caught apart from IO and SQL errors only to put the failing line in
			// the message.
			throw new InternalServerException("Unable to parse number from line : '" + lCurrentLine + "'", pe);
		}
	}
	
	/**
	 * Copies short URL rows into the table by column position, so the six values must match the
	 * table's column order. Skipped when the subclass disables it or no entry exists.
	 */
	protected void recreateShortURLs(Connection pG2DBConn) throws IOException, SQLException, InternalServerException
	{
		if(!isRecreateShortURLs()) return;
		ZipEntry lEntry = getShortURLsEntry();
		if(lEntry == null) return;
		String lCurrentLine = null;
		try(PreparedStatement lInsertStmt = pG2DBConn.prepareStatement("insert into " + ShortURLTable.name() + " values(?,?,?,?,?,?)");
				BufferedReader lReader = new BufferedReader(new InputStreamReader(mZipFile.getInputStream(lEntry), "ISO8859_1")))
		{
			BatchHandler lBatchHandler = new BatchHandler(pG2DBConn);
			lBatchHandler.setupForNewBatch(lInsertStmt, 100, 1000);
			final String lJobID = mJob.getmID();
			// Each record is four lines; the second value is also stored as its String hashCode in
			// column 3, so the line "abc" gives 96354.
			while((lCurrentLine = lReader.readLine()) != null)
			{
				lInsertStmt.setString(1, lCurrentLine);
				lCurrentLine = lReader.readLine();
				lInsertStmt.setString(2, lCurrentLine);
				lInsertStmt.setInt(3, lCurrentLine.hashCode());
				lInsertStmt.setString(4, lJobID);
				lCurrentLine = lReader.readLine();
				lInsertStmt.setInt(5, Integer.parseInt(lCurrentLine));
				lCurrentLine = lReader.readLine();
				int lSocialMediaAppRef = Integer.parseInt(lCurrentLine);
				// Refs below 500, including -1, are stored as read; legacy refs are mapped only
				// when the job tracks, without inserting new applications.
				if(lSocialMediaAppRef > -1 && mJob.isTrackingOn() && lSocialMediaAppRef >= 500)
					// legacy media application refs are mapped to the recreated ones
					lSocialMediaAppRef = getSocialMediaApplicationRef(lSocialMediaAppRef, true);
				lInsertStmt.setInt(6, lSocialMediaAppRef);
				lBatchHandler.processRow();
			}
			lBatchHandler.completeLeftoverBatch();
		}
		catch(NumberFormatException pe)
		{
			// The line that failed to parse is put in the message; the NumberFormatException
			// itself is not attached.
			throw new IOException("Unable to parse number from line : '" + lCurrentLine + "'");
		}
	}
	
	/**
	 * Gives a handled job with on-demand delivery new on-demand settings, replacing the archived
	 * ones. Jobs in another list or without on-demand settings are left unchanged.
	 */
	public static void prepareOnDemandDelivery(MailJob pJob) throws ZXObjectStoreException
	{
		if(pJob.getJobState().mMatchingJobList != JobListType.HANDLED)
			return;
		RecipientsBase lListRecipients = pJob.getmRecipients();
		if(lListRecipients.getmOnDemandDeliverySettings() == null)
			return;

		final ZOnDemandDeliverySettings lOnDemandSettings;
		// A re-imported job gets default settings; any other job gets settings that point to a
		// newly registered external action, with the ref returned by the registration.
		if(pJob.ismReImportedJob())
			// re-imported job gets fresh settings without a registered action
			lOnDemandSettings = new ZOnDemandDeliverySettings();
		else
		{
			ExternalOnDemandDeliveryAction lOnDemandAction = new ExternalOnDemandDeliveryAction(pJob);
			final String lActionRef = ExternallyTriggeredAction.registerAction(lOnDemandAction, null);
			lOnDemandSettings = new ZOnDemandDeliverySettings(lActionRef, false);
		}
		lListRecipients.setmOnDemandDeliverySettings(lOnDemandSettings);
	}
	
	/**
	 * Thrown when a chain position already has a job in the auto-repeat table, so the same job is
	 * not imported twice.
	 */
	public static class AutoRepeatJobAlreadyImportedException extends Exception { }
	/**
	 * Records the auto-repeat chain entry of the job.
	 * @param pG2DBConn
	 * @param pJob
	 * @param pDisplayIdUpdated
	 * @return id of the previous root job of the chain, if any, else null
	 * @throws SQLException
	 * @throws InternalServerException
	 * @throws AutoRepeatJobAlreadyImportedException when the job's position in the chain was already imported
	 */
	public static String recreateAutoRepeatInfo(Connection pG2DBConn, MailJob pJob, boolean pDisplayIdUpdated) throws SQLException, InternalServerException, AutoRepeatJobAlreadyImportedException
	{
		// The assertion is only checked when assertions are enabled; without it a non-repeated job
		// with a chain ID is still processed.
		assert pJob.getmScheduleInfo().getmRepeatType() == DeliveryRepeatType.REPEATED;
		
		boolean lIsRoot = true;
		String lAutoRepeatChainID = pJob.getmAutoRepeatChainID();
		// A job without a chain ID gets no chain row and returns null.
		if(lAutoRepeatChainID == null)
			return null; 
		int lRepeatedChainDisplayID = -1;
		String lRepeatedRootJobID = null;
		if(!pDisplayIdUpdated)
		{
			PreparedStatement lRootStmt = null;
			try
			{
				// check if job of this position in chain already imported
				lRootStmt = pG2DBConn.prepareStatement("select job_id from " + AutoRepeatInfoTable.name() + " where pos_in_chain=? and chain_id=?");
				lRootStmt.setInt(1, pJob.getmAutoRepeatPosInChain());
				lRootStmt.setString(2, lAutoRepeatChainID);
				ResultSet lRootSet = lRootStmt.executeQuery();
				// Any row at this position rejects the job; the statement is closed by the next
				// line or by the finally block, which also closes its result set.
				if(lRootSet.next())
					throw new AutoRepeatJobAlreadyImportedException();
				lRootStmt.close();
				// retrieve current root of the chain
				lRootStmt = pG2DBConn.prepareStatement("select pos_in_chain, job_id, display_id from " + AutoRepeatInfoTable.name() + " where chain_id=? and is_root=?");
				lRootStmt.setString(1, lAutoRepeatChainID);
				lRootStmt.setBoolean(2, true);
				lRootSet = lRootStmt.executeQuery();
				// Example: root row at position 3, this job at 1, so this job becomes root and row
				// 3 loses the flag; at position 5 the job is not root and takes the chain's
				// display ID.
				if(lRootSet.next())
				{
					int lOldRootPosInChain = lRootSet.getInt(1);
					String lOldRootJobID = lRootSet.getString(2);
					lRepeatedChainDisplayID = lRootSet.getInt(3);
					// in case current job is before the current root in chain, reset root state in db
					lIsRoot = pJob.getmAutoRepeatPosInChain() < lOldRootPosInChain;
					if(lIsRoot)
					{
						lRootStmt.close();
						lRootStmt = pG2DBConn.prepareStatement("update " + AutoRepeatInfoTable.name() + " set is_root=? where chain_id=? and pos_in_chain=?");
						lRootStmt.setBoolean(1, false);
						lRootStmt.setString(2, lAutoRepeatChainID);
						lRootStmt.setInt(3, lOldRootPosInChain);
						lRootStmt.executeUpdate();
					}
					// Returned whether or not the old root kept its flag, so the caller can
					// refresh or use that job.
					lRepeatedRootJobID = lOldRootJobID;
				}
				// otherwise, generate a new auto-repeat chain display id & stick to root state
				else
					synchronized(AuthorizeSendingAction.AUTO_REPEAT_CHAIN_ID_SYNC)
					{
						try
						{
							lRepeatedChainDisplayID = LUIMain.getHubRegistry().get(HUBReg.Key.APPLICATION, HUBReg.Entry.AUTO_REPEAT_CHAIN_DISPLAY_ID, Integer.valueOf(0)).intValue();
							LUIMain.getHubRegistry().put(HUBReg.Key.APPLICATION, HUBReg.Entry.AUTO_REPEAT_CHAIN_DISPLAY_ID, lRepeatedChainDisplayID + 1);
						}
						catch(ZXObjectStoreException | ZXRemoteException pEx)
						{
							throw new InternalServerException("Unable to determine new auto-repeat chain display id", pEx);
						}
					}
			}
			finally
			{
				if(lRootStmt != null)
					try { lRootStmt.close(); } catch(SQLException dummy) { }
			}
		}
		else // display id already known
		{
			// When the display ID was already updated, no lookups run and the job stays root.
			lRepeatedChainDisplayID = pJob.getmAutoRepeatChainDisplayID();
		}
		// insert current job, update details in db
		AutoRepeatInfoTable.get().insertJobEntry(pG2DBConn, pJob.getmID(),
				pJob.getmAutoRepeatPosInChain(), lAutoRepeatChainID, lRepeatedChainDisplayID, lIsRoot);
		// Committed before the cache refresh, which reads through another connection and must see
		// the new row.
		pG2DBConn.commit();
		// update current job summary in JobCache, according to what was stored above
		LUIMain.getJobCache().updateJobSummary(pJob, DummyConnection.GET_INTERNAL_CONNECTION);
		// also update previous root job
		if(lRepeatedRootJobID != null)
			LUIMain.getJobCache().updateJobSummary(lRepeatedRootJobID, DummyConnection.GET_INTERNAL_CONNECTION);
		
		return lRepeatedRootJobID;
	}

	/**
	 * Makes this job belong to the chain's root job: same folder, same creator. The root job must
	 * be in the job cache. With no creator row or an unknown user, the owner stays as is and no
	 * right is inserted, but the commit and cache refresh still run.
	 */
	protected void recreateOwnerAndFolderForAutoRepeatJob(Connection pG2DBConn, String pRepeatedRootJobID) throws SQLException, InternalServerException
	{
		MailJob lOwnerJob = LUIMain.getJobCache().getJob(pRepeatedRootJobID);
		if(lOwnerJob == null)
			throw new InternalServerException("Could not find root job for auto-repeat chain");
		// use same folder as root job (chain's owner)
		mJob.setmFolderSeqNo(lOwnerJob.getmFolderSeqNo());

		// copy creator of root job to this job
		int lOwnerID = -1;
		PreparedStatement lStmt = null;
		try
		{
			// Only the first creator row of the root job is used.
			lStmt = pG2DBConn.prepareStatement("select user_ref from " + JobRightsTable.name() + " where job_id=? and job_right=?");
			lStmt.setString(1, pRepeatedRootJobID);
			lStmt.setInt(2, UserRightType.ROLE_CREATOR.mValue);
			ResultSet lOwnerSet = lStmt.executeQuery();
			if(lOwnerSet.next())
			{
				lOwnerID = lOwnerSet.getInt(1);
				final User lOwner = LUIMain.getUserCache().getUser(lOwnerID);
				if(lOwner != null)
				{
					if(mJobList != null)
						mJobList.setmCurrentOwnerKey(lOwner.isGroupScope() ? "G_" + Util.encodeURLString(lOwner.getmGroup()) : "U_" + lOwnerID);
					mJob.setmOwner(lOwner);
					lStmt.close();
					lStmt = pG2DBConn.prepareStatement("insert into " + JobRightsTable.name() + " values (?,?,?)");
					lStmt.setInt(1, lOwnerID);
					lStmt.setString(2, mJob.getmID());
					lStmt.setInt(3, UserRightType.ROLE_CREATOR.mValue);
					lStmt.executeUpdate();
				}
			}
		}
		finally
		{
			if(lStmt != null)
				try { lStmt.close(); } catch(SQLException dummy) { }
		}

		pG2DBConn.commit();
		LUIMain.getJobCache().updateJobSummary(mJob, DummyConnection.GET_INTERNAL_CONNECTION);
	}
	
	protected abstract void recreateTrackerJobRef(boolean pForTestJob, Connection pG2DBConn) throws InternalServerException;
	/**
	 * Maps an archived profile ID through the mapping table query, whose only parameter is the old
	 * ID. A null statement or no matching row returns the old ID unchanged; otherwise the first
	 * column of the first row is returned.
	 */
	protected String getNewProfileID(String pOldProfileID, PreparedStatement pRecipientIDStmt) throws SQLException
	{
		if(pRecipientIDStmt == null) return pOldProfileID;
		pRecipientIDStmt.setString(1, pOldProfileID);
		ResultSet lResultSet = pRecipientIDStmt.executeQuery();
		if(lResultSet.next())
			return lResultSet.getString(1);
		return pOldProfileID;
	}
	/**
	 * Inserts one delivery stats row per archived recipient. The entry starts with a header line,
	 * the on-demand container and list index (shared by every row), then records whose field count
	 * depends on archive version and on-demand state. A null transaction or one without a profile
	 * table leaves profile IDs unmapped and PROF_TAB_INDEX NULL.
	 */
	protected void recreateDeliveryStats(@Nullable ProfilesTransaction pTrans, Connection pG2DBConn) throws IOException, SQLException, InternalServerException
	{
		ZipEntry lEntry = getDeliveryStatsEntry();

		if(lEntry == null)
			return; // no delivery stats to read
			
		String lCurrentLine = null;
		final String lProfileMappingTableName = pTrans == null ? null : pTrans.getProfileMappingTableName();
		
		try
		{
			try (	PreparedStatement lInsertStmt = pG2DBConn.prepareStatement(JobDeliveryStatsTable.get().getTableDefinition().getInsertSQL());
					PreparedStatement lRecipientIDStmt = (lProfileMappingTableName == null) ? null :
														pG2DBConn.prepareStatement("select " + NEW_PR_ID + " from " + lProfileMappingTableName + " where " + OLD_PR_ID + "=?");
					BufferedReader lReader = new BufferedReader(new InputStreamReader(mZipFile.getInputStream(lEntry), "ISO8859_1")))
			{
				boolean lIsOnDemand;
				final BatchHandler lBatchHandler = new BatchHandler(pG2DBConn);
				lBatchHandler.setupForNewBatch(lInsertStmt, 100, 1000);
				final String lJobID = mJob.getmID();
				final long lDefaultSendTime = mJob.getmSendDate().getTime();
				final SystemDatabasePlugin lMainDBPlugin = LUIMain.getMainDBPlugin(); 
				final int lJobSendTimeColumnExpected;
				// The send time column is present when there is no archive info or the job is on
				// demand; otherwise every row gets the job's send date.
				if(mArchivedJobInfo == null)
					// recreation that was not part of import archive
					lJobSendTimeColumnExpected = 1;
				else
				{
					lIsOnDemand = mJob.getmRecipients().getmOnDemandDeliverySettings() != null;
					lJobSendTimeColumnExpected = lIsOnDemand ? 1 : 0;
				}
				// A missing header line makes parseInt(null) fail, reported with lCurrentLine
				// still null.
				lReader.readLine(); // skip header line
				final int lOnDemandContainer = Integer.parseInt(lReader.readLine());
				final int lOnDemandListIndex = Integer.parseInt(lReader.readLine());
				while((lCurrentLine = lReader.readLine()) != null)
				{
					// Record order: subscriber seq no, recipient ID, subscriber index, then e-mail
					// and bounced flag (version 6 on), content variant ref (version 51 on), send
					// time (when expected).
					final long lSubscriberSeqNo = Long.parseLong(lCurrentLine);
					String lRecipientID = lReader.readLine();
					lRecipientID = this.getNewProfileID(lRecipientID, lRecipientIDStmt);
					final int lSubscriberIndex = Integer.parseInt(lReader.readLine());
					final String lUEmail = mArchivedJobInfo != null && mArchivedJobInfo.mArchiveVersion < 6 ? null : lReader.readLine();
					final String lUEmail2;
					// The text "null" written by the archiver stands for no e-mail and becomes SQL
					// NULL.
					if("null".equals(lUEmail)) lUEmail2 = null; else lUEmail2 = lUEmail;
					// Boolean.parseBoolean yields false for anything but "true" in any case, a
					// null line included.
					final boolean lBounced = mArchivedJobInfo != null && mArchivedJobInfo.mArchiveVersion < 6 ? false : Boolean.parseBoolean(lReader.readLine());
					final int lContentVariantRef = mArchivedJobInfo == null || mArchivedJobInfo.mArchiveVersion >= 51 ? Integer.parseInt(lReader.readLine()) : 0;
					final long lSendTime = lJobSendTimeColumnExpected == 0 ? lDefaultSendTime : Long.parseLong(lReader.readLine());

					lInsertStmt.setString(JobDeliveryStatsTable.Col.JOB_ID.getJDBCIndex(), lJobID);
					lInsertStmt.setInt(JobDeliveryStatsTable.Col.CONTENT_VARIANT_REF.getJDBCIndex(), lContentVariantRef);
					lInsertStmt.setInt(JobDeliveryStatsTable.Col.CONTAINER_SEQ_NO.getJDBCIndex(), lOnDemandContainer);
					lInsertStmt.setInt(JobDeliveryStatsTable.Col.LIST_SEQ_NO.getJDBCIndex(), lOnDemandListIndex);
					lInsertStmt.setLong(JobDeliveryStatsTable.Col.SUBSCRIBER_SEQ_NO.getJDBCIndex(), lSubscriberSeqNo);
					lInsertStmt.setString(JobDeliveryStatsTable.Col.LUI_PR_ID.getJDBCIndex(), lRecipientID);
					lInsertStmt.setInt(JobDeliveryStatsTable.Col.SUBSCRIBER_INDEX.getJDBCIndex(), lSubscriberIndex);
					lInsertStmt.setLong(JobDeliveryStatsTable.Col.SEND_TIME.getJDBCIndex(), lSendTime);
					if(lUEmail2 == null)
						lInsertStmt.setNull(JobDeliveryStatsTable.Col.UEMAIL.getJDBCIndex(), lMainDBPlugin.getTypeForSetNull(JDBCPluginDataType.STRING));
					else
						lInsertStmt.setString(JobDeliveryStatsTable.Col.UEMAIL.getJDBCIndex(), lUEmail2);
					lInsertStmt.setBoolean(JobDeliveryStatsTable.Col.BOUNCED.getJDBCIndex(), lBounced);
					// The transaction's index is read per row but gives the same value for the
					// whole entry.
					final Integer lProfileTableIndex = pTrans == null ? null : pTrans.getProfileTableIndex();
					if(lProfileTableIndex == null) // no profiles table to link to
						lInsertStmt.setNull(JobDeliveryStatsTable.Col.PROF_TAB_INDEX.getJDBCIndex(), lMainDBPlugin.getTypeForSetNull(JDBCPluginDataType.INT));
					else
						lInsertStmt.setInt(JobDeliveryStatsTable.Col.PROF_TAB_INDEX.getJDBCIndex(), lProfileTableIndex);

					lBatchHandler.processRow();
				}
				lBatchHandler.completeLeftoverBatch();
			}
		}
		catch (NumberFormatException pe)
		{
			// Number errors become IOException, which recreate wraps in InternalServerException.
			throw new IOException("Unable to parse number from line : '" + lCurrentLine + "'", pe);
		}
	}

	protected abstract void recreateSourceFollowUpEntries(Connection pG2DBConn) throws InternalServerException;

	/**
	 * Restores the job-to-application mapping from a Java object stream. The first int picks the
	 * layout: -1 then a count and serialized applications, 0 or more the first legacy ref,
	 * anything else or no int at all inserts nothing. Rows are committed only when the stream ends
	 * cleanly at a record boundary.
	 */
	private void recreateSocialMediaApplications(Connection pG2DBConn) throws InternalServerException
	{
		try
		{
			ZipEntry lEntry = getSocialMediaApplicationsInfoEntry();
			if(lEntry == null) return; // no social media applications archived
			try(ObjectInputStream lStream = new ObjectInputStream(mZipFile.getInputStream(lEntry));
					PreparedStatement lInsertASMMapStmt = pG2DBConn.prepareStatement("insert into " +
							JobSocialMediaApplicationsMapTable.name() + " (job_id, media_application_ref) values (?,?)")
					)
			{
				int lArchiveVersion = -2;
				try { lArchiveVersion = lStream.readInt(); } catch(EOFException dummy) { }
				if(lArchiveVersion >= -1)
				{
					// -1 is followed by a count of serialized applications, otherwise the first value is already a legacy ref
					int lCountOrRef = lArchiveVersion == -1 ? lStream.readInt() : 0;
					while(true)
					{
						final Integer lApplicationRef;
						if(lCountOrRef > 0)
							try
							{
								// Each new-style record is one serialized application, whose new
								// ref comes from the subclass.
								SocialSharingBase lApplication = (SocialSharingBase)lStream.readObject();
								lApplicationRef = determineRefForApp(lApplication);
							}
							catch(final EOFException pEOF)
							{
								pG2DBConn.commit();
								break;
							}
						else
						{
							final int lApplicationOldRef;
							// Legacy layout: each record is an int ref followed by four objects
							// (type, owner name, owner bits URL, custom icon); the first ref was
							// already read as the version value.
							if(lArchiveVersion != -1)
							{
								lApplicationOldRef = lArchiveVersion;
								lArchiveVersion = -1; // following refs are read from the stream
							}
							else
								try
								{
									lApplicationOldRef = lStream.readInt();
								}
								catch(final EOFException pEOF)
								{
									pG2DBConn.commit();
									break;
								}
							// An end of stream inside these four objects is not caught here and
							// fails the whole step.
							lApplicationRef = determineRefForAppOldStyleV0(lApplicationOldRef, (SocialMediaApplicationType)lStream.readObject(),
									(String)lStream.readObject(), (String)lStream.readObject(), (SocialSharingIcon)lStream.readObject());
						}
						lInsertASMMapStmt.setString(1, mJob.getmID());
						lInsertASMMapStmt.setInt(2, lApplicationRef);
						// One row per record, executed at once without batching.
						lInsertASMMapStmt.executeUpdate();
					}
				}
			}
		}
		catch(IOException | SQLException | ClassNotFoundException | ZXObjectStoreException | ZXRemoteException pe)
		{
			throw new InternalServerException("Unable to recreate social media application ref mapping for job", pe);
		}
	}
	protected abstract Integer determineRefForAppOldStyleV0(int pDefaultVersionRef, SocialMediaApplicationType pLegacyType,
			String pLegacyOwnerName, String pLegacyOwnerBitsURL, SocialSharingIcon pLegacyCustomIcon) throws InternalServerException, ZXRemoteException, ZXObjectStoreException;
	protected abstract Integer determineRefForApp(SocialSharingBase pApplication) throws InternalServerException, ZXRemoteException, ZXObjectStoreException;


	/**
	 * Maps each archived URL to a ref in the URL table, creating and registering new refs for
	 * unknown URLs, and links every URL to the job's tracker ref. Holding the URL table lock keeps
	 * the lookup and the insert of one URL together against other code locking that object.
	 */
	protected void recreateURLs(Connection pG2DBConn) throws IOException, SQLException, ZXObjectStoreException, ZXRemoteException, InternalServerException
	{
		PreparedStatement lStatement = null;
		BufferedReader lReader = null;
		try
		{
			synchronized(URLTable.get())
			{
				// The entry is read straight away, so this step expects the URL entry to be
				// present.
				ZipEntry lEntry = getUrlInfoEntry();
				// hash table oldURLRef -> newURLRef
				Hashtable<Integer, Integer> lTmpTable = new Hashtable<Integer, Integer>();
				lReader = new BufferedReader(new InputStreamReader(mZipFile.getInputStream(lEntry), "ISO8859_1"));
				while(true)
				{
					final String lContentVariantRef;
					final String lOldURLRef;
					final String lRawURL;
					final String lURLAlias;
					// Versions 8 and below: three lines per URL (old ref, URL, alias) and content
					// variant 0; newer: four lines, content variant first. A null first line of a
					// record ends the loop.
					if(this.mArchivedJobInfo != null && mArchivedJobInfo.mArchiveVersion <= 8)
					{
						lContentVariantRef = "0";
						lOldURLRef = lReader.readLine();
						if(lOldURLRef == null)
							break;
						lRawURL = lReader.readLine();
						lURLAlias = lReader.readLine();
					}
					else // current archive version
					{
						lContentVariantRef = lReader.readLine();
						if(lContentVariantRef == null)
							break;
						lOldURLRef = lReader.readLine();
						lRawURL = lReader.readLine();
						lURLAlias = lReader.readLine();
					}
					if(lRawURL == null || lURLAlias == null)
						throw new IOException("ZipEntry urlinfo.dat" + mVariantJobIDSuffix + " corrupted: " + lRawURL + "/" + lURLAlias);
					// Aliases are archived in parentheses: "()" becomes the empty string and
					// "(home)" becomes "home".
					final String lURLAlias2 = "()".equals(lURLAlias) ? "" : lURLAlias.substring(1, lURLAlias.length() - 1);
					final int lNewURLRef;
					
					{
						// An empty alias also matches rows whose alias is NULL.
						if(!lURLAlias2.isEmpty())
							lStatement = pG2DBConn.prepareStatement("select ref from " + URLTable.name() + " where url=? and url_alias=?");
						else
							lStatement = pG2DBConn.prepareStatement("select ref from " + URLTable.name() + " where url=? and (url_alias=? or url_alias is null)");
						lStatement.setString(1, lRawURL);
						lStatement.setString(2, lURLAlias2);
						ResultSet lResultSet = lStatement.executeQuery();
						// No matching row means the URL is unknown here: the subclass provides a
						// new ref, which is registered with the tracker and inserted.
						boolean lNewURLTrackerRecreationRequired = !lResultSet.next();
						if(lNewURLTrackerRecreationRequired)
							// URL not known yet -> new ref, registered in tracker below
							lNewURLRef = this.getNewURLRefForOldURLRef(Integer.parseInt(lOldURLRef));
						else
							lNewURLRef = lResultSet.getInt(1);
						lStatement.close();
						// A repeated old ref replaces the earlier pair in the table.
						lTmpTable.put(Integer.valueOf(lOldURLRef), Integer.valueOf(lNewURLRef));
						if(lNewURLTrackerRecreationRequired)
						{
							try
							{
								LUIMain.getTrackerWrapper().registerURL(lNewURLRef, lRawURL);
							}
							catch(ZXTableException e)
							{
								// Tracker errors are rethrown as store errors so recreate wraps
								// them like other store failures.
								throw new ZXObjectStoreException(e);
							}
							lStatement = pG2DBConn.prepareStatement("insert into " + URLTable.name() + " (ref, url, url_alias) values (?,?,?)");
							lStatement.setInt(1, lNewURLRef);
							lStatement.setString(2, lRawURL);
							lStatement.setString(3, lURLAlias2);
							lStatement.executeUpdate();
							lStatement.close();
						}
					}
					// One mapping row per record, even when the URL already existed, keyed by the
					// main tracker job ref.
					lStatement = pG2DBConn.prepareStatement("insert into " + JobURLMapTable.name() + " (job_ref, content_variant_ref, url_ref) values (?,?,?)");
					lStatement.setInt(1, this.mJob.getmTrackerJobRef());
					lStatement.setInt(2, Integer.parseInt(lContentVariantRef));
					lStatement.setInt(3, lNewURLRef);
					lStatement.executeUpdate();
					lStatement.close();
				}
				// Pairs are reported to the subclass only after the rows are committed; Hashtable
				// key order is unspecified.
				pG2DBConn.commit();
				for(Integer lOldURLRef : lTmpTable.keySet())
					mapURLRef(lOldURLRef, lTmpTable.get(lOldURLRef));
			}
		}
		finally
		{
			// Closes whatever statement and reader were last opened when the loop ends or fails.
			if(lStatement != null)
				try { lStatement.close(); } catch(SQLException pe) { }
			if(lReader != null)
				try { lReader.close(); } catch(IOException pe) { }
		}
	}

	/**
	 * Picks the event reader by archive version: no info or version 4 and later uses the current
	 * record layout, older archives the sectioned version 3 layout.
	 */
	protected void recreateEvents(@Nullable String pProfileMappingTableName, Connection pG2DBConn) throws IOException, SQLException, InternalServerException
	{
		final EventsRecreatorBase lCreator;
		if(mArchivedJobInfo == null || mArchivedJobInfo.mArchiveVersion >= 4)
			// this defaults to newest version
			lCreator = new ArchiveCurrentVersionEventsRecreator(pG2DBConn);
		else
			lCreator = new ArchiveVersion3EventsRecreator(pG2DBConn);

		lCreator.recreateEvents(pProfileMappingTableName, pG2DBConn);
	}
	
	//
	// ABSTRACT METHODS
	//
 
	protected abstract Integer getSocialMediaApplicationRef(int pDefaultVersionLegacyRef, boolean pSkipInsert) throws InternalServerException;
	protected abstract void mapURLRef(int pOldURLRef, int pNewURLRef);
	protected abstract int getNewURLRefForOldURLRef(int pOldID) throws InternalServerException, ZXRemoteException, ZXObjectStoreException;
	protected abstract Integer getMappedURLRefForOldURLRef(int pOldID) throws InternalServerException;
	
	
	//
	// HELPER CLASSES
	//

	private abstract class EventsRecreatorBase
	{
		/**
		 * Main tracker job ref, taken at construction; every event row and event_count update uses
		 * it.
		 */
		protected int mJobRef;
		protected int mTestJobRef;
		private final SystemDatabasePlugin mDBPlugin;
		private final boolean mIsBatchInsertSupported;
		private PreparedStatement mInsertStmt;
		private PreparedStatement mUpdateEventsCountStmt;
		protected PreparedStatement mRecipientIDStmt;
		/**
		 * Events added since the last batch execute; reset at 100.
		 */
		private int mBatchCount;
		/**
		 * Events since the last commit; reset at 1000.
		 */
		private int mCommitCount;
		
		protected abstract DataInputStream getInputStream(ZipEntry pEntry) throws IOException;
		protected abstract void processEvents(DataInputStream pStream, Connection pG2DBConn) throws IOException, SQLException, InternalServerException;
		
		private EventsRecreatorBase(Connection pConn)
		{
			this.mJobRef = JobDataRecreator.this.mJob.getmTrackerJobRef();
			this.mTestJobRef = JobDataRecreator.this.mJob.getmTestSendInfo().getmTrackerJobRef();
			mDBPlugin = LUIMain.getMainDBPlugin();
			// Batch support is asked once per reader, not per event.
			mIsBatchInsertSupported = mDBPlugin.isBatchInsertSupported(pConn);
		}
		
		/**
		 * Holds the tracking event insert mutex for the whole pass, so no other code taking that
		 * mutex inserts events meanwhile. Resources close in reverse order, so the mutex is
		 * released last; the statement fields are cleared even on failure.
		 */
		public void recreateEvents(@Nullable String pProfileMappingTableName, Connection pG2DBConn) throws IOException, SQLException, InternalServerException
		{
			final ZipEntry lEntry = JobDataRecreator.this.getEventsInfoEntry();
			
			try(SemaphoreWrapper lQ = new SemaphoreWrapper(TrackingEventManager.INSERT_MUTEX);
					DataInputStream lStream = getInputStream(lEntry);
					PreparedStatement lInsertStmt = pG2DBConn.prepareStatement(EventsTable.get().getTableDefinition().getInsertSQL());
					PreparedStatement lUpdateEventsCountStmt = pG2DBConn.prepareStatement("update " + JobsTable.name() + " set event_count = event_count + 1 where ref = ?");
					PreparedStatement lRecipientIDStmt = (pProfileMappingTableName == null) ? null : 
															pG2DBConn.prepareStatement("select " + NEW_PR_ID + " from " + pProfileMappingTableName + " where " + OLD_PR_ID + "=?")
					)
			{
				mInsertStmt = lInsertStmt;
				mUpdateEventsCountStmt = lUpdateEventsCountStmt;
				mRecipientIDStmt = lRecipientIDStmt;
				processEvents(lStream, pG2DBConn);
			}
			catch(InterruptedException pe)
			{
				throw new InternalServerException("Interrupted while waiting for event insert mutex", pe);
			}
			finally
			{
				mInsertStmt = null;
				mUpdateEventsCountStmt = null;
				mRecipientIDStmt = null;
			}
		}
		
		/**
		 * Fills one event row and adds one to the job's event_count. With batching, both
		 * statements run every 100 events; a commit follows every 1000 events. Example: on event
		 * 1000 the tenth batch runs first, so the commit leaves nothing pending.
		 */
		protected void insertEvent(int pJobRef, int pContentVariantRef, long pEventTime, EventType pCode, String pRecipientIDValue, int pURLRef, Byte pBodyType,
															EventDeviceType pDeviceType, String pClientAddress, int pForwardLevel, String pProfileId, Connection pG2DBConn) throws SQLException
		{
			mInsertStmt.setInt(EventsTable.Col.JOB_REF.getJDBCIndex(), pJobRef);
			mInsertStmt.setInt(EventsTable.Col.CONTENT_VARIANT_REF.getJDBCIndex(), pContentVariantRef);
			// RANDOM_ID is a random value from 0 to Integer.MAX_VALUE.
			mInsertStmt.setInt(EventsTable.Col.RANDOM_ID.getJDBCIndex(), (int)Math.round(Math.random() * Integer.MAX_VALUE));
			
			mInsertStmt.setInt(EventsTable.Col.URL_REF.getJDBCIndex(), pURLRef);
			mInsertStmt.setString(EventsTable.Col.RECIPIENT_ID.getJDBCIndex(), pRecipientIDValue);
			if(pBodyType != null)
				mInsertStmt.setByte(EventsTable.Col.BODY_TYPE.getJDBCIndex(), pBodyType.byteValue());
			else
				mInsertStmt.setNull(EventsTable.Col.BODY_TYPE.getJDBCIndex(), mDBPlugin.getTypeForSetNull(JDBCPluginDataType.POSITIVE_BYTE));
			mInsertStmt.setLong(EventsTable.Col.EVENT_TIME.getJDBCIndex(), pEventTime);
			mInsertStmt.setString(EventsTable.Col.CLIENT_ADDRESS.getJDBCIndex(), pClientAddress);
			mInsertStmt.setByte(EventsTable.Col.EVENT_TYPE.getJDBCIndex(), pCode.mCode);
			// forward level only when positive, null otherwise
			if(pForwardLevel > 0)
				mInsertStmt.setInt(EventsTable.Col.FORWARD_LEVEL.getJDBCIndex(), pForwardLevel);
			else
				mInsertStmt.setNull(EventsTable.Col.FORWARD_LEVEL.getJDBCIndex(), mDBPlugin.getTypeForSetNull(JDBCPluginDataType.INT));
			mInsertStmt.setString(EventsTable.Col.PROFILE_ID.getJDBCIndex(), pProfileId);
			mInsertStmt.setByte(EventsTable.Col.DEVICE_TYPE.getJDBCIndex(), pDeviceType.mByteCode);

			mUpdateEventsCountStmt.setInt(1, mJobRef);
			
			if(mIsBatchInsertSupported)
			{
				mInsertStmt.addBatch();
				mUpdateEventsCountStmt.addBatch();
	
				if(++mBatchCount >= 100)
				{
					mInsertStmt.executeBatch();
					mInsertStmt.clearBatch();
					mUpdateEventsCountStmt.executeBatch();
					mUpdateEventsCountStmt.clearBatch();
					mBatchCount = 0;
				}
			}
			else
			{
				mInsertStmt.execute();
				mUpdateEventsCountStmt.execute();
			}
			if(++mCommitCount >= 1000)
			{
				mCommitCount = 0;
			    pG2DBConn.commit();
			}
		}
		
		/**
		 * Runs the remaining partial batches and always commits, even when nothing is pending.
		 */
		protected void completeBatch(Connection pG2DBConn) throws SQLException
		{
			if(mIsBatchInsertSupported && mBatchCount > 0)
			{
				mInsertStmt.executeBatch();
				mUpdateEventsCountStmt.executeBatch();
			}
			pG2DBConn.commit();
		}
	}
	
	/**
	 * Reads the marker-based event stream of archive version 4 and later, or of a recreation
	 * without archive info.
	 */
	private class ArchiveCurrentVersionEventsRecreator extends EventsRecreatorBase
	{

		private ArchiveCurrentVersionEventsRecreator(Connection pConn)
		{
			super(pConn);
		}

		@Override
		protected DataInputStream getInputStream(ZipEntry pEntry) throws IOException
		{
			return new DataInputStream(mZipFile.getInputStream(pEntry));
		}

		@Override
		protected void processEvents(final DataInputStream pStream, Connection pG2DBConn) throws IOException, SQLException, InternalServerException
		{
			// Record layout: marker, event code, time, recipient ID, forward level, client
			// address, then fields by version. The loop ends only at the END_OF_DATA marker; an
			// early end of stream fails with EOFException.
			while(true)
			{
				// extract the marker
				MailJobArchiver.ArchiveStreamDataMarker lMarker =
						MailJobArchiver.ArchiveStreamDataMarker.fromByteCode(pStream.readByte());
				if(lMarker == MailJobArchiver.ArchiveStreamDataMarker.END_OF_DATA)
					break;
				final byte lCodeByte = pStream.readByte();
				EventType lCode = EventType.fromCode(lCodeByte);
				if(lCode == null)
					throw new InternalServerException("Unknown event type code in archived data : " + lCodeByte);
				long lTime = pStream.readLong();
				String lRecipientID = pStream.readUTF();
				int lForwardLevel = pStream.readInt();
				String lClientAddress = pStream.readUTF();
				// Events without a ref field keep the e-mail application ref.
				Integer lURLRef = Integer.valueOf(SocialMediaApplicationType.EMAIL.mRef);
				Integer lActionRef = null;
				Byte lRecClickBodyType = null;
				// Version 5 on: every non-action event has a ref, click and social share events
				// also a body type; before that only clicks carry them.
				if(mArchivedJobInfo == null || mArchivedJobInfo.mArchiveVersion >= 5)
				{
					if(lCode != EventType.ACTION)
					{
						lURLRef = Integer.valueOf(pStream.readInt());
						if(lCode == EventType.CLICK || lCode == EventType.SOCIAL_SHARE)
							lRecClickBodyType = Byte.valueOf(pStream.readByte());
					}
					else
					{
						lActionRef = Integer.valueOf(pStream.readInt());
					}
				}
				else // archive storage version <= 4
				{
					if(lCode == EventType.CLICK)
					{
						lURLRef = Integer.valueOf(pStream.readInt());
						lRecClickBodyType = Byte.valueOf(pStream.readByte());
					}
					else if(lCode == EventType.ACTION)
					{
						lActionRef = Integer.valueOf(pStream.readInt());
					}
				}
				// device type, only in archive version 8 and later
				EventDeviceType lDeviceType = EventDeviceType.OTHER;
				if(mArchivedJobInfo == null || mArchivedJobInfo.mArchiveVersion >= 8)
					lDeviceType = EventDeviceType.fromCode(pStream.readByte());
				// content variant ref, only in archive version 51 and later, 0 => original
				int lContentVariantRef = 0;
				if(mArchivedJobInfo == null || mArchivedJobInfo.mArchiveVersion >= 51)
					lContentVariantRef = pStream.readInt();
				final String lRecipientID2;
				String lProfileId = null;
				// "DEF" and publish recipient IDs are kept as they are and also used as profile
				// ID.
				if("DEF".equals(lRecipientID) || SocialMediaSharingApplicationSettings.isPublishRecipientID(lRecipientID))
				{
					lRecipientID2 = lRecipientID;
				}
				else
				{
					// Only the part after the separator is mapped: "X<sep>old" becomes "X<sep>new"
					// with profile ID "new"; an ID without separator is mapped whole.
					int lShardSepPos = lRecipientID.indexOf(ZRecipientID.PROFILE_ID_SEPARATOR);
					if(lShardSepPos > -1)
					{
						lProfileId = JobDataRecreator.this.getNewProfileID(lRecipientID.substring(lShardSepPos + 1), mRecipientIDStmt);
						lRecipientID2 = lRecipientID.substring(0, lShardSepPos + 1) + lProfileId;
					}
					else
					{
						lRecipientID2 = JobDataRecreator.this.getNewProfileID(lRecipientID, mRecipientIDStmt);
					}
				}
				final int lRealURLRef;
				if(lProfileId == null) // set null handling
					lProfileId = lRecipientID2;
				// Click events whose URL ref has no mapping are dropped.
				if(lCode == EventType.CLICK)
				{
					Integer lExistingURLRef = JobDataRecreator.this.getMappedURLRefForOldURLRef(lURLRef);
					if(lExistingURLRef == null)
						// skip events for URLs without mapping
						continue;
					lRealURLRef = lExistingURLRef.intValue();
				}
				// map media application ref, skip events without mapping
				else if
				(	lCode == EventType.SOCIAL_SHARE
						|| lCode == EventType.SOCIAL_SUBSCRIBE
						|| lCode == EventType.OPEN_UP
						|| lCode == EventType.EMAIL_FORWARD
						|| lCode == EventType.UNSUBSCRIBE)
				{
					// The e-mail ref is kept; other refs are mapped without inserting new
					// applications, and events without a mapping are dropped.
					if(lURLRef.intValue() == SocialMediaApplicationType.EMAIL.mRef)
						lRealURLRef = lURLRef.intValue();
					else
					{
						final Integer lApplicationRef = JobDataRecreator.this.getSocialMediaApplicationRef(lURLRef.intValue(), false);
						if(lApplicationRef == null)
							continue;
						lRealURLRef = lApplicationRef.intValue();
					}
				}
				else // action ref
				{
					// The assertion only runs when enabled; every other event type stores its
					// action ref in the URL ref column.
					assert lActionRef != null;
					lRealURLRef = lActionRef.intValue();
				}
				this.insertEvent(this.mJobRef, lContentVariantRef, lTime, lCode, lRecipientID2, lRealURLRef, lRecClickBodyType, lDeviceType, lClientAddress, lForwardLevel, lProfileId, pG2DBConn);
			}
			completeBatch(pG2DBConn);
		}
	}
	
	/**
	 * Reads the sectioned stream of archive versions below 4, where each section holds one event
	 * type and a byte size instead of markers.
	 */
	private class ArchiveVersion3EventsRecreator extends EventsRecreatorBase
	{
		/**
		 * Set by getInputStream, which recreateEvents calls before processEvents; it gives the
		 * bytes read so far to find section ends.
		 */
		private ByteCountingInputStream mCountIn;
		
		private ArchiveVersion3EventsRecreator(Connection pConn)
		{
			super(pConn);
		}

		@Override
		protected DataInputStream getInputStream(ZipEntry pEntry) throws IOException
		{
			mCountIn = new ByteCountingInputStream(JobDataRecreator.this.mZipFile.getInputStream(pEntry));
			return new DataInputStream(mCountIn);
		}

		@Override
		protected void processEvents(DataInputStream pStream, Connection pG2DBConn) throws IOException, SQLException, InternalServerException
		{
			pStream.readInt(); // leading value, not needed
			// extract and insert the events
			for(EventType lEventType : EventType.values())
			{
				if((lEventType != EventType.OPEN_UP) && (lEventType != EventType.CLICK) &&
						((lEventType != EventType.ACTION) || ((mArchivedJobInfo != null) && (mArchivedJobInfo.mArchiveVersion < 3))))
					continue;
				final int lRecType = pStream.readInt();
				final long lRecSize = pStream.readLong();
				// Only sections of type 5 hold records; for other types nothing past the header is
				// read.
				if(lRecType != 5)
					continue;
				pStream.readInt(); // unused value
				final long lStartRead = mCountIn.getmByteCount();
				// The size includes the 4-byte value read just before the start mark: a size of
				// 104 leaves 100 bytes of records.
				final long lBytesToRead = lRecSize - 4L;
				// entries: time, context index, type specific values, recipient id, ip address
				while((mCountIn.getmByteCount() - lStartRead < lBytesToRead))
				{
					final long lTime = pStream.readLong();
					pStream.readInt(); // context index, not needed
					ZRecipientID lUserInfo;
					final String lRealRecipientID;
					Integer lDeliveryRef = Integer.valueOf(SocialMediaApplicationType.EMAIL.mRef);
					Byte lRecClickBodyType = null;
					switch(lEventType)
					{
						// Record fields: entry index, raw recipient ID, IPv4 address as an int;
						// stored with the e-mail ref, content variant 0 and device OTHER.
						case OPEN_UP:
						{
							pStream.readInt(); // entry index, not needed
							lUserInfo = ZRecipientID.fromRawID(pStream.readUTF());
							int lIP = pStream.readInt();
							// "DEF" and publish IDs are kept; other IDs are mapped through the
							// profile table.
							if("DEF".equals(lUserInfo.mID) || SocialMediaSharingApplicationSettings.isPublishRecipientID(lUserInfo.mID))
								lRealRecipientID = lUserInfo.mID;
							else
								lRealRecipientID = JobDataRecreator.this.getNewProfileID(lUserInfo.mID, mRecipientIDStmt);
							this.insertEvent(this.mJobRef, 0 /* original content variant */, lTime, lEventType, lRealRecipientID, lDeliveryRef.intValue(),
									lRecClickBodyType, EventDeviceType.OTHER /* not in archive version 3 */,
									NetUtil.byteIPAddressToText(NetUtil.IPv4IntToBytes(lIP)), lUserInfo.mForwardLevel, lRealRecipientID, pG2DBConn);
							break;
						}
						// Record fields: URL ref, entry index, body type, raw recipient ID, IPv4
						// int; unmapped URLs drop the event.
						case CLICK:
						{
							int lEntryRef = pStream.readInt();
							pStream.readInt(); // entry index, not needed
							lRecClickBodyType = Byte.valueOf(pStream.readByte());
							lUserInfo = ZRecipientID.fromRawID(pStream.readUTF());
							int lIP = pStream.readInt();									
							Integer lExistingURLRef = JobDataRecreator.this.getMappedURLRefForOldURLRef(lEntryRef);
							if(lExistingURLRef == null)
								// skip events for URLs without mapping
								continue;
							if("DEF".equals(lUserInfo.mID) || SocialMediaSharingApplicationSettings.isPublishRecipientID(lUserInfo.mID))
								lRealRecipientID = lUserInfo.mID;
							else
								lRealRecipientID = JobDataRecreator.this.getNewProfileID(lUserInfo.mID, mRecipientIDStmt);
							this.insertEvent(this.mJobRef, 0 /* original content variant */, lTime, lEventType, lRealRecipientID, lExistingURLRef.intValue(),
									lRecClickBodyType, EventDeviceType.OTHER /* not in archive version 3 */,
									NetUtil.byteIPAddressToText(NetUtil.IPv4IntToBytes(lIP)), lUserInfo.mForwardLevel, lRealRecipientID, pG2DBConn);
							break;
						}
						// Record fields: action ref, entry index, raw recipient ID, IPv4 int; the
						// action ref goes into the URL ref column.
						case ACTION: // only in archive version 3 and later
						{
							int lActionRef = pStream.readInt();
							pStream.readInt(); // entry index, not needed
							lUserInfo = ZRecipientID.fromRawID(pStream.readUTF());
							int lIP = pStream.readInt();
							
							if("DEF".equals(lUserInfo.mID) || SocialMediaSharingApplicationSettings.isPublishRecipientID(lUserInfo.mID))
								lRealRecipientID = lUserInfo.mID;
							else
								lRealRecipientID = JobDataRecreator.this.getNewProfileID(lUserInfo.mID, mRecipientIDStmt);
							this.insertEvent(this.mJobRef, 0, lTime, lEventType, lRealRecipientID, lActionRef, lRecClickBodyType,
									EventDeviceType.OTHER /* not in archive version 3 */,
									NetUtil.byteIPAddressToText(NetUtil.IPv4IntToBytes(lIP)), lUserInfo.mForwardLevel, lRealRecipientID, pG2DBConn);
							break;
						}
						// The section filter above lets only the three handled types reach this
						// switch.
						default: throw new Error();
					}
				}
			}
			completeBatch(pG2DBConn);
		}
	}
	
	/**
	 * Gives the profile table state to events and delivery stats: all defaults mean no mapping
	 * table, no profile table index and a close that does nothing. close narrows AutoCloseable's
	 * throws clause to SQLException, which recreate's try statement catches.
	 */
	protected static interface ProfilesTransaction extends AutoCloseable
	{
		default @Nullable String getProfileMappingTableName() { return null; }
		default @Nullable Integer getProfileTableIndex() { return null; }
		@Override
		default void close() throws SQLException {}
	}

}
