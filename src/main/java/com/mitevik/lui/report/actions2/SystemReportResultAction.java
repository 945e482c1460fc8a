/*
 * Serves as the base web action for system reports, answering requests that change a report's
 * period, aggregation, presets and drill level. getReportResult keeps one report result per
 * subclass in the HTTP session and rebuilds it through createReportResult whenever the stored copy
 * is missing or no longer valid. Most handlers edit the period settings held in mViewData and then
 * call applySettings, which stores them in the registry and pushes them into that shared result.
 * drillDown saves a snapshot of the current settings on a stack in the view data before changing
 * them, and drillUp pops and restores the latest snapshot. Request values arrive in fields filled
 * by the public setters, which the handlers then read.
 */
package com.mitevik.lui.report.actions2;

import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.actions2.AjaxValidatedSettingsAction;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZCacheScopeFilterSettings;
import com.mitevik.lui.model.it019.ZJobFolderFilterSettings;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.actions2.SystemReportResultSettingsViewData.ZPreviousReportPeriod;
import com.mitevik.lui.report.model.SystemReportResult;
import com.mitevik.lui.report.model.SystemReportResultSettings;
import com.mitevik.lui.report.model.ZWarehouseObjectFilter;
import com.mitevik.lui.report.model.it012.ReportPeriodType;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;
import com.mitevik.lui.report.model.it012.ReportResultPeriod.AggregationType;
import com.mitevik.lui.report.model.it012.ReportResultPeriodSettings;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.time.temporal.WeekFields;
import java.util.Stack;
import java.util.TreeSet;

import javax.servlet.http.HttpSession;

/**
 * Subclasses supply the session key, build the concrete result and write the averages pane; the
 * protected hooks near the end do nothing, return null or return false unless a subclass overrides
 * them.
 */
public abstract
class SystemReportResultAction<R extends SystemReportResult, S extends SystemReportResultSettings>
        extends AjaxValidatedSettingsAction<SystemReportResultSettingsViewData<S>>
{
    /**
     * Keys under which values are written into the AJAX response data.
     */
    public static final String DETAILS_TITLE_TEXT = "detailsTitleText";

    public static final String AGGREGATION_TYPE = "aggregationTypeText";

    public static final String DRILL_UP_POSSIBLE = "drillUpPossible";

    public static final String AVERAGES_PANE_INNER_HTML = "bottomInfoPaneInnerHTML";

    protected String mOrderBy;

    /**
     * Raw aggregation name from the request; applyAggregationChange parses it with JOB_DETAILS as
     * the default passed to Util.safeValueOf.
     */
    private
    String mAggregationSize;

    /**
     * Raw preset name from the request, parsed in applyTimePeriodPresetChange with ALL as the
     * default.
     */
    private
    String mPeriodPresetType_String;

    /**
     * Sequence number of the user preset that loadFromUserPreset and deleteUserPreset act on.
     */
    private
    int mUserPresetSeqNo;

    /**
     * Starts at -1 so drillDown skips the interval source unless an index is set; index 0 starts
     * at the report's from millis and index n at the right border of interval n-1.
     */
    private
    int mDrillDownSourceIntervalIndex = -1;

    /**
     * When null, checkAndDoDrillDownFromInterval chooses the target aggregation from the report's
     * current aggregation type.
     */
    protected ReportResultPeriod.AggregationType mDrillDownTargetAggregationType;

    @NotNull
    public R getReportResult(HttpSession session)
            throws InvalidUsageException, InternalServerException
    {
        // The session copy is shared by every handler of this action, so all of them work on the
        // same result object until it stops being valid.
        SystemReportResult result = (SystemReportResult) session.getAttribute(getReportResultSessionKey());
        if (result == null || !result.isValid())
        {
            // The user and the job list come from the session; the job list supplies the scope
            // filter for a rebuilt result.
            User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
            JobList jobList = (JobList) LUIMain.getFromSessionSafely(session, JobList.SESSION_KEY);
            // A rebuilt result starts from the period settings currently held in the view data,
            // which also feed the job folder filter hook.
            result = createReportResult(
                    session,
                    user,
                    jobList.getScopeFilter(),
                    getJobFolderFilter(user, mViewData.getPeriodSettings()),
                    mViewData.getPeriodSettings()
            );
            // Storing the new result lets later requests reuse it instead of building it again.
            session.setAttribute(getReportResultSessionKey(), result);
        }
        // Unchecked cast: the stored object is assumed to be the subclass's R type, since
        // createReportResult is the only writer shown under this key.
        return (R)result;
    }

    protected abstract
    String getReportResultSessionKey();

    protected abstract
    R createReportResult(
            HttpSession session,
            User user,
            ZCacheScopeFilterSettings scopeFilterSettings,
            ZJobFolderFilterSettings jobFolderFilter,
            S settings
    ) throws InternalServerException;

    /**
     * Passed to collectValues; subclasses that report over several owners return true.
     */
    protected
    boolean isForMultipleOwners()
    {
        return false;
    }

    /**
     * Runs through execute rather than executeAjax and returns the view name of the custom period
     * input controls.
     */
    public
    String prepareCustomPeriodSettingsDialog()
    {
        return execute(() -> {
                    SystemReportResult reportResult = getReportResult(mSession);

                    S periodSettings = mViewData.getPeriodSettings();
                    try {
                        // Computes the concrete from and to of the current settings, using the
                        // user's preferences and locale.
                        ReportResultPeriod period = periodSettings.getFromAndTo(
                                reportResult,
                                PreferencesUser.getFromSession(mSession),
                                LoginAction.getLocale(mSession)
                        );
                        // On the first switch to a custom period the dialog is seeded with the
                        // computed period; when custom mode is already on, a period the user
                        // entered is kept unless either bound is missing.
                        if (!mViewData.isUseCustomPeriod()) {
                            mViewData.setUseCustomPeriod(true);
                            mViewData.setResultPeriod(period);
                        } else {
                            ZonedDateTime resultPeriodFrom = mViewData.getResultPeriodFrom();
                            ZonedDateTime resultPeriodTo = mViewData.getResultPeriodTo();
                            if (resultPeriodFrom == null || resultPeriodTo == null) {
                                mViewData.setResultPeriod(period);
                            }
                        }
                    }
                    catch (SQLException | ReportResultPeriod.TooManyIntervalsException e) {
                        // Database errors and too-many-intervals failures both surface as an
                        // internal server error.
                        throw new InternalServerException("Unable to prepare custom period dialog", e);
                    }
                    return "customPeriodSettingsInputControls";
                }
        );
    }

    public
    String applyTimePeriodPresetChange()
    {
        return executeAjax(
                result -> {
                    S periodSettings = mViewData.getPeriodSettings();
                    // A missing or unknown preset name is handled by Util.safeValueOf with ALL as
                    // its default.
                    periodSettings.setPresetType(Util.safeValueOf(
                            ReportResultPeriodSettings.PresetType.class,
                            mPeriodPresetType_String,
                            ReportResultPeriodSettings.PresetType.ALL)
                    );
                    periodSettings.applyPreset();
                    // Choosing a preset leaves custom mode, so the next custom dialog seeds itself
                    // again from the computed period.
                    mViewData.setUseCustomPeriod(false);

                    // A preset change can move the period, so the full settings are applied and
                    // the result buffer invalidated.
                    applySettings(false);

                    result.writeOk();
                }
        );
    }

    public
    String applyAggregationChange()
    {
        return executeAjax(
                result -> {
                    S periodSettings = mViewData.getPeriodSettings();
                    periodSettings.setAggregationType(Util.safeValueOf(
                            ReportResultPeriod.AggregationType.class,
                            mAggregationSize,
                            ReportResultPeriod.AggregationType.JOB_DETAILS)
                    );

                    // Only the aggregation changes here, so the report keeps its buffered data and
                    // merely regroups it.
                    applySettings(true);
                    collectAndWrite(result, periodSettings);
                }
        );
    }

    private
    void collectAndWrite(DataAjaxResult result, S settings)
            throws InvalidUsageException, InternalServerException
    {
        // Values are collected again before the title and averages are written into the response.
        getReportResult(mSession).collectValues(isForMultipleOwners());

        AggregationType aggregationType = settings.getAggregationType();

        // The details title comes from the resource bundle key that the aggregation type carries.
        result.writeString(DETAILS_TITLE_TEXT, mBundle.getString(aggregationType.mDetailListTitleKey));
        writeAveragesPaneContents(result);

        result.writeOk();
    }

    /**
     * With aggregationOnly true, only the aggregation is pushed into the result; with false, all
     * settings are applied and the buffer invalidated so the data is recomputed.
     */
    protected
    void applySettings(boolean aggregationOnly)
            throws InternalServerException, InvalidUsageException
    {
        S periodSettings = mViewData.getPeriodSettings();
        // Settings are persisted before the result is touched, so they are stored even if applying
        // them throws.
        periodSettings.storeInRegistry();

        // If the session result is invalid at this point, getReportResult rebuilds it from these
        // same settings first.
        SystemReportResult reportResult = getReportResult(mSession);
        if (aggregationOnly)
        {
            if (periodSettings.getAggregationType() == null)
            {
                // A null aggregation type resets the result's aggregation size instead of applying
                // a type.
                reportResult.resetAggregationSize();
            }
            else
            {
                reportResult.applyAggregationType(periodSettings.getAggregationType());
            }
        }
        else
        {
            reportResult.applyResultSettings(periodSettings);
            reportResult.invalidateBuffer();
        }
    }

    public
    String saveSettingsAsUserPreset()
    {
        return executeAjax(
                result -> {
                    S reportResultSettings = mViewData.getPeriodSettings();
                    reportResultSettings.saveAsUserPreset(mSession);

                    result.writeOk();
                }
        );
    }

    public
    String loadFromUserPreset()
    {
        return executeAjax(
                result -> {
                    S reportResultSettings = mViewData.getPeriodSettings();
                    // Loads the preset numbered mUserPresetSeqNo into the settings in place, after
                    // which the full settings are applied to the result.
                    reportResultSettings.loadFromUserPreset(mSession, mUserPresetSeqNo);

                    applySettings(false);

                    final AggregationType aggregationType = mViewData.getPeriodSettings().getAggregationType();
                    if (aggregationType != null) {
                        // The aggregation name is sent back only when the loaded settings carry
                        // one.
                        result.writeString(AGGREGATION_TYPE, aggregationType.toString());
                    }
                    result.writeOk();
                }
        );
    }

    public
    String deleteUserPreset()
    {
        return executeAjax(
                result -> {
                    S reportResultSettings = mViewData.getPeriodSettings();
                    // Only the stored preset is removed; the settings now in use and the report
                    // result stay as they are.
                    reportResultSettings.deleteUserPreset(mUserPresetSeqNo);

                    result.writeOk();
                }
        );
    }

    protected
    void completeErrorInfoAndWriteToAjaxResult(DataAjaxResult result, StringBuilder errorInfo, TreeSet<String> errorFieldNames)
    {
        // Delegates to the four-argument overload with a fixed bundle key for the error intro
        // text.
        completeErrorInfoAndWriteToAjaxResult(result, errorInfo, errorFieldNames, "handledJobs.err.intro");
    }

    /**
     * Applies the settings without storing them in the registry and without invalidating the
     * buffer, unlike applySettings(false); applyCustomPeriod stores them itself afterwards.
     */
    private
    void applyViewDataSettingsChanges()
            throws InternalServerException, InvalidUsageException
    {
        SystemReportResult result = getReportResult(mSession);
        S settings = mViewData.getPeriodSettings();

        result.applyResultSettings(settings);
    }

    protected
    void pushCurrentPeriod()
            throws InvalidUsageException, InternalServerException
    {
        // The stack is created lazily and set to null again by drillUp once emptied, so null means
        // no level to return to.
        Stack<ZPreviousReportPeriod> previousPeriods = mViewData.getPreviousPeriods();
        if (previousPeriods == null) {
            previousPeriods = new Stack<>();
            mViewData.setPreviousPeriods(previousPeriods);
        }
        R result = getReportResult(mSession);
        S periodSettings = mViewData.getPeriodSettings();
        // The snapshot holds the period, period type, aggregation, warehouse filter, owner key,
        // scope filter and job folder filter; the filter values come from hooks that return null
        // unless overridden.
        previousPeriods.push(new ZPreviousReportPeriod(
                        periodSettings.getReportResultPeriod(),
                        periodSettings.getReportPeriodType(),
                        periodSettings.getAggregationType(),
                        getWarehouseObjectFilter(result),
                        getOwnerKeyFromJobList(),
                        getScopeFilter(result),
                        getJobFolderFilter(mCurrentUser, periodSettings)
                )
        );
    }

    @Nullable
    private
    String getOwnerKeyFromJobList()
            throws InvalidUsageException
    {
        String ownerKey = null;

        // Only administrators have an owner key recorded; for other users the snapshot stores
        // null.
        if (mCurrentUser.isAdmin()) {
            final JobList jobList = (JobList) LUIMain.getFromSessionSafely(mSession, JobList.SESSION_KEY);
            ownerKey = jobList.getmCurrentOwnerKey();
        }

        return ownerKey;
    }

    public
    String drillDown()
    {
        return executeAjax(
                result -> {
                    final PreferencesUser user = PreferencesUser.getFromSession(mSession);
                    R reportResult = getReportResult(mSession);
                    S settings = mViewData.getPeriodSettings();

                    // The current state is pushed before any source is tried.
                    pushCurrentPeriod();

                    // the first drill-down source that applies wins
                    boolean drillDownDone
                            =
                            checkAndDoDrillDownFromInterval(user, reportResult, settings)
                                    || checkAndDoDrillDownFromScope(reportResult, settings)
                                    || checkAndDoDrillDownFromHostedList(reportResult, settings)
                                    || checkAndDoDrillDownFolder(reportResult, settings)
                                    || checkAndDoDrillDownFromClassicList(reportResult, settings);
                    if (!drillDownDone)
                    {
                        // Raised when none of the sources handled the request.
                        throw new InvalidUsageException();
                    }

                    // A drill-down changes the period or filters, so the full settings are applied
                    // and the buffer invalidated.
                    applySettings(false);
                    writeAveragesPaneContents(result);
                    result.writeString(
                            AGGREGATION_TYPE,
                            mViewData.getPeriodSettings().getAggregationType().toString()
                    );
                    result.writeOk();
                }
        );
    }

    /**
     * Turns interval index mDrillDownSourceIntervalIndex into a fixed period covering just that
     * interval; for example index 3 takes its left edge from the right border of interval 2.
     */
    private
    boolean checkAndDoDrillDownFromInterval(
            PreferencesUser user,
            R reportResult,
            S settings
    ) {
        if (mDrillDownSourceIntervalIndex < 0)
        {
            return false;
        }

        long sourceIntervalLeftMls =
                mDrillDownSourceIntervalIndex == 0 ?
                        reportResult.getFromMillis()
                        : reportResult.getRightIntervalBorder(mDrillDownSourceIntervalIndex - 1);
        // The interval size comes from the aggregation in the settings, not from the one in the
        // result.
        ReportResultPeriod.IntervalSize sourceIntervalSize = settings.getAggregationType().mIntervalSize;
        final WeekFields weekFields = TimeZoneUtil.getWeekFields(user, LoginAction.getLocale(mSession));
        // The left edge is converted to the user's time zone and rounded down to an interval
        // border, with week start taken from the user's week fields.
        ZonedDateTime aggregationFrom = ReportResultPeriod.roundOffToLeftIntervalBorder(
                CalendarUtil.createZonedDateTime(sourceIntervalLeftMls, mViewData.getUserTimeZone()),
                sourceIntervalSize,
                weekFields
        );
        // The end is the next border after the start, computed with the report's period end, minus
        // one nanosecond so the period stops just before the following interval.
        ZonedDateTime aggregationTo =
                ReportResultPeriod.calculateNextTo(
                        aggregationFrom,
                        sourceIntervalSize,
                        reportResult.getPeriodTo(),
                        weekFields
                ).minusNanos(1);

        AggregationType aggregationType;
        if (mDrillDownTargetAggregationType == null)
        {
            aggregationType = AggregationType.JOB_DETAILS;
            AggregationType sourceAggregationType = reportResult.getAggregationType();
            if (sourceAggregationType.mTimePeriodBased) {
                // For a time-period-based source, the target is the enum constant declared
                // directly before it; with source ordinal 4 the constant with ordinal 3 is chosen,
                // and ordinal 0 finds none so JOB_DETAILS stays.
                for (AggregationType candidate : AggregationType.values()) {
                    if (candidate.ordinal() == sourceAggregationType.ordinal() - 1) {
                        aggregationType = candidate;
                        break;
                    }
                }
            }
        }
        else
        {
            aggregationType = mDrillDownTargetAggregationType;
        }
        settings.setReportResultPeriod(new ReportResultPeriod(aggregationFrom, aggregationTo));
        // A drilled period is FIXED, so it is not recalculated automatically.
        settings.setReportPeriodType(ReportPeriodType.FIXED);
        settings.setAggregationType(aggregationType);

        return true;
    }

    public
    String drillUp()
    {
        return executeAjax(
                result -> {
                    S periodSettings = mViewData.getPeriodSettings();
                    R reportResult = getReportResult(mSession);
                    Stack<ZPreviousReportPeriod> previousPeriods = mViewData.getPreviousPeriods();
                    if (previousPeriods == null || previousPeriods.isEmpty()) {
                        // Drilling up with no saved level is treated as invalid use.
                        throw new InvalidUsageException();
                    }
                    ZPreviousReportPeriod previousPeriod = previousPeriods.pop();
                    if (previousPeriods.isEmpty())
                    {
                        // Setting the stack to null once emptied makes DRILL_UP_POSSIBLE false in
                        // the response below.
                        mViewData.setPreviousPeriods(null);
                    }
                    // For an AUTOMATIC snapshot the saved period is not restored; a new
                    // ReportResultPeriod from the no-argument constructor is set instead.
                    periodSettings.setReportResultPeriod(
                            previousPeriod.mPeriodType == ReportPeriodType.AUTOMATIC ?
                            new ReportResultPeriod()
                            : previousPeriod.mPeriod
                    );
                    periodSettings.setReportPeriodType(previousPeriod.mPeriodType);
                    periodSettings.setAggregationType(previousPeriod.mAggregationType);
                    // These hooks restore the filters saved in the snapshot and leave state
                    // unchanged unless a subclass overrides them.
                    setWarehouseObjectFilter(periodSettings, previousPeriod);
                    setJobFolderFilter(periodSettings, previousPeriod);
                    setScopeFilter(reportResult, previousPeriod);

                    applySettings(false);

                    writeAveragesPaneContents(result);

                    final AggregationType aggregationType = mViewData.getPeriodSettings().getAggregationType();
                    if (aggregationType != null) {
                        result.writeString(AGGREGATION_TYPE, aggregationType.toString());
                    }
                    result.writeBoolean(DRILL_UP_POSSIBLE, mViewData.getPreviousPeriods() != null);
                    result.writeOk();
                }
        );
    }

    public
    String applyCustomPeriod()
    {
        return executeAjax(
                result -> {
                    StringBuilder errorInfo = new StringBuilder();
                    TreeSet<String> errorFieldNames = new TreeSet<>();
                    S periodSettings = mViewData.getPeriodSettings();
                    // Validation writes messages into errorInfo and names the failing fields in
                    // errorFieldNames; an empty errorInfo means the input passed.
                    mViewData.validateInput(
                            errorInfo,
                            errorFieldNames,
                            this,
                            mRequest,
                            mSession,
                            1096
                    );

                    if (errorInfo.length() > 0)
                    {
                        completeErrorInfoAndWriteToAjaxResult(result, errorInfo, errorFieldNames);
                    }
                    else
                    {
                        applyViewDataSettingsChanges();
                        // After a custom period is applied, the settings are flagged so saving
                        // them as a preset is recommended, and then stored.
                        periodSettings.setSaveAsPresetRecommended(true);
                        periodSettings.storeInRegistry();
                    }
                }
        );
    }

    /**
     * Called after settings change or values are collected; writes the averages pane data for the
     * concrete report.
     */
    protected abstract
    void writeAveragesPaneContents(DataAjaxResult result) throws InternalServerException;

    public
    void setPeriodPresetType_String(String pPeriodPresetType_String)
    {
        mPeriodPresetType_String = pPeriodPresetType_String;
    }

    public
    void setAggregationSize(String aggregationSize)
    {
        this.mAggregationSize = aggregationSize;
    }

    public
    void setUserPresetSeqNo(int userPresetSeqNo)
    {
        mUserPresetSeqNo = userPresetSeqNo;
    }

    /**
     * @param pDrillDownSourceIntervalIndex the 0-based index of the interval to drill down into;
     * a negative value disables drilling down from an interval.
     */
    public
    void setDrillDownSourceIntervalIndex(int pDrillDownSourceIntervalIndex)
    {
        mDrillDownSourceIntervalIndex = pDrillDownSourceIntervalIndex;
    }

    /**
     * Converts the target name at once, passing JOB_DETAILS as the default to Util.safeValueOf.
     */
    public
    void setDrillDownTargetAggregationType(String aggregationTypeName)
    {
        mDrillDownTargetAggregationType = Util.safeValueOf(
                ReportResultPeriod.AggregationType.class,
                aggregationTypeName,
                ReportResultPeriod.AggregationType.JOB_DETAILS
        );
    }

    /**
     * Restore hook used by drillUp for the scope filter; the default does nothing.
     */
    protected
    void setScopeFilter(R reportResult, ZPreviousReportPeriod previousReportPeriod)
            throws InvalidUsageException
    {

    }

    protected
    void setWarehouseObjectFilter(S periodSettings, ZPreviousReportPeriod previousReportPeriod)
            throws InvalidUsageException
    {

    }

    protected
    void setJobFolderFilter(S periodSettings, ZPreviousReportPeriod previousReportPeriod)
            throws InvalidUsageException
    {

    }

    /**
     * Snapshot hook used by pushCurrentPeriod; the default stores no warehouse filter.
     */
    protected
    ZWarehouseObjectFilter getWarehouseObjectFilter(R report)
    {
        return null;
    }

    /**
     * Used both when a result is built in getReportResult and when a drill-down snapshot is taken;
     * null means no job folder filter.
     */
    @Nullable
    protected
    ZJobFolderFilterSettings getJobFolderFilter(User user, S periodSettings)
    {
        return null;
    }

    protected
    ZCacheScopeFilterSettings getScopeFilter(R reportResult)
    {
        return null;
    }

    /**
     * Drill-down hooks return false by default, so in this class only interval drill-down can
     * succeed.
     */
    protected
    boolean checkAndDoDrillDownFromHostedList(R reportResult, S settings)
            throws InternalServerException
    {
        return false;
    }

    protected
    boolean checkAndDoDrillDownFromClassicList(R reportResult, S settings)
            throws InternalServerException
    {
        return false;
    }

    protected
    boolean checkAndDoDrillDownFolder(R reportResult, S settings)
    {
        return false;
    }

    protected
    boolean checkAndDoDrillDownFromScope(R reportResult, S settings)
            throws InvalidUsageException
    {
        return false;
    }

    public
    String refreshReportResult()
    {
        // Reloads data from the database, collects values again, marks the refresh complete and
        // then writes the averages pane, in that order.
        return executeAjax(
                result -> {
                    SystemReportResult reportResult = getReportResult(mSession);
                    // Each run is logged under the current user with the concrete action's class
                    // name.
                    LUIMain.sLogger.log(mCurrentUser, this.getClass().getSimpleName() + ": executing report");
                    reportResult.getFromDB();
                    reportResult.collectValues(isForMultipleOwners());
                    reportResult.setRefreshComplete();
                    writeAveragesPaneContents(result);
                }
        );
    }
}
