/*
 * Represents a checkbox parameter of a target group expression. It holds a boolean value and two
 * strings that stand in for the checked and unchecked states. getmValueForReplacement picks one of
 * the strings and escapes it for single string value types. Setters reject changes once the
 * parameter is petrified and mark it changed only when the value really differs. The copy
 * constructors attach the copy to a parameter list.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.targetGroups.model.UserParameterType;

import java.util.ResourceBundle;

import org.apache.struts.action.ActionErrors;

/**
 * This class represents a boolean parameter.
 */
public class ExpressionParameterBoolean extends ExpressionParameter
	implements UIElementCheckbox
{
	static final long serialVersionUID = 311927443565260734L;

	/**
	 * Text used when the box is checked; it must be non-empty for the definition to count as
	 * complete.
	 */
	private String mTrueValue;
	private String mFalseValue;
	/**
	 * The current checkbox state. It is not compared in this class's equals.
	 */
	private boolean mBooleanValue;

	/**
	 * Constructor.
	 */
	public ExpressionParameterBoolean(
		ExpressionParameterList pParameterList,
		String pName, String pLabel, String pDescription, boolean pDefaultValue, String pTrueValue, String pFalseValue,
		UserParameterValueType pValueType)
	{
		super(pParameterList, pName, pLabel, pDescription, pValueType);
		mBooleanValue = pDefaultValue;
		mTrueValue = pTrueValue;
		mFalseValue = pFalseValue;
	}

	/**
	 * Copy constructor attaching the copy to the given parameter list.
	 */
	public ExpressionParameterBoolean(ExpressionParameterList pParameterList, ExpressionParameterBoolean pSource )
	{
		// Copies every field, including the current checked state, into the given list.
		this(
			pParameterList,
			pSource.getmName(), pSource.getmLabel(), pSource.getmDescription(), pSource.getmBooleanValue(),
			pSource.getmTrueValue(),
			pSource.getmFalseValue(),
			pSource.getmValueType());
	}

	/**
	 * Creates a boolean parameter from another parameter, keeping its name, label, description and value type.
	 */
	public ExpressionParameterBoolean(
		ExpressionParameterList pParameterList, ExpressionParameter pSource)
	{
		// Converts any parameter and keeps only its shared fields. The value starts as false and
		// both strings are null, so isDefinitionComplete stays false until both strings are set.
		this(
			pParameterList,
			pSource.getmName(), pSource.getmLabel(), pSource.getmDescription(), false,
			null,
			null,
			pSource.getmValueType());
	}

	private ExpressionParameterBoolean()
	{
	}

	public boolean equals(Object pOther)
	{
		// Adds the true and false strings to the base comparison, and treats two null strings as
		// equal.
		return pOther instanceof ExpressionParameterBoolean
			&& super.equals(pOther)
			&& Util.areObjectsEqual(((ExpressionParameterBoolean)pOther).mTrueValue, mTrueValue)
			&& Util.areObjectsEqual(((ExpressionParameterBoolean)pOther).mFalseValue, mFalseValue);
	}

	/**
	 * Copy constructor keeping the source's parameter list.
	 */
	public ExpressionParameterBoolean(ExpressionParameterBoolean pSource)
	{
		this(
			pSource.mParameterList,
 			pSource.getmName(), pSource.getmLabel(), pSource.getmDescription(), pSource.getmBooleanValue(),
 			pSource.getmTrueValue(),
 			pSource.getmFalseValue(),
 			pSource.getmValueType());
 		// A copy must end up attached to a list, because getmValueForReplacement reads the quote
 		// settings from that list.
 		assert mParameterList != null : "Illegal clone!";
	}

	@Override
	public boolean isValueRequired()
	{
		// An unchecked box is a valid answer, so no input is ever required.
		return false;
	}

	/**
	 * Resets the value to false.
	 */
	public void resetValue()
	{
		setmBooleanValue(false);
	}

	@Override
	public String getmValueForReplacement()
	{
		String lDatabaseStringValue = getDatabaseStringForBooleanValue();
		if (getmValueType() == UserParameterValueType.SINGLE_STRING)
		{
			// Each occurrence of the list's quote character is replaced by the list's escaped
			// quote, so the chosen string can sit inside a quoted literal.
			return lDatabaseStringValue.replace(
				String.valueOf(getmTargetGroupParameterList().getmQuote()),
				getmTargetGroupParameterList().getmEscapedQuote());
		}
		return lDatabaseStringValue;
	}

	@Override
	public ActionErrors validateInput(ActionErrors pErrors)
	{
		return pErrors;
	}

	public boolean isDefinitionComplete()
	{
		// Both strings must be non-null and non-empty on top of the base checks.
		return super.isDefinitionComplete() && mTrueValue != null && mTrueValue.length() > 0 && mFalseValue != null && mFalseValue.length() > 0;
	}

	public void setmBooleanValue(boolean pBooleanValue) {
		if (ismPetrified()) throw new PetrificationException();
		if (mBooleanValue != pBooleanValue)
		{
			mBooleanValue = pBooleanValue;
			setChanged(true);
		}
	}

	public boolean getmBooleanValue() {
		return mBooleanValue;
	}

	public void setmTrueValue(String pTrueValue)
	{
		if (ismPetrified()) throw new PetrificationException();
		// Compares values with nulls allowed: null to "Y" changes the value, "Y" to "Y" does not,
		// and null to null does not.
		if (((mTrueValue == null ? 1 : 0) != (pTrueValue == null ? 1 : 0)) ||
			(mTrueValue != null && !mTrueValue.equals(pTrueValue)))
		{
			mTrueValue = pTrueValue;
			setChanged(true);
		}
	}

	public String getmTrueValue()
	{
		return mTrueValue;
	}

	public void setmFalseValue(String pFalseValue)
	{
		if (ismPetrified()) throw new PetrificationException();
		if (((mFalseValue == null ? 1 : 0) != (pFalseValue == null ? 1 : 0)) ||
			(mFalseValue != null && !mFalseValue.equals(pFalseValue)))
		{
			mFalseValue = pFalseValue;
			setChanged(true);
		}
	}

	public String getmFalseValue()
	{
		return mFalseValue;
	}

	/**
	 * A boolean always has a value, so the parameter always counts as supplied.
	 */
	public boolean isValueSupplied()
	{
		return true;
	}

	public String getmDisplayTextForValue(ResourceBundle pResourceBundle)
	{
		return mBooleanValue ? pResourceBundle.getString("targetGroups.msg.checkBoxChecked") : pResourceBundle.getString("targetGroups.msg.checkBoxUnchecked");
	}

	private String getDatabaseStringForBooleanValue()
	{
		// Returns the string for the current state as it is, which is null if that string was
		// never set.
		if (mBooleanValue)
		{
			return mTrueValue;
		}
		else
		{
			return mFalseValue;
		}
	}

	public UserParameterType getType()
	{
		return UserParameterType.BOOLEAN;
	}
}
