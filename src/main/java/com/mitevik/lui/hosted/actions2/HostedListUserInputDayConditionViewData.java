/*
 * Translates a day or time filter on a user-defined date column between the stored model condition
 * and the editable state of the subscribers-list filter form. modelToView fills the select
 * options, adding the NULL and NOT_NULL choices only for optional columns, derives the filter type
 * from the condition's comparison operator and its age and ignoring-years flags, and then loads
 * the operands and calendars that type needs. createInitialModelCondition does the reverse and
 * builds a fresh condition from the chosen type and the operands held in inherited fields.
 * setAuxiliaryFilterSettingsForDayOrTimeFilter turns operands typed in the view date format back
 * into the model format. All three share inherited state: mDayOrTimeFilterType,
 * mFilteringUnitType, the three operands with their before-now flags, and the two day formats.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionDateFieldProfileValue;
import com.mitevik.lui.model.v06.ComparisonOperator;
import com.mitevik.lui.model.v06.HostedRecipientDayOrTimeFilteringUnitType;
import com.mitevik.lui.model.v06.ValueRangeComparisonCondition;

import java.text.ParseException;

/**
 * Day and time filtering condition data for date input fields of user columns.
 */
public class HostedListUserInputDayConditionViewData extends HostedListDayConditionViewData {

    public HostedListUserInputDayConditionViewData(
        final SubscribersFilterConditionGroupViewData parentViewData,
        final SubscribersFilterCondition initialCondition,
        final int displayedConditionNo
    ) throws InternalServerException {
        // modelToView runs only after superclass construction has finished, and a null
        // initialCondition makes it fall back to the default filter type.
        super(parentViewData, displayedConditionNo);

        modelToView(initialCondition);
    }

    /**
     * Perform 'model-to-view' data transformation or initialization.
     * 
     * @param initialCondition
     *            Initialization condition from model for this view data (can be <code>null</code>, in which case
     *            initialization has to be performed without input condition).
     */
    @Override
    public void modelToView(SubscribersFilterCondition initialCondition) throws InternalServerException {
        // The superclass step runs first, so whatever it prepares is already in place before the
        // options below are appended to mAvailableFilterTypeOptions.
        super.modelToView(initialCondition);

        // The OPTIONAL input type marks a column that may hold no value, and only such a column
        // offers the empty and non-empty choices.
        final boolean nullValuesAllowed = (
            mParentViewData.getUserColumnDefinition(mUserColumnIndex).getmInputType() == UserColumnInputType.OPTIONAL);

        if (nullValuesAllowed) {
            /*
             * Options for indicating NULL values, only when these are allowed by the corresponding user column
             * definition.
             */
            mAvailableFilterTypeOptions
                .add(
                    new HTMLSelectOption(
                        DayOrTimeFilterType.NULL.toString(),
                        mBundle.getString("hosted/subscribersList.msg.filterOnlyNullValues")));
            mAvailableFilterTypeOptions
                .add(
                    new HTMLSelectOption(
                        DayOrTimeFilterType.NOT_NULL.toString(),
                        mBundle.getString("hosted/subscribersList.msg.filterOnlyNonNullValues")));
        }

        // These four day options are added after the optional NULL and NOT_NULL options, so for an
        // optional column the null choices come before them in the list.
        mAvailableFilterTypeOptions
            .add(
                new HTMLSelectOption(
                    DayOrTimeFilterType.THIS_DAY.toString(),
                    mBundle.getString("hosted/subscribersList.msg.filterThisDay")));
        mAvailableFilterTypeOptions
            .add(
                new HTMLSelectOption(
                    DayOrTimeFilterType.FROM_DAY.toString(),
                    mBundle.getString("hosted/subscribersList.msg.filterDayFrom")));
        mAvailableFilterTypeOptions
            .add(
                new HTMLSelectOption(
                    DayOrTimeFilterType.TO_DAY.toString(),
                    mBundle.getString("hosted/subscribersList.msg.filterDayTo")));
        mAvailableFilterTypeOptions
            .add(
                new HTMLSelectOption(
                    DayOrTimeFilterType.DAY_RANGE.toString(),
                    mBundle.getString("hosted/subscribersList.msg.filterDayRange")));

        // The hook runs after the four day options, so any options it adds follow them in the
        // select list.
        addAdditionalFilterTypeOptions();

        // With no stored condition, the default is NULL when the column allows empty values and
        // THIS_DAY when it does not.
        if (initialCondition == null) { // Initialize from scratch
            if (nullValuesAllowed) {
                mDayOrTimeFilterType = DayOrTimeFilterType.NULL;
            } else {
                mDayOrTimeFilterType = DayOrTimeFilterType.THIS_DAY;
            }
        } else {
            // The cast assumes the caller passes a date-field profile condition; any other
            // condition subclass fails here with a ClassCastException.
            SubscribersFilterConditionDateFieldProfileValue condition =
                    (SubscribersFilterConditionDateFieldProfileValue) initialCondition;

            mFilteringUnitType = condition.getFilteringUnitType();

            // A null operand is checked first. After that the birthday-age flag wins over the
            // ignoring-years flag, so a condition carrying both flags becomes THIS_AGE.
            if (condition.getComparisonOperator() == ComparisonOperator.EQUAL) { // [... = ???] or extended filters
                if (condition.getComparisonOperand() == null) { // [... = NULL]
                    mDayOrTimeFilterType = DayOrTimeFilterType.NULL;
                } else if (condition.isFilterByBirthdayAge()) { // [... AGE = <days_or_years>]
                    mDayOrTimeFilterType = DayOrTimeFilterType.THIS_AGE;
                } else if (condition.isFilterIgnoringYears()) { // [MONTH(...) = ?? AND DAY(...) = ??]
                    mDayOrTimeFilterType = DayOrTimeFilterType.THIS_MONTH_DAY;
                } else { // [... = <date_or_period>]
                    mDayOrTimeFilterType = DayOrTimeFilterType.THIS_DAY;
                }
            } else if (condition.getComparisonOperator() == ComparisonOperator.NOT_EQUAL) { // [... <> ???]
                if (condition.getComparisonOperand() == null) { // [... <> NULL]
                    mDayOrTimeFilterType = DayOrTimeFilterType.NOT_NULL;
                }
            } else { // [... >= ???], [... <= ???] or [... BETWEEN ??? AND ???]
                // The age flag is tested before the ignoring-years flag, just as in the EQUAL
                // branch. GREATER_OR_EQUAL gives FROM_AGE, LESS_OR_EQUAL gives TO_AGE, and any
                // other operator such as BETWEEN gives AGE_RANGE.
                if (condition.isFilterByBirthdayAge()) {
                    if (condition.getComparisonOperator() == ComparisonOperator.GREATER_OR_EQUAL) { // [... AGE >= ???]
                        mDayOrTimeFilterType = DayOrTimeFilterType.FROM_AGE;
                    } else if (condition.getComparisonOperator() == ComparisonOperator.LESS_OR_EQUAL) { // [... AGE <= ???]
                        mDayOrTimeFilterType = DayOrTimeFilterType.TO_AGE;
                    } else { // [... AGE BETWEEN ??? AND ???]
                        mDayOrTimeFilterType = DayOrTimeFilterType.AGE_RANGE;
                    }
                } else {
                    if (condition.isFilterIgnoringYears()) {
                        if (condition.getComparisonOperator() == ComparisonOperator.EQUAL) {
                            mDayOrTimeFilterType = DayOrTimeFilterType.THIS_MONTH_DAY;
                        } else { // [...(MONTH(...) BETWEEN ?? AND ??) AND (DAY(...) BETWEEN ?? AND ??)]
                            mDayOrTimeFilterType = DayOrTimeFilterType.MONTH_DAY_RANGE;
                        }
                    } else {
                        // Plain dates map each operator to one type. For example, GREATER_OR_EQUAL
                        // with a relative unit becomes FROM_DAY.
                        switch (condition.getComparisonOperator()) {
                            case EQUAL : // [... = <date_or_period>]
                                mDayOrTimeFilterType = DayOrTimeFilterType.THIS_DAY;
                                break;
                            case LESS_OR_EQUAL : // [... <= <date_or_period>]
                                mDayOrTimeFilterType = DayOrTimeFilterType.TO_DAY;
                                break;
                            case GREATER_OR_EQUAL : // [... >= <date_or_period>]
                                mDayOrTimeFilterType = DayOrTimeFilterType.FROM_DAY;
                                break;
                            case BETWEEN : // [... BETWEEN <date_or_period> AND <date_or_period>]
                                mDayOrTimeFilterType = DayOrTimeFilterType.DAY_RANGE;
                                break;
                            default :
                                // An Error, not a checked exception, is thrown, so callers that
                                // catch only Exception do not stop it.
                                throw new Error(
                                    "Invalid/unsupported filtering comparison operator: "
                                        + condition.getComparisonOperator());
                        } // switch
                    }
                }
            }

            /*
             * Initialize operands in different formats as necessary
             */
            if (((mFilteringUnitType != HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM) || (!mDayOrTimeFilterType.mMonthDayWithoutYear))
                && !mDayOrTimeFilterType.mAgeComparison) {
                // This block is reached only for non-age types, and it skips month-day types whose
                // unit is PICKED_VERBATIM. For example, THIS_MONTH_DAY with a relative unit still
                // loads its operand, while FROM_AGE loads nothing here.
                try {
                    // The time zone is read once and used for every calendar computed below, so
                    // all boundaries are resolved in the same zone.
                    String conditionTimeZoneId = mParentViewData.getSubscribersFilterTimeZoneId();

                    // Each of the three blocks runs only when the type's flag asks for that
                    // operand, so a type that needs two boundaries fills two blocks and leaves the
                    // comparison operand untouched.
                    if (mDayOrTimeFilterType.mRequiresComparisonOperand) {
                        mComparisonOperand = condition.getComparisonOperand();

                        if (mFilteringUnitType != HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM) {
                            // For relative units the operand is taken back from now to the
                            // beginning of a day. The comparison operand and the lower boundary
                            // pass true to this call, while the upper boundary passes false.
                            mComparisonCalendar =
                                    condition.getDateTimeForBeginOfDayInThePast(mComparisonOperand, true,
                                        conditionTimeZoneId);
                            // The before-now flag is kept so that createInitialModelCondition can
                            // write it back unchanged.
                            mComparisonOperandRelativeToBeforeNow = condition.isComparisonOperandRelativeToBeforeNow();
                        }
                        // PICKED_VERBATIM
                        else {
                            // The calendar is parsed while mComparisonOperand still holds the
                            // model-format string. Only afterwards is the field replaced by its
                            // view-format form, so swapping these two steps would parse text in
                            // the wrong format.
                            mComparisonCalendar =
                                    condition.getDateTimeForFixedComparisonValue(mComparisonOperand, conditionTimeZoneId);
                            // The operand is read again from the condition, so the conversion
                            // starts from the model-format string rather than from the field.
                            mComparisonOperand =
                                    convertDateOperand(
                                        condition.getComparisonOperand(),
                                        mDayInputFormatInModel,
                                        mDayInputFormatForView);
                        }
                    }

                    if (mDayOrTimeFilterType.mRequiresLowerBoundaryOperand) {
                        mLowerBoundaryOperand = condition.getLowerBoundaryOperand();

                        if (mFilteringUnitType != HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM) {
                            // This is the same relative-unit resolution as for the comparison
                            // operand, and it also passes true.
                            mLowerBoundaryCalendar =
                                    condition.getDateTimeForBeginOfDayInThePast(mLowerBoundaryOperand, true,
                                        conditionTimeZoneId);
                            mLowerBoundaryOperandRelativeToBeforeNow =
                                    condition.isLowerBoundaryOperandRelativeToBeforeNow();
                        }
                        // PICKED_VERBATIM
                        else {
                            // As with the comparison operand, the calendar comes from the
                            // model-format text before the field is converted into the view
                            // format.
                            mLowerBoundaryCalendar =
                                    condition
                                        .getDateTimeForFixedComparisonValue(mLowerBoundaryOperand, conditionTimeZoneId);
                            mLowerBoundaryOperand =
                                    convertDateOperand(
                                        condition.getLowerBoundaryOperand(),
                                        mDayInputFormatInModel,
                                        mDayInputFormatForView);
                        }
                    }

                    if (mDayOrTimeFilterType.mRequiresUpperBoundaryOperand) {
                        mUpperBoundaryOperand = condition.getUpperBoundaryOperand();

                        if (mFilteringUnitType != HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM) {
                            // The upper boundary differs from the other two operands only in
                            // passing false to this call.
                            mUpperBoundaryCalendar =
                                    condition.getDateTimeForBeginOfDayInThePast(mUpperBoundaryOperand, false,
                                        conditionTimeZoneId);
                            mUpperBoundaryOperandRelativeToBeforeNow =
                                    condition.isUpperBoundaryOperandRelativeToBeforeNow();
                        }
                        // PICKED_VERBATIM
                        else {
                            // The calendar is again computed before the view-format conversion
                            // overwrites mUpperBoundaryOperand.
                            mUpperBoundaryCalendar =
                                    condition
                                        .getDateTimeForFixedComparisonValue(mUpperBoundaryOperand, conditionTimeZoneId);
                            mUpperBoundaryOperand =
                                    convertDateOperand(
                                        condition.getUpperBoundaryOperand(),
                                        mDayInputFormatInModel,
                                        mDayInputFormatForView);
                        }
                    }
                } catch (ParseException e) {
                    // A stored operand that cannot be parsed stops model-to-view with an unchecked
                    // Error wrapping the ParseException.
                    throw new Error("Not supposed to happen", e);
                }
            }
        }
    }

    /**
     * Create and initialize value range comparison model condition.
     * 
     * @return New initialized model condition.
     */
    @Override
    protected ValueRangeComparisonCondition createInitialModelCondition() {
        SubscribersFilterConditionDateFieldProfileValue condition = null;

        // Each new condition takes its id from getConditionSeqNo.
        final long conditionId = getConditionSeqNo();

        switch (mDayOrTimeFilterType) {
            // NULL and NOT_NULL set only the operator and leave the operand null, which is exactly
            // the shape modelToView reads back as NULL and NOT_NULL.
            case NULL :
                condition = new SubscribersFilterConditionDateFieldProfileValue(conditionId, mUserColumnIndex);
                condition.setComparisonOperator(ComparisonOperator.EQUAL);
                break;
            case NOT_NULL :
                condition = new SubscribersFilterConditionDateFieldProfileValue(conditionId, mUserColumnIndex);
                condition.setComparisonOperator(ComparisonOperator.NOT_EQUAL);
                break;
            // The three EQUAL types share one shape. The flags set after the switch are what let
            // modelToView tell them apart again.
            case THIS_DAY :
            case THIS_AGE :
            case THIS_MONTH_DAY :
                condition = new SubscribersFilterConditionDateFieldProfileValue(conditionId, mUserColumnIndex);
                condition.setComparisonOperator(ComparisonOperator.EQUAL);
                condition.setComparisonOperand(mComparisonOperand);
                condition.setComparisonOperandRelativeToBeforeNow(mComparisonOperandRelativeToBeforeNow);
                break;
            // Lower-bound filters store their value as the lower boundary operand, not as the
            // comparison operand, so modelToView must read it back through
            // mRequiresLowerBoundaryOperand.
            case FROM_DAY :
            case FROM_AGE :
                condition = new SubscribersFilterConditionDateFieldProfileValue(conditionId, mUserColumnIndex);
                condition.setComparisonOperator(ComparisonOperator.GREATER_OR_EQUAL);
                condition.setLowerBoundaryOperand(mLowerBoundaryOperand);
                condition.setLowerBoundaryOperandRelativeToBeforeNow(mLowerBoundaryOperandRelativeToBeforeNow);
                break;
            case TO_DAY :
            case TO_AGE :
                condition = new SubscribersFilterConditionDateFieldProfileValue(conditionId, mUserColumnIndex);
                condition.setComparisonOperator(ComparisonOperator.LESS_OR_EQUAL);
                condition.setUpperBoundaryOperand(mUpperBoundaryOperand);
                condition.setUpperBoundaryOperandRelativeToBeforeNow(mUpperBoundaryOperandRelativeToBeforeNow);
                break;
            // Range types fill both boundaries and their before-now flags under BETWEEN.
            case DAY_RANGE :
            case AGE_RANGE :
            case MONTH_DAY_RANGE :
                condition = new SubscribersFilterConditionDateFieldProfileValue(conditionId, mUserColumnIndex);
                condition.setComparisonOperator(ComparisonOperator.BETWEEN);
                condition.setLowerBoundaryOperand(mLowerBoundaryOperand);
                condition.setLowerBoundaryOperandRelativeToBeforeNow(mLowerBoundaryOperandRelativeToBeforeNow);
                condition.setUpperBoundaryOperand(mUpperBoundaryOperand);
                condition.setUpperBoundaryOperandRelativeToBeforeNow(mUpperBoundaryOperandRelativeToBeforeNow);
                break;
            default :
                break;
        }

        // These settings apply to every type after the switch. For example, FROM_AGE yields
        // GREATER_OR_EQUAL with the birthday-age flag set, which modelToView maps back to
        // FROM_AGE.
        condition.setFilteringUnitType(mFilteringUnitType);
        condition.setFilterIgnoringYears(mDayOrTimeFilterType.mMonthDayWithoutYear);
        condition.setFilterByBirthdayAge(mDayOrTimeFilterType.mAgeComparison);

        return condition;
    }

    /**
     * Set auxiliary filter settings specific to the day/time filter type of the data object using format conversion if
     * necessary.
     * 
     * @param lowerBoundary
     *            whether the condition currently inputted is for the lower boundary.
     * @param upperBoundary
     *            whether the condition currently inputted is for the upper boundary (if neither, the comparison
     *            operand is converted).
     */
    @Override
    protected void setAuxiliaryFilterSettingsForDayOrTimeFilter(
        boolean lowerBoundary,
        boolean upperBoundary,
        ValueRangeComparisonCondition conditionToSet) {
        // This cast assumes the condition was built by createInitialModelCondition or is of the
        // same date-field subclass.
        SubscribersFilterConditionDateFieldProfileValue condition =
                (SubscribersFilterConditionDateFieldProfileValue) conditionToSet;

        // Conversion happens only for plain dates picked with the PICKED_VERBATIM unit. Age values
        // and month-day values are left exactly as entered.
        if ((!mDayOrTimeFilterType.mMonthDayWithoutYear) && (!mDayOrTimeFilterType.mAgeComparison)
            && (mFilteringUnitType == HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM)) {
            // Lower is tested before upper, so if both flags are true only the lower boundary is
            // converted. If neither is true, the comparison operand is converted.
            if (lowerBoundary) {
                condition.setLowerBoundaryOperand(convertDateOperand(
                    condition.getLowerBoundaryOperand(),
                    mDayInputFormatForView,
                    mDayInputFormatInModel));
            } else if (upperBoundary) {
                condition.setUpperBoundaryOperand(convertDateOperand(
                    condition.getUpperBoundaryOperand(),
                    mDayInputFormatForView,
                    mDayInputFormatInModel));
            } else {
                condition.setComparisonOperand(convertDateOperand(
                    condition.getComparisonOperand(),
                    mDayInputFormatForView,
                    mDayInputFormatInModel));
            }
        }
        // The model date pattern is recorded on every condition, whether or not an operand was
        // converted above.
        condition.setDateFormatPattern(mDayInputFormatInModel);
    }

    /**
     * Integer value option.
     */
    public static class IntValueOption extends HTMLSelectOption {

        /**
         * The int is kept alongside the string value, so readers of the option need not parse it
         * back.
         */
        public final int mIntValue;

        public IntValueOption(int intValue, String displayName) {
            // The option value is the decimal form of the int; for example, 7 becomes "7".
            super(String.valueOf(intValue), displayName);
            mIntValue = intValue;
        }
    }
}
