package com.mitevik.lui.report.model;

import com.mitevik.lib.gui.SVGReportResultPeriod;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.AdministrativeReportDataSource.ReportTarget;
import com.mitevik.lui.report.model.JobStatisticsReportDataSourceBase.SubscribersListMetricType;
import com.mitevik.lui.report.model.JobStatisticsReportResultSettings.ReportColumn;
import com.mitevik.lui.report.model.it012.ReportPeriodType;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;
import com.mitevik.lui.report.model.it012.ReportResultPeriod.AggregationType;
import com.mitevik.lui.report.model.it012.ReportResultPeriod.IntervalSize;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.sql.Connection;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.WeekFields;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;
import java.util.function.Predicate;

import javax.servlet.http.HttpSession;

/**
 * Provides report result for administrative system reports.
 */
public abstract class SystemReportResult implements AutomaticReportResultPeriodBordersProvider {
    /**
     * Upper bound on the number of report intervals. It is used by refreshPeriod,
     * isTimePeriodTooWide and isAggregationTypeAllowed, and a count equal to it is still accepted.
     */
    public static final int MAX_ALLOWED_INTERVAL_COUNT = 1096;

    /**
     * Specifies whether selection of period (for which to calculate statistics) is performed manually or
     * whether this framework selects the period based on the amount of data returned.
     */
    protected ReportPeriodType mReportPeriodType;
    /**
     * Reporting period from UI.
     */
    protected ReportResultPeriod mResultPeriod;

    /**
     * Size of single interval in report.
     */
    protected IntervalSize mIntervalSize;
    /**
     * Number of intervals in report.
     */
    protected int mIntervalCount;
    /** Right borders for report result intervals. */
    protected Vector<Long> mRightIntervalBorders;

    /**
     * Interval size for calculating statistics for intervals in past.
     */
    protected IntervalSize mPastIntervalsSize;
    /**
     * Intervals count for calculating statistics for intervals in past.
     */
    protected int mPastIntervals;

    /**
     * Timestamp of last report result refresh.
     */
    protected long mExecuteTimestamp;

    /**
     * Flag indicating whether result is up to date.
     */
    protected boolean mResultsUpToDate;

    protected Locale mUserLocale;
    protected PreferencesUser mPreferencesUser;

    protected ReportResultPeriod.AggregationType mAggregationType;

    public long getRightIntervalBorder(int index){
        // Index range is 0 to the size of mRightIntervalBorders minus 1. Calling this after
        // resetAggregationSize, while the borders are null, throws NullPointerException.
        return mRightIntervalBorders.get(index);
    }

    /**
     * Specifies which type of value is shown in the legend: the value itself, the percentage of total or the value together witht the percentage of total
     */
    public enum LegendDisplayValueType {
        HIDDEN,
        RAW_VALUE,
        PERCENTAGE,
        BOTH
    }

    /**
     * Create new instance of report result.
     *
     * @param preferencesUser User whose preferences are used for the result.
     * @param userLocale Locale for result labels (week names, date names, month names).
     */
    protected SystemReportResult(PreferencesUser preferencesUser, Locale userLocale){
        mPreferencesUser = preferencesUser;
        mUserLocale = userLocale;
    }

    /**
     * Returns null when owner sorting is off or both owners compare equal, and the caller then
     * moves on to its own secondary key. Otherwise it returns the signed owner comparison with the
     * direction already applied. A null left owner against a non-null right one gives 1 before negation, so unowned rows go
     * last when ascending and first when descending.
     */
    private static Integer compareOwnerScopes(boolean pSortByOwner, boolean pAscendingSort, CacheScope pLeftOwner, CacheScope pRightOwner) {
        if(pSortByOwner) {
            int comparison;
            if(pLeftOwner == null) {
                comparison = pRightOwner == null ? 0 : 1;
            }
            else if(pRightOwner == null) {
                comparison = -1;
            }
            else {
                // Owners are compared by getCompareAttribute(), ignoring case, not by the display
                // text shown in titles.
                comparison = pLeftOwner.getCompareAttribute().compareToIgnoreCase(pRightOwner.getCompareAttribute());
            }
            if(comparison != 0) {
                return pAscendingSort ? comparison : -comparison;
            }
        }
        return null;
    }

    /**
     * Returns SVG report result for this result.
     * @param resLUI Resources aggregator to use, if required for localization.
     * @param lang Current user's language.
     * @param user Current user.
     * @return SVG report result.
     */
    public synchronized SVGReportResultPeriod getSVGReportResultPeriod(LUIResources resLUI, Locale lang, PreferencesUser user) {
        // Synchronized like refreshPeriod, so the period borders read here are not swapped halfway
        // by a concurrent refresh.
        return new SVGReportResultPeriod(getIntervalSize(), resLUI, mResultPeriod.mZonedFrom, mResultPeriod.mZonedTo, lang, user);
    }

    /**
     * Specifies, whether the result is valid for some reason.
     * @return Always true for abstract system report result.
     */
    public boolean isValid() {
        return true;
    }

    /**
     * Specifies, whether the result is empty (i.e. model cube does not contain any values).
     * @return Always false for abstract system report result.
     */
    public boolean isEmpty() {
        return false;
    }

    public TimeZone getTimeZone(){
        // The time zone comes from the user preferences given at construction.
        return TimeZoneUtil.getTimeZone(mPreferencesUser);
    }

    public long getFromMillis(){
        // Needs mResultPeriod to be set. Both borders are converted to epoch milliseconds, so the
        // zone affects only display, not these values.
        return mResultPeriod.mZonedFrom.toInstant().toEpochMilli();
    }

    public long getToMillis(){
        return mResultPeriod.mZonedTo.toInstant().toEpochMilli();
    }

    /**
     * Retrieves report values and performs all data modeling required to calculate report result.
     * @throws InternalServerException Thrown if an error occurs during calculation of result.
     */
    public abstract void getFromDB() throws InternalServerException;

    /**
     * Refreshes result period for given settings.
     * @param connection Active database connection.
     * @param pastIntervalSize Size of single interval for calculating statistics for intervals in past.
     * @param pastIntervals Count of intervals for calculating statistics for intervals in past.
     * @param reportPeriodType Type of report period.
     * @param pFilter Filter for allowed interval sizes.
     * @param maxDataWorkSetSize Limit passed to the automatic period preparation.
     * @throws InternalServerException Thrown if an error occurs during calculation of result.
     */
    protected synchronized void refreshPeriod(
            Connection connection,
            IntervalSize pastIntervalSize,
            int pastIntervals,
            ReportPeriodType reportPeriodType,
            Predicate<ReportResultPeriod.IntervalSize> pFilter,
            int maxDataWorkSetSize) throws InternalServerException, ReportResultPeriod.TooManyIntervalsException {

        // Both past types rebuild the period from the past interval size and count. The final flag
        // tells IMMEDIATE_PAST apart from PAST_PERIOD.
        if(reportPeriodType == ReportPeriodType.IMMEDIATE_PAST || reportPeriodType == ReportPeriodType.PAST_PERIOD) {
            mResultPeriod = new ReportResultPeriod(pastIntervalSize, pastIntervals, mPreferencesUser, mUserLocale, (reportPeriodType == ReportPeriodType.IMMEDIATE_PAST));
        }else if(reportPeriodType == ReportPeriodType.AUTOMATIC) {
            // The automatic path works on the period already held in mResultPeriod, which must
            // have been set earlier, for example by applyResultSettings. Passing this object lets
            // the period query the interval borders it provides.
            ReportResultPeriod.ZReportIntervalStructure intervalStructure = mResultPeriod.prepareAutomaticReportResultPeriod(this, connection, null, mPreferencesUser, mUserLocale, pFilter, maxDataWorkSetSize);
            mIntervalSize = intervalStructure.mIntervalSize;
            mIntervalCount = intervalStructure.mIntervalCount;
            // The automatic structure may replace the period type, so mReportPeriodType afterwards
            // reflects what was chosen, not what was requested.
            mReportPeriodType = intervalStructure.mPeriodType;
        }
        // Covers FIXED as well as the past types. The interval size is chosen first because the
        // interval count depends on it. Both calls are bounded by MAX_ALLOWED_INTERVAL_COUNT and
        // may only use sizes that pass pFilter.
        if(reportPeriodType != ReportPeriodType.AUTOMATIC) {
            IntervalSize intervalSize = mResultPeriod.calculateSmallestPossibleIntervalSize(mPreferencesUser, mUserLocale, pFilter, MAX_ALLOWED_INTERVAL_COUNT);
            mIntervalCount = mResultPeriod.calculateIntervalCount(intervalSize, mPreferencesUser, mUserLocale, MAX_ALLOWED_INTERVAL_COUNT);
            mIntervalSize = intervalSize;
        }

    }

    /**
     * Makes refresh of report results and sets the result as complete
     * @throws InternalServerException Thrown if an error occurs during calculation of result.
     */
    public void refresh() throws InternalServerException, ReportResultPeriod.TooManyIntervalsException {
        // The timestamp and up-to-date flag are set only after getFromDB returns. If it throws,
        // the previous refresh state stays.
        getFromDB();

        setRefreshComplete();
    }

    /**
     * Updates refresh result and sets it as up-to-date.
     */
    public void setRefreshComplete() {
        // Wall-clock time in milliseconds, read through getmExecuteTimestamp.
        mExecuteTimestamp = System.currentTimeMillis();
        mResultsUpToDate = true;
    }

    /**
     * Returns left border of report period (including this border in result).
     * @return Left border of report period (including this border in result).
     */
    public ZonedDateTime getPeriodFrom() {
        return mResultPeriod.mZonedFrom;
    }

    /**
     * Returns right border of report period.
     * @return Right border of report period.
     */
    public ZonedDateTime getPeriodTo() {
        return mResultPeriod.mZonedTo;
    }

    /**
     * Returns size of single report interval.
     * @return Size of single report interval.
     */
    public IntervalSize getIntervalSize() {
        return mIntervalSize;
    }

    /**
     * Returns count of intervals in report.
     * @return Count of intervals in report.
     */
    public int getIntervalCount() {
        return mIntervalCount;
    }

    /**
     * Returns timestamp of last report result refresh.
     * @return Timestamp of last report result refresh.
     */
    public long getmExecuteTimestamp() {
        return mExecuteTimestamp;
    }

    @NotNull
    public ReportResultPeriod.AggregationType getAggregationType() {
        return mAggregationType;
    }

    /**
     * Applies period, interval and aggregation settings to this result.
     * @param pSettings Settings to apply.
     * @throws InternalServerException Thrown if an error occurs while creating the result period.
     */
    public void applyResultSettings(SystemReportResultSettings pSettings) throws InternalServerException {
        // Past interval settings are stored for every period type, not just the past ones.
        mPastIntervalsSize = pSettings.getPastIntervalsSize();
        mPastIntervals = pSettings.getPastIntervals();
        switch(pSettings.getReportPeriodType()) {
            case AUTOMATIC:
                // An automatic period may be absent in the settings, and mResultPeriod then
                // becomes null. refreshPeriod needs it to be set before it runs automatic
                // preparation.
                mResultPeriod = pSettings.getReportResultPeriod() == null ? null : new ReportResultPeriod(pSettings.getReportResultPeriod());
                break;
            case IMMEDIATE_PAST:
            case PAST_PERIOD:
                mResultPeriod = new ReportResultPeriod(pSettings.getPastIntervalsSize(), pSettings.getPastIntervals(), mPreferencesUser, mUserLocale, (pSettings.getReportPeriodType() == ReportPeriodType.IMMEDIATE_PAST));
                break;
            case FIXED:
                mResultPeriod = new ReportResultPeriod(pSettings.getReportResultPeriod());
                break;
            default:
                break;
        }
        mReportPeriodType = pSettings.getReportPeriodType();
        mAggregationType = pSettings.getAggregationType();
        // Without an aggregation type the interval size falls back to DAY.
        mIntervalSize = mAggregationType == null ? IntervalSize.DAY : mAggregationType.mIntervalSize;
    }

    public void invalidateBuffer() {}

    public void collectValues(boolean pFlag) throws InternalServerException {}

    /**
     * Clears the aggregation type together with the interval borders. getRightIntervalBorder needs
     * the borders rebuilt before it can be called again.
     */
    public void resetAggregationSize() {
        mAggregationType = null;
        mRightIntervalBorders = null;
    }

    public void applyAggregationType(ReportResultPeriod.AggregationType pAggregationType) {
        mAggregationType = pAggregationType;
    }

    /**
     * Checks whether the given period contains more intervals of the current aggregation type than allowed.
     */
    public boolean isTimePeriodTooWide(ZonedDateTime pFrom, ZonedDateTime pTo) {
        // The start value equals the limit, so aggregation types other than the four below are
        // never reported as too wide. ChronoUnit.between counts whole units only: DAY from Jan 1
        // 00:00 to Jan 3 12:00 gives 2.
        long intervals = MAX_ALLOWED_INTERVAL_COUNT;
        if(mAggregationType == null) {
            // Without an aggregation type there is nothing to count, so any period is accepted.
            return false;
        }
        if(mAggregationType == AggregationType.YEAR) {
            intervals = ChronoUnit.YEARS.between(pFrom, pTo);
        }
        else if(mAggregationType == AggregationType.MONTH) {
            intervals = ChronoUnit.MONTHS.between(pFrom, pTo);
        }
        else if(mAggregationType == AggregationType.WEEK) {
            intervals = ChronoUnit.WEEKS.between(pFrom, pTo);
        }
        else if(mAggregationType == AggregationType.DAY) {
            intervals = ChronoUnit.DAYS.between(pFrom, pTo);
        }
        // Strictly greater, so with DAY aggregation a span of 1096 whole days passes and 1097 does
        // not.
        return intervals > MAX_ALLOWED_INTERVAL_COUNT;
    }

    /**
     * Checks whether the result period can be aggregated by the given type without exceeding the allowed interval count.
     */
    public boolean isAggregationTypeAllowed(ReportResultPeriod.AggregationType pAggregationType) {
        // The counterpart of isTimePeriodTooWide for the stored period. It uses <= on the same
        // counts, so both methods agree at the boundary, and unlisted types are always allowed.
        // Requires mResultPeriod to be set.
        long intervals = MAX_ALLOWED_INTERVAL_COUNT;
        if(pAggregationType == AggregationType.YEAR) {
            intervals = ChronoUnit.YEARS.between(mResultPeriod.mZonedFrom, mResultPeriod.mZonedTo);
        }
        else if(pAggregationType == AggregationType.MONTH) {
            intervals = ChronoUnit.MONTHS.between(mResultPeriod.mZonedFrom, mResultPeriod.mZonedTo);
        }
        else if(pAggregationType == AggregationType.WEEK) {
            intervals = ChronoUnit.WEEKS.between(mResultPeriod.mZonedFrom, mResultPeriod.mZonedTo);
        }
        else if(pAggregationType == AggregationType.DAY) {
            intervals = ChronoUnit.DAYS.between(mResultPeriod.mZonedFrom, mResultPeriod.mZonedTo);
        }
        return intervals <= MAX_ALLOWED_INTERVAL_COUNT;
    }

    public ReportResultPeriod getResultPeriod() {
        return mResultPeriod;
    }

    public static class ZClickAction {
        public final String mOnClickScript;
        public final String mIconName;
        public final String mTooltipResourceKey;

        public ZClickAction(String mOnClickScript, String mIconName, String mTooltipResourceKey) {
            this.mOnClickScript = mOnClickScript;
            this.mIconName = mIconName;
            this.mTooltipResourceKey = mTooltipResourceKey;
        }
    }

    public static class IntervalResultDetails {
        public double[] mValues;
        /** Base value for percentage calculation. -1 if percentage is not calculated for this report */
        public double[] mPercentageBaseValue;
        private ReportTarget[] mDisplayUnits;

        public long mLeftBorder;
        public long mRightBorder;
        public IntervalResultDetails(int intervalCount, long pinterval1, long pinterval2){
            // Values are left at 0.0 here, not -2.
            this(intervalCount,false);
            mLeftBorder  = pinterval1;
            mRightBorder = pinterval2;
        }
        public IntervalResultDetails(IntervalResultDetails orig, long pinterval1, long pinterval2){
            this(orig);
            mLeftBorder  = pinterval1;
            mRightBorder = pinterval2;
        }

        /**
         * With initializeData every value starts at -2; otherwise values stay 0.0. Percentage
         * bases always start at -1, meaning no percentage is calculated for that interval.
         */
        public IntervalResultDetails(int intervalCount, boolean initializeData){
            mValues = new double[intervalCount];
            if (initializeData){
                Arrays.fill(mValues,-2);
            }
            mPercentageBaseValue = new double[intervalCount];
            Arrays.fill(mPercentageBaseValue,-1);
            mDisplayUnits = new ReportTarget[intervalCount];
        }

        /**
         * Value and percentage arrays are copied into new arrays, so changing the clone's values
         * leaves the original unchanged. Display unit references are copied as they are, not
         * duplicated. A null array in the original stays null in the copy.
         */
        private IntervalResultDetails(IntervalResultDetails original){
            if (original.mValues != null) {
                mValues = new double[original.mValues.length];
                System.arraycopy(original.mValues, 0, mValues, 0, mValues.length);
            }
            if (original.mPercentageBaseValue != null) {
                mPercentageBaseValue = new double[original.mPercentageBaseValue.length];
                System.arraycopy(original.mPercentageBaseValue, 0, mPercentageBaseValue, 0, mPercentageBaseValue.length);
            }
            if (original.mDisplayUnits != null) {
                mDisplayUnits = new ReportTarget[original.mDisplayUnits.length];
                System.arraycopy(original.mDisplayUnits, 0, mDisplayUnits, 0, mDisplayUnits.length);
            }
            mLeftBorder  = original.mLeftBorder;
            mRightBorder = original.mRightBorder;
        }

        @Override
        public IntervalResultDetails clone() {
            // Built through the copy constructor, not Object.clone.
            return new IntervalResultDetails(this);
        }

        public double getValue(int intervalIndex){
            return mValues[intervalIndex];
        }

        public void setValue(int intervalIndex, double value){
            mValues[intervalIndex] = value;
        }

        public void setPercentageBaseValue(int intervalIndex, double value) {
            mPercentageBaseValue[intervalIndex] = value;
        }

        public void setDisplayUnit(int intervalIndex, ReportTarget displayUnit) {
            mDisplayUnits[intervalIndex] = displayUnit;
        }

        public long getLeftBorder(){
            return mLeftBorder;
        }

        public long getRightBorder(){
            return mRightBorder;
        }
    }

    /**
     * Key of report result row.
     */
    public static abstract class RowKeyBase implements Comparable<RowKeyBase> {
        /** Owning scope of row. Null if owning scope is unknown. */
        protected final CacheScope mOwningScope;

        RowKeyBase(CacheScope pOwningScope) {
            mOwningScope = pOwningScope;
        }

        /** Get owner display text */
        public String getOwnerText(LUIResources pLUIResources) throws InternalServerException {
            String ownerText;
            try {
                // A row without an owner gets an empty owner text. Object store and remote
                // failures are reported as InternalServerException.
                ownerText = mOwningScope == null ? "" : mOwningScope.getUserInfoTextForDisplay(pLUIResources);
            }
            catch (ZXObjectStoreException | ZXRemoteException e) {
                throw new InternalServerException("Unable to get owner info", e);
            }
            return ownerText;
        }

        /** Get date and time of first report entry which is part of this group (null if date & time are not tracked for the group) */
        public ZonedDateTime getEarliestJobSendTime(ReportRow pAttributedRow, HttpSession pSession) {
            // The time zone comes from the session, not from the report's user preferences, so the
            // same row can show different times for different sessions.
            return CalendarUtil.createZonedDateTime(pAttributedRow.getEarliestJobSendTime(), TimeZoneUtil.getPreferredTimeZone(pSession));
        }

        /** Get date and time of last report entry which is part of this group (null if date & time are not tracked for the group) */
        public ZonedDateTime getLatestJobSendTime(ReportRow pAttributedRow, HttpSession pSession) {
            return CalendarUtil.createZonedDateTime(pAttributedRow.getLatestJobSendTime(), TimeZoneUtil.getPreferredTimeZone(pSession));
        }

        /** Get title of report result entry */
        public abstract String getTitle(LUIResources pLUIResources, WeekFields pWeekFields, boolean pIsAdminReport, PreferencesUser pPrefsUser) throws InternalServerException;

        /** Get sub-title of report result entry ("" if entry has no sub-title) */
        public String getSubTitle(NumberFormat pIntegerFormat, ResourceBundle pResBundle, ReportRow pAttributedRow, HttpSession pEntityDisplaySession, boolean pForPDF, NumberFormat pAverageFormat) {
            // PDF output omits the subtitle entirely.
            if(pForPDF) {
                return "";
            }
            final String[] replacements = { pIntegerFormat.format(pAttributedRow.getRecipientsCount()) };
            return Util.format(pResBundle, "explorer/reports/jobStatisticsReportPane.msg.recipientsInAggregate", replacements);
        }

        /** get date and time info for a aggregated report entry*/
        public abstract String getDateTimeTitle(LUIResources pLUIResources, ReportRow pAttributedRow, HttpSession pEntityDisplaySession);

        /** get additional date and time info for a aggregated report entry (e.g. time information for day aggregations) */
        @NotNull
        public abstract String getDateTimeAdditionalInfo(LUIResources pLUIResources, ReportRow pAttributedRow, HttpSession pEntityDisplaySession);

        /** Get icon name for drill down (null if no drill down possible) */
        public abstract String getIconName();

        /** Get click actions for clicking on a report entry (null if no click actions available) */
        public abstract Vector<ZClickAction> getClickActions(User pCurrentUser);

        /**
         * Returns comparator for comparing report rows.
         * @param pSortedColumn Column used to order the report.
         * @param pSortByOwner if true, then owner will be always used as primary sorting attribute and
         *                     orderColumn as secondary attribute
         * @param pOrderAscending Sort order.
         * @param pRawValueDisplayed Specifies whether display value is type of rate (e.g. "percentage") or raw value.
         * @return Comparator for comparing report rows.
         */
        public static Comparator<Map.Entry<RowKeyBase, ReportRow>> getComparator(final ReportColumn pSortedColumn, final boolean pSortByOwner, final boolean pOrderAscending, final boolean pRawValueDisplayed) {
            if(pSortedColumn == ReportColumn.JOB_TITLE) {
                return (pLeftRow, pRightRow) -> {
                    // Each branch casts the map keys to the key class matching its column. Every
                    // row key must be of that class, or the comparator throws ClassCastException.
                    final RowKeyJobDetail leftJobDetailRow = (RowKeyJobDetail)pLeftRow.getKey();
                    final RowKeyJobDetail rightJobDetailRow = (RowKeyJobDetail)pRightRow.getKey();
                    return leftJobDetailRow.compareTitles(rightJobDetailRow, pSortByOwner, pOrderAscending);
                };
            }
            else if(pSortedColumn == ReportColumn.JOB_ID) {
                return (pLeftRow, pRightRow) -> {
                    final RowKeyJobDetail leftJobDetailRow = (RowKeyJobDetail)pLeftRow.getKey();
                    final RowKeyJobDetail rightJobDetailRow = (RowKeyJobDetail)pRightRow.getKey();
                    return leftJobDetailRow.compareIDs(rightJobDetailRow, pSortByOwner, pOrderAscending);
                };
            }
            else if(pSortedColumn == ReportColumn.JOB_FOLDER) {
                return (pLeftRow, pRightRow) -> {
                    final RowKeyJobFolder leftFolderRow = (RowKeyJobFolder)pLeftRow.getKey();
                    final RowKeyJobFolder rightFolderRow = (RowKeyJobFolder)pRightRow.getKey();
                    return leftFolderRow.compareTo(rightFolderRow, pSortByOwner, pOrderAscending);
                };
            }
            else if(pSortedColumn == ReportColumn.TIME_PERIOD) {
                return (pLeftRow, pRightRow) -> {
                    // Rows with no registered jobs carry -1 and so sort before any real send time
                    // when ascending.
                    final long leftTime = pLeftRow.getValue().getLatestJobSendTime();
                    final long rightTime = pRightRow.getValue().getLatestJobSendTime();
                    if(leftTime < rightTime) {
                        return pOrderAscending ? -1 : 1;
                    }
                    else if(leftTime > rightTime) {
                        return pOrderAscending ? 1 : -1;
                    }
                    return 0;
                };
            }
            else if(pSortedColumn == ReportColumn.JOB_COUNT) {
                return (pLeftRow, pRightRow) -> {
                    // Plain numeric job counts. Owner sorting is ignored for this column and for
                    // TIME_PERIOD.
                    final long leftJobCount = pLeftRow.getValue().getJobCount();
                    final long rightJobCount = pRightRow.getValue().getJobCount();
                    if(leftJobCount < rightJobCount) {
                        return pOrderAscending ? -1 : 1;
                    }
                    else if(leftJobCount > rightJobCount) {
                        return pOrderAscending ? 1 : -1;
                    }
                    return 0;
                };
            }
            else if(pSortedColumn == ReportColumn.HOUR_OF_DAY) {
                return (pLeftRow, pRightRow) -> {
                    // Both keys are read swapped and the difference is negated again when
                    // ascending, so the two inversions cancel: ascending order runs from hour 0
                    // upward and descending from the highest hour down. The owner-sort flag plays
                    // no part for hour rows.
                    final RowKeyHourOfDay left = (RowKeyHourOfDay)pRightRow.getKey();
                    final RowKeyHourOfDay right = (RowKeyHourOfDay)pLeftRow.getKey();
                    final int diff = Integer.compare(left.mHourOfDay, right.mHourOfDay);
                    return pOrderAscending ? -diff : diff;
                };
            }
            else if(pSortedColumn == ReportColumn.DAY_OF_WEEK) {
                return (pLeftRow, pRightRow) -> {
                    // Same double swap as for hours of day. Ascending follows
                    // mNormalizedDayOrdinal, so Sunday comes first or last depending on how the
                    // keys were built.
                    final RowKeyDayOfWeek left = (RowKeyDayOfWeek)pRightRow.getKey();
                    final RowKeyDayOfWeek right = (RowKeyDayOfWeek)pLeftRow.getKey();
                    final int diff = Integer.compare(left.mNormalizedDayOrdinal, right.mNormalizedDayOrdinal);
                    return pOrderAscending ? -diff : diff;
                };
            }
            else if(pSortedColumn == ReportColumn.HOUR_OF_WEEK) {
                return (pLeftRow, pRightRow) -> {
                    // Sorted by normalized day first and hour of day second. The direction is
                    // applied to each step directly, with no swapped operands.
                    final RowKeyHourOfWeek left = (RowKeyHourOfWeek)pLeftRow.getKey();
                    final RowKeyHourOfWeek right = (RowKeyHourOfWeek)pRightRow.getKey();
                    int diff = Integer.compare(left.mNormalizedDayOrdinal, right.mNormalizedDayOrdinal);
                    if(diff != 0) {
                        return pOrderAscending ? diff : -diff;
                    }

                    diff = Integer.compare(left.mHourOfDay, right.mHourOfDay);
                    return pOrderAscending ? diff : -diff;
                };
            }
            else if(pSortedColumn ==  ReportColumn.LIST) {
                return (pLeftRow, pRightRow) -> {
                    final RowKeyHostedObject leftRow = (RowKeyHostedObject)pLeftRow.getKey();
                    final RowKeyHostedObject rightRow = (RowKeyHostedObject)pRightRow.getKey();
                    // Owner order is decided first when requested. Only when owners tie, or owner
                    // sorting is off, do the list attributes below decide.
                    final Integer ownerScopeComparison = compareOwnerScopes(pSortByOwner, pOrderAscending, leftRow.mOwningScope, rightRow.mOwningScope);
                    if(ownerScopeComparison != null) {
                        return ownerScopeComparison;
                    }

                    int comparison = 0;
                    // A negative container number marks a classic list. Such a row is ordered by
                    // classic list name, case-insensitively, and a missing left name places the
                    // left row after the right one.
                    if(leftRow.mContainerSeqNo < 0) {
                        if(leftRow.mClassicListservListName == null) {
                            comparison = 1;
                        }
                        else if(rightRow.mClassicListservListName == null) {
                            comparison = -1;
                        }
                        else {
                            comparison = leftRow.mClassicListservListName.compareToIgnoreCase(rightRow.mClassicListservListName);
                        }
                    }
                    else {
                        // For hosted objects only the presence of a container name is compared at
                        // this step. Both names missing falls back to the container sequence
                        // numbers, and a missing name on one side puts that row last. The names
                        // themselves are compared further down, once this step has tied.
                        if(leftRow.mContainerName == null) {
                            if(rightRow.mContainerName == null) {
                                comparison = Integer.compare(leftRow.mContainerSeqNo, rightRow.mContainerSeqNo);
                            }
                            else {
                                comparison = 1;
                            }
                        }
                        else if(rightRow.mContainerName == null) {
                            comparison = -1;
                        }
                    }

                    if(comparison == 0) {
                        // A negative list number on the left row gives 1 straight away, so hosted
                        // objects without lists go after the right row on this tie-break.
                        if(leftRow.mListSeqNo < 0) {
                            comparison = 1;
                        }
                        else {
                            if(leftRow.mListName == null) {
                                if(rightRow.mListName == null) {
                                    comparison = Integer.compare(leftRow.mListSeqNo, rightRow.mListSeqNo);
                                }
                                else {
                                    comparison = 1;
                                }
                            }
                            else {
                                // Container names are compared case-insensitively before list
                                // names. So "A / z" sorts before "B / a" whatever the list names
                                // are.
                                if(leftRow.mContainerName == null) {
                                    comparison = 1;
                                }
                                else {
                                    comparison = leftRow.mContainerName.compareToIgnoreCase(rightRow.mContainerName);
                                }
                                if(comparison == 0) {
                                    if(rightRow.mListName == null) {
                                        comparison = -1;
                                    }
                                    else {
                                        comparison = leftRow.mListName.compareToIgnoreCase(rightRow.mListName);
                                    }
                                }
                            }
                        }
                    }
                    // The direction is applied once to the whole chain, so every null-placement
                    // result above is reversed for descending order as well.
                    return pOrderAscending ? comparison : -comparison;
                };
            }
            else {
                return (pLeftRow, pRightRow) -> {
                    // The column decides the order, as a total raw value or as an average rate
                    // depending on what is displayed. A row without a collector for the column
                    // returns 1 or -1 before the direction is applied, so such rows stay at the
                    // end in both directions.
                    if(pRawValueDisplayed) {
                        final Double leftValue = pLeftRow.getValue().getColumnTotalRawValue(pSortedColumn);
                        if(leftValue == null) {
                            return 1;
                        }

                        final Double rightValue = pRightRow.getValue().getColumnTotalRawValue(pSortedColumn);
                        if(rightValue == null) {
                            return -1;
                        }

                        if(leftValue < rightValue) {
                            return pOrderAscending ? -1 : 1;
                        }
                        else if(leftValue > rightValue) {
                            return pOrderAscending ? 1 : -1;
                        }
                        return 0;
                    }
                    else {
                        final Double leftValue = pLeftRow.getValue().getColumnAverageRate(pSortedColumn);
                        if(leftValue == null) {
                            return 1;
                        }

                        final Double rightValue = pRightRow.getValue().getColumnAverageRate(pSortedColumn);
                        if(rightValue == null) {
                            return -1;
                        }

                        if(leftValue < rightValue) {
                            return pOrderAscending ? -1 : 1;
                        }
                        else if(leftValue > rightValue) {
                            return pOrderAscending ? 1 : -1;
                        }
                        return 0;
                    }
                };
            }
        }
    }

    /**
     * Row key for displaying details of a particular job.
     */
    public static class RowKeyJobDetail extends RowKeyBase {
        /** Job details */
        public final ZStatisticsForJob mJobDetails;

        RowKeyJobDetail(CacheScope pOwningScope, ZStatisticsForJob pJobDetails) {
            super(pOwningScope);
            mJobDetails = pJobDetails;
        }

        @Override
        public ZonedDateTime getEarliestJobSendTime(ReportRow pAttributedRow, HttpSession pSession) {
            return null;
        }

        /** Compare report row by job IDs */
        public int compareIDs(RowKeyJobDetail pRightKey, boolean pSortByOwner, boolean pOrderAscending) {
            final Integer ownerScopeComparison = compareOwnerScopes(pSortByOwner, pOrderAscending, mOwningScope, pRightKey.mOwningScope);
            if(ownerScopeComparison != null) {
                return ownerScopeComparison;
            }

            final int comparison = mJobDetails.mJobID.compareTo(pRightKey.mJobDetails.mJobID);
            return pOrderAscending ? comparison : -comparison;
        }

        /** Compare report row by job titles */
        public int compareTitles(RowKeyJobDetail pRightKey, boolean pSortByOwner, boolean pOrderAscending) {
            final Integer ownerScopeComparison = compareOwnerScopes(pSortByOwner, pOrderAscending, mOwningScope, pRightKey.mOwningScope);
            if(ownerScopeComparison != null) {
                return ownerScopeComparison;
            }

            final int comparison = mJobDetails.mJobTitle.compareToIgnoreCase(pRightKey.mJobDetails.mJobTitle);
            return pOrderAscending ? comparison : -comparison;
        }

        /**
         * Get job title based on displayed criteria.
         * @param pSortByOwner if true, then owner is prepended to the title, separated by slash
         */
        @Override
        public String getTitle(LUIResources pLUIResources, WeekFields pWeekFields, boolean pSortByOwner, PreferencesUser pPrefsUser) throws InternalServerException {
            String title;
            try {
                String owner = "";
                if(pSortByOwner) {
                    // With owner sorting on, the owner (or the "no owner" text) is put in front of
                    // the title, followed by " / ", so rows of one owner read as a group.
                    if(mOwningScope == null) {
                        owner = pLUIResources.getString("explorer/reports/jobStatisticsReportPane.msg.noOwner") + " / ";
                    }
                    else {
                        owner = mOwningScope.getUserInfoTextForDisplay(pLUIResources) + " / ";
                    }
                }
                title = owner + mJobDetails.mJobTitle;
            }
            catch (ZXObjectStoreException | ZXRemoteException e) {
                throw new InternalServerException("Unable to get title", e);
            }
            return title;
        }

        @Override
        public String getDateTimeTitle(LUIResources pLUIResources, ReportRow pAttributedRow, HttpSession pEntityDisplaySession) {
            return "<span style=\"white-space:nowrap\">"+DateUtil.getDateString(mJobDetails.mSendTime, pEntityDisplaySession)+"</span>";
        }

        @Override
        public String getDateTimeAdditionalInfo(LUIResources pLUIResources, ReportRow pAttributedRow, HttpSession pEntityDisplaySession) {
            return " "+DateUtil.getTimeString(mJobDetails.mSendTime, pEntityDisplaySession);
        }

        @Override
        public String getSubTitle(NumberFormat pIntegerFormat, ResourceBundle pResBundle, ReportRow pAttributedRow, HttpSession pEntityDisplaySession, boolean pForPDF, NumberFormat pAverageFormat) {
            String delivered;
            String bounced;
            String recipients = pIntegerFormat.format(mJobDetails.mRecipientsCount);
            // Delivered is recipients minus bounces. For example, 200 recipients with 10 bounces
            // give 190 delivered, 95% delivered and 5% bounced.
            final long deliveredLong = mJobDetails.mRecipientsCount - mJobDetails.mBouncesCount;
            final double deliveredDouble = ((double)deliveredLong / (double)mJobDetails.mRecipientsCount) * 100;
            final double bouncedDouble = 100 - deliveredDouble;
            // PDF output shows percentages in the average format, while screen output shows
            // absolute counts.
            if(pForPDF) {
                delivered = pAverageFormat.format(deliveredDouble) + "%";
                bounced = pAverageFormat.format(bouncedDouble) + "%";
            }
            else {
                delivered = pIntegerFormat.format(deliveredLong);
                bounced = pIntegerFormat.format(mJobDetails.mBouncesCount);
            }
            final String[] replacements = { mJobDetails.mJobID, recipients, delivered, bounced };
            return Util.format(pResBundle, "explorer/reports/jobStatisticsReportPane.msg.idRecipientsBounces", replacements);
        }

        @Override
        public String getIconName() {
            return "report.jobDetails";
        }

        @Override
        public Vector<ZClickAction> getClickActions(final User pCurrentUser) {
            // Admins get no job actions; null means no click actions.
            if(pCurrentUser.isAdmin()) {
                return null;
            }

            Vector<ZClickAction> actions = new Vector<>();
            // The job ID goes inside a single-quoted JavaScript string, so it is encoded for
            // JavaScript first.
            actions.add(new ZClickAction("viewReportForJob('" + Util.encodeStringForJavaScript(mJobDetails.mJobID) + "', event)", "report.jobStatistics", "explorer/reports/jobStatisticsReportPane.msg.viewReportForJob"));
            actions.add(new ZClickAction("viewContentForJob('" + Util.encodeStringForJavaScript(mJobDetails.mJobID) + "', event)", "report.viewContent", "explorer/reports/jobStatisticsReportPane.msg.viewContentForJob"));
            return actions;
        }

        @Override
        public int hashCode() {
            // Identity is the job ID alone. The owner scope and other details play no part in
            // hashing or equality.
            return mJobDetails.mJobID.hashCode();
        }

        @Override
        public boolean equals(Object right) {
            if(!(right instanceof RowKeyJobDetail)) {
                return false;
            }
            return Util.areObjectsEqual(mJobDetails.mJobID, ((RowKeyJobDetail)right).mJobDetails.mJobID);
        }

        @Override
        public int compareTo(RowKeyBase right) {
            if(!(right instanceof RowKeyJobDetail)) {
                // Keys of another class always sort before this key, whichever side they are on.
                return -1;
            }
            return mJobDetails.mJobID.compareTo(((RowKeyJobDetail)right).mJobDetails.mJobID);
        }
    }

    public static class RowKeyJobFolder extends RowKeyBase {
        /* Folder sequence number */
        public final String mFolderSeqNo;
        /* Folder name */
        public final String mFolderName;

        public RowKeyJobFolder(CacheScope pOwningScope, String pFolderSeqNo, String pFolderName) {
            super(pOwningScope);
            mFolderSeqNo = pFolderSeqNo;
            mFolderName = pFolderName;
        }

        @Override
        public String getTitle(LUIResources pLUIResources, WeekFields pWeekFields, boolean pSortByOwner, PreferencesUser pPrefsUser) throws InternalServerException {
            String title;
            try {
                String owner = "";
                if(pSortByOwner) {
                    if(mOwningScope == null) {
                        owner = pLUIResources.getString("explorer/reports/jobStatisticsReportPane.msg.noOwner") + " / ";
                    }
                    else {
                        owner = mOwningScope.getUserInfoTextForDisplay(pLUIResources) + " / ";
                    }
                }
                title = owner + mFolderName;
            }
            catch (ZXObjectStoreException | ZXRemoteException e) {
                throw new InternalServerException("Unable to get title", e);
            }
            return title;
        }

        /**
         * Compares this row against another: by owner scope if requested, then by folder name and
         * finally by folder sequence number.
         */
        public int compareTo(RowKeyJobFolder pRightKey, boolean pSortByOwner, boolean pOrderAscending) {
            final Integer ownerScopeComparison = compareOwnerScopes(pSortByOwner, pOrderAscending, mOwningScope, pRightKey.mOwningScope);
            if(ownerScopeComparison != null) {
                return ownerScopeComparison;
            }

            // Folder name first, ignoring case, then the folder sequence number as a string
            // comparison to separate folders with the same name.
            int comparison = mFolderName.compareToIgnoreCase(pRightKey.mFolderName);
            if(comparison != 0) {
                return pOrderAscending ? comparison : -comparison;
            }
            comparison = mFolderSeqNo.compareTo(pRightKey.mFolderSeqNo);
            return pOrderAscending ? comparison : -comparison;
        }

        @Override
        public String getDateTimeTitle(LUIResources pLUIResources, ReportRow pAttributedRow, HttpSession pEntityDisplaySession) {
            final String[] dateTimes = { DateUtil.getDateString(pAttributedRow.getEarliestJobSendTime(), pEntityDisplaySession), DateUtil.getDateString(pAttributedRow.getLatestJobSendTime(), pEntityDisplaySession) };
            return MessageFormat.format("<span style=\"white-space:nowrap\">{0} - </span><span style=\"white-space:nowrap\">{1}</span>", (Object[])dateTimes);
        }

        @Override
        public String getDateTimeAdditionalInfo(LUIResources pLUIResources, ReportRow pAttributedRow, HttpSession pEntityDisplaySession) {
            return "";
        }

        @Override
        public String getIconName() {
            return "report.folder";
        }

        @Override
        public Vector<ZClickAction> getClickActions(final User pCurrentUser) {
            if(pCurrentUser.isAdmin()) {
                return null;
            }

            Vector<ZClickAction> actions = new Vector<>();
            actions.add(new ZClickAction("jobStatisticsReportPane.drillDownFromFolder('" + mFolderSeqNo + "', event)", "report.jobDetails", "explorer/reports/jobStatisticsReportPane.msg.viewJobsInFolder"));
            return actions;
        }

        @Override
        public int hashCode() {
            // Identity is the folder sequence number. Two folders with the same name are still
            // separate rows.
            return mFolderSeqNo.hashCode();
        }

        @Override
        public boolean equals(Object right) {
            if(!(right instanceof RowKeyJobFolder)) {
                return false;
            }
            return Util.areObjectsEqual(mFolderSeqNo, ((RowKeyJobFolder)right).mFolderSeqNo);
        }

        @Override
        public int compareTo(RowKeyBase right) {
            if(!(right instanceof RowKeyJobFolder)) {
                return -1;
            }
            return mFolderSeqNo.compareTo(((RowKeyJobFolder)right).mFolderSeqNo);
        }
    }

    /**
     * Row key for displaying job details aggregated by owner scope.
     */
    public static class RowKeyJobOwnerScope extends RowKeyBase {
        /** comparison attribute */
        private final String mCompareAttribute;

        public RowKeyJobOwnerScope(CacheScope pOwningScope) {
            super(pOwningScope);
            // An empty string stands in for a null owner, so hashCode and the natural order need
            // no null checks.
            mCompareAttribute = mOwningScope == null ? "" : mOwningScope.getCompareAttribute();
        }

        @Override
        public String getTitle(LUIResources pLUIResources, WeekFields pWeekFields, boolean pSortByOwner, PreferencesUser pPrefsUser) throws InternalServerException {
            String title;
            try {
                if(mOwningScope == null) {
                    title = pLUIResources.getString("explorer/reports/jobStatisticsReportPane.msg.noOwner");
                }
                else {
                    title = mOwningScope.getUserInfoTextForDisplay(pLUIResources);
                }
            }
            catch (ZXObjectStoreException | ZXRemoteException e) {
                throw new InternalServerException("Unable to get title", e);
            }
            return title;
        }

        @Override
        public String getDateTimeTitle(LUIResources pLUIResources, ReportRow pAttributedRow, HttpSession pEntityDisplaySession) {
            final String[] dateTimes = { DateUtil.getDateString(pAttributedRow.getEarliestJobSendTime(), pEntityDisplaySession), DateUtil.getDateString(pAttributedRow.getLatestJobSendTime(), pEntityDisplaySession) };
            return MessageFormat.format("<span style=\"white-space:nowrap\">{0} - </span><span style=\"white-space:nowrap\">{1}</span>", (Object[])dateTimes);
        }

        @Override
        public String getDateTimeAdditionalInfo(LUIResources pLUIResources, ReportRow pAttributedRow, HttpSession pEntityDisplaySession) {
            return "";
        }

        @Override
        public String getIconName() {
            // No icon for rows without an owner. Otherwise the icon depends on whether the scope
            // is a group or a user.
            return mOwningScope == null ? null : mOwningScope.isGroupScope() ? "report.ownerGroup" : "report.ownerUser";
        }

        @Override
        public Vector<ZClickAction> getClickActions(final User pCurrentUser) {
            // A row without an owner has no drill-down. Unlike job and folder rows, these actions
            // are also offered to admins.
            if(mOwningScope == null) {
                return null;
            }
            Vector<ZClickAction> actions = new Vector<>();
            {
                String onClickScript;
                String iconName;
                String titleResourceKey;
                if(!mOwningScope.isGroupScope()) {
                    // A user scope ID is passed unquoted, while a group scope ID below is passed
                    // as a quoted string.
                    onClickScript = "jobStatisticsReportPane.drillDownFromUser(" + mOwningScope.getScopeID() + ", '" + AggregationType.MONTH + "', event)";
                    iconName = "report.calendarMonth";
                    titleResourceKey = "explorer/reports/jobStatisticsReportPane.msg.viewJobsOfUserByMonth";
                }
                else {
                    onClickScript = "jobStatisticsReportPane.drillDownFromGroup('" + mOwningScope.getScopeID() + "', '" + AggregationType.MONTH + "', event)";
                    iconName = "report.calendarMonth";
                    titleResourceKey = "explorer/reports/jobStatisticsReportPane.msg.viewJobsOfGroupByMonth";
                }
                actions.add(new ZClickAction(onClickScript, iconName, titleResourceKey));
            }
            {
                String onClickScript;
                String iconName;
                String titleResourceKey;
                if(!mOwningScope.isGroupScope()) {
                    onClickScript = "jobStatisticsReportPane.drillDownFromUser(" + mOwningScope.getScopeID() + ", '" + AggregationType.WEEK + "', event)";
                    iconName = "report.calendarWeek";
                    titleResourceKey = "explorer/reports/jobStatisticsReportPane.msg.viewJobsOfUserByWeek";
                }
                else {
                    onClickScript = "jobStatisticsReportPane.drillDownFromGroup('" + mOwningScope.getScopeID() + "', '" + AggregationType.WEEK + "', event)";
                    iconName = "report.calendarWeek";
                    titleResourceKey = "explorer/reports/jobStatisticsReportPane.msg.viewJobsOfGroupByWeek";
                }
                actions.add(new ZClickAction(onClickScript, iconName, titleResourceKey));
            }
            {
                String onClickScript;
                String titleResourceKey;
                if(!mOwningScope.isGroupScope()) {
                    // Null aggregation here asks for the owner's jobs without time grouping.
                    onClickScript = "jobStatisticsReportPane.drillDownFromUser(" + mOwningScope.getScopeID() + ", null, event)";
                    titleResourceKey = "explorer/reports/jobStatisticsReportPane.msg.viewJobsOfUser";
                }
                else {
                    onClickScript = "jobStatisticsReportPane.drillDownFromGroup('" + mOwningScope.getScopeID() + "', null, event)";
                    titleResourceKey = "explorer/reports/jobStatisticsReportPane.msg.viewJobsOfGroup";
                }
                actions.add(new ZClickAction(onClickScript, "report.jobDetails", titleResourceKey));
            }
            return actions;
        }

        @Override
        public int hashCode() {
            // Hashing uses the compare attribute, while equals uses the scopes. Equal scopes must
            // therefore have equal compare attributes.
            return mCompareAttribute.hashCode();
        }

        @Override
        public boolean equals(Object right) {
            if(!(right instanceof RowKeyJobOwnerScope)) {
                return false;
            }
            return Util.areObjectsEqual(mOwningScope, ((RowKeyJobOwnerScope)right).mOwningScope);
        }

        @Override
        public int compareTo(RowKeyBase right) {
            if(!(right instanceof RowKeyJobOwnerScope)) {
                return -1;
            }
            return mCompareAttribute.compareTo(((RowKeyJobOwnerScope)right).mCompareAttribute);
        }
    }

    public static class RowKeyHostedObject extends RowKeyBase {
        /** Sequence number of container's hosted object. -1 if hosted object is requested for classic list */
        public final int mContainerSeqNo;
        /** Sequence number of list. -1 if hosted object does not have any lists or is requested for classic list */
        public final int mListSeqNo;
        /** Container's hosted object name. null if container is deleted */
        public final String mContainerName;
        /** List name. null if list is deleted */
        public final String mListName;
        /** Classic list name. null if list is requested for hosted object */
        public final String mClassicListservListName;
        private final boolean mSingleList;

        /**
         * Creates new row key for displaying details of list associated with a hosted object.
         *
         * @param pContainerSeqNo Sequence number of container's hosted object. Either -1 if hosted object does not exist or is classic list
         * @param pListSeqNo Sequence number of list for displaying. -1 if requested hosted object has no lists or is requested for classic list
         * @param pContainerName Display name of parent hosted object. null if hosted object is deleted
         * @param pListName Display name of list. null if list is deleted
         * @param pClassicListservListName Display name of classic list. null if requested list is associated with hosted object
         * @param pSingleList true if only one list exists in hosted object, false otherwise
         */
        public RowKeyHostedObject(CacheScope pOwningScope, long pContainerSeqNo, long pListSeqNo, String pContainerName, String pListName, String pClassicListservListName, boolean pSingleList) {
            super(pOwningScope);
            // Sequence numbers are narrowed from long to int, and negative values keep their
            // meaning of "no container" or "no list".
            mContainerSeqNo = (int) pContainerSeqNo;
            mListSeqNo = (int) pListSeqNo;
            mContainerName = pContainerName;
            mListName = pListName;
            mClassicListservListName = pClassicListservListName;
            mSingleList = pSingleList;
        }

        @Override
        public String getTitle(LUIResources pLUIResources, WeekFields pWeekFields, boolean pSortByOwner, PreferencesUser pPrefsUser) throws InternalServerException {
            String title;
            try {
                String owner = "";
                if(pSortByOwner) {
                    if(mOwningScope == null) {
                        owner = pLUIResources.getString("explorer/reports/jobStatisticsReportPane.msg.noOwner") + " / ";
                    }
                    else {
                        owner = mOwningScope.getUserInfoTextForDisplay(pLUIResources) + " / ";
                    }
                }
                // Title precedence: no container (classic list or not hosted), then container
                // without lists, deleted container, deleted list, single-list container (list name
                // alone), and otherwise "container / list".
                if(mContainerSeqNo < 0) {
                    if(mClassicListservListName != null) {
                        title = owner + mClassicListservListName + " " + pLUIResources.getString("explorer/reports/jobStatisticsReportPane.msg.classicList");
                    }
                    else {
                        title = owner + pLUIResources.getString("explorer/reports/jobStatisticsReportPane.msg.notHosted");
                    }
                }
                else if(mListSeqNo < 0) {
                    title = owner + (mContainerName == null ? Util.format(pLUIResources, "explorer/reports/jobStatisticsReportPane.msg.containerDeleted", new Object[]{ mContainerSeqNo }) : mContainerName);
                }
                else if(mContainerName == null) {
                    title = owner + Util.format(pLUIResources, "explorer/reports/jobStatisticsReportPane.msg.containerDeleted", new Object[]{ mContainerSeqNo });
                }
                else if(mListName == null) {
                    title = owner + Util.format(pLUIResources, "explorer/reports/jobStatisticsReportPane.msg.containerWithDeletedList", new Object[]{ mContainerName, mListSeqNo });
                }
                else if(mSingleList) {
                    title = owner + mListName;
                }
                else {
                    title = owner + mContainerName + " / " + mListName;
                }
            }
            catch (ZXObjectStoreException | ZXRemoteException e) {
                throw new InternalServerException("Unable to get title", e);
            }
            return title;
        }

        @Override
        public String getDateTimeTitle(LUIResources pLUIResources, ReportRow pAttributedRow, HttpSession pEntityDisplaySession) {
            final String[] dateTimes = { DateUtil.getDateString(pAttributedRow.getEarliestJobSendTime(), pEntityDisplaySession), DateUtil.getDateString(pAttributedRow.getLatestJobSendTime(), pEntityDisplaySession) };
            return MessageFormat.format("<span style=\"white-space:nowrap\">{0} - </span><span style=\"white-space:nowrap\">{1}</span>", (Object[])dateTimes);
        }

        @Override
        public String getDateTimeAdditionalInfo(LUIResources pLUIResources, ReportRow pAttributedRow, HttpSession pEntityDisplaySession) {
            return "";
        }

        @Override
        public String getIconName() {
            // Rows that are neither hosted nor classic lists get no icon.
            if(mContainerSeqNo < 0 && mClassicListservListName == null) return null;
            return "report.subscriberList";
        }

        @Override
        public Vector<ZClickAction> getClickActions(final User pCurrentUser) {
            if(pCurrentUser.isAdmin()) {
                return null;
            }

            final String onClickScript;
            // A classic list is drilled down by its name, encoded for the quoted JavaScript
            // string. Hosted lists use the two sequence numbers.
            if(mClassicListservListName != null) {
                onClickScript = "return jobStatisticsReportPane.drillDownFromClassicList('" + Util.encodeStringForJavaScript(mClassicListservListName) + "', event)";
            }
            else {
                onClickScript = "return jobStatisticsReportPane.drillDownFromList(" + mContainerSeqNo + "," + mListSeqNo + ", event)";
            }
            Vector<ZClickAction> actions = new Vector<>();
            actions.add(new ZClickAction(onClickScript, "report.jobDetails", "explorer/reports/jobStatisticsReportPane.msg.viewJobsSentToList"));
            return actions;
        }

        @Override
        public int hashCode() {
            // Container and list names are left out of the hash, matching equals(), which also
            // compares only owner, sequence numbers and classic list name.
            return (mOwningScope == null ? 0 : 7 * mOwningScope.getCompareAttribute().hashCode()) + 5 * mContainerSeqNo + 3 * mListSeqNo + (mClassicListservListName == null ? 0 : mClassicListservListName.hashCode());
        }

        @Override
        public boolean equals(Object right) {
            if(!(right instanceof RowKeyHostedObject)) {
                return false;
            }
            return Util.areObjectsEqual(mOwningScope, ((RowKeyHostedObject)right).mOwningScope) && mContainerSeqNo == ((RowKeyHostedObject)right).mContainerSeqNo && mListSeqNo == ((RowKeyHostedObject)right).mListSeqNo &&
                    Objects.equals(mClassicListservListName, ((RowKeyHostedObject)right).mClassicListservListName);
        }

        @Override
        public int compareTo(RowKeyBase right) {
            if(!(right instanceof RowKeyHostedObject)) {
                return -1;
            }
            // Owner order here is always requested and always treated as descending. Owners
            // therefore sort in reverse case-insensitive order of their compare attribute, and a
            // null left owner yields -1 and goes first. The remaining keys are compared in
            // ascending numeric order.
            Integer compareResult = compareOwnerScopes(true, false, mOwningScope, ((RowKeyHostedObject)right).mOwningScope);
            if(compareResult != null) {
                return compareResult;
            }
            compareResult = Integer.compare(mContainerSeqNo, ((RowKeyHostedObject)right).mContainerSeqNo);
            if(compareResult != 0) {
                return compareResult;
            }
            compareResult = Integer.compare(mListSeqNo, ((RowKeyHostedObject)right).mListSeqNo);
            if(compareResult != 0) {
                return compareResult;
            }
            // Classic list name is the last tie-break, matching the fields that equals() and
            // hashCode() use.
            return Util.compare(mClassicListservListName, ((RowKeyHostedObject)right).mClassicListservListName);
        }
    }

    /**
     * Row key for displaying aggregated summaries (can combined by hour of day).
     */
    public static class RowKeyHourOfDay extends RowKeyBase {
        /** hour of day */
        public final int mHourOfDay;

        public RowKeyHourOfDay(int pHourOfDay) {
            // Hour, day and period keys never carry an owner, so owner sorting has no effect on
            // them.
            super(null);
            mHourOfDay = pHourOfDay;
        }

        @Override
        public String getTitle(LUIResources pLUIResources, WeekFields pWeekFields, boolean pSortByOwner, PreferencesUser pPrefsUser) throws InternalServerException {
            return SVGReportResultPeriod.HourOfDayLabel.getHourLabel(pLUIResources, pPrefsUser, mHourOfDay);
        }

        @Override
        public String getDateTimeTitle(LUIResources pLUIResources, ReportRow pAttributedRow, HttpSession pEntityDisplaySession) {
            final String[] dateTimes = { DateUtil.getDateString(pAttributedRow.getEarliestJobSendTime(), pEntityDisplaySession), DateUtil.getDateString(pAttributedRow.getLatestJobSendTime(), pEntityDisplaySession) };
            return MessageFormat.format("<span style=\"white-space:nowrap\">{0} - </span><span style=\"white-space:nowrap\">{1}</span>", (Object[])dateTimes);
        }

        @Override
        public String getDateTimeAdditionalInfo(LUIResources pLUIResources, ReportRow pAttributedRow, HttpSession pEntityDisplaySession) {
            return "";
        }

        @Override
        public String getIconName() {
            return null;
        }

        @Override
        public Vector<ZClickAction> getClickActions(final User pCurrentUser) {
            return null;
        }

        @Override
        public int hashCode() {
            return mHourOfDay;
        }

        @Override
        public boolean equals(Object right) {
            if(!(right instanceof RowKeyHourOfDay)) {
                return false;
            }
            return mHourOfDay == ((RowKeyHourOfDay)right).mHourOfDay;
        }

        @Override
        public int compareTo(RowKeyBase right) {
            if(!(right instanceof RowKeyHourOfDay)) {
                return -1;
            }
            return Integer.compare(mHourOfDay, ((RowKeyHourOfDay)right).mHourOfDay);
        }
    }

    /**
     * Row key for displaying aggregated summaries (can combined by day of week).
     */
    public static class RowKeyDayOfWeek extends RowKeyBase {
        /** Day of week. */
        public final DayOfWeek mDayOfWeek;

        /** Normalized day ordinal */
        public final int mNormalizedDayOrdinal;

        public RowKeyDayOfWeek(DayOfWeek pDayOfWeek, boolean pNormalizedDayNumber) {
            super(null);
            mDayOfWeek = pDayOfWeek;
            // With the flag set, ordinals follow ISO values, Monday 1 to Sunday 7, so Sunday sorts
            // last. Without it Sunday becomes 0 and sorts first, while the other days keep 1 to 6.
            if(pNormalizedDayNumber) {
                mNormalizedDayOrdinal = mDayOfWeek.getValue();
            }
            else if(mDayOfWeek == DayOfWeek.SUNDAY) {
                mNormalizedDayOrdinal = 0;
            }
            else {
                mNormalizedDayOrdinal = mDayOfWeek.getValue();
            }
        }

        @Override
        public String getTitle(LUIResources pLUIResources, WeekFields pWeekFields, boolean pSortByOwner, PreferencesUser pPrefsUser) throws InternalServerException {
            return SVGReportResultPeriod.DayOfWeekLabel.getDayLabel(pLUIResources, mDayOfWeek, false);
        }

        @Override
        public String getDateTimeTitle(LUIResources pLUIResources, ReportRow pAttributedRow, HttpSession pEntityDisplaySession) {
            final String[] dateTimes = { DateUtil.getDateString(pAttributedRow.getEarliestJobSendTime(), pEntityDisplaySession), DateUtil.getDateString(pAttributedRow.getLatestJobSendTime(), pEntityDisplaySession) };
            return MessageFormat.format("<span style=\"white-space:nowrap\">{0} - </span><span style=\"white-space:nowrap\">{1}</span>", (Object[])dateTimes);
        }

        @Override
        public String getDateTimeAdditionalInfo(LUIResources pLUIResources, ReportRow pAttributedRow, HttpSession pEntityDisplaySession) {
            return "";
        }

        @Override
        public String getIconName() {
            return null;
        }

        @Override
        public Vector<ZClickAction> getClickActions(final User pCurrentUser) {
            return null;
        }

        @Override
        public int hashCode() {
            // Hash and equality use only the day itself, so two keys for the same day with
            // different ordinal modes are equal but may compare differently.
            return mDayOfWeek.getValue();
        }

        @Override
        public boolean equals(Object right) {
            if(!(right instanceof RowKeyDayOfWeek)) {
                return false;
            }
            return mDayOfWeek == ((RowKeyDayOfWeek)right).mDayOfWeek;
        }

        @Override
        public int compareTo(RowKeyBase right) {
            if(!(right instanceof RowKeyDayOfWeek)) {
                return -1;
            }
            return Integer.compare(mNormalizedDayOrdinal, ((RowKeyDayOfWeek)right).mNormalizedDayOrdinal);
        }
    }

    /**
     * Row key for displaying aggregated summaries (can combined by day and hour of week).
     */
    public static class RowKeyHourOfWeek extends RowKeyBase {
        /** Day of week. */
        public final DayOfWeek mDayOfWeek;

        /** Normalized day ordinal */
        public final int mNormalizedDayOrdinal;

        /** hour of day */
        public final int mHourOfDay;

        public RowKeyHourOfWeek(DayOfWeek pDayOfWeek, boolean pNormalizedDayNumber, int pHourOfDay) {
            super(null);
            mDayOfWeek = pDayOfWeek;
            if(pNormalizedDayNumber) {
                // Same ordinal rule as RowKeyDayOfWeek: ISO 1 to 7 with the flag set, or Sunday as
                // 0 without it.
                mNormalizedDayOrdinal = mDayOfWeek.getValue();
            }
            else if(mDayOfWeek == DayOfWeek.SUNDAY) {
                mNormalizedDayOrdinal = 0;
            }
            else {
                mNormalizedDayOrdinal = mDayOfWeek.getValue();
            }

            mHourOfDay = pHourOfDay;
        }

        @Override
        public String getTitle(LUIResources pLUIResources, WeekFields pWeekFields, boolean pSortByOwner, PreferencesUser pPrefsUser) throws InternalServerException {
            final String title =
                    SVGReportResultPeriod.DayOfWeekLabel.getDayLabel(pLUIResources, mDayOfWeek, false) +
                            ", " +
                            SVGReportResultPeriod.HourOfDayLabel.getHourLabel(pLUIResources, pPrefsUser, mHourOfDay);
            return title;
        }

        @Override
        public String getDateTimeTitle(LUIResources pLUIResources, ReportRow pAttributedRow, HttpSession pEntityDisplaySession) {
            final String[] dateTimes = { DateUtil.getDateString(pAttributedRow.getEarliestJobSendTime(), pEntityDisplaySession), DateUtil.getDateString(pAttributedRow.getLatestJobSendTime(), pEntityDisplaySession) };
            return MessageFormat.format("<span style=\"white-space:nowrap\">{0} - </span><span style=\"white-space:nowrap\">{1}</span>", (Object[])dateTimes);
        }

        @Override
        public String getDateTimeAdditionalInfo(LUIResources pLUIResources, ReportRow pAttributedRow, HttpSession pEntityDisplaySession) {
            return "";
        }
        @Override
        public String getIconName() {
            return null;
        }

        @Override
        public Vector<ZClickAction> getClickActions(final User pCurrentUser) {
            return null;
        }

        @Override
        public int hashCode() {
            // Collisions are possible, for example Monday hour 3 and Tuesday hour 0 both give 6.
            // equals() still tells such keys apart.
            return (3 * mDayOfWeek.getValue()) + mHourOfDay;
        }

        @Override
        public boolean equals(Object right) {
            if(!(right instanceof RowKeyHourOfWeek)) {
                return false;
            }
            return mDayOfWeek == ((RowKeyHourOfWeek)right).mDayOfWeek && mHourOfDay == ((RowKeyHourOfWeek)right).mHourOfDay;
        }

        @Override
        public int compareTo(RowKeyBase right) {
            if(!(right instanceof RowKeyHourOfWeek)) {
                return -1;
            }
            int compareResult = Integer.compare(mNormalizedDayOrdinal, ((RowKeyHourOfWeek)right).mNormalizedDayOrdinal);
            if(compareResult != 0) {
                return compareResult;
            }
            return Integer.compare(mHourOfDay, ((RowKeyHourOfWeek)right).mHourOfDay);
        }
    }

    /**
     * Row key for displaying ordinary aggregated reports (aggregated by year, month, week or day).
     */
    public static class RowKeyPeriod extends RowKeyBase {
        /** Index of interval in report. */
        public final int mIntervalIndex;

        /** Time zone adjusted interval start */
        public final ZonedDateTime mLeftBorder;

        /** Time zone adjusted interval end */
        public final ZonedDateTime mRightBorder;

        /** Aggregation type of the interval */
        public final AggregationType mAggregationType;

        /**
         * Create new row key with specified interval index.
         * @param pIntervalIndex Index of interval in report.
         */
        public RowKeyPeriod(int pIntervalIndex, ZonedDateTime pLeftBorder, ZonedDateTime pRightBorder, AggregationType pAggregationType) {
            super(null);
            mIntervalIndex = pIntervalIndex;
            mLeftBorder = pLeftBorder;
            mRightBorder = pRightBorder;
            mAggregationType = pAggregationType;
        }

        @Override
        public String getOwnerText(LUIResources pLUIResources) {
            // Period rows have no owner. The base implementation would return "" for a null scope,
            // but this override throws instead.
            throw new UnsupportedOperationException();
        }

        @Override
        public String getTitle(LUIResources pLUIResources, WeekFields pWeekFields, boolean pSortByOwner, PreferencesUser pPrefsUser) {
            String description;
            if(mAggregationType == AggregationType.DAY) {
                // Day, month and year labels are all taken from the right border of the interval.
                description = DateUtil.getDateStringDayOnly(mRightBorder, pPrefsUser, pLUIResources);
            }
            else if(mAggregationType==AggregationType.WEEK){
                // Week number and year both come from the right border and the caller's
                // WeekFields. The week-based year is used so that a week crossing New Year is
                // labelled with the year that week belongs to, not the calendar year of the
                // border.
                int week = mRightBorder.get(pWeekFields.weekOfWeekBasedYear());
                int year = mRightBorder.get(pWeekFields.weekBasedYear());

                description = Util.format(pLUIResources, "reports.msg.weekNumber", new Object[]{ week }) + ", " + year;
            }else{
                if(mAggregationType==AggregationType.MONTH){
                    description = DateUtil.getDateStringMonthOnly(mRightBorder, pLUIResources, true,true);
                }else{
                    description = String.valueOf(mRightBorder.getYear());
                }

            }
            return description;
        }

        @Override
        public String getDateTimeTitle(LUIResources pLUIResources, ReportRow pAttributedRow, HttpSession pEntityDisplaySession) {
            if(mAggregationType == AggregationType.DAY) {
                final String[] dateTimes = { DateUtil.getDateString(pAttributedRow.getEarliestJobSendTime(), pEntityDisplaySession) };
                // A day interval shows a single date, with the time range added by
                // getDateTimeAdditionalInfo.
                return MessageFormat.format("<span style=\"white-space:nowrap\">{0}</span>", (Object[])dateTimes);
            }
            else {
                final String[] dateTimes = { DateUtil.getDateString(pAttributedRow.getEarliestJobSendTime(), pEntityDisplaySession), DateUtil.getDateString(pAttributedRow.getLatestJobSendTime(), pEntityDisplaySession) };
                return MessageFormat.format("<span style=\"white-space:nowrap\">{0} - </span><span style=\"white-space:nowrap\">{1}</span>", (Object[])dateTimes);
            }
        }

        @Override
        public String getDateTimeAdditionalInfo(LUIResources pLUIResources, ReportRow pAttributedRow, HttpSession pEntityDisplaySession) {
            if(mAggregationType == AggregationType.DAY) {
                final String[] dateTimes = { DateUtil.getTimeString(pAttributedRow.getEarliestJobSendTime(), pEntityDisplaySession), DateUtil.getTimeString(pAttributedRow.getLatestJobSendTime(), pEntityDisplaySession) };
                return MessageFormat.format("<span style=\"white-space:nowrap\">{0} - </span><span style=\"white-space:nowrap\">{1}</span>", (Object[])dateTimes);
            }
            else return "";
        }

        @Override
        public String getIconName() {
            if(mAggregationType == AggregationType.DAY) return "report.calendarDay";
            else if(mAggregationType == AggregationType.WEEK) return "report.calendarWeek";
            else if(mAggregationType == AggregationType.MONTH) return "report.calendarMonth";
            return "report.calendarYear";
        }

        @Override
        public Vector<ZClickAction> getClickActions(final User pCurrentUser) {
            Vector<ZClickAction> actions = new Vector<>();
            String onClickScript;
            String iconName;
            String titleResourceKey;

            // Drill-down offers every finer level. YEAR gets months, weeks, days and jobs, MONTH
            // gets weeks, days and jobs, WEEK gets days and jobs, and DAY gets jobs only.
            if(mAggregationType == AggregationType.YEAR) {
                onClickScript = "return jobStatisticsReportPane.drillDownFromInterval(" + mIntervalIndex + ", '" + AggregationType.MONTH + "', event)";
                iconName = "report.calendarMonth";
                titleResourceKey = "explorer/reports/jobStatisticsReportPane.msg.viewMonthsOf";
                actions.add(new ZClickAction(onClickScript, iconName, titleResourceKey));
            }

            if(mAggregationType == AggregationType.YEAR || mAggregationType == AggregationType.MONTH) {
                onClickScript = "return jobStatisticsReportPane.drillDownFromInterval(" + mIntervalIndex + ", '" + AggregationType.WEEK + "', event)";
                iconName = "report.calendarWeek";
                titleResourceKey = "explorer/reports/jobStatisticsReportPane.msg.viewWeeksOf";
                actions.add(new ZClickAction(onClickScript, iconName, titleResourceKey));

                onClickScript = "return jobStatisticsReportPane.drillDownFromInterval(" + mIntervalIndex + ", '" + AggregationType.DAY + "', event)";
                iconName = "report.calendarDay";
                titleResourceKey = "explorer/reports/jobStatisticsReportPane.msg.viewDaysOf";
                actions.add(new ZClickAction(onClickScript, iconName, titleResourceKey));

                onClickScript = "return jobStatisticsReportPane.drillDownFromInterval(" + mIntervalIndex + ", '" + AggregationType.JOB_DETAILS + "', event)";
                iconName = "report.jobDetails";
                titleResourceKey = "explorer/reports/jobStatisticsReportPane.msg.viewJobListOf";
                actions.add(new ZClickAction(onClickScript, iconName, titleResourceKey));
            }

            if(mAggregationType == AggregationType.WEEK) {
                onClickScript = "return jobStatisticsReportPane.drillDownFromInterval(" + mIntervalIndex + ", '" + AggregationType.DAY + "', event)";
                iconName = "report.calendarDay";
                titleResourceKey = "explorer/reports/jobStatisticsReportPane.msg.viewDaysOf";
                actions.add(new ZClickAction(onClickScript, iconName, titleResourceKey));

                onClickScript = "return jobStatisticsReportPane.drillDownFromInterval(" + mIntervalIndex + ", '" + AggregationType.JOB_DETAILS + "', event)";
                iconName = "report.jobDetails";
                titleResourceKey = "explorer/reports/jobStatisticsReportPane.msg.viewJobListOf";
                actions.add(new ZClickAction(onClickScript, iconName, titleResourceKey));
            }
            else if(mAggregationType == AggregationType.DAY) {
                onClickScript = "return jobStatisticsReportPane.drillDownFromInterval(" + mIntervalIndex + ", '" + AggregationType.JOB_DETAILS + "', event)";
                iconName = "report.jobDetails";
                titleResourceKey = "explorer/reports/jobStatisticsReportPane.msg.viewJobListOf";
                actions.add(new ZClickAction(onClickScript, iconName, titleResourceKey));
            }
            // Null instead of an empty vector, matching the other keys' convention that null means
            // no click actions.
            return actions.isEmpty() ? null : actions;
        }

        public int hashCode() {
            return mIntervalIndex;
        }

        public boolean equals(Object right) {
            if(!(right instanceof RowKeyPeriod)) {
                return false;
            }
            return mIntervalIndex == ((RowKeyPeriod)right).mIntervalIndex;
        }

        /**
         * Compares this row against another by interval index.
         */
        public int compareTo(RowKeyBase pRightKey) {
            // Unlike the other keys, this cast has no type check, so comparing with a key of
            // another class throws ClassCastException instead of returning -1.
            RowKeyPeriod leftRightRowKey = (RowKeyPeriod)pRightKey;
            return Integer.compare(mIntervalIndex, leftRightRowKey.mIntervalIndex);
        }
    }

    /**
     * Interface, which all implementation of ZStatisticsForJob therein must implement for providing the
     * reporting framework a generic access to this object
     */
    public interface ReportDetailEntry
    {
        /** Owning scope reference */
        int getOwnerRef();

        /** Get row key for report row for this job entry */
        RowKeyJobDetail createJobDetailRowKey(CacheScope pOwningScope);

        /** Get row key for report row for this folder entry */
        RowKeyJobFolder createJobFolderRowKey(CacheScope pOwningScope, LUIResources pLUIResources) throws InternalServerException;

        /** Get row key for report row for this list entry */
        RowKeyHostedObject createHostedObjectRowKey(final CacheScope pOwningScope) throws InternalServerException;

        /** Get row key for report row for the job owner */
        RowKeyJobOwnerScope createOwnerScopeRowKey(final CacheScope pOwningScope);

        /** Get row key for report row for a time interval */
        RowKeyPeriod createPeriodRowKey(long pFromInclusive, long pToExclusive, int mIntervalIndex, TimeZone mTargetTimeZone, ReportResultPeriod.AggregationType mAggregationType);
    }

    /**
     * Report row for summaries of value containers.
     */
    public static class ReportRow {
        /** attributed number of jobs */
        private int mJobCount;
        /** attributed number of recipients */
        private int mRecipientsCount;
        /** get date and time of first report entry which is part of this box */
        private long mEarliestJobSendTime = -1;
        /** get date and time of last report entry which is part of this box */
        private long mLatestJobSendTime = -1;
        /** Values in row. Keys are report result columns. */
        private final EnumMap<ReportColumn, ValueCollector> mRowValues = new EnumMap<>(ReportColumn.class);

        /**
         * Adds rate to specified column within this row. If column with specified key does not exist
         * in row yet, new column is created.
         * @param pValueColumn Column for adding rate to.
         * @param pRate Rate to add to column.
         */
        public void addRate(ReportColumn pValueColumn, double pRate, SubscribersListMetricType pListMetricType) {
            // The collector is created on first use. The metric type is overwritten on every call,
            // so the last rate added decides what getSubscribersListMetricType reports.
            ValueCollector valueCollector = mRowValues.computeIfAbsent(pValueColumn, aReportSystemColumn -> new ValueCollector());
            valueCollector.addRate(pRate);
            // The metric type is stored per column, not per value.
            valueCollector.mSubscribersListMetricType = pListMetricType;
        }

        /**
         * Returns total value of column within this row.
         * @param pValueColumn Column to get value of.
         * @return Value of column within this row.
         */
        public Double getColumnTotalRate(ReportColumn pValueColumn) {
            ValueCollector valueCollector = mRowValues.get(pValueColumn);
            return valueCollector == null ? null : valueCollector.getTotalRate();
        }

        /** Get the List Metric type used by the specified column */
        public SubscribersListMetricType getSubscribersListMetricType(ReportColumn pValueColumn) {
            ValueCollector valueCollector = mRowValues.get(pValueColumn);
            return valueCollector == null ? null : valueCollector.mSubscribersListMetricType;
        }

        /**
         * Returns average value of column within this row.
         * @param pValueColumn Column to get value of.
         * @return Value of column within this row.
         */
        public Double getColumnAverageRate(ReportColumn pValueColumn) {
            // Returns null when the column never received a value. If the column got only raw
            // values, its rate count is 0, and the double division 0.0/0 yields NaN.
            ValueCollector rowDetails = mRowValues.get(pValueColumn);
            return rowDetails == null ? null : rowDetails.getAverageRate();
        }

        /**
         * Returns count of values for specified column.
         * @param pValueColumn Column to get count of values for.
         * @return Count of values for specified column.
         */
        public Integer getColumnRateValuesCount(ReportColumn pValueColumn) {
            ValueCollector rowDetails = mRowValues.get(pValueColumn);
            return rowDetails == null ? null : rowDetails.getRatesCount();
        }

        /**
         * Adds raw value to specified column within this row. If column with specified key does not exist
         * in row yet, new column is created.
         * @param pValueColumn Column for adding rate to.
         * @param pRawValue Raw value to add to column.
         */
        public void addRawValue(ReportColumn pValueColumn, double pRawValue) {
            // Raw values share the column's collector with rates but keep separate totals.
            ValueCollector valueCollector = mRowValues.computeIfAbsent(pValueColumn, p -> new ValueCollector());
            valueCollector.addRawValue(pRawValue);
        }

        /**
         * Returns total raw value of column within this row.
         * @param pValueColumn Column to get value of.
         * @return Value of column within this row.
         */
        public Double getColumnTotalRawValue(ReportColumn pValueColumn) {
            ValueCollector rowDetails = mRowValues.get(pValueColumn);
            return rowDetails == null ? null : rowDetails.getTotalRawValue();
        }

        /**
         * Returns average raw value of column within this row.
         * @param pValueColumn Column to get value of.
         * @return Value of column within this row.
         */
        public Double getColumnAverageRawValue(ReportColumn pValueColumn) {
            ValueCollector rowDetails = mRowValues.get(pValueColumn);
            return rowDetails == null ? null : rowDetails.getAverageRawValue();
        }

        /**
         * Returns count of raw values for specified column.
         * @param pValueColumn Column to get count of values for.
         * @return Count of values for specified column.
         */
        public Integer getColumnRawValuesCount(ReportColumn pValueColumn) {
            ValueCollector rowDetails = mRowValues.get(pValueColumn);
            return rowDetails == null ? null : rowDetails.getRawValuesCount();
        }

        /** Get the attributed number of jobs */
        public int getJobCount() {
            return mJobCount;
        }

        /** Get the attributed number of recipients */
        public int getRecipientsCount() {
            return mRecipientsCount;
        }

        /**
         * -1 marks "no job registered yet". The first job sets both bounds directly, and later
         * jobs widen them with min and max. Example: send times 500, 200 and 900 give earliest 200
         * and latest 900.
         */
        public void registerJob(ZStatisticsForJob pJob) {
            mJobCount++;
            mRecipientsCount += pJob.mRecipientsCount;
            if(mEarliestJobSendTime == -1)  mEarliestJobSendTime = pJob.mSendTime;
            else mEarliestJobSendTime = Math.min(mEarliestJobSendTime, pJob.mSendTime);
            if(mLatestJobSendTime == -1) mLatestJobSendTime = pJob.mSendTime;
            else mLatestJobSendTime = Math.max(mLatestJobSendTime, pJob.mSendTime);
        }

        /** get date and time of first report entry which is part of this box */
        public long getEarliestJobSendTime()
        {
            // Returns -1 when no job has been registered, and the date formatting callers receive
            // that value unchanged.
            return mEarliestJobSendTime;
        }

        /** get date and time of last report entry which is part of this box */
        public long getLatestJobSendTime()
        {
            return mLatestJobSendTime;
        }
    }

    /**
     * Report row details provider class.
     */
    public static class ValueCollector {
        private int mRatesCount;
        private double mTotalRate;

        private int mRawValuesCount;
        private double mTotalRawValue;

        private SubscribersListMetricType mSubscribersListMetricType;

        /**
         * Created only by ReportRow when a column first receives a value.
         */
        ValueCollector() {}

        /**
         * Rates and raw values are kept apart, so one column can hold both, each with its own
         * count and total.
         */
        void addRate(double pRate) {
            mRatesCount++;
            mTotalRate += pRate;
        }

        public double getAverageRate() {
            // Double division, so a zero count gives NaN, not an ArithmeticException.
            return mTotalRate / mRatesCount;
        }

        public double getTotalRate() {
            return mTotalRate;
        }

        public int getRatesCount() {
            return mRatesCount;
        }

        void addRawValue(double pRawValue) {
            mRawValuesCount++;
            mTotalRawValue += pRawValue;
        }

        public double getAverageRawValue() {
            // Same rule as getAverageRate: no raw values means 0.0/0 = NaN.
            return mTotalRawValue / mRawValuesCount;
        }

        public double getTotalRawValue() {
            return mTotalRawValue;
        }

        public int getRawValuesCount() {
            return mRawValuesCount;
        }
    }
}
