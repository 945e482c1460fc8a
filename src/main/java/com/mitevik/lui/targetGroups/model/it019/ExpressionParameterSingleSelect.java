package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lui.model.it019.SQLSourceCapableSelectionList;
import com.mitevik.lui.model.it019.SelectionList;
import com.mitevik.lui.targetGroups.model.UserParameterType;

import java.util.ResourceBundle;

/**
 * A single-choice parameter. The value is one index into the selection list, and -1 means no
 * selection.
 */
public class ExpressionParameterSingleSelect extends ExpressionParameterSelectFromList implements UIElementSelectionList
{
	static final long serialVersionUID = -1364131682477679780L;
	/**
	 * -1 means nothing is selected. It is the value set by resetValue and tested by
	 * isValueSupplied.
	 */
	private long mSelectedEntryIndex = -1L;
	
	/**
	 * Create a new ExpressionParameterSingleSelect as part of a given expression parameter list which contains a given name and label.
	 * 
	 * @param parameterList The expression parameter list to which this parameter belongs. Must not be null.
	 * @param parameterName The name for referencing this Parameter in the expression. Must not be null and not be empty.
	 * @param displayName The descriptive name displayed for this parameter. Set to null if not used.
	 * @param description The description of this parameter. Set to null if not used.
	 * @param selectionList The selection list which contains the selectable entries for this parameter.
	 * @param selectedEntryIndex The index of the selected entry, -1 if none.
	 * @param valueType The parameter value type.
	 * @throws NullPointerException Thrown for the cases where this is not satisfied:
	 * 		parameterList != null, mName != null, (mName != null &amp;&amp; mName.length() != 0).
	 * @see ExpressionParameterList
	 * @see ExpressionParameterSelectFromList
	 */
	public ExpressionParameterSingleSelect(	
			ExpressionParameterList 	parameterList, 
			String 						parameterName, 
			String 						displayName, 
			String 						description, 
			SelectionList 				selectionList, 
			long 						selectedEntryIndex, 
			UserParameterValueType		valueType)
	{
		super(parameterList, parameterName, displayName, description, selectionList, valueType);
		// The index is stored without any check against the selection list size.
		mSelectedEntryIndex = selectedEntryIndex;
	}

	/**
	 * Create a new ExpressionParameterSingleSelect as part of a given ExpressionParameterList from a given ExpressionParameter that can belong to another ExpressionParameterList.
	 * 
	 * @param parameterList The expression parameter list to which this parameter belongs. Must not be null.
	 * @param pattern The pattern to be cloned.
	 * @throws NullPointerException Thrown for the cases where this is not satisfied:
	 * 		parameterList != null, pattern != null
	 * @see ExpressionParameterList
	 * @see ExpressionParameterSelectFromList
	 */
	public ExpressionParameterSingleSelect(	
			ExpressionParameterList 		parameterList, 
			ExpressionParameter 			pattern,
			SQLSourceCapableSelectionList	selectionList)
	{
		// The SQL-capable list is cloned by the super constructor. The new parameter starts with
		// no selection.
		this(
			parameterList, 
			pattern.getmName(), 
			pattern.getmLabel(), 
			pattern.getmDescription(), 
			selectionList, 
			-1L, 
			pattern.getmValueType()
		);
	}
	
	/**
	 * Create a new ExpressionParameterSingleSelect as part of a given ExpressionParameterList from a given ExpressionParameter that can belong to another ExpressionParameterList.
	 * 
	 * @param parameterList The expression parameter list to which this parameter belongs. Must not be null.
	 * @param pattern The pattern to be cloned.
	 * @throws NullPointerException Thrown for the cases where this is not satisfied:
	 * 		parameterList != null, pattern != null
	 * @see ExpressionParameterList
	 * @see ExpressionParameterSelectFromList
	 */
	public ExpressionParameterSingleSelect(	
			ExpressionParameterList 		parameterList, 
			ExpressionParameter 			pattern)
	{
		this(
			parameterList, 
			pattern.getmName(), 
			pattern.getmLabel(), 
			pattern.getmDescription(), 
			new SelectionList(), 
			-1L, 
			pattern.getmValueType()
		);
	}
	
	/**
	 * Create a new ExpressionParameterSingleSelect as part of a given ExpressionParameterList from a given ExpressionParameterList that can belong to another ExpressionParameterList.
	 * 
	 * @param parameterList The expression parameter list to which this parameter belongs. Must not be null.
	 * @param pattern The pattern to be cloned.
	 * @throws NullPointerException Thrown for the cases where this is not satisfied:
	 * 		parameterList != null, pattern != null
	 * @see ExpressionParameterList
	 * @see ExpressionParameterSelectFromList
	 */
	public ExpressionParameterSingleSelect(	
			ExpressionParameterList 		parameterList, 
			ExpressionParameterSingleSelect	pattern)
	{
		// The pattern's selection list is cloned. Its selected index is carried over unchanged.
		this(
			parameterList, 
			pattern.getmName(), 
			pattern.getmLabel(), 
			pattern.getmDescription(), 
			pattern.getmSelectionList(), 
			pattern.getmSelectedEntryIndex(), 
			pattern.getmValueType()
		);
	}
	
	/**
	 * Create a new ExpressionParameterSingleSelect that has undefined values in all member fields.
	 * Note that the constructed object is an invalid one which can only be used if all member fields are set.
	 * 
	 * This constructor should only be used for unmarshalling such an object from external storage.
	 * 
	 * @see ExpressionParameterList
	 * @see ExpressionParameterSelectFromList
	 */
	private ExpressionParameterSingleSelect()
	{
	}

	/** {@inheritDoc} */	
	public ExpressionParameterSingleSelect(ExpressionParameterSingleSelect pattern)
	{
		this(
			pattern.mParameterList, 
			pattern.getmName(), 
			pattern.getmLabel(), 
			pattern.getmDescription(), 
			pattern.getmSelectionList(), 
			pattern.getmSelectedEntryIndex(), 
			pattern.getmValueType()
		);
		// Only checked when assertions are enabled. A clone needs the pattern to belong to a
		// parameter list.
		assert (mParameterList != null) : "Illegal clone!";
	}

	/**
	 * Get the mSelectedEntryIndex of this set.
	 * @return the mSelectedEntryIndex
	 */
	public long getmSelectedEntryIndex()
	{
		return mSelectedEntryIndex;
	}
	
	/** {@inheritDoc} */	
	public void setmSelectedEntryIndex(long mSelectedEntryIndex)
	{
		if (ismPetrified())
		{
			throw new PetrificationException();			
		}
		// The change flag is set only when the index really differs.
		if (this.mSelectedEntryIndex != mSelectedEntryIndex)
		{
			this.mSelectedEntryIndex = mSelectedEntryIndex;
			setChanged(true);
		}
	}
	
	/** {@inheritDoc} */	
	public void resetValue()
	{
		setmSelectedEntryIndex(-1L);
	}
	
	/** {@inheritDoc} */	
	public boolean isValueRequired()
	{
		return(true);
	}

	/** {@inheritDoc} */	
	public boolean isValueSupplied()
	{
		// Every index other than -1 counts as supplied.
		return(mSelectedEntryIndex != -1L);
	}
	
	/** {@inheritDoc} */	
	public boolean isAdditionalPleaseSelectEntryNeeded()
	{
		// Always true for single selects.
		return(true);
	}

	/** {@inheritDoc} */	
	public String getmDisplayTextForValue(ResourceBundle resources)
	{
		// Any negative index is treated as no selection, giving null.
		if (mSelectedEntryIndex < 0)
			return null;
		return(mSelectionList.getEntry(mSelectedEntryIndex).getmDisplayText());
	}

	/** Returns the internal value of the selected entry, or null if no entry is selected. */	
	private String getmInternalValueOfSelectedEntry()
	{
		if (mSelectedEntryIndex < 0)
			return null;
		return(mSelectionList.getEntry(mSelectedEntryIndex).getmInternalValue());
	}

	/** {@inheritDoc} */	
	public String getmValueForReplacement()
	{
		if (mSelectedEntryIndex < 0)
			return null;
		String selectedValue = getmInternalValueOfSelectedEntry();
		// Number values are returned bare.
		if (getmValueType() == UserParameterValueType.SINGLE_NUMBER)
		{
			return(selectedValue);
		}
		else
		{
			// The internal value must not be null here. Quotes are escaped, but unlike the
			// multiple select no surrounding quotes are added.
			return(selectedValue.replace(String.valueOf(mParameterList.getmQuote()), mParameterList.getmEscapedQuote()));
		}
	}

	/** {@inheritDoc} */	
	public UserParameterType getType()
	{
		return(UserParameterType.SINGLE_CHOICE);
	}
}
