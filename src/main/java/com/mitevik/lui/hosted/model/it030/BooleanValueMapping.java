package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PetrifiableModelBean;

/**
 * Maps a string to true or false. Each side either matches its value, ignoring case, or is defined
 * as "not the other side".
 */
public class BooleanValueMapping
    extends PetrifiableModelBean
{
    public static class ValueNeitherTrueNorFalseException
        extends Exception
    {
    }

    public static final int TYPE_EQUAL_TO = 0;

    public static final int TYPE_NOT_TRUE = 1;

    public static final int TYPE_NOT_FALSE = 2;

    private String mTrueValue = "";

    private String mFalseValue = "";

    private int mTrueType = TYPE_EQUAL_TO;

    private int mFalseType = TYPE_EQUAL_TO;

    private static final long serialVersionUID = 1499400990110343411L;

    public BooleanValueMapping()
    {
    }

    private BooleanValueMapping(final BooleanValueMapping source)
    {
        // ---------------------------------------------------------------------
        // Copy over the data.
        // ---------------------------------------------------------------------
        mFalseType = source.getmFalseType();
        mTrueType = source.getmTrueType();

        mFalseValue = source.getmFalseValue();
        mTrueValue = source.getmTrueValue();
    }

    /**
     * The value must not be null, since equalsIgnoreCase is called on it.
     */
    public boolean isTrueValue(final String value)
        throws ValueNeitherTrueNorFalseException, InternalServerException
    {
        if (mTrueType == TYPE_EQUAL_TO && mFalseType == TYPE_EQUAL_TO)
        {
            // In this case, we need to have an explicit value for the TRUE
            // alternative as well for the FALSE alternative.

            if (value.equalsIgnoreCase(mTrueValue))
            {
                return true;
            }
            else if (value.equalsIgnoreCase(mFalseValue))
            {
                return false;
            }
            else
            {
                throw new ValueNeitherTrueNorFalseException();
            }
        }
        else if (mTrueType == TYPE_EQUAL_TO)
        {
            // In this case, only an explicit value for the TRUE value needs
            // to be specified.
            return value.equalsIgnoreCase(mTrueValue);
        }
        else if (mFalseType == TYPE_EQUAL_TO)
        {
            // In this case, only an explicit value for the FALSE value needs
            // to be specified.
            return !value.equalsIgnoreCase(mFalseValue);
        }

        // In this case, there is missing information.
        throw new InternalServerException("Error while validating a boolean value (neither TRUE nor FALSE value specified)");
    }

    @Override
    public Object clone()
    {
        return new BooleanValueMapping(this);
    }

    public String getmTrueValue()
    {
        return mTrueValue;
    }

    public String getmFalseValue()
    {
        return mFalseValue;
    }

    public int getmTrueType()
    {
        return mTrueType;
    }

    public String getmTrueType_String()
    {
        return String.valueOf(mTrueType);
    }

    public int getmFalseType()
    {
        return mFalseType;
    }

    public String getmFalseType_String()
    {
        return String.valueOf(mFalseType);
    }

    /**
     * Values are stored trimmed, so " yes " matches "yes" in isTrueValue.
     */
    public void setmTrueValue(final String value)
    {
        mTrueValue = value.trim();
    }

    public void setmFalseValue(final String value)
    {
        mFalseValue = value.trim();
    }

    /**
     * Any int is accepted. Text that is not a number throws NumberFormatException.
     */
    public void setmTrueType_String(final String type)
    {
        mTrueType = Integer.parseInt(type);
    }

    public void setmFalseType_String(final String type)
    {
        mFalseType = Integer.parseInt(type);
    }

    /**
     * @return true if values for true and false would be never identical.
     */
    public boolean isValid()
    {
        // Only two EQUAL_TO sides can clash. "Yes" and "yes" count as the same, so that pair is
        // invalid.
        return TYPE_EQUAL_TO != mTrueType ||
            TYPE_EQUAL_TO != mFalseType ||
            !mTrueValue.equalsIgnoreCase(mFalseValue);
    }

    /**
     * Initializes this instance with the data from the instance passed as a parameter
     *
     * @param source may be null in which case default values ( type = TYPE_EQUAL_TO and value = "" ) will be assigned to this instance
     */
    public void init(final BooleanValueMapping source)
    {
        if (source == null)
        {
            mTrueType = TYPE_EQUAL_TO;
            mTrueValue = "";

            mFalseType = TYPE_EQUAL_TO;
            mFalseValue = "";
        }
        else
        {
            mTrueType = source.mTrueType;
            mTrueValue = source.mTrueValue;

            mFalseType = source.mFalseType;
            mFalseValue = source.mFalseValue;
        }
    }

    /**
     * Values are compared case-sensitively here, although isTrueValue ignores case.
     */
    @Override
    public boolean equals(final Object candidate)
    {
        return candidate != null && candidate instanceof BooleanValueMapping
            && mTrueType == ((BooleanValueMapping)candidate).getmTrueType()
            && mTrueValue.equals(((BooleanValueMapping)candidate).getmTrueValue())
            && mFalseType == ((BooleanValueMapping)candidate).getmFalseType()
            && mFalseValue.equals(((BooleanValueMapping)candidate).getmFalseValue());
    }
}
