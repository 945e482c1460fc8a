package com.mitevik.lui.report.model;

import java.text.NumberFormat;

/**
 * Base class for click details data sources of job statistics reports. Every job is considered to have a value.
 */
public abstract class JobStatisticsClickDetailsDataSource extends JobStatisticsReportDataSourceBase
{

   protected JobStatisticsClickDetailsDataSource(NumberFormat numberFormat,
                                                 NumberFormat percentFormat)
   {
      super(numberFormat, percentFormat);
   }

   /**
    * Every job has a value, so no job is skipped by a click details data source.
    */
   @Override
   public boolean hasValue(ZStatisticsForJob stats)
   {
      return true;
   }

}
