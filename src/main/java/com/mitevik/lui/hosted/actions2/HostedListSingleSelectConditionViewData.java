/*
 * Turns a subscriber filter condition on a single-select profile column into form state and back
 * again. modelToView fills the filter-type dropdown and derives the current filter type and
 * selected entry numbers from a stored SubscribersFilterConditionSingleSelectProfileValue, or sets
 * defaults when none is given. viewToModel validates the selection and resolves each selected
 * number against the column's cached selection list through a database connection. It then builds
 * a new condition value whose negated, multiple, entries and operator fields encode the filter
 * type the same way modelToView decodes them. The enum's two flags drive validation, lookup and
 * the is*Comparison queries the form uses.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.ZErrorInfo;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionSingleSelectProfileValue;
import com.mitevik.lui.model.v06.ComparisonOperator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Vector;

import org.apache.struts.action.ActionError;

public class HostedListSingleSelectConditionViewData extends HostedListLookupTableConditionViewData {
	
	/**
	 * Each filter type carries two flags: whether the user must pick list entries, and whether
	 * more than one entry may be picked.
	 */
	public enum SingleSelectColumnFilterType {
		NULL(false,false),
		NOT_NULL(false,false),
		HAS_SELECTED_THIS(true,false),
		NOT_SELECTED_THIS(true,false),
		HAS_SELECTED_ANY_OF(true,true),
		NOT_SELECTED_ANY_OF(true,true);
		
		/**
		 * When true, viewToModel requires a non-empty selection without -1 entries and resolves it
		 * against the selection list; when false, the condition only tests for null or non-null.
		 */
		public final boolean mHasOperand;
		public final boolean mMultiple;
		SingleSelectColumnFilterType(boolean aHasOperand, boolean aMultiple) {
			mHasOperand = aHasOperand;
			mMultiple = aMultiple;
		}
	}

    /**
     * Current filter type; set from the model, from the posted form string, or from the defaults
     * in modelToView.
     */
    private SingleSelectColumnFilterType mSingleSelectColumnFilterType;

    // Constructors
    protected HostedListSingleSelectConditionViewData(SubscribersFilterConditionGroupViewData aParentViewData, SubscribersFilterCondition aValues, int aUserColumnIndex) throws InternalServerException {
    	
        super(aParentViewData, aUserColumnIndex);

        // Runs after super has stored the parent and column index, because modelToView reads the
        // column definition through them.
        modelToView(aValues);
    }
    
    // Overridden methods
    @Override
	public void modelToView(SubscribersFilterCondition aValues) throws InternalServerException {
    	
		super.modelToView(aValues);
		
		final boolean optional = mParentViewData.getUserColumnDefinition(mUserColumnIndex).getmInputType() == UserColumnInputType.OPTIONAL;

		// The null and non-null tests are offered only for optional columns, so for a required
		// column the dropdown starts with HAS_SELECTED_THIS.
		if (optional) {
			mAvailableFilterTypeOptions.add(new HTMLSelectOption(SingleSelectColumnFilterType.NULL.toString(), mBundle.getString("hosted/subscribersList.msg.filterOnlyNullValues")));
			mAvailableFilterTypeOptions.add(new HTMLSelectOption(SingleSelectColumnFilterType.NOT_NULL.toString(), mBundle.getString("hosted/subscribersList.msg.filterOnlyNonNullValues")));
		}
		mAvailableFilterTypeOptions.add(new HTMLSelectOption(SingleSelectColumnFilterType.HAS_SELECTED_THIS.toString(), mBundle.getString("filteredResultSetList.msg.multiSetOperator." + SingleSelectColumnFilterType.HAS_SELECTED_THIS)));
			mAvailableFilterTypeOptions.add(new HTMLSelectOption(SingleSelectColumnFilterType.NOT_SELECTED_THIS.toString(), mBundle.getString("filteredResultSetList.msg.multiSetOperator." + SingleSelectColumnFilterType.NOT_SELECTED_THIS)));
				mAvailableFilterTypeOptions.add(new HTMLSelectOption(SingleSelectColumnFilterType.HAS_SELECTED_ANY_OF.toString(), mBundle.getString("filteredResultSetList.msg.multiSetOperator." + SingleSelectColumnFilterType.HAS_SELECTED_ANY_OF)));
			mAvailableFilterTypeOptions.add(new HTMLSelectOption(SingleSelectColumnFilterType.NOT_SELECTED_ANY_OF.toString(), mBundle.getString("filteredResultSetList.msg.multiSetOperator." + SingleSelectColumnFilterType.NOT_SELECTED_ANY_OF)));
		if (aValues == null) {

			// values()[0] is NULL, so a new condition on an optional column defaults to the null
			// test; a required column defaults to a single-entry match.
			mSingleSelectColumnFilterType = optional ? SingleSelectColumnFilterType.values()[0] : SingleSelectColumnFilterType.HAS_SELECTED_THIS;
			mSelectedMultiEntries = new long[0];
			
		} else {
			
			SubscribersFilterConditionSingleSelectProfileValue sv = (SubscribersFilterConditionSingleSelectProfileValue) aValues;
			
			// Null entry numbers mark a null test: EQUAL decodes as NULL and any other operator as
			// NOT_NULL, matching what viewToModel writes for those two types.
			if (sv.getSelectedEntrySeqNos() == null) {
				mSingleSelectColumnFilterType = sv.getComparisonOperator() == ComparisonOperator.EQUAL ? SingleSelectColumnFilterType.NULL : SingleSelectColumnFilterType.NOT_NULL;
			}
			else if (sv.isNegated()) {
				mSingleSelectColumnFilterType = sv.isMultiple() ? SingleSelectColumnFilterType.NOT_SELECTED_ANY_OF : SingleSelectColumnFilterType.NOT_SELECTED_THIS;
			} else {
				mSingleSelectColumnFilterType = sv.isMultiple() ? SingleSelectColumnFilterType.HAS_SELECTED_ANY_OF : SingleSelectColumnFilterType.HAS_SELECTED_THIS;
			}
			
			// The entries are copied, so later edits to the form's array do not reach the model
			// object's array.
			mSelectedMultiEntries = sv.getSelectedEntrySeqNos() == null ? new long[0] :
				Arrays.copyOf(sv.getSelectedEntrySeqNos(), sv.getSelectedEntrySeqNos().length);

		}

    }    

    @Override
	public SubscribersFilterCondition viewToModel(int aIndex) throws SubscribersFilterConditionViewData.ValidationErrorsException, InternalServerException, ActionException {

    	// Each call takes a new condition number, which getConditionSeqNo returns below for the
    	// built condition.
    	assignNewConditionSeqNo();
    	
        final Vector errors = new Vector();

        SubscribersFilterConditionSingleSelectProfileValue result = null;
        
        {
        	//check the combination of entries and comparison operator

        	boolean nocombo = false;

        	final long[] effectiveSelected = mSelectedMultiEntries;
        	// An empty or null selection counts as no choice at all.
        	if (effectiveSelected == null || effectiveSelected.length == 0) {
        		nocombo = true;
        	} else {
        		for (long l : effectiveSelected) {
        			// A -1 among the entries also counts as no choice; for example {4, -1} with
        			// HAS_SELECTED_ANY_OF fails, while the same entries with NULL pass because
        			// that type needs no operand.
        			if (l == -1) {
        				nocombo = true;
        				break;
        			}
        		}
        	}

        	if (nocombo && mSingleSelectColumnFilterType.mHasOperand) {
        		//No operand supplied, but operand is mandatory
        		errors.add(new ZErrorInfo("filteredResultSetList.err.emptyFilterValue", null, "comparisonOperandInputField_" + aIndex));
        	}
        }
        
        if (!errors.isEmpty()) {

            throw new SubscribersFilterConditionViewData.ValidationErrorsException(errors);
        }

        {

            // The connection is closed by try-with-resources; an SQLException from opening it or
            // from the entry lookups becomes an InternalServerException.
            try (Connection conn = LUIMain.getMainDBConnection()) {
            	

            	// Fill not null inputs
            	
            	String[] displayedEntries = new String[0];
            	long[] selectedEntries = new long[0];
            	
            	final long conditionSeqNo = getConditionSeqNo();
            	            	
            	// Only operand types resolve entries; NULL and NOT_NULL keep the empty arrays and
            	// pass null entries instead.
            	if (mSingleSelectColumnFilterType.mHasOperand) {
                	Vector newSelEntries = new Vector();

	                DBSelectionList selList = LUIMain.getSelectionListCache().getEntry(mParentViewData.getCurrentUser(), mParentViewData.getUserColumnDefinition(mUserColumnIndex).getmSelectionListSource().getmSelectionListSeqNo());
	                if (selList != null) {

		            	final long[] effectiveSelected = mSelectedMultiEntries;
		                for (long l : effectiveSelected) {
		                
			                final DBSelectionList.SelectionListEntryForUpdate entry = selList.getListEntry(l, conn);
			                
			                // Entries the list no longer has are skipped; with a selection of {5,
			                // 9} where 9 was removed, only entry 5 is kept.
			                if (entry == null) {
			                    continue;
			                }
			                
			                newSelEntries.add(entry);
		            	}
	                }
	                
	                // This covers a missing selection list too, since newSelEntries then stays
	                // empty and the user gets the lookup-table-deleted error.
	                if (newSelEntries.isEmpty()) {
	                    throw new ActionException(new ActionError("filteredResultSetList.err.selectedLookupTableWasDeleted"));
	                }
	                
	                // Both arrays are filled in the same order, so index i holds the display text
	                // and the number of the same entry.
	                displayedEntries = new String[newSelEntries.size()];
	                selectedEntries = new long[newSelEntries.size()];
	                
	                int counter = 0;
	                for (Object o : newSelEntries) {
	                    
	                    DBSelectionList.SelectionListEntryForUpdate entry = (DBSelectionList.SelectionListEntryForUpdate) o;

	                    displayedEntries[counter] = entry.getDisplayText();
	                    selectedEntries[counter++] = entry.getSeqNo();
	                }
            	}
                
                switch (mSingleSelectColumnFilterType) {
                	case NULL:
                		// Null entries with EQUAL are what modelToView reads back as NULL;
                		// NOT_NULL differs only in using NOT_EQUAL.
                		result = new SubscribersFilterConditionSingleSelectProfileValue(false, null, true, null, conditionSeqNo, mUserColumnIndex);
                		result.setComparisonOperator(ComparisonOperator.EQUAL);
                		break;
                		
                	case NOT_NULL:
                		result = new SubscribersFilterConditionSingleSelectProfileValue(false, null, true, null, conditionSeqNo, mUserColumnIndex);
                		result.setComparisonOperator(ComparisonOperator.NOT_EQUAL);
                		break;
                		
					case HAS_SELECTED_ANY_OF: 
					case HAS_SELECTED_THIS: 
            			// Not negated; the multiple flag is true only for HAS_SELECTED_ANY_OF,
            			// which modelToView uses to tell the two positive types apart.
            			result = new SubscribersFilterConditionSingleSelectProfileValue(
            					false,
            					selectedEntries,
            					mSingleSelectColumnFilterType == SingleSelectColumnFilterType.HAS_SELECTED_ANY_OF,
            					displayedEntries, 
            					conditionSeqNo, 
            					mUserColumnIndex
            					);
                		break;
                		
					case NOT_SELECTED_THIS: 
					case NOT_SELECTED_ANY_OF: 
            			// Negated; the multiple flag separates NOT_SELECTED_ANY_OF from
            			// NOT_SELECTED_THIS.
            			result = new SubscribersFilterConditionSingleSelectProfileValue(
            					true,
            					selectedEntries,
            					mSingleSelectColumnFilterType == SingleSelectColumnFilterType.NOT_SELECTED_ANY_OF,
            					displayedEntries, 
            					conditionSeqNo, 
            					mUserColumnIndex
            					);
                		break;
                		
                }
                
                
            } catch (SQLException sqle) {
                throw new InternalServerException("Unable to define filter details for multi-select column");
            }
        }

        if (!errors.isEmpty()) {

            throw new SubscribersFilterConditionViewData.ValidationErrorsException(errors);
        }

        setOperandsForDisplay(result);
        
        if (!errors.isEmpty()) {

            throw new SubscribersFilterConditionViewData.ValidationErrorsException(errors);
        }

        return result;
    }

    @Override
	public boolean isSingleOperandValueComparison() {
        return mSingleSelectColumnFilterType.mHasOperand;
	}
	
    @Override
	public boolean isSingleSelectOperandComparison() {
        // HAS_SELECTED_THIS and NOT_SELECTED_THIS give a single-select operand, the two ANY_OF
        // types a multi-select one, and NULL and NOT_NULL neither.
        return mSingleSelectColumnFilterType.mHasOperand && !mSingleSelectColumnFilterType.mMultiple;
	}
	
    @Override
	public boolean isMultiSelectOperandComparison() {
        return mSingleSelectColumnFilterType.mHasOperand && mSingleSelectColumnFilterType.mMultiple;
	}
	
    @Override
	public boolean isComparisonWithoutFurtherInput() {
        return !mSingleSelectColumnFilterType.mHasOperand;
	}
	
    @Override
	protected String getOperandForDisplay(String anOperand, boolean aFilterType_isMulti, boolean aFilterType_isNegated) {

        // Linear scan that matches the operand string against each lookup option's number written
        // in decimal.
        for (DBSelectionList.SelectionListEntryForUpdate entry : mLookupTableOptions) {

            if (String.valueOf(entry.getSeqNo()).equals(anOperand)) {
                return entry.getDisplayText();
            }
        }

        // An operand with no matching option, for example a number whose entry was removed, is
        // shown as the raw string.
        return anOperand;
	}
	
    // Public methods

    @Override
    public String getFilterType_String() {
        return mSingleSelectColumnFilterType.toString();
    }

    @Override
    public void setFilterType_String(String aValue) {

        // NULL, the first constant, is passed to Util.safeValueOf as the default value.
        mSingleSelectColumnFilterType = Util.safeValueOf(SingleSelectColumnFilterType.class, aValue, SingleSelectColumnFilterType.values()[0]);
    }

    @Override
    public String getFilterTypeInfo() {
        // The label key is built from the constant name under one shared prefix for all six filter
        // types.
        return mBundle.getString("filteredResultSetList.msg.multiSetOperator." + mSingleSelectColumnFilterType);
    }


}
