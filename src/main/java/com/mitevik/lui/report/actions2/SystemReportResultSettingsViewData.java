/*
 * Holds the form state for a system report's period settings and moves values between
 * string-valued form fields and the inherited period settings model. The constructor builds
 * localized select options for presets and interval units. readFromRegistry loads stored settings
 * and mirrors them into the form fields, and storeInRegistry persists only the model.
 * validateInput has to run after the form setters and before storing. It either copies a chosen
 * system preset into the model or parses and checks a custom from/to range, then parses the
 * past-intervals text, appending localized messages and failing field names to the caller's
 * collectors.
 */
package com.mitevik.lui.report.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ActionBase;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.model.it019.ZCacheScopeFilterSettings;
import com.mitevik.lui.model.it019.ZJobFolderFilterSettings;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.SystemReportResultSettings;
import com.mitevik.lui.report.model.ZWarehouseObjectFilter;
import com.mitevik.lui.report.model.it012.ReportPeriodType;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;
import com.mitevik.lui.report.model.it012.ReportResultPeriodSettings;
import com.mitevik.lui.report.model.it012.ReportResultPeriodSettings.PresetType;

import java.text.ParseException;
import java.time.ZonedDateTime;
import java.util.EnumSet;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public abstract class SystemReportResultSettingsViewData<T extends SystemReportResultSettings> extends ReportResultPeriodSettingsViewDataBase<T> {
    /**
     * Raw text of the past-intervals field, kept as a string so that empty or non-numeric input
     * survives until validateInput reports it instead of failing in a setter.
     */
    private String mPastIntervals_String;

    protected Vector<HTMLSelectOption> mAvailableIntervalSizes;

    /**
     * Stack of earlier period snapshots, set and read only through the accessors below; being a
     * Stack, the most recently pushed snapshot comes off first.
     */
    private Stack<ZPreviousReportPeriod> mPreviousPeriods;

    protected SystemReportResultSettingsViewData(final ResourceBundle bundle, final T model, final HttpSession session) {
        super(bundle, model, session);

        // One option per PresetType constant, in declaration order, with the enum name as value
        // and the system preset's localized title as label. The enum name as value is what lets
        // setReportPeriodPresetType_String map a submitted choice back to a constant.
        mAvailablePeriodPresets = new Vector<>();
        for (final ReportResultPeriodSettings.PresetType pt : ReportResultPeriodSettings.PresetType.values()) {
            mAvailablePeriodPresets.add(new HTMLSelectOption(pt.toString(), ReportResultPeriodSettings.getSystemPreset(pt).getTitle(mBundle)));
        }

        // Five units from HOUR to YEAR in ascending size; values are enum names, so they
        // round-trip through IntervalSize.valueOf in setPastIntervalsSize_String.
        mAvailableIntervalUnits = new Vector<>();
        mAvailableIntervalUnits.add(new HTMLSelectOption(ReportResultPeriod.IntervalSize.HOUR.toString(), mBundle.getString("reports.msg.hours")));
        mAvailableIntervalUnits.add(new HTMLSelectOption(ReportResultPeriod.IntervalSize.DAY.toString(), mBundle.getString("reports.msg.days")));
        mAvailableIntervalUnits.add(new HTMLSelectOption(ReportResultPeriod.IntervalSize.WEEK.toString(), mBundle.getString("reports.msg.weeks")));
        mAvailableIntervalUnits.add(new HTMLSelectOption(ReportResultPeriod.IntervalSize.MONTH.toString(), mBundle.getString("reports.msg.months")));
        mAvailableIntervalUnits.add(new HTMLSelectOption(ReportResultPeriod.IntervalSize.YEAR.toString(), mBundle.getString("reports.msg.years")));
    }

    /**
     * Declared after the constructor but still assigned there; Java allows the final field to be
     * set anywhere in the constructor body.
     */
    private final Vector<HTMLSelectOption> mAvailableIntervalUnits;

    public Vector<HTMLSelectOption> getAvailablePeriodPresets() {
        return mAvailablePeriodPresets;
    }

    public Vector<HTMLSelectOption> getAvailableIntervalUnits() {
        return mAvailableIntervalUnits;
    }

    /**
     * Reads the model first so that every mirrored field below reflects the loaded values. The
     * past-intervals count becomes text, for example 7 becomes "7". The from/to epoch milliseconds
     * are copied only for a FIXED period type.
     */
    public void readFromRegistry(final HttpSession session) throws InternalServerException {
        mPeriodSettings.readFromRegistry(session);
        setPastIntervals_String(String.valueOf(mPeriodSettings.getPastIntervals()));
        if (mPeriodSettings.getReportPeriodType() == ReportPeriodType.FIXED) {
            setPeriodFrom(getResultPeriodFrom().toInstant().toEpochMilli());
            setPeriodTo(getResultPeriodTo().toInstant().toEpochMilli());
        }
        setUseCustomPeriod(mPeriodSettings.isFixedPeriod());
    }

    /**
     * Persists only the model, so text-only form values such as the past-intervals string reach
     * storage only if validateInput has already parsed them into the model.
     */
    public void storeInRegistry() throws InternalServerException, InvalidUsageException {
        mPeriodSettings.storeInRegistry();
    }

    /**
     * Exposes the pattern of the base class's date format so the page can show which date input
     * format is expected.
     */
    public String getDateInputPattern() {
        return mDateFormat.toPattern();
    }

    /**
     * Reports problems only through the two collectors and never throws for bad input. An empty
     * errorMessages is the "no error so far" test, so a builder passed in non-empty suppresses the
     * later checks and prevents the custom period from being applied.
     */
    public void validateInput(final StringBuilder errorMessages, final TreeSet<String> errorInputElements,
                              final Struts2ActionBase action, final HttpServletRequest request, final HttpSession session,
                              final int maxPeriodicIntervals) {
        // A custom period overrides any preset: with mUseCustomPeriod set, no preset is looked up
        // and none of its values are copied.
        final PresetType presetType = mUseCustomPeriod ? null : mPeriodSettings.getPresetType();
        final ReportResultPeriodSettings systemPeriodSettings = presetType == null ? null : ReportResultPeriodSettings.getSystemPreset(presetType);

        // Preset branch: the preset's past intervals, period type and interval size overwrite user
        // input. Because the model's preset is then non-null, the past-intervals text check at the
        // end is skipped.
        if (systemPeriodSettings != null) {
            mPeriodSettings.setPastIntervals(systemPeriodSettings.getPastIntervals());
            mPeriodSettings.setReportPeriodType(systemPeriodSettings.getReportPeriodType());
            mPeriodSettings.setPastIntervalsSize(systemPeriodSettings.getPastIntervalsSize());
        } else if (mUseCustomPeriod){
            // Fetched up front but written to only at the very end, after every check has passed.
            final ReportResultPeriod result = mPeriodSettings.getReportResultPeriod();
            ZonedDateTime from = null;
            ZonedDateTime to = null;
            // Each bound is parsed in its own try so that two bad dates produce two messages; a
            // bound that fails to parse stays null.
            try {
                from = CalendarUtil.createZonedDateTime(getMillisFromString(mPeriodFrom_String), mUserTimeZone);
            } catch (ParseException e) {
                errorMessages.append(action.getText("reports/reportResultPeriodSettings.err.invalidFromPeriod"));
                errorInputElements.add("periodFrom");
            }

            try {
                to = CalendarUtil.createZonedDateTime(getMillisFromString(mPeriodTo_String), mUserTimeZone);
            } catch (ParseException e) {
                errorMessages.append(action.getText("reports/reportResultPeriodSettings.err.invalidToPeriod"));
                errorInputElements.add("periodTo");
            }

            // The ordering check runs only when both bounds parsed. isBefore is strict, so equal
            // from and to values are also rejected.
            if (errorMessages.length() == 0 && from != null && to != null) {
                if (!from.isBefore(to)) {
                    errorMessages.append(action.getText("reports/reportResultPeriodSettings.err.fromMustBeBeforeTo"));
                    errorInputElements.add("periodFrom");
                    errorInputElements.add("periodTo");
                }
            }
            // validate that the period doesn't produce too many intervals
            if (errorMessages.length() == 0) {
                // An aggregation type that fixes an interval size allows only that size. Otherwise
                // HOUR, DAY, MONTH and YEAR are allowed, and WEEK is deliberately left out.
                final ReportResultPeriod.AggregationType at = mPeriodSettings.getAggregationType();
                final EnumSet<ReportResultPeriod.IntervalSize> acceptableIntervalSizes =
                        (at != null && at.mIntervalSize != null)
                            ? EnumSet.of(at.mIntervalSize)
                            : EnumSet.of(
                                ReportResultPeriod.IntervalSize.HOUR,
                                ReportResultPeriod.IntervalSize.DAY,
                                ReportResultPeriod.IntervalSize.MONTH,
                                ReportResultPeriod.IntervalSize.YEAR
                                    );
                // This preview period serves only the interval-count check; the calculated size is
                // discarded, and only a TooManyIntervalsException, which becomes a "too large"
                // error, matters here.
                final ReportResultPeriod previewPeriod = new ReportResultPeriod(from, to);
                final PreferencesUser preferencesUser = PreferencesUser.getFromSession(session);
                try {
                    previewPeriod.calculateSmallestPossibleIntervalSize(
                            preferencesUser,
                            LoginAction.getLocale(session),
                            acceptableIntervalSizes::contains,
                            maxPeriodicIntervals
                        );
                } catch (ReportResultPeriod.TooManyIntervalsException e) {
                    errorMessages.append(action.getText("reports/reportResultPeriodSettings.err.reportPeriodTooLarge"));
                    errorInputElements.add("periodFrom");
                    errorInputElements.add("periodTo");
                }
            }
            // Only a fully valid range is applied. The bounds go into the model's period, the type
            // becomes FIXED and the preset is cleared, so the final past-intervals check below is
            // skipped.
            if (errorMessages.length() == 0) {
                result.mZonedFrom = from;
                result.mZonedTo = to;
                mPeriodSettings.setReportPeriodType(ReportPeriodType.FIXED);
                mPeriodSettings.setPresetType(null);
            }
        }
        // Past intervals are parsed only for a non-preset IMMEDIATE_PAST period. For example, ""
        // gives a missing-value error, "0" or "-3" gives a must-be-positive error, "abc" gives a
        // not-a-number error, and "12" sets the count to 12.
        if (mPeriodSettings.getPresetType() == null && mPeriodSettings.getReportPeriodType() == ReportPeriodType.IMMEDIATE_PAST) {
            if (mPastIntervals_String.isEmpty()) {
                errorMessages.append(action.getText("handledJobs.err.missingValueForPastIntervals"));
                errorInputElements.add("pastIntervals");
            } else {
                try {
                    final int i = Integer.parseInt(mPastIntervals_String);
                    if (i > 0) {
                        mPeriodSettings.setPastIntervals(i);
                    } else {
                        errorMessages.append(action.getText("handledJobs.err.pastIntervalsMustBePositive"));
                        errorInputElements.add("pastIntervals");
                    }
                } catch (NumberFormatException e) {
                    errorMessages.append(action.getText("handledJobs.err.illegalNonNumberForPastIntervals"));
                    errorInputElements.add("pastIntervals");
                }
            }
        }
    }

    public String getPastIntervalsSize_String() {
        return mPeriodSettings.getPastIntervalsSize().toString();
    }

    /**
     * Unlike the preset setter there is no fallback here: Enum.valueOf throws
     * IllegalArgumentException for an unknown name.
     */
    public void setPastIntervalsSize_String(final String pastIntervalsSize_String) {
        mPeriodSettings.setPastIntervalsSize(ReportResultPeriod.IntervalSize.valueOf(pastIntervalsSize_String));
    }

    /**
     * Util.safeValueOf is passed ALL as the fallback for the submitted name. The change flag is
     * raised only when the resulting constant differs from the previous one, and this method never
     * clears it.
     */
    public void setReportPeriodPresetType_String(final String reportPeriodPresetType_String) {
        final PresetType oldPresetType = mPeriodSettings.getPresetType();
        mPeriodSettings.setPresetType(Util.safeValueOf(PresetType.class, reportPeriodPresetType_String, PresetType.ALL));
        if (oldPresetType != mPeriodSettings.getPresetType()) {
            mReportPeriodPresetChanged = true;
        }
    }

    /**
     * String.valueOf yields "null" when no preset is set, for example after validateInput has
     * applied a custom range.
     */
    public String getReportPeriodPresetType_String() {
        return String.valueOf(mPeriodSettings.getPresetType());
    }

    public String getPastIntervals_String() {
        return mPastIntervals_String;
    }

    public void setPastIntervals_String(String pastIntervals_String) {
        mPastIntervals_String = pastIntervals_String;
    }

    private long mChartFromTimestamp;
    private long mChartToTimestamp;

    public long getChartFromTimestamp() {
        return mChartFromTimestamp;
    }

    public void setChartFromTimestamp(long chartFromTimestamp) {
        mChartFromTimestamp = chartFromTimestamp;
    }

    public long getChartToTimestamp() {
        return mChartToTimestamp;
    }

    public void setChartToTimestamp(long chartToTimestamp) {
        mChartToTimestamp = chartToTimestamp;
    }

    public Vector<HTMLSelectOption> getAvailableIntervalSizes() {
        return mAvailableIntervalSizes;
    }

    public Stack<ZPreviousReportPeriod> getPreviousPeriods() {
        return mPreviousPeriods;
    }

    public void setPreviousPeriods(Stack<ZPreviousReportPeriod> previousPeriods) {
        mPreviousPeriods = previousPeriods;
    }

    /**
     * Snapshot of a period together with its type, aggregation, owner key and filters. The final
     * fields fix only the references: ReportResultPeriod itself has assignable bound fields, as
     * validateInput shows.
     */
    public static class ZPreviousReportPeriod {
        public final ReportResultPeriod mPeriod;
        public final ReportPeriodType mPeriodType;
        public final ReportResultPeriod.AggregationType mAggregationType;
        public final String mOwnerKey;
        public final ZCacheScopeFilterSettings mScopeFilter;
        public final ZWarehouseObjectFilter mWarehouseObjectFilter;
        public final ZJobFolderFilterSettings mJobFolderFilterSettings;

        /**
         * Parameter order differs from field order: the warehouse filter comes fourth and the
         * owner key fifth.
         */
        public ZPreviousReportPeriod(
                final ReportResultPeriod period,
                final ReportPeriodType periodType,
                final ReportResultPeriod.AggregationType aggregationType,
                final ZWarehouseObjectFilter warehouseObjectFilter,
                final String ownerKey,
                final ZCacheScopeFilterSettings scopeFilter,
                final ZJobFolderFilterSettings jobFolderFilterSettings
        ) {
            mPeriod = period;
            mPeriodType = periodType;
            mAggregationType = aggregationType;
            mWarehouseObjectFilter = warehouseObjectFilter;
            mJobFolderFilterSettings = jobFolderFilterSettings;
            mOwnerKey = ownerKey;
            mScopeFilter = scopeFilter;
        }
    }
}
