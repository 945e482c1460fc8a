/*
 * Supplies the bounce-count figure for job statistics click details. The raw value is the job's
 * bounce count, and the percentage is bounces per recipient. Every value method returns null when
 * the job lacks automatic bounce handling, so callers must treat null as not available. hasValue
 * additionally requires at least one recipient.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.gui.UIColors;

import java.text.NumberFormat;

public class BounceCountClickDetailsDataSource
   extends JobStatisticsClickDetailsDataSource
{

   public BounceCountClickDetailsDataSource(NumberFormat numberFormat,
                                            NumberFormat percentFormat)
   {
      super(numberFormat, percentFormat);
   }



   @Override
   public String getValueDescriptionKey()
   {
      return "explorer/reports/jobStatisticsReportPane.msg.bouncedRecipientsForThisJob";
   }



   @Override
   public String getValueDescriptionKeyForListView()
   {
      return "explorer/reports/jobStatisticsReportPane.title.bounced";
   }



   @Override
   public JobStatisticsReportResultSettings.ReportColumn getReportColumn()
   {
      return JobStatisticsReportResultSettings.ReportColumn.BOUNCED;
   }



   @Override
   public JobStatisticsReportDataSourceBase.SubscribersListMetricType getSubscribersListMetricType(ZStatisticsForJob statisticsForJob)
   {
      // The subscriber list drill-down is offered only when bounce subscriber details exist, and
      // null is returned otherwise.
      return !statisticsForJob.isSubscriberDetailsForBouncesAvailable() ? null
                                                                        : JobStatisticsReportDataSourceBase.SubscribersListMetricType.BOUNCED;
   }



   @Override
   public boolean hasValue(ZStatisticsForJob statisticsForJob)
   {
      // A job with zero recipients reports no value even when bounce handling is on.
      return statisticsForJob.mAutomaticBounceHandling && statisticsForJob.mRecipientsCount > 0;
   }



   @Override
   public Number getRawValue(ZStatisticsForJob statisticsForJob)
   {
      return !statisticsForJob.mAutomaticBounceHandling ? null : Long.valueOf(statisticsForJob.mBouncesCount);
   }



   @Override
   public String getFormattedRawValue(ZStatisticsForJob statisticsForJob)
   {
      return !statisticsForJob.mAutomaticBounceHandling ? null : mNumberFormat.format(statisticsForJob.mBouncesCount);
   }



   @Override
   public Number getRawPercentageValue(ZStatisticsForJob statisticsForJob)
   {
      // Zero recipients yields 0 instead of dividing by zero. Multiplying by 100.0 first makes the
      // division floating point. For example, 3 bounces over 200 recipients gives 100.0*3/200 =
      // 1.5.
      return !statisticsForJob.mAutomaticBounceHandling ? null
                                         : statisticsForJob.mRecipientsCount == 0 ? 0
                                                                                  : 100.0 * statisticsForJob.mBouncesCount
                                                                                     / statisticsForJob.mRecipientsCount;
   }



   @Override
   public String getFormattedPercentageValue(ZStatisticsForJob statisticsForJob)
   {
      // Formats the percentage computed above, so the zero-recipient case formats 0.
      return !statisticsForJob.mAutomaticBounceHandling ? null : mPercentFormat.format(getRawPercentageValue(statisticsForJob));
   }



   @Override
   public String getHTMLColor()
   {
      return UIColors.Report.Chart.BOUNCED.mHTMLColor;
   }
}
