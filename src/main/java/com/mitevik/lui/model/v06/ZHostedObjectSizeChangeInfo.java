/*
 * Records a subscriber count before and after a merge, with growth as a percentage and a flag for
 * when growth falls below a threshold.
 */
package com.mitevik.lui.model.v06;

import java.io.Serializable;

public class ZHostedObjectSizeChangeInfo implements Serializable
{
    private static final long serialVersionUID = 3580297220945828258L;
    /** if mCountBefore==-1 then it is new user => it has no subscribers. */
    public final int mCountBefore;
    public final int mCountNow;
    public final double mGrowth;
    public final boolean mGrowthUnexpected;

    ZHostedObjectSizeChangeInfo(int countBeforeMerge, int countInserted, double deletedThresh)
    {
        // A before count of -1 marks a new user: growth is set to 100 and the flag is never
        // raised.
        if(countBeforeMerge == -1) {
            mCountBefore = countBeforeMerge;
            mCountNow = countInserted;
            mGrowth = 100;
            mGrowthUnexpected = false;
        }
        else {
            mCountBefore = countBeforeMerge;
            mCountNow = countBeforeMerge + countInserted;
            if (countInserted == 0) {
                mGrowth = 0;
            }
            else if (countBeforeMerge == 0) {
                mGrowth = 100;
            }
            else {
                // Example: 200 before and 50 inserted gives 250 now and 100 * (1.25 - 1) = 25.
                mGrowth = 100.0 * (((double) mCountNow / (double) countBeforeMerge) - 1);
            }
            // A negative insert such as -100 on 200 gives -50, which is flagged when the threshold
            // is above -50.
            mGrowthUnexpected = mGrowth < deletedThresh;
        }
    }
}
