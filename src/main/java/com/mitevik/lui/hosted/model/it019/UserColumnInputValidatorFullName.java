package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lui.hosted.model.SubscriberInputError;
import com.mitevik.lui.hosted.model.ZXUserColumnInputValidationException;

import java.util.ResourceBundle;

/**
 * An input validator which validates the column input as a fullname.
 */
public class UserColumnInputValidatorFullName extends UserColumnInputValidator
{
    static final long serialVersionUID = 7319768204959815548L;

    /**
     * Copy cons
     *
     * @param   other
     *          the other validator to clone from
     */
    public UserColumnInputValidatorFullName(
        UserColumnInputValidatorFullName other)
    {
    }

    /**
     * Cons
     */
    public UserColumnInputValidatorFullName()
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
        // Surrounding spaces are removed before the check and are not returned. For example, " Ann
        // " becomes "Ann", which fails because it has no inner space.
        value = (value == null) ? "" : value.trim();
        if (!isValidFullname(value))
        {
            throw new ZXUserColumnInputValidationException(
                new SubscriberInputError(
                    SubscriberInputErrorType.FULLNAME_FIELD_NO_FULLNAME,
                    columnDisplayName));
        }

        return value;
    }

    /**
     * Getter for the validation type
     *
     * @return  the validation type
     */
    @Override
    public synchronized UserColumnInputValidationType getmValidationType()
    {
        return UserColumnInputValidationType.FULL_NAME;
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
        return (other instanceof UserColumnInputValidatorFullName);
    }

    /**
     * Static method for other users to validate a full name as well.
     *
     * @param   fullname
     *          the fullname to validate.
     *
     * @return  true if the input is a valid fullname
     */
    public static boolean isValidFullname(
        String fullname)
    {
        //cant be shorter than 3 chars
        //needs to contain a space
        return ((fullname.length() >= 3) && fullname.contains(" "));
    }
}
