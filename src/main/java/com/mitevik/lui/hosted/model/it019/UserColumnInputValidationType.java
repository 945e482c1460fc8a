package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.BaseType;
import com.mitevik.lib.util.Util;

import java.util.ResourceBundle;

/**
 * Validation types that can be applied to column input.
 */
public class UserColumnInputValidationType extends BaseType {
    static final long serialVersionUID = -5950573084696779219L;

    /**
     * Validation of a date with a format.
     */
    public static final UserColumnInputValidationType DATE = new UserColumnInputValidationType("date",
            "hosted.msg.validateAsDateWithFormat", UserColumnDataType.STRING,
            false, false);
    /**
     * Validation of integer numbers within a range
     */
    public static final UserColumnInputValidationType NUMERIC_RANGE = new UserColumnInputValidationType("numericRange",
            "hosted.msg.validateAsNumberWithValueRangeFromTo",
            UserColumnDataType.LONG, true, true);
    /**
     * Validation of integer numbers with a minimum value
     */
    public static final UserColumnInputValidationType NUMERIC_MIN_VALUE = new UserColumnInputValidationType("numericMinValue",
            "hosted.msg.validateAsNumberWithMinValueFrom",
            UserColumnDataType.LONG, true, false);
    /**
     * Validation of integer numbers with a maximum value
     */
    public static final UserColumnInputValidationType NUMERIC_MAX_VALUE = new UserColumnInputValidationType("numericMaxValue",
            "hosted.msg.validateAsNumberWithMaxValueTo",
            UserColumnDataType.LONG, false, true);
    /**
     * A range of valid strings length in characters.
     */
    public static final UserColumnInputValidationType STRING_LENGTH_RANGE = new UserColumnInputValidationType("stringLengthRange",
            "hosted.msg.validateAsStringWithLengthRangeFromTo",
            UserColumnDataType.STRING, true, true);
    /**
     * Minimum string length
     */
    public static final UserColumnInputValidationType STRING_LENGTH_MIN_VALUE = new UserColumnInputValidationType("stringLengthMinValue",
            "hosted.msg.validateAsStringWithMinLengthFrom",
            UserColumnDataType.STRING, true, false);
    /**
     * Maximum string length
     */
    public static final UserColumnInputValidationType STRING_LENGTH_MAX_VALUE = new UserColumnInputValidationType("stringLengthMaxValue",
            "hosted.msg.validateAsStringWithMaxLengthTo",
            UserColumnDataType.STRING, false, true);
    /**
     * Validation of a full name
     */
    public static final UserColumnInputValidationType FULL_NAME = new UserColumnInputValidationType("fullName",
            "hosted.msg.validateAsFullNameWithDetails",
            UserColumnDataType.STRING, false, false);
    /**
     * Validation of an e-mail address
     */
    public static final UserColumnInputValidationType EMAIL_ADDRESS = new UserColumnInputValidationType("emailAddress",
            "hosted.msg.validateAsEmailAddress",
            UserColumnDataType.STRING, false, false);

    /**
     * Requires data type to select proper input field and validate it.
     */
    private final UserColumnDataType mCompatibleColumnType;
    /**
     * True if minimal value must be stored
     */
    private final boolean mMinValueNeeded;
    /**
     * True if maximal value must be stored. If both are true, we will have a "range" type.
     */
    private final boolean mMaxValueNeeded;
    /**
     * Resource key of the description of given input type, giving (minimum) and (maximum) parameters.
     */
    @SuppressWarnings("transient")
    public final transient String mDescriptionResourceKey;

    /**
     * The two flags select the kind of bound. Both true gives a range, only min gives a lower
     * bound, only max gives an upper bound, and neither gives a format check without parameters.
     * Numeric types pair with LONG; length, date, name and email types pair with STRING.
     */
    private UserColumnInputValidationType(String aName, String aDescriptionResourceKey,
                                          UserColumnDataType aCompatibleColumnType,
                                          boolean aMinValueNeeded, boolean aMaxValueNeeded) {
        super(aName);
        // The key is transient, so it is not written when an instance is serialized;
        // getDescription depends on it being set.
        mDescriptionResourceKey = aDescriptionResourceKey;
        mCompatibleColumnType = aCompatibleColumnType;
        mMinValueNeeded = aMinValueNeeded;
        mMaxValueNeeded = aMaxValueNeeded;
    }

    /**
     * @return description of this input mask for use with the UI
     */
    public synchronized String getDescription(ResourceBundle aResources, Object... aExtraParameters) {
        // The extra parameters are passed straight to the resource text. For a range type they are
        // the minimum and the maximum, e.g. NUMERIC_RANGE with 1 and 10.
        return Util.format(aResources, mDescriptionResourceKey, aExtraParameters);
    }

    /**
     * @return true if minimum value is needed to construct this input mask
     */
    @SuppressWarnings("unused")
    public synchronized boolean ismMinValueRequired() {
        // Together with ismMaxValueRequired, true here marks a range type such as NUMERIC_RANGE or
        // STRING_LENGTH_RANGE.
        return mMinValueNeeded;
    }

    /**
     * @return true if maximum value is needed to construct this input mask
     */
    @SuppressWarnings("unused")
    public synchronized boolean ismMaxValueRequired() {
        return mMaxValueNeeded;
    }

    /**
     * @return compatible column type which this masked input can be assigned to
     */
    public synchronized UserColumnDataType getmCompatibleColumnType() {
        // DATE reports STRING, so a date is entered and stored as text and checked against a
        // format.
        return mCompatibleColumnType;
    }


    /**
     * @return input validation type from its name
     */
    public static UserColumnInputValidationType getTypeByName(String aName) {
        // Looks up among this class's constants by the name given to the constructor, e.g.
        // "numericRange".
        return (UserColumnInputValidationType) getTypeByName(UserColumnInputValidationType.class, aName);
    }
}
