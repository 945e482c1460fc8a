/*
 * Lets a user edit when and how the winner of an A/B split job's main job is picked and delivered.
 * The split job is held in the session. The view data reads and validates the page fields, and
 * save writes them back in two parts: the main job's schedule info, including its repeat settings,
 * and then the split job's auto-select settings. Both writes run inside the gatekeeper and a write
 * lock on the split job. Every validation failure is added as an action error and the page is
 * shown again, so the model changes only when all checks pass.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.ScheduleInfoBaseForm;
import com.mitevik.lui.form.ScheduleInfoForm;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.AutoRepeatIntervalUnitType;
import com.mitevik.lui.model.it019.AutoSelectSettings;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.model.v06.RepeatedDeliveryDuplicateHandling;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class AutoSelectMainJobDeliverySettingsAction
	extends LUIStruts2ModelDrivenAction<AutoSelectMainJobDeliverySettingsViewData>
{
	/**
	 * Keys of the Ajax result written by updateWinnerSelectionAndDeliveryTime, so the page script
	 * must read the same names.
	 */
	public static final String WINNER_SELECTION_TIME = "winnerSelectionTime";
	public static final String DELIVERY_TIME = "deliveryTime";

	@Override
	protected AutoSelectMainJobDeliverySettingsViewData createNewViewData() 
		throws InternalServerException, InvalidUsageException
	{
		return new AutoSelectMainJobDeliverySettingsViewData((LUIResources)mBundle);
	}

	public String showInput()
	{
		return execute(()->
		{
			// Fills the page fields from the session state before the input page is rendered.
			mViewData.modelToView(mSession);

			return "input";
		});
	}

	public String updateWinnerSelectionAndDeliveryTime()
	{
		return executeAjax((result)->
		{
			// When the page settings fail to check and apply, only an empty delivery time is
			// returned and the winner selection time key is missing, so the client must cope with
			// its absence.
			if (mViewData.checkAndApplyAutoSelectPageSettings())
			{
				ABSplitJob abSplitJob = (ABSplitJob)LUIMain.getFromSessionSafely(mSession, ABSplitJob.SESSION_KEY);
				mViewData.determineWinnerInfo(abSplitJob);
				result.writeString(WINNER_SELECTION_TIME, mViewData.getWinnerSelectionTimeForDisplay());
				result.writeString(DELIVERY_TIME, mViewData.getWinnerSendTime());
			}
			else
			{
				result.writeString(DELIVERY_TIME, "");
			}
		});
	}

	public String toggleAdvanced()
	{
		// Runs outside the execute wrapper and only flips the view state, so nothing in the job is
		// read or changed.
		mViewData.toggleAdvanced();
		return "input";
	}

	public String cancel()
	{
		// Leaves the split job and its settings untouched.
		return "success";
	}

	public String save()
	{
		return execute(()->
		{
			ABSplitJob abSplitJob = (ABSplitJob)LUIMain.getFromSessionSafely(mSession, ABSplitJob.SESSION_KEY);

			try
			{

				// Try-with-resources closes in reverse order, so the write lock is released before
				// the gatekeeper is left, including when an exception escapes.
				try (
					Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter();
					Sync.Lock writeLock = Sync.getWriteLock(abSplitJob);
				)
				{
					// A page value that names no enum constant yields null here and aborts with
					// InvalidUsageException instead of a field error.
					AutoSelectSettings.TimeUnit unit = Util.safeValueOf(AutoSelectSettings.TimeUnit.class, mViewData.getTimeUnit_Page());
					if (unit == null)
						throw new InvalidUsageException();

					AutoSelectSettings.DeliveryType type = Util.safeValueOf(AutoSelectSettings.DeliveryType.class, mViewData.getDeliveryType_Page());
					if (type == null)
						throw new InvalidUsageException();

					int count;	
					try
					{
						// Unparsable text becomes 0 so it fails the range check below; for example
						// "abc" gives 0 and an error, "100" passes and "101" fails.
						count = Integer.parseInt(mViewData.getPeriodLength_Page());
					}
					catch (NumberFormatException ex)
					{
						count = 0;
					}

					// Errors do not return at once; all later checks still run so every problem
					// shows on the page together.
					if ((count < 1) || (count > 100))
					{
						addActionError(getText("abSplitJobs/editAutoSelectSettings.err.illegalPeriodLength"));
						addFieldError("periodLength", getText("app.err.fieldMarker"));
					}

					String deliveryTime = null;
					if (type == AutoSelectSettings.DeliveryType.TIME)
					{
						deliveryTime = mViewData.getDeliveryTime_Page().trim();
						try
						{
							// Only the validity of the text matters here; the parsed value is
							// discarded and the trimmed string itself is stored later.
							DateUtil.parseNonLenient("HH:mm", null, deliveryTime);
						}
						catch (ParseException e)
						{
							addActionError(getText("abSplitJobs/editAutoSelectSettings.err.illegalDeliveryTime"));
							addFieldError("deliveryTime", getText("app.err.fieldMarker"));
						}
					}

					// A delivery zone is required only for time-based delivery; for other types it
					// stays null.
					String deliveryZone = null;
					if (type == AutoSelectSettings.DeliveryType.TIME)
					{
						deliveryZone = mViewData.getDeliveryZone_Page().trim();
						if (deliveryZone.isEmpty())
						{
							addActionError(getText("abSplitJobs/editAutoSelectSettings.err.noTimeZoneSelected"));
							addFieldError("deliveryZone", getText("app.err.fieldMarker"));
						}
					}

					String dateWithTimeInputFormat = LUIMain.getDateWithTimeInputFormat(mSession, false);

					TimeZone zone = null;

					// Repeat validation and the extended repeat type apply only when advanced
					// scheduling is on and a repeat is chosen.
					boolean repeatEnabled = mViewData.isAdvancedSchedulingEnabled() && !mViewData.isNotRepeated();
					if (repeatEnabled)
					{
						// The -1 default means a missing (null) or non-numeric interval falls into
						// the "not positive" error below.
						int repeatIntervalSize = -1;
						try
						{
							repeatIntervalSize = Integer.parseInt(mViewData.getAutoRepeatIntervalSize());
						}
						catch (NumberFormatException | NullPointerException e)
						{
							// nop
						}

						if (repeatIntervalSize < 1)
							addActionError(getText("editAutoRepeatSettings.err.repeatDelayNotPositive"));

						AutoRepeatIntervalUnitType repeatIntervalUnitType = mViewData.getmAutoRepeatIntervalUnit();
						AutoRepeatIntervalUnitType minIntervalUnit = ScheduleInfoBaseForm.getMinIntervalUnit();

						// This relies on enum order: a missing unit, or a unit declared before the
						// minimum unit, is too small.
						if (repeatIntervalUnitType == null || repeatIntervalUnitType.compareTo(minIntervalUnit) < 0)
							addActionError(getText("editAutoRepeatSettings.err.repeatDelayUnitTooSmall", Util.encodeHTMLString(LUIMain.getBundle(mSession).getString(minIntervalUnit.mBundleKey))));

						// The end date is checked only for a bounded repeat; with repeat forever
						// the zone stays null and no end is stored.
						if (!mViewData.isRepeatForever())
						{
							try
							{
								deliveryZone = mViewData.getDeliveryZone_Page().trim();
								if (deliveryZone.isEmpty())
								{
									addActionError(getText("abSplitJobs/editAutoSelectSettings.err.noTimeZoneSelected"));
								}
								else
								{
									zone = TimeZoneUtil.getZoneForID(mViewData.getDeliveryZone_Page(), mSession);

									GregorianCalendar repeatUntilDate = ScheduleInfoBaseForm.getCalendar(dateWithTimeInputFormat, zone, mViewData.getRepeatUntilDate(), mViewData.getRepeatUntilTime());
									// Only calendar years are compared: with the current year Y,
									// any end date in year Y+10 passes and anything in Y+11 fails.
									GregorianCalendar now = new GregorianCalendar();
									// the end of a repeated delivery may lie at most 10 years ahead
									if (repeatUntilDate.get(Calendar.YEAR) > now.get(Calendar.YEAR) + 10)
										addActionError(getText("editAutoRepeatSettings.err.extendedDeliveryEndTooFarIntoTheFuture", String.valueOf(10)));
									else
									{
										mViewData.determineWinnerInfo(abSplitJob);

										// The end-before-first-send check runs only when no
										// earlier error exists and a winner send time is known (a
										// positive value).
										if (getActionErrors().isEmpty() && mViewData.getWinnerSendTimeMillis() > 0 && repeatUntilDate.getTimeInMillis() < mViewData.getWinnerSendTimeMillis())
											addActionError(getText("editAutoRepeatSettings.err.extendedDeliveryEndTooEarly"));
									}
								}
							}
							catch (ParseException e)
							{
								addActionError(getText("editAutoRepeatSettings.err.extendedDeliveryEndIllegal"));
							}
						}
					}

					// The only exit on validation errors, placed before any part of the model is
					// written.
					if (!getActionErrors().isEmpty())
						return "input";

					ScheduleInfoForm scheduleInfoForm = new ScheduleInfoForm(mSession);
					// Starting from the current schedule keeps every field this page does not edit
					// at its stored value.
					abSplitJob.getmMainJob().getmScheduleInfo().modelToBean(scheduleInfoForm);

					scheduleInfoForm.setmResolveDropInsDynamically(mViewData.isResolveDropInsDynamically());
					scheduleInfoForm.setmAdvancedOptionsEnabled_Page(mViewData.isAdvancedSchedulingEnabled());

					if (repeatEnabled)
					{
						scheduleInfoForm.setmRepeatType(DeliveryRepeatType.EXTENDED);
						// This parse cannot fail here, because validation already rejected any
						// interval that is not a positive number.
						scheduleInfoForm.setmAutoRepeatIntervalSize(Integer.parseInt(mViewData.getAutoRepeatIntervalSize()));
						scheduleInfoForm.setmAutoRepeatIntervalUnit(mViewData.getmAutoRepeatIntervalUnit());
						// The end date is parsed again with the zone resolved during validation,
						// giving the same value that was checked.
						scheduleInfoForm.setmRepeatUntil(mViewData.isRepeatForever() ? null :
							ScheduleInfoBaseForm.getCalendar(dateWithTimeInputFormat, zone, mViewData.getRepeatUntilDate(), mViewData.getRepeatUntilTime()));
						scheduleInfoForm.setmRepeatedDeliveryDuplicateHandling(mViewData.getRepeatedDeliveryDuplicateHandling());
					}
					else
					{
						scheduleInfoForm.setmRepeatType(DeliveryRepeatType.NORMAL);
						// Without a repeat, duplicate handling goes back to SUPPRESS_FOR_JOB,
						// whatever the page held.
						scheduleInfoForm.setmRepeatedDeliveryDuplicateHandling(RepeatedDeliveryDuplicateHandling.SUPPRESS_FOR_JOB);
					}

					// Следующая строка необходима для того, чтобы сообщить модель о том, что в данных изменились
					// при инициализации данные формы для Scheduled секции
					scheduleInfoForm.setmChanged(true);
					abSplitJob.getmMainJob().getmScheduleInfo().beanToModel(scheduleInfoForm, mCurrentUser, true);

					// The new settings are built from the previous ones plus the page values; the
					// zone and time stay null unless delivery is time-based.
					AutoSelectSettings abAutoSelectSettings = new AutoSelectSettings(
						abSplitJob.getmAutoSelectSettings(), count, unit, type, 
						(type != AutoSelectSettings.DeliveryType.TIME) ? null : TimeZoneUtil.getZoneForID(deliveryZone, mSession), deliveryTime);

					abSplitJob.initAutoSelect(abAutoSelectSettings, mCurrentUser);

				}
				return "success";
			}
			catch (ZXObjectStoreException | ParseException e)
			{
				// Не ожидается.
				throw new InternalServerException("Error when changing main variant automatic settings selection", e);
			}
			catch (ActionFormModelBase.ModelExternallyModifiedException ex)
			{
				// The write lock is already released here; the stored message key is shown and the
				// input page is redisplayed.
				addActionError (getText(ex.getMessageKey()));

				return "input";
			}
		});
	}

	public String showJobInfo()
	{
		return execute(()->
		{
			ABSplitJob abSplitJob = (ABSplitJob)LUIMain.getFromSessionSafely(mSession, ABSplitJob.SESSION_KEY);
			// The split job is removed from the session before routing, so returning to this page
			// later needs it stored again.
			mSession.removeAttribute(ABSplitJob.SESSION_KEY);
			MailJob mainJob = abSplitJob.getmMainJob();

			// A job still in state NEW is passed to the job info page through the session; any
			// other job is reloaded and opened in the explorer.
			if (mainJob.getJobState() == StateType.NEW)
			{
				mSession.setAttribute(MailJob.SESSION_KEY, mainJob);
				return "jobInfo";
			}
			else
			{
				MailJob job = JobActionBase.doSelectMailJob(mainJob.getmID(), mCurrentUser, false, mSession, true);
				assert job != null;

				JobList list = (JobList)LUIMain.getFromSessionSafely(mSession, JobList.SESSION_KEY);
				// Points the session's job list at the freshly loaded job before the explorer is
				// shown.
				list.reselectJob(job);

				return "explorer";
			}
		});
	}
}
