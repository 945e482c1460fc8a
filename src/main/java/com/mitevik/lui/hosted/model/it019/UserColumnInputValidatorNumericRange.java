package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.SubscriberInputError;
import com.mitevik.lui.hosted.model.ZXUserColumnInputValidationException;

import java.util.ResourceBundle;

/**
 * Validates user input for a specific range
 */
public class UserColumnInputValidatorNumericRange extends UserColumnInputValidatorRange
{
    static final long serialVersionUID = -6001566307766806617L;

    /**
     * Cons
     *
     * @param   validationType
     *          the new validation type - necessary to decide if only a min or max value is
     *          required
     */
    public UserColumnInputValidatorNumericRange(
        UserColumnInputValidationType validationType)
    {
        super(validationType);
    }

    /**
     * Copy cons
     *
     * @param   other
     *          the other validator to clone from
     */
    public UserColumnInputValidatorNumericRange(
        UserColumnInputValidatorNumericRange other)
    {
        super(other);
    }

    /**
     * Validate the column value
     *
     * @param   columnDisplayName
     *          the display name of the column to be used in error messages
     * @param   value
     *          the value to be validated
     * @param   timeDescription
     *          not used by this validator
     * @param   bundle
     *          the resource bundle to be used for formatting
     *
     * @return  the transformed value
     *
     * @throws  ZXUserColumnInputValidationException
     *          if the value is invalid
     */
    @Override
    public synchronized String transformAndValidateValueInput(
        String columnDisplayName,
        String value,
        String timeDescription,
        ResourceBundle bundle)
        throws
        ZXUserColumnInputValidationException
    {
        // Null and empty values are not range-checked and are returned unchanged.
        if ((value != null) && (value.length() > 0))
        {
            try
            {
                // Text that is not a long, including numbers beyond the long range, is reported as
                // an invalid number by the catch below.
                long longValue = Long.parseLong(value);

                // When both bounds are set, the combined message with both bounds takes
                // precedence. For example, with min 1 and max 10, the value 0 reports "out of
                // range 1–10", not "too small".
                if ((mMinValue != null) && (mMaxValue != null) && ((longValue < mMinValue) || (longValue > mMaxValue)))
                {
                    throw new ZXUserColumnInputValidationException(
                        new SubscriberInputError(
                            SubscriberInputErrorType.NUMBER_FIELD_NUMBER_OUT_OF_RANGE,
                            columnDisplayName,
                            mMinValue.toString(),
                            mMaxValue.toString()));
                }

                // This and the following check only fire when exactly one bound is set, because
                // the range check above already covers the case of both.
                if ((mMinValue != null) && (longValue < mMinValue))
                {
                    throw new ZXUserColumnInputValidationException(
                        new SubscriberInputError(
                            SubscriberInputErrorType.NUMBER_FIELD_NUMBER_TOO_SMALL,
                            columnDisplayName,
                            mMinValue.toString()));
                }

                if ((mMaxValue != null) && (longValue > mMaxValue))
                {
                    throw new ZXUserColumnInputValidationException(
                        new SubscriberInputError(
                            SubscriberInputErrorType.NUMBER_FIELD_NUMBER_TOO_LARGE,
                            columnDisplayName,
                            mMaxValue.toString()));
                }
            }
            catch (NumberFormatException numberFormatException)
            {
                throw new ZXUserColumnInputValidationException(
                    new SubscriberInputError(
                        SubscriberInputErrorType.NUMBER_FIELD_INVALID_NUMBER,
                        columnDisplayName));
            }
        }

        return value;
    }

    /**
     * Reset the validator for a new validation type
     *
     * @param   validationType
     *          the new validation type
     */
    public synchronized void resetForValidationType(
        UserColumnInputValidationType validationType)
    {
        // Resetting to the current type changes nothing and leaves the changed flag alone.
        if (validationType == mValidationType)
        {
            return;
        }

        // Switching to min-only drops the maximum and switching to max-only drops the minimum.
        // Switching to a full range keeps both bounds.
        if (validationType == UserColumnInputValidationType.NUMERIC_MIN_VALUE)
        {
            mMaxValue = null;

            mValidationType = validationType;
        }
        else if (validationType == UserColumnInputValidationType.NUMERIC_MAX_VALUE)
        {
            mMinValue = null;

            mValidationType = validationType;
        }
        else if (validationType == UserColumnInputValidationType.NUMERIC_RANGE)
        {
            mValidationType = validationType;
        }

        // An unrecognized type leaves mValidationType as it was, but still marks the validator as
        // changed.
        setChanged(true);
    }

    /**
     * Equals overridden
     *
     * @param   other
     *          the other input validator
     *
     * @return  true if this and the other input validator is identical
     */
    @Override
    public boolean equals(
        Object other)
    {
        // Equality compares type and both bounds null-safely, so unset bounds on both sides count
        // as equal.
        return
            ((other instanceof UserColumnInputValidatorNumericRange) &&
                Util.areObjectsEqual(
                    ((UserColumnInputValidatorNumericRange)other).mValidationType,
                    this.mValidationType) &&
                Util.areObjectsEqual(
                    ((UserColumnInputValidatorNumericRange)other).mMinValue,
                    this.mMinValue) &&
                Util.areObjectsEqual(
                    ((UserColumnInputValidatorNumericRange)other).mMaxValue,
                    this.mMaxValue));
    }
}
