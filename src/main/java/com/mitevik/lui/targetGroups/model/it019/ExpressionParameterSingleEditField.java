package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.targetGroups.model.UserParameterType;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ResourceBundle;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * A single free-text or validated input field. The text is kept in mValue and, for floating point
 * validation, the parsed number in mDoubleValue.
 */
public class ExpressionParameterSingleEditField extends ExpressionParameterUserInput implements UIElementEditField
{
	static final long serialVersionUID = 7064202642853033739L;

	protected String mValue;
	/**
	 * NaN until validateInput parses the text under floating point validation.
	 */
	private double mDoubleValue;

	/**
	 * Create a new ExpressionParameterSingleEditField as part of a given expression parameter list which contains a given name and label.
	 * 
	 * @param parameterList The expression parameter list to which this parameter belongs. Must not be null.
	 * @param parameterName The name for referencing this Parameter in the expression. Must not be null and not be empty.
	 * @param inputValidationType UserParameterInputValidationType for this parameter.
	 * @param valueType The parameter value type.
	 * @throws NullPointerException Thrown for the cases where this is not satisfied:
	 * 		parameterList != null, mName != null, (mName != null &amp;&amp; mName.length() != 0).
	 * @see ExpressionParameterList
	 */
	public ExpressionParameterSingleEditField(	
			ExpressionParameterList 			parameterList, 
			String 								parameterName, 
			UserParameterInputValidationType 	inputValidationType, 
			UserParameterValueType 				valueType)
	{
		this(
			parameterList, 
			parameterName, 
			null, 
			null, 
			null, 
			Double.NaN, 
			inputValidationType, 
			valueType
		);
	}
	
	/**
	 * Create a new ExpressionParameterSingleEditField as part of a given expression parameter list which contains a given name and label.
	 * 
	 * @param parameterList The expression parameter list to which this parameter belongs. Must not be null.
	 * @param parameterName The name for referencing this Parameter in the expression. Must not be null and not be empty.
	 * @param displayName The descriptive name displayed for this parameter. Set to null if not used.
	 * @param description The description of this parameter. Set to null if not used.
	 * @param valueString The input value.
	 * @param valueDouble The input value as a double.
	 * @param inputValidationType UserParameterInputValidationType for this parameter.
	 * @param valueType The parameter value type.
	 * @throws NullPointerException Thrown for the cases where this is not satisfied:
	 * 		parameterList != null, mName != null, (mName != null &amp;&amp; mName.length() != 0).
	 * @see ExpressionParameterList
	 */
	public ExpressionParameterSingleEditField(
			ExpressionParameterList 			parameterList, 
			String 								parameterName, 
			String 								displayName, 
			String 								description, 
			String								valueString, 
			double								valueDouble, 
			UserParameterInputValidationType 	inputValidationType,
			UserParameterValueType 				valueType)
	{
		super(
			parameterList, 
			parameterName, 
			displayName, 
			description,
			valueType
		);
		// Assigned directly rather than through setmValidationType. That setter would call
		// resetValue and wipe the value set next. This also replaces the FREE default set by the
		// super constructor.
		mValidationType = inputValidationType;
		mValue = valueString;
		mDoubleValue = valueDouble;
	}

	/**
	 * Create a new ExpressionParameterSingleEditField from an existing ExpressionParameterSingleEditField.
	 * 
	 * @param pattern The pattern to be cloned.
	 * @see ExpressionParameterList
	 */
	public ExpressionParameterSingleEditField(	
			ExpressionParameterList 				parameterList, 
			ExpressionParameterSingleEditField 		pattern)
	{
		this(
			parameterList, 
			pattern.getmName(), 
			pattern.getmLabel(), 
			pattern.getmDescription(), 
			pattern.mValue, 
			pattern.mDoubleValue,
			pattern.mValidationType, 
			pattern.getmValueType()
		);
	}

	/**
	 * Create a new ExpressionParameterSingleEditField from an existing ExpressionParameter.
	 * 
	 * @param pattern The pattern to be cloned.
	 * @see ExpressionParameterList
	 */
	public ExpressionParameterSingleEditField(
			ExpressionParameterList 	parameterList, 
			ExpressionParameter 		pattern)
	{
		// A generic pattern has no validation type, so FREE is used and the value starts empty.
		this(
			parameterList, 
			pattern.getmName(), 
			pattern.getmLabel(), 
			pattern.getmDescription(), 
			null, 
			Double.NaN, 
			UserParameterInputValidationType.FREE, 
			pattern.getmValueType()
		);
	}
	
	/**
	 * Create a new ExpressionParameterSingleEditField that has undefined values in all member fields.
	 * Note that the constructed object is an invalid one which can only be used if all member fields are set.
	 * 
	 * This constructor should only be used for unmarshalling such an object from external storage.
	 * 
	 * @see ExpressionParameterList
	 */
	private ExpressionParameterSingleEditField()
	{
	}

	/** {@inheritDoc} */	
	public ExpressionParameterSingleEditField(ExpressionParameterSingleEditField pattern)
	{
		this(
			pattern.mParameterList, 
			pattern.getmName(), 
			pattern.getmLabel(), 
			pattern.getmDescription(), 
			pattern.mValue, 
			pattern.mDoubleValue, 
			pattern.mValidationType, 
			pattern.getmValueType()
		);
		// Only checked when assertions are enabled. A clone needs the pattern to belong to a
		// parameter list.
		assert (mParameterList != null) : "Illegal clone!";
	}

	/**
	 * Provides a formatted string representation of the double value.
	 * The value is written with the decimal separator of the parameter list and without
	 * exponent notation, so that values like 1.23456789E80 are written out in full.
	 * 
	 * @return String representation of the double value.
	 */
	protected String getmFormattedDoubleValue()
	{
		// Reads mDoubleValue, which stays NaN until validateInput has parsed the text
		// successfully.
		assert(mValidationType == UserParameterInputValidationType.FLOATING_POINT_VALIDATION) : "Do not call this method without floating point validation enabled";
		StringBuilder strBuilder = new StringBuilder();
		DecimalFormat formatter = new DecimalFormat(DECIMAL_FORMAT);
		// Only the decimal separator is overridden. The other symbols come from the default
		// locale.
		DecimalFormatSymbols symb = new DecimalFormatSymbols();
		symb.setDecimalSeparator(mParameterList.getmDecimalSeparator());
		formatter.setDecimalFormatSymbols(symb);
	
		double doubleValue = mDoubleValue;
	
		// The sign is written as a plain '-' and the formatter only sees the magnitude. -1.25 with
		// separator ',' gives "-1,25", and 3 gives "3,0".
		if (doubleValue < 0)
		{
			strBuilder.append('-');
	        doubleValue *= -1;
		}
	    String finalString = formatter.format(doubleValue);
	    strBuilder.append(finalString);
	    return(strBuilder.toString());
	}
	
	/** {@inheritDoc} */	
	public ActionErrors validateInput(ActionErrors errors)
	{
		if ((mValue == null) || (mValue.length() == 0))
		{
			if (errors == null)
			{
				errors = new ActionErrors();
			}
			errors.add("errors", new ActionError("targetGroups.err.illegalEmptyInput", Util.encodeHTMLString(getmLabel())));
		}
		else if (mValidationType == UserParameterInputValidationType.INTEGER_VALIDATION)
		{
			try
			{
				// This only checks the text, which is kept as typed. "12.5" and values outside the
				// long range are rejected.
				Long.parseLong(mValue);
			}
			catch (NumberFormatException e)
			{
				if (errors == null)
				{
					errors = new ActionErrors();
				}
				errors.add("errors", new ActionError("targetGroups.err.unableToParseInteger", Util.encodeHTMLString(getmLabel()), Util.encodeHTMLString(mValue)));
			}
		}
		/* For floating point validation the string value is parsed and the resulting double value is kept. */
		else if (mValidationType == UserParameterInputValidationType.FLOATING_POINT_VALIDATION)
		{

			try
			{
				// the parsed value is used by getmFormattedDoubleValue()
				mDoubleValue = Double.parseDouble(mValue); 
			}
			catch (NumberFormatException e)
			{
				if (errors == null)
				{
					errors = new ActionErrors();
				}
				errors.add("errors", new ActionError("targetGroups.err.unableToParseFloat", Util.encodeHTMLString(getmLabel()), Util.encodeHTMLString(mValue)));
			}
		}
		
		return(errors);
	}

	/** {@inheritDoc} */	
	public void resetValue()
	{
		// Resets to an empty string, not null. The setter throws when petrified. The parsed double
		// is cleared directly.
		setmValue("");
		mDoubleValue = Double.NaN;
	}

	/** {@inheritDoc} */	
	public boolean isValueSupplied()
	{
		return((mValue != null) && (mValue.length() > 0) );
	}

	/** {@inheritDoc} */	
	public String getmDisplayTextForValue(ResourceBundle resources)
	{
		return mValue;
	}

	/**
	 * Get the input value to be proposed (i.e. default value) for the user input
	 * used as well to query the user input.
	 * @return the default input value to be proposed for the user input
	 */
	public String getmValue()
	{
		return mValue;
	}
	
	/** {@inheritDoc} */	
	public String getmValueForReplacement()
	{
		// Floating point values are written from the parsed double, not from the typed text. "1e3"
		// becomes "1000.0".
		if (mValidationType == UserParameterInputValidationType.FLOATING_POINT_VALIDATION)
		{
			return getmFormattedDoubleValue(); 
		}
		if (mValidationType == UserParameterInputValidationType.FREE)
		{
			// mValue must not be null here. Quotes in free text are replaced by the list's escaped
			// quote, without adding surrounding quotes.
			return mValue.replace(String.valueOf(mParameterList.getmQuote()), mParameterList.getmEscapedQuote());
		}
		// Integer-validated text is returned exactly as typed.
		return(mValue);
	}

	/**
	 * Set the input value to the supplied value.
	 * @param value the value to set.
	 * 
	 * @throws PetrificationException when mPetrified is set.
	 */
	public void setmValue(String value)
	{
		if (ismPetrified())
		{
			throw new PetrificationException();			
		}
		
		// Assigns and marks changed only when the new text differs from the current one.
		if (!Util.areObjectsEqual(this.mValue, value))
		{
			setChanged(true);
			this.mValue = value;
			this.mDoubleValue = Double.NaN;
		}
	}

	/** {@inheritDoc} */
	public UserParameterType getType()
	{
		return(UserParameterType.SINGLE_INPUT);
	}
}
