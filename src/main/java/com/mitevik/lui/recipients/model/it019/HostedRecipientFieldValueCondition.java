/*
 * Holds one recipient filter condition: subset settings that say how recipients are filtered, an
 * operator for matching sets of values, an optional condition parameter, an optional upper-limit
 * parameter and a chosen time zone. Subset settings are never edited in place; each setter builds
 * a new ZHostedListFilteredSubsetSettings and stores it only if it differs from the current one,
 * and only then raises the changed flag. Petrifying the condition also petrifies both parameters,
 * and setmSubsetSettings refuses to run afterwards. A field-value or subscribe-date condition
 * counts as incomplete while neither parameter has a value.
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.ChangeAware;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.it030.HostedListFilteredSubsetType;
import com.mitevik.lui.hosted.model.it030.ZHostedListFilteredSubsetSettings;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipCondParamBase;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipCondParamBoolean;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode;

import java.util.ResourceBundle;

public class HostedRecipientFieldValueCondition extends PetrifiableModelBean implements ChangeAware {

    /**
     * Names of request parameters start with "p_"; the two prefixes built from it give "p_limit_"
     * and "p_upper_".
     */
    public static final String PARAMETER_NAME_PREFIX = "p_";
    public static final String LIMIT_PARAMETER_NAME_PREFIX = PARAMETER_NAME_PREFIX + "limit_";
    public static final String UPPER_LIMIT_PARAMETER_NAME_PREFIX = PARAMETER_NAME_PREFIX + "upper_";
    public static final String SUBSCRIBE_DATE_PARAMETER_NAME_SUFFIX = "subscribeDate";


    static final long serialVersionUID = 1431965447315552001L;

    private ZHostedListFilteredSubsetSettings mSubsetSettings;

    /**
     * Starts as SUPERSET until a caller picks another operator.
     */
    private HostedRecipientConditionNode.OperatorType mMultiSetOperator = HostedRecipientConditionNode.OperatorType.SUPERSET;



    /**
     * used if the filtering type is BY_FIELD_VALUE
     * null: no parameter value supplied
     */
    private HostedRecipCondParamBase mConditionParameter;

    /**
     * Transient, so a deserialized condition starts with false here until
     * setmBooleanConditionParameterSupplied is called again.
     */
    private transient boolean mBooleanConditionParameterSupplied;

    /**
     * used if the filtering type is SUBSCRIBE_DATE
     * may be null
     */
    private HostedRecipCondParamBase mUpperLimitParameter;
    /**
     * used if the filtering uses a date
     */
    private String mSelectedTimeZone;
    /**
     * Raised by setNewSubsetSettings and setSelectedTimeZone when a value really changes; the copy
     * constructor does not carry it over, so a copy starts unchanged.
     */
    private boolean mChanged;

    public HostedRecipientFieldValueCondition() {
        super();
        // A new condition starts as a subscriber-subset filter with column index -1 and both
        // relative-date flags off.
        setSubscriberSubsetFiltering();
    }

    /**
     * Subset settings are rebuilt through their copy constructor and both parameters are cloned
     * when present, so petrifying or editing the copy's parameters does not reach the source
     * object.
     */
    public HostedRecipientFieldValueCondition(HostedRecipientFieldValueCondition pOriginalObject) {
        mSubsetSettings = new ZHostedListFilteredSubsetSettings(pOriginalObject.mSubsetSettings);
        mMultiSetOperator = pOriginalObject.mMultiSetOperator;
        if (pOriginalObject.mConditionParameter != null) {
            mConditionParameter = (HostedRecipCondParamBase)pOriginalObject.mConditionParameter.clone();
        }
        if (pOriginalObject.mUpperLimitParameter != null) {
            mUpperLimitParameter = (HostedRecipCondParamBase)pOriginalObject.mUpperLimitParameter.clone();
        }
        this.mBooleanConditionParameterSupplied = pOriginalObject.mBooleanConditionParameterSupplied;
        this.mSelectedTimeZone = pOriginalObject.mSelectedTimeZone;
    }

    /**
     * See base class definition for details.
     */
    @Override
    public void petrify() {
        // The base state is frozen first, then each parameter that is present.
        super.petrify();
        if (mConditionParameter != null) {
            mConditionParameter.petrify();
        }
        if (mUpperLimitParameter != null) {
            mUpperLimitParameter.petrify();
        }
    }

    public synchronized ZHostedListFilteredSubsetSettings getmSubsetSettings() {
        return mSubsetSettings;
    }

    public synchronized void setCustomFiltering() {
        // Column index -1 and both relative flags off, the same shape as the subscriber-subset
        // default.
        setmSubsetSettings(HostedListFilteredSubsetType.CUSTOM, -1, false, false);
    }

    public synchronized void setSubscriberSubsetFiltering() {
        setmSubsetSettings(HostedListFilteredSubsetType.SUBSCRIBERS_FILTER_SUBSET, -1, false, false);
    }

    public void setDateFilteringType(boolean pRelative, boolean pNDayRelativeUpperLimit) {
        // Keeps the current type and column index and swaps only the two relative-date flags, so
        // it relies on mSubsetSettings already being set.
        setNewSubsetSettings(new ZHostedListFilteredSubsetSettings(mSubsetSettings.mType, mSubsetSettings.mColumnIndex, pRelative,
                pNDayRelativeUpperLimit));
    }

    private void setNewSubsetSettings(ZHostedListFilteredSubsetSettings pNewSubsetSettings) {
        // Equal settings are ignored, so calling a setter with the current values leaves the
        // changed flag untouched.
        if (!Util.areObjectsEqual(mSubsetSettings, pNewSubsetSettings)) {
            mSubsetSettings = pNewSubsetSettings;
            setChanged(true);
        }
    }

    public synchronized void setmSubsetSettings(HostedListFilteredSubsetType pType, int pColumnIndex, boolean pNDayRelativeSubscribeDate, boolean pNDayRelativeUpperLimit) {
        // Once petrified the condition rejects new subset settings with PetrificationException.
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        setNewSubsetSettings(new ZHostedListFilteredSubsetSettings(pType, pColumnIndex, pNDayRelativeSubscribeDate, pNDayRelativeUpperLimit));
    }

    public boolean isParameterValueDefinitionIncomplete() {
        // Example: a SUBSCRIBE_DATE condition with only an upper limit supplied is complete, and
        // one with neither limit is incomplete; CUSTOM or subscriber-subset types always return
        // false.
        return ((mSubsetSettings.mType == HostedListFilteredSubsetType.BY_FIELD_VALUE // field-based uses a single parameter
              || mSubsetSettings.mType == HostedListFilteredSubsetType.SUBSCRIBE_DATE) // date-based uses either single parameter or both, so both missing means incomplete
                && isBothLimitsMissing());
    }

    public String getParameterValueDescription(ResourceBundle pResourceBundle) {
        // The message key is the fixed prefix followed by the subset type's string form, so every
        // type needs its own entry in the bundle.
        return pResourceBundle.getString("recipients/simpleHosted/sourceDetails.msg.subsetType." + mSubsetSettings.mType);
    }

    private boolean isBothLimitsMissing() {
        return (!isConditionParameterSupplied() && !isUpperLimitParameterSupplied());
    }

    private boolean isConditionParameterSupplied() {
        // boolean parameters track whether a value was supplied separately
        if (mConditionParameter instanceof HostedRecipCondParamBoolean) {
            // For a boolean parameter, the object being present is not enough; the separate flag
            // set through setmBooleanConditionParameterSupplied decides.
            return mBooleanConditionParameterSupplied;
        }
        else {
            return mConditionParameter != null && mConditionParameter.isValueSupplied();
        }
    }

    private boolean isUpperLimitParameterSupplied() {
        return mUpperLimitParameter != null && mUpperLimitParameter.isValueSupplied();
    }

    public HostedRecipientConditionNode.OperatorType getmMultiSetOperator() {
        return mMultiSetOperator;
    }

    public void setmMultiSetOperator(HostedRecipientConditionNode.OperatorType pMultiSetOperator) {
        mMultiSetOperator = pMultiSetOperator;
    }

    public HostedRecipCondParamBase getmConditionParameter() {
        return mConditionParameter;
    }

    public void setmBooleanConditionParameterSupplied(boolean pBooleanConditionParameterSupplied) {
        this.mBooleanConditionParameterSupplied = pBooleanConditionParameterSupplied;
    }

    public HostedRecipCondParamBase getmUpperLimitParameter() {
        return mUpperLimitParameter;
    }

    public String getSelectedTimeZone() {
        return mSelectedTimeZone;
    }

    public void setSelectedTimeZone(String pSelectedTimeZone) {
        // A time zone equal to the current one does not raise the changed flag.
        if (!Util.areObjectsEqual(mSelectedTimeZone, pSelectedTimeZone)) {
            mSelectedTimeZone = pSelectedTimeZone;
            setChanged(true);
        }
    }

    public boolean isChanged() {
        return mChanged;
    }

    @Override
    public void setChanged(boolean pChanged) {
        this.mChanged = pChanged;
    }
}
