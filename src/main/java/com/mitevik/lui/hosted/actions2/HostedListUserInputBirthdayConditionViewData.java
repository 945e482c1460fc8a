/*
 * Extends the user-input day condition for a birthday column with age and birthday-anniversary
 * filter types, and maps stored birthday conditions onto them. Its modelToView runs the parent
 * mapping and then picks the filter type itself, either for an empty condition or for an age-based
 * one.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionDateFieldProfileValue;
import com.mitevik.lui.model.v06.ComparisonOperator;
import com.mitevik.lui.model.v06.HostedRecipientDayOrTimeFilteringUnitType;

/**
 * Date comparison condition model for subscribers filter birthday user fields,
 * offering age and birthday filter options.
 */
public class HostedListUserInputBirthdayConditionViewData extends HostedListUserInputDayConditionViewData {

	public HostedListUserInputBirthdayConditionViewData(
			SubscribersFilterConditionGroupViewData subscribersFilterConditionGroupViewData,
			SubscribersFilterCondition condition, 
			int userColumnIndex
			) throws InternalServerException {
		super(subscribersFilterConditionGroupViewData, condition, userColumnIndex);
	}

	/**
	 * Appends six options after those already present: four age choices, then two birthday
	 * month-day choices.
	 */
	@Override
	protected void addAdditionalFilterTypeOptions() {
		mAvailableFilterTypeOptions.add(new HTMLSelectOption(
			DayOrTimeFilterType.THIS_AGE.toString(), 
			mBundle.getString("hosted/subscribersList.msg.filterThisAge")
			));
		mAvailableFilterTypeOptions.add(new HTMLSelectOption(
			DayOrTimeFilterType.FROM_AGE.toString(), 
			mBundle.getString("hosted/subscribersList.msg.filterAgeFrom")
			));
		mAvailableFilterTypeOptions.add(new HTMLSelectOption(
			DayOrTimeFilterType.TO_AGE.toString(), 
			mBundle.getString("hosted/subscribersList.msg.filterAgeTo")
			));
		mAvailableFilterTypeOptions.add(new HTMLSelectOption(
			DayOrTimeFilterType.AGE_RANGE.toString(), 
			mBundle.getString("hosted/subscribersList.msg.filterAgeRange")
			));
		mAvailableFilterTypeOptions.add(new HTMLSelectOption(
			DayOrTimeFilterType.THIS_MONTH_DAY.toString(), 
			mBundle.getString("hosted/subscribersList.msg.filterBirthdayThisDay")
			));
		mAvailableFilterTypeOptions.add(new HTMLSelectOption(
			DayOrTimeFilterType.MONTH_DAY_RANGE.toString(), 
			mBundle.getString("hosted/subscribersList.msg.filterBirthdayDayRange")
			));
	}
	
	@Override
	public void modelToView(SubscribersFilterCondition condition) throws InternalServerException {
		super.modelToView(condition);

		// date of birth filtering condition
		if (condition == null) {
			// null object
			boolean optionalField 
				= mParentViewData.getUserColumnDefinition(mUserColumnIndex).getmInputType() == UserColumnInputType.OPTIONAL;
			// For a missing condition, an optional column starts on the NULL type and a required
			// column on THIS_DAY, overriding whatever type the parent mapping chose.
			mDayOrTimeFilterType = optionalField ? DayOrTimeFilterType.NULL : DayOrTimeFilterType.THIS_DAY;
		} else {
			// Any non-null condition is cast to a date field condition, so a condition of another
			// class fails here with a ClassCastException. Only age-based conditions are remapped;
			// all others keep the type the parent set.
			SubscribersFilterConditionDateFieldProfileValue
				dateFieldCondition = (SubscribersFilterConditionDateFieldProfileValue) condition;
			if (dateFieldCondition.isFilterByBirthdayAge()) {
				// date of birth supplied as age option
				if (dateFieldCondition.getComparisonOperator() == ComparisonOperator.EQUAL) {
					mDayOrTimeFilterType = DayOrTimeFilterType.THIS_AGE;
				} else if (dateFieldCondition.getComparisonOperator() == ComparisonOperator.GREATER_OR_EQUAL) {
					mDayOrTimeFilterType = DayOrTimeFilterType.FROM_AGE;
				} else if (dateFieldCondition.getComparisonOperator() == ComparisonOperator.LESS_OR_EQUAL) {
					mDayOrTimeFilterType = DayOrTimeFilterType.TO_AGE;
				} else {
					// Every operator other than EQUAL, GREATER_OR_EQUAL and LESS_OR_EQUAL, BETWEEN
					// for example, falls through to AGE_RANGE.
					mDayOrTimeFilterType = DayOrTimeFilterType.AGE_RANGE;
				}
				// Age operands are copied as stored, with no date format conversion, and only the
				// operands the chosen type uses.
				if (mDayOrTimeFilterType.mRequiresComparisonOperand) {
					mComparisonOperand = dateFieldCondition.getComparisonOperand();
				}
				if (mDayOrTimeFilterType.mRequiresLowerBoundaryOperand) {
					mLowerBoundaryOperand = dateFieldCondition.getLowerBoundaryOperand();
				}
				if (mDayOrTimeFilterType.mRequiresUpperBoundaryOperand) {
					mUpperBoundaryOperand = dateFieldCondition.getUpperBoundaryOperand();
				}
			}
		}
	}
		
	/**
	 * Unlike the subscription-day variant, age types here do ask for a time zone. The time zone is
	 * skipped only for a fixed pick on a type that is neither a month-day type nor an age type.
	 */
	@Override
	public boolean isTimeZoneInputRequired() {
		return mFilteringUnitType != HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM 
			|| mDayOrTimeFilterType.mMonthDayWithoutYear 
			|| mDayOrTimeFilterType.mAgeComparison
			;
	}
}
