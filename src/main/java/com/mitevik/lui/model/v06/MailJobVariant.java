/*
 * Holds one content variant of a mail job: the subject and content with user drop-ins replaced,
 * the preview and ViB content, the tracked links, flags for which special URLs were found, and
 * per-variant counters and report caches. Reports and callers read and update it over time. The
 * report caches are volatile fields that methods first copy into locals before testing them. The
 * tracking event distribution report is transient, so after deserialization it is null and is
 * built again on first request. Counters change only inside synchronized methods.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.model.DropInReplacer;
import com.mitevik.lui.model.it019.BufferedMailJobEventCounts;
import com.mitevik.lui.model.it019.Content;
import com.mitevik.lui.model.it019.DistributionReportResultBuffer;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.MailJobTrackingEventDistributionReport;
import com.mitevik.lui.model.it019.SumReportResultBuffer;
import com.mitevik.lui.model.it019.TrackedLink;
import com.mitevik.lui.model.it019.TrackingInfo;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.ZLinkInfo;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.tracking.form.TrackingInfoForm;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

public class MailJobVariant implements Serializable
{
	private static final long serialVersionUID = 7224113685198817444L;

	@Nullable private String mCustomTitle;
	@Nullable private Vector<TrackedLink> mLinks;
	/**
	 * Set once from the constructor's delivery time; the latest time starts equal to it and only
	 * setLatestDeliveryTime moves it.
	 */
	private final long mEarliestDeliveryTime;
	private long mLatestDeliveryTime;
	@NotNull private final ContentData mContentWithUserDropInsReplaced;
	@NotNull private final String mSubjectWithUserDropInsReplaced;
	@NotNull private final ContentData mContentForPreview;
	@Nullable private final ContentData mContentForViB;
	/**
	 * Per-key flags handed to DropInReplacer to build a checker; the copy constructor and
	 * getNewVariantDataWithSameReplacedDropInsNotEmpty each give the new object its own copy of
	 * this map.
	 */
	@Nullable private final HashMap<String, Boolean> mReplacedDropInsNotEmpty;
	public final boolean mForwardToFriendURLFound;
	public final boolean mSocialSharingURLFound;
	public final boolean mUnsubscribeURLFound;
	public final boolean mSubscribeURLFound;
	/**
	 * Null means no count is kept yet; it becomes 0 in the constructor only when an unsubscribe
	 * URL was found, or 1 on the first increaseUnsubscribeCount.
	 */
	@Nullable private volatile Integer mUnsubscribeCount;
	@Nullable private BufferedMailJobEventCounts mBufferedEventCounts;
	/**
	 * Transient, so a deserialized variant has no report and
	 * isTrackingEventOverviewResultBufferOutdated returns true until
	 * getTrackingEventDistributionReport stores a new one.
	 */
	@Nullable private transient volatile MailJobTrackingEventDistributionReport mTrackingEventDistributionReport;
	@Nullable private volatile DistributionReportResultBuffer mTrackingEventsOverviewReportResultBuffer;
	@Nullable private volatile SumReportResultBuffer mSumReportResultBuffer;
	@Nullable private volatile DistributionReportResultBuffer mDistributionReportResultBuffer;
	/**
	 * Written only under the object lock in addToSentRecipientsCount, but read by
	 * getSentRecipientsCount without it.
	 */
	private int mSentRecipientsCount;

	public MailJobVariant(
			@Nullable String customTitle,
			@NotNull String subjectWithUserDropInsReplaced,
			@NotNull ContentData contentWithUserDropInsReplaced,
			@NotNull ContentData contentForPreview,
			@Nullable ContentData contentForViB,
			@Nullable Vector<TrackedLink> links,
			boolean forwardToFriendURLFound,
			boolean socialSharingURLFound,
			boolean unsubscribeURLFound,
			boolean subscribeURLFound,
			@Nullable HashMap<String, Boolean> replacedDropInsNotEmpty,
			long deliveryTime)
	{
		mCustomTitle = customTitle;
		mSubjectWithUserDropInsReplaced = subjectWithUserDropInsReplaced;
		mContentWithUserDropInsReplaced = contentWithUserDropInsReplaced;
		mContentForPreview = contentForPreview;
		mContentForViB = contentForViB;
		mLinks = links;
		mForwardToFriendURLFound = forwardToFriendURLFound;
		mSocialSharingURLFound = socialSharingURLFound;
		mUnsubscribeURLFound = unsubscribeURLFound;
		mSubscribeURLFound = subscribeURLFound;
		mReplacedDropInsNotEmpty = replacedDropInsNotEmpty;
		mEarliestDeliveryTime = deliveryTime;
		mLatestDeliveryTime = deliveryTime;

		// With an unsubscribe URL the count reads 0 rather than null before any unsubscribe
		// arrives.
		if (mUnsubscribeURLFound)
		{
			mUnsubscribeCount = 0;
		}
	}

	public MailJobVariant(@NotNull MailJobVariant original)
	{
		mCustomTitle = original.mCustomTitle;
		mSubjectWithUserDropInsReplaced = original.mSubjectWithUserDropInsReplaced;
		mContentWithUserDropInsReplaced = original.mContentWithUserDropInsReplaced;
		mContentForPreview = original.mContentForPreview;
		mContentForViB = original.mContentForViB;

		// Each link is copied into a new vector, so adding links to the copy leaves the original's
		// list untouched.
		if (original.mLinks != null)
		{
			mLinks = new Vector<>();
			for (TrackedLink link : original.mLinks)
			{
				mLinks.add(new TrackedLink(link));
			}
		}
		else
		{
			mLinks = null;
		}

		mForwardToFriendURLFound = original.mForwardToFriendURLFound;
		mSocialSharingURLFound = original.mSocialSharingURLFound;
		mUnsubscribeURLFound = original.mUnsubscribeURLFound;
		mSubscribeURLFound = original.mSubscribeURLFound;
		// Integer is immutable, so later increments on either object replace its own reference and
		// do not affect the other.
		mUnsubscribeCount = original.mUnsubscribeCount;

		mReplacedDropInsNotEmpty = original.mReplacedDropInsNotEmpty != null ? new HashMap<>(original.mReplacedDropInsNotEmpty) : null;

		mEarliestDeliveryTime = original.mEarliestDeliveryTime;
		mLatestDeliveryTime = original.mLatestDeliveryTime;
		// Event counts and report buffers are shared by reference; mSentRecipientsCount is not
		// copied, so the copy starts at 0.
		mBufferedEventCounts = original.mBufferedEventCounts;
		mTrackingEventDistributionReport = original.mTrackingEventDistributionReport;
		mTrackingEventsOverviewReportResultBuffer = original.mTrackingEventsOverviewReportResultBuffer;
		mSumReportResultBuffer = original.mSumReportResultBuffer;
		mDistributionReportResultBuffer = original.mDistributionReportResultBuffer;
	}

	public long getEarliestDeliveryTime()
	{
		return mEarliestDeliveryTime;
	}

	public long getLatestDeliveryTime()
	{
		return mLatestDeliveryTime;
	}

	public void setLatestDeliveryTime(long latestDeliveryTime)
	{
		mLatestDeliveryTime = latestDeliveryTime;
	}

	@NotNull
	public String getTitle(@NotNull User user, @NotNull ResourceBundle res)
	{
		// Without a custom title, the default title is built from the earliest delivery time, not
		// the latest.
		return getTitle(user, res, mCustomTitle, getEarliestDeliveryTime());
	}

	@NotNull
	public static String getTitle(@NotNull User user, @NotNull ResourceBundle res, @Nullable String customTitle, long deliveryTime)
	{
		// Any non-null custom title is returned unchanged.
		if (customTitle != null)
		{
			return customTitle;
		}

		// The delivery time is formatted with the user's preferences; res is cast to LUIResources,
		// so any other ResourceBundle type throws ClassCastException here.
		return Util.format(
			res,
			"handledJobs/quickReport.msg.defaultVariantTitle",
			new Object[]{DateUtil.getDateTimeString(deliveryTime, PreferencesUser.getPreferences(user), (LUIResources)res)});
	}

	@Nullable
	public String getCustomTitle()
	{
		return mCustomTitle;
	}

	public void setCustomTitle(@Nullable String customTitle)
	{
		mCustomTitle = customTitle;
	}

	@Nullable
	public Vector<TrackedLink> getLinks()
	{
		return mLinks;
	}

	@NotNull
	public ContentData getContentWithUserDropInsReplaced()
	{
		return mContentWithUserDropInsReplaced;
	}

	@NotNull
	public String getSubjectWithUserDropInsReplaced()
	{
		return mSubjectWithUserDropInsReplaced;
	}

	@NotNull
	public ContentData getContentForPreview()
	{
		return mContentForPreview;
	}

	@Nullable
	public ContentData getContentForViB()
	{
		return mContentForViB;
	}

	@NotNull
	public Vector<ZLinkInfo> getTrackedLinks()
	{
		// Returns the links in the form built by TrackingInfoForm.getLinkInfos from mLinks, which
		// may be null.
		return TrackingInfoForm.getLinkInfos(mLinks);
	}

	public boolean hasTrackedLinks()
	{
		// Both a null and an empty list count as having no tracked links.
		return mLinks != null && !mLinks.isEmpty();
	}

	public boolean isMainContentWithUnsupportedConditionalBlocks(@NotNull String line1, @NotNull String line2)
	{
		// Only the main content of the drop-in-replaced content is checked, not its alt text or
		// the preview content.
		return Content.isContentWithUnsupportedConditionalBlocks(mContentWithUserDropInsReplaced.mainContent, line1, line2);
	}

	public void addTrackedLinks(@Nullable Vector<ZLinkInfo> links)
	{
		// Created on demand, so links can be added to a variant constructed without any.
		if (mLinks == null)
		{
			mLinks = new Vector<>();
		}

		TrackingInfo.addTrackedLinks(mLinks, links);
	}

	/**
	 * Synchronized so that concurrent increments are not lost; the volatile field lets
	 * getUnsubscribeCount see the new value without the lock.
	 */
	public synchronized void increaseUnsubscribeCount()
	{
		if (mUnsubscribeCount == null)
		{
			mUnsubscribeCount = 1;
		}
		else
		{
			mUnsubscribeCount++;
		}
	}

	@Nullable
	public Integer getUnsubscribeCount()
	{
		return mUnsubscribeCount;
	}

	@Deprecated
	public void setUnsubscribeCountDuringToV51DataConversion(@Nullable Integer unsubscribeCount)
	{
		// A null argument keeps the current value, so a conversion pass cannot erase an existing
		// count.
		if (unsubscribeCount != null)
		{
			mUnsubscribeCount = unsubscribeCount;
		}
	}

	@Nullable
	public BufferedMailJobEventCounts getBufferedEventCounts()
	{
		return mBufferedEventCounts;
	}

	public void setBufferedEventCounts(@Nullable BufferedMailJobEventCounts bufferedEventCounts)
	{
		mBufferedEventCounts = bufferedEventCounts;
	}

	@Nullable
	public SumReportResultBuffer getSumReportResultBuffer()
	{
		return mSumReportResultBuffer;
	}

	public void setSumReportResultBuffer(@Nullable SumReportResultBuffer sumReportResultBuffer)
	{
		mSumReportResultBuffer = sumReportResultBuffer;
	}

	@Nullable
	public DistributionReportResultBuffer getDistributionReportResultBuffer()
	{
		return mDistributionReportResultBuffer;
	}

	public void setDistributionReportResultBuffer(@Nullable DistributionReportResultBuffer distributionReportResultBuffer)
	{
		mDistributionReportResultBuffer = distributionReportResultBuffer;
	}

	/**
	 * @param inheritedEventCount may be null
	 */
	@NotNull
	public MailJobTrackingEventDistributionReport getTrackingEventDistributionReport(
			@NotNull User user,
			@NotNull MailJob updatedMailJob,
			@Nullable Integer inheritedEventCount)
			throws InternalServerException
	{
		// The volatile field is read once, so the check and the return use the same report.
		MailJobTrackingEventDistributionReport report = mTrackingEventDistributionReport;

		// a report built under a different open rate metric setting is rebuilt
		if (report == null || report.isOpenRateMetricDisabled() == user.isOpenRateMetricEnabled())
		{
			// The flags match when the settings differ: a report with the metric disabled (true)
			// for a user with it enabled (true) is rebuilt, while disabled (false) with enabled
			// (true) is reused.
			report = new MailJobTrackingEventDistributionReport(updatedMailJob, inheritedEventCount, user);
		}

		// Stored in every case, so a rebuilt report replaces the cached one for later calls and
		// for the buffer check.
		mTrackingEventDistributionReport = report;

		return report;
	}

	@Nullable
	public DistributionReportResultBuffer getTrackingEventsOverviewReportResultBuffer()
	{
		return mTrackingEventsOverviewReportResultBuffer;
	}

	public boolean isTrackingEventOverviewResultBufferOutdated(
			@NotNull Connection connection,
			@NotNull User user)
			throws SQLException
	{
		// Both volatile fields are copied once, so a concurrent setter cannot change them between
		// the checks below.
		DistributionReportResultBuffer resultBuffer = mTrackingEventsOverviewReportResultBuffer;
		MailJobTrackingEventDistributionReport report = mTrackingEventDistributionReport;

		// Short-circuit order means the database is queried only when both objects exist and the
		// buffer was built under the user's current open rate metric setting, using the same
		// equality test as getTrackingEventDistributionReport.
		return
				resultBuffer == null
				|| report == null
				|| resultBuffer.isOpenRateMetricDisabled() == user.isOpenRateMetricEnabled()
				|| resultBuffer.isBufferOutdated(connection, report.getEventDataSources(), false);
	}

	public void setTrackingEventsOverviewReportResultBuffer(@Nullable DistributionReportResultBuffer trackingEventsOverviewReportResultBuffer)
	{
		mTrackingEventsOverviewReportResultBuffer = trackingEventsOverviewReportResultBuffer;
	}

	public synchronized void addToSentRecipientsCount(int recipientsCount)
	{
		// Adds under the object lock; a negative argument lowers the total, and int overflow wraps
		// around.
		mSentRecipientsCount += recipientsCount;
	}

	public int getSentRecipientsCount()
	{
		return mSentRecipientsCount;
	}

	@Nullable
	public DropInReplacer.DropInNotEmptyChecker getDropInNotEmptyChecker()
	{
		// The map may be null; what that yields is up to DropInReplacer.
		return DropInReplacer.getDropInNotEmptyChecker(mReplacedDropInsNotEmpty);
	}

	@Nullable
	public NewContentVariantData getNewVariantDataWithSameReplacedDropInsNotEmpty(
		@NotNull MailJob underlyingMailJob,
		@NotNull String subject,
		@NotNull ContentData contentWithUserDropInsReplaced,
		@NotNull MailJobVariantCollection.ContentVariantInfo contentVariantInfo)
	{
		HashMap<String, Boolean> replacedDropInsNotEmpty = null;

		if (mReplacedDropInsNotEmpty != null)
		{
			// clone returns Object, hence the unchecked cast; the shallow copy is enough because
			// Boolean values are immutable.
			replacedDropInsNotEmpty = (HashMap<String, Boolean>)mReplacedDropInsNotEmpty.clone();
		}

		// Only the drop-in flags come from this variant; the mail job, subject, content and
		// variant info are the caller's.
		return new NewContentVariantData(
			underlyingMailJob,
			subject,
			contentWithUserDropInsReplaced,
			contentVariantInfo,
			replacedDropInsNotEmpty);
	}

	/**
	 * Main content and alt text are each nullable.
	 */
	public record ContentData(@Nullable String mainContent, @Nullable String altText) implements Serializable {}
	public record NewContentVariantData(
		@NotNull MailJob underlyingMailJob,
		@NotNull String subject,
		@NotNull ContentData content,
		@NotNull MailJobVariantCollection.ContentVariantInfo contentVariantInfo,
		@Nullable HashMap<String, Boolean> replacedDropInsNotEmpty){}

	/**
	 * Map key made of a job id and a content variant reference; two keys are equal only when both
	 * parts are equal.
	 */
	public static class HashKey
	{
		@NotNull private final String mJobId;
		@NotNull private final Integer mContentVariantRef;

		public HashKey(@NotNull String jobId, @NotNull Integer contentVariantRef)
		{
			mJobId = jobId;
			mContentVariantRef = contentVariantRef;
		}

		@Override
		public int hashCode()
		{
			// For a job id with hash h and reference 2 the result is 3h + 2, with int wraparound;
			// different pairs can share a hash, and equals then keeps them apart.
			return 3 * mJobId.hashCode() + mContentVariantRef.intValue();
		}

		@Override
		public boolean equals(Object other)
		{
			// instanceof is false for null, so equals(null) returns false.
			if (other instanceof HashKey)
			{
				HashKey otherKey = (HashKey)other;

				return mJobId.equals(otherKey.mJobId) && mContentVariantRef.equals(otherKey.mContentVariantRef);
			}

			return false;
		}
	}
}
