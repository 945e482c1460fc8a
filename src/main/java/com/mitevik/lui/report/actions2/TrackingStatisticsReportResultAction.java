/*
 * Adapts the job statistics report action to tracking statistics by overriding its hooks: session
 * keys, view data source, result construction and the averages pane. The inherited flow of
 * JobStatisticsReportResultAction decides when each hook runs, so the overall request handling is
 * unchanged.
 */
package com.mitevik.lui.report.actions2;

import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZCacheScopeFilterSettings;
import com.mitevik.lui.model.it019.ZJobFolderFilterSettings;
import com.mitevik.lui.preferences.PreferencesScope;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.JobStatisticsReportResult;
import com.mitevik.lui.report.model.JobStatisticsReportResultSettings;
import com.mitevik.lui.report.model.TrackingStatisticsReportResult;
import com.mitevik.lui.report.model.TrackingStatisticsReportResultSettings;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;

import javax.servlet.http.HttpSession;

public class TrackingStatisticsReportResultAction extends JobStatisticsReportResultAction {

    /**
     * Names the session slot for this action's view data, taken from the tracking settings class.
     */
    protected String getModelSessionKey() {
        return TrackingStatisticsReportResultSettings.VIEW_DATA_SESSION_KEY;
    }

    @Override
    protected String getReportResultSessionKey() {
        return TrackingStatisticsReportResult.SESSION_KEY;
    }

    @Override
    protected JobStatisticsReportResultSettingsViewData createNewViewData() throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException {
        // The view data comes from the tracking settings' session-aware factory rather than being
        // constructed directly.
        return TrackingStatisticsReportResultSettings.get(mSession);
    }

    @Override
    protected JobStatisticsReportResult createReportResult(
            final HttpSession session,
            final User currentUser,
            final ZCacheScopeFilterSettings scopeFilterSettings,
            final ZJobFolderFilterSettings jobFolderSetting,
            final JobStatisticsReportResultSettings copyOfResultSettings
    ) throws InternalServerException {

        // Builds the tracking result from the caller's copied settings, the session's user and
        // scope preferences and the login locale. A TooManyIntervalsException is rethrown as an
        // Error, which handlers catching Exception will not intercept.
        try {
            return new TrackingStatisticsReportResult(currentUser, copyOfResultSettings, scopeFilterSettings, jobFolderSetting,
                    PreferencesUser.getFromSession(session),
                    PreferencesScope.getFromSession(session),
                    LoginAction.getLocale(session)
            );
        } catch (ReportResultPeriod.TooManyIntervalsException e) {
            // this should not happen
            throw new Error("not supposed to happen", e);
        }
    }

    @Override
    public void writeAveragesPaneContents(final DataAjaxResult result) throws InternalServerException {
        // Renders the tracking averages JSP against the current request into a string and stores
        // that HTML in the AJAX result under the bottomInfoPaneInnerHTML key.
        final String content = NetUtil.getResultFromJSP("/JSP/explorer/reports/trackingStatisticsAveragesPane.jsp",
                null, mRequest, LUIMain.getContext(), IconTag.SVGWriter.SPRITE);
        result.writeString("bottomInfoPaneInnerHTML", content);
    }


}
