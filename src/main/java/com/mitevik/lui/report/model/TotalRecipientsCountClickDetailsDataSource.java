/*
 * Supplies the total-recipients series for job statistics click details. It reports each job's
 * recipient count as the value and a constant 100 percent as the share, using the number and
 * percent formatters passed up to the superclass.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.gui.UIColors;

import java.text.NumberFormat;

public class TotalRecipientsCountClickDetailsDataSource extends JobStatisticsClickDetailsDataSource {
  public TotalRecipientsCountClickDetailsDataSource(NumberFormat odbcNumberFormat, NumberFormat odbcPercentFormat) {
    super(odbcNumberFormat, odbcPercentFormat);
  }

  /**
   * Returning true marks this source as one that carries totals only.
   */
  public boolean showsTotalValuesOnly() {
    return true;
  }

  public String getValueDescriptionKey() {
    return "explorer/reports/jobStatisticsReportPane.msg.totalRecipients";
  }

  public String getValueDescriptionKeyForListView() {
    return "explorer/reports/jobStatisticsReportPane.title.total";
  }

  public JobStatisticsReportResultSettings.ReportColumn getReportColumn() {
    return JobStatisticsReportResultSettings.ReportColumn.TOTAL_RECIPIENTS;
  }

  /**
   * Non-hosted jobs yield null, so only hosted jobs get the RECEIVED subscribers-list metric.
   */
  public JobStatisticsReportDataSourceBase.SubscribersListMetricType getSubscribersListMetricType(ZStatisticsForJob statistics) {
    return !statistics.isHosted() ? null : JobStatisticsReportDataSourceBase.SubscribersListMetricType.RECEIVED;
  }

  public String getFormattedRawValue(ZStatisticsForJob statistics) {
    return this.mNumberFormat.format(statistics.mRecipientsCount);
  }

  public Number getRawValue(ZStatisticsForJob statistics) {
    return statistics.mRecipientsCount;
  }

  /**
   * A total is always its own whole, so the percentage is the constant 100, whatever statistics
   * are passed.
   */
  public Number getRawPercentageValue(ZStatisticsForJob statistics) {
    return 100.0D;
  }

  /**
   * Formats that same constant 100 with the inherited percent formatter.
   */
  public String getFormattedPercentageValue(ZStatisticsForJob statistics) {
    return this.mPercentFormat.format(100.0D);
  }

  public String getHTMLColor() {
    return UIColors.Report.Chart.TOTAL_RECIPIENTS.mHTMLColor;
  }
}
