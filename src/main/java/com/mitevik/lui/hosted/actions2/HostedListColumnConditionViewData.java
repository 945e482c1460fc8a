package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputValidatorDate;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionDateFieldProfileValue;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionProfileValue;
import com.mitevik.lui.model.v06.HostedRecipientDayOrTimeFilteringUnitType;
import com.mitevik.lui.model.v06.JobDeliveryDayOrTimeColumnValueComparisonCondition;
import com.mitevik.lui.model.v06.ValueRangeComparisonCondition;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Vector;

/**
 * Represents a filter condition view for a column/property in the filtering definition UI.
 * This is an abstract class, to be implemented/derived for specific groups of operators for a column/property type or other characteristics.
 *
 */
public abstract class HostedListColumnConditionViewData extends SubscribersFilterConditionViewData
{
    // Index of the user column this condition filters on; negative if there is none
    protected int mUserColumnIndex;
    // Operand for single value comparisons
    protected String mComparisonOperand;
    // Lower boundary for lower boundary and range comparisons
    protected String mLowerBoundaryOperand;
    // Upper boundary for upper boundary and range comparisons
    protected String mUpperBoundaryOperand;

    /**
     * Filled by subclasses; the getter hands out this same vector, so changes made through it
     * change this view's options.
     */
    protected Vector<HTMLSelectOption> mAvailableFilterTypeOptions = new Vector ();
    /**
     * Date input pattern for the screen, taken from the session's settings in modelToView.
     */
    protected String mDayInputFormatForView;
    /**
     * Pattern in which the model stores date operands; equals the view pattern when nothing more
     * specific applies.
     */
    protected String mDayInputFormatInModel;
    /**
     * Strict formatter for the view pattern in the filter's time zone; null until modelToView
     * runs.
     */
    protected SimpleDateFormat mDayInputFormatterForView;
    //~--- constructors -------------------------------------------------------

    protected HostedListColumnConditionViewData(SubscribersFilterConditionGroupViewData aParentViewData, int aUserColumnIndex)
    {
        super(aParentViewData);
        this.mUserColumnIndex = aUserColumnIndex;
    }

    // Getters
    public int getUserColumnIndex()
    {
        return mUserColumnIndex;
    }

    //~--- methods ------------------------------------------------------------

    @Override
    public void resetValue() {
        // Clears all operands
        mComparisonOperand = mLowerBoundaryOperand = mUpperBoundaryOperand = null;
    }

    // List of available filter types for a column for the user to select.
    public Vector<HTMLSelectOption> getAvailableFilterTypeOptions() {
        return mAvailableFilterTypeOptions;
    }

    /**
     * Override to set up auxiliary settings for a day or time (date/time/datetime) filter.
     * Does nothing by default.
     *
     * @param aKeepModelValuesUnchanged
     * @param anOverrideIsoTimeZone
     * @param aCondition
     */
    protected void setAuxiliaryFilterSettingsForDayOrTimeFilter(
            boolean aKeepModelValuesUnchanged,
            boolean anOverrideIsoTimeZone,
            ValueRangeComparisonCondition aCondition)
    {   
    }
    
    public abstract String getFilterType_String();

    public abstract void setFilterType_String(String aFilterTypeString);

    /**
     * Short text description of the selected filter type for display, as supplied by the implementation.
     */
    public abstract String getFilterTypeInfo();

    //~--- methods ------------------------------------------------------------

    // Unwrap SubscribersFilterCondition object and set internal variables
    @Override
    public void modelToView(SubscribersFilterCondition aModelCondition)
            throws InternalServerException
    {
        super.modelToView(aModelCondition);
        UserColumnDefinition aUserColumnDefinition = null;
        // A negative index means no column, so only the condition-type checks below can choose the
        // model pattern.
        if (mUserColumnIndex >= 0) {
        	aUserColumnDefinition = mParentViewData.getUserColumnDefinition(mUserColumnIndex);
        }

        // Read first because it is also the last fallback for the model pattern.
        mDayInputFormatForView = LUIMain.getDateInputFormat(this.mParentViewData.getSession(), false);
        // Priority: a date validator on the column, then a job delivery condition's format, then a
        // date profile field's pattern, otherwise the view pattern, which makes convertDateOperand
        // a no-op.
        if (aUserColumnDefinition != null && aUserColumnDefinition.getmInputValidator() instanceof UserColumnInputValidatorDate)
        {
            mDayInputFormatInModel = ((UserColumnInputValidatorDate) aUserColumnDefinition.getmInputValidator()).getmFormatPattern();
        }
        else if (aModelCondition instanceof JobDeliveryDayOrTimeColumnValueComparisonCondition) {
            mDayInputFormatInModel = ((JobDeliveryDayOrTimeColumnValueComparisonCondition)aModelCondition).getDayInputFormat();
        }
        else if (aModelCondition instanceof SubscribersFilterConditionDateFieldProfileValue) {
            mDayInputFormatInModel = ((SubscribersFilterConditionDateFieldProfileValue)aModelCondition).getDateFormatPattern();
        }
        else {
            mDayInputFormatInModel = mDayInputFormatForView;
        }
        // Non-lenient, so an out-of-range field such as day 32 fails to parse instead of rolling
        // into the next month.
        mDayInputFormatterForView = new SimpleDateFormat(mDayInputFormatForView);
        mDayInputFormatterForView.setLenient(false);
        // Uses the filter's time zone, not the server default, so parsed and formatted values
        // agree with the rest of the filter.
        mDayInputFormatterForView.setTimeZone(mParentViewData.getSubscribersFilterTimeZone());

        // Only profile value conditions carry operands; other condition types leave the current
        // operands as they are.
        if (aModelCondition instanceof SubscribersFilterConditionProfileValue) {
            SubscribersFilterConditionProfileValue aConditionProfileValue = (SubscribersFilterConditionProfileValue) aModelCondition;
            mComparisonOperand = aConditionProfileValue.getComparisonOperand();
            mLowerBoundaryOperand = aConditionProfileValue.getLowerBoundaryOperand();
            mUpperBoundaryOperand = aConditionProfileValue.getUpperBoundaryOperand();
        }
    }

    /**
     * Re-renders a date string from sourcePattern into targetPattern, e.g. "yyyy-MM-dd" to
     * "MM/dd/yyyy" moves the year to the end. Both formatters are strict and use the filter's time
     * zone.
     */
    protected String convertDateOperand(String strModelValueDate, String sourcePattern, String targetPattern)
    {
        String strConvertedValue = strModelValueDate;
        // Patterns are compared as strings; when they are equal the value is returned as given,
        // without being parsed.
        if (!sourcePattern.equals(targetPattern))
        {
            SimpleDateFormat simpleDateFormatSource = new SimpleDateFormat(sourcePattern);
            simpleDateFormatSource.setLenient(false);
            simpleDateFormatSource.setTimeZone(mParentViewData.getSubscribersFilterTimeZone());

            SimpleDateFormat simpleDateFormatTarget = new SimpleDateFormat(targetPattern);
            simpleDateFormatTarget.setLenient(false);
            simpleDateFormatTarget.setTimeZone(mParentViewData.getSubscribersFilterTimeZone());

            java.util.Date parsedDate = simpleDateFormatSource.parse(strModelValueDate, new ParsePosition(0));
            if (parsedDate != null)
            {
                strConvertedValue = simpleDateFormatTarget.format(parsedDate);
            }
        }
        return strConvertedValue;
    }

    /**
     * Override to change formatting for displaying operands on screen. Returns the operand unchanged by default.
     */
    protected String getOperandForDisplay(String aModelOperand, boolean isLowerBoundaryOperand, boolean isUpperBoundaryOperand)
    {
        return aModelOperand;
    }
    
    /**
     * Sets the display forms of the operands on the condition.
     * Does nothing for multi-select comparisons or when the filtering unit is not picked verbatim.
     */
    protected void setOperandsForDisplay(ValueRangeComparisonCondition aCondition)
    {
        // Display forms apply only to verbatim-picked values; relative units (days, weeks, months)
        // and multi-select comparisons get none.
        if (isMultiSelectOperandComparison() ||
        	(getFilteringUnitType() != HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM))
        {
            return;
        }
        // A single-operand comparison uses only the comparison operand; a range sets both boundary
        // display forms.
        if (isSingleOperandValueComparison())
        {
            aCondition.setComparisonOperandForDisplay(getOperandForDisplay(mComparisonOperand, false, false));
        }
        else
        {
            if (isLowerBoundaryOnlyComparison() || isRangeComparison())
            {
                aCondition.setLowerBoundaryOperandForDisplay(getOperandForDisplay(mLowerBoundaryOperand, true, false));
            }
            if (isUpperBoundaryOnlyComparison() || isRangeComparison())
            {
                aCondition.setUpperBoundaryOperandForDisplay(getOperandForDisplay(mUpperBoundaryOperand, false, true));
            }
        }
    }
    
    @Override
    public void doAfterSubmitForDialogReload()
    {
        // For a one-sided comparison, the unused boundary is cleared to "" rather than null. When
        // it was null this counts as a change through the setter.
        if (isLowerBoundaryOnlyComparison()) {
            String aLowerBoundaryOperand = getLowerBoundaryOperand();
            String anUpperBoundaryOperand = getUpperBoundaryOperand();
            // Move any value submitted for Upper boundary into Lower, to keep things less surprising for user at next screen view.
            if (aLowerBoundaryOperand == null || aLowerBoundaryOperand.isEmpty()) {
                setLowerBoundaryOperand(anUpperBoundaryOperand);
            }
            setUpperBoundaryOperand("");
        }
        else if (isUpperBoundaryOnlyComparison()) {
            String aLowerBoundaryOperand = getLowerBoundaryOperand();
            String anUpperBoundaryOperand = getUpperBoundaryOperand();
            // Move any value submitted for Lower boundary into Upper boundary, to keep things less surprising for user at next screen view.
            if (anUpperBoundaryOperand == null || anUpperBoundaryOperand.isEmpty()) {
                setUpperBoundaryOperand(aLowerBoundaryOperand);
            }
            setLowerBoundaryOperand("");
        }
    }

    // Simple helpers for the view, overridden by implementations.
    public boolean isSingleSelectOperandComparison() { return false; }
    public boolean isMultiSelectOperandComparison() { return false; }
    public boolean isSubscribeTimeComparison() { return false; }

    /**
     * Helper to check if showing day and/or clock time picker for respective time units.
     */
    public boolean isDayOrTimeComparison() { return false; }

    /**
     * Whether selecting a day or time relative to now is supported.
     */
    public boolean isDayOrTimeAfterNowSupported() { return false; }

    /**
     * Whether this is a boolean filter.
     */
    public boolean isBooleanFilter() { return false; }
    public boolean isSingleOperandValueComparison() { return false; }

    /**
     * Determines if selected a filter where no further input is needed.
     */
    public boolean isComparisonWithoutFurtherInput() { return false; }
    public boolean isAgeComparison() { return false; }
    public boolean isLowerBoundaryOnlyComparison() { return false; }

    /**
     * Defaults to verbatim, so setOperandsForDisplay runs unless a subclass picks a relative unit.
     */
    public HostedRecipientDayOrTimeFilteringUnitType getFilteringUnitType() { 
    	return HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM; 
    }
    public boolean isFilteringUnitPickedVerbatim() { return (getFilteringUnitType() == HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM); }
    public boolean isFilteringUnitDays() { return (getFilteringUnitType() == HostedRecipientDayOrTimeFilteringUnitType.DAYS); }
    public boolean isFilteringUnitMonths() { return (getFilteringUnitType() == HostedRecipientDayOrTimeFilteringUnitType.MONTHS); }
    public boolean isFilteringUnitWeeks() { return (getFilteringUnitType() == HostedRecipientDayOrTimeFilteringUnitType.WEEKS); }

    /**
     * Simple helper method to determine modes where just comparing days and months ignoring year.
     */
    public boolean isDayMonthComparison() { return false; }
    public boolean isMonthOrDayMonthComparison() { return false; }

    public boolean isUpperBoundaryOnlyComparison() { return false; }
    // Just an auxiliary method to help the view
    public boolean isRangeComparison() { return false; }

    /**
     *
     * @return value of LowerBoundaryOperand property
     */
    public String getLowerBoundaryOperand() { return mLowerBoundaryOperand; }

    /**
     *
     * @param lowerBoundaryOperand
     *
     * Sets the value of the LowerBoundaryOperand property
     */
    public void setLowerBoundaryOperand(String lowerBoundaryOperand)
    {
        // Marks the condition changed only when the value differs, so resubmitting the same value
        // is not a change.
        if (!Util.areObjectsEqual(mLowerBoundaryOperand, lowerBoundaryOperand)) {
            this.mLowerBoundaryOperand = lowerBoundaryOperand;
            setChanged(true);
        }
    }

    /**
     *
     * @return value of UpperBoundaryOperand property
     */
    public String getUpperBoundaryOperand() { return mUpperBoundaryOperand; }

    /**
     *
     * @param upperBoundaryOperand
     *
     * Sets the value of the UpperBoundaryOperand property
     */
    public void setUpperBoundaryOperand(String upperBoundaryOperand)
    {
    	if (!Util.areObjectsEqual(mUpperBoundaryOperand, upperBoundaryOperand)) {
    		this.mUpperBoundaryOperand = upperBoundaryOperand;
    		setChanged(true);
    	}
    }

    /**
     * @return
     *        value of ComparisonOperand property
     */
    public String getComparisonOperand() { return mComparisonOperand; }
    /**
     * Delegates to the parent group, so all conditions in one group answer the same.
     */
    public boolean isForMailJobDelivery() { return this.mParentViewData.isForMailJobDelivery(); }

    /**
     * @param comparisonOperand
     *
     * Sets the value of the ComparisonOperand property
     */
    public void setComparisonOperand(String comparisonOperand) {
    	if (!Util.areObjectsEqual(mComparisonOperand, comparisonOperand)) {
    		mComparisonOperand = comparisonOperand;
    		setChanged(true);
    	}
    }
}
