/*
 * Edits a filter condition that compares a long-valued profile column with numbers the user typed
 * in. The constructor loads the stored condition through the inherited modelToView, then appends
 * five comparison operators to the inherited option list. viewToModel runs the inherited validate,
 * then checks that each operand the current filter type requires parses as a long. Only then does
 * it build the model with type LONG and set its display operands. getOperandForDisplay renders an
 * operand with the parent's number formatter.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.actions2.ZErrorInfo;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionProfileValue;
import com.mitevik.lui.model.v06.ColumnValueComparisonConditionBase;

import java.util.Vector;

/**
 * View data class for number (Long) user input value conditions.
 */
public class HostedListNumberValueConditionViewData
    extends HostedListUserInputValueConditionViewData
{
    protected HostedListNumberValueConditionViewData(
            SubscribersFilterConditionGroupViewData parentViewData,
            SubscribersFilterCondition filterCondition,
            int columnIndex)
        throws InternalServerException
    {
        super(parentViewData, columnIndex);

        // The stored condition is loaded before the five comparison operators below are appended
        // to the inherited option list.
        modelToView(filterCondition);

        mAvailableFilterTypeOptions.add(
                new HTMLSelectOption(
                        StringOrNumberColumnFilterType.LESS.toString(),
                        mBundle.getString("filteredResultSetList.msg.filterValuesLessThan"))
                        );

        mAvailableFilterTypeOptions.add(
                new HTMLSelectOption(
                        StringOrNumberColumnFilterType.LESS_OR_EQUAL.toString(),
                        mBundle.getString("filteredResultSetList.msg.filterValuesLessOrEqualTo"))
                        );

        mAvailableFilterTypeOptions.add(
                new HTMLSelectOption(
                        StringOrNumberColumnFilterType.GREATER.toString(),
                        mBundle.getString("filteredResultSetList.msg.filterValuesGreaterThan"))
                        );

        mAvailableFilterTypeOptions.add(
                new HTMLSelectOption(
                        StringOrNumberColumnFilterType.GREATER_OR_EQUAL.toString(),
                        mBundle.getString("filteredResultSetList.msg.filterValuesGreaterOrEqualTo"))
                        );

        mAvailableFilterTypeOptions.add(
                new HTMLSelectOption(
                        StringOrNumberColumnFilterType.BETWEEN.toString(),
                        mBundle.getString("hosted/subscribersList.msg.filterValuesBetween"))
                        );
    }

    @Override
    public SubscribersFilterCondition viewToModel(int conditionIndex)
            throws SubscribersFilterConditionViewData.ValidationErrorsException,
                InternalServerException,
                ActionException
    {
        // A fresh condition sequence number is assigned before any validation. Errors from the
        // inherited validate abort before the number checks run.
        assignNewConditionSeqNo();
        final Vector errors =
                validate(conditionIndex);

        if (!errors.isEmpty())
        {
            throw new SubscribersFilterConditionViewData.ValidationErrorsException(errors);
        }

        // A type with a single comparison operand checks only that field; otherwise each bound is
        // checked when the type requires it. Long.parseLong rejects null, blank, decimal and
        // out-of-range text such as 9223372036854775808. For example, BETWEEN with lower 10 and
        // upper abc yields one error on upperBoundaryOperandInputField_ followed by the index.
        if (mStringOrNumberColumnFilterType.mRequiresComparisonOperand)
        {
            try
            {
                //  чтобы проверить, что это число
                Long.parseLong(mComparisonOperand);
            }
            catch (NumberFormatException e)
            {
                errors.add(
                        new ZErrorInfo("hosted/subscribersList.err.invalidLongFilterValue",
                                mComparisonOperand,
                                "comparisonOperandInputField_" + conditionIndex));
            }
        }
        else
        {
            if (mStringOrNumberColumnFilterType.mRequiresLowerBoundaryOperand)
            {
                try
                {
                    //  чтобы проверить, что это число
                    Long.parseLong(mLowerBoundaryOperand);
                }
                catch (NumberFormatException e)
                {
                    errors.add(
                        new ZErrorInfo("hosted/subscribersList.err.invalidLongFilterValue",
                                mLowerBoundaryOperand,
                                "lowerBoundaryOperandInputField_" + conditionIndex));
                }
            }

            if (mStringOrNumberColumnFilterType.mRequiresUpperBoundaryOperand)
            {
                try
                {
                    //  чтобы проверить, что это число
                    Long.parseLong(mUpperBoundaryOperand);
                }
                catch (NumberFormatException e)
                {
                    errors.add(
                        new ZErrorInfo("hosted/subscribersList.err.invalidLongFilterValue",
                                mUpperBoundaryOperand,
                                "upperBoundaryOperandInputField_" + conditionIndex));
                }
            }
        }

        // Number errors are collected before throwing, so a bad lower bound and a bad upper bound
        // give two errors in one exception.
        if (!errors.isEmpty())
        {
            throw new SubscribersFilterConditionViewData.ValidationErrorsException(errors);
        }

        final SubscribersFilterConditionProfileValue result =
            createModel(
                    ColumnValueComparisonConditionBase.Type.LONG);

        setOperandsForDisplay(result);

        if (!errors.isEmpty())
        {
            throw new SubscribersFilterConditionViewData.ValidationErrorsException(errors);
        }

        return result;
    }

    @Override
    protected String getOperandForDisplay(
            String operand,
            boolean lowerInclusive,
            boolean upperInclusive)
    {
        // The operand is parsed again and formatted with the parent's number formatter. The
        // inclusive flags do not change the output, and text that does not parse as a long throws
        // NumberFormatException.
        return mParentViewData.getNumberFormatter().format(Long.parseLong(operand));
    }
}
