/*
 * Models a multiple-choice topics parameter whose value is an array of indexes into the inherited
 * selection list. The index array drives every view of the value: display text joins entry display
 * texts with ", ", the replacement value joins internal values with ",", and getSelectedTopics
 * returns the internal values as an array. The setter throws once the object is petrified and sets
 * the changed flag only when the content differs; resetValue goes through that same setter with
 * null.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lui.model.it019.SelectionList;
import com.mitevik.lui.targetGroups.model.UserParameterType;

import java.util.Arrays;
import java.util.ResourceBundle;

public class TopicsParameterMultipleSelect
extends TopicsParameter
implements UIElementMultipleSelectionList
{
	static final long serialVersionUID = 9082572922180177513L;
	/**
	 * Null means nothing is selected; an empty array also counts as no value supplied.
	 */
	private long[] mSelectedEntryIndexes;

	public TopicsParameterMultipleSelect(
		final TopicsParameter src
	)
	{
		super(src);
	}

	public TopicsParameterMultipleSelect()
	{
		this(new SelectionList());
	}

	public TopicsParameterMultipleSelect(
		final SelectionList selectionList
	)
	{
		this(
			null,
			null,
			selectionList,
			null
		);
	}

	public TopicsParameterMultipleSelect(
		final String label,
		final String description,
		final SelectionList selectionList,
		final long[] pSelectedEntryIndexes
	)
	{
		super(
			null,
			label,
			description,
			selectionList
		);

		// The caller's array is copied, so later edits to it do not reach this parameter; a null
		// argument leaves the field null.
		if (pSelectedEntryIndexes != null)
		{
			mSelectedEntryIndexes = new long[pSelectedEntryIndexes.length];
			System.arraycopy(
				pSelectedEntryIndexes,
				0,
				mSelectedEntryIndexes,
				0,
				pSelectedEntryIndexes.length
			);
		}
	}

	public TopicsParameterMultipleSelect(
		final TopicsParameterMultipleSelect src
	)
	{
		this(
			src.getmLabel(),
			src.getmDescription(),
			src.getmSelectionList(),
			src.getmSelectedEntryIndexes()
		);
	}

	@Override
	public UserParameterType getType()
	{
		return UserParameterType.MULTI_CHOICE;
	}

	@Override
	public String getmDisplayTextForValue(
		final ResourceBundle pResourceBundle
	)
	{
		// Null indexes give null, but an empty array gives an empty string.
		if (mSelectedEntryIndexes == null) return null;

		final StringBuilder sb = new StringBuilder();
		boolean separator = false;
		for (final long index : mSelectedEntryIndexes)
		{
			// The flag puts a separator before every entry except the first, e.g. entries with
			// display texts A and C give "A, C".
			if (separator) sb.append(", ");

			separator = true;

			sb.append(mSelectionList.getEntry(index).getmDisplayText());
		}
		return sb.toString();
	}

	@Override
	public String getmValueForReplacement()
	{
		if (mSelectedEntryIndexes == null) return null;

		final StringBuilder sb = new StringBuilder();
		boolean separator = false;
		for (final long index : mSelectedEntryIndexes)
		{
			if (separator) sb.append(',');

			separator = true;

			// Internal values are joined with a bare comma, e.g. "a,c".
			sb.append(mSelectionList.getEntry(index).getmInternalValue());
		}
		return sb.toString();
	}

	@Override
	public void resetValue()
	{
		setmSelectedEntryIndexes(null);
	}

	@Override
	public boolean isValueRequired()
	{
		return true;
	}

	@Override
	public boolean isValueSupplied()
	{
		return mSelectedEntryIndexes != null
			&& mSelectedEntryIndexes.length > 0;
	}

	@Override
	public long[] getmSelectedEntryIndexes()
	{
		return mSelectedEntryIndexes;
	}

	@Override
	public void setmSelectedEntryIndexes(
		final long[] pSelectedEntryIndexes
	)
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		// Arrays.equals compares content and treats two nulls as equal, so resetting an already
		// empty value or passing an equal new array does not mark the parameter changed; otherwise
		// the given array itself is stored.
		if (!Arrays.equals(mSelectedEntryIndexes, pSelectedEntryIndexes))
		{
			mSelectedEntryIndexes = pSelectedEntryIndexes;
			setChanged(true);
		}
	}

	@Override
	public String[] getSelectedTopics()
	{
		if (mSelectedEntryIndexes == null)
		{
			return null;
		}

		final String[] selectedTopics = new String[mSelectedEntryIndexes.length];

		for (int i = 0; i < selectedTopics.length; i++)
		{
			// The result keeps the order of the index array.
			selectedTopics[i] = mSelectionList.getEntry(mSelectedEntryIndexes[i]).getmInternalValue();
		}

		return selectedTopics;
	}
}
