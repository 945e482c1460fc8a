/*
 * View data for a filter condition on a boolean user column, holding one of three states: unset
 * (null), TRUE or FALSE. modelToView fills the select options and reads the choice from an
 * existing profile-value condition. setFilterType_String takes the form's choice and marks the
 * data changed. viewToModel turns the choice back into an equality condition on the column, and
 * raises a validation error when nothing was chosen.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.actions2.ZErrorInfo;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionProfileValue;
import com.mitevik.lui.model.v06.ColumnValueComparisonConditionBase;
import com.mitevik.lui.model.v06.ComparisonOperator;

import java.util.Vector;

public class HostedListBooleanConditionViewData
    extends HostedListColumnConditionViewData
{

    /**
     * The constant names double as the option values in the select, so the string form of a
     * constant is what the form posts back and what setFilterType_String parses.
     */
    private enum BooleanFilterType {
        TRUE,
        FALSE
    }

    /**
     * Null means no choice has been made yet, and viewToModel rejects that state.
     */
    private BooleanFilterType mBooleanFilterType;

    protected HostedListBooleanConditionViewData(SubscribersFilterConditionGroupViewData parentViewData,
                                                 SubscribersFilterCondition condition,
                                                 int userColumnIndex)
            throws InternalServerException
    {
        super(parentViewData, userColumnIndex);
        // Loading here fills the options list and the current choice at construction time. A null
        // condition leaves the choice unset.
        modelToView(condition);
    }

    @Override
    public void modelToView(SubscribersFilterCondition condition)
            throws InternalServerException
    {
        super.modelToView(condition);
        // The empty-value option comes first, so a fresh condition shows the please-select prompt.
        mAvailableFilterTypeOptions.add(
            new HTMLSelectOption("",
                                 mBundle.getString("filteredResultSetList.msg.pleaseSelect")));
        mAvailableFilterTypeOptions.add(
            new HTMLSelectOption(BooleanFilterType.TRUE.toString(),
                                 mBundle.getString("hosted/subscribersList.msg.filterTrue")));
        mAvailableFilterTypeOptions.add(
            new HTMLSelectOption(BooleanFilterType.FALSE.toString(),
                                 mBundle.getString("hosted/subscribersList.msg.filterFalse")));
        if (condition == null) {
            mBooleanFilterType = null;
        } else {
            // Any non-null condition is cast to a profile value, and a condition of another class
            // throws ClassCastException. Anything not true-selected maps to FALSE.
            SubscribersFilterConditionProfileValue profileValue =
                    (SubscribersFilterConditionProfileValue) condition;
            if (profileValue.isBooleanTrueSelected()) {
                mBooleanFilterType = BooleanFilterType.TRUE;
            } else {
                mBooleanFilterType = BooleanFilterType.FALSE;
            }
        }
    }

    @Override
    public boolean isBooleanFilter() {
        return true;
    }

    @Override
    public boolean isValueSupplied() {
        return true;
    }

    @Override
    public String getFilterType_String() {
        // Unset maps to the empty string, which is the value of the please-select option.
        return
                mBooleanFilterType == null
                        ? ""
                        : mBooleanFilterType.toString();
    }

    @Override
    public String getFilterTypeInfo() {
        // Only TRUE is tested, so an unset choice also shows the false message.
        return mBundle.getString(
                mBooleanFilterType == BooleanFilterType.TRUE
                        ? "hosted/subscribersList.msg.filterTrue"
                        : "hosted/subscribersList.msg.filterFalse"
        );
    }

    @Override
    public boolean isComparisonWithoutFurtherInput() {
        return true;
    }

    @Override
    public void resetValue() {
        // Clearing always marks the data changed, even if it was already unset.
        mBooleanFilterType = null;
        setChanged(true);
    }

    @Override
    public void setFilterType_String(String filterType) {
        BooleanFilterType newVal = Util.safeValueOf(BooleanFilterType.class,
                                                    filterType);
        // setChanged is called only on a real change. Posting TRUE when TRUE is already held does
        // not touch the changed flag.
        if (mBooleanFilterType != newVal) {
            mBooleanFilterType = newVal;
            setChanged(true);
        }
    }

    @Override
    public SubscribersFilterCondition viewToModel(int conditionNumber)
            throws SubscribersFilterConditionViewData.ValidationErrorsException,
            InternalServerException,
            ActionException
    {
        // The sequence number is assigned before validation, so it is taken even when the choice
        // is missing and the method throws.
        assignNewConditionSeqNo();
        if (mBooleanFilterType == null) {
            Vector<ZErrorInfo> validationErrors = new Vector<ZErrorInfo>();
            // The error is tied to this condition's operand input, for example
            // comparisonOperandInputField_2 for condition number 2.
            validationErrors.add(
                new ZErrorInfo("filteredResultSetList.err.emptyFilterValue",
                               null,
                               "comparisonOperandInputField_" + conditionNumber));
            throw new SubscribersFilterConditionViewData.ValidationErrorsException(validationErrors);
        }
        SubscribersFilterCondition result;
        long conditionSeqNo = getConditionSeqNo();
        switch (mBooleanFilterType) {
            case TRUE: {
                // A column stored as boolean gives a BOOLEAN condition, and any other column gives
                // TRACKING_PERMISSION. Either way the condition is column EQUAL to true.
                result = new SubscribersFilterConditionProfileValue(
                    mParentViewData.getUserColumnDefinition(mUserColumnIndex).getmType().isStoredAsBoolean()
                        ? ColumnValueComparisonConditionBase.Type.BOOLEAN
                        : ColumnValueComparisonConditionBase.Type.TRACKING_PERMISSION,
                    conditionSeqNo,
                    mUserColumnIndex,
                    mParentViewData.getLeafThroughListSystemColumn(conditionSeqNo));
                ((ColumnValueComparisonConditionBase) result).setComparisonOperator(ComparisonOperator.EQUAL);
                ((SubscribersFilterConditionProfileValue) result).setBooleanComparisonOperand(true);
                break;
            }
            case FALSE: {
                // Same construction as TRUE, with false as the operand.
                result = new SubscribersFilterConditionProfileValue(
                    mParentViewData.getUserColumnDefinition(mUserColumnIndex).getmType().isStoredAsBoolean()
                        ? ColumnValueComparisonConditionBase.Type.BOOLEAN
                        : ColumnValueComparisonConditionBase.Type.TRACKING_PERMISSION,
                    conditionSeqNo,
                    mUserColumnIndex,
                    mParentViewData.getLeafThroughListSystemColumn(conditionSeqNo));
                ((ColumnValueComparisonConditionBase) result).setComparisonOperator(ComparisonOperator.EQUAL);
                ((SubscribersFilterConditionProfileValue) result).setBooleanComparisonOperand(false);
                break;
            }
            default: {
                // Not reachable with two constants once null is rejected above, but the default
                // keeps result definitely assigned for the compiler.
                throw new Error("Missing / unhandled filter type - not expected");
            }
        }
        return result;
    }

}
