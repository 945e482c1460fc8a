/*
 * Triggers delivery of one stored mail job and, once all checks pass, puts it on the send queue.
 * perform takes the global gatekeeper and the owner's multi-job lock, reloads the job from the
 * cache, gathers its source and follow-up jobs in active states and resolves any parent
 * ABSplitJob. triggerMailJobDelivery then write-locks each related job and finally the mail job.
 * Under those locks it applies an optional uploaded recipient file, checks schedule conflicts,
 * adjusts the send time and authorization, and queues the job. setDataFile must run before perform
 * for an upload to take effect.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.StrutsUtil;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.AuthorizeSendingAction;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.model.ExternalDataAccessException;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.SendQueue;
import com.mitevik.lui.model.TriggeredActionResult;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.recipients.model.it019.CSVListRecipients;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.upload.FormFile;

/**
 * Keeps only the job ID, not the job, so every method works on the job as it currently sits in the
 * JobCache.
 */
public class TriggerableMailJobDelivery 
extends TriggerableAction 
implements TriggerableAction.ActionWithAdditionalData {
	
	//
	// Static members.
	//
	
	private static final long serialVersionUID = -5493677566286460555L;
	
	
	//
	// Members.
	//

	private String				mJobID;
	
	/**
	 * Transient, so after serialization this is null and the next perform treats the trigger as
	 * having no uploaded file.
	 */
	private transient FormFile	mTriggeredRecipientFile;
	private transient String	mTriggeredRecipientFileEncoding;
	
	
	//
	// Constructor.
	//
	
	public TriggerableMailJobDelivery(MailJob	job)
	{
		// The owner goes to the superclass and is later read back as mOwner to pick the multi-job
		// lock.
		super(job.getmOwner());
		this.mJobID = job.getmID();
	}
	
	
	//
	// Getters and setters.
	//
	
	@Override
	public boolean isReTriggerableAfterPerform()
	{
		// Re-triggerable only while the job still exists and its repeat type is not NORMAL; a
		// cache failure is logged and counts as not re-triggerable.
		try
		{
			MailJob		job = LUIMain.getJobCache().getJob(this.mJobID);
			return (job != null && job.getmScheduleInfo().getmRepeatType() != DeliveryRepeatType.NORMAL);
		}
		catch (InternalServerException e)
		{
			e.logException(LUIMain.sLogger, "Could not get job from cache");
			return false;
		}
	}

	@Override
	public String getLogMessage()
	{
		return "Triggerable delivery of mail job with id '" + this.mJobID + "'";
	}


	/**
	 * @return false since the action needs no response to be performed
	 */
	@Override
	public boolean isResponseNeededToPerformAction()
	{
		return false;
	}
	
	
	//
	// Methods.
	//

	@Override
	public TriggeredActionResult perform(	HttpServletRequest				request,
											String							groupRef)
	throws InternalServerException, ActionException, ActionNotExecutableException
	{
		SendQueue		sendQueue = LUIMain.getSendQueue();
		JobCache		jobCache = LUIMain.getJobCache();
		
		// Locks are taken in a fixed order: gatekeeper, then the owner's multi-job lock, then the
		// ABSplitJob write lock, then each related job, then the mail job itself.
		try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter())
		{
			try(Sync.Lock jobLock = Sync.getLock(JobCache.MULTI_JOB_LOCK, this.mOwner))
			{
			
				// Check for existing, non-deleted mail job
				MailJob			mailJob = jobCache.getJob(this.mJobID);
				// A job that is no longer in the cache fails the trigger before anything is locked
				// or changed.
				if (mailJob == null)
				{
					return TriggeredActionResult.FAILED;
				}
				// These stay null when the job has no owner or no related jobs, and are passed on
				// as null in that case.
				Vector<MailJob>									jobs = null;
				Vector<com.mitevik.lui.model.v06.ScheduleInfo>	sourceSchedules = null;
				Vector<com.mitevik.lui.model.v06.ScheduleInfo>	followUpSchedules = null;
				User											user = mailJob.getmOwner();
				
				if (user != null)
				{
					try(Connection	connection = LUIMain.getMainDBConnection())
					{
						Collection<String>		sourceJobIDs = mailJob.getSourceJobIDs(user, connection),
												followUpJobIDs = mailJob.getFollowUpJobIDs(connection);
						
						// && binds tighter than ||, so this means (sources non-null and non-empty)
						// or follow-ups non-empty; for example, null sources with one follow-up ID
						// still enter the block.
						if (sourceJobIDs != null && !sourceJobIDs.isEmpty() || !followUpJobIDs.isEmpty())
						{
							/* Only source and follow-up jobs in state NEW, AUTHORIZED, BEING_PROCESSED or HANDLED_OK
							 * are locked and take part in the schedule conflict check */
							jobs = new Vector<MailJob>();
							sourceSchedules = new Vector<com.mitevik.lui.model.v06.ScheduleInfo>();
							followUpSchedules = new Vector<com.mitevik.lui.model.v06.ScheduleInfo>();
							
							if (sourceJobIDs != null)
							{
								for (String refID : sourceJobIDs)
								{
									// IDs no longer in the cache are skipped, not treated as
									// errors.
									MailJob		job = jobCache.getJob(refID);
									
									if (job == null)
									{
										continue;
									}
	
									StateType	state = job.getmState();
									// Jobs in any other state are neither locked nor included in
									// the conflict check.
									if (state == StateType.NEW || state == StateType.AUTHORIZED || state == StateType.BEING_PROCESSED || state == StateType.HANDLED_OK)
									{
										jobs.add(job);
										sourceSchedules.add(job.getmScheduleInfo());
									}
								}
							}
							
							for (String refID : followUpJobIDs)
							{
								MailJob			job = jobCache.getJob(refID);
								if (job == null)
								{
									continue;
								}
								
								StateType		state = job.getmState();
								if (state == StateType.NEW || state == StateType.AUTHORIZED || state == StateType.BEING_PROCESSED || state == StateType.HANDLED_OK)
								{
									jobs.add(job);
									followUpSchedules.add(job.getmScheduleInfo());
								}
							}
						}
						
					}
					catch (SQLException	e)
					{
						// A database failure while reading related job IDs aborts the whole
						// trigger; the connection is still closed by try-with-resources.
						throw new InternalServerException("Unable to trigger mail job delivery", e);
					}
				}
				
				ABSplitJob		abSplitJob = null;
				
				// A job inside an ABSplitJob may only be triggered if it is the split job's main
				// job or the split job delivers variants individually; a missing split job also
				// fails.
				String			abSplitJobID = ABSplitJob.getParentABSplitJobID(this.mJobID);
				if (abSplitJobID != null)
				{
					abSplitJob = LUIMain.getJobCache().getABSplitJob(abSplitJobID);
					if (abSplitJob == null || (abSplitJob.getmMainJob() != mailJob && !abSplitJob.ismIndividualVariantDelivery()))
					{
						return TriggeredActionResult.FAILED;
					}
				}
				
				// The split job's write lock is held across the entire delivery, so its main-job
				// and variant settings stay fixed while the trigger runs.
				try(Sync.Lock		abSplitJobLock = Sync.getWriteLock(abSplitJob))
				{
					return this.triggerMailJobDelivery(sendQueue, abSplitJob, mailJob, jobs, sourceSchedules, followUpSchedules, request.getSession());
				}
			}			
		}
	}

	/**
	 * Recursive: each call removes the first related job, write-locks it and calls itself again;
	 * with jobs [A, B] the order is lock A, lock B, lock the mail job, and the locks are released
	 * in reverse. The jobs vector is emptied as a side effect.
	 */
	private TriggeredActionResult triggerMailJobDelivery(	SendQueue												sendQueue,
															final ABSplitJob										abSplitJob,
															final MailJob											mailJob,
															final Vector<MailJob>									jobs,
															final Vector<com.mitevik.lui.model.v06.ScheduleInfo>		sourceSchedules,
															final Vector<com.mitevik.lui.model.v06.ScheduleInfo>		followUpSchedules,
															HttpSession												session)
	throws InternalServerException, ActionException, ActionNotExecutableException
	{
		// Lock all related jobs one after another before handling the mail job itself
		if (jobs != null && !jobs.isEmpty())
		{
			// remove(0) shrinks the list, which is what ends the recursion.
			try(Sync.Lock		jobLock = Sync.getWriteLock(jobs.remove(0)))
			{
				return this.triggerMailJobDelivery(sendQueue, abSplitJob, mailJob, jobs, sourceSchedules, followUpSchedules, session);
			}
		}

		try(Sync.Lock		jobLock = Sync.getWriteLock(mailJob))
		{
			
			// Check job status
			if (mailJob.getmState() == StateType.BEING_PROCESSED || mailJob.getmState() == StateType.SENDING_PAUSED)
			{
				// A job that is already running or paused is reported as WAS_RUNNING and left
				// untouched.
				return TriggeredActionResult.WAS_RUNNING;
			}
			// Only AUTHORIZED jobs, or HANDLED_OK jobs with EXTENDED repeat, may be triggered; for
			// example, HANDLED_OK with NORMAL repeat returns FAILED.
			if (mailJob.getmState() != StateType.AUTHORIZED && 
					(mailJob.getmState() != StateType.HANDLED_OK || mailJob.getmScheduleInfo().getmRepeatType() != DeliveryRepeatType.EXTENDED))
			{
				return TriggeredActionResult.FAILED;
			}
			
			// Delivery authorized!
			long			now = System.currentTimeMillis();
			// The bundle is used both for conflict error texts and for formatting the too-early
			// date.
			LUIResources	rb = LUIMain.getBundle(session);
	
			// Retrieve uploaded file and replace the file inside the recipient object for a CSV based mailing job
			if (mailJob.getmRecipients() instanceof CSVListRecipients)
			{
				CSVListRecipients	csvListRecipients = (CSVListRecipients)mailJob.getmRecipients();
				// An upload replaces recipients only when the CSV file is marked just-in-time;
				// otherwise the upload is ignored.
				if (this.mTriggeredRecipientFile != null)
				{
					if (csvListRecipients.getmCSVFile().ismJustInTime()) 
					{
						// With spreadsheet details present, the named sheet is extracted from the
						// upload and stored as UTF-8, whatever encoding the upload declared.
						ZSpreadsheetDocumentDetails		details = csvListRecipients.getmCSVFile().getmSpreadsheetDocumentDetails();
						String							uploadedFileName = this.mTriggeredRecipientFile.getFileName(); 
						
						if (details != null)
						{
							try
							{
								PersistentLargeObject		plo = details.mType.getReader().getSheetPLO(this.mTriggeredRecipientFile, details.mSheetName);
								
								csvListRecipients.createTriggeredCSVFile(plo, uploadedFileName, "UTF-8");
							}
							catch (ExternalDataAccessException e)
							{
								return TriggeredActionResult.FAILED;
							}
						}
						else
						{
							// For plain CSV, empty names and zero-byte uploads are rejected. The
							// name is lowercased so spreadsheet extensions match regardless of
							// case.
							if (uploadedFileName == null || uploadedFileName.isEmpty() || this.mTriggeredRecipientFile.getFileSize() == 0)
							{
								return TriggeredActionResult.FAILED;
							}

							if (SpreadsheetDocumentType.getByFileName(uploadedFileName.toLowerCase()) != null)
							{ // a spreadsheet file cannot be treated as CSV file
								return TriggeredActionResult.FAILED;
							}
	
							// The stream decodes the upload with the given encoding and handles a
							// UTF-8 BOM; the stored file keeps that encoding label.
							try(InputStream		inputStream = StrutsUtil.getInputStreamUTF8BOMAware(this.mTriggeredRecipientFile, this.mTriggeredRecipientFileEncoding))
							{
								csvListRecipients.createTriggeredCSVFile(
										new PersistentLargeObject(inputStream, false, CSVFile.class.getName()),
										uploadedFileName,
										this.mTriggeredRecipientFileEncoding
								);
							}
							catch (IOException | ZXObjectStoreException e)
							{
								return TriggeredActionResult.FAILED;
							}
						}
						
					}
				}
				else
				{
					// Without an upload, any triggered CSV file left from an earlier trigger is
					// removed.
					csvListRecipients.removeTriggeredCSVFile();
				}
			}

			// The schedule conflict check against source and follow-up jobs runs for all recipients.
			ActionErrors	errors = AuthorizeSendingAction.collectErrorsForConflictingSchedules(sourceSchedules, followUpSchedules, now, "newJobs/authorizeSending.err.triggered", PreferencesUser.getFromSession(session), rb);

			// Conflicts abort the trigger before the schedule or authorization changes, but after
			// any CSV replacement above.
			if (!errors.empty())
			{
				throw new ActionException("newJobs/authorizeSending.err.triggered", errors);
			}
	
			try
			{
				// Potentially update the sending date
				if (mailJob.getmScheduleInfo().getmRepeatType() == DeliveryRepeatType.EXTENDED)
				{
					// EXTENDED deliveries get their next send time prepared by the schedule info
					mailJob.getmScheduleInfo().prepareNextSendTimeForTriggeredExtendedDelivery(session, abSplitJob);

					// Auto-selection of the winning variant runs only for the ABSplitJob's main
					// job and only when an auto-select time is set.
					if (mailJob.getmAuthorizeSendData().mAutoSelectTime != null && abSplitJob != null && abSplitJob.isMainJobId(mailJob.getmID()))
					{
						TriggerableMailJobDelivery.doAutoSelect(mailJob, now);
					}
					
				}
				else
				{
					// Verify the trigger against the auto select time and re-authorize the delivery
					ZonedDateTime zonedNow = ZonedDateTime.now();
					// Checks the trigger time against the split job's auto-select time; a
					// too-early trigger ends in the catch block below.
					mailJob.getmScheduleInfo().verifyTriggerWithAutoSelectTime(session, abSplitJob, zonedNow);
					if (mailJob.getmAuthorizeSendData().mAutoSelectTime != null && abSplitJob != null && abSplitJob.isMainJobId(mailJob.getmID()))
					{
						TriggerableMailJobDelivery.doAutoSelect(mailJob, now);
					}
	
					// Reset sender
					Integer			authSendUserRef = mailJob.getmAuthorizeSendData().mSendAuthorizerUserRef;
					// Re-authorizes at the current time, keeping the previous authorizer when its
					// ref is valid; a null or -1 ref falls back to the owner's ref.
					if (authSendUserRef != null && authSendUserRef > -1)
					{
						mailJob.setmAuthorizeSendData(new ZAuthorizeSendData(now, authSendUserRef));
					}
					else
					{
						mailJob.setmAuthorizeSendData(new ZAuthorizeSendData(now, mailJob.getmOwner().getmRef()));
					}
				}
			}
			catch (com.mitevik.lui.model.v06.ScheduleInfo.TriggeredExtendedDeliveryTooEarlyException	e)
			{
				// The auto-select time is shown in the owner's time zone and date preferences so
				// the error states when triggering becomes possible; nothing is queued.
				PreferencesUser		prefs = PreferencesUser.getPreferences(mailJob.getmOwner());
				TimeZone			timeZone = TimeZoneUtil.getTimeZone(prefs);
				ZonedDateTime		zonedDateTime = CalendarUtil.createZonedDateTime(e.mAutoSelectTime, timeZone);
				
				String	 date = DateUtil.getDateStringDayOnly(zonedDateTime, prefs, rb, true, true);
				String	 time = DateUtil.getTimeString(zonedDateTime, prefs, rb);
				
				throw new ActionNotExecutableException(
						"abSplitJobs/summary.err.triggeringBeforeAutoSelectTime", 
						date + " " + time, 
						"triggering the mail job delivery failed because the winning variant job has not yet been selected");
			}
		}
			
		// Add to send queue
		sendQueue.addJob(mailJob, false);
		
		// The job is queued after its own lock is released, while the related-job, split-job and
		// outer locks are still held.
		return TriggeredActionResult.OK;
	}

	/**
	 * Turns any failure of auto-selection, including Errors and RuntimeExceptions, into a failed
	 * job plus an ActionNotExecutableException, so the caller never queues the job.
	 */
	private static void doAutoSelect(MailJob	mailJob, long now) throws ActionNotExecutableException
	{
		try
		{
			SendQueue.doAutoSelect(now, mailJob);

		}
		catch (Error
			 | RuntimeException
			 | ZXObjectStoreException
			 | InternalServerException e)
		{
			SendQueue.jobFailed(mailJob, false, e);
			
			throw new ActionNotExecutableException(
					"abSplitJobs/summary.err.triggeringMainJobAutoSelectFailed", 
					"triggering the mail job delivery failed because an error occurred while determining the winning variant job");
		}
	}
	
	/**
	 * This variant always throws, so callers must use the two-argument perform.
	 */
	@Override
	public TriggeredActionResult perform(	HttpServletRequest				request,
											HttpServletResponse				response,
											String							groupRef)
	throws InvalidActionStateException, ActionNotExecutableException
	{
		// This call is not supported
		throw new UnsupportedOperationException();
	}

	@Override
	public void setDataFile(FormFile file, String encoding)
	{
		// Stored until the next perform and never cleared there, so a later perform without a new
		// upload reuses this file.
		this.mTriggeredRecipientFile = file;
		this.mTriggeredRecipientFileEncoding = encoding;
	}
	

}
