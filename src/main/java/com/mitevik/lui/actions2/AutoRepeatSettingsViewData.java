/*
 * Backs the page that edits the auto-repeat schedule of the mail job stored in the HTTP session.
 * load reads the job's schedule under read locks, copies it into a fresh ScheduleInfoForm, derives
 * display flags and builds the time-zone and repeat-unit option lists. The page's getters and
 * setters then read and write that form, so load must run before any of them, and before save.
 * save rechecks the job under a write lock, validates the form, writes it back into the job, and
 * sets the delivery trigger token and authorize data. It then stores the job and, outside the
 * lock, removes the job from the send queue and may re-add it.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ABSplitJobAuthorizeSendingAction;
import com.mitevik.lui.action.ExternallyTriggeredAction;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.form.ScheduleInfoBaseForm;
import com.mitevik.lui.form.ScheduleInfoForm;
import com.mitevik.lui.model.it019.AutoRepeatIntervalUnitType;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TriggerableMailJobDelivery;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.it019.ZAuthorizeSendData;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.model.v06.RepeatedDeliveryDuplicateHandling;
import com.mitevik.lui.model.v06.ScheduleInfo;
import com.mitevik.lui.model.v06.ScheduleType;
import com.mitevik.lui.recipients.model.SendableRecipientsInfo;
import com.mitevik.lui.recipients.model.it019.HeaderUsageType;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListRecipients;
import com.mitevik.lui.recipients.model.it019.ListRecipients;
import com.mitevik.lui.recipients.model.it019.Recipients;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class AutoRepeatSettingsViewData
	extends Struts2ViewData
{
	/**
	 * Session key
	 */
	public static final String SESSION_KEY = AutoRepeatSettingsViewData.class.getSimpleName() + ".sessionKey";



	/**
	 * Underlying schedule info bean
	 */
	private ScheduleInfoForm mScheduleInfoForm;


	/**
	 * TZ list
	 */
	private Vector<HTMLSelectOption> mAvailableTimeZones;

	/**
	 * Date and time input fmt
	 */
	private String mDateInputFormat;
	private String mTimeInputFormat;


	/**
	 * Flags
	 */
	private boolean mTriggeredDeliveryAllowed;
	/**
	 * Like the duplicate handling field, this is copied out of the form in load, edited on its own
	 * by the page, and written back into the form only in save.
	 */
	private boolean mResolveDropInsDynamically;


	/**
	 * Field for working with the duplicate handling options
	 */
	private RepeatedDeliveryDuplicateHandling mRepeatedDeliveryDuplicateHandling;

	/**
	 * Repeat interval units
	 */
	private Vector<HTMLSelectOption> mAvailableRepeatIntervalUnits;



	/**
	 * Constructor. Nothing to do here.
	 */
	public AutoRepeatSettingsViewData(
		ResourceBundle bundle
		)
	{
		// The bundle becomes mBundle, which load uses to label the repeat interval units.
		super(bundle);
	}



	/**
	 * Load all necessary data from a job.
	 */
	public void load(
		@NotNull
		HttpSession session,
		@NotNull
		User user
		)
		throws InvalidUsageException, ActionException, InternalServerException
	{
		// The read lock on the job is held for the whole load, and the schedule's own read lock
		// nests inside it.
		MailJob job = LUIMain.getFromSessionSafely(session, MailJob.SESSION_KEY);
		try (Sync.Lock lock = Sync.getReadLock(job))
		{
			//	accessibility check
			if (!job.isEditAutoRepeatSettingsSupported())
			{
				// Thrown before any field is assigned, so a failed load leaves the previous values
				// in place.
				throw new ActionException(new ActionError("app.err.invalidActionState"));
			}

			LUIMain.verifyUserJobRight(user, job, UserRightType.AUTHORIZE);

			ScheduleInfo scheduleInfo = job.getmScheduleInfo();
			// The cast throws ClassCastException if the job holds recipients of another type.
			Recipients recipients = (Recipients)job.getmRecipients();

			try (Sync.Lock scheduleInfoLock = Sync.getReadLock(scheduleInfo))
			{
				// modelToBean copies the stored schedule into this new form, discarding any
				// earlier edits.
				mScheduleInfoForm = new ScheduleInfoForm(session);
				scheduleInfo.modelToBean(mScheduleInfoForm);

				//	init all the sub-fields
				boolean duplicateEliminationSupported = true;
				// Elimination is supported unless the list ignores its headers, the recipients are
				// not SendableRecipientsInfo, or they are a hosted list with a standard post
				// source. Example: hosted list recipients whose source is standard post end up
				// with false; the same list with another source stays true.
				if (recipients instanceof ListRecipients &&
					((ListRecipients)recipients).getmHeaders().getmHeaderUsageType() == HeaderUsageType.IGNORE)
				{
					//	list headers are ignored
					duplicateEliminationSupported = false;
				}
				else
				{
					if (recipients instanceof SendableRecipientsInfo)
					{
						if (recipients instanceof HostedRecipientListRecipients)
						{
							HostedRecipientListRecipients hostedRecipients = (HostedRecipientListRecipients)recipients;
							if (hostedRecipients.getSource().isStandardPost())
							{
								// hosted recipient list with a standard post source
								duplicateEliminationSupported = false;
							}
						}
					}
					else
					{
						duplicateEliminationSupported = false;
					}
				}
				mScheduleInfoForm.setDuplicateEliminationForExtendedDeliverySupported(duplicateEliminationSupported);

				// The recipients count as static when their source is not resolved just in time.
				mScheduleInfoForm.setStaticRecipientsSource(!recipients.getmSource().isJustInTime());

				// The content counts as static when no user drop-ins are present, as reported with
				// the argument true.
				mScheduleInfoForm.setStaticContent(!job.getmContent().isUserDropInsPresent(true));

				// These snapshots are the values the page edits; save pushes them back into the
				// form before writing it to the job.
				mResolveDropInsDynamically = mScheduleInfoForm.ismResolveDropInsDynamically();
				mRepeatedDeliveryDuplicateHandling = mScheduleInfoForm.getmRepeatedDeliveryDuplicateHandling();

				//	TZ list
				mAvailableTimeZones = TimeZoneUtil.getTimeZoneSelectionOptions(session, false);

				//	date/time format
				mDateInputFormat = LUIMain.getDateInputFormat(session, true);
				mTimeInputFormat = LUIMain.getTimeInputFormat(session, true);

				//	is triggered delivery allowed?
				mTriggeredDeliveryAllowed = user.isTriggeredDeliveryAllowed();


				//	repeat interval units
				AutoRepeatIntervalUnitType minAutoRepeatIntervalUnit = ScheduleInfoBaseForm.getMinIntervalUnit();
				// The current unit is read so it can stay selectable even when it is below the
				// minimum.
				AutoRepeatIntervalUnitType currentIntervalUnit = scheduleInfo.getmAutoRepeatIntervalUnit();

				mAvailableRepeatIntervalUnits = new Vector<>();
				// Enum compareTo compares declaration order. Example: if the minimum is the third
				// constant, the first two are skipped unless one of them is the current unit.
				for (AutoRepeatIntervalUnitType type: AutoRepeatIntervalUnitType.values())
				{
					//	skip units below the minimum, unless currently in use
					if (type != currentIntervalUnit &&
						minAutoRepeatIntervalUnit.compareTo(type) > 0)
						continue;

					// The option value is the constant's toString text, and its label comes from
					// the bundle under the constant's mBundleKey.
					mAvailableRepeatIntervalUnits.add(new HTMLSelectOption(type.toString(), mBundle.getString(type.mBundleKey)));
				}

				// Marks the form as changed so that save does not return early.
				mScheduleInfoForm.setmChanged(true);
			}
		}
	}



	public boolean isStaticRecipientsSource()
	{
		return mScheduleInfoForm.isStaticRecipientsSource();
	}

	public boolean isStaticContent()
	{
		return mScheduleInfoForm.isStaticContent();
	}

	public boolean isDuplicateEliminationSupported()
	{
		return mScheduleInfoForm.isDuplicateEliminationForExtendedDeliverySupported();
	}

	public boolean isResolveDropInsDynamically()
	{
		return mResolveDropInsDynamically;
	}

	public void setResolveDropInsDynamically(boolean resolveDropInsDynamically)
	{
		mResolveDropInsDynamically = resolveDropInsDynamically;
	}

	public String getRepeatedDeliveryDuplicateHandling()
	{
		return mRepeatedDeliveryDuplicateHandling.toString();
	}

	public void setRepeatedDeliveryDuplicateHandling(String repeatedDeliveryDuplicateHandling)
	{
		mRepeatedDeliveryDuplicateHandling = Util.safeValueOf(RepeatedDeliveryDuplicateHandling.class, repeatedDeliveryDuplicateHandling, RepeatedDeliveryDuplicateHandling.ALLOW_ALL);
	}


	/**
	 * Store the edited settings in the job.
	 */
	public ActionErrors save(
		@NotNull
		HttpSession session,
		@NotNull
		User user
		)
		throws InvalidUsageException, ActionException, InternalServerException, ZXObjectStoreException
	{
		// Null is also what a successful save returns, so an unchanged form is treated as success
		// without touching the job.
		if (!mScheduleInfoForm.ismChanged())
		{
			return null;
		}

		ActionErrors errors;
		MailJob job = LUIMain.getFromSessionSafely(session, MailJob.SESSION_KEY);
		// The gatekeeper spans both the job update and the later send-queue changes, while the
		// write lock covers only the job update.
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter())
		{
			final ScheduleType scheduleType;

			// A write lock is needed because the schedule, the trigger token, the authorize data
			// and the stored job all change here.
			try (Sync.Lock lock = Sync.getWriteLock(job))
			{
				//	accessibility check
				if (!job.isEditAutoRepeatSettingsSupported())
				{
					throw new ActionException(new ActionError("app.err.invalidActionState"));
				}

				LUIMain.verifyUserJobRight(user, job, UserRightType.AUTHORIZE);

				//	validate settings (form)
				errors = mScheduleInfoForm.validateSettings("editAutoRepeatSettings");
				if (errors != null && !errors.empty())
				{
					return errors;
				}

				// The separately edited fields go back into the form here, so beanToModel sees
				// them.
				mScheduleInfoForm.setmResolveDropInsDynamically(mResolveDropInsDynamically);

				mScheduleInfoForm.setmRepeatedDeliveryDuplicateHandling(mRepeatedDeliveryDuplicateHandling);

				//	set them in job
				ScheduleInfo scheduleInfo = job.getmScheduleInfo();
				scheduleInfo.beanToModel(mScheduleInfoForm, user, true);

				// Captured inside the lock because the send-queue logic after the lock still needs
				// it.
				scheduleType = scheduleInfo.getmScheduleType();
				if (scheduleType == ScheduleType.TRIGGERED)
				{
					// A/B split variants have their token updated through the parent A/B split
					// job. Other jobs register a new trigger token only when none exists, so
					// repeated saves keep the same token.
					if (job.isABSplitVariantJob())
					{
						ABSplitJobAuthorizeSendingAction.updateDeliveryTriggerToken(LUIMain.getJobCache().getABSplitJob(job.getParentABSplitJobID()), job, user, true);
					}
					else if (job.getmDeliveryTriggerToken() == null)
					{
						job.setmDeliveryTriggerToken(ExternallyTriggeredAction.registerAction(new TriggerableMailJobDelivery(job), null));
					}

					// A triggered job has no fixed send time, so -1 is stored in its place.
					job.setmAuthorizeSendData(new ZAuthorizeSendData(-1L, user.getmRef()));
				}
				else
				{
					if (job.isABSplitVariantJob())
					{
						ABSplitJobAuthorizeSendingAction.updateDeliveryTriggerToken(LUIMain.getJobCache().getABSplitJob(job.getParentABSplitJobID()), job, user, false);
					}
					else if (job.getmDeliveryTriggerToken() != null)
					{
						ExternallyTriggeredAction.unRegisterAction(job.getmDeliveryTriggerToken());
						job.setmDeliveryTriggerToken(null);
					}


					// A timed job records its scheduled send time in milliseconds together with
					// the authorizing user.
					job.setmAuthorizeSendData(new ZAuthorizeSendData(scheduleInfo.getmSendTime().getTimeInMillis(), user.getmRef()));

					try
					{
						// Both exceptions are turned into an Error, not an ActionException, so
						// they are never shown as ordinary user errors.
						scheduleInfo.prepareNextSendTimeForExtendedDelivery();
					}
					catch (ScheduleInfo.ScheduledTimeExceedsExtendedPeriodException |
						ScheduleInfo.TriggeredExtendedDeliveryEncounteredException unexpected)
					{
						//	should not happen thanks to validation
						throw new Error("Should not happen due to input validation");
					}
				}

				//	store job
				job.storeWithLogging(user);

				// Keeps the cached job summary in step with the stored job.
				LUIMain.getJobCache().updateJobSummary(job, DummyConnection.GET_INTERNAL_CONNECTION);
			}


			// Example: a job in NEW state with NORMAL repeat type returns here. An AUTHORIZED job,
			// or any job with another repeat type, goes on to the send queue.
			if (job.getmState() != StateType.AUTHORIZED &&
				job.getmScheduleInfo().getmRepeatType() == DeliveryRepeatType.NORMAL)
			{
				//	job is not in "Authorized" state, and this is not an extended delivery.
				//	 no need to manipulate the send queue then.
				return null;
			}

			//	remove job from send queue, in case that it is in send queue.
			LUIMain.getSendQueue().removeJob(job);

			// The job is first removed from the queue unconditionally, then re-added only if its
			// schedule type needs queuing and it has not failed. A TRIGGERED schedule, for
			// example, is re-queued only if that type's mAddToSendQueue is set.
			if (scheduleType.mAddToSendQueue &&
				job.getmState() != StateType.FAILED)
			{
				//	Job is not in failed state and job type requires it to be enqueued.
				LUIMain.getSendQueue().addJob(job, false);
			}
		}
		catch (ActionFormModelBase.ModelExternallyModifiedException moe)
		{
			// A ModelExternallyModifiedException raised anywhere in the gatekeeper block becomes
			// an ActionException carrying the exception's own message key.
			throw new ActionException(new ActionError(moe.getMessageKey()));
		}
		return null;
	}



	public boolean isTriggeredDeliveryVisible()
	{
		// A job that is already triggered still shows the option even when the user may not create
		// triggered deliveries.
		return isTriggeredDeliveryAllowed() || isTriggeredDelivery();
	}

	public boolean isTriggeredDeliveryAllowed()
	{
		return mTriggeredDeliveryAllowed;
	}

	public boolean isTriggeredDelivery()
	{
		return mScheduleInfoForm.getmScheduleType() == ScheduleType.TRIGGERED;
	}

	public void setTriggeredDelivery(boolean triggeredDelivery)
	{
		// Only the page-level string is set here; the choice reaches the job only when save runs.
		mScheduleInfoForm.setmScheduleType_Page((triggeredDelivery ? ScheduleType.TRIGGERED : ScheduleType.TIMED).toString());
	}



	public String getDateInputFormat()
	{
		return mDateInputFormat;
	}

	public String getTimeInputFormat()
	{
		return mTimeInputFormat;
	}


	public String getNextDeliveryDate()
	{
		return mScheduleInfoForm.getmDate_Page();
	}

	public void setNextDeliveryDate(String date)
	{
		mScheduleInfoForm.setmDate_Page(date);
	}


	public String getNextDeliveryTime()
	{
		return mScheduleInfoForm.getmTime_Page();
	}

	public void setNextDeliveryTime(String time)
	{
		mScheduleInfoForm.setmTime_Page(time);
	}


	public int getRepeatIntervalSize()
	{
		return mScheduleInfoForm.getmAutoRepeatIntervalSize();
	}

	public void setRepeatIntervalSize(int repeatIntervalSize)
	{
		mScheduleInfoForm.setmAutoRepeatIntervalSize(repeatIntervalSize);
	}

	public Vector<HTMLSelectOption> getAvailableRepeatIntervalUnits()
	{
		return mAvailableRepeatIntervalUnits;
	}

	public String getRepeatIntervalUnit()
	{
		return mScheduleInfoForm.getmAutoRepeatIntervalUnit_Page();
	}

	public void setRepeatIntervalUnit(String repeatIntervalUnitStr)
	{
		mScheduleInfoForm.setmAutoRepeatIntervalUnit_Page(repeatIntervalUnitStr);
	}


	public boolean isRepeatForever()
	{
		return mScheduleInfoForm.ismRepeatForever_Page();
	}

	public void setRepeatForever(boolean repeatForever)
	{
		mScheduleInfoForm.setmRepeatForever_Page(repeatForever);
	}


	public String getRepeatUntilDate()
	{
		return mScheduleInfoForm.getmRepeatUntilDate_Page();
	}

	public void setRepeatUntilDate(String repeatUntilDate)
	{
		mScheduleInfoForm.setmRepeatUntilDate_Page(repeatUntilDate);
	}

	public String getRepeatUntilTime()
	{
		return mScheduleInfoForm.getmRepeatUntilTime_Page();
	}

	public void setRepeatUntilTime(String repeatUntilTime)
	{
		mScheduleInfoForm.setmRepeatUntilTime_Page(repeatUntilTime);
	}


	public String getTimeZone()
	{
		return mScheduleInfoForm.getmTimeZone_Page();
	}

	public void setTimeZone(String timeZone)
	{
		mScheduleInfoForm.setmTimeZone_Page(timeZone);
	}


	public Vector<HTMLSelectOption> getAvailableTimeZones()
	{
		return mAvailableTimeZones;
	}

}
