/*
 * Edits a filter condition that compares a string or number profile column with a typed value.
 * modelToView adds four ordering comparisons to the filter-type dropdown, and for STRING columns
 * it also adds starts-with and ends-with, with contains placed at the front. viewToModel takes a
 * new condition number, runs the inherited validation and throws all errors at once, then builds
 * the model with the STRING comparison type and sets its display operands.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionProfileValue;
import com.mitevik.lui.model.v06.ColumnValueComparisonConditionBase;

import java.util.Vector;

public class HostedListStringValueConditionViewData extends HostedListUserInputValueConditionViewData {

    protected HostedListStringValueConditionViewData(SubscribersFilterConditionGroupViewData aParentViewData, SubscribersFilterCondition aValues, int aUserColumnIndex) throws InternalServerException {
        
        super(aParentViewData, aUserColumnIndex);

        modelToView(aValues);
    }
    
    @Override
	public boolean	isValueSupplied                               () { return mComparisonOperand != null && !mComparisonOperand.isEmpty(); }
    @Override
	public void      modelToView                                   (SubscribersFilterCondition aValues) throws InternalServerException { 
		super.modelToView(aValues);

		mAvailableFilterTypeOptions.add(new HTMLSelectOption(StringOrNumberColumnFilterType.LESS.toString(), mBundle.getString("filteredResultSetList.msg.filterValuesStrictlyBefore")));
		mAvailableFilterTypeOptions.add(new HTMLSelectOption(StringOrNumberColumnFilterType.LESS_OR_EQUAL.toString(), mBundle.getString("filteredResultSetList.msg.filterValuesBeforeOrEqualTo")));
		mAvailableFilterTypeOptions.add(new HTMLSelectOption(StringOrNumberColumnFilterType.GREATER.toString(), mBundle.getString("filteredResultSetList.msg.filterValuesStrictlyAfter")));
		mAvailableFilterTypeOptions.add(new HTMLSelectOption(StringOrNumberColumnFilterType.GREATER_OR_EQUAL.toString(), mBundle.getString("filteredResultSetList.msg.filterValuesAfterOrEqualTo")));
		
		if (mParentViewData.getUserColumnDefinition(mUserColumnIndex).getmType() == UserColumnDataType.STRING) {
			
			mAvailableFilterTypeOptions.add(new HTMLSelectOption(StringOrNumberColumnFilterType.STARTS_WITH.toString(), mBundle.getString("filteredResultSetList.msg.filterValuesStartWithSearchString")));
			mAvailableFilterTypeOptions.add(new HTMLSelectOption(StringOrNumberColumnFilterType.ENDS_WITH.toString(), mBundle.getString("filteredResultSetList.msg.filterValuesEndWithSearchString")));
			// Inserting at index 0 puts contains before every other option, including any added by
			// super.modelToView.
			mAvailableFilterTypeOptions.add(0, new HTMLSelectOption(StringOrNumberColumnFilterType.CONTAINS.toString(), mBundle.getString("filteredResultSetList.msg.filterValuesContainSearchString")));
			
		}
	}

    @Override
    public SubscribersFilterCondition viewToModel(int aIndex) throws SubscribersFilterConditionViewData.ValidationErrorsException {
        
    	// Runs before validation, so even a rejected call uses up a new condition number.
    	assignNewConditionSeqNo();
    	
        Vector errors = validate(aIndex);
        
        if (!errors.isEmpty()) {
            throw new SubscribersFilterConditionViewData.ValidationErrorsException(errors);
        }
        
        // validation ok
        SubscribersFilterConditionProfileValue result = createModel(ColumnValueComparisonConditionBase.Type.STRING);
        
        setOperandsForDisplay(result);
        
        if (!errors.isEmpty()) {
            throw new SubscribersFilterConditionViewData.ValidationErrorsException(errors);
        }
        
        return result;
    }
}
