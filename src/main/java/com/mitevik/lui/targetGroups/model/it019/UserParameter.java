package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.targetGroups.model.UserParameterType;

import java.util.ResourceBundle;
import java.util.regex.Pattern;

import org.apache.struts.action.ActionErrors;

/**
 * A model of a user parameter
 */
public abstract class UserParameter
extends UIElement
{
	static final long serialVersionUID = 4064093939284237520L;
    private String mName;
	/**
	 * Plain names: one or more ASCII letters, digits or underscores.
	 */
	private static final Pattern VALID_ATTRIBUTE_NAME = Pattern.compile("[A-Za-z0-9_]+");
	/**
	 * External names may also contain colons; isParameterNameValid restricts where a colon may
	 * appear.
	 */
	private static final Pattern VALID_EXT_ATTRIBUTE_NAME = Pattern.compile("[:A-Za-z0-9_]+");
    private UserParameterValueType mValueType;

    protected UserParameter(
        final String pName,
        final String pLabel,
        final String pDescription,
        final UserParameterValueType pValueType
    )
    {
    	super(pLabel, pDescription);

        mName = pName;
        mValueType = pValueType;
    }

    /**
     * Leaves the name, label, description and value type null.
     */
    protected UserParameter()
    {
    }

	@Override
	public boolean equals(final Object pRhs)
	{
		// Compares name, label, description and the value type by identity; selected values are
		// not compared.
		return
            pRhs instanceof UserParameter
        &&
    		Util.areObjectsEqual(
                ((UserParameter)pRhs).getmName(),
                mName
            )
		&&
			Util.areObjectsEqual(
                ((UserParameter)pRhs).getmLabel(),
                mLabel
            )
		&&
			Util.areObjectsEqual(
                ((UserParameter)pRhs).getmDescription(),
                mDescription
            )
		&&
		    ((UserParameter)pRhs).getmValueType() == mValueType ;
	}

    /**
     * Check whether the parameter name is a valid parameter name.
     */
    public boolean ismNameValid()
	{
		return
            ismNameValid(
                false // isExternalAttribute
            );
	}

    /**
     * Check whether the parameter name is a valid parameter name.
     *
     * @param pIsExternalAttribute true if and only if this attribute is external
     */
    public boolean ismNameValid(
        final boolean pIsExternalAttribute
    )
	{
		return
            isParameterNameValid(
                mName,
                pIsExternalAttribute
            );
	}

    /**
     * Check if a given name is a valid parameter name.
     *
     * The validity check is carried out as defined by {@link #isParameterNameValid(String, boolean)},
     * with isExternalAttribute = false.
     *
     * @param pParameterName the parameter name to check
     *
     * @return true if and only if the name is a valid parameter name.
     */
	public static boolean isParameterNameValid(
	    final String pParameterName
    )
	{
	    return
            isParameterNameValid(
                pParameterName,
                false // ismExternalAttribute
            );
	}

    /**
     * Check if a given name is a valid parameter name.
     *
     * @param pParameterName the parameter name to check
     * @param pIsExternalAttribute true if the attribute is external
     *
     * @return true if and only if the name is a valid parameter name.
     */
	public static boolean isParameterNameValid(
	    final String pParameterName,
        final boolean pIsExternalAttribute
    )
	{
		// Null is never a valid name.
		if (!pIsExternalAttribute)
		{
			return
                pParameterName != null
            &&
                VALID_ATTRIBUTE_NAME.matcher(pParameterName).matches() ;
		}

		// A colon is allowed only when the first one is at position 0 or the name starts with
		// "text:". E.g. "abc", ":x", "text:a" and "text:a:b" pass; "foo:bar" fails.
		return
            pParameterName != null
        &&
            VALID_EXT_ATTRIBUTE_NAME.matcher(pParameterName).matches()
    	&&
    	(
            pParameterName.indexOf(':') <= 0
        ||
            pParameterName.startsWith("text:")
        );
	}

    /**
     * Get the type of this parameter.
     *
     * @return the type of this parameter
     */
    public abstract UserParameterType getType();

    /**
     * Check whether this is a boolean parameter.
     *
     * @return true if and only if this is a boolean parameter
     */
    public boolean isBoolean()
    {
        return getType() == UserParameterType.BOOLEAN;
    }

    /**
     * Check whether this is a single line input parameter.
     * 
     * @return true if and only if this is a single line input parameter
     */
    public boolean isSingleInput()
    {
        return getType() == UserParameterType.SINGLE_INPUT;
    }

    /**
     * Check whether this is a multiple line input parameter.
     * 
     * @return true if and only if this is a multiple line input parameter
     */
    public boolean isMultInput()
    {
        return getType() == UserParameterType.MULTI_INPUT;
    }

    /**
     * Check whether this is a single selection parameter.
     * 
     * @return true if and only if this is a single selection parameter
     */
    public boolean isSingleChoice()
    {
        return getType() == UserParameterType.SINGLE_CHOICE;
    }

    /**
     * Check whether this is a multiple selection parameter.
     * 
     * @return true if and only if this is a multiple selection parameter
     */
    public boolean isMultiChoice()
    {
        return getType() == UserParameterType.MULTI_CHOICE;
    }

	/**
	 * validate the input of this parameter.
     * 
     * If the input is consistent, the passed pErrors object is returned; otherwise
     * the appropriate error messages are added.
     * 
	 * @param pErrors the errors encountered so far (may be null)
	 *
	 * @return updated pErrors with any new consistency errors.
	 */
	public abstract ActionErrors validateInput(
		final ActionErrors pErrors
	);

	public UserParameterValueType getmValueType()
    {
        return mValueType;
    }

    /**
	 * check whether a value is required for this parameter.
	 */
	public abstract boolean isValueRequired();

    /**
     * check whether a value is supplied.
     */
    public abstract boolean isValueSupplied();

    /**
     * Get the parameter name.
     *
     * @return get the parameter name
     */
    public String getmName()
    {
        return mName;
    }

    /**
     * reset user input.
     */
    public abstract void resetValue();

    public abstract String getmDisplayTextForValue(
        final ResourceBundle pResourceBundle
    );

    public abstract String getmValueForReplacement();
}
