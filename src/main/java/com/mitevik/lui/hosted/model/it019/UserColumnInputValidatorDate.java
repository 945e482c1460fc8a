package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.SubscriberInputError;
import com.mitevik.lui.hosted.model.ZXUserColumnInputValidationException;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;

/**
 * Validates a date column in user input validated against a given data pattern
 */
public class UserColumnInputValidatorDate extends UserColumnInputValidator
{
    static final long serialVersionUID = -1090119392677244312L;

    /**
     * A format pattern used in a simple date formatter
     */
    private String mFormatPattern;

    /**
     * A formatter used for formatting a date. The formatter needs to be created during
     * runtime
     */
    private transient SimpleDateFormat mDateFormat;

    /**
     * Copy cons
     *
     * @param   other
     *          the other validator to clone from
     */
    public UserColumnInputValidatorDate(
        UserColumnInputValidatorDate other)
    {
        mFormatPattern = other.mFormatPattern;

        //init lazy
        mDateFormat = null;
    }

    /**
     * Cons
     */
    public UserColumnInputValidatorDate()
    {
        // "-1" means no pattern has been chosen yet, and isComplete() reports false until one is
        // set.
        mFormatPattern = "-1";

        //init lazy
        mDateFormat = null;
    }

    /**
     * Setter for the format pattern
     *
     * @param   formatPattern
     *          the new format pattern
     */
    public synchronized void setmFormatPattern(
        String formatPattern)
    {
        if (!Util.areObjectsEqual(mFormatPattern, formatPattern))
        {
            mFormatPattern = formatPattern;

            // Dropping the cached formatter makes the next validation build one from the new
            // pattern.
            mDateFormat = null;

            setChanged(true);
        }
    }

    /**
     * Getter for the format pattern
     *
     * @return  the format pattern
     */
    public synchronized String getmFormatPattern()
    {
        return mFormatPattern;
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
        // The pattern is used as the suffix of the resource key "hosted.msg.dateFormat.", so every
        // pattern needs a matching bundle entry.
        return getmValidationType().getDescription(bundle, bundle.getString("hosted.msg.dateFormat." + mFormatPattern));
    }

    /**
     * Check if the model is complete
     *
     * @return  true if the model is complete, false otherwise
     */
    @Override
    public boolean isComplete()
    {
        return (!"-1".equals(mFormatPattern));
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
     *          the resource key prefix of the date format description used in error messages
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
        // The formatter is transient, so after deserialization it is null and rebuilt here. The
        // method is synchronized because SimpleDateFormat instances are not thread-safe.
        if (mDateFormat == null)
        {
            mDateFormat = new SimpleDateFormat(mFormatPattern);
            //do not correct anything here
            mDateFormat.setLenient(false);

            //next request for this field will return the correct formatter
        }

        ParsePosition parsePosition = new ParsePosition(0);

        // Non-lenient parsing rejects out-of-range fields such as day 32. On failure the parse
        // position stays at 0.
        Date date = mDateFormat.parse(value, parsePosition);

        // Text left over after a parsed date is rejected, for example "01.02.2020x" with
        // "dd.MM.yyyy".
        if ((date == null) || (parsePosition.getIndex() < value.length()))
        {
            throw new ZXUserColumnInputValidationException(
                new SubscriberInputError(
                    SubscriberInputErrorType.DATE_FIELD_INVALID_DATE,
                    columnDisplayName,
                    bundle.getString(timeDescription + mFormatPattern)));
        }
        else
        {
            // The year is read in the formatter's own time zone, so it matches the date as parsed.
            GregorianCalendar gregorianCalendar = new GregorianCalendar(mDateFormat.getTimeZone());

            gregorianCalendar.setTime(date);

            int year = gregorianCalendar.get(Calendar.YEAR);

            // Only four-digit years are accepted, which rules out parses such as year 20 or 20200.
            if ((year < 1000) || (year > 9999))
            {
                //sanity check on the year failed - deny user input
                throw new ZXUserColumnInputValidationException(
                    new SubscriberInputError(
                        SubscriberInputErrorType.DATE_FIELD_INVALID_DATE,
                        columnDisplayName,
                        bundle.getString(timeDescription + mFormatPattern)));
            }

            // The value is normalized by formatting it with the same pattern. For example, with
            // "d.M.yyyy" the input "01.02.2020" becomes "1.2.2020".
            value = mDateFormat.format(date);
        }

        return value;
    }

    /**
     * Validate the column value
     *
     * @param   columnDisplayName
     *          the display name of the column to be used in error messages
     * @param   value
     *          the value to be validated
     *
     * @return  the transformed value
     *
     * @throws  ZXUserColumnInputValidationException
     *          if the value is invalid
     */
    public synchronized String transformAndValidateSpreadsheetValue(
        String columnDisplayName,
        String value)
        throws
        ZXUserColumnInputValidationException
    {
        if (mDateFormat == null)
        {
            mDateFormat = new SimpleDateFormat(mFormatPattern);
            //do not correct anything here
            mDateFormat.setLenient(false);

            //next request for this field will return the correct formatter
        }

        //spreadsheet values are parsed in yyyy-MM-dd format
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateFormat.setLenient(false);

        ParsePosition parsePosition = new ParsePosition(0);

        // Spreadsheet input must be "yyyy-MM-dd" and is returned in the column's pattern. For
        // example, "2020-02-01" with "dd.MM.yyyy" becomes "01.02.2020".
        Date date = dateFormat.parse(value, parsePosition);

        if ((date == null) || (parsePosition.getIndex() < value.length()))
        {
            // The error message shows the literal spreadsheet pattern rather than a resource key.
            throw new ZXUserColumnInputValidationException(
                new SubscriberInputError(
                    SubscriberInputErrorType.DATE_FIELD_INVALID_DATE,
                    columnDisplayName,
                    "yyyy-MM-dd"));
        }
        else
        {
            GregorianCalendar gregorianCalendar = new GregorianCalendar(mDateFormat.getTimeZone());

            gregorianCalendar.setTime(date);

            int year = gregorianCalendar.get(Calendar.YEAR);

            if ((year < 1000) || (year > 9999))
            {
                //sanity check on the year failed - deny user input
                throw new ZXUserColumnInputValidationException(
                    new SubscriberInputError(
                        SubscriberInputErrorType.DATE_FIELD_INVALID_DATE,
                        columnDisplayName,
                        "yyyy-MM-dd"));
            }

            value = mDateFormat.format(date);
        }

        return value;
    }

    /**
     * Getter for the type of the validator
     *
     * @return  the type of the validator
     */
    @Override
    public synchronized UserColumnInputValidationType getmValidationType()
    {
        return UserColumnInputValidationType.DATE;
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
        // Two date validators are equal exactly when their format patterns are equal.
        return
            ((other instanceof UserColumnInputValidatorDate) &&
                ((UserColumnInputValidatorDate)other).mFormatPattern.equals(this.mFormatPattern));
    }
}
