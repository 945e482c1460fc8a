/*
 * Models a parameter whose value is one entry picked from a selection list, and it can be built
 * from a free-text input parameter. The choice is held as an int index into mSelectionList, with
 * -1 meaning none; display text, internal value and replacement value are all read through that
 * index. The changed state spans both objects: isChanged also reports a missing or changed list,
 * and setChanged passes the flag on to the list. The definition counts as complete only when the
 * list exists and reports itself complete, in addition to the base class's checks.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.form.SelectionListProvider;
import com.mitevik.lui.model.it019.ListEntry;
import com.mitevik.lui.model.it019.SelectionList;
import com.mitevik.lui.model.it019.SelectionListEntry;
import com.mitevik.lui.targetGroups.model.UserParameterType;

import java.util.Iterator;
import java.util.ResourceBundle;

import org.apache.struts.action.ActionErrors;

/**
 * Class for selecting values in conditions tree parameter definition,
 * used for input of a look-up parameter later.
 *
 */
public class HostedRecipCondParamSelectionListSingleValue extends HostedRecipCondParamBase
														implements UIElementSelectionList,
																   SelectionListProvider {

	static final long serialVersionUID = 4762438304350439028L;

	private UserParameterInputValidationType mValidationType;
	private SelectionList mSelectionList;

	// value is the index in the mSelectionList selection list entries collection
	private int mSelectedEntryIndex = -1;

	public HostedRecipCondParamSelectionListSingleValue(
			HostedRecipCondParamInput hosteRecipCondParamInput) {
		// Starts with a new empty SelectionList and no selection. The input's value and date
		// pattern are not carried over.
		this(hosteRecipCondParamInput.getmParameterList(),
				hosteRecipCondParamInput.getmName(),
				hosteRecipCondParamInput.getmLabel(),
				hosteRecipCondParamInput.getmDescription(),
				hosteRecipCondParamInput.getmValidationType(),
				hosteRecipCondParamInput.getmValueType(),
				new SelectionList() /* selectionList */, -1 /* selectedEntryIndex */);
	}

    /**
     * Clone constructor
     *
     * @param hrcpssslv clone source
     */
	public HostedRecipCondParamSelectionListSingleValue(HostedRecipCondParamSelectionListSingleValue hrcpssslv) {
	    // The copy receives the same SelectionList object as the source, not a copy of it, so list
	    // edits made through either are seen by both.
	    this(hrcpssslv.getmParameterList(), hrcpssslv.getmName(), hrcpssslv.getmLabel(),
	            hrcpssslv.getmDescription(), hrcpssslv.mValidationType, hrcpssslv.getmValueType(),
	            /* selctionList */ hrcpssslv.mSelectionList, hrcpssslv.mSelectedEntryIndex);
	}

    public HostedRecipCondParamSelectionListSingleValue(HostedRecipientConditionTreeParameterList pParent,
            String pParameterName, String pLabel, String pDescription, UserParameterInputValidationType pValidationType,
            UserParameterValueType pValueType) {
	    // The list starts null. Until setmSelectionList supplies one, getEntries and getEntry
	    // dereference null, and isChanged reports true.
	    this(pParent, pParameterName, pLabel, pDescription, pValidationType, pValueType,
	            null /* selectionList */, -1 /* selectedEntryIndex */);
	}

	/**
	 * @param pParent
	 * @param pParameterName
	 * @param pLabel
	 * @param pDescription
	 * @param pValidationType
	 * @param pValueType
	 * @param pSelectionList
	 * @param pSelectedEntryIndex -1 if no entry is selected yet
	 */
	public HostedRecipCondParamSelectionListSingleValue(HostedRecipientConditionTreeParameterList pParent,
	        String pParameterName, String pLabel, String pDescription, UserParameterInputValidationType pValidationType,
	        UserParameterValueType pValueType, SelectionList pSelectionList, int pSelectedEntryIndex) {
		super(pParent, pParameterName, pLabel, pDescription, pValueType);
		this.mValidationType = pValidationType;
		this.mSelectionList = pSelectionList;
		this.mSelectedEntryIndex = pSelectedEntryIndex;
	}

	@Override
	public boolean equals(Object pObj) {
		if (!(pObj instanceof HostedRecipCondParamSelectionListSingleValue)) {
			return false;
		}
		return super.equals(pObj);
	}

	public UserParameterType getType() {
		return UserParameterType.SINGLE_CHOICE;
	}

    public UserParameterInputValidationType getmValidationType() {
        return mValidationType;
    }

	public SelectionList getmSelectionList() {
		return mSelectionList;
	}

    public void setmSelectionList(SelectionList selectionList) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        // Replacing a list with an equal one, by Util.areObjectsEqual, leaves the changed flag
        // untouched.
        if (!Util.areObjectsEqual(mSelectionList, selectionList)) {
            mSelectionList = selectionList;
            setChanged(true);
        }
    }

    public boolean isChanged() {
        // A missing list counts as a change, so the parameter reports itself changed until a list
        // is set.
        return super.isChanged() || (mSelectionList == null) || mSelectionList.isChanged();
    }

    public void setChanged(boolean pChanged) {
        // Passing the flag down lets setChanged(false) clear the list's own flag too; otherwise
        // isChanged would still report the list's change.
        super.setChanged(pChanged);
        if (mSelectionList != null) {
            mSelectionList.setChanged(pChanged);
        }
    }

    public boolean isDefinitionComplete() {
        // The null test comes first so isComplete is never called on a missing list.
        return mSelectionList != null && mSelectionList.isComplete()
                && super.isDefinitionComplete();
    }

	public ActionErrors validateInput(ActionErrors pAndAddTo) {
		return pAndAddTo;
	}

	public void resetValue() {
        // Goes through the setter, so it throws on a petrified object and flags a change only if
        // an entry was selected.
        setmSelectedEntryIndex(-1);
	}

	public boolean isValueRequired() {
		return true;
	}

	public boolean isValueSupplied() {
		// Any index from 0 up counts as supplied; nothing here checks it against the list size.
		return mSelectedEntryIndex > -1;
	}

	public boolean isAdditionalPleaseSelectEntryNeeded() {
        // Always true, so the UI is asked to offer an extra please-select entry with this list.
        return true;
	}

	public String getmDisplayTextForValue(ResourceBundle pResourceBundle) {
		if (mSelectedEntryIndex > -1) {
			return getEntry(mSelectedEntryIndex).getmDisplayText();
		}

		return null;
	}

	public String getmValueForReplacement() {
	    // There is no -1 guard here, unlike getmInternalValue, so a selection should exist before
	    // this is called.
	    return getEntry((long)mSelectedEntryIndex).getmInternalValue();
	}

	public String getmInternalValue() {
	    if (mSelectedEntryIndex > -1) {
	        return getEntry((long)mSelectedEntryIndex).getmInternalValue();
	    } else {
	        return null;
	    }
	}

	public long getmSelectedEntryIndex() {
		return mSelectedEntryIndex;
	}

	public void setmSelectedEntryIndex(long pSelectedEntryIndex) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }
	    // The long argument is narrowed to int to match the field before comparing. For example,
	    // setting 3 while 3 is already selected changes nothing.
	    if (this.mSelectedEntryIndex != (int)pSelectedEntryIndex) {
	        this.mSelectedEntryIndex = (int)pSelectedEntryIndex;
	        setChanged(true);
	    }
	}

    public Iterator<SelectionListEntry> getEntries() {
        return mSelectionList.getEntries();
    }

    public ListEntry getEntry(long pIndex) {
        return mSelectionList.getEntry(pIndex);
    }

}
