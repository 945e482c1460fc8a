/*
 * Holds the system metrics report settings for the settings form. It adds the list of interval
 * size choices and string access to the aggregation type, so form fields can bind to them. Every
 * change is written into the wrapped period settings.
 */
package com.mitevik.lui.report.actions2;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.report.model.SystemMetricsReportResultSettings;
import com.mitevik.lui.report.model.it012.ReportPeriodType;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;

import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class SystemMetricsReportResultSettingsViewData extends SystemReportResultSettingsViewData<SystemMetricsReportResultSettings>
{

    public SystemMetricsReportResultSettingsViewData(ResourceBundle bundle, SystemMetricsReportResultSettings reportSettings, HttpSession session)
    {
        super(bundle, reportSettings, session);

        // Options in display order: an empty value meaning automatic, then hour, day, month and
        // year. Each value is the IntervalSize constant as a string, and each label comes from the
        // resource bundle.
        mAvailableIntervalSizes = new Vector<HTMLSelectOption>();
        mAvailableIntervalSizes.add(new HTMLSelectOption("", mBundle.getString("reports.msg.intervalSizeAutomatic")));
        mAvailableIntervalSizes.add(new HTMLSelectOption(String.valueOf(ReportResultPeriod.IntervalSize.HOUR)
            , mBundle.getString("reports.msg.intervalSizeHour")));
        mAvailableIntervalSizes.add(new HTMLSelectOption(String.valueOf(ReportResultPeriod.IntervalSize.DAY)
            , mBundle.getString("reports.msg.intervalSizeDay")));
        mAvailableIntervalSizes.add(new HTMLSelectOption(String.valueOf(ReportResultPeriod.IntervalSize.MONTH)
            , mBundle.getString("reports.msg.intervalSizeMonth")));
        mAvailableIntervalSizes.add(new HTMLSelectOption(String.valueOf(ReportResultPeriod.IntervalSize.YEAR)
            , mBundle.getString("reports.msg.intervalSizeYear")));
    }

    /**
     * The report period type is set first, then the result period, then the aggregation type;
     * aggregationType is marked NotNull and is stored as given.
     */
    public void applyIntervalSettings(
        ReportResultPeriod resultPeriod
        ,@NotNull ReportResultPeriod.AggregationType aggregationType
        ,ReportPeriodType reportType
    ) 
    {
        mPeriodSettings.setReportPeriodType(reportType);
        setResultPeriod(resultPeriod);
        mPeriodSettings.setAggregationType(aggregationType);
    }

    public String getAggregationType_String()
    {
        return mPeriodSettings.getAggregationType().toString();
    }

    public void setAggregationType_String(String string)
    {
        // Enum valueOf needs the exact constant name. An unknown name throws
        // IllegalArgumentException and null throws NullPointerException, and in both cases the
        // stored aggregation type stays unchanged.
        mPeriodSettings.setAggregationType(ReportResultPeriod.AggregationType.valueOf(string));
    }

}
