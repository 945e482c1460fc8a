/*
 * Holds a multi-select condition parameter whose choices are social media entries, kept in mLinks,
 * with the chosen ones stored as positions in that list. Each selected position is looked up
 * through getEntry to produce comma-separated display text or numeric references parsed from the
 * entries' internal values. Setters for the selection and for the entry list both throw once the
 * parameter is petrified. They flag a change only when the incoming value differs from the stored
 * one. A selection is not validated when set, so a stale index surfaces only when it is resolved.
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
 * Class for selecting social medias in conditions tree.
 *
 */
public class HostedRecipCondParamSocialMediaSelect extends HostedRecipCondParamBase
														implements UIElementMultipleSelectionList {

    private static final long serialVersionUID = 2939856841946290703L;

    /**
     * Sub list for absulutely unlimited list of selected social medias
     */
    public static class LinkSelectionList extends SelectionList {

        private static final long serialVersionUID = -1185785518674664558L;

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

	public HostedRecipCondParamSocialMediaSelect(HostedRecipientConditionTreeParameterList pParent,
			String pParameterName) {
		// No label or description is given; the value type identifies the parameter as social
		// media.
		super(pParent, pParameterName, null, null, UserParameterValueType.SOCIAL_MEDIA);
		mLinks = new LinkSelectionList();
	}

	/**
	 * Clone constructor
	 *
	 * @param hrcpsms clone source
	 */
	public HostedRecipCondParamSocialMediaSelect(HostedRecipCondParamSocialMediaSelect hrcpsms) {
	    super(hrcpsms.getmParameterList(), hrcpsms.getmName(), hrcpsms.getmLabel(),
	            hrcpsms.getmDescription(), hrcpsms.getmValueType());
	    // The copy receives its own list instance from clone(), and the selected indexes are
	    // copied into a fresh array rather than shared.
	    mLinks = (LinkSelectionList) hrcpsms.mLinks.clone();
	    if (hrcpsms.mSelectedEntryIndexes != null) {
	        mSelectedEntryIndexes = new long[hrcpsms.mSelectedEntryIndexes.length];
	        System.arraycopy(hrcpsms.mSelectedEntryIndexes, 0,
	                mSelectedEntryIndexes, 0, mSelectedEntryIndexes.length);
	    }
	}

	@Override
	public boolean equals(Object pObj) {
		// Rejects null and other types; same-type objects are compared by the base class.
		if (!(pObj instanceof HostedRecipCondParamSocialMediaSelect)) {
			return false;
		}
		return super.equals(pObj);
	}

	@Override
    public UserParameterType getType() {
		return UserParameterType.LINK_CHOICE;
	}

	public ActionErrors validateInput(ActionErrors pAndAddTo) {
		return pAndAddTo;
	}

	public void resetValue() {
        // Goes through both setters, so it throws when petrified and flags a change only if a
        // selection or entries were actually present.
        setmSelectedEntryIndexes(null);
        setmLinks(new SelectionList.Entries());
	}

	public boolean isValueRequired() {
		return true;
	}

	public boolean isValueSupplied() {
		// A non-null but empty selection is treated as missing.
		return mSelectedEntryIndexes != null && mSelectedEntryIndexes.length > 0;
	}

	public String getmDisplayTextForValue(ResourceBundle pResourceBundle) {
		// Returns null for no selection; an empty array gives an empty string instead.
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
		    // For indexes {1, 2} over entries X, Y, Z the result is "Y, Z"; the separator is added
		    // before every item except the first.
		    result.append(this.getEntry(selectedIndex).getmDisplayText());
		}
		return result.toString();
	}

	public String getmValueForReplacement() {
	    throw new UnsupportedOperationException();
	}

    public long[] getmSelectedEntryIndexes() {
        // A frozen parameter hands out a copy so its selection cannot be changed through the
        // returned array; an unfrozen one returns the stored array directly.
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
                // Every internal value is parsed as a long, so "7" gives 7 and a non-numeric value
                // throws NumberFormatException; positions in the result match the selection.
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
        // Arrays.equals checks contents and accepts nulls on either side, so an equal selection
        // does not mark a change; the caller's array is kept without copying.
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
        // An unchanged list is skipped so the changed flag reflects real edits only.
        if (!mLinks.getValues().equals(pNewLinks)) {
            try {
                // With an unlimited cap the overflow exception is ignored, and the change is
                // flagged afterwards either way.
                mLinks.setValues(pNewLinks);
            } catch (SelectionList.TooManySelectionListEntriesException e) {
                // ignore, absulutely unlimited
            }
            setChanged(true);
        }
    }

}
