/*
 * Supplies a job's bounce rate for click details views. The raw value is the job's getBounceRate
 * result. It is reused unchanged as the percentage value, and both are formatted with the percent
 * format. It shares the BOUNCED column, the subscriber-list metric and the chart color with the
 * bounce-count source.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.gui.UIColors;

import java.text.NumberFormat;

public class BounceRateClickDetailsDataSource
   extends JobStatisticsClickDetailsDataSource
{

   public BounceRateClickDetailsDataSource(NumberFormat numberFormat,
                                           NumberFormat percentFormat)
   {
      super(numberFormat, percentFormat);
   }



   @Override
   public String getValueDescriptionKey()
   {
      return "explorer/reports/jobStatisticsReportPane.msg.bouncedMailsForThisJob";
   }



   @Override
   public JobStatisticsReportResultSettings.ReportColumn getReportColumn()
   {
      return JobStatisticsReportResultSettings.ReportColumn.BOUNCED;
   }



   @Override
   public JobStatisticsReportDataSourceBase.SubscribersListMetricType getSubscribersListMetricType(ZStatisticsForJob statisticsForJob)
   {
      // The drill-down is offered only when bounce subscriber details exist.
      return !statisticsForJob.isSubscriberDetailsForBouncesAvailable() ? null
                                                                        : JobStatisticsReportDataSourceBase.SubscribersListMetricType.BOUNCED;
   }



   @Override
   public String getFormattedRawValue(ZStatisticsForJob statisticsForJob)
   {
      return mPercentFormat.format(getRawValue(statisticsForJob));
   }



   @Override
   public Number getRawValue(ZStatisticsForJob statisticsForJob)
   {
      return statisticsForJob.getBounceRate();
   }



   @Override
   public Number getRawPercentageValue(ZStatisticsForJob statisticsForJob)
   {
      // The rate already serves as the percentage figure, so both accessor pairs return the same
      // number and text.
      return getRawValue(statisticsForJob);
   }



   @Override
   public String getFormattedPercentageValue(ZStatisticsForJob statisticsForJob)
   {
      return getFormattedRawValue(statisticsForJob);
   }



   @Override
   public String getHTMLColor()
   {
      return UIColors.Report.Chart.BOUNCED.mHTMLColor;
   }
}
