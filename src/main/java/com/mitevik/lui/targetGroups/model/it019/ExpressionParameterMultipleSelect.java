package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lui.model.it019.SQLSourceCapableSelectionList;
import com.mitevik.lui.model.it019.SelectionList;
import com.mitevik.lui.targetGroups.model.UserParameterType;

import java.util.Arrays;
import java.util.ResourceBundle;

/**
 * A multiple-choice expression parameter. The value is a set of indexes into the selection list,
 * written into the expression as a comma-separated list.
 */
public class ExpressionParameterMultipleSelect extends ExpressionParameterSelectFromList implements UIElementMultipleSelectionList
{
	static final long serialVersionUID = -4579039246847154650L;

	private long[] mSelectedEntryIndexes;
	
	/**
	 * Create a new ExpressionParameterMultipleSelect as part of a given expression parameter list which contains a given name and label.
	 * 
	 * @param parameterList The expression parameter list to which this parameter belongs. Must not be null.
	 * @param parameterName The name for referencing this Parameter in the expression. Must not be null and not be empty.
	 * @param valueType The parameter value type.
	 * @param isSqlCapable Whether the selection list can be filled from an SQL source.
	 * @throws NullPointerException Thrown for the cases where this is not satisfied:
	 * 		parameterList != null, mName != null, (mName != null &amp;&amp; mName.length() != 0).
	 * @see ExpressionParameterList
	 * @see ExpressionParameterSelectFromList
	 */
	public ExpressionParameterMultipleSelect(	
			ExpressionParameterList 	parameterList, 
			String 						parameterName, 
			UserParameterValueType 		valueType,
			boolean 					isSqlCapable)
	{
		// The isSqlCapable flag only picks which kind of empty selection list to start with.
		// Passing null indexes means nothing is selected.
		this(
			parameterList, 
			parameterName, 
			null, 
			null, 
			isSqlCapable ? new SQLSourceCapableSelectionList() : new SelectionList(), 
			null,
			valueType
			);
	}
	
	/**
	 * Create a new ExpressionParameterMultipleSelect as part of a given expression parameter list which contains a given name and label.
	 * 
	 * @param parameterList The expression parameter list to which this parameter belongs. Must not be null.
	 * @param parameterName The name for referencing this Parameter in the expression. Must not be null and not be empty.
	 * @param displayName The descriptive name displayed for this parameter. Set to null if not used.
	 * @param description The description of this parameter. Set to null if not used.
	 * @param selectionList The selection list which contains the selectable entries for this parameter.
	 * @param selectedEntryIndexes The indexes of the selected entries; copied if not null.
	 * @param valueType The parameter value type.
	 * @throws NullPointerException Thrown for the cases where this is not satisfied:
	 * 		parameterList != null, mName != null, (mName != null &amp;&amp; mName.length() != 0).
	 * @see ExpressionParameterList
	 * @see ExpressionParameterSelectFromList
	 */
	public ExpressionParameterMultipleSelect(	
			ExpressionParameterList 	parameterList, 
			String 						parameterName, 
			String 						displayName, 
			String 						description, 
			SelectionList 				selectionList, 
			long[]						selectedEntryIndexes, 
			UserParameterValueType 		valueType)
	{
		super(parameterList, parameterName, displayName, description, selectionList, valueType);
		// If null is passed, mSelectedEntryIndexes stays null, which means no selection. Otherwise
		// a private copy is made, so later changes to the caller's array do not show through here.
		if (selectedEntryIndexes != null)
		{
			mSelectedEntryIndexes = new long[selectedEntryIndexes.length];
			System.arraycopy(selectedEntryIndexes, 0, mSelectedEntryIndexes, 0, selectedEntryIndexes.length);
		}
	}

	
	/**
	 * Create a new ExpressionParameterMultipleSelect that has undefined values in all member fields.
	 * Note that the constructed object is an invalid one which can only be used if all member fields are set.
	 * 
	 * This constructor should only be used for unmarshalling such an object from external storage.
	 * 
	 * @see ExpressionParameterList
	 * @see ExpressionParameterSelectFromList
	 */
	private ExpressionParameterMultipleSelect()
	{
	}
	
	/**
	 * Create a new ExpressionParameterMultipleSelect from an existing ExpressionParameter.
	 * The new object's values are initialized from the given parameter.
	 * 
	 * @param parameterList The expression parameter list to which this parameter belongs. Must not be null.
	 * @param pattern The pattern to be cloned.
	 * @see ExpressionParameterList
	 */
	public ExpressionParameterMultipleSelect(
			ExpressionParameterList 			parameterList, 
			ExpressionParameter 				pattern,
			SQLSourceCapableSelectionList		selectionList)
	{
		// The selection list passed in is cloned by the super constructor. The new parameter
		// starts with no selection.
		this(	
			parameterList, 
			pattern.getmName(), 
			pattern.getmLabel(), 
			pattern.getmDescription(),
			selectionList, 
			null,
			pattern.getmValueType()
			);
	}
	
	/**
	 * Create a new ExpressionParameterMultipleSelect from an existing ExpressionParameter.
	 * The new object's values are initialized from the given parameter.
	 * 
	 * @param parameterList The expression parameter list to which this parameter belongs. Must not be null.
	 * @param pattern The pattern to be cloned.
	 * @see ExpressionParameterList
	 */
	public ExpressionParameterMultipleSelect(
			ExpressionParameterList 			parameterList, 
			ExpressionParameter 				pattern)
	{
		// Starts with an empty plain selection list and no selection. Only name, label,
		// description and value type are taken from pattern.
		this(	
			parameterList, 
			pattern.getmName(), 
			pattern.getmLabel(), 
			pattern.getmDescription(),
			new SelectionList(), 
			null,
			pattern.getmValueType()
			);
	}
	
	/**
	 * Create a new ExpressionParameterMultipleSelect as part of a given ExpressionParameterList from a given ExpressionParameterList that can belong to another ExpressionParameterList.
	 * 
	 * @param parameterList The expression parameter list to which this parameter belongs. Must not be null.
	 * @param pattern The pattern to be cloned.
	 * @throws NullPointerException Thrown for the cases where this is not satisfied:
	 * 		parameterList != null, pattern != null
	 * @see ExpressionParameterList
	 */
	public ExpressionParameterMultipleSelect(ExpressionParameterList 	parameterList, ExpressionParameterMultipleSelect pattern)
	{
		// The pattern's selection list is cloned and its index array copied, so the new parameter
		// shares neither with pattern.
		this(
			parameterList, 
			pattern.getmName(), 
			pattern.getmLabel(), 
			pattern.getmDescription(), 
			pattern.getmSelectionList(), 
			pattern.getmSelectedEntryIndexes(), 
			pattern.getmValueType()
			);
	}

	/** {@inheritDoc} */	
	public boolean equals(Object o)
	{
		// Selected indexes are not compared here. Two parameters with the same definition are
		// equal whatever entries are selected in each.
		return (o instanceof ExpressionParameterMultipleSelect) && super.equals(o);
	}
	
	/** {@inheritDoc} */	
	public ExpressionParameterMultipleSelect(ExpressionParameterMultipleSelect pattern)
	{
		this(
			pattern.mParameterList, 
			pattern.getmName(), 
			pattern.getmLabel(),
			pattern.getmDescription(), 
			pattern.getmSelectionList(), 
			pattern.getmSelectedEntryIndexes(), 
			pattern.getmValueType()
			);
		// Only checked when assertions are enabled. A clone needs the pattern to belong to a
		// parameter list.
		assert (mParameterList != null) : "Illegal clone!";		
	}

	/** {@inheritDoc} */	
	public boolean isValueRequired()
	{
		return (true);
	}

	/** {@inheritDoc} */	
	public void resetValue()
	{
		// Goes through the setter, so this throws when petrified and marks the parameter changed
		// unless it was already null.
		setmSelectedEntryIndexes(null);
	}

	/**
	 * Get the mSelectedEntryIndexes of this set.
	 * @return the mSelectedEntryIndexes
	 */
	public long[] getmSelectedEntryIndexes()
	{
		// Returns the stored array itself, not a copy.
		return (mSelectedEntryIndexes);
	}

	/**
	 * Set the mSelectedEntryIndexes for this set.
	 * @param selectedEntryIndexes the mSelectedEntryIndexes of this set to set
	 * 
	* @throws PetrificationException when mPetrified is set.
	 */
	public void setmSelectedEntryIndexes(long[] selectedEntryIndexes)
	{
		if (ismPetrified())
		{
			throw new PetrificationException();			
		}
		// Arrays.equals treats two nulls as equal. Setting equal contents therefore leaves the
		// changed flag alone. Null and an empty array count as different.
		if (!Arrays.equals(mSelectedEntryIndexes, selectedEntryIndexes))
		{
			// Stores the caller's array without copying it, unlike the constructor.
			mSelectedEntryIndexes = selectedEntryIndexes;
			setChanged(true);
		}
	}
	
	/** {@inheritDoc} */	
	public boolean isValueSupplied()
	{
		// An empty array counts as no value, the same as null.
		return ((mSelectedEntryIndexes != null) && (mSelectedEntryIndexes.length > 0));
	}

	/** {@inheritDoc} */	
	public String getmDisplayTextForValue(ResourceBundle resources)
	{
		// With no selection the result is null. An empty array gives an empty string. The base
		// validateInput rejects both.
		if (mSelectedEntryIndexes == null)
			return null;
		StringBuilder sb = new StringBuilder();
		boolean hasDataAppended = false;
		for (long index: mSelectedEntryIndexes)
		{
			if (hasDataAppended)
			{
				// Entries are joined with comma and space: indexes {2, 5} whose entries display
				// "Red" and "Blue" give "Red, Blue".
				sb.append(", ");
			}
			hasDataAppended = true;
			sb.append(mSelectionList.getEntry(index).getmDisplayText());
		}
		return sb.toString();
	}

	/** {@inheritDoc} */	
	public String getmValueForReplacement()
	{
		if (mSelectedEntryIndexes == null)
			return null;
		StringBuilder sb = new StringBuilder();
		boolean hasDataAppended = false;
		for (long index: mSelectedEntryIndexes)
		{
			if (hasDataAppended)
			{
				sb.append(',');
			}
			hasDataAppended = true;
			String internalValue = mSelectionList.getEntry(index).getmInternalValue();
			// Number values are written bare: {1, 4} with internal values 10 and 40 give 10,40.
			if (getmValueType() == UserParameterValueType.MULTIPLE_NUMBERS)
				sb.append(internalValue);
			else
			{
				// Other values are quoted one by one, with each quote inside doubled as the list's
				// escaped quote. With quote ' and escaped quote '', O'Neil and Smith give
				// 'O''Neil','Smith'.
				sb.append(mParameterList.getmQuote());
				// A null internal value is appended as the text null inside the quotes.
				sb.append(internalValue == null ? null : internalValue.replace(String.valueOf(mParameterList.getmQuote()), mParameterList.getmEscapedQuote()));
				sb.append(mParameterList.getmQuote());
			}
		}
		return sb.toString();
	}

	/** {@inheritDoc} */	
	public UserParameterType getType()
	{
		return(UserParameterType.MULTI_CHOICE);
	}
}
