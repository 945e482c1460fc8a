/*
 * Wraps another JobTrackingDataInfo so a job's tracking figures can be kept in the session under
 * SESSION_KEY for a later download. Each interface method forwards straight to the wrapped object
 * without caching or changing the value, so the figures read are whatever that object returns at
 * the time of the call.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lui.model.JobTrackingDataInfo;

/**
 * Holds the tracking data of a job to be delivered as a download.
 */
public class TrackingEventsOverviewDownloadData implements JobTrackingDataInfo {

    /** key identifying this object in a session */
    public static final String SESSION_KEY = TrackingEventsOverviewDownloadData.class.getSimpleName() + ".sessionKey";

    /**
     * The only state; every accessor reads through it.
     */
    private final JobTrackingDataInfo mTrackingData;

    /**
     * The argument is not checked, so a null one surfaces as a NullPointerException on the first
     * accessor call.
     */
    public TrackingEventsOverviewDownloadData(JobTrackingDataInfo trackingData) {
        mTrackingData = trackingData;
    }

    /* (non-Javadoc)
     * @see com.mitevik.lui.model.JobTrackingDataInfo#isClassicListservListDelivery()
     */
    @Override
    public boolean isClassicListservListDelivery() {
        // Like every method below, this is a plain pass-through; no value is computed or copied
        // here.
        return mTrackingData.isClassicListservListDelivery();
    }

    /* (non-Javadoc)
     * @see com.mitevik.lui.model.JobTrackingDataInfo#isHosted()
     */
    @Override
    public boolean isHosted() {
        return mTrackingData.isHosted();
    }

    /* (non-Javadoc)
     * @see com.mitevik.lui.model.JobTrackingDataInfo#isSubscriberDetailsForBouncesAvailable()
     */
    @Override
    public boolean isSubscriberDetailsForBouncesAvailable() {
        return mTrackingData.isSubscriberDetailsForBouncesAvailable();
    }

    /* (non-Javadoc)
     * @see com.mitevik.lui.model.JobTrackingDataInfo#isSubscriberDetailsForRecipientsAvailable()
     */
    @Override
    public boolean isSubscriberDetailsForRecipientsAvailable() {
        return mTrackingData.isSubscriberDetailsForRecipientsAvailable();
    }

    /* (non-Javadoc)
     * @see com.mitevik.lui.model.JobTrackingDataInfo#isSubscriberDetailsForRateAvailable()
     */
    @Override
    public boolean isSubscriberDetailsForRateAvailable() {
        return mTrackingData.isSubscriberDetailsForRateAvailable();
    }

    /**
     * The job ID comes from the wrapped data, so it cannot drift from the figures it labels.
     */
    @Override
    public String getJobID() {
        return mTrackingData.getJobID();
    }

    @Override
    public String getTitle() {
            return mTrackingData.getTitle();
    }

    @Override
    public long getSendTimeStamp() {
        return mTrackingData.getSendTimeStamp();
    }

    @Override
    public long getRecipientsCount() {
        return mTrackingData.getRecipientsCount();
    }

    @Override
    public long getUnbouncedCount() {
        return mTrackingData.getUnbouncedCount();
    }

    /**
     * The rate is not recalculated from the counts here; it is whatever the wrapped object
     * reports.
     */
    @Override
    public double getUnBounceRate() {
        return mTrackingData.getUnBounceRate();
    }

    @Override
    public boolean isBounceRateUnexpected() {
        return mTrackingData.isBounceRateUnexpected();
    }

    @Override
    public boolean isTrackingPossible() {
        return mTrackingData.isTrackingPossible();
    }

    @Override
    public boolean isUniqueCountingPossible() {
        return mTrackingData.isUniqueCountingPossible();
    }

    @Override
    public long getOpenUpCount() {
        return mTrackingData.getOpenUpCount();
    }

    /**
     * The percentage getters differ only in their reference base, such as unbounced, total or
     * opened recipients, all as defined by the wrapped object.
     */
    @Override
    public double getPercentageOfClicksVsUnbounced() {
        return mTrackingData.getPercentageOfClicksVsUnbounced();
    }

    @Override
    public double getPercentageOfClicksVsTotal() {
        return mTrackingData.getPercentageOfClicksVsTotal();
    }

    @Override
    public double getPercentageOfOpensVsUnbounced() {
        return mTrackingData.getPercentageOfOpensVsUnbounced();
    }

    @Override
    public double getPercentageOfOpensVsTotal() {
        return mTrackingData.getPercentageOfOpensVsTotal();
    }

    @Override
    public long getUnopenedCount() {
        return mTrackingData.getUnopenedCount();
    }

    @Override
    public double getPercentageOfUnOpensVsTotal() {
        return mTrackingData.getPercentageOfUnOpensVsTotal();
    }

    /**
     * Counts are passed on as longs without range checks.
     */
    @Override
    public long getEventCount() {
        return mTrackingData.getEventCount();
    }

    @Override
    public double getPercentageOfMobileClicksVsClicks() {
        return mTrackingData.getPercentageOfMobileClicksVsClicks();
    }

    @Override
    public double getPercentageOfMobileUnSubscribesVsUnSubscribes() {
        return mTrackingData.getPercentageOfMobileUnSubscribesVsUnSubscribes();
    }

    @Override
    public long getUnsubscribeCount() {
        return mTrackingData.getUnsubscribeCount();
    }

    @Override
    public double getPercentageOfMobileOpensVsOpened() {
        return mTrackingData.getPercentageOfMobileOpensVsOpened();
    }

    @Override
    public boolean isAutoBounceHandling() {
        return mTrackingData.isAutoBounceHandling();
    }

    /**
     * These capability flags come from the wrapped data, and downloads can use them to decide
     * which event columns are meaningful.
     */
    @Override
    public boolean isOpenUpEventsPossible() {
        return mTrackingData.isOpenUpEventsPossible();
    }

    @Override
    public boolean isClickTypeEventsPossible() {
        return mTrackingData.isClickTypeEventsPossible();
    }

    /**
     * The bounce count and rate are forwarded separately, so they stay consistent only as far as
     * the wrapped object keeps them so.
     */
    @Override
    public long getBounceCount() {
        return mTrackingData.getBounceCount();
    }

    @Override
    public double getBounceRate() {
        return mTrackingData.getBounceRate();
    }

    @Override
    public boolean isUnsubscribeCountingPossible() {
        return mTrackingData.isUnsubscribeCountingPossible();
    }

    @Override
    public boolean isOpenRateUnexpected() {
        return mTrackingData.isOpenRateUnexpected();
    }

    @Override
    public double getOpenRate() {
        return mTrackingData.getOpenRate();
    }

    @Override
    public boolean isClickRateUnexpected() {
        return mTrackingData.isClickRateUnexpected();
    }

    @Override
    public double getClickRate() {
        return mTrackingData.getClickRate();
    }

    @Override
    public long getClickCount() {
        return mTrackingData.getClickCount();
    }

    @Override
    public double getPercentageOfClicksVsOpened() {
        return mTrackingData.getPercentageOfClicksVsOpened();
    }

    /**
     * The last delegation; adding a method to JobTrackingDataInfo requires a matching forward
     * here.
     */
    @Override
    public double getUnsubscribeRate() {
        return mTrackingData.getUnsubscribeRate();
    }
}
