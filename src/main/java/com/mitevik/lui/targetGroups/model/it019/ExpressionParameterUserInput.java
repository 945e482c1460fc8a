package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.util.PetrificationException;

/**
 * Base for parameters whose value the user types in. It holds the validation type that decides how
 * that text is checked and written.
 */
public abstract class ExpressionParameterUserInput extends ExpressionParameter
{
	static final long serialVersionUID = -4439019228634173346L;
	
	/**
	 * This default only applies after the no-argument constructor. The full constructor switches
	 * to FREE.
	 */
	protected UserParameterInputValidationType mValidationType = UserParameterInputValidationType.INTEGER_VALIDATION;
	
	// Pattern for writing floating point values without exponent notation
	public static final String DECIMAL_FORMAT = "0.0#######################################";

	/**
	 * Create a new ExpressionParameterUserInput as part of a given expression parameter list which contains a given name and label.
	 * 
	 * @param parameterList The expression parameter list to which this parameter belongs. Must not be null.
	 * @param parameterName The name for referencing this Parameter in the expression. Must not be null and not be empty.
	 * @param displayName The descriptive name displayed for this parameter. Set to null if not used.
	 * @param description The description of this parameter. Set to null if not used.
	 * @param valueType The parameter value type.
	 * @throws NullPointerException Thrown for the cases where this is not satisfied:
	 * 		parameterList != null, mName != null, (mName != null &amp;&amp; mName.length() != 0).
	 * @see ExpressionParameterList
	 */
	protected ExpressionParameterUserInput(	
			ExpressionParameterList 	parameterList, 
			String 						parameterName, 
			String 						displayName, 
			String 						description, 
			UserParameterValueType		valueType)
	{
		super(parameterList, parameterName, displayName, description, valueType);
		mValidationType = UserParameterInputValidationType.FREE;
	}

	/**
	 * Create a new ExpressionParameterUserInput from an existing ExpressionParameter.
	 * 
	 * @param pattern The pattern to be cloned.
	 * @see ExpressionParameterList
	 */
	protected ExpressionParameterUserInput(	
			ExpressionParameterList 	parameterList, 
			ExpressionParameter 		pattern)
	{
		this(
			parameterList, 
			pattern.getmName(), 
			pattern.getmLabel(), 
			pattern.getmDescription(), 
			pattern.getmValueType()
		);
	}

	/**
	 * Create a new ExpressionParameterUserInput that has undefined values in all member fields.
	 * Note that the constructed object is an invalid one which can only be used if all member fields are set.
	 * 
	 * This constructor should only be used for unmarshalling such an object from external storage.
	 * 
	 * @see ExpressionParameterList
	 */
	protected ExpressionParameterUserInput()
	{
	}
	
	/** {@inheritDoc} */	
	public boolean equals(Object other)
	{
		// The validation type takes part in equality. Enum values are compared by identity.
		return 	(other instanceof ExpressionParameterUserInput) && 
				super.equals(other) && 
				((ExpressionParameterUserInput)other).getmValidationType() == this.mValidationType;
	}
	
	/**
	 * Get the mValidationType of this set.
	 * @return the mValidationType
	 */
	public UserParameterInputValidationType getmValidationType()
	{
		return mValidationType;
	}

	/**
	 * Get the name of the  mValidationType of this set.
	 * @return the name mValidationType
	 */
	public String getmValidationType_String()
	{
		// Can be null after unmarshalling or after setting an unknown name.
		if (mValidationType == null)
			return null;
		return(mValidationType.toString());
	}
	
	/**
	 * Set the mValidationType of this set by using the name of the type.
	 * @param name the name of a UserParameterInputValidationType to set
	 * 
	 * @throws PetrificationException when mPetrified is set.
	 */
	public void setmValidationType_String(String name)
	{
		setmValidationType(UserParameterInputValidationType.getTypeByName(name));
	}

	/**
	 * Set the mValidationType.
	 * @param mValidationType the mValidationType to set
	 * 
	 * @throws PetrificationException when mPetrified is set.
	 */
	public void setmValidationType(UserParameterInputValidationType mValidationType)
	{
		if (ismPetrified())
		{
			throw new PetrificationException();			
		}
		// The old value is reset before the type changes, so text valid under the old type does
		// not carry over. resetValue throws first when petrified.
		if (this.mValidationType != mValidationType)
		{
			resetValue();
			this.mValidationType = mValidationType;
			setChanged(true);
		}
	}

	/** {@inheritDoc} */	
	public boolean isValueRequired()
	{
		return(true);
	}


}
