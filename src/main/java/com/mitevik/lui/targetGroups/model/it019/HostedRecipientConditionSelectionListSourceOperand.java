/*
 * Abstract operand whose fixed value is chosen from a selection list identified by a
 * SelectionListSource, while still allowing a parameter name from its parent. It reports itself as
 * a constant value and compatible with neither numbers nor strings; booleans stay incompatible
 * through the parent.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumns;

public abstract class HostedRecipientConditionSelectionListSourceOperand extends HostedRecipientConditionParameterOperand
{
	static final long serialVersionUID = -6586631758891782125L;

	protected SelectionListSource mSelectionListSource;

	protected HostedRecipientConditionSelectionListSourceOperand(SelectionListSource pSelectionListSource)
	{
		// Only checked when the JVM runs with assertions enabled.
		assert pSelectionListSource != null;

		this.mSelectionListSource = pSelectionListSource;
	}

	protected HostedRecipientConditionSelectionListSourceOperand(HostedRecipientConditionSelectionListSourceOperand pOther)
	{
		super(pOther);

		if (pOther != null)
		{
			// The copy refers to the same SelectionListSource object as the original.
			this.mSelectionListSource = pOther.getmSelectionListSource();
		}
	}


	public SelectionListSource getmSelectionListSource()
	{
		return mSelectionListSource;
	}

	public void setmSelectionListSource(SelectionListSource pSelectionListSource)
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}

		// Setting an equal source again leaves the changed flag untouched.
		if (!Util.areObjectsEqual(this.mSelectionListSource, pSelectionListSource))
		{
			this.mSelectionListSource = pSelectionListSource;
			setChanged(true);
		}
	}

	public boolean isConstantValue()
	{
		return true;
	}

	public boolean isCompatibleWithNumbers(UserColumns pUserColumns)
	{
		return false;
	}

	public boolean isCompatibleWithStrings(UserColumns pUserColumns)
	{
		return false;
	}
}
