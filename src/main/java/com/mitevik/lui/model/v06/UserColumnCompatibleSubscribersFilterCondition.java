package com.mitevik.lui.model.v06;

import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.hosted.model.it030.ZUserColumnsInfo;

import java.io.Serializable;

public class UserColumnCompatibleSubscribersFilterCondition implements Serializable
{
    private static final long serialVersionUID = -5818978164633836896L;

    private UserColumnDefinition mColumnDefinition;
    private SubscribersFilterConditionGroup mCondition;

    /** Time-stamp to check compatibility of condition with last version of shadow DB.
     *  If DB-structure of all columns was not changed, this time-stamp is more than MODIFY-DATES
     *  of all these columns, so compatibility check can be skipped.
     *  If time-stamp = -1, than the compatibility check was positive */
    private long mCompatibilityCheckTimeStamp;

    public UserColumnCompatibleSubscribersFilterCondition(UserColumnDefinition userColumn, SubscribersFilterConditionGroup rootCondition, long compatibilityCheckTimeStamp)
    {
        mCompatibilityCheckTimeStamp = compatibilityCheckTimeStamp;
        mColumnDefinition = userColumn;
        mCondition = rootCondition;
    }

    /**
     * Passes the same column definition and condition group references, so clone shares them with
     * the source.
     */
    private UserColumnCompatibleSubscribersFilterCondition(UserColumnCompatibleSubscribersFilterCondition source)
    {
        this(source.mColumnDefinition, source.mCondition, source.mCompatibilityCheckTimeStamp);
    }

    @Override
    public Object clone()
    {
        return new UserColumnCompatibleSubscribersFilterCondition(this);
    }

    /** Method provides identity comparison of column definitions and
     *  if it is true updates compatibility check time-stamp to given one if it is more than -1.
     *  Compatibility check result does not depend on time-stamp, so it can be skipped if
     *  equality comparison with already checked columns is true.
     *  @return If comparison says that column are not to be compatible, then user column and it's conditions
     *  are not retained.
     */
    public boolean checkCompatibilityAndUpdateTimeStamp(UserColumnDefinition currentColumnDefinition, long currentCompatibilityCheckTimeStamp)
    {
        // Equal stamps return true without comparing definitions, even when both are -1.
        if(currentCompatibilityCheckTimeStamp == mCompatibilityCheckTimeStamp) {
            return true;
        }
        // Definitions are compared ignoring ZUserColumnsInfo.ATTRIBUTES_TO_IGNORE. A mismatch
        // returns false and leaves the stored stamp untouched.
        if(!currentColumnDefinition.equalsIgnoreAttributes(mColumnDefinition, ZUserColumnsInfo.ATTRIBUTES_TO_IGNORE)) {
            return false;
        }
        // A -1 argument is never stored, so the previous stamp is kept.
        if(currentCompatibilityCheckTimeStamp > -1) {
            mCompatibilityCheckTimeStamp = currentCompatibilityCheckTimeStamp;
        }
        return true;
    }

    /**
     *  Comparison by time-stamp is a quick check for the most scenarios,
     *  comparison by column definition is a safe backup check of compatibility.
     *  @return True if condition is applicable to column, described by given source columnDefinition and timestamp.
     */
    public boolean checkCompatibility(UserColumnDefinition sourceColumnDefinition, long sourceTimeStamp)
    {
        // && binds tighter than ||. A source stamp of -1 never matches by stamp and always falls
        // back to comparing definitions.
        return sourceTimeStamp != -1 && sourceTimeStamp == mCompatibilityCheckTimeStamp
            || sourceColumnDefinition.equalsIgnoreAttributes(mColumnDefinition, ZUserColumnsInfo.ATTRIBUTES_TO_IGNORE);
    }

    public SubscribersFilterConditionGroup getConditionGroup()
    {
        return mCondition;
    }

    /** @return Column definition for which compatibility of condition is checked */
    public UserColumnDefinition getColumnDefinition()
    {
        return mColumnDefinition;
    }
}
