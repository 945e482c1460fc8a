package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;

/**
 * Contains settings related to Subscribers List Page
 */
public class HostedObjectSubscribersListDisplayModel {

    //=======================================================================================================
    // Members
    //=======================================================================================================

    /**
     * Filter conditions for subscriber list
     */
    private SubscribersFilterConditionGroup mFilterConditions;

    /**
     * SQL ORDER BY for subscriber list
     */
    private SQLOrderBy mOrderBy;

    /**
     * Timestamp of the hosted object's user columns at the last usability check; -1 if not yet recorded
     */
    private long mOriginalContainerColumnsTimeStamp = -1;

    //=======================================================================================================
    // Properties
    //=======================================================================================================

    public void setFilterConditions(SubscribersFilterConditionGroup aFilterConditions) {
        mFilterConditions = aFilterConditions;
    }

    public long getOriginalContainerColumnsTimeStamp() {
        return mOriginalContainerColumnsTimeStamp;
    }

    public void setOriginalContainerColumnsTimeStamp(long aContainerColumnsTimeStamp) {
        mOriginalContainerColumnsTimeStamp = aContainerColumnsTimeStamp;
    }

    //=======================================================================================================
    // Public Interface
    //=======================================================================================================

    /**
     * Allows validating that this object is still usable against HostedObject
     *
     * @param aHostedObject - HostedObject to check
     * @return true if object is still usable checked against aHostedObject
     */
    public boolean isUsableWith(HostedObjectBase aHostedObject) throws InternalServerException {
        // A value of -1 means nothing is recorded yet. The first check adopts the hosted object's
        // timestamp and always succeeds.
        if (mOriginalContainerColumnsTimeStamp == -1) {
            // This check has a side effect: it stores the timestamp, so later calls compare
            // against it.
            mOriginalContainerColumnsTimeStamp = aHostedObject.getmUserColumnsTimeStamp();
            return true;
        }

        // Any other timestamp makes the settings unusable. For example, stored 100 against current
        // 101 gives false.
        return mOriginalContainerColumnsTimeStamp == aHostedObject.getmUserColumnsTimeStamp();
    }

    public SQLOrderBy getOrderBy() {
        // Returns the stored instance itself, so changes made by the caller affect these settings.
        return mOrderBy;
    }

    public void setOrderBy(SQLOrderBy aOrderBy) {
        // Stores a new SQLOrderBy built from the argument, not the caller's instance. Filter
        // conditions, by contrast, are kept by reference.
        mOrderBy = new SQLOrderBy(aOrderBy);
    }

    public SubscribersFilterConditionGroup getFilterConditions() {
        return mFilterConditions;
    }
}
