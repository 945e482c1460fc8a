/*
 * Supplies the job count column of job statistics click details, where every job yields the
 * constant 1 and 100 percent. Only totals are shown, in black, and no subscriber list metric is
 * attached.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.gui.UIColors;

import java.text.NumberFormat;

public class JobCountClickDetailsDataSource extends JobStatisticsClickDetailsDataSource
{
   public JobCountClickDetailsDataSource(NumberFormat numberFormat, NumberFormat percentFormat)
   {
      super(numberFormat, percentFormat);
   }

   @Override
   public boolean showsTotalValuesOnly()
   {
      return true;
   }

   @Override
   public String getValueDescriptionKey()
   {
      return "explorer/reports/jobStatisticsReportPane.msg.jobs";
   }

   @Override
   public String getValueDescriptionKeyForListView()
   {
      return "explorer/reports/jobStatisticsReportPane.title.jobs";
   }

   @Override
   public JobStatisticsReportResultSettings.ReportColumn getReportColumn()
   {
      return JobStatisticsReportResultSettings.ReportColumn.JOB_COUNT;
   }

   @Override
   public SubscribersListMetricType getSubscribersListMetricType(ZStatisticsForJob stats)
   {
      // Job counts refer to no subscriber list metric, so null is returned.
      return null;
   }

   @Override
   public Number getRawValue(ZStatisticsForJob stats)
   {
      // Every job yields the constant 1, whatever stats holds.
      return 1;
   }

   @Override
   public String getFormattedRawValue(ZStatisticsForJob stats)
   {
      // The long 1 goes through the inherited number format, matching getRawValue.
      return mNumberFormat.format(1l);
   }

   @Override
   public Number getRawPercentageValue(ZStatisticsForJob stats)
   {
      // The percentage is the constant 100.0 for every job and is formatted by
      // getFormattedPercentageValue.
      return 100.0;
   }

   @Override
   public String getFormattedPercentageValue(ZStatisticsForJob stats)
   {
      return mPercentFormat.format(getRawPercentageValue(stats));
   }

   @Override
   public String getHTMLColor()
   {
      return UIColors.Theme.BLACK.mHTMLColor;
   }

}
