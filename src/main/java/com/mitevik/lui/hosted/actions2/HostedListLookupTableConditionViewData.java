package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;

import java.util.Vector;

/**
 * Filter condition view for a column whose values come from a lookup table.
 * This is an abstract class, to be implemented/derived for specific groups of operators.
 *
 */
public abstract class HostedListLookupTableConditionViewData extends HostedListColumnConditionViewData
{
    // Lookup table options for combo settings
    protected Vector<DBSelectionList.SelectionListEntryForUpdate> mLookupTableOptions;
    // Entries chosen in the multi-select
    protected long mSelectedMultiEntries[];
    
    //~--- constructors -------------------------------------------------------

    protected HostedListLookupTableConditionViewData(SubscribersFilterConditionGroupViewData aParentViewData, int aUserColumnIndex)
    {
        super(aParentViewData, aUserColumnIndex);
    }

    //~--- methods ------------------------------------------------------------

    @Override
    public void resetValue() {
        // Clears the selected entries
    	mSelectedMultiEntries = (new long[0]);    }

    // A value is supplied when at least one entry is selected.
    @Override
    public boolean isValueSupplied() {
    	// Both a null array and an empty one count as no value; resetValue leaves the empty array.
    	return  (mSelectedMultiEntries != null && mSelectedMultiEntries.length > 0);
    }

    // Unwrap SubscribersFilterCondition object and set internal variables
    @Override
    public void modelToView(SubscribersFilterCondition aModelCondition)
            throws InternalServerException
    {
        super.modelToView(aModelCondition);
        // Unlike the base class, the index is used without a range check, so this view needs a
        // condition tied to a defined column.
        SelectionListSource aSelectionListSource = mParentViewData.getUserColumnDefinition(mUserColumnIndex).getmSelectionListSource();
        if (aSelectionListSource != null) {
            DBSelectionList aSelectionList = LUIMain.getSelectionListCache().getEntry(mParentViewData.getCurrentUser(), aSelectionListSource.getmSelectionListSeqNo());
            // A source with no cached list clears the options; a column without a source leaves
            // them as they were.
            mLookupTableOptions = aSelectionList == null ? null : aSelectionList.getmValues();
        }
    }
    
    // Accessors and properties 
    public Vector<DBSelectionList.SelectionListEntryForUpdate> getLookupTableOptions()
    {
    	// Builds a new vector on each call. Entries with seq no -1 are dropped for multi-select
    	// and replaced by a localized "please select" entry for single-select.
    	Vector<DBSelectionList.SelectionListEntryForUpdate> filteredLookupTableOptions = new Vector<DBSelectionList.SelectionListEntryForUpdate>();
    	for (DBSelectionList.SelectionListEntryForUpdate lookupTableOption: mLookupTableOptions == null ? new Vector<DBSelectionList.SelectionListEntryForUpdate>() : mLookupTableOptions) {
    		if (lookupTableOption.getSeqNo() != -1L) {
    			filteredLookupTableOptions.add(lookupTableOption);
    		}
    		else if (isSingleSelectOperandComparison()) {
    			filteredLookupTableOptions.add(new DBSelectionList.SelectionListEntryForUpdate(
    					mBundle.getString("filteredResultSetList.msg.pleaseSelect"), null, -1L, -1L));            	
    		}
    	}
    	return filteredLookupTableOptions;
    }

    /**
     *
     * @return value of SelectedMultiEntries property
     */
    public long[] getSelectedMultiEntries() { return mSelectedMultiEntries; }

    /**
     *
     * @param aSelectedMultiEntries
     *
     * Sets the value of the SelectedMultiEntries property
     */
    public void setSelectedMultiEntries(long[] aSelectedMultiEntries)
    {
        if (!Util.areObjectsEqual(mSelectedMultiEntries, aSelectedMultiEntries)) {

            this.mSelectedMultiEntries = aSelectedMultiEntries;
            setChanged(true);
        }
    }
}
