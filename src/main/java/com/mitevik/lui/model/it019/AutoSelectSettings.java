package com.mitevik.lui.model.it019;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.SimpleDSTAwareTimeZone;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.ZBundleMessage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * Settings for automatically selecting the best version in an A/B Split mail job and delivering the winner.
 * Important: instances of this class are immutable!
 *
 */
public class AutoSelectSettings
		implements Serializable
{
	private static final long serialVersionUID = -8635188382863210310L;

	public enum DeliveryType
	{
		IMMEDIATELY("abSplitJobs/editAutoSelectSettings.option.deliverImmediately", "abSplitJobs/editAutoSelectSettings.msg.deliverImmediately"),
		TRIGGERED("abSplitJobs/editAutoSelectSettings.option.whenTriggered", "abSplitJobs/editAutoSelectSettings.msg.whenTriggered"),
		BEST_JOB_TIME("abSplitJobs/editAutoSelectSettings.option.deliverAtBestJobTime", "abSplitJobs/editAutoSelectSettings.msg.deliverAtBestJobTime"),
		BEST_JOB_DAY_AND_TIME("abSplitJobs/editAutoSelectSettings.option.deliverAtBestJobDayAndTime", "abSplitJobs/editAutoSelectSettings.msg.deliverAtBestJobDayAndTime"),
		TIME("abSplitJobs/editAutoSelectSettings.option.deliverAtTime", "abSplitJobs/editAutoSelectSettings.msg.deliverAtTime");

		public final String mOptionKey;		// bundle key for label of the option
		public final String mOptionDescriptionKey;    // bundle key for description of the option

		DeliveryType(String the_option_key, String the_description_key)
		{
			mOptionKey = the_option_key;
			mOptionDescriptionKey = the_description_key;
		}
	}

	public enum TimeUnit
	{
		DAYS(24),
		HOURS(1);

		public final long mMillis;

		/**
		 * Stored as milliseconds. DAYS is 24 * 3,600,000 = 86,400,000 ms and HOURS is 3,600,000
		 * ms.
		 */
		TimeUnit(long theHours)
		{
			mMillis = theHours * 60L * 60L * 1000L;
		}
	}

	public final StatisticsType mStatisticsType;    // statistics for auto-select
	public final int mPeriodLength;        // multiple of period time period to gather statistics or to wait till sending final version (depending on mDeliveryType)
	public final TimeUnit mPeriodTimeUnit;                // days or hours
	public final DeliveryType mDeliveryType;
	/**
	 * Older serialized objects held the zone as an ID string. readObject converts it into
	 * mDeliveryTimeZone and clears it.
	 */
	@Deprecated
	private String mDeliveryZone;                // for deserializing old jobs only
	/**
	 * Not final because readObject may assign it after default deserialization.
	 */
	private TimeZone mDeliveryTimeZone;
	/**
	 * Expected as "hh:mm" with a colon; getSendTime splits it at the colon.
	 */
	public final String mDeliveryTime;                // hh:mm for daily delivery, in time zone "computed" for advanced delivery options


	/** default constructor for job creation */
	public AutoSelectSettings()
	{
		mStatisticsType = null;
		mPeriodLength = 0;
		mPeriodTimeUnit = null;
		mDeliveryType = null;
		mDeliveryTimeZone = null;
		mDeliveryTime = null;
	}

	/** for serial test version that does not require selection of deliveryType */
	public AutoSelectSettings(StatisticsType theStatisticsType)
	{
		mStatisticsType = theStatisticsType;
		mPeriodLength = 0;
		mPeriodTimeUnit = null;
		mDeliveryType = null;
		mDeliveryTimeZone = null;
		mDeliveryTime = null;
	}

	/** copy constructor with everything set */
	public AutoSelectSettings(AutoSelectSettings copyAutoSelect, int periodLength, TimeUnit periodUnit, DeliveryType deliveryType, TimeZone deliveryTimeZone, String deliveryTime)
	{
		mStatisticsType = copyAutoSelect.mStatisticsType;
		mPeriodLength = periodLength;
		mPeriodTimeUnit = periodUnit;
		mDeliveryType = deliveryType;
		// IMMEDIATELY never keeps a zone and only TIME keeps a delivery time. Switching the type
		// therefore drops values that no longer apply.
		mDeliveryTimeZone = (deliveryType == DeliveryType.IMMEDIATELY) ? null : deliveryTimeZone;
		mDeliveryTime = (deliveryType == DeliveryType.TIME) ? deliveryTime : null;
	}

	/**
	 * Only statistics type and delivery type are checked. Period length, unit, zone and time may
	 * still be unset.
	 */
	public boolean isComplete()
	{
		return (mStatisticsType != null) && (mDeliveryType != null);
	}

	private void readObject(ObjectInputStream inputStream)
			throws IOException, ClassNotFoundException
	{
		// Default fields are read first. Then an old object that has only the zone ID gets a
		// TimeZone built from it. TimeZone.getTimeZone returns GMT for an unknown ID.
		inputStream.defaultReadObject();

		if( mDeliveryTimeZone == null && mDeliveryZone != null){
			mDeliveryTimeZone = TimeZone.getTimeZone(mDeliveryZone);
			mDeliveryZone = null;
		}
	}

	public TimeZone getDeliveryTimeZone()
	{
		return mDeliveryTimeZone;
	}

	public ZBundleMessage getSelectionMethodForDisplay()
	{
		String keyPrefix = "abSplitJobs/summary.msg.";

		if (mStatisticsType == null)
			return new ZBundleMessage(keyPrefix + "autoSelectUndefined");

		switch (mStatisticsType)
		{
			case CLICK_RATE:
				return new ZBundleMessage(keyPrefix + "autoSelectByClicks");
			case VIEW_RATE:
				return new ZBundleMessage(keyPrefix + "autoSelectByViews");
			case SHARE_COUNT:
				return new ZBundleMessage(keyPrefix + "autoSelectByShares");
		}
		// Reached only by a StatisticsType without a case above, so every new constant needs its
		// own message here.
		throw new Error("Should not happen: Unsupported StatisticsType");
	}

	public ZBundleMessage getWaitTimeAfterSamplingForDisplay()
	{
		String keyPrefix = "abSplitJobs/summary.msg.";
		String periodLengthInString = String.valueOf( mPeriodLength);

		// Any unit other than DAYS, including null, is shown with the hours message.
		if (mDeliveryType == DeliveryType.TRIGGERED)
		{
			if (mPeriodTimeUnit == TimeUnit.DAYS)
				return new ZBundleMessage(keyPrefix + "waitTimeDaysTriggered", periodLengthInString);
			else
				return new ZBundleMessage(keyPrefix + "waitTimeHoursTriggered", periodLengthInString);
		}
		else
		{
			if (mPeriodTimeUnit == TimeUnit.DAYS)
				return new ZBundleMessage(keyPrefix + "waitTimeDays", periodLengthInString);
			else
				return new ZBundleMessage(keyPrefix + "waitTimeHours", periodLengthInString);
		}
	}

	public ZBundleMessage getDeliveryTypeForDisplay(ResourceBundle bundle)
	{
		String keyPrefix = "abSplitJobs/summary.msg.";

		if (mDeliveryType == null)
			return new ZBundleMessage(keyPrefix + "deliveryTypeUndefined");

		switch (mDeliveryType)
		{
			case IMMEDIATELY:
				return new ZBundleMessage(keyPrefix + "deliverImmediately");

			case TRIGGERED:
				return new ZBundleMessage(keyPrefix + "deliverWhenTriggered");

			case BEST_JOB_TIME:
				return new ZBundleMessage(keyPrefix + "deliverAtBestJobTime");

			case BEST_JOB_DAY_AND_TIME:
				return new ZBundleMessage(keyPrefix + "deliverAtBestJobDayAndTime");

			case TIME:
				// The zone label is empty when no zone is set. A SimpleDSTAwareTimeZone uses the
				// generic user-zone label, and any other zone uses a label keyed by its ID. Both
				// the label and the time are HTML-encoded. A missing bundle key makes getString
				// throw MissingResourceException.
				String encodedTimeZone = "";
				if (null != mDeliveryTimeZone)
				{
					if (mDeliveryTimeZone instanceof SimpleDSTAwareTimeZone )
					{
						encodedTimeZone = Util.encodeHTMLString(bundle.getString("date.zone.UserZone"));
					}
					else
					{
						encodedTimeZone = Util.encodeHTMLString(bundle.getString("date.zone." + mDeliveryTimeZone.getID()));
					}
				}
				return new ZBundleMessage(keyPrefix + "deliverAtTime", encodedTimeZone, Util.encodeHTMLString(mDeliveryTime));
		}
		throw new Error("Should not happen: Unsupported DeliveryType");
	}

	public long getAutoSelectTime(long sendingTime)
	{
		// With assertions disabled, a null unit throws NullPointerException instead. The product
		// is long because mMillis is long. For example 3 HOURS adds 3 * 3,600,000 = 10,800,000 ms.
		assert mPeriodTimeUnit != null;
		return (sendingTime + (mPeriodLength * mPeriodTimeUnit.mMillis));
	}

	/**
	 * @param autoSelectTime time when the auto-select has occured, thus the sending process can be started
	 * @param deliveryTimeZone job timezone
	 *
	 * @return calculate the actual sendingTime, that depends on deliveryType
	 */
	public long getSendTime(long autoSelectTime, long schedulingTime, @NotNull TimeZone deliveryTimeZone)
	{
		// The jobTimeZone argument only matters for the best-time types. TIME uses the stored
		// delivery zone.
		return getSendTime( autoSelectTime, schedulingTime, deliveryTimeZone, this.mDeliveryType, this.mDeliveryTime, this.mDeliveryTimeZone);
	}

	/**
	 * extracted into the static method because this algorithm is also going to be used outside AutoSelectSettings.
	 *
	 * @param autoSelectTime autoselectTime
	 * @param jobTimeZone   job timezone
	 * @param deliveryType    how and when to deliver a job after the triggerAutoSelect job has been sent
	 * @param deliveryTime    specific time #hh:mm when the triggerAutoSelect doesn't exist anymore.
	 * @param deliveryTimeZone timezone where the delivery has to be executed
	 */
	public static long getSendTime(long autoSelectTime, long schedulingTime, @NotNull TimeZone jobTimeZone, DeliveryType deliveryType, String deliveryTime, TimeZone deliveryTimeZone)
	{
		// Precondition: scheduling happens before auto-select.
		assert (schedulingTime < autoSelectTime);

		// A null type is handled like IMMEDIATELY, so the send happens at the auto-select moment.
		if ((deliveryType == null) || (deliveryType == DeliveryType.IMMEDIATELY))
		{
			return autoSelectTime;
		}
		else
		{
			// Two separate calendars are needed. gc is moved to the delivery slot, while
			// autoselectCal stays at the auto-select moment for the comparisons below.
			GregorianCalendar gc = getTruncatedCalendar(autoSelectTime, jobTimeZone, deliveryType, deliveryTimeZone);
			GregorianCalendar autoselectCal = getTruncatedCalendar(autoSelectTime, jobTimeZone, deliveryType, deliveryTimeZone);
			if (deliveryType == DeliveryType.TIME)
			{
				assert (deliveryTime != null);
				// For example "14:30" sets 14:30:00.000 on the auto-select day in the delivery
				// zone. Without a colon, substring(0, -1) throws.
				int colonPos = deliveryTime.indexOf(':');
				gc.set(Calendar.MINUTE, Integer.parseInt(deliveryTime.substring(colonPos + 1))); // and 0 seconds and 0 msec
				gc.set(Calendar.HOUR_OF_DAY, Integer.parseInt(deliveryTime.substring(0, colonPos)));

				// if TIME delivery is earlier that today's autoSelectTime, deliver it on the next day
				if (gc.getTimeInMillis() < autoselectCal.getTimeInMillis())    // put this job on next day
				{
					gc.add(Calendar.DATE, 1);
				}
			}
			else    // DeliveryType.BEST_JOB_TIME, but possibly DeliveryType.BEST_JOB_DAY_AND_TIME
			{
				// The best time is the hour and minute of schedulingTime in the job zone. For
				// example, scheduled at 09:15 with auto-select at 13:00 gives 09:15 on the
				// following day.
				Calendar sendTimeCal = new GregorianCalendar(jobTimeZone);
				sendTimeCal.setTimeInMillis(schedulingTime);
				gc.set(Calendar.MINUTE, sendTimeCal.get(Calendar.MINUTE)); // and 0 seconds and 0 msec
				gc.set(Calendar.HOUR_OF_DAY, sendTimeCal.get(Calendar.HOUR_OF_DAY));

				// if this point in time is earlier than today's autoSelectTime, deliver it on the next day
				while (gc.getTimeInMillis() < autoselectCal.getTimeInMillis())    // put this job on next day
				{
					gc.add(Calendar.DATE, 1);
				}

				// Steps forward at most six more days to the weekday of schedulingTime. For
				// example, scheduled on a Tuesday, a Thursday candidate moves to the next Tuesday.
				if (deliveryType == DeliveryType.BEST_JOB_DAY_AND_TIME)
				{
					// move forward date until at the best day of week
					while (gc.get(Calendar.DAY_OF_WEEK) != sendTimeCal.get(Calendar.DAY_OF_WEEK))
					{
						gc.add(Calendar.DATE, 1);
					}
				}
			}
			return gc.getTimeInMillis();
		}
	}

	/**
	 * Returns a calendar at autoSelectTime with seconds and milliseconds cleared. TIME uses the
	 * delivery zone, and every other type uses the job zone.
	 */
	private static GregorianCalendar getTruncatedCalendar(long autoSelectTime, @NotNull TimeZone jobTimeZone, DeliveryType deliveryType, TimeZone deliveryTimeZone)
	{
		GregorianCalendar gc;
		if (deliveryType == DeliveryType.TIME)
		{
			gc = new GregorianCalendar(deliveryTimeZone);
		}
		else
		{
			gc = new GregorianCalendar(jobTimeZone);
		}
		gc.setTimeInMillis(autoSelectTime);
		gc.set(Calendar.MILLISECOND, 0);
		gc.set(Calendar.SECOND, 0);
		return gc;
	}

	public String getTimeZoneID()
	{
		// Null whenever no zone is stored, which is always the case for IMMEDIATELY.
		return (mDeliveryTimeZone == null)?null:mDeliveryTimeZone.getID();
	}

	/**
	 *
	 * @return true if jobs sent via ab-split should appear in the history
	 * view unconditionally. Temporary method, to be removed once a custom
	 * TimeZone has been introduced that permits daily DST changes.
	 */
	public boolean isSimpleDSTAwareTimeZone()
	{
		return mDeliveryTimeZone instanceof SimpleDSTAwareTimeZone;
	}
}
