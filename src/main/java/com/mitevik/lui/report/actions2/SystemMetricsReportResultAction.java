/*
 * Struts2 action behind the system metrics report, which specialises the generic system report
 * action for metrics results and settings. The base class drives the flow and calls back here to
 * build the result, to render the bottom pane, and to apply the settings held in the view data.
 * Request parameters arrive through the setters before the action methods run. refreshReportResult
 * first syncs the chosen report type into the settings, and applyShowHideDataSource toggles one
 * data source and saves the full set of hidden source names.
 */
package com.mitevik.lui.report.actions2;

import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZCacheScopeFilterSettings;
import com.mitevik.lui.model.it019.ZJobFolderFilterSettings;
import com.mitevik.lui.report.model.SystemMetricsDataSource;
import com.mitevik.lui.report.model.SystemMetricsReportResult;
import com.mitevik.lui.report.model.SystemMetricsReportResultSettings;
import com.mitevik.lui.report.model.SystemMetricsReportType;
import com.mitevik.lui.report.model.SystemReportResult;

import java.util.TreeSet;

import javax.servlet.http.HttpSession;

public class SystemMetricsReportResultAction extends SystemReportResultAction<SystemMetricsReportResult, SystemMetricsReportResultSettings> 
{

    public static final String RESULT_EMPTY_MESSAGE_PREFIX = "systemMetricsReportEmptyMessage:";

    /**
     * Position within the data-source array of the current report type; it must be in range or the
     * lookup in applyShowHideDataSource throws.
     */
    private int mDataSourceIndex;
    /**
     * Passed straight to setHidden, so true hides the data source and false shows it.
     */
    private boolean mShowHide;
    /**
     * Raw type name from the request; it goes to Util.safeValueOf with DISK_USAGE as the fallback
     * argument.
     */
    private String mReportType;

    @Override
    protected String getReportResultSessionKey()
    {
        return SystemMetricsReportResult.SESSION_KEY;
    }

    @Override
    protected SystemMetricsReportResult createReportResult(
        HttpSession session, 
        User user, 
        ZCacheScopeFilterSettings cacheScopeSettings, 
        ZJobFolderFilterSettings jobFolderSettings, 
        SystemMetricsReportResultSettings reportSettings) throws InternalServerException 
    {

        SystemMetricsReportResult reportResult = new SystemMetricsReportResult(
            mSession
            ,reportSettings.getDBNamesOfHiddenDataSources()
            ,reportSettings
            );

        return reportResult; 
    }

    @Override
    protected void writeAveragesPaneContents(DataAjaxResult r) throws InternalServerException 
    {
        // Renders the JSP on the server and sends the resulting markup to the client under the key
        // bottomInfoPaneInnerHTML.
        r.writeString("bottomInfoPaneInnerHTML", NetUtil.getResultFromJSP("/JSP/explorer/reports/systemMetricsReportBottomPane.jsp", null, mRequest, LUIMain.getContext(), IconTag.SVGWriter.SPRITE));
    }

    protected String getModelSessionKey() 
    {
        return SystemMetricsReportResultSettings.VIEW_DATA_SESSION_KEY;
    }

    @Override
    protected SystemMetricsReportResultSettingsViewData createNewViewData() throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException{
        return SystemMetricsReportResultSettings.get(mSession);
    }

    @Override
    public String refreshReportResult()
    {
        SystemMetricsReportType reportTypeToUse = Util.safeValueOf(SystemMetricsReportType.class, mReportType, SystemMetricsReportType.DISK_USAGE);
        SystemMetricsReportResultSettings reportSettings = (SystemMetricsReportResultSettings)((SystemReportResultSettingsViewData)mViewData).getPeriodSettings();
        // Settings are written to the registry only when the requested type differs, so a plain
        // refresh with the same type does not store them again.
        if (reportTypeToUse != reportSettings.getReportType())
        {
            reportSettings.setReportType(reportTypeToUse);
            reportSettings.storeInRegistry();
        }
        // The base refresh runs after the type is stored, so it sees the updated settings.
        return super.refreshReportResult();
    }

    @Override
    protected void applySettings(boolean copyDissections) 
    throws InternalServerException, InvalidUsageException 
    {
        SystemMetricsReportResultSettings reportSettings = (SystemMetricsReportResultSettings)((SystemReportResultSettingsViewData)mViewData).getPeriodSettings();
        // Settings are persisted before being pushed into the session result.
        reportSettings.storeInRegistry();
        SystemReportResult reportResult = getReportResult(mSession);
        reportResult.applyResultSettings(reportSettings);
        // Invalidating the buffer makes the next render rebuild from the newly applied settings.
        reportResult.invalidateBuffer();
    }

    public String applyShowHideDataSource()
    {
        return executeAjax(r->
        {
            SystemMetricsReportResult metricsReportResult = (SystemMetricsReportResult)mSession.getAttribute(SystemMetricsReportResult.SESSION_KEY);
            // Only sources of the report type currently selected in the settings are indexed here.
            SystemMetricsDataSource dataSource = metricsReportResult.getDataSources(((SystemMetricsReportResultSettings)((SystemReportResultSettingsViewData)mViewData).getPeriodSettings()).getReportType())[mDataSourceIndex];
            dataSource.setHidden(mShowHide);
            // The hidden set is rebuilt from scratch across every report type, so hiding a source
            // in one type keeps sources already hidden in other types.
            TreeSet<String> hiddenTypesDBNames = null;
            for(SystemMetricsReportType rt : SystemMetricsReportType.values())
            {
                for(SystemMetricsDataSource hiddenDataSource : metricsReportResult.getDataSources(rt))
                {
                    // A TreeSet keeps the names sorted and drops duplicates. If one type hides "a"
                    // and another hides "b", the result is {a, b}. If nothing is hidden, the set
                    // stays null and null is stored.
                    if (hiddenDataSource.isHidden()){
                        if (hiddenTypesDBNames == null){
                            hiddenTypesDBNames = new TreeSet<String>();
                        }
                        hiddenTypesDBNames.add(hiddenDataSource.mColumnNameOrAggregateAlias);
                    }
                }
            }
            SystemMetricsReportResultSettings reportSettings = (SystemMetricsReportResultSettings)((SystemReportResultSettingsViewData)mViewData).getPeriodSettings();
            reportSettings.setDBNamesOfHiddenDataSources(hiddenTypesDBNames);
            reportSettings.storeInRegistry();
        });
    }

    public void setDataSourceIndex(int dataSourceIndex){
        mDataSourceIndex = dataSourceIndex;
    }

    public void setReportType(String reportType){
        mReportType = reportType;
    }

    public void setShowHide(boolean showHide){
        mShowHide = showHide;
    }
}
