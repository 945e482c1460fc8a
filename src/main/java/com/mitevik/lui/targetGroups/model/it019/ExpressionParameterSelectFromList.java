package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.form.SelectionListProvider;
import com.mitevik.lui.model.it019.ListEntry;
import com.mitevik.lui.model.it019.ListEntryProvider;
import com.mitevik.lui.model.it019.SQLSourceCapableSelectionList;
import com.mitevik.lui.model.it019.SelectionList;
import com.mitevik.lui.model.it019.SelectionListEntry;

import java.util.Iterator;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Base for parameters whose value is picked from a SelectionList. It owns that list and passes its
 * change flag on to it.
 */
public abstract class ExpressionParameterSelectFromList extends ExpressionParameter implements ListEntryProvider, SelectionListProvider
{

	
	static final long serialVersionUID = -8579709401199613086L;
	/**
	 * Non-null even after the no-argument constructor used for unmarshalling.
	 */
	protected SelectionList mSelectionList = new SelectionList();

	/**
	 * Create a new ExpressionParameterSelectFromList as part of a given expression parameter list which contains a given name and label.
	 * 
	 * @param parameterList The expression parameter list to which this parameter belongs. Must not be null.
	 * @param parameterName The name for referencing this Parameter in the expression. Must not be null and not be empty.
	 * @param displayName The descriptive name displayed for this parameter. Set to null if not used.
	 * @param description The description of this parameter. Set to null if not used.
	 * @param selectionList The selection list which contains the selectable entries for this parameter; a clone of it is stored.
	 * @param valueType The parameter value type.
	 * @throws NullPointerException Thrown for the cases where this is not satisfied:
	 * 		parameterList != null, mName != null, (mName != null &amp;&amp; mName.length() != 0).
	 * @see ExpressionParameterList
	 */
	protected ExpressionParameterSelectFromList(	
			ExpressionParameterList 	parameterList, 
			String 						parameterName, 
			String 						displayName, 
			String 						description, 
			SelectionList 				selectionList, 
			UserParameterValueType 		valueType)
	{
		super(parameterList, parameterName, displayName, description, valueType);
		// selectionList must not be null. The object returned by its clone() is stored, not the
		// list that was passed in.
		mSelectionList = (SelectionList)selectionList.clone();
	}

	/**
	 * Create a new ExpressionParameterSelectFromList that has undefined values in all member fields.
	 * Note that the constructed object is an invalid one which can only be used if all member fields are set.
	 * 
	 * This constructor should only be used for unmarshalling such an object from external storage.
	 * 
	 * @see ExpressionParameterList
	 */
	protected ExpressionParameterSelectFromList()
	{
	}

	/**
	 * Create a new ExpressionParameterSelectFromList from an existing ExpressionParameter which is part of a given expression parameter list which contains a given name and label.
	 * 
	 * @param parameterList The expression parameter list to which this parameter belongs. Must not be null.
	 * @param pattern The pattern to be cloned.
	 * @see ExpressionParameterList
	 */
	protected ExpressionParameterSelectFromList(ExpressionParameterList 	parameterList, ExpressionParameter pattern)
	{
		// Starts with an empty plain selection list. Only the basic fields are taken from pattern.
		this(
			parameterList, 
			pattern.getmName(), 
			pattern.getmLabel(), 
			pattern.getmDescription(), 
			new SelectionList(), 
			pattern.getmValueType()
		);
	}
	
	/** {@inheritDoc} */	
	public boolean equals(Object other)
	{
		// Unlike the selected values, the selection list takes part in equality.
		return 	(other instanceof ExpressionParameterSelectFromList) && 
				(super.equals(other)) && 
				((ExpressionParameterSelectFromList)other).mSelectionList.equals(this.mSelectionList);
	}	
	
	/**
	 * Set the selection list of the given target object to a copy of the selection list of the given source object.
	 * 
	 * @param target the target ExpressionParameterSelectFromList to be initialized.
	 * @param source the source object whose selection list is copied
	 */
	protected static void initFromOther(
			ExpressionParameterSelectFromList 	target, 
			ExpressionParameterSelectFromList 	source) 
	{
		// The subtype check must come first. Otherwise the copy constructor of SelectionList would
		// be used and the SQL-capable type would be lost. Throws if target is petrified.
		if(source.getmSelectionList() instanceof SQLSourceCapableSelectionList)
		{
			target.setmSelectionList(new SQLSourceCapableSelectionList((SQLSourceCapableSelectionList)source.getmSelectionList()));
		}
		else
		{
			target.setmSelectionList(new SelectionList(source.getmSelectionList()));
		}
	}

	/**
	 * Returns true if this object has been changed or at least one subordinated object has been changed.
	 * @return Returns true if this object has been changed or at least one subordinated object has been changed.
	 */
	public boolean isChanged()
	{
		// Changes inside the selection list count as changes of this parameter.
		return(super.isChanged() || ((mSelectionList != null) && mSelectionList.isChanged()));
	}

	/** Sets the flag changed to the supplied value - from this object and all subordinated objects.
	 * @param changed The value to which to set the flag changed.
	 */
	public void setChanged(boolean changed)
	{
		super.setChanged(changed);
		// mSelectionList can be null here, for example after setmSelectionList(null).
		if(mSelectionList != null)
		{
			mSelectionList.setChanged(changed);
		}
	}

	/** {@inheritDoc} */	
	public ActionErrors validateInput(ActionErrors errors)
	{
		// Uses the subclass display text with no resources. A null or empty text counts as missing
		// input.
		String value = getmDisplayTextForValue(null);
		
		if ((value == null) || (value.length() == 0))
		{
			if (errors == null)
			{
				// The error collection is created only when an error is found. A null argument
				// with valid input comes back as null.
				errors = new ActionErrors();
			}
			// The label is HTML-encoded because it is placed into the error message shown on the
			// page.
			errors.add("errors", new ActionError("targetGroups.err.illegalEmptyInput", Util.encodeHTMLString(getmLabel())));
		}
		
		return(errors);
	}

	/** {@inheritDoc} */	
	public boolean isDefinitionComplete()
	{
		// The selection list must be present and complete as well as the base definition.
		return(	super.isDefinitionComplete() &&
				(mSelectionList != null) && mSelectionList.isComplete());
	}

	/**
	 * Get the mSelectionList of this set.
	 * @return the mSelectionList
	 */
	public SelectionList getmSelectionList()
	{
		return mSelectionList;
	}
	
	/**
	 * Stores the given list itself, without the clone taken by the constructor.
	 */
	public void setmSelectionList(SelectionList selectionList) 
	{
		if (ismPetrified())
		{
			throw new PetrificationException();			
		}
		// The field is replaced and the change flag set only when the new list differs from the
		// current one.
		if (!Util.areObjectsEqual(mSelectionList, selectionList))
		{
			this.mSelectionList = selectionList;
			setChanged(true);
		}
	}
	
	/** {@inheritDoc} */	
	public Iterator<SelectionListEntry> getEntries()
	{
		return(mSelectionList.getEntries());
	}

	/** {@inheritDoc} */	
	public ListEntry getEntry(long absIndex)
	{
		return(mSelectionList.getEntry(absIndex));
	}
}
