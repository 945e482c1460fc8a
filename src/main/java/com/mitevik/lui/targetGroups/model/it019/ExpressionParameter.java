package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.util.ChangeAware;

/**
 * Base class for all subclasses which represent parameters that the user supplies for a specific expression.
 */
abstract public class ExpressionParameter extends UserParameter
	implements ChangeAware
{
	static final long serialVersionUID = 4983619403315403515L;

	/**
	 * Supplies the quote and escaped quote used when values are substituted.
	 */
	protected ExpressionParameterList mParameterList;

	/**
	 * Constructor. Protected, only used by derived classes.
	 */
	protected ExpressionParameter(ExpressionParameterList pParameterList, String pName, String pLabel,
		String pDescription, UserParameterValueType pValueType)
	{
		super(pName, pLabel, pDescription, pValueType);
		// A parameter created while its list is being cloned must point at the clone. Otherwise
		// the copied parameters would still reference the original list.
		if (pParameterList.getmCloneUnderConstruction() == null)
		{
			mParameterList = pParameterList;
		}
		else
		{
			// While a clone of the list is under construction, attach to the clone instead of the original.
			mParameterList = (ExpressionParameterList)pParameterList.getmCloneUnderConstruction();
		}
	}

	/**
	 * No-argument constructor for derived classes.
	 */
	protected ExpressionParameter()
	{
	}

	public ExpressionParameterList getmTargetGroupParameterList()
	{
		return mParameterList;
	}
}
