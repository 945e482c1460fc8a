/*
 * Validates a string column value by its character count against the inherited lower and upper
 * bounds. On failure it raises a subscriber input error naming the field and the violated bounds.
 * resetForValidationType switches between minimum-only, maximum-only and range checking, and drops
 * the bound the new type does not use. Equality covers the type and the parsed bounds but not the
 * raw text.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.SubscriberInputError;
import com.mitevik.lui.hosted.model.ZXUserColumnInputValidationException;

import java.util.ResourceBundle;

public class UserColumnInputValidatorStringLengthRange
    extends UserColumnInputValidatorRange
{
    static final long serialVersionUID = 6740764750152113959L;

    public UserColumnInputValidatorStringLengthRange(final UserColumnInputValidationType stringLengthRange)
    {
        super(stringLengthRange);
    }

    public UserColumnInputValidatorStringLengthRange(final UserColumnInputValidatorStringLengthRange source)
    {
        super(source);
    }

    /**
     * Both bounds are inclusive. A passing value is returned unchanged, and null input returns
     * null without any check.
     */
    @Override
    public synchronized String transformAndValidateValueInput(final String fieldName, final String inputValue, final String aggregatedColumnInputs, final ResourceBundle resourceBundle)
        throws ZXUserColumnInputValidationException
    {
        // ---------------------------------------------------------------------
        // Check parameters.
        // ---------------------------------------------------------------------
        if (inputValue == null)
        {
            return null;
        }

        // ---------------------------------------------------------------------
        // Validate.
        // ---------------------------------------------------------------------
        final int stringLength = inputValue.length();
        // With both bounds set, one range error reports both. For bounds 3 and 10, "ab" (length 2)
        // and an 11-character value both raise STRING_FIELD_LENGTH_OUT_OF_RANGE with "3" and "10".
        if (mMinValue != null && mMaxValue != null)
        {
            if (stringLength < mMinValue || stringLength > mMaxValue)
            {
                throw new ZXUserColumnInputValidationException(new SubscriberInputError(SubscriberInputErrorType.STRING_FIELD_LENGTH_OUT_OF_RANGE,
                    fieldName, String.valueOf(mMinValue), String.valueOf(mMaxValue)));
            }
        }
        else
        {
            // With one bound set, the matching too-short or too-long error reports only that
            // bound; with no bound set, every length passes.
            if (mMinValue != null && stringLength < mMinValue)
            {
                throw new ZXUserColumnInputValidationException(new SubscriberInputError(SubscriberInputErrorType.STRING_FIELD_TOO_SHORT,
                    fieldName, String.valueOf(mMinValue)));
            }
            else if (mMaxValue != null && stringLength > mMaxValue)
            {
                throw new ZXUserColumnInputValidationException(new SubscriberInputError(SubscriberInputErrorType.STRING_FIELD_TOO_LONG,
                    fieldName, String.valueOf(mMaxValue)));
            }
        }

        // ---------------------------------------------------------------------
        // Done.
        // ---------------------------------------------------------------------
        return inputValue;
    }

    /**
     * Returns without marking a change when the requested type is already the current one.
     */
    public synchronized void resetForValidationType(final UserColumnInputValidationType validationType)
    {
        // ---------------------------------------------------------------------
        // Check parameters.
        // ---------------------------------------------------------------------
        if (validationType == mValidationType)
        {
            return;
        }

        // ---------------------------------------------------------------------
        // Execute based on validation type.
        // ---------------------------------------------------------------------
        if (validationType == UserColumnInputValidationType.STRING_LENGTH_MIN_VALUE)
        {
            // The upper bound is cleared in both the parsed value and the raw text, so
            // isModelComplete and isComplete stop seeing it. The parsed value is cleared by direct
            // assignment, which bypasses its setter, so the changed flag comes from the setChanged
            // call at the end.
            this.mMaxValue = null;
            this.mValidationType = validationType;
            setmBufferedInputForMaxValue(null);
        }
        else if (validationType == UserColumnInputValidationType.STRING_LENGTH_MAX_VALUE)
        {
            // Mirrors the minimum-only case: the lower bound and its text are dropped.
            this.mMinValue = null;
            this.mValidationType = validationType;
            setmBufferedInputForMinValue(null);
        }
        else if (validationType == UserColumnInputValidationType.STRING_LENGTH_RANGE)
        {
            // Range checking keeps whatever bounds are already stored.
            this.mValidationType = validationType;
        }

        // ---------------------------------------------------------------------
        // Done.
        // ---------------------------------------------------------------------
        setChanged(true);
    }

    /**
     * Two instances with the same type and bounds but different unparsed text compare equal.
     */
    @Override
    public boolean equals(final Object candidate)
    {
        return candidate instanceof UserColumnInputValidatorStringLengthRange
            && Util.areObjectsEqual(((UserColumnInputValidatorStringLengthRange)candidate).mValidationType, mValidationType)
            && Util.areObjectsEqual(((UserColumnInputValidatorStringLengthRange)candidate).mMinValue, mMinValue)
            && Util.areObjectsEqual(((UserColumnInputValidatorStringLengthRange)candidate).mMaxValue, mMaxValue);
    }
}
