package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lui.hosted.model.SubscriberInputError;
import com.mitevik.lui.hosted.model.ZXUserColumnInputValidationException;

import java.util.ResourceBundle;

/**
 * An input validator which validates the column input as an e-mail address
 */
public class UserColumnInputValidatorEmailAddress extends UserColumnInputValidator
{
    private static final long serialVersionUID = -1084970176687130073L;

    /**
     * Copy cons
     *
     * @param   other
     *          the other validator to clone from
     */
    public UserColumnInputValidatorEmailAddress(
        UserColumnInputValidatorEmailAddress other)
    {
    }

    /**
     * Cons
     */
    public UserColumnInputValidatorEmailAddress()
    {
    }

    /**
     * Returns the description
     *
     * @param   bundle
     *          the resource bundle used for formatting
     *
     * @return  the description
     */
    @Override
    public String getDescription(
        ResourceBundle bundle)
    {
        return getmValidationType().getDescription(bundle);
    }

    /**
     * Check if the model is complete
     *
     * @return  true if the model is complete, false otherwise
     */
    @Override
    public boolean isComplete()
    {
        return true;
    }

    /**
     * Check if the model is complete
     *
     * @return  true if the model is complete, false otherwise
     */
    @Override
    public boolean isModelComplete()
    {
        return isComplete();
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
        String valueTrimmed;
        // The assignment inside the condition runs only for non-null input. A value of only
        // whitespace counts as empty.
        if ((value == null) ||
            (valueTrimmed = value.trim()).isEmpty())
        {
            throw new ZXUserColumnInputValidationException(
                new SubscriberInputError(
                    SubscriberInputErrorType.EMPTY_SUBSCRIBER_EMAIL_ADDRESS,
                    columnDisplayName));
        }

        boolean isValidEmailAddress =
            MailUtil.isValidMailAddress(
                valueTrimmed);

        if (!isValidEmailAddress)
        {
            // This error carries the offending address, not the column name.
            throw new ZXUserColumnInputValidationException(
                new SubscriberInputError(
                    SubscriberInputErrorType.INVALID_SUBSCRIBER_EMAIL_ADDRESS,
                    valueTrimmed));
        }

        // The trimmed text is both checked and returned.
        return valueTrimmed;
    }

    /**
     * Getter for the validation type
     *
     * @return  the validation type
     */
    @Override
    public synchronized UserColumnInputValidationType getmValidationType()
    {
        return UserColumnInputValidationType.EMAIL_ADDRESS;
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
        // The validator has no state, so any two instances are equal.
        return (other instanceof UserColumnInputValidatorEmailAddress);
    }
}
