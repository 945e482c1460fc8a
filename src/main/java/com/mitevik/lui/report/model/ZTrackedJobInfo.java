/*
 * Immutable record of one tracked job: references, send time and tracking flags. The constructor
 * checks that any click-through job comes with at least one URL reference. The URL array is stored
 * as the reference passed in, not copied.
 */
package com.mitevik.lui.report.model;

public class ZTrackedJobInfo
{
    public final int mJobRef;
    public final String mJobTitle;
    public final String mFullJobID;
    public final long mSendTime;
    public final boolean mBounceInfoAvailable;
    public final boolean mStandardSubmitToListservList;
    public final boolean mOpenUp;
    public final boolean mClickThrough;
    // Remember: For click-through tracked jobs, 
    // this array must contain at least one entry
    public final int[] mURLs;

    public ZTrackedJobInfo(int jobRef, String jobTitle, String fullJobID, long sendTime, boolean bounceInfoAvailable, boolean standardSubmitToListservList, boolean openUp, boolean clickThrough, int[] urls)
    {
        // Checked only when Java assertions are enabled, for example with -ea. Otherwise a null or
        // empty array is accepted for click-through jobs without error.
        assert(!clickThrough || (urls!=null &&urls.length>0)): ("For click-through tracked jobs, at least one url must be registered");
        mJobRef = jobRef;
        mJobTitle = jobTitle;
        mFullJobID = fullJobID;
        mSendTime = sendTime;
        mBounceInfoAvailable = bounceInfoAvailable;
        mStandardSubmitToListservList = standardSubmitToListservList;
        mOpenUp = openUp;
        mClickThrough = clickThrough;
        // Stored by reference, so later changes to the caller's array show through this field.
        mURLs = urls;
    }
}
