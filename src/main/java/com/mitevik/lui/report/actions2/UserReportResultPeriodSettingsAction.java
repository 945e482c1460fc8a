/*
 * Drives the period settings dialog for the current area's user report, keeping form state in
 * UserReportResultPeriodSettingsViewData. prepareInput seeds the form's preset from the report,
 * and prepareCustomPeriodSettingsDialog fills the custom from/to fields.
 * applyTimePeriodPresetChange and applyCustomPeriod update the view data; on success both call
 * applyPeriodChanges, which drops cached results and copies the settings into the report under a
 * write lock.
 */
package com.mitevik.lui.report.actions2;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.actions2.AjaxValidatedSettingsAction;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.ExplorerReportResultsManager;
import com.mitevik.lui.report.model.NoDataAvailableForAutomaticReportPeriodException;
import com.mitevik.lui.report.model.it012.Report;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;
import com.mitevik.lui.report.model.it012.UserReportPeriodSettings;

import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.TreeSet;

public class UserReportResultPeriodSettingsAction extends AjaxValidatedSettingsAction<UserReportResultPeriodSettingsViewData> {

    /**
     * Raw preset name set from the request; it is parsed only in applyTimePeriodPresetChange.
     */
    private String mPeriodPresetType_String;

    protected String getModelSessionKey() {
        return UserReportResultPeriodSettingsViewData.SESSION_KEY;
    }

    @Override
    protected UserReportResultPeriodSettingsViewData createNewViewData() throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException, ZXObjectStoreException {
        return new UserReportResultPeriodSettingsViewData(mBundle, mSession);
    }

    /**
     * Copies only the report's preset type into the form; the other period values in the view data
     * are left as they were.
     */
    public String prepareInput() {
        return execute(() -> {
            final Report report = Report.getReportForCurrentArea(mSession);
            assert report != null;
            mViewData.getPeriodSettings().setPresetType(report.getPeriodSettings().getPresetType());
            return "redirectToInput";
        });
    }

    public String applyTimePeriodPresetChange() {
        return executeAjax(ajaxResult -> {
            final UserReportPeriodSettings periodSettings = mViewData.getPeriodSettings();
            // Unknown or missing names fall back to ALL_EVENTS. Clearing the custom flag
            // afterwards makes the form show the preset rather than the custom fields.
            periodSettings.setPresetType(Util.safeValueOf(UserReportPeriodSettings.UserReportPresetType.class, mPeriodPresetType_String, UserReportPeriodSettings.UserReportPresetType.ALL_EVENTS));
            periodSettings.applyPreset();
            mViewData.setUseCustomPeriod(false);
            applyPeriodChanges();
            ajaxResult.writeOk();
        });
    }

    /**
     * Cached results are dropped first so stale data for the old period is not served. The report
     * then receives a clone of the view data's settings, so later form edits do not reach it until
     * applied again.
     */
    private void applyPeriodChanges() throws InvalidUsageException, InternalServerException {
        final Report report = Report.getReportForCurrentArea(mSession);
        assert report != null;
        // remove the old, now outdated results from the cache
        final ExplorerReportResultsManager reportResultsCache = LUIMain.getFromSessionSafely(mSession, ExplorerReportResultsManager.REPORT_RESULTS_SESSION_KEY);
        reportResultsCache.removeReportResult(report.getReportID(), null);
        // The gatekeeper is entered before the report's write lock is taken; try-with-resources
        // releases them in reverse order.
        try (
                final Gatekeeper gate = LUIMain.GATEKEEPER.enter();
                final Sync.Lock lock = Sync.getWriteLock(report);
        ) {
            report.setPeriodSettings((UserReportPeriodSettings)mViewData.getPeriodSettings().clone());
            report.discardReportResultBuffer(null);
        }
    }

    public String prepareCustomPeriodSettingsDialog() {
        return execute(() -> {
            try (final ExConnection dbConn = LUIMain.getMainDBConnection()) {
                final Report report = Report.getReportForCurrentArea(mSession);
                assert report != null;
                ReportResultPeriod period;
                try {
                    // Computes the report's current effective period, using the database
                    // connection to derive bounds from data where needed.
                    period = mViewData.getPeriodSettings().getFromAndTo(
                            report,
                            PreferencesUser.getFromSession(mSession),
                            LoginAction.getLocale(mSession),
                            dbConn,
                            null
                    );
                } catch (NoDataAvailableForAutomaticReportPeriodException e) {
                    // no data source to derive the dates from yet: the fields start empty
                    period = new ReportResultPeriod();
                }
                // When first switching to custom, the computed period replaces the fields. When
                // custom is already on, it fills them only if a bound is missing, which keeps the
                // user's earlier entries.
                if (!mViewData.isUseCustomPeriod()) {
                    mViewData.setUseCustomPeriod(true);
                    mViewData.setResultPeriod(period);
                } else {
                    final ZonedDateTime existingFrom = mViewData.getResultPeriodFrom();
                    final ZonedDateTime existingTo = mViewData.getResultPeriodTo();
                    if (existingFrom == null || existingTo == null) {
                        // fill in start/end values if they are missing
                        mViewData.setResultPeriod(period);
                    }
                }
            } catch (SQLException e) {
                // Database failures are reported as server errors.
                throw new InternalServerException("Unable to prepare custom period dialog", e);
            }
            return "customPeriodSettingsInputControls";
        });
    }

    /**
     * The preset is forced to FIXED_FROM_TO and the custom flag set before validation so that
     * validateInput treats the input as a custom range. On any error, messages go back to the
     * client and the report is left unchanged.
     */
    public String applyCustomPeriod() {
        return executeAjax(ajaxResult -> {
            final StringBuilder errorMessages = new StringBuilder();
            final TreeSet<String> errorInputElements = new TreeSet<>();
            mViewData.getPeriodSettings().setPresetType(UserReportPeriodSettings.UserReportPresetType.FIXED_FROM_TO);
            mViewData.setUseCustomPeriod(true);
            mViewData.validateInput(errorMessages, errorInputElements, this, mRequest, mSession);
            if (errorMessages.length() > 0) {
                completeErrorInfoAndWriteToAjaxResult(ajaxResult, errorMessages, errorInputElements, "reports.err.header");
            } else {
                applyPeriodChanges();
            }
        });
    }

    public void setPeriodPresetType_String(String periodPresetType_String) {
        mPeriodPresetType_String = periodPresetType_String;
    }


}
