/*
 * Holds a topics parameter where at most one entry of its selection list is chosen, kept as an
 * index where -1 means no selection. The setter, reset and copy constructor all work on that
 * index, and the display value, replacement value and selected-topics array are read from the list
 * entry it points to. Any change of index marks the element changed.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lui.model.it019.SelectionList;
import com.mitevik.lui.targetGroups.model.UserParameterType;

import java.util.ResourceBundle;

import org.apache.struts.action.ActionErrors;

public class TopicsParameterSingleSelect
extends TopicsParameter
implements
    UIElementSelectionList
{
	static final long serialVersionUID = 2586089428640057693L;
	/**
	 * Starts at -1 (nothing selected); isValueSupplied counts any index above -1 as supplied.
	 */
	private long mSelectedEntryIndex = -1;

	public TopicsParameterSingleSelect(final TopicsParameter aTopicsParameter)
	{
		super(aTopicsParameter);
	}

	public TopicsParameterSingleSelect(final SelectionList aSelectionList)
	{
		this(
			null,
			null,
			aSelectionList,
			-1
		);
	}

	public TopicsParameterSingleSelect(
		final String aLabel,
		final String aDescription,
		final SelectionList aSelectionList,
		final long aSelectedEntryIndex
	)
	{
		super(
			null,
			aLabel,
			aDescription,
			aSelectionList
		);

		mSelectedEntryIndex = aSelectedEntryIndex;
	}

	public TopicsParameterSingleSelect(final TopicsParameterSingleSelect aSource)
	{
		this(
			aSource.getmLabel(),
			aSource.getmDescription(),
			aSource.getmSelectionList(),
			aSource.getmSelectedEntryIndex()
		);
	}

	@Override
	public UserParameterType getType()
	{
		return UserParameterType.SINGLE_CHOICE;
	}

	@Override
	public ActionErrors validateInput(
		final ActionErrors aError
	)
	{
		// Adds no errors and returns the collection it was given.
		return aError;
	}

	@Override
	public void resetValue()
	{
		// Goes through the setter, so resetting a selected value marks the element changed, while
		// resetting when already at -1 does not.
		setmSelectedEntryIndex(-1);
	}

	@Override
	public boolean isValueRequired()
	{
		return true;
	}

	@Override
	public boolean isValueSupplied()
	{
		return mSelectedEntryIndex > -1L;
	}

	@Override
	public String getmDisplayTextForValue(
		final ResourceBundle pResourceBundle
	)
	{
		return getmInternalValueOfSelectedEntry();
	}

	@Override
	public String getmValueForReplacement()
	{
		return getmInternalValueOfSelectedEntry();
	}

	private String getmInternalValueOfSelectedEntry()
	{
		if (mSelectedEntryIndex < 0) return null;

		// Returns the internal value of the entry the selection list holds at this index.
		return mSelectionList.getEntry(mSelectedEntryIndex).getmInternalValue();
	}

	@Override
	public long getmSelectedEntryIndex()
	{
		return mSelectedEntryIndex;
	}

	@Override
	public boolean isAdditionalPleaseSelectEntryNeeded()
	{
		return true;
	}

	@Override
	public void setmSelectedEntryIndex(long aSelectedEntryIndex)
	{
		// Setting the same index again leaves the changed flag as it was.
		if (mSelectedEntryIndex != aSelectedEntryIndex)
		{
			mSelectedEntryIndex = aSelectedEntryIndex;
			setChanged(true);
		}
	}

	@Override
	public String[] getSelectedTopics()
	{
		// With no selection the result is an empty array, not null; otherwise it holds exactly one
		// value.
		if (mSelectedEntryIndex < 0) return new String[0];

		return new String[]{mSelectionList.getEntry(mSelectedEntryIndex).getmInternalValue()};
	}
}
