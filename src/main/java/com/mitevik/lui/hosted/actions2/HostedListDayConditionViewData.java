/*
 * Keeps the editable state of one date-based subscriber filter condition and converts it between a
 * model condition and the values a dialog form reads and writes. modelToView decodes a condition's
 * class, operator and operands into a filter type, a filtering unit, 0-based month and day picks
 * and week or month selections. Form setters record changes and raise flags, which
 * doAfterSubmitForDialogReload consumes to clear or regenerate operands. viewToModel validates the
 * state and fills the condition returned by the subclass's createInitialModelCondition.
 * mDayOrTimeFilterType and mFilteringUnitType together steer almost every branch, so both must be
 * set before the form or the model is read.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.actions2.ZErrorInfo;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionDateFieldProfileValue;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionSubscribeAgeProfileValue;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionSubscribeAnniversaryDayProfileValue;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionSubscribeDayProfileValue;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.model.v06.ColumnValueComparisonConditionBase;
import com.mitevik.lui.model.v06.ComparisonOperator;
import com.mitevik.lui.model.v06.DayOrTimeValueRangeComparisonCondition;
import com.mitevik.lui.model.v06.HostedRecipientDayOrTimeFilteringUnitType;
import com.mitevik.lui.model.v06.ValueRangeComparisonCondition;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionSubscribeAnniversaryDayOperand;

import java.text.ParsePosition;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Vector;

/**
 * Subclasses supply only the empty model condition; operand text and display text are written onto
 * it here, with labels, time zone and date defaults taken through mBundle and mParentViewData.
 */
public abstract class HostedListDayConditionViewData extends HostedListColumnConditionViewData {

    /**
     * These three lists each hold one before choice and one after choice, keyed by the strings
     * "true" and "false" to match the boolean RelativeToBeforeNow flags;
     * getAvailableBeforeOrAfterNowOptions returns the list for days, weeks or months according to
     * mFilteringUnitType.
     */
    protected final Vector<HTMLSelectOption> mAvailableBeforeOrAfterNowOptions;
    protected final Vector<HTMLSelectOption> mAvailableBeforeOrAfterCurrentMonthOptions;
    protected final Vector<HTMLSelectOption> mAvailableBeforeOrAfterCurrentWeekOptions;
    /**
     * Holds the fixed choice plus the days, weeks and months choices;
     * getAvailableFilterRelativeToNowOptions returns either this list or a filtered copy, and
     * leaves the list itself unchanged.
     */
    protected Vector<HTMLSelectOption> mAvailableFilterRelativeToNowOptions;

    /**
     * PICKED_VERBATIM makes the operands full dates, month and day picks or plain age numbers;
     * DAYS, WEEKS and MONTHS make them integer counts that viewToModel checks as numbers.
     */
    protected HostedRecipientDayOrTimeFilteringUnitType mFilteringUnitType = HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM;

    /**
     * Raised by setFilterType_String when the type really changes and cleared at the end of
     * doAfterSubmitForDialogReload, which uses it to fall back to DAYS for types that cannot use
     * weeks or months.
     */
    protected boolean mFilterTypeChanged;

    /**
     * Raised by setFilteringUnitType only on a real change; doAfterSubmitForDialogReload clears
     * the text operands when it is set and then resets it.
     */
    protected boolean mFilteringUnitTypeChanged;

    /**
     * Only resetValue writes these here, and it sets them to null; while null, the period getters
     * fall back to the parent's latest date for the comparison and upper values and to its
     * earliest date for the lower value.
     */
    protected ZonedDateTime mComparisonCalendar;
    protected ZonedDateTime mLowerBoundaryCalendar;
    protected ZonedDateTime mUpperBoundaryCalendar;

    /**
     * Has no initial value; modelToView and setFilterType_String assign it, and most predicates
     * below dereference it, so one of them must run before the form or viewToModel reads this
     * object.
     */
    protected DayOrTimeFilterType mDayOrTimeFilterType;
    /**
     * True means the matching integer operand counts backwards; processAndValidateNumberOperands
     * negates such a count before comparing range ends, and doAfterSubmitForDialogReload derives
     * the flag from the sign of a week or month selection.
     */
    protected boolean mComparisonOperandRelativeToBeforeNow = true;
    protected boolean mLowerBoundaryOperandRelativeToBeforeNow = true;
    protected boolean mUpperBoundaryOperandRelativeToBeforeNow = true;

    /**
     * Twenty-five choices from twelve months back to twelve months ahead, keyed by
     * TimeUnitSelection names; the week list below uses the same keys.
     */
    private final Vector<HTMLSelectOption> mAvailableMonthSelectionOptions;
    /**
     * Each boundary selection starts at CURRENT and has its own change flag;
     * doAfterSubmitForDialogReload turns a changed selection into an operand count plus a
     * direction flag.
     */
    private TimeUnitSelection mLowerBoundaryTimeUnitSelection = TimeUnitSelection.CURRENT;
    private boolean mLowerBoundaryTimeUnitSelectionChanged;
    private TimeUnitSelection mUpperBoundaryTimeUnitSelection = TimeUnitSelection.CURRENT;
    private boolean mUpperBoundaryTimeUnitSelectionChanged;
    private final Vector<HTMLSelectOption> mAvailableWeekSelectionOptions;
    /**
     * Thirteen entries: the placeholder with value -1 and the months 0 to 11, matching the 0-based
     * month picks.
     */
    private final Vector<HostedListUserInputDayConditionViewData.IntValueOption> mAvailableMonthOptions;
    /**
     * Thirty-two entries: the placeholder with value -1 and the days 0 to 30 shown as 1 to 31;
     * getDaysForSelectedMonth trims this list to the picked month.
     */
    private final Vector<HostedListUserInputDayConditionViewData.IntValueOption> mAvailableDayOptions;
    //picked month and day of month-day operands, 0-based, -1 if not selected
    protected int mComparisonMonth = -1;
    protected int mComparisonDay = -1;
    protected int mLowerBoundaryMonth = -1;
    protected int mLowerBoundaryDay = -1;
    protected int mUpperBoundaryMonth = -1;
    protected int mUpperBoundaryDay = -1;
    /**
     * Day counts per 0-based month, read only by getDaysForSelectedMonth; February is given 29 so
     * the 29th can always be picked.
     */
    private static final int[] DAYS_IN_MONTHS = new int[]{31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    /**
     * Builds every option list once, with labels from mBundle, which the parent constructor must
     * have made ready; whether the parent view serves a mail job delivery decides if the labels
     * speak of the delivery or of today.
     */
    protected HostedListDayConditionViewData(
        SubscribersFilterConditionGroupViewData inGroupViewData,
        int inIndexInsideGroup
    ) {
        super(
            inGroupViewData,
            inIndexInsideGroup
        );

        // For a delivery the prefix becomes "filteredResultSetList.msg.relativeToDelivery.", so
        // the first month key below reads
        // "filteredResultSetList.msg.relativeToDelivery.month12Past".
        String aRelativeToKey = "filteredResultSetList.msg.";
        if (mParentViewData.isForMailJobDelivery()) {
            aRelativeToKey += "relativeToDelivery.";
        }
        else {
            aRelativeToKey += "relativeToNow.";
        }

        // Entries run from PAST_12 through CURRENT to FUTURE_12 so the select box lists them in
        // time order; each key is the enum constant's name, which the boundary selection setters
        // parse back.
        mAvailableMonthSelectionOptions = new Vector<HTMLSelectOption>();
        mAvailableMonthSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.PAST_12.toString(),
            mBundle.getString(aRelativeToKey + "month12Past")
        ));
        mAvailableMonthSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.PAST_11.toString(),
            mBundle.getString(aRelativeToKey + "month11Past")
        ));
        mAvailableMonthSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.PAST_10.toString(),
            mBundle.getString(aRelativeToKey + "month10Past")
        ));
        mAvailableMonthSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.PAST_09.toString(),
            mBundle.getString(aRelativeToKey + "month09Past")
        ));
        mAvailableMonthSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.PAST_08.toString(),
            mBundle.getString(aRelativeToKey + "month08Past")
        ));
        mAvailableMonthSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.PAST_07.toString(),
            mBundle.getString(aRelativeToKey + "month07Past")
        ));
        mAvailableMonthSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.PAST_06.toString(),
            mBundle.getString(aRelativeToKey + "month06Past")
        ));
        mAvailableMonthSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.PAST_05.toString(),
            mBundle.getString(aRelativeToKey + "month05Past")
        ));
        mAvailableMonthSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.PAST_04.toString(),
            mBundle.getString(aRelativeToKey + "month04Past")
        ));
        mAvailableMonthSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.PAST_03.toString(),
            mBundle.getString(aRelativeToKey + "month03Past")
        ));
        mAvailableMonthSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.PAST_02.toString(),
            mBundle.getString(aRelativeToKey + "month02Past")
        ));
        mAvailableMonthSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.PAST_01.toString(),
            mBundle.getString(aRelativeToKey + "month01Past")
        ));
        mAvailableMonthSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.CURRENT.toString(),
            mBundle.getString(aRelativeToKey + "monthCurrent")
        ));
        mAvailableMonthSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.FUTURE_01.toString(),
            mBundle.getString(aRelativeToKey + "month01Future")
        ));
        mAvailableMonthSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.FUTURE_02.toString(),
            mBundle.getString(aRelativeToKey + "month02Future")
        ));
        mAvailableMonthSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.FUTURE_03.toString(),
            mBundle.getString(aRelativeToKey + "month03Future")
        ));
        mAvailableMonthSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.FUTURE_04.toString(),
            mBundle.getString(aRelativeToKey + "month04Future")
        ));
        mAvailableMonthSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.FUTURE_05.toString(),
            mBundle.getString(aRelativeToKey + "month05Future")
        ));
        mAvailableMonthSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.FUTURE_06.toString(),
            mBundle.getString(aRelativeToKey + "month06Future")
        ));
        mAvailableMonthSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.FUTURE_07.toString(),
            mBundle.getString(aRelativeToKey + "month07Future")
        ));
        mAvailableMonthSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.FUTURE_08.toString(),
            mBundle.getString(aRelativeToKey + "month08Future")
        ));
        mAvailableMonthSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.FUTURE_09.toString(),
            mBundle.getString(aRelativeToKey + "month09Future")
        ));
        mAvailableMonthSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.FUTURE_10.toString(),
            mBundle.getString(aRelativeToKey + "month10Future")
        ));
        mAvailableMonthSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.FUTURE_11.toString(),
            mBundle.getString(aRelativeToKey + "month11Future")
        ));
        mAvailableMonthSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.FUTURE_12.toString(),
            mBundle.getString(aRelativeToKey + "month12Future")
        ));

        // Same twenty-five keys as the month list but with week labels; the unit type decides
        // which of the two lists the form offers.
        mAvailableWeekSelectionOptions = new Vector<HTMLSelectOption>();
        mAvailableWeekSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.PAST_12.toString(),
            mBundle.getString(aRelativeToKey + "week12Past")
        ));
        mAvailableWeekSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.PAST_11.toString(),
            mBundle.getString(aRelativeToKey + "week11Past")
        ));
        mAvailableWeekSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.PAST_10.toString(),
            mBundle.getString(aRelativeToKey + "week10Past")
        ));
        mAvailableWeekSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.PAST_09.toString(),
            mBundle.getString(aRelativeToKey + "week09Past")
        ));
        mAvailableWeekSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.PAST_08.toString(),
            mBundle.getString(aRelativeToKey + "week08Past")
        ));
        mAvailableWeekSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.PAST_07.toString(),
            mBundle.getString(aRelativeToKey + "week07Past")
        ));
        mAvailableWeekSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.PAST_06.toString(),
            mBundle.getString(aRelativeToKey + "week06Past")
        ));
        mAvailableWeekSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.PAST_05.toString(),
            mBundle.getString(aRelativeToKey + "week05Past")
        ));
        mAvailableWeekSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.PAST_04.toString(),
            mBundle.getString(aRelativeToKey + "week04Past")
        ));
        mAvailableWeekSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.PAST_03.toString(),
            mBundle.getString(aRelativeToKey + "week03Past")
        ));
        mAvailableWeekSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.PAST_02.toString(),
            mBundle.getString(aRelativeToKey + "week02Past")
        ));
        mAvailableWeekSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.PAST_01.toString(),
            mBundle.getString(aRelativeToKey + "week01Past")
        ));
        mAvailableWeekSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.CURRENT.toString(),
            mBundle.getString(aRelativeToKey + "weekCurrent")
        ));
        mAvailableWeekSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.FUTURE_01.toString(),
            mBundle.getString(aRelativeToKey + "week01Future")
        ));
        mAvailableWeekSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.FUTURE_02.toString(),
            mBundle.getString(aRelativeToKey + "week02Future")
        ));
        mAvailableWeekSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.FUTURE_03.toString(),
            mBundle.getString(aRelativeToKey + "week03Future")
        ));
        mAvailableWeekSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.FUTURE_04.toString(),
            mBundle.getString(aRelativeToKey + "week04Future")
        ));
        mAvailableWeekSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.FUTURE_05.toString(),
            mBundle.getString(aRelativeToKey + "week05Future")
        ));
        mAvailableWeekSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.FUTURE_06.toString(),
            mBundle.getString(aRelativeToKey + "week06Future")
        ));
        mAvailableWeekSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.FUTURE_07.toString(),
            mBundle.getString(aRelativeToKey + "week07Future")
        ));
        mAvailableWeekSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.FUTURE_08.toString(),
            mBundle.getString(aRelativeToKey + "week08Future")
        ));
        mAvailableWeekSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.FUTURE_09.toString(),
            mBundle.getString(aRelativeToKey + "week09Future")
        ));
        mAvailableWeekSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.FUTURE_10.toString(),
            mBundle.getString(aRelativeToKey + "week10Future")
        ));
        mAvailableWeekSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.FUTURE_11.toString(),
            mBundle.getString(aRelativeToKey + "week11Future")
        ));
        mAvailableWeekSelectionOptions.add(new HTMLSelectOption(
            TimeUnitSelection.FUTURE_12.toString(),
            mBundle.getString(aRelativeToKey + "week12Future")
        ));

        // The placeholder's -1 equals the "not selected" value of the month fields, so an unpicked
        // month maps onto it.
        mAvailableMonthOptions = new Vector<HostedListUserInputDayConditionViewData.IntValueOption>();
        mAvailableMonthOptions.add(new HostedListUserInputDayConditionViewData.IntValueOption(-1,
                                                      mBundle.getString(
                                                          "hosted/subscribersList.msg.pleaseSelectMonth")));
        mAvailableMonthOptions.add(new HostedListUserInputDayConditionViewData.IntValueOption(0,
                                                      mBundle.getString("date.datepicker.msg.monthNames.jan")));
        mAvailableMonthOptions.add(new HostedListUserInputDayConditionViewData.IntValueOption(1,
                                                      mBundle.getString("date.datepicker.msg.monthNames.feb")));
        mAvailableMonthOptions.add(new HostedListUserInputDayConditionViewData.IntValueOption(2,
                                                      mBundle.getString("date.datepicker.msg.monthNames.mar")));
        mAvailableMonthOptions.add(new HostedListUserInputDayConditionViewData.IntValueOption(3,
                                                      mBundle.getString("date.datepicker.msg.monthNames.apr")));
        mAvailableMonthOptions.add(new HostedListUserInputDayConditionViewData.IntValueOption(4,
                                                      mBundle.getString("date.datepicker.msg.monthNames.may")));
        mAvailableMonthOptions.add(new HostedListUserInputDayConditionViewData.IntValueOption(5,
                                                      mBundle.getString("date.datepicker.msg.monthNames.jun")));
        mAvailableMonthOptions.add(new HostedListUserInputDayConditionViewData.IntValueOption(6,
                                                      mBundle.getString("date.datepicker.msg.monthNames.jul")));
        mAvailableMonthOptions.add(new HostedListUserInputDayConditionViewData.IntValueOption(7,
                                                      mBundle.getString("date.datepicker.msg.monthNames.aug")));
        mAvailableMonthOptions.add(new HostedListUserInputDayConditionViewData.IntValueOption(8,
                                                      mBundle.getString("date.datepicker.msg.monthNames.sep")));
        mAvailableMonthOptions.add(new HostedListUserInputDayConditionViewData.IntValueOption(9,
                                                      mBundle.getString("date.datepicker.msg.monthNames.oct")));
        mAvailableMonthOptions.add(new HostedListUserInputDayConditionViewData.IntValueOption(10,
                                                      mBundle.getString("date.datepicker.msg.monthNames.nov")));
        mAvailableMonthOptions.add(new HostedListUserInputDayConditionViewData.IntValueOption(11,
                                                      mBundle.getString("date.datepicker.msg.monthNames.dec")));

        mAvailableDayOptions = new Vector<HostedListUserInputDayConditionViewData.IntValueOption>();
        mAvailableDayOptions.add(new HostedListUserInputDayConditionViewData.IntValueOption(-1,
                                                    mBundle.getString("hosted/subscribersList.msg.pleaseSelectDay")));
        // Values are 0-based while labels are 1-based, so value 0 is shown as "1" and value 30 as
        // "31".
        for (int i = 0; i < 31; i++) {
            mAvailableDayOptions.add(new HostedListUserInputDayConditionViewData.IntValueOption(i,
                                                        String.valueOf(i + 1)));
        }

        // Created empty here and filled in the branches below, because their labels depend on the
        // delivery check.
        mAvailableBeforeOrAfterNowOptions = new Vector<HTMLSelectOption>();
        mAvailableBeforeOrAfterCurrentMonthOptions = new Vector<HTMLSelectOption>();
        mAvailableBeforeOrAfterCurrentWeekOptions = new Vector<HTMLSelectOption>();

        // The fixed choice comes first and is keyed PICKED_VERBATIM, which is also the fallback of
        // setFilteringUnitType_String; the next three keys are DAYS, WEEKS and MONTHS in both
        // branches.
        mAvailableFilterRelativeToNowOptions = new Vector<HTMLSelectOption>();
        mAvailableFilterRelativeToNowOptions.add(new HTMLSelectOption(
            HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM.toString(),
            mBundle.getString("hosted/subscribersList.msg.filterFixed")
        ));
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
        }
        else {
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

        // In both branches the day, month and week lists each get the before choice keyed "true"
        // first and the after choice keyed "false" second.
        if (mParentViewData.isForMailJobDelivery()) {
            mAvailableBeforeOrAfterNowOptions.add(new HTMLSelectOption(
                "true",
                mBundle.getString("hosted/subscribersList.msg.filterBeforeDeliveryDay")
            ));
            mAvailableBeforeOrAfterNowOptions.add(new HTMLSelectOption(
                "false",
                mBundle.getString("hosted/subscribersList.msg.filterAfterDeliveryDay")
            ));
            mAvailableBeforeOrAfterCurrentMonthOptions.add(new HTMLSelectOption(
                "true",
                mBundle.getString("hosted/subscribersList.msg.filterBeforeDeliveryMonth")
            ));
            mAvailableBeforeOrAfterCurrentMonthOptions.add(new HTMLSelectOption(
                "false",
                mBundle.getString("hosted/subscribersList.msg.filterAfterDeliveryMonth")
            ));
            mAvailableBeforeOrAfterCurrentWeekOptions.add(new HTMLSelectOption(
                "true",
                mBundle.getString("hosted/subscribersList.msg.filterBeforeDeliveryWeek")
            ));
            mAvailableBeforeOrAfterCurrentWeekOptions.add(new HTMLSelectOption(
                "false",
                mBundle.getString("hosted/subscribersList.msg.filterAfterDeliveryWeek")
            ));
        }
        else {
            mAvailableBeforeOrAfterNowOptions.add(new HTMLSelectOption(
                "true",
                mBundle.getString("hosted/subscribersList.msg.filterBeforeToday")
            ));
            mAvailableBeforeOrAfterNowOptions.add(new HTMLSelectOption(
                "false",
                mBundle.getString("hosted/subscribersList.msg.filterAfterToday")
            ));
            mAvailableBeforeOrAfterCurrentMonthOptions.add(new HTMLSelectOption(
                "true",
                mBundle.getString("hosted/subscribersList.msg.filterBeforeThisMonth")
            ));
            mAvailableBeforeOrAfterCurrentMonthOptions.add(new HTMLSelectOption(
                "false",
                mBundle.getString("hosted/subscribersList.msg.filterAfterThisMonth")
            ));
            mAvailableBeforeOrAfterCurrentWeekOptions.add(new HTMLSelectOption(
                "true",
                mBundle.getString("hosted/subscribersList.msg.filterBeforeThisWeek")
            ));
            mAvailableBeforeOrAfterCurrentWeekOptions.add(new HTMLSelectOption(
                "false",
                mBundle.getString("hosted/subscribersList.msg.filterAfterThisWeek")
            ));
        }
    }

    /**
     * Appends the four age types and the two anniversary month-day types to the inherited filter
     * type options, in the order written; the keys are DayOrTimeFilterType names, which
     * setFilterType_String parses.
     */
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
            mBundle.getString("hosted/subscribersList.msg.filterAnniversaryThisDay")
        ));
        mAvailableFilterTypeOptions.add(new HTMLSelectOption(
            DayOrTimeFilterType.MONTH_DAY_RANGE.toString(),
            mBundle.getString("hosted/subscribersList.msg.filterAnniversaryDayRange")
        ));
    }

    /**
     * Works in two passes: the first only checks that required operands are present, and only when
     * it finds nothing does the second build the model condition and parse the operands. Errors
     * from whichever pass ran are thrown together as one ValidationErrorsException; otherwise the
     * filled condition is returned.
     */
    @Override
    public SubscribersFilterCondition viewToModel(
        int inIndex
    ) throws SubscribersFilterConditionViewData.ValidationErrorsException, InternalServerException, ActionException {

        // Runs before any check, so it happens even when this method ends by throwing.
        assignNewConditionSeqNo();

        ValueRangeComparisonCondition oResult = null;

        Vector<ZErrorInfo> aErrors = new Vector<ZErrorInfo>();

        // Age types are checked on their text operands; fixed month-day types are checked on their
        // picks instead. Every other combination gets no presence check in this pass and is
        // checked only when its operands are parsed below.
        if (mDayOrTimeFilterType.mAgeComparison) {

            if (mDayOrTimeFilterType.mRequiresComparisonOperand) {
                if (mComparisonOperand == null || mComparisonOperand.isEmpty()) {
                    aErrors.add(
                        new ZErrorInfo(
                            "filteredResultSetList.err.emptyFilterValue",
                            null,
                            "comparisonOperandInputField_" + inIndex
                        )
                    );
                }
            }

            if (mDayOrTimeFilterType.mRequiresLowerBoundaryOperand) {
                if (mLowerBoundaryOperand == null || mLowerBoundaryOperand.isEmpty()) {
                    aErrors.add(
                        new ZErrorInfo(
                            "filteredResultSetList.err.emptyFilterValue",
                            null,
                            "lowerBoundaryOperandInputField_" + inIndex
                        )
                    );
                }
            }

            if (mDayOrTimeFilterType.mRequiresUpperBoundaryOperand) {
                if (mUpperBoundaryOperand == null || mUpperBoundaryOperand.isEmpty()) {
                    aErrors.add(
                        new ZErrorInfo(
                            "filteredResultSetList.err.emptyFilterValue",
                            null,
                            "upperBoundaryOperandInputField_" + inIndex
                        )
                    );
                }
            }
        }
        else {
            // A pick of -1 for either month or day counts as missing; lower and upper are checked
            // separately, so both fields of a range can be flagged at once.
            if (mFilteringUnitType == HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM && mDayOrTimeFilterType.mMonthDayWithoutYear) {
                if (mDayOrTimeFilterType.mRequiresComparisonOperand) {
                    if (mComparisonMonth < 0 || mComparisonDay < 0) {
                        aErrors.add(
                            new ZErrorInfo(
                                "filteredResultSetList.err.emptyFilterValue",
                                null,
                                "comparisonOperandInputField_" + inIndex
                            )
                        );
                    }
                }

                if (mDayOrTimeFilterType.mRequiresLowerBoundaryOperand) {
                    if (mLowerBoundaryMonth < 0 || mLowerBoundaryDay < 0) {
                        aErrors.add(
                            new ZErrorInfo(
                                "filteredResultSetList.err.emptyFilterValue",
                                null,
                                "lowerBoundaryOperandInputField_" + inIndex
                            )
                        );
                    }
                }

                if (mDayOrTimeFilterType.mRequiresUpperBoundaryOperand) {
                    if (mUpperBoundaryMonth < 0 || mUpperBoundaryDay < 0) {
                        aErrors.add(
                            new ZErrorInfo(
                                "filteredResultSetList.err.emptyFilterValue",
                                null,
                                "upperBoundaryOperandInputField_" + inIndex
                            )
                        );
                    }
                }
            }
        }

        // The subclass creates the condition only after the presence checks pass; the processors
        // below add further errors to the same list, which is tested again after them.
        if (aErrors.isEmpty()) {
            oResult = createInitialModelCondition();

            // Dispatch: fixed age values and every relative unit are integer counts, fixed
            // month-day types use the picks, and other fixed types parse full dates. No filter
            // type has both the age and the month-day flag, so every fixed age type takes this
            // first branch.
            if (mFilteringUnitType == HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM && mDayOrTimeFilterType.mAgeComparison && !mDayOrTimeFilterType.mMonthDayWithoutYear) {
                processAndValidateNumberOperands(
                    aErrors,
                    inIndex,
                    oResult
                );
            }
            else {
                if (mFilteringUnitType == HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM) {
                    if (!mDayOrTimeFilterType.mAgeComparison) {
                        // NULL and NOT_NULL reach processAndValidateFullDateInputOperands too; it
                        // does nothing for them, since they need no operand.
                        if (mDayOrTimeFilterType.mMonthDayWithoutYear) {

                            processPickedMonthDayOperands(oResult);

                        }
                        else {
                            processAndValidateFullDateInputOperands(
                                oResult,
                                aErrors,
                                inIndex
                            );
                        }
                    }
                }
                else {
                    // DAYS, WEEKS and MONTHS all store counts, so day and month-day types are
                    // validated here as numbers as well.
                    processAndValidateNumberOperands(
                        aErrors,
                        inIndex,
                        oResult
                    );
                }
            }
        }

        // Reached with errors from either pass; in that case the partly filled condition is
        // dropped rather than returned.
        if (!aErrors.isEmpty()) {
            throw new SubscribersFilterConditionViewData.ValidationErrorsException(aErrors);
        }

        // The subclass's condition must also be a SubscribersFilterCondition, or this cast throws
        // ClassCastException.
        return (SubscribersFilterCondition)oResult;
    }

    /**
     * Called once per viewToModel run that passes the presence checks; the result must also
     * implement SubscribersFilterCondition because of the cast there.
     */
    protected abstract ValueRangeComparisonCondition createInitialModelCondition();

    /**
     * Only valid for a relative unit: with PICKED_VERBATIM the default branch throws an Error, so
     * callers must ask for these options only while days, weeks or months are set.
     */
    public Vector<HTMLSelectOption> getAvailableBeforeOrAfterNowOptions() {
        switch (mFilteringUnitType) {
            case DAYS: {
                return mAvailableBeforeOrAfterNowOptions;
            }
            case WEEKS: {
                return mAvailableBeforeOrAfterCurrentWeekOptions;
            }
            case MONTHS: {
                return mAvailableBeforeOrAfterCurrentMonthOptions;
            }
            default: {
                throw new Error("Invalid/unsupported filtering unit type: " + mFilteringUnitType);
            }
        }
    }

    @Override
    public void modelToView(
        SubscribersFilterCondition inCondition
    ) throws InternalServerException {
        // The parent runs first; the rest of this method then decides filter type, unit, picks and
        // selections from the same condition.
        super.modelToView(inCondition);
        if (inCondition != null) {
            // For age conditions EQUAL maps to THIS_AGE, GREATER_OR_EQUAL to FROM_AGE,
            // LESS_OR_EQUAL to TO_AGE, and any other operator to AGE_RANGE.
            if (inCondition instanceof SubscribersFilterConditionSubscribeAgeProfileValue) {
                SubscribersFilterConditionSubscribeAgeProfileValue aCondition =
                    (SubscribersFilterConditionSubscribeAgeProfileValue)inCondition;
                if (
                    aCondition.getComparisonOperator() == ComparisonOperator.EQUAL
                    ) {
                    mDayOrTimeFilterType = DayOrTimeFilterType.THIS_AGE;
                }
                else {
                    if (
                        aCondition.getComparisonOperator() == ComparisonOperator.GREATER_OR_EQUAL
                        ) {
                        mDayOrTimeFilterType = DayOrTimeFilterType.FROM_AGE;
                    }
                    else {
                        if (
                            aCondition.getComparisonOperator() == ComparisonOperator.LESS_OR_EQUAL
                            ) {
                            mDayOrTimeFilterType = DayOrTimeFilterType.TO_AGE;
                        }
                        else {
                            mDayOrTimeFilterType = DayOrTimeFilterType.AGE_RANGE;
                        }
                    }
                }
            }
            else {
                // Anniversary conditions map EQUAL to THIS_MONTH_DAY and any other operator to
                // MONTH_DAY_RANGE.
                if (inCondition instanceof SubscribersFilterConditionSubscribeAnniversaryDayProfileValue) {
                    SubscribersFilterConditionSubscribeAnniversaryDayProfileValue aCondition =
                        (SubscribersFilterConditionSubscribeAnniversaryDayProfileValue)inCondition;
                    if (
                        aCondition.getComparisonOperator() == ComparisonOperator.EQUAL
                        ) {
                        mDayOrTimeFilterType = DayOrTimeFilterType.THIS_MONTH_DAY;
                    }
                    else {
                        mDayOrTimeFilterType = DayOrTimeFilterType.MONTH_DAY_RANGE;
                    }
                }
                else {
                    if (inCondition instanceof SubscribersFilterConditionSubscribeDayProfileValue) {
                        SubscribersFilterConditionSubscribeDayProfileValue aCondition =
                            (SubscribersFilterConditionSubscribeDayProfileValue)inCondition;
                        // Only the minute-based data type is mapped; with any other data type
                        // mDayOrTimeFilterType keeps whatever value it had before this call.
                        if (
                            aCondition.getDataType() == ColumnValueComparisonConditionBase.Type.DAY_OR_TIME_IN_MINUTES
                            ) {
                            if (
                                aCondition.getComparisonOperator() == ComparisonOperator.EQUAL
                                ) {
                                mDayOrTimeFilterType = DayOrTimeFilterType.THIS_DAY;
                            }
                            else {
                                if (
                                    aCondition.getComparisonOperator() == ComparisonOperator.GREATER_OR_EQUAL
                                    ) {
                                    mDayOrTimeFilterType = DayOrTimeFilterType.FROM_DAY;
                                }
                                else {
                                    if (
                                        aCondition.getComparisonOperator() == ComparisonOperator.LESS_OR_EQUAL
                                        ) {
                                        mDayOrTimeFilterType = DayOrTimeFilterType.TO_DAY;
                                    }
                                    else {
                                        mDayOrTimeFilterType = DayOrTimeFilterType.DAY_RANGE;
                                    }
                                }
                            }
                        }
                    }
                    else {
                        if (inCondition instanceof SubscribersFilterConditionDateFieldProfileValue) {
                            SubscribersFilterConditionDateFieldProfileValue aCondition =
                                (SubscribersFilterConditionDateFieldProfileValue)inCondition;

                            // A date field that ignores years takes the month-day types; otherwise
                            // it maps like a day condition, with unmatched operators becoming
                            // DAY_RANGE. A condition of none of the four classes leaves the filter
                            // type unchanged.
                            if (aCondition.isFilterIgnoringYears()) {
                                if (
                                    aCondition.getComparisonOperator() == ComparisonOperator.EQUAL
                                    ) {
                                    mDayOrTimeFilterType = DayOrTimeFilterType.THIS_MONTH_DAY;
                                }
                                else {
                                    mDayOrTimeFilterType = DayOrTimeFilterType.MONTH_DAY_RANGE;
                                }
                            }
                            else {
                                if (
                                    aCondition.getComparisonOperator() == ComparisonOperator.EQUAL
                                    ) {
                                    mDayOrTimeFilterType = DayOrTimeFilterType.THIS_DAY;
                                }
                                else {
                                    if (
                                        aCondition.getComparisonOperator() == ComparisonOperator.GREATER_OR_EQUAL
                                        ) {
                                        mDayOrTimeFilterType = DayOrTimeFilterType.FROM_DAY;
                                    }
                                    else {
                                        if (
                                            aCondition.getComparisonOperator() == ComparisonOperator.LESS_OR_EQUAL
                                            ) {
                                            mDayOrTimeFilterType = DayOrTimeFilterType.TO_DAY;
                                        }
                                        else {
                                            mDayOrTimeFilterType = DayOrTimeFilterType.DAY_RANGE;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Only conditions of this interface carry a unit; for others mFilteringUnitType keeps
            // its current value, PICKED_VERBATIM on a fresh object. It is read before the pick
            // decoding below because that decoding depends on the unit.
            if (inCondition instanceof DayOrTimeValueRangeComparisonCondition) {
                DayOrTimeValueRangeComparisonCondition aDayOrTimeCondition = (DayOrTimeValueRangeComparisonCondition)inCondition;
                mFilteringUnitType = aDayOrTimeCondition.getFilteringUnitType();

            }

            // Month-day operands are read as two month digits, one separator character and the
            // day, each shifted to 0-based: "03.15" gives month 2 and day 14. This is the layout
            // getMonthDayAsOperand writes when the day is included.
            if (inCondition instanceof ColumnValueComparisonConditionBase && mFilteringUnitType == HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM && mDayOrTimeFilterType.mMonthDayWithoutYear) {
                ColumnValueComparisonConditionBase aCondition = (ColumnValueComparisonConditionBase)inCondition;
                if (mDayOrTimeFilterType.mRequiresComparisonOperand) {
                    assert aCondition.getComparisonOperand() != null;
                    mComparisonMonth = Integer.parseInt(aCondition.getComparisonOperand().substring(0,2)) - 1;
                    mComparisonDay = Integer.parseInt(aCondition.getComparisonOperand().substring(3)) - 1;
                }
                if (mDayOrTimeFilterType.mRequiresLowerBoundaryOperand) {
                    mLowerBoundaryMonth = Integer.parseInt(aCondition.getLowerBoundaryOperand().substring(0,2)) - 1;
                    mLowerBoundaryDay = Integer.parseInt(aCondition.getLowerBoundaryOperand().substring(3)) - 1;
                }
                if (mDayOrTimeFilterType.mRequiresUpperBoundaryOperand) {
                    mUpperBoundaryMonth = Integer.parseInt(aCondition.getUpperBoundaryOperand().substring(0,2)) - 1;
                    mUpperBoundaryDay = Integer.parseInt(aCondition.getUpperBoundaryOperand().substring(3)) - 1;
                }
            }
            else {
                // Anniversary conditions not decoded above have their month and day read through
                // the operand helper's getters, shifted from 1-based to 0-based in the same way.
                if (inCondition instanceof SubscribersFilterConditionSubscribeAnniversaryDayProfileValue && mFilteringUnitType == HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM) {
                    SubscribersFilterConditionSubscribeAnniversaryDayProfileValue aCondition = (SubscribersFilterConditionSubscribeAnniversaryDayProfileValue)inCondition;
                    if (mDayOrTimeFilterType.mRequiresComparisonOperand) {
                        assert aCondition.getComparisonOperand() != null;
                        mComparisonMonth = HostedRecipientConditionSubscribeAnniversaryDayOperand.getMonthValue(aCondition.getComparisonOperand()) - 1;
                        mComparisonDay = HostedRecipientConditionSubscribeAnniversaryDayOperand.getDayValue(aCondition.getComparisonOperand()) - 1;
                    }
                    if (mDayOrTimeFilterType.mRequiresLowerBoundaryOperand) {
                        mLowerBoundaryMonth = HostedRecipientConditionSubscribeAnniversaryDayOperand.getMonthValue(aCondition.getLowerBoundaryOperand()) - 1;
                        mLowerBoundaryDay = HostedRecipientConditionSubscribeAnniversaryDayOperand.getDayValue(aCondition.getLowerBoundaryOperand()) - 1;
                    }
                    if (mDayOrTimeFilterType.mRequiresUpperBoundaryOperand) {
                        mUpperBoundaryMonth = HostedRecipientConditionSubscribeAnniversaryDayOperand.getMonthValue(aCondition.getUpperBoundaryOperand()) - 1;
                        mUpperBoundaryDay = HostedRecipientConditionSubscribeAnniversaryDayOperand.getDayValue(aCondition.getUpperBoundaryOperand()) - 1;
                    }
                }
            }

            if (inCondition instanceof DayOrTimeValueRangeComparisonCondition) {
                DayOrTimeValueRangeComparisonCondition aDayOrTimeCondition = (DayOrTimeValueRangeComparisonCondition)inCondition;

                // For weeks and months both boundary operands must be decimal integers, whatever
                // the filter type. Each count is signed by its before-now flag and matched against
                // mUnits: "3" before now gives -3 and PAST_03, "0" gives CURRENT. A value outside
                // -12 to 12 matches no constant and leaves that selection as it was.
                if (aDayOrTimeCondition.getFilteringUnitType() == HostedRecipientDayOrTimeFilteringUnitType.WEEKS || aDayOrTimeCondition.getFilteringUnitType() == HostedRecipientDayOrTimeFilteringUnitType.MONTHS) {
                    int lowerBoundaryValue = Integer.parseInt(aDayOrTimeCondition.getLowerBoundaryOperand());
                    for (TimeUnitSelection aTimeUnitSelection : TimeUnitSelection.values()) {
                        if (
                            aTimeUnitSelection.mUnits
                                == lowerBoundaryValue * (aDayOrTimeCondition.isLowerBoundaryOperandRelativeToBeforeNow()
                                ? -1
                                : 1)
                            ) {
                            mLowerBoundaryTimeUnitSelection = aTimeUnitSelection;
                            break;
                        }
                    }

                    int upperBoundaryValue = Integer.parseInt(aDayOrTimeCondition.getUpperBoundaryOperand());
                    for (TimeUnitSelection aTimeUnitSelection : TimeUnitSelection.values()) {
                        if (
                            aTimeUnitSelection.mUnits
                                == upperBoundaryValue * (aDayOrTimeCondition.isUpperBoundaryOperandRelativeToBeforeNow()
                                ? -1
                                : 1)
                            ) {
                            mUpperBoundaryTimeUnitSelection = aTimeUnitSelection;
                            break;
                        }
                    }

                    assert mLowerBoundaryTimeUnitSelection != null;
                    assert mUpperBoundaryTimeUnitSelection != null;

                }
            }

        }
        else {
            // A missing condition starts the form on THIS_DAY, with the unit left as it is.
            mDayOrTimeFilterType = DayOrTimeFilterType.THIS_DAY;
        }
    }

    /**
     * Clears only the date calendars and the month and day picks; filter type, unit, direction
     * flags and week or month selections stay as they are.
     */
    @Override
    public void resetValue() {
        super.resetValue();

        mLowerBoundaryCalendar = null;
        mComparisonCalendar = null;
        mUpperBoundaryCalendar = null;

        mComparisonMonth = -1;
        mComparisonDay = -1;

        mLowerBoundaryMonth = -1;
        mLowerBoundaryDay = -1;

        mUpperBoundaryMonth = -1;
        mUpperBoundaryDay = -1;
    }

    /**
     * Takes a 0-based day and month, in that order, which is the reverse order of
     * getMonthDayAsOperand.
     */
    protected String getDayMonthAsOperandForDisplay(int day,
                                                    int month) {
        // Under MONTHS only the month name is shown and the day is ignored; month -1 returns the
        // placeholder text, since that option is in the list, and any value outside -1 to 11
        // throws an Error.
        if (mFilteringUnitType == HostedRecipientDayOrTimeFilteringUnitType.MONTHS) {
            for (HostedListUserInputDayConditionViewData.IntValueOption aMonth : mAvailableMonthOptions) {
                if (aMonth.mIntValue == month) {
                    return aMonth.getDisplayText();
                }
            }
            throw new Error("Not supposed to happen");
        }
        else {
            // For weeks, days or verbatim picks, the month and day are put onto today's date moved
            // into a leap year, in the filter time zone, only so the date formatter has a full
            // date and the 29th of February stays valid. The formatted text leaves out the year.
            // The arguments are 0-based, unlike getMonthDayAsOperand.
            return DateUtil.getDateStringDayOnly(CalendarUtil.createZonedDateTime(System.currentTimeMillis(),
                                                                                  mParentViewData.getSubscribersFilterTimeZone()).truncatedTo(ChronoUnit.DAYS).withYear(2000).withMonth(month + 1)
                                                     .withDayOfMonth(day + 1),
                                                 Boolean.FALSE,
                                                 mBundle);
        }
    }

    /**
     * @param month in 1-12 format
     * @param day   in 1-31 format
     * @return the month and, if requested, the day as "MM.DD"
     */
    public static String getMonthDayAsOperand(int month,
                                              int day,
                                              boolean addDay) {
        // The month is zero-padded to two digits: 3 becomes "03", 12 stays "12".
        StringBuilder builder = new StringBuilder(String.valueOf(month));
        if (builder.length() < 2) {
            builder.insert(
                0,
                '0'
            );
        }
        builder.append('.');

        // Without the day the result ends in the dot and the day argument is not read, so month 3
        // gives "03.".
        if (addDay) {
            StringBuilder dayBuilder = new StringBuilder(String.valueOf(day));
            if (dayBuilder.length() < 2) {
                dayBuilder.insert(
                    0,
                    '0'
                );
            }
            builder.append(dayBuilder);
        }

        return builder.toString();
    }

    /**
     * THIS_DAY, FROM_DAY, TO_DAY and THIS_MONTH_DAY may only be fixed or relative to days, so
     * WEEKS and MONTHS are dropped for them; DAY_RANGE, MONTH_DAY_RANGE, the age types, NULL and
     * NOT_NULL get the full list.
     */
    public Vector<HTMLSelectOption> getAvailableFilterRelativeToNowOptions() {
        if (
            this.mDayOrTimeFilterType == DayOrTimeFilterType.THIS_DAY
                || this.mDayOrTimeFilterType == DayOrTimeFilterType.FROM_DAY
                || mDayOrTimeFilterType == DayOrTimeFilterType.TO_DAY
                || (mDayOrTimeFilterType.mMonthDayWithoutYear && mDayOrTimeFilterType != DayOrTimeFilterType.MONTH_DAY_RANGE)
            ) {
            // A new list is built on each call so the stored list keeps all four choices for the
            // other types.
            Vector<HTMLSelectOption> aResult = new Vector<HTMLSelectOption>();
            for (HTMLSelectOption aOption : mAvailableFilterRelativeToNowOptions) {
                if (
                    !aOption.getKey().equals(HostedRecipientDayOrTimeFilteringUnitType.WEEKS.toString())
                        &&
                        !aOption.getKey().equals(HostedRecipientDayOrTimeFilteringUnitType.MONTHS.toString())
                    ) {
                    aResult.add(aOption);
                }
            }
            return aResult;
        }
        return mAvailableFilterRelativeToNowOptions;
    }

    public Vector<HTMLSelectOption> getAvailableMonthSelectionOptions() {
        return mAvailableMonthSelectionOptions;
    }

    /**
     * Returns the enum name, the same key the week and month option lists use.
     */
    public String getLowerBoundaryTimeUnitSelection_String() {
        return mLowerBoundaryTimeUnitSelection.toString();
    }

    /**
     * CURRENT is passed as the fallback for a value that names no constant. The change flag is
     * raised only for a real change, so resubmitting the same choice does not rewrite the operand
     * in doAfterSubmitForDialogReload.
     */
    public void setLowerBoundaryTimeUnitSelection_String(
        String inValue
    ) {
        TimeUnitSelection aNew = Util.safeValueOf(
            TimeUnitSelection.class,
            inValue,
            TimeUnitSelection.CURRENT
        );
        if (
            aNew != mLowerBoundaryTimeUnitSelection
            ) {
            mLowerBoundaryTimeUnitSelection = aNew;
            mLowerBoundaryTimeUnitSelectionChanged = true;
        }
    }

    public String getUpperBoundaryTimeUnitSelection_String() {
        return mUpperBoundaryTimeUnitSelection.toString();
    }

    /**
     * Mirrors the lower setter for the upper boundary, with the same CURRENT fallback and the same
     * change-only flag.
     */
    public void setUpperBoundaryTimeUnitSelection_String(
        String inValue
    ) {
        TimeUnitSelection aNew = Util.safeValueOf(
            TimeUnitSelection.class,
            inValue,
            TimeUnitSelection.CURRENT
        );
        if (
            aNew != mUpperBoundaryTimeUnitSelection
            ) {
            mUpperBoundaryTimeUnitSelection = aNew;
            mUpperBoundaryTimeUnitSelectionChanged = true;
        }

    }

    public Vector<HTMLSelectOption> getAvailableWeekSelectionOptions() {
        return mAvailableWeekSelectionOptions;
    }

    /**
     * PICKED_VERBATIM is passed as the fallback; the change goes through setFilteringUnitType so
     * its change flag is raised.
     */
    public void setFilteringUnitType_String(
        String inValue
    ) {
        HostedRecipientDayOrTimeFilteringUnitType aNew = Util.safeValueOf(
            HostedRecipientDayOrTimeFilteringUnitType.class,
            inValue,
            HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM
        );
        setFilteringUnitType(aNew);
    }

    /**
     * Raises mFilteringUnitTypeChanged only when the unit really differs; setFilterType_String
     * writes the field directly and so does not raise it.
     */
    private void setFilteringUnitType(HostedRecipientDayOrTimeFilteringUnitType inNew) {
        if (
            mFilteringUnitType != inNew
            ) {
            mFilteringUnitType = inNew;
            mFilteringUnitTypeChanged = true;
        }
    }

    /**
     * Applies the change flags in a fixed order after a submit that reloads the dialog: unit
     * change, then filter type change, then the boundary selections; finally all four flags are
     * cleared.
     */
    @Override
    public void doAfterSubmitForDialogReload() {
        super.doAfterSubmitForDialogReload();
        if (mFilteringUnitTypeChanged) {
            // A new unit makes the old operands unusable, since a date text is not a count, so all
            // three are cleared; for weeks and months both selections are marked changed so the
            // block below refills the boundary operands from them.
            setComparisonOperand(null);
            setLowerBoundaryOperand(null);
            setUpperBoundaryOperand(null);
            if (
                mFilteringUnitType == HostedRecipientDayOrTimeFilteringUnitType.WEEKS
                    || mFilteringUnitType == HostedRecipientDayOrTimeFilteringUnitType.MONTHS
                ) {
                mUpperBoundaryTimeUnitSelectionChanged = true;
                mLowerBoundaryTimeUnitSelectionChanged = true;
            }
        }
        // After a filter type change under weeks or months, single-day and THIS_MONTH_DAY types
        // fall back to DAYS, the same restriction getAvailableFilterRelativeToNowOptions applies,
        // and their operands are cleared.
        if (
            mFilterTypeChanged
                && (mFilteringUnitType == HostedRecipientDayOrTimeFilteringUnitType.WEEKS
                        || mFilteringUnitType == HostedRecipientDayOrTimeFilteringUnitType.MONTHS)
            ) {
            if (
                (mDayOrTimeFilterType == DayOrTimeFilterType.FROM_DAY
                     || mDayOrTimeFilterType == DayOrTimeFilterType.TO_DAY
                     || mDayOrTimeFilterType == DayOrTimeFilterType.THIS_DAY) ||
                (mDayOrTimeFilterType.mMonthDayWithoutYear && mDayOrTimeFilterType != DayOrTimeFilterType.MONTH_DAY_RANGE)
                ) {
                setFilteringUnitType(HostedRecipientDayOrTimeFilteringUnitType.DAYS);
                setComparisonOperand(null);
                setLowerBoundaryOperand(null);
                setUpperBoundaryOperand(null);
            }
        }
        // A selection becomes a count plus a direction: PAST_03 gives the flag true and the
        // operand "3", FUTURE_02 gives false and "2", CURRENT gives false and "0".
        if (mLowerBoundaryTimeUnitSelectionChanged) {
            mLowerBoundaryOperandRelativeToBeforeNow = mLowerBoundaryTimeUnitSelection.mUnits < 0;
            setLowerBoundaryOperand(String.valueOf(mLowerBoundaryTimeUnitSelection.mUnits * (mLowerBoundaryOperandRelativeToBeforeNow
                ? -1
                : 1)));
        }
        if (mUpperBoundaryTimeUnitSelectionChanged) {
            mUpperBoundaryOperandRelativeToBeforeNow = mUpperBoundaryTimeUnitSelection.mUnits < 0;
            setUpperBoundaryOperand(String.valueOf(mUpperBoundaryTimeUnitSelection.mUnits * (mUpperBoundaryOperandRelativeToBeforeNow
                ? -1
                : 1)));
        }
        // Cleared here so a later submit does not repeat these steps; the setters raise them again
        // only on a real change.
        mUpperBoundaryTimeUnitSelectionChanged = false;
        mLowerBoundaryTimeUnitSelectionChanged = false;
        mFilterTypeChanged = false;
        mFilteringUnitTypeChanged = false;
    }

    public String getFilteringUnitType_String() {
        return mFilteringUnitType.toString();
    }

    @Override
    public HostedRecipientDayOrTimeFilteringUnitType getFilteringUnitType() {
        return mFilteringUnitType;
    }

    public boolean isComparisonOperandRelativeToBeforeNow() {
        return mComparisonOperandRelativeToBeforeNow;
    }

    public boolean isLowerBoundaryOperandRelativeToBeforeNow() {
        return mLowerBoundaryOperandRelativeToBeforeNow;
    }

    public boolean isUpperBoundaryOperandRelativeToBeforeNow() {
        return mUpperBoundaryOperandRelativeToBeforeNow;
    }

    /**
     * Each of the three direction setters marks the condition changed only when the value differs.
     */
    public void setComparisonOperandRelativeToBeforeNow(
        boolean inValue
    ) {
        if (
            mComparisonOperandRelativeToBeforeNow != inValue
            ) {
            mComparisonOperandRelativeToBeforeNow = inValue;
            setChanged(true);
        }
    }

    public void setLowerBoundaryOperandRelativeToBeforeNow(
        boolean inValue
    ) {
        if (
            mLowerBoundaryOperandRelativeToBeforeNow != inValue
            ) {
            mLowerBoundaryOperandRelativeToBeforeNow = inValue;
            setChanged(true);
        }
    }

    public void setUpperBoundaryOperandRelativeToBeforeNow(
        boolean inValue
    ) {
        if (
            mUpperBoundaryOperandRelativeToBeforeNow != inValue
            ) {
            mUpperBoundaryOperandRelativeToBeforeNow = inValue;
            setChanged(true);
        }
    }

    /**
     * True for the DAYS unit, or for any month-day type whatever the unit;
     * isMonthOrDayMonthComparison adds the MONTHS unit to this.
     */
    @Override
    public boolean isDayMonthComparison() {
        return mFilteringUnitType == HostedRecipientDayOrTimeFilteringUnitType.DAYS
            || mDayOrTimeFilterType.mMonthDayWithoutYear;
    }

    @Override
    public boolean isMonthOrDayMonthComparison() {
        return mFilteringUnitType == HostedRecipientDayOrTimeFilteringUnitType.MONTHS
            || isDayMonthComparison();
    }

    /**
     * True for THIS_DAY, THIS_AGE and THIS_MONTH_DAY, the types that need a single comparison
     * operand.
     */
    @Override
    public boolean isSingleOperandValueComparison() {
        return mDayOrTimeFilterType.mRequiresComparisonOperand;
    }

    /**
     * NULL and NOT_NULL are the only types that need no operand at all.
     */
    @Override
    public boolean isComparisonWithoutFurtherInput() {
        return mDayOrTimeFilterType == DayOrTimeFilterType.NULL
            || mDayOrTimeFilterType == DayOrTimeFilterType.NOT_NULL;
    }

    /**
     * From the enum flags: FROM_DAY and FROM_AGE are lower-only, TO_DAY and TO_AGE upper-only, and
     * DAY_RANGE, AGE_RANGE and MONTH_DAY_RANGE need both ends.
     */
    @Override
    public boolean isLowerBoundaryOnlyComparison() {
        return mDayOrTimeFilterType.mRequiresLowerBoundaryOperand
            && !mDayOrTimeFilterType.mRequiresUpperBoundaryOperand;
    }

    @Override
    public boolean isUpperBoundaryOnlyComparison() {
        return !mDayOrTimeFilterType.mRequiresLowerBoundaryOperand
            && mDayOrTimeFilterType.mRequiresUpperBoundaryOperand;
    }

    @Override
    public boolean isRangeComparison() {
        return mDayOrTimeFilterType.mRequiresLowerBoundaryOperand
            && mDayOrTimeFilterType.mRequiresUpperBoundaryOperand;
    }

    @Override
    public boolean isDayOrTimeComparison() {
        return !mDayOrTimeFilterType.mAgeComparison;
    }

    /**
     * Same test as isDayOrTimeComparison: every non-age type, NULL and NOT_NULL included, allows
     * values after now.
     */
    @Override
    public boolean isDayOrTimeAfterNowSupported() {
        return !mDayOrTimeFilterType.mAgeComparison;
    }

    @Override
    public boolean isAgeComparison() {
        return mDayOrTimeFilterType.mAgeComparison;
    }

    /**
     * Only anniversary conditions build their display text here, from the month and day picks;
     * every other condition is handled by the parent.
     */
    @Override
    protected void setOperandsForDisplay(
        ValueRangeComparisonCondition inCondition
    ) {
        boolean writeDay;
        if (inCondition instanceof SubscribersFilterConditionSubscribeAnniversaryDayProfileValue) {
            // Under MONTHS the day is left out, so month 2 and day 14 show as "03." rather than
            // "03.15".
            writeDay = mFilteringUnitType != HostedRecipientDayOrTimeFilteringUnitType.MONTHS;

            if (isSingleOperandValueComparison()) {
                // The picks are shifted back to 1-based for getMonthDayAsOperand.
                inCondition.setComparisonOperandForDisplay(getMonthDayAsOperand(mComparisonMonth + 1, mComparisonDay + 1, writeDay));

            } else {
                if (isLowerBoundaryOnlyComparison() || isRangeComparison()) {
                    inCondition.setLowerBoundaryOperandForDisplay(getMonthDayAsOperand(mLowerBoundaryMonth + 1, mLowerBoundaryDay + 1, writeDay));
                }
                if (isUpperBoundaryOnlyComparison() || isRangeComparison()) {
                    inCondition.setUpperBoundaryOperandForDisplay(getMonthDayAsOperand(mUpperBoundaryMonth + 1, mUpperBoundaryDay + 1, writeDay));
                }
            }

        } else {
            super.setOperandsForDisplay(inCondition);
        }
    }

    /**
     * Age operands are shown as they are. A date operand is parsed with the view formatter, moved
     * into the filter time zone and cut to the start of its day; it must parse, since a null date
     * would fail at getTime.
     */
    @Override
    protected String getOperandForDisplay(
        String inOperandForModel,
        boolean inLower,
        boolean inUpper
    ) {
        if (mDayOrTimeFilterType.mAgeComparison) {
            return inOperandForModel;
        }
        else {
            ParsePosition aParsePosition = new ParsePosition(0);
            Date aDate = mDayInputFormatterForView.parse(
                inOperandForModel,
                aParsePosition
            );
            ZonedDateTime aCalendar = CalendarUtil.createZonedDateTime(
                aDate.getTime(),
                mParentViewData.getSubscribersFilterTimeZone()
            ).truncatedTo(ChronoUnit.DAYS);
            // Lower and plain operands show the start of the day; an upper operand shows one
            // minute before the next day begins, so a range ending on the 5th reads up to 23:59 of
            // the 5th.
            if (inLower) {
                return
                    DateUtil.getDateString(
                        aCalendar,
                        PreferencesUser.getPreferences(mParentViewData.getCurrentUser()),
                        mBundle
                    );
            }
            else {
                if (inUpper) {
                    return
                        DateUtil.getDateString(
                            aCalendar.plusDays(1).minusMinutes(1),
                            PreferencesUser.getPreferences(mParentViewData.getCurrentUser()),
                            mBundle
                        );
                }
                else {
                    return
                        DateUtil.getDateString(
                            aCalendar,
                            PreferencesUser.getPreferences(mParentViewData.getCurrentUser()),
                            mBundle
                        );
                }
            }

        }
    }

    /**
     * While no comparison date is stored, the parent's latest date is used.
     */
    private ZonedDateTime getComparisonCalendar() {
        if (mComparisonCalendar == null) {
            return mParentViewData.getLatest();
        }
        else {
            return mComparisonCalendar;
        }
    }

    /**
     * Year, month 1 to 12 and day of month come back as plain decimal strings without padding, for
     * example "7" for July.
     */
    public String getPeriodYear_String() {
        return String.valueOf(getComparisonCalendar().getYear());
    }

    public String getPeriodMonth_String() {
        return String.valueOf(getComparisonCalendar().getMonthValue());
    }

    public String getPeriodDay_String() {
        return String.valueOf(getComparisonCalendar().getDayOfMonth());
    }

    /**
     * The lower boundary defaults to the parent's earliest date, while the upper one below
     * defaults to its latest.
     */
    private ZonedDateTime getLowerBoundaryCalendar() {
        if (mLowerBoundaryCalendar == null) {
            return mParentViewData.getEarliest();
        }
        else {
            return mLowerBoundaryCalendar;
        }
    }

    public String getPeriodFromYear_String() {
        return String.valueOf(getLowerBoundaryCalendar().getYear());
    }

    public String getPeriodFromMonth_String() {
        return String.valueOf(getLowerBoundaryCalendar().getMonthValue());
    }

    public String getPeriodFromDay_String() {
        return String.valueOf(getLowerBoundaryCalendar().getDayOfMonth());
    }

    private ZonedDateTime getUpperBoundaryCalendar() {
        if (mUpperBoundaryCalendar == null) {
            return mParentViewData.getLatest();
        }
        else {
            return mUpperBoundaryCalendar;
        }
    }

    public String getPeriodToYear_String() {
        return String.valueOf(getUpperBoundaryCalendar().getYear());
    }

    public String getPeriodToMonth_String() {
        return String.valueOf(getUpperBoundaryCalendar().getMonthValue());
    }

    public String getPeriodToDay_String() {
        return String.valueOf(getUpperBoundaryCalendar().getDayOfMonth());
    }

    @Override
    public String getFilterType_String() {
        return mDayOrTimeFilterType.toString();
    }

    /**
     * A value that names no constant falls back to values()[0], which is NULL. A real change
     * raises mFilterTypeChanged, and age types also force the unit to PICKED_VERBATIM directly,
     * bypassing setFilteringUnitType and its flag, so an age type set this way never keeps a
     * relative unit.
     */
    @Override
    public void setFilterType_String(
        String inValue
    ) {
        DayOrTimeFilterType aNewValue = Util.safeValueOf(
            DayOrTimeFilterType.class,
            inValue,
            DayOrTimeFilterType.values()[0]
        );
        if (
            aNewValue != mDayOrTimeFilterType
            ) {
            mDayOrTimeFilterType = aNewValue;
            mFilterTypeChanged = true;
            if (mDayOrTimeFilterType.mAgeComparison) {
                mFilteringUnitType = HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM;
            }
        }
    }

    /**
     * Returns the label for each operand-taking type; NULL and NOT_NULL have no case and return
     * null.
     */
    @Override
    public String getFilterTypeInfo() {
        switch (mDayOrTimeFilterType) {
            case THIS_DAY: {
                return mBundle.getString("hosted/subscribersList.msg.filterThisDay");
            }
            case FROM_DAY: {
                return mBundle.getString("hosted/subscribersList.msg.filterDayFrom");
            }
            case TO_DAY: {
                return mBundle.getString("hosted/subscribersList.msg.filterDayTo");
            }
            case DAY_RANGE: {
                return mBundle.getString("hosted/subscribersList.msg.filterDayRange");
            }
            case THIS_AGE: {
                return mBundle.getString("hosted/subscribersList.msg.filterThisAge");
            }
            case FROM_AGE: {
                return mBundle.getString("hosted/subscribersList.msg.filterAgeFrom");
            }
            case TO_AGE: {
                return mBundle.getString("hosted/subscribersList.msg.filterAgeTo");
            }
            case AGE_RANGE: {
                return mBundle.getString("hosted/subscribersList.msg.filterAgeRange");
            }
            case THIS_MONTH_DAY: {
                return mBundle.getString("hosted/subscribersList.msg.filterAnniversaryThisDay");
            }
            case MONTH_DAY_RANGE: {
                return mBundle.getString("hosted/subscribersList.msg.filterAnniversaryDayRange");
            }
        }
        return null;
    }

    /**
     * For fixed month-day types each required operand needs both its month and its day picked;
     * otherwise each required text operand must be non-null and non-empty. Operands the type does
     * not require are not looked at.
     */
    @Override
    public boolean isValueSupplied() {
        if (mFilteringUnitType == HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM && mDayOrTimeFilterType.mMonthDayWithoutYear) {

            return (!mDayOrTimeFilterType.mRequiresComparisonOperand || (mComparisonMonth >= 0 && mComparisonDay >= 0))
                && (!mDayOrTimeFilterType.mRequiresLowerBoundaryOperand || (mLowerBoundaryMonth >= 0 && mLowerBoundaryDay >= 0))
                && (!mDayOrTimeFilterType.mRequiresUpperBoundaryOperand || (mUpperBoundaryMonth >= 0 && mUpperBoundaryDay >= 0));
        }
        else {
            return (!mDayOrTimeFilterType.mRequiresComparisonOperand || (mComparisonOperand != null && !mComparisonOperand.isEmpty()))
                && (!mDayOrTimeFilterType.mRequiresLowerBoundaryOperand || (mLowerBoundaryOperand != null && !mLowerBoundaryOperand.isEmpty()))
                && (!mDayOrTimeFilterType.mRequiresUpperBoundaryOperand || (mUpperBoundaryOperand != null && !mUpperBoundaryOperand.isEmpty()));

        }
    }

    /**
     * Parses each required operand with the view date format; on success only the display text and
     * the auxiliary settings are written, on failure an invalidDateInput error carries the field,
     * the input and the expected format.
     */
    protected void processAndValidateFullDateInputOperands(
        ValueRangeComparisonCondition oResult,
        Vector<ZErrorInfo> inErrors,
        int inIndex
    ) {
        if (isSingleOperandValueComparison()) {
            //check and enter comparison operand value
            ParsePosition aParsePosition = new ParsePosition(0);
            Date aParsedDate = mDayInputFormatterForView.parse(
                mComparisonOperand,
                aParsePosition
            );
            if (
                aParsePosition.getIndex() == 0
                    ||
                    aParsedDate == null
                ) {
                inErrors.add(
                    new ZErrorInfo(
                        "filteredResultSetList.err.invalidDateInput",
                        "comparisonOperandInputField_" + inIndex,
                        null,
                        mComparisonOperand,
                        mDayInputFormatForView
                    )
                );
            }
            else {
                // A single date is shown like a lower boundary, at the start of its day.
                oResult.setComparisonOperandForDisplay(getOperandForDisplay(
                    mComparisonOperand,
                    true,
                    false
                ));
                // The flag pair is (false, false) for the single operand, (true, false) for the
                // lower and (false, true) for the upper, here and in the other two processors.
                setAuxiliaryFilterSettingsForDayOrTimeFilter(
                    false,
                    false,
                    oResult
                );
            }
        }
        else {
            // Lower and upper are parsed one after the other in the same pass, so both fields of a
            // range can be reported at once.
            if (isLowerBoundaryOnlyComparison() || isRangeComparison()) {
                //check lower boundary operand value
                ParsePosition aParsePosition = new ParsePosition(0);
                Date aParsedDate = mDayInputFormatterForView.parse(
                    mLowerBoundaryOperand,
                    aParsePosition
                );
                if (
                    aParsePosition.getIndex() == 0
                        ||
                        aParsedDate == null
                    ) {
                    inErrors.add(
                        new ZErrorInfo(
                            "filteredResultSetList.err.invalidDateInput",
                            "lowerBoundaryOperandInputField_" + inIndex,
                            null,
                            mLowerBoundaryOperand,
                            mDayInputFormatForView
                        )
                    );
                }
                else {
                    oResult.setLowerBoundaryOperandForDisplay(getOperandForDisplay(
                        mLowerBoundaryOperand,
                        true,
                        false
                    ));
                    setAuxiliaryFilterSettingsForDayOrTimeFilter(
                        true,
                        false,
                        oResult
                    );
                }
            }
            if (isUpperBoundaryOnlyComparison() || isRangeComparison()) {
                //check upper boundary operand value
                ParsePosition aParsePosition = new ParsePosition(0);
                Date aParsedDate = mDayInputFormatterForView.parse(
                    mUpperBoundaryOperand,
                    aParsePosition
                );
                if (
                    aParsePosition.getIndex() == 0
                        ||
                        aParsedDate == null
                    ) {
                    inErrors.add(
                        new ZErrorInfo(
                            "filteredResultSetList.err.invalidDateInput",
                            "upperBoundaryOperandInputField_" + inIndex,
                            null,
                            mUpperBoundaryOperand,
                            mDayInputFormatForView
                        )
                    );
                }
                else {
                    oResult.setUpperBoundaryOperandForDisplay(getOperandForDisplay(
                        mUpperBoundaryOperand,
                        false,
                        true
                    ));
                    setAuxiliaryFilterSettingsForDayOrTimeFilter(
                        false,
                        true,
                        oResult
                    );
                }
            }
        }
    }

    /**
     * The picks need no parsing, since viewToModel already rejected -1 values; they become 1-based
     * "MM.DD" model operands, so month 1 and day 28 give "02.29".
     */
    protected void processPickedMonthDayOperands(ValueRangeComparisonCondition oResult) {
        if (isSingleOperandValueComparison()) {
            oResult.setComparisonOperand(getMonthDayAsOperand(mComparisonMonth +1,
                                                              mComparisonDay + 1,
                                                              mFilteringUnitType != HostedRecipientDayOrTimeFilteringUnitType.MONTHS));
            // The display text takes the 0-based day and month in that order, while the model
            // operand above takes the 1-based month and day.
            oResult.setComparisonOperandForDisplay(getDayMonthAsOperandForDisplay(mComparisonDay,
                                                                                  mComparisonMonth));
            setAuxiliaryFilterSettingsForDayOrTimeFilter(
                false,
                false,
                oResult
            );
        }
        else {
            if (isLowerBoundaryOnlyComparison() || isRangeComparison()) {
                oResult.setLowerBoundaryOperand(getMonthDayAsOperand(mLowerBoundaryMonth + 1,
                                                                     mLowerBoundaryDay + 1,
                                                                     mFilteringUnitType != HostedRecipientDayOrTimeFilteringUnitType.MONTHS));
                oResult.setLowerBoundaryOperandForDisplay(getDayMonthAsOperandForDisplay(mLowerBoundaryDay,
                                                                                         mLowerBoundaryMonth));
                setAuxiliaryFilterSettingsForDayOrTimeFilter(
                    true,
                    false,
                    oResult
                );
            }
            if (isUpperBoundaryOnlyComparison() || isRangeComparison()) {
                oResult.setUpperBoundaryOperand(getMonthDayAsOperand(mUpperBoundaryMonth + 1,
                                                                     mUpperBoundaryDay + 1,
                                                                     mFilteringUnitType != HostedRecipientDayOrTimeFilteringUnitType.MONTHS));
                oResult.setUpperBoundaryOperandForDisplay(getDayMonthAsOperandForDisplay(mUpperBoundaryDay,
                                                                                         mUpperBoundaryMonth));
                setAuxiliaryFilterSettingsForDayOrTimeFilter(
                    false,
                    true,
                    oResult
                );
            }
        }
    }

    /**
     * Counts are checked as integers. A negative count adds an error but still writes the display
     * text and auxiliary settings; text that is not a number, including a value beyond the int
     * range, adds invalidNumberInput instead.
     */
    protected void processAndValidateNumberOperands(
        Vector<ZErrorInfo> inErrors,
        int inIndex,
        ValueRangeComparisonCondition oResult
    ) {
        if (isSingleOperandValueComparison()) {
            try {
                if (Integer.parseInt(mComparisonOperand) < 0) {
                    inErrors.add(
                        new ZErrorInfo(
                            "filteredResultSetList.err.numberMustNotBeNegative",
                            mComparisonOperand,
                            "comparisonOperandInputField_" + inIndex
                        )
                    );
                }
                oResult.setComparisonOperandForDisplay(mComparisonOperand);
                setAuxiliaryFilterSettingsForDayOrTimeFilter(
                    false,
                    false,
                    oResult
                );
            }
            catch (NumberFormatException e) {
                inErrors.add(
                    new ZErrorInfo(
                        "filteredResultSetList.err.invalidNumberInput",
                        mComparisonOperand,
                        "comparisonOperandInputField_" + inIndex
                    )
                );
            }
        }
        else {
            // -1 stays for an end that was not required or failed to parse; with any negative
            // value the order check below is skipped.
            int lowerBoundaryAsInt = -1;
            int upperBoundaryAsInt = -1;
            // Lower and upper sit in separate try blocks so a bad lower value still lets the upper
            // one be checked and reported.
            try {
                if (isLowerBoundaryOnlyComparison() || isRangeComparison()) {
                    lowerBoundaryAsInt = Integer.parseInt(mLowerBoundaryOperand);
                    if (lowerBoundaryAsInt < 0) {
                        inErrors.add(
                            new ZErrorInfo(
                                "filteredResultSetList.err.numberMustNotBeNegative",
                                mLowerBoundaryOperand,
                                "lowerBoundaryOperandInputField_" + inIndex
                            )
                        );
                    }
                    oResult.setLowerBoundaryOperandForDisplay(mLowerBoundaryOperand);
                    setAuxiliaryFilterSettingsForDayOrTimeFilter(
                        true,
                        false,
                        oResult
                    );
                }
            }
            catch (NumberFormatException e) {
                inErrors.add(
                    new ZErrorInfo(
                        "filteredResultSetList.err.invalidNumberInput",
                        mLowerBoundaryOperand,
                        "lowerBoundaryOperandInputField_" + inIndex
                    )
                );
            }
            try {
                if (isUpperBoundaryOnlyComparison() || isRangeComparison()) {
                    upperBoundaryAsInt = Integer.parseInt(mUpperBoundaryOperand);
                    if (upperBoundaryAsInt < 0) {
                        inErrors.add(
                            new ZErrorInfo(
                                "filteredResultSetList.err.numberMustNotBeNegative",
                                mUpperBoundaryOperand,
                                "upperBoundaryOperandInputField_" + inIndex
                            )
                        );
                    }
                    oResult.setUpperBoundaryOperandForDisplay(mUpperBoundaryOperand);
                    setAuxiliaryFilterSettingsForDayOrTimeFilter(
                        false,
                        true,
                        oResult
                    );
                }
            }
            catch (NumberFormatException e) {
                inErrors.add(
                    new ZErrorInfo(
                        "filteredResultSetList.err.invalidNumberInput",
                        mUpperBoundaryOperand,
                        "upperBoundaryOperandInputField_" + inIndex
                    )
                );
            }
            // Both counts are signed by their direction before comparing, so the lower end must
            // not lie after the upper. Lower 5 and upper 2, both before now, give -5 and -2 and
            // pass; lower 2 and upper 5 before now give -2 and -5 and flag both fields, as does
            // lower 3 after now with upper 1 before now.
            if (
                lowerBoundaryAsInt >= 0
                    && upperBoundaryAsInt >= 0
                    && isRangeComparison()
                ) {
                // Negating a before-now count puts both ends on one axis where earlier means
                // smaller.
                if (mLowerBoundaryOperandRelativeToBeforeNow) {
                    lowerBoundaryAsInt *= -1;
                }
                if (mUpperBoundaryOperandRelativeToBeforeNow) {
                    upperBoundaryAsInt *= -1;
                }
                if (upperBoundaryAsInt < lowerBoundaryAsInt) {
                    inErrors.add(
                        new ZErrorInfo(
                            "filteredResultSetList.err.invalidRangeFrom",
                            mLowerBoundaryOperand,
                            "lowerBoundaryOperandInputField_" + inIndex
                        )
                    );
                    inErrors.add(
                        new ZErrorInfo(
                            "filteredResultSetList.err.invalidRangeTo",
                            mUpperBoundaryOperand,
                            "upperBoundaryOperandInputField_" + inIndex
                        )
                    );
                }
            }
        }
    }

    /**
     * True for DAYS, WEEKS and MONTHS, false only for PICKED_VERBATIM.
     */
    public boolean isTimeZoneInputRequired() {
        return
            mFilteringUnitType != HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM;
    }

    /**
     * Each filter type carries five flags in this order: needs a comparison operand, needs a lower
     * boundary, needs an upper boundary, is an age comparison, is a month and day without year. No
     * constant sets both the age and the month-day flag, and NULL and NOT_NULL set none.
     */
    public enum DayOrTimeFilterType {
        NULL(
            false,
            false,
            false,
            false,
            false
        ),
        NOT_NULL(
            false,
            false,
            false,
            false,
            false
        ),
        THIS_DAY(
            true,
            false,
            false,
            false,
            false
        ),
        FROM_DAY(
            false,
            true,
            false,
            false,
            false
        ),
        TO_DAY(
            false,
            false,
            true,
            false,
            false
        ),
        DAY_RANGE(
            false,
            true,
            true,
            false,
            false
        ),
        THIS_AGE(
            true,
            false,
            false,
            true,
            false
        ),
        FROM_AGE(
            false,
            true,
            false,
            true,
            false
        ),
        TO_AGE(
            false,
            false,
            true,
            true,
            false
        ),
        AGE_RANGE(
            false,
            true,
            true,
            true,
            false
        ),
        THIS_MONTH_DAY(
            true,
            false,
            false,
            false,
            true
        ),
        MONTH_DAY_RANGE(
            false,
            true,
            true,
            false,
            true
        );

        /**
         * These flags drive the operand predicates, the presence checks and the choice of
         * processor in viewToModel.
         */
        public final boolean mRequiresComparisonOperand;
        public final boolean mRequiresLowerBoundaryOperand;
        public final boolean mRequiresUpperBoundaryOperand;
        public final boolean mAgeComparison;
        public final boolean mMonthDayWithoutYear;

        DayOrTimeFilterType(
            boolean inRequiresComparisonOperand,
            boolean inRequiresLowerBoundaryOperand,
            boolean inRequiresUpperBoundaryOperand,
            boolean inAgeComparison,
            boolean monthDayWithoutYear
        ) {
            mRequiresComparisonOperand = inRequiresComparisonOperand;
            mRequiresLowerBoundaryOperand = inRequiresLowerBoundaryOperand;
            mRequiresUpperBoundaryOperand = inRequiresUpperBoundaryOperand;
            mAgeComparison = inAgeComparison;
            this.mMonthDayWithoutYear = monthDayWithoutYear;
        }
    }

    /**
     * Returns the shared list built in the constructor, with the -1 placeholder first.
     */
    public Vector<HostedListUserInputDayConditionViewData.IntValueOption> getAvailableMonthOptions() {
        return mAvailableMonthOptions;
    }

    /**
     * Each day list is rebuilt from the matching month pick on every call, so a changed month
     * changes the days offered.
     */
    public Vector<HostedListUserInputDayConditionViewData.IntValueOption> getAvailableDayOptionsForComparisonMonth() {
        return getDaysForSelectedMonth(mComparisonMonth);
    }

    public Vector<HostedListUserInputDayConditionViewData.IntValueOption> getAvailableDayOptionsForLowerBoundaryMonth() {
        return getDaysForSelectedMonth(mLowerBoundaryMonth);
    }

    public Vector<HostedListUserInputDayConditionViewData.IntValueOption> getAvailableDayOptionsForUpperBoundaryMonth() {
        return getDaysForSelectedMonth(mUpperBoundaryMonth);
    }

    /**
     * The placeholder is always kept; other days are kept only when a month is picked and the
     * 0-based day is below that month's length. Month 1 keeps values 0 to 28, shown as 1 to 29;
     * month -1 keeps just the placeholder. The month must lie in -1 to 11, or the array lookup
     * throws.
     */
    private Vector<HostedListUserInputDayConditionViewData.IntValueOption> getDaysForSelectedMonth(int month){
        Vector<HostedListUserInputDayConditionViewData.IntValueOption> result = new Vector<>();
        for (HostedListUserInputDayConditionViewData.IntValueOption day : mAvailableDayOptions) {
            if (day.mIntValue == -1 ||
                month > -1 && day.mIntValue < DAYS_IN_MONTHS[month]) {
                result.add(day);
            }
        }
        return result;
    }

    public int getComparisonMonth() {
        return mComparisonMonth;
    }

    /**
     * The month and day setters all mark the condition changed only when the value differs.
     */
    public void setComparisonMonth(int comparisonMonth) {
        if (mComparisonMonth != comparisonMonth) {
            mComparisonMonth = comparisonMonth;
            setChanged(true);
        }
    }

    public int getLowerBoundaryMonth() {
        return mLowerBoundaryMonth;
    }

    public void setLowerBoundaryMonth(int lowerBoundaryMonth) {
        if (mLowerBoundaryMonth != lowerBoundaryMonth) {
            mLowerBoundaryMonth = lowerBoundaryMonth;
            setChanged(true);
        }
    }

    public int getUpperBoundaryMonth() {
        return mUpperBoundaryMonth;
    }

    public void setUpperBoundaryMonth(int upperBoundaryMonth) {
        if (mUpperBoundaryMonth != upperBoundaryMonth) {
            mUpperBoundaryMonth = upperBoundaryMonth;
            setChanged(true);
        }
    }

    public int getComparisonDay() {
        return mComparisonDay;
    }

    public void setComparisonDay(int comparisonDay) {
        if (mComparisonDay != comparisonDay) {
            mComparisonDay = comparisonDay;
            setChanged(true);
        }
    }

    public int getLowerBoundaryDay() {
        return mLowerBoundaryDay;
    }

    public void setLowerBoundaryDay(int lowerBoundaryDay) {
        if (mLowerBoundaryDay != lowerBoundaryDay) {
            mLowerBoundaryDay = lowerBoundaryDay;
            setChanged(true);
        }
    }

    public int getUpperBoundaryDay() {
        return mUpperBoundaryDay;
    }

    public void setUpperBoundaryDay(int upperBoundaryDay) {
        if (mUpperBoundaryDay != upperBoundaryDay) {
            mUpperBoundaryDay = upperBoundaryDay;
            setChanged(true);
        }
    }

    /**
     * Twenty-five signed offsets from -12 to 12; the constant names are the option keys, and a
     * negative offset means before now.
     */
    public enum TimeUnitSelection {
        PAST_12(-12),
        PAST_11(-11),
        PAST_10(-10),
        PAST_09(-9),
        PAST_08(-8),
        PAST_07(-7),
        PAST_06(-6),
        PAST_05(-5),
        PAST_04(-4),
        PAST_03(-3),
        PAST_02(-2),
        PAST_01(-1),
        CURRENT(0),
        FUTURE_01(1),
        FUTURE_02(2),
        FUTURE_03(3),
        FUTURE_04(4),
        FUTURE_05(5),
        FUTURE_06(6),
        FUTURE_07(7),
        FUTURE_08(8),
        FUTURE_09(9),
        FUTURE_10(10),
        FUTURE_11(11),
        FUTURE_12(12);

        /**
         * modelToView finds a constant by this value, and doAfterSubmitForDialogReload splits it
         * into an absolute count and a direction.
         */
        public final int mUnits;

        TimeUnitSelection(
            int inUnits
        ) {
            mUnits = inUnits;
        }
    }
}
