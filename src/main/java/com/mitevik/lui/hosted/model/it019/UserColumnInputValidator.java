package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SubscriberInputError;
import com.mitevik.lui.hosted.model.ZXUserColumnInputValidationException;
import com.mitevik.lui.model.it019.CacheScope;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ResourceBundle;

/**
 * An abstract class for input validation
 */
public abstract class UserColumnInputValidator extends PetrifiableModelBean
{
    /**
     * The changed flag is kept in this base class and is set by subclasses when their
     * configuration changes.
     */
    static final long serialVersionUID = 6886218069477901622L;

    /**
     * Changed flag
     */
    private boolean mChanged;

    /**
     * Cons
     */
    public UserColumnInputValidator()
    {
    }

    /**
     * Setter for the changed flag
     *
     * @param   changed
     *          the new changed flag
     */
    public synchronized void setChanged(
        boolean changed)
    {
        mChanged = changed;
    }

    /**
     * Getter for the changed flag
     *
     * @return  the changed flag
     */
    public synchronized boolean isChanged()
    {
        return mChanged;
    }

    /**
     * Returns a description of the validator
     *
     * @param   bundle
     *          the resource bundle used for formatting
     *
     * @return  the description
     */
    public abstract String getDescription(
        ResourceBundle bundle);

    /**
     * Check if the model is complete
     *
     * @return  true if the model is complete, false otherwise
     */
    public abstract boolean isComplete();

    /**
     * Check if the model is complete
     *
     * @return  true if the model is complete, false otherwise
     */
    public abstract boolean isModelComplete();

    /**
     * Validate the column value
     *
     * @param   columnDisplayName
     *          the display name of the column to be used in error messages
     *
     * @param   value
     *          the value to be validated
     * @param   timeDescription
     *          the resource key prefix of the format description used in error messages -
     *          required for date validation only, otherwise it can be null
     * @param   bundle
     *          the resource bundle to be used for formatting
     *
     * @return  the transformed value
     *
     * @throws  ZXUserColumnInputValidationException
     *          if the value is invalid
     */
    public abstract String transformAndValidateValueInput(
        String columnDisplayName,
        String value,
        String timeDescription,
        ResourceBundle bundle)
        throws ZXUserColumnInputValidationException;

    /**
     * Getter for the validation type
     *
     * @return  the validation type
     */
    public abstract UserColumnInputValidationType getmValidationType();

    /**
     * Equals overridden
     *
     * @param   other
     *          the other input validator
     *
     * @return  true if this and the other input validator is identical
     */
    @Override
    public abstract boolean equals(
        Object other);

    /**
     * Validate a multi-selection value
     *
     * @param   columnDefinition
     *          the user column definition
     * @param   enumValues
     *          the selected enum values
     * @param   cacheScope
     *          the cache scope used to look up the selection list
     * @param   connection
     *          the connection to be used
     * @param   useDisplayName
     *          true if the display name shall be used in case an error message with a field
     *          name is constructed
     * @param   checkListEntries
     *          true if the selected entries shall be checked against the selection list
     *
     * @return  the transformed values
     *
     * @throws  SQLException
     */
    public static long[] transformAndValidateMultiSelectionValue(
        UserColumnDefinition columnDefinition,
        long[] enumValues,
        CacheScope cacheScope,
        Connection connection,
        boolean useDisplayName,
        boolean checkListEntries)
        throws
        SQLException,
        InternalServerException,
        ZXUserColumnInputValidationException
    {
        // A null or empty array and the one-element array {-1} both mean "nothing selected". A -1
        // mixed with other entries is not treated as a marker and goes through the list check like
        // any other id.
        if ((enumValues != null) && (enumValues.length != 0))
        {
            if ((enumValues.length == 1) && (enumValues[0] == (-1L)))
            {
                // For an optional column {-1} is returned as is. Only a required column rejects
                // it.
                if (columnDefinition.getmInputType() == UserColumnInputType.REQUIRED)
                {
                    throw new ZXUserColumnInputValidationException(
                        new SubscriberInputError(
                            SubscriberInputErrorType.REQUIRED_MULTI_FIELD_NOTHING_SELECTED,
                            useDisplayName ? columnDefinition.getmDisplayName() : columnDefinition.getmName()));
                }
            }
            else if (checkListEntries)
            {
                try
                {
                    // The list is looked up in the selection list cache for the given scope, keyed
                    // by the column's selection list sequence number.
                    DBSelectionList dbSelectionList =
                        LUIMain.getSelectionListCache().getEntry(cacheScope,
                            columnDefinition.getmSelectionListSource().getmSelectionListSeqNo());

                    assert (dbSelectionList != null);

                    // Entries are checked in array order and the first failing entry throws.
                    // Entries checked before it stay marked as used by the required-column checks.
                    for (long listEntry : (dbSelectionList != null) ? enumValues : new long[0])
                    {
                        DBSelectionList.SelectionListEntryForUpdate selectionListEntryForUpdateFor =
                            dbSelectionList.getListEntry(listEntry, connection);

                        if (columnDefinition.getmInputType() == UserColumnInputType.REQUIRED)
                        {
                            // The null check comes first, so nothing is marked as used for an
                            // unknown entry. The list itself is checked and marked before the
                            // entry.
                            boolean listAndListEntryIsUsable =
                                (selectionListEntryForUpdateFor != null) &&
                                    dbSelectionList.checkListIsUsableAndMarkAsUsed() &&
                                    dbSelectionList.checkDeleteCandidateIsUsableAndMarkAsUsed(
                                        selectionListEntryForUpdateFor);

                            if (!listAndListEntryIsUsable)
                            {
                                throw new ZXUserColumnInputValidationException(
                                    new SubscriberInputError(
                                        SubscriberInputErrorType.REQUIRED_FIELD_LIST_ENTRY_MISSING,
                                        useDisplayName ? columnDefinition.getmDisplayName() : columnDefinition.getmName()));
                            }
                        }
                        else
                        {
                            // Optional columns use only the availability checks, which have no
                            // "mark as used" side effect.
                            boolean listAndListEntryIsUsable =
                                (selectionListEntryForUpdateFor != null) &&
                                    dbSelectionList.isSelectionListAvailableForSubscribers() &&
                                    dbSelectionList.isSelectionListEntryAvailableForSubscribers(
                                        selectionListEntryForUpdateFor);

                            if (!listAndListEntryIsUsable)
                            {
                                throw new ZXUserColumnInputValidationException(
                                    new SubscriberInputError(
                                        SubscriberInputErrorType.OPTIONAL_FIELD_LIST_ENTRY_MISSING,
                                        useDisplayName ? columnDefinition.getmDisplayName() : columnDefinition.getmName()));
                            }
                        }
                    }
                }
                catch (NumberFormatException numberFormatException)
                {
                    // A number format problem here is reported as an internal error, not as a
                    // subscriber input error.
                    throw new InternalServerException("Number format error", numberFormatException);
                }
            }
        }
        else
        {
            if (columnDefinition.getmInputType() == UserColumnInputType.REQUIRED)
            {
                throw new ZXUserColumnInputValidationException(
                    new SubscriberInputError(
                        SubscriberInputErrorType.REQUIRED_MULTI_FIELD_NOTHING_SELECTED,
                        useDisplayName ? columnDefinition.getmDisplayName() : columnDefinition.getmName()));
            }
            else
            {
                // An optional column with no selection is stored as the marker {-1}.
                enumValues = new long[] { (-1L) };
            }
        }

        // When the input is not empty, the caller's own array is returned.
        return enumValues;
    }

    /**
     * Validate a single selection value
     *
     * @param   columnDefinition
     *          the user column definition
     * @param   enumValue
     *          the selected enum value
     * @param   cacheScope
     *          the cache scope used to look up the selection list
     * @param   connection
     *          the connection to be used
     * @param   useDisplayName
     *          true if the display name shall be used in case an error message with a field
     *          name is constructed
     * @param   checkListEntries
     *          true if the selected entry shall be checked against the selection list
     *
     * @return  the transformed value
     *
     * @throws  SQLException
     */
    public static String transformAndValidateSingleSelectionValue(
        UserColumnDefinition columnDefinition,
        String enumValue,
        CacheScope cacheScope,
        Connection connection,
        boolean useDisplayName,
        boolean checkListEntries)
        throws
        SQLException,
        InternalServerException,
        ZXUserColumnInputValidationException
    {
        // A null or empty string is handled like "nothing selected" in the else branch below.
        if ((enumValue != null) && (!enumValue.isEmpty()))
        {
            long enumValueAsLong = Long.parseLong(enumValue);

            // -1 is the "nothing selected" marker, as in the multi-selection case.
            if (enumValueAsLong == (-1L))
            {
                if (columnDefinition.getmInputType() == UserColumnInputType.REQUIRED)
                {
                    throw new ZXUserColumnInputValidationException(
                        new SubscriberInputError(
                            SubscriberInputErrorType.REQUIRED_SINGLE_FIELD_NOTHING_SELECTED,
                            useDisplayName ? columnDefinition.getmDisplayName() : columnDefinition.getmName()));
                }
            }
            else if (checkListEntries)
            {
                try
                {
                    DBSelectionList dbSelectionList =
                        LUIMain.getSelectionListCache().getEntry(
                            cacheScope,
                            columnDefinition.getmSelectionListSource().getmSelectionListSeqNo());

                    // If no list is cached for the scope, the value is accepted without any entry
                    // check.
                    if (dbSelectionList != null)
                    {
                        DBSelectionList.SelectionListEntryForUpdate selectionListEntry =
                            dbSelectionList.getListEntry(enumValueAsLong, connection);

                        // Same rule as the multi-selection case. Required columns check and mark
                        // the list and entry as used, while optional columns only check
                        // availability.
                        if (columnDefinition.getmInputType() == UserColumnInputType.REQUIRED)
                        {
                            boolean listAndListEntryIsUsable =
                                (selectionListEntry != null) &&
                                    (dbSelectionList.checkListIsUsableAndMarkAsUsed()) &&
                                    dbSelectionList.checkDeleteCandidateIsUsableAndMarkAsUsed(
                                        selectionListEntry);

                            if (!listAndListEntryIsUsable)
                            {
                                throw new ZXUserColumnInputValidationException(
                                    new SubscriberInputError(
                                            SubscriberInputErrorType.REQUIRED_FIELD_LIST_ENTRY_MISSING,
                                        useDisplayName ? columnDefinition.getmDisplayName() : columnDefinition.getmName()));
                            }
                        }
                        else
                        {
                            boolean listAndListEntryIsUsable =
                                (selectionListEntry != null) &&
                                    dbSelectionList.isSelectionListAvailableForSubscribers() &&
                                    dbSelectionList.isSelectionListEntryAvailableForSubscribers(
                                        selectionListEntry);

                            if (!listAndListEntryIsUsable)
                            {
                                throw new ZXUserColumnInputValidationException(
                                    new SubscriberInputError(
                                        SubscriberInputErrorType.OPTIONAL_FIELD_LIST_ENTRY_MISSING,
                                        useDisplayName ? columnDefinition.getmDisplayName() : columnDefinition.getmName()));
                            }
                        }
                    }
                }
                catch (NumberFormatException numberFormatException)
                {
                    throw new InternalServerException("Number format error", numberFormatException);
                }
            }
        }
        else
        {
            if (columnDefinition.getmInputType() == UserColumnInputType.REQUIRED)
            {
                throw new ZXUserColumnInputValidationException(
                    new SubscriberInputError(
                        SubscriberInputErrorType.REQUIRED_SINGLE_FIELD_NOTHING_SELECTED,
                        useDisplayName ? columnDefinition.getmDisplayName() : columnDefinition.getmName()));
            }
            else
            {
                // An optional column with no selection is stored as "-1".
                enumValue = String.valueOf(-1L);
            }
        }

        // The input string is returned unchanged, not reformatted from the parsed long. For
        // example, "007" is checked as entry 7 but returned as "007".
        return enumValue;
    }

    /**
     * Validate a string value
     *
     * @param   columnDefinition
     *          the user column definition
     * @param   stringValue
     *          the string input value
     * @param   charsetName
     *          the charset the value has to be stored in
     * @param   columnWidth
     *          the width of the column
     * @param   useDisplayName
     *          true if the display name shall be used in case an error message with a field
     *          name is constructed
     * @param   dateTimeDescription
     *          the resource key prefix passed on to the input validator
     * @param   bundle
     *          the resource bundle to be used for formatting
     *
     * @return  the transformed string value
     */
    public static String transformAndValidateStringValue(
        UserColumnDefinition columnDefinition,
        String stringValue,
        String charsetName,
        int columnWidth,
        boolean useDisplayName,
        String dateTimeDescription,
        ResourceBundle bundle)
        throws
        ZXUserColumnInputValidationException,
        InvalidUsageException
    {
        // A null value from a required column is a usage error (InvalidUsageException), not a
        // subscriber message. An empty value produces a subscriber error instead.
        UserColumnInputType inputType = columnDefinition.getmInputType();

        if (stringValue == null)
        {
            if (inputType == UserColumnInputType.REQUIRED)
            {
                throw new InvalidUsageException();
            }
            else
            {
                stringValue = null;
            }
        }
        else if (stringValue.isEmpty())
        {
            // For an optional column the empty string is returned unchanged and skips the charset
            // check and the column's validator.
            if (inputType == UserColumnInputType.REQUIRED)
            {
                throw new ZXUserColumnInputValidationException(
                    new SubscriberInputError(
                        SubscriberInputErrorType.REQUIRED_FIELD_EMPTY,
                        useDisplayName ? columnDefinition.getmDisplayName() : columnDefinition.getmName()));
            }
        }
        else
        {
            // The charset and width check runs before the column validator, so the validator only
            // sees values that fit the column. The validator's result is not checked against the
            // width again.
            try
            {
                HostedUtil.validateStringForCharset(
                    stringValue,
                    charsetName,
                    columnWidth);
            }
            catch (HostedUtil.ZXValueTooLongException zxValueTooLongException)
            {
                // For a single-byte charset only the maximum length is reported. Otherwise the
                // message also names the charset and gives the offending and maximum lengths.
                if (zxValueTooLongException.mSingleByteCharset)
                {
                    throw new ZXUserColumnInputValidationException(
                        new SubscriberInputError(
                            SubscriberInputErrorType.STRING_FIELD_TOO_LONG,
                            useDisplayName ? columnDefinition.getmDisplayName() : columnDefinition.getmName(),
                            zxValueTooLongException.mMaxLength));
                }
                else
                {
                    throw new ZXUserColumnInputValidationException(
                        new SubscriberInputError(
                            SubscriberInputErrorType.STRING_FIELD_TOO_LONG_MAX_UNKNOWN,
                            useDisplayName ? columnDefinition.getmDisplayName() : columnDefinition.getmName(),
                            LUIMain.getDefaultBundle().getString("hosted.msg.encoding." + zxValueTooLongException.mCharset),
                            zxValueTooLongException.mOffendingLength,
                            zxValueTooLongException.mMaxLength));
                }
            }
            catch (HostedUtil.ZXValueNotSupportedInCharsetException zxValueNotSupportedInCharsetException)
            {
                throw new ZXUserColumnInputValidationException(
                    new SubscriberInputError(
                        SubscriberInputErrorType.STRING_FIELD_VALUE_NOT_SUPPORTED_IN_CHARSET,
                        useDisplayName ? columnDefinition.getmDisplayName() : columnDefinition.getmName(),
                        LUIMain.getDefaultBundle().getString("hosted.msg.encoding." + zxValueNotSupportedInCharsetException.mCharset)));
            }
            catch (UnsupportedEncodingException unsupportedEncodingException)
            {
                assert(false);
            }

            UserColumnInputValidator inputValidator = columnDefinition.getmInputValidator();

            if (inputValidator != null)
            {
                stringValue =
                    inputValidator.transformAndValidateValueInput(
                        useDisplayName ? columnDefinition.getmDisplayName() : columnDefinition.getmName(),
                        stringValue,
                        dateTimeDescription,
                        bundle);
            }
        }

        return stringValue;
    }

    /**
     * Validate a long value
     *
     * @param   columnDefinition
     *          the user column definition
     * @param   longValue
     *          the long value
     *
     * @return  the validated long value
     *
     * @throws  ZXUserColumnInputValidationException
     *          if the value is invalid
     * @throws  InvalidUsageException
     *          if the value of a required column is missing
     */
    public static String transformAndValidateLongValue(
        UserColumnDefinition columnDefinition,
        String longValue,
        boolean useDisplayName)
        throws
        ZXUserColumnInputValidationException,
        InvalidUsageException
    {
        // Null and empty input follow the same rules as transformAndValidateStringValue.
        UserColumnInputType inputType = columnDefinition.getmInputType();

        if (longValue == null)
        {
            if (inputType == UserColumnInputType.REQUIRED)
            {
                throw new InvalidUsageException();
            }
            else
            {
                longValue = null;
            }
        }
        else if (longValue.isEmpty())
        {
            if (inputType == UserColumnInputType.REQUIRED)
            {
                throw new ZXUserColumnInputValidationException(
                    new SubscriberInputError(
                        SubscriberInputErrorType.REQUIRED_FIELD_EMPTY,
                        useDisplayName ? columnDefinition.getmDisplayName() : columnDefinition.getmName()));
            }
        }
        else
        {
            try
            {
                // The parse only checks that the text is a long. The text itself is what gets
                // passed on and returned. Values outside the long range fail here as an invalid
                // number.
                Long.parseLong(longValue);
            }
            catch (NumberFormatException numberFormatException)
            {
                throw new ZXUserColumnInputValidationException(
                    new SubscriberInputError(
                        SubscriberInputErrorType.NUMBER_FIELD_INVALID_NUMBER,
                        useDisplayName ? columnDefinition.getmDisplayName() : columnDefinition.getmName()));
            }

            UserColumnInputValidator inputValidator = columnDefinition.getmInputValidator();

            if (inputValidator != null)
            {
                // A fixed date-format key prefix and the default bundle are passed, in place of
                // caller-supplied ones.
                longValue =
                    inputValidator.transformAndValidateValueInput(
                    useDisplayName ? columnDefinition.getmDisplayName() : columnDefinition.getmName(),
                    longValue,
                    "hosted.msg.dateFormat.",
                    LUIMain.getDefaultBundle());
            }
        }

        return longValue;
    }

    /**
     * Validate a boolean value
     *
     * @param   columnDefinition
     *          the user column definition
     * @param   booleanInputValue
     *          the boolean input value
     *
     * @return  the actual boolean value
     */
    public static Object transformAndValidateBooleanValue(
        UserColumnDefinition columnDefinition,
        String booleanInputValue,
        boolean useDisplayName)
        throws
        ZXUserColumnInputValidationException,
        InvalidUsageException
    {
        // Accepts only "T", "F" or, for an optional column, null. Any other string is rejected
        // with the "nothing selected" error, even for optional columns.
        UserColumnInputType inputType = columnDefinition.getmInputType();

        if (booleanInputValue == null)
        {
            if (inputType == UserColumnInputType.REQUIRED)
            {
                throw new ZXUserColumnInputValidationException(
                    new SubscriberInputError(
                        SubscriberInputErrorType.REQUIRED_SINGLE_FIELD_NOTHING_SELECTED,
                        useDisplayName ? columnDefinition.getmDisplayName() : columnDefinition.getmName()));
            }
            else
            {
                booleanInputValue = null;
            }
        }
        else if ((!"T".equals(booleanInputValue)) && (!"F".equals(booleanInputValue)))
        {
            throw new ZXUserColumnInputValidationException(
                new SubscriberInputError(
                    SubscriberInputErrorType.REQUIRED_SINGLE_FIELD_NOTHING_SELECTED,
                    useDisplayName ? columnDefinition.getmDisplayName() : columnDefinition.getmName()));
        }

        return booleanInputValue;
    }

    /**
     * Validate the value of a consent field
     *
     * @param   columnDefinition
     *          the user column definition
     * @param   consentFieldValue
     *          the consent field input value
     * @param   useDisplayName
     *          true if the display name shall be used in the error message, false if the
     *          column name shall be used
     * @param   isMandatoryConsent
     *          true if the consent field is mandatory
     *
     * @return  the actual boolean value
     *
     * @throws  ZXUserColumnInputValidationException
     *          if the consent is missing
     */
    public static String transformAndValidateConsentValue(
        UserColumnDefinition columnDefinition,
        String consentFieldValue,
        boolean useDisplayName,
        boolean isMandatoryConsent)
        throws
        ZXUserColumnInputValidationException
    {
        // Any value other than exactly "T", including null, "F" and "t", is rejected.
        // isMandatoryConsent only chooses which message is shown.
        if (!"T".equals(consentFieldValue))
        {
            throw new ZXUserColumnInputValidationException(
                new SubscriberInputError(
                    isMandatoryConsent ? SubscriberInputErrorType.CONSENT_TO_TERMS_NOT_GIVEN : SubscriberInputErrorType.CONSENT_TO_TERMS_REVOKED,
                    useDisplayName ? columnDefinition.getmDisplayName() : columnDefinition.getmName()));
        }

        return "T";
    }
}
