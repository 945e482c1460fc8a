/*
 * Holds an optional lower and upper Long bound for a column input check. Each bound is kept twice:
 * as the raw text a user typed and as the parsed value. Subclasses use the parsed bounds to
 * validate input, and getDescription renders them through the validation type. Two completeness
 * checks test whether the bounds that type requires are present, one on the raw text and one on
 * the parsed values. Each setter raises the inherited changed flag only when the stored value
 * differs, and the accessors synchronize on the instance.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.Util;

import java.util.ResourceBundle;

@SuppressWarnings({"UnusedDeclaration"})
public abstract class UserColumnInputValidatorRange
    extends UserColumnInputValidator
{
    static final long serialVersionUID = 8546550289547024955L;

    // Raw text for the lower bound. It is transient, so after deserialization it is null and
    // isComplete treats a required lower bound as missing until the text is set again.
    private transient String mBufferedInputForMinValue;
    // Parsed lower bound; null means no lower bound is set, and the same holds for mMaxValue.
    protected Long mMinValue;

    private transient String mBufferedInputForMaxValue;
    protected Long mMaxValue;

    // Decides which bounds are required and how the description is worded; resetForValidationType
    // in the string length subclass replaces it.
    protected UserColumnInputValidationType mValidationType;

    protected UserColumnInputValidatorRange(final UserColumnInputValidationType validationType)
    {
        super();

        // ---------------------------------------------------------------------
        // Init fields.
        // ---------------------------------------------------------------------
        mValidationType = validationType;
    }




    // When both bounds are set, this uses the two-value description, so bounds 3 and 10 become the
    // arguments "3" and "10". Otherwise it passes the one bound that is set as a single argument.
    @Override
    public String getDescription(final ResourceBundle resourceBundle)
    {
        // ---------------------------------------------------------------------
        // Get fields for which data is to be displayed.
        // ---------------------------------------------------------------------
        final Long fromTo;
        final Long toTo;

        if (mMinValue != null && mMaxValue != null)
        {
            fromTo = mMinValue;
            toTo = mMaxValue;
        }
        else if (mMinValue != null)
        {
            fromTo = mMinValue;
            toTo = null;
        }
        else
        {
            fromTo = null;
            toTo = mMaxValue;
        }

        // ---------------------------------------------------------------------
        // Execute.
        // ---------------------------------------------------------------------
        if (fromTo != null && toTo != null)
        {
            return getmValidationType().getDescription(resourceBundle, String.valueOf(fromTo), String.valueOf(toTo));
        }
        else
        {
            return getmValidationType().getDescription(resourceBundle, String.valueOf(fromTo != null ? fromTo : toTo));
        }
    }

    // Copies the parsed bounds and rebuilds the raw text from them, so a copy with lower bound 5
    // has the text "5" whatever text the source held. A null bound leaves its text null.
    protected UserColumnInputValidatorRange(final UserColumnInputValidatorRange source)
    {
        // ---------------------------------------------------------------------
        // Set fields.
        // ---------------------------------------------------------------------
        if (source.mMinValue != null)
        {
            mMinValue = source.mMinValue.longValue();
            mBufferedInputForMinValue = String.valueOf(mMinValue);
        }
        if (source.mMaxValue != null)
        {
            mMaxValue = source.mMaxValue.longValue();
            mBufferedInputForMaxValue = String.valueOf(mMaxValue);
        }

        // ---------------------------------------------------------------------
        // Determine the validation type.
        // ---------------------------------------------------------------------
        mValidationType = source.mValidationType;
    }




    public synchronized Long getmMinValue()
    {
        return mMinValue;
    }

    // When Util.areObjectsEqual finds the new value equal to the current one, the assignment and
    // the changed flag are skipped, so setting the same value again does not mark the validator
    // changed; the other three setters follow the same rule.
    public synchronized void setmMinValue(final Long minValue)
    {
        // ---------------------------------------------------------------------
        // Check if we need to do anything.
        // ---------------------------------------------------------------------
        if (Util.areObjectsEqual(mMinValue, minValue))
        {
            return;
        }

        // ---------------------------------------------------------------------
        // Set fields.
        // ---------------------------------------------------------------------
        mMinValue = minValue;
        setChanged(true);
    }

    public synchronized String getmBufferedInputForMinValue()
    {
        return mBufferedInputForMinValue;
    }

    // Sets only the raw text and does not parse it into mMinValue, so the text and the parsed
    // value can disagree until a caller updates both.
    public synchronized void setmBufferedInputForMinValue(final String bufferedInputForMinValue)
    {
        // ---------------------------------------------------------------------
        // Check if we need to do anything.
        // ---------------------------------------------------------------------
        if (Util.areObjectsEqual(mBufferedInputForMinValue, bufferedInputForMinValue))
        {
            return;
        }

        // ---------------------------------------------------------------------
        // Set fields.
        // ---------------------------------------------------------------------
        mBufferedInputForMinValue = bufferedInputForMinValue;
        setChanged(true);
    }

    public synchronized Long getmMaxValue()
    {
        return mMaxValue;
    }

    public synchronized void setmMaxValue(final Long maxValue)
    {
        // ---------------------------------------------------------------------
        // Check if we need to do anything.
        // ---------------------------------------------------------------------
        if (Util.areObjectsEqual(mMaxValue, maxValue))
        {
            return;
        }

        // ---------------------------------------------------------------------
        // Set fields.
        // ---------------------------------------------------------------------
        mMaxValue = maxValue;
        setChanged(true);
    }

    public synchronized String getmBufferedInputForMaxValue()
    {
        return mBufferedInputForMaxValue;
    }

    public synchronized void setmBufferedInputForMaxValue(final String bufferedInputForMaxValue)
    {
        // ---------------------------------------------------------------------
        // Check if we need to do anything.
        // ---------------------------------------------------------------------
        if (Util.areObjectsEqual(mBufferedInputForMaxValue, bufferedInputForMaxValue))
        {
            return;
        }

        // ---------------------------------------------------------------------
        // Set fields.
        // ---------------------------------------------------------------------
        mBufferedInputForMaxValue = bufferedInputForMaxValue;
        setChanged(true);
    }

    @Override
    public synchronized UserColumnInputValidationType getmValidationType()
    {
        return mValidationType;
    }


    // Checks the raw text: a required bound counts as missing when its text is null or empty. An
    // empty input for a required minimum returns false even if mMinValue still holds a value.
    @Override
    public boolean isComplete()
    {
        if (mValidationType.ismMinValueRequired())
        {
            if (mBufferedInputForMinValue == null|| mBufferedInputForMinValue.length() == 0)
            {
                return false;
            }
        }
        if (mValidationType.ismMaxValueRequired())
        {
            if (mBufferedInputForMaxValue == null|| mBufferedInputForMaxValue.length() == 0)
            {
                return false;
            }
        }

        // All required inputs are present.
        return true;
    }

    // Same check as isComplete but on the parsed values; a bound the type does not require may be
    // null and still count as complete.
    @Override
    public boolean isModelComplete()
    {
        if (mValidationType.ismMinValueRequired())
        {
            if (mMinValue == null)
            {
                return false;
            }
        }
        if (mValidationType.ismMaxValueRequired())
        {
            if (mMaxValue == null)
            {
                return false;
            }
        }

        // All required values are present.
        return true;
    }
}
