/*
 * Holds a multi-select condition parameter whose choices are tracked links. mLinks supplies the
 * available entries, and mSelectedEntryIndexes records which of them are picked, by position in
 * that list. Display text and URL references are both built by resolving each stored index through
 * getEntry. Indexes are not checked against the list when stored; they are resolved only when text
 * or references are requested. Both setters refuse changes once the parameter is petrified and set
 * the changed flag only when the new value differs.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lui.model.it019.ListEntry;
import com.mitevik.lui.model.it019.SelectionList;
import com.mitevik.lui.model.it019.SelectionListEntry;
import com.mitevik.lui.targetGroups.model.UserParameterType;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.apache.struts.action.ActionErrors;

/**
 * Class for selecting tracked links in conditions tree.
 *
 */
public class HostedRecipCondParamLinkSelect extends HostedRecipCondParamBase implements UIElementMultipleSelectionList {

	static final long serialVersionUID = 7657107944676036699L;

	/**
	 * Sub list for absulutely unlimited list of selected links
	 */
	public static class LinkSelectionList extends SelectionList {

		static final long serialVersionUID = 6220620772188956939L;

		public LinkSelectionList() {
			super();
		}
		
		public LinkSelectionList(LinkSelectionList pLinkSelectionList) {
			super(pLinkSelectionList);
		}
		
		@Override
		public int getMaxSelectionListSize() {
			return Integer.MAX_VALUE;
		}
		
	}

	private LinkSelectionList mLinks;

	// values are the indexes in the mLinks selection list entries collection
	private long[] mSelectedEntryIndexes;

	public HostedRecipCondParamLinkSelect(HostedRecipientConditionTreeParameterList pParent,
			String pParameterName) {
		// Label and description stay null; the value type marks this parameter as tracked links.
		super(pParent, pParameterName, null, null, UserParameterValueType.TRACKED_LINKS);
		mLinks = new LinkSelectionList();
	}

	/**
	 * Clone constructor
	 *
	 * @param hrcpli clone source
	 */
	public HostedRecipCondParamLinkSelect(HostedRecipCondParamLinkSelect hrcpli) {
	    super(hrcpli.getmParameterList(), hrcpli.getmName(), hrcpli.getmLabel(),
	            hrcpli.getmDescription(), hrcpli.getmValueType());
	    // The copy gets its own LinkSelectionList instance from clone(), and the index array is
	    // copied element by element so the two objects never share it.
	    mLinks = (LinkSelectionList)hrcpli.mLinks.clone();
	    if (hrcpli.mSelectedEntryIndexes != null) {
	        mSelectedEntryIndexes = new long[hrcpli.mSelectedEntryIndexes.length];
	        System.arraycopy(hrcpli.mSelectedEntryIndexes, 0,
	                mSelectedEntryIndexes, 0, mSelectedEntryIndexes.length);
	    }
	}

	@Override
	public boolean equals(Object pObj) {
		// Null or any other type is unequal; matching instances are then compared by the base
		// class.
		if (!(pObj instanceof HostedRecipCondParamLinkSelect)) {
			return false;
		}
		return super.equals(pObj);
	}

	public UserParameterType getType() {
		return UserParameterType.LINK_CHOICE;
	}

	public ActionErrors validateInput(ActionErrors pAndAddTo) {
		return pAndAddTo;
	}

	public void resetValue() {
        // Both steps go through the setters, so a petrified parameter throws here, and each step
        // sets the changed flag only if there was something to clear.
        setmSelectedEntryIndexes(null);
        setmLinks(new SelectionList.Entries());
	}

	public boolean isValueRequired() {
		return true;
	}

	public boolean isValueSupplied() {
		// An empty array counts as not supplied, the same as null.
		return mSelectedEntryIndexes != null && mSelectedEntryIndexes.length > 0;
	}

	public String getmDisplayTextForValue(ResourceBundle pResourceBundle) {
		// No selection yields null, while an empty array yields an empty string.
		if (mSelectedEntryIndexes == null) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		boolean addDelimiter = false;
		for (long selectedIndex : mSelectedEntryIndexes) {
		    if (addDelimiter) {
		        result.append(", ");
		    }
		    addDelimiter = true;
		    // Indexes {2, 0} over entries A, B, C give "C, A"; the flag keeps the separator off
		    // the front.
		    result.append(this.getEntry(selectedIndex).getmDisplayText());
		}
		return result.toString();
	}

	public String getmValueForReplacement() {
	    throw new UnsupportedOperationException();
	}

    public long[] getmSelectedEntryIndexes() {
        // While petrified, a copy is returned so callers cannot alter the frozen selection;
        // otherwise the live array itself is handed out.
        if ((mSelectedEntryIndexes != null) && ismPetrified()) {
            long[] clone = new long[mSelectedEntryIndexes.length];
            System.arraycopy(mSelectedEntryIndexes, 0, clone, 0, clone.length);
            return clone;
        }
        return mSelectedEntryIndexes;
    }

    /**
     * This method additionally determines all of the URL references of the selected entries.
     * Use it for the replacement purpose.
     *
     * @return urlRefs of the selected entries; <b>null</b> if no entries are selected
     */
    public long[] getUrlRefsOfSelectedEntries() {
        if (mSelectedEntryIndexes != null) {
            long[] result = new long[mSelectedEntryIndexes.length];
            for (int i = 0; i < mSelectedEntryIndexes.length; i++) {
                // Each entry's internal value must be a decimal long, for example "42" becomes 42,
                // or Long.parseLong throws NumberFormatException; output order follows the
                // selection order.
                result[i] = Long.parseLong(this.getEntry(mSelectedEntryIndexes[i]).getmInternalValue());
            }
            return  result;
        } else {
            return null;
        }
    }

    public void setmSelectedEntryIndexes(long[] pSelectedEntryIndexes) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        // Arrays.equals compares contents and treats two nulls as equal, so setting the same
        // selection again leaves the changed flag alone; the array is stored by reference.
        if (!Arrays.equals(mSelectedEntryIndexes, pSelectedEntryIndexes)) {
            mSelectedEntryIndexes = pSelectedEntryIndexes;
            setChanged(true);
        }
    }

    public Iterator<SelectionListEntry> getEntries() {
        return mLinks.getEntries();
    }

    public ListEntry getEntry(long pIndex) {
        return mLinks.getEntry(pIndex);
    }

    public void setmLinks(SelectionList.Entries pNewLinks) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        // Comparing with the current entries keeps an identical list from marking the parameter
        // changed.
        if (!mLinks.getValues().equals(pNewLinks)) {
            try {
                // The size cap is Integer.MAX_VALUE, so the exception is swallowed and the changed
                // flag is still set.
                mLinks.setValues(pNewLinks);
            } catch (SelectionList.TooManySelectionListEntriesException e) {
                // ignore, absulutely unlimited
            }
            setChanged(true);
        }
    }

}
