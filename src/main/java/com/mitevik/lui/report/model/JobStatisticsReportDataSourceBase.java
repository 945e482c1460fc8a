package com.mitevik.lui.report.model;

import java.text.NumberFormat;

/**
 * Base class for job statistics report data sources.
 */
public abstract class JobStatisticsReportDataSourceBase
{
   /**
    * Both formats are kept as given and used by subclasses for their formatted values.
    * java.text.NumberFormat is not synchronized, so an instance shared between threads needs
    * outside locking.
    */
   protected final NumberFormat mNumberFormat;
   protected final NumberFormat mPercentFormat;


   /**
    * Neither format is checked for null. A null format fails only when a subclass formats a value
    * with it.
    */
   protected JobStatisticsReportDataSourceBase(
         NumberFormat numberFormat,
         NumberFormat percentFormat)
   {
      mNumberFormat = numberFormat;
      mPercentFormat = percentFormat;
   }

   /**
    * See {@link JobStatisticsReportResultSettings.ReportColumn}.
    */
   public abstract JobStatisticsReportResultSettings.ReportColumn getReportColumn();

   /**
    * Whether this data source supplies a value for the given job statistics.
    */
   public abstract boolean hasValue(ZStatisticsForJob stats);

   /**
    * Whether only total values are shown for this data source.
    * <p>This implementation returns <code>false</code>.</p>
    */
   public boolean showsTotalValuesOnly()
   {
      return false;
   }

   /**
    * Whether this data source relates to mobile data.
    * <p>This implementation returns <code>false</code>.</p>
    */
   public boolean isMobile()
   {
      return false;
   }

   /**
    * Whether this data source is shown in the report details.
    * <p>This implementation returns <code>true</code>.</p>
    */
   public boolean isShownInReportDetails()
   {
      return true;
   }

   /**
    * Provides the resource key describing the value of this data source.
    */
   public abstract String getValueDescriptionKey();

   /**
    * Same as {@link #getValueDescriptionKey} but for the list view.
    * <p>This implementation returns the value of {@link #getValueDescriptionKey}.</p>
    *
    * @see #getValueDescriptionKey
    */
   public String getValueDescriptionKeyForListView()
   {
      // A subclass that overrides only getValueDescriptionKey gets the same key in both views.
      return getValueDescriptionKey();
   }

   /**
    * Subscriber list metrics a data source can refer to.
    */
   public enum SubscribersListMetricType
   {
      RECEIVED, BOUNCED, UNBOUNCED, IGNORED, OPENED, CLICKED
   }

   /**
    * Provides the subscriber list metric of this data source.
    *
    * @param stats
    * @return the metric type, or <code>null</code> if there is none
    */
   public abstract SubscribersListMetricType getSubscribersListMetricType(ZStatisticsForJob stats);

   /**
    * Provides the unformatted value of this data source.
    *
    * @param stats
    * @return the raw value
    */
   public abstract Number getRawValue(ZStatisticsForJob stats);

   /**
    * Provides the value of this data source formatted for display.
    *
    * @param stats
    * @return the formatted value
    */
   public abstract String getFormattedRawValue(ZStatisticsForJob stats);

   /**
    * Provides the unformatted percentage value of this data source.
    *
    * @param stats
    * @return the raw percentage value
    */
   public abstract Number getRawPercentageValue(ZStatisticsForJob stats);

   /**
    * Similar to {@link #getFormattedRawValue}, but for the percentage value.
    *
    * @param stats
    * @return the formatted percentage value
    */
   public abstract String getFormattedPercentageValue(ZStatisticsForJob stats);

   /**
    * Whether the dots of the plot line of this data source are connected.
    * <p>This implementation returns <code>true</code>.</p>
    */
   public boolean areDotsInPlotLineConnected()
   {
      return true;
   }

   /**
    * The symbol used for the dots of the plot line of this data source.
    *
    * @see #areDotsInPlotLineConnected
    */
   public String getPlotLineDotSymbol()
   {
      // Every subclass that does not override this uses "circle", whether or not dots are
      // connected.
      return "circle";
   }

   /**
    * @return the HTML color used for displaying this data source
    */
   public abstract String getHTMLColor();

}
