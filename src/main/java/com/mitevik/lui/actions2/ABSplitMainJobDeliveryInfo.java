/*
 * Works out when the sampling (variant) jobs of an A/B split main job were or will be delivered,
 * and whether a winner can already be picked, then turns that into localized display texts and a
 * millisecond send time for the winning job. The constructor does all job inspection once and
 * stores the results in mLatestSamplingDeliveryTime, mWinningSampleJobDeliveryTime, mWinnerJobInfo
 * and mNow. Every getter then reads only those fields and the auto-select settings. The value -1
 * marks a time that is not known yet. The string and millisecond send-time getters apply the same
 * "unknown" checks before calling AutoSelectSettings.getSendTime.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.AutoSelectSettings;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.v06.ScheduleType;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;

public class ABSplitMainJobDeliveryInfo
{
    private final AutoSelectSettings mAutoSelectSettings;
	private final HttpSession mSession;
	private final LUIResources mBundle;
	private final PreferencesUser mPreferencesUser;
	/**
	 * Zone of the user's preferences; every date shown by the getters is converted into it.
	 */
	private final TimeZone mUserTimeZone;

	/*
	 * Latest delivery time of the sampling jobs if known - otherwise -1.
	 */
    private long mLatestSamplingDeliveryTime = -1;
    /**
     * Title and ID of the best variant. This is set only when all sampling times are known and the
     * auto-select time derived from them is already before mNow; otherwise it is null.
     */
    private final String mWinnerJobInfo;

	/*
	 * Winning sampling job's delivery time if known - otherwise -1.
	 */
	private long mWinningSampleJobDeliveryTime = -1;
	/**
	 * Captured once in the constructor, so every getter compares against the same instant rather
	 * than the current clock.
	 */
	private final long mNow;

	/**
	 * Looks up the user preferences from the session and delegates to the full constructor.
	 */
	public ABSplitMainJobDeliveryInfo(final ABSplitJob mainJob, final AutoSelectSettings autoSelectSettings, final HttpSession session)
		throws InternalServerException
	{
	    this(mainJob, autoSelectSettings, session, PreferencesUser.getFromSession(session));
	}

	public ABSplitMainJobDeliveryInfo(final ABSplitJob mainJob, final AutoSelectSettings autoSelectSettings,
		final HttpSession session, final PreferencesUser preferencesUser) throws InternalServerException
	{
		mAutoSelectSettings = autoSelectSettings;
		mSession = session;
		mBundle = LUIMain.getBundle(mSession);
		mPreferencesUser = preferencesUser;
		mUserTimeZone = TimeZoneUtil.getTimeZone(mPreferencesUser);

		Iterator<MailJob> samplingJobs = mainJob.getVariantJobs();
		mNow = System.currentTimeMillis();

		// With individual variant delivery, the latest time is the maximum over all variants. For
		// example, variants handled at 1000 and 3000 give 3000. A variant that is neither handled
		// nor authorized-and-timed resets the time to -1 and ends the loop, so one unknown variant
		// makes the whole result unknown. A handled variant with no send date is skipped without a
		// reset.
		if (mainJob.ismIndividualVariantDelivery())
		{
		    while (samplingJobs.hasNext())
		    {
		        MailJob sampleJob = samplingJobs.next();

	            if (sampleJob.getmState() == StateType.HANDLED_OK)
                {
                    Date deliveryDate = sampleJob.getmSendDate();
                    if (deliveryDate != null)
                    {
                        mLatestSamplingDeliveryTime = Math.max(mLatestSamplingDeliveryTime, deliveryDate.getTime());
                    }
                }
	            else if (sampleJob.getmState() == StateType.AUTHORIZED
	                && sampleJob.getmScheduleInfo().getmScheduleType() == ScheduleType.TIMED)
	            {
	                mLatestSamplingDeliveryTime = Math.max(mLatestSamplingDeliveryTime, sampleJob.getmScheduleInfo().getmSendTime().getTimeInMillis());
	            }
	            else
	            {
	                /*
	                 * Delivery time of this sampling job is not known.
	                 */
	                mLatestSamplingDeliveryTime = -1;
	                break;
	            }
		    }

		    // A winner is determined only when the sampling time is known and its auto-select time
		    // lies strictly before mNow. The winning job's own send date then becomes
		    // mWinningSampleJobDeliveryTime.
		    if (mLatestSamplingDeliveryTime > -1
	            && mAutoSelectSettings.getAutoSelectTime(mLatestSamplingDeliveryTime) < mNow)
	        {
	           MailJob winnerJob = mainJob.determineBestVariant();
	           mWinnerJobInfo = winnerJob.getmTitle() + " (ID: " + winnerJob.getmID() + ")";
	           mWinningSampleJobDeliveryTime = winnerJob.getmSendDate().getTime();
	        }
	        else
	        {
	           mWinnerJobInfo = null;
	        }

		    // Returns early so the single-variant logic below, which assigns the final
		    // mWinnerJobInfo again, does not run.
		    return;
		}

		// Without individual delivery, only the first variant is inspected. Its timed schedule is
		// accepted whatever its state is, unlike the loop above, which also requires AUTHORIZED.
		MailJob sampleJob = mainJob.getFirstVariantJob();
		if (sampleJob.getmState() == StateType.HANDLED_OK)
        {
            Date deliveryDate = sampleJob.getmSendDate();
            if (deliveryDate != null)
            {
                mLatestSamplingDeliveryTime = Math.max(mLatestSamplingDeliveryTime, deliveryDate.getTime());
            }
        }
		else if (sampleJob.getmScheduleInfo().getmScheduleType() == ScheduleType.TIMED)
		{
		    mLatestSamplingDeliveryTime = sampleJob.getmScheduleInfo().getmSendTime().getTimeInMillis();
		}

	    // Here the winning job's delivery time is taken to equal the sampling time, including -1
	    // when that is unknown.
	    mWinningSampleJobDeliveryTime = mLatestSamplingDeliveryTime;
		if (mLatestSamplingDeliveryTime > -1
           && mAutoSelectSettings.getAutoSelectTime(mLatestSamplingDeliveryTime) < mNow)
        {
		   MailJob winnerJob = mainJob.determineBestVariant();
           mWinnerJobInfo = winnerJob.getmTitle() + " (ID: " + winnerJob.getmID() + ")";
        }
        else
        {
           mWinnerJobInfo = null;
        }
	}

	/**
	 * Returns a "waiting for trigger" text while the sampling time is -1; otherwise it returns
	 * date and time in the user's zone.
	 */
	public String getSamplingDeliveryInfo()
	{
	    if (mLatestSamplingDeliveryTime < 0)
	    {
	        return mBundle.getString("abSplitJobs/summary.msg.samplingDeliveryWaitingForTrigger");
	    }

	    ZonedDateTime samplingDeliveryTime = CalendarUtil.createZonedDateTime(mLatestSamplingDeliveryTime, mUserTimeZone);
	    return DateUtil.getDateStringDayOnly(samplingDeliveryTime, mPreferencesUser, mBundle, true, true) + " " + DateUtil.getTimeString(samplingDeliveryTime, mPreferencesUser, mBundle);
	}

	/**
	 * For triggered delivery, this shows the winner if one is known. Otherwise it says "after
	 * sampling delivery" while that time is unknown, then a pending auto-select time if there is
	 * one, and finally the "selected when authorized" text.
	 */
	public String getWinnerSelectionTimeForDisplay()
	{
		if (mAutoSelectSettings.mDeliveryType == AutoSelectSettings.DeliveryType.TRIGGERED)
		{
			if (mWinnerJobInfo != null)
			{
			    return Util.format(mBundle, "abSplitJobs/summary.msg.winnerSelectedWhenTriggeredWithJobInfo", new Object[]{mWinnerJobInfo});
			}
			return mBundle.getString("abSplitJobs/summary.msg.winnerSelectedWhenTriggered");
		}

		if (mLatestSamplingDeliveryTime < 0)
		{
			return mBundle.getString("abSplitJobs/summary.msg.winnerWillBeSelectedAfterSamplingDelivery");
		}

        final String autoSelectTimeForDisplay = getAutoSelectionTimeForDisplay();
		if (autoSelectTimeForDisplay != null)
		{
		    return Util.format(mBundle, "abSplitJobs/summary.msg.winnerSelectedAt", new Object[]{autoSelectTimeForDisplay});
		}

		// Reached when the sampling time is known but the auto-select time is not after mNow;
		// mWinnerJobInfo comes from the constructor.
		return Util.format(mBundle, "abSplitJobs/summary.msg.winnerSelectedWhenAuthorized", new Object[]{mWinnerJobInfo});
	}

	/**
	 * Passes -1 through to the settings unchanged when the sampling time is unknown; the caller
	 * must check for that.
	 */
	public long getAutoSelectTime()
	{
	    return mAutoSelectSettings.getAutoSelectTime(mLatestSamplingDeliveryTime);
	}

	/**
	 * Returns null unless the sampling time is known and the auto-select time is strictly in the
	 * future, so a non-null result means selection is still pending.
	 */
	public String getAutoSelectionTimeForDisplay()
	{
	    final long autoSelectTime = getAutoSelectTime();

		if (mLatestSamplingDeliveryTime >= 0 && autoSelectTime > mNow)
		{
		    /*
            * Winner will be selected at autoSelectTime
            */
		    ZonedDateTime autoSelectTimeDT = CalendarUtil.createZonedDateTime(autoSelectTime, mUserTimeZone);
		    return DateUtil.getDateStringDayOnly(autoSelectTimeDT, mPreferencesUser, mBundle, false, true) + " " + DateUtil.getTimeString(autoSelectTimeDT, mPreferencesUser, mBundle);
		}

	    return null;
	}

	/**
	 * For triggered delivery, it adds a "not before" time while auto-selection is pending. For
	 * other types it previews with the stored delivery time and zone, passing an empty zone ID
	 * when none is set.
	 */
	public String getWinnerSendTime()
	{
		if (mAutoSelectSettings.mDeliveryType == AutoSelectSettings.DeliveryType.TRIGGERED)
		{
			final String autoSelectTimeForDisplay = getAutoSelectionTimeForDisplay();
			if (autoSelectTimeForDisplay != null)
			{
			    return Util.format(mBundle, "abSplitJobs/summary.msg.sendWhenTriggeredButNotBefore", new Object[]{autoSelectTimeForDisplay});
			}
			return mBundle.getString("abSplitJobs/summary.msg.sendWhenTriggered");
		}

		return getWinnerSendTime(
            mAutoSelectSettings.mDeliveryTime,
            (mAutoSelectSettings.getDeliveryTimeZone() == null)
                ? ""
                : mAutoSelectSettings.getDeliveryTimeZone().getID(),
            false
		);
	}

	/**
	 * Lets a caller pass a delivery time and zone other than the stored ones. For triggered
	 * delivery it delegates to the no-argument version, which ignores these arguments.
	 */
	public String getWinnerSendTime(final String deliveryTime, final String deliveryTimeZoneID, final boolean isManualOverride)
	{
		if (mAutoSelectSettings.mDeliveryType == AutoSelectSettings.DeliveryType.TRIGGERED)
		{
			return getWinnerSendTime();
		}

		// The send time cannot be computed while sampling is unknown, or, for the best-job types,
		// while the winner's own delivery time is unknown.
		if (mLatestSamplingDeliveryTime < 0
			|| (mWinningSampleJobDeliveryTime < 0
				&& (mAutoSelectSettings.mDeliveryType == AutoSelectSettings.DeliveryType.BEST_JOB_TIME
					|| mAutoSelectSettings.mDeliveryType == AutoSelectSettings.DeliveryType.BEST_JOB_DAY_AND_TIME)
			)
		)
		{
			return mBundle.getString("abSplitJobs/editAutoSelectSettings.msg.winnerYetUnknownDeliveryUnknown");
		}

		/*
		 * All conditions are fulfilled to correctly calculate the send time.
		 */
        if (mAutoSelectSettings.mDeliveryType == AutoSelectSettings.DeliveryType.TIME
            && (deliveryTime.isEmpty()
                || deliveryTimeZoneID == null
                || deliveryTimeZoneID.isEmpty()
            )
        )
        {
            /*
             * Wait until delivery time and zone is really entered.
             */
            return "";
        }

        // The calculation starts from the later of the auto-select time and now. For example, an
        // auto-select time of 10:00 with mNow at 11:00 starts at 11:00. A zone is resolved only
        // for the TIME type.
        final long sendTime = AutoSelectSettings.getSendTime(
            Math.max(
                mAutoSelectSettings.getAutoSelectTime(mLatestSamplingDeliveryTime),
                mNow
            ),
            mWinningSampleJobDeliveryTime,
            mUserTimeZone,
            mAutoSelectSettings.mDeliveryType,
            deliveryTime,
            (mAutoSelectSettings.mDeliveryType != AutoSelectSettings.DeliveryType.TIME)
                ? null
                : TimeZoneUtil.getZoneForID(deliveryTimeZoneID, mSession)
        );

		// A send time at or before mNow is shown as "send immediately" instead of a date.
		if (sendTime <= mNow)
		{
		    return mBundle.getString("abSplitJobs/summary.msg.sendImmediately");
		}

        final ZonedDateTime sendTimeDT = CalendarUtil.createZonedDateTime(sendTime, mUserTimeZone);
        return DateUtil.getDateStringDayOnly(sendTimeDT, mPreferencesUser, mBundle, isManualOverride, true) + " " + DateUtil.getTimeString(sendTimeDT, mPreferencesUser, mBundle);
	}

	/**
	 * Millisecond counterpart of getWinnerSendTime, returning -1 wherever that method returns an
	 * "unknown" text or an empty string. It reads only the stored time and zone and has no
	 * separate triggered-delivery branch.
	 */
	public long getWinnerSendTimeMillis()
	{
		if (mLatestSamplingDeliveryTime < 0
			|| (mWinningSampleJobDeliveryTime < 0
				&& (mAutoSelectSettings.mDeliveryType == AutoSelectSettings.DeliveryType.BEST_JOB_TIME
					|| mAutoSelectSettings.mDeliveryType == AutoSelectSettings.DeliveryType.BEST_JOB_DAY_AND_TIME)
			)
		)
		{
			return -1;
		}

        if (mAutoSelectSettings.mDeliveryType == AutoSelectSettings.DeliveryType.TIME
            && (mAutoSelectSettings.mDeliveryTime.isEmpty()
                || mAutoSelectSettings.getDeliveryTimeZone() == null
            )
        )
        {
            /*
             * Wait until delivery time and zone is really entered.
             */
            return -1;
        }

		return AutoSelectSettings.getSendTime(
            Math.max(
                mAutoSelectSettings.getAutoSelectTime(mLatestSamplingDeliveryTime),
                mNow
            ),
            mWinningSampleJobDeliveryTime,
            mUserTimeZone,
            mAutoSelectSettings.mDeliveryType,
            mAutoSelectSettings.mDeliveryTime,
            (mAutoSelectSettings.mDeliveryType != AutoSelectSettings.DeliveryType.TIME)
	            ? null
	            :TimeZoneUtil.getZoneForID(mAutoSelectSettings.getDeliveryTimeZone().getID(), mSession)
		);
	}
}
