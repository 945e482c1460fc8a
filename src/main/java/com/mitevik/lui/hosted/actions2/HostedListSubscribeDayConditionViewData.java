/*
 * Builds the form state for a subscriber filter condition on the subscription day, and turns that
 * state back into a model condition. The constructor fills the filter-type options with four day
 * choices and the unit options with a fixed choice plus day, week and month choices, then loads
 * the given condition through modelToView. Going the other way, createInitialModelCondition builds
 * a condition from the chosen filter type. setAuxiliaryFilterSettingsForDayOrTimeFilter then
 * converts fixed date operands from the view format back to the model format, undoing the
 * conversion modelToView applies.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionSubscribeAgeProfileValue;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionSubscribeAnniversaryDayProfileValue;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionSubscribeDayProfileValue;
import com.mitevik.lui.model.v06.ColumnValueComparisonConditionBase;
import com.mitevik.lui.model.v06.ComparisonOperator;
import com.mitevik.lui.model.v06.DayOrTimeValueRangeComparisonCondition;
import com.mitevik.lui.model.v06.HostedRecipientDayOrTimeFilteringUnitType;
import com.mitevik.lui.model.v06.ValueRangeComparisonCondition;

import java.text.ParseException;
import java.util.Vector;

public class HostedListSubscribeDayConditionViewData extends HostedListDayConditionViewData {

	protected HostedListSubscribeDayConditionViewData(
		SubscribersFilterConditionGroupViewData subscribersFilterConditionGroupViewData, 
		SubscribersFilterCondition condition
		) throws InternalServerException {
		super(subscribersFilterConditionGroupViewData, -1);
		
		mAvailableFilterTypeOptions.add(new HTMLSelectOption(
			DayOrTimeFilterType.THIS_DAY.toString(), 
			mBundle.getString("hosted/subscribersList.msg.filterThisDay")
			));
		mAvailableFilterTypeOptions.add(new HTMLSelectOption(
			DayOrTimeFilterType.FROM_DAY.toString(), 
			mBundle.getString("hosted/subscribersList.msg.filterDayFrom")
			));
		mAvailableFilterTypeOptions.add(new HTMLSelectOption(
			DayOrTimeFilterType.TO_DAY.toString(), 
			mBundle.getString("hosted/subscribersList.msg.filterDayTo")
			));
		mAvailableFilterTypeOptions.add(new HTMLSelectOption(
			DayOrTimeFilterType.DAY_RANGE.toString(), 
			mBundle.getString("hosted/subscribersList.msg.filterDayRange")
			));
			
		// A fresh Vector replaces whatever the base class held, so this list starts empty here and
		// gets one fixed entry followed by three relative entries.
		mAvailableFilterRelativeToNowOptions = new Vector<HTMLSelectOption>();
		mAvailableFilterRelativeToNowOptions.add(new HTMLSelectOption(
			HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM.toString(), 
			mBundle.getString("hosted/subscribersList.msg.filterFixed")
			));
				
		// Only the labels differ between the branches: the unit values DAYS, WEEKS and MONTHS are
		// the same, but for a mail job delivery the labels speak of the delivery day, week or
		// month instead of today, this week or this month.
		if (mParentViewData.isForMailJobDelivery()) {
			mAvailableFilterRelativeToNowOptions.add(new HTMLSelectOption(
				HostedRecipientDayOrTimeFilteringUnitType.DAYS.toString(), 
				mBundle.getString("hosted/subscribersList.msg.filterRelativeToDeliveryDay")
				));
			mAvailableFilterRelativeToNowOptions.add(new HTMLSelectOption(
				HostedRecipientDayOrTimeFilteringUnitType.WEEKS.toString(), 
				mBundle.getString("hosted/subscribersList.msg.filterRelativeToDeliveryWeek")
				));
			mAvailableFilterRelativeToNowOptions.add(new HTMLSelectOption(
				HostedRecipientDayOrTimeFilteringUnitType.MONTHS.toString(), 
				mBundle.getString("hosted/subscribersList.msg.filterRelativeToDeliveryMonth")
				));
		} else {
			mAvailableFilterRelativeToNowOptions.add(new HTMLSelectOption(
				HostedRecipientDayOrTimeFilteringUnitType.DAYS.toString(), 
				mBundle.getString("hosted/subscribersList.msg.filterRelativeToToday")
				));
			mAvailableFilterRelativeToNowOptions.add(new HTMLSelectOption(
				HostedRecipientDayOrTimeFilteringUnitType.WEEKS.toString(), 
				mBundle.getString("hosted/subscribersList.msg.filterRelativeToThisWeek")
				));
			mAvailableFilterRelativeToNowOptions.add(new HTMLSelectOption(
				HostedRecipientDayOrTimeFilteringUnitType.MONTHS.toString(), 
				mBundle.getString("hosted/subscribersList.msg.filterRelativeToThisMonth")
				));
		}
		
		// Called last, once both option lists exist, because modelToView ends by appending extra
		// filter-type options through addAdditionalFilterTypeOptions.
		modelToView(condition);
	}

	/**
	 * False only when a filter type is set and that type is flagged as an age comparison; with no
	 * type chosen yet it counts as a subscription-time comparison.
	 */
	@Override
	public boolean isSubscribeTimeComparison() {
		return mDayOrTimeFilterType == null || mDayOrTimeFilterType.mAgeComparison == false;
	}
	
	/**
	 * Runs the base mapping first, and this body depends on it for mDayOrTimeFilterType, whose
	 * flags are read below without a null check. Age conditions copy their operands as stored. Day
	 * conditions are read only when their data type is DAY_OR_TIME_IN_MINUTES; otherwise only the
	 * base mapping applies.
	 */
	@Override
	public void modelToView(SubscribersFilterCondition condition) throws InternalServerException {
		super.modelToView(condition);

		if (condition instanceof SubscribersFilterConditionSubscribeAgeProfileValue) {
			// subscription age condition
			SubscribersFilterConditionSubscribeAgeProfileValue	ageCondition
				= (SubscribersFilterConditionSubscribeAgeProfileValue) condition;
			if (mDayOrTimeFilterType.mRequiresComparisonOperand) {
				mComparisonOperand = ageCondition.getComparisonOperand();
			}
			if (mDayOrTimeFilterType.mRequiresLowerBoundaryOperand) {
				mLowerBoundaryOperand = ageCondition.getLowerBoundaryOperand();
			}
			if (mDayOrTimeFilterType.mRequiresUpperBoundaryOperand) {
				mUpperBoundaryOperand = ageCondition.getUpperBoundaryOperand();
			}
		} else
			// subscription day condition
			if (condition instanceof SubscribersFilterConditionSubscribeDayProfileValue) {
			SubscribersFilterConditionSubscribeDayProfileValue
				dateFieldCondition = (SubscribersFilterConditionSubscribeDayProfileValue) condition;
			if (dateFieldCondition.getDataType() == ColumnValueComparisonConditionBase.Type.DAY_OR_TIME_IN_MINUTES) {
				mFilteringUnitType = dateFieldCondition.getFilteringUnitType();
				try {
					if (mDayOrTimeFilterType.mRequiresComparisonOperand) {
						mComparisonOperand = dateFieldCondition.getComparisonOperand();
						// For a relative unit the operand stays a count of units, and a calendar
						// for the start of that day in the past is derived from it in the parent's
						// subscriber filter time zone; only this branch copies the
						// relative-to-before-now flag.
						if (mFilteringUnitType != HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM) {
							mComparisonCalendar = dateFieldCondition.getCalendarForBeginOfDayInThePast(
								mComparisonOperand, false, false, false, mParentViewData.getSubscribersFilterTimeZoneId()
								);
							mComparisonOperandRelativeToBeforeNow = dateFieldCondition.isComparisonOperandRelativeToBeforeNow();
						}
						else {
							mComparisonCalendar = dateFieldCondition.getCalendarForFixedComparisonValue(
								mComparisonOperand, false, mParentViewData.getSubscribersFilterTimeZoneId()
								);
							mComparisonOperand = convertDateOperand(mComparisonOperand, mDayInputFormatInModel, mDayInputFormatForView);
						}
					}
					if (mDayOrTimeFilterType.mRequiresLowerBoundaryOperand) {
						mLowerBoundaryOperand = dateFieldCondition.getLowerBoundaryOperand();
						if (mFilteringUnitType != HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM) {
							mLowerBoundaryCalendar = dateFieldCondition.getCalendarForBeginOfDayInThePast(
								mLowerBoundaryOperand, false, true, false, mParentViewData.getSubscribersFilterTimeZoneId()
								);
							mLowerBoundaryOperandRelativeToBeforeNow = dateFieldCondition.isLowerBoundaryOperandRelativeToBeforeNow();
						}
						else {
							mLowerBoundaryCalendar = dateFieldCondition.getCalendarForFixedComparisonValue(
								mLowerBoundaryOperand, false, mParentViewData.getSubscribersFilterTimeZoneId()
								);
							mLowerBoundaryOperand = convertDateOperand(mLowerBoundaryOperand, mDayInputFormatInModel, mDayInputFormatForView);
						}
					}
					if (mDayOrTimeFilterType.mRequiresUpperBoundaryOperand) {
						mUpperBoundaryOperand = dateFieldCondition.getUpperBoundaryOperand();
						if (mFilteringUnitType != HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM) {
							// Unlike the comparison operand and the lower boundary, the upper
							// boundary passes true as the first calendar flag in both the relative
							// and the fixed helper.
							mUpperBoundaryCalendar = dateFieldCondition.getCalendarForBeginOfDayInThePast(
								mUpperBoundaryOperand, true, false, true, mParentViewData.getSubscribersFilterTimeZoneId());
							mUpperBoundaryOperandRelativeToBeforeNow = dateFieldCondition.isUpperBoundaryOperandRelativeToBeforeNow();
						}
						else {
							mUpperBoundaryCalendar = dateFieldCondition.getCalendarForFixedComparisonValue(
								mUpperBoundaryOperand, true, mParentViewData.getSubscribersFilterTimeZoneId()
								);
							mUpperBoundaryOperand = convertDateOperand(mUpperBoundaryOperand, mDayInputFormatInModel, mDayInputFormatForView);
						}
					}
				} catch (ParseException e) {
					// The stored operands are expected to parse, so a ParseException is rethrown
					// as an unchecked Error rather than as an InternalServerException.
					throw new Error("Not supposed to happen", e);
				}
			}

		}
		
		// Runs for every condition kind, after the day or age operands are loaded, so subclasses
		// can append their own filter-type options after the four day choices.
		addAdditionalFilterTypeOptions();
	}

	/**
	 * Maps each filter type to one condition class and one operator: the day types build a
	 * subscribe-day condition, the age types a subscribe-age condition, and the month-day types an
	 * anniversary-day condition. EQUAL fills only the comparison operand, GREATER_OR_EQUAL only
	 * the lower boundary, LESS_OR_EQUAL only the upper boundary, and BETWEEN both boundaries.
	 */
	@Override
	protected ValueRangeComparisonCondition createInitialModelCondition() {
		
		HostedRecipientDayOrTimeFilteringUnitType unitType = getFilteringUnitType();

		DayOrTimeValueRangeComparisonCondition condition;
		switch (mDayOrTimeFilterType) {
			case THIS_DAY:
				condition = new SubscribersFilterConditionSubscribeDayProfileValue(getConditionSeqNo());
				condition.setComparisonOperator(ComparisonOperator.EQUAL);
				condition.setComparisonOperand(mComparisonOperand);
				break;
			case FROM_DAY:
				condition = new SubscribersFilterConditionSubscribeDayProfileValue(getConditionSeqNo());
				condition.setComparisonOperator(ComparisonOperator.GREATER_OR_EQUAL);
				condition.setLowerBoundaryOperand(mLowerBoundaryOperand);
				break;
			case TO_DAY:
				condition = new SubscribersFilterConditionSubscribeDayProfileValue(getConditionSeqNo());
				condition.setComparisonOperator(ComparisonOperator.LESS_OR_EQUAL);
				condition.setUpperBoundaryOperand(mUpperBoundaryOperand);
				break;
			case DAY_RANGE:
				condition = new SubscribersFilterConditionSubscribeDayProfileValue(getConditionSeqNo());
				condition.setComparisonOperator(ComparisonOperator.BETWEEN);
				condition.setLowerBoundaryOperand(mLowerBoundaryOperand);
				condition.setUpperBoundaryOperand(mUpperBoundaryOperand);
				break;
	
			case THIS_AGE:
				condition = new SubscribersFilterConditionSubscribeAgeProfileValue(getConditionSeqNo());
				condition.setComparisonOperator(ComparisonOperator.EQUAL);
				condition.setComparisonOperand(mComparisonOperand);
				break;
			case FROM_AGE:
				condition = new SubscribersFilterConditionSubscribeAgeProfileValue(getConditionSeqNo());
				condition.setComparisonOperator(ComparisonOperator.GREATER_OR_EQUAL);
				condition.setLowerBoundaryOperand(mLowerBoundaryOperand);
				break;
			case TO_AGE:
				condition = new SubscribersFilterConditionSubscribeAgeProfileValue(getConditionSeqNo());
				condition.setComparisonOperator(ComparisonOperator.LESS_OR_EQUAL);
				condition.setUpperBoundaryOperand(mUpperBoundaryOperand);
				break;
			case AGE_RANGE:
				condition = new SubscribersFilterConditionSubscribeAgeProfileValue(getConditionSeqNo());
				condition.setComparisonOperator(ComparisonOperator.BETWEEN);
				condition.setLowerBoundaryOperand(mLowerBoundaryOperand);
				condition.setUpperBoundaryOperand(mUpperBoundaryOperand);
				break;
				
			case THIS_MONTH_DAY:
				condition = new SubscribersFilterConditionSubscribeAnniversaryDayProfileValue(getConditionSeqNo());
				condition.setComparisonOperator(ComparisonOperator.EQUAL);
				// A fixed month-day operand is rebuilt from the separate month and day fields,
				// each shifted up by one; for example month 0 and day 14 go to
				// getMonthDayAsOperand as 1 and 15. Relative units keep the operand as entered.
				if (unitType == HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM) {
					condition.setComparisonOperand(
							HostedListDayConditionViewData.getMonthDayAsOperand(mComparisonMonth+1, mComparisonDay+1, true)
						);
				}
				else {
					condition.setComparisonOperand(mComparisonOperand);
				}
				break;
			case MONTH_DAY_RANGE:
				condition = new SubscribersFilterConditionSubscribeAnniversaryDayProfileValue(getConditionSeqNo());
				condition.setComparisonOperator(ComparisonOperator.BETWEEN);
				if (unitType == HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM) {
					condition.setLowerBoundaryOperand(
							HostedListDayConditionViewData.getMonthDayAsOperand(mLowerBoundaryMonth+1, mLowerBoundaryDay+1, true)
						);
					condition.setUpperBoundaryOperand(
							HostedListDayConditionViewData.getMonthDayAsOperand(mUpperBoundaryMonth+1, mUpperBoundaryDay+1, true)
						);
				}
				else {
					condition.setLowerBoundaryOperand(mLowerBoundaryOperand);
					condition.setUpperBoundaryOperand(mUpperBoundaryOperand);
				}
				break;
			// Any other filter type value ends here with an Error instead of returning a null
			// condition.
			default:
				throw new Error("Unsupported filtering type: " + mDayOrTimeFilterType);
		}
		// Set on every condition after the switch, whatever its class. Age and anniversary
		// conditions therefore also carry the unit type and all three relative-to-before-now
		// flags, including flags for operands their operator does not use.
		condition.setFilteringUnitType(unitType);
		condition.setComparisonOperandRelativeToBeforeNow(isComparisonOperandRelativeToBeforeNow());
		condition.setLowerBoundaryOperandRelativeToBeforeNow(isLowerBoundaryOperandRelativeToBeforeNow());
		condition.setUpperBoundaryOperandRelativeToBeforeNow(isUpperBoundaryOperandRelativeToBeforeNow());
		
		return condition;
	}
	
	/**
	 * Returns false only for age comparisons; every other type asks for a time zone. The filter
	 * type must already be set, since it is read without a null check.
	 */
	@Override
	public boolean isTimeZoneInputRequired() {
		return mDayOrTimeFilterType.mAgeComparison == false;
	}
	
	/**
	 * Only subscribe-day conditions are touched; age and anniversary conditions return unchanged.
	 * The model day format is always set. For a fixed pick, one operand is converted from the view
	 * format back to the model format, the reverse of modelToView: the lower boundary wins over
	 * the upper boundary when both flags are true, and with neither flag the comparison operand is
	 * converted. Relative operands are left as entered.
	 */
	@Override
	protected void setAuxiliaryFilterSettingsForDayOrTimeFilter(
			boolean lowerBoundary,
			boolean upperBoundary, 
			ValueRangeComparisonCondition condition) {
		if (! (condition instanceof SubscribersFilterConditionSubscribeDayProfileValue)) {
			return;
		}
		
		SubscribersFilterConditionSubscribeDayProfileValue dateFieldCondition 
			= (SubscribersFilterConditionSubscribeDayProfileValue) condition;
		
		dateFieldCondition.setDayInputFormat(mDayInputFormatInModel);
		if (mFilteringUnitType == HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM) {
			if (lowerBoundary) {
				dateFieldCondition.setLowerBoundaryOperand(
					convertDateOperand(mLowerBoundaryOperand, mDayInputFormatForView, mDayInputFormatInModel)
					);
			}
			else
			if (upperBoundary) {
				dateFieldCondition.setUpperBoundaryOperand(
					convertDateOperand(mUpperBoundaryOperand, mDayInputFormatForView, mDayInputFormatInModel)
					);
			}
			else {
				dateFieldCondition.setComparisonOperand(
					convertDateOperand(mComparisonOperand, mDayInputFormatForView, mDayInputFormatInModel)
					);
			}
		}
	}

}
