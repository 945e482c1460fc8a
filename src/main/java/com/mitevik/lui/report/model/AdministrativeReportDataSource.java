package com.mitevik.lui.report.model;

import com.mitevik.lib.gui.GUIUtil;
import com.mitevik.lib.gui.UIColors;

import java.awt.Color;

/**
 * Base for one series of an administrative report. Everything is final except the colour, which
 * the copy constructor shares by reference.
 */
public abstract class  AdministrativeReportDataSource
{

   /**
    * The various report targets that we know here.
    */
   public enum ReportTarget
   {
      SUBSCRIPTION_ACTIVITY,
      SUBSCRIBER_TOTALS,
      RECIPIENTS,
      JOBS,
      ITEMS_IN_SYSTEM,
      DELIVERY_STATISTICS,
      DISK_USAGE,
      REQUEST_COUNTS,
      RESPONSE_TIMES,
      BACKUP_DURATION;
   }



   public final String mValueDescriptionResourceKey;
   public final boolean mShowsFailureValue;
   public final SystemReportResult.LegendDisplayValueType mValueType;
   public final ReportTarget mReportTarget;
   private UIColors.UIColorOpaque mColor;

   /**
    * Copy constructor.
    *
    * @param source The data source to copy from.
    */
   protected AdministrativeReportDataSource(AdministrativeReportDataSource source)
   {
      mReportTarget = source.mReportTarget;
      mValueDescriptionResourceKey = source.mValueDescriptionResourceKey;
      mColor = source.mColor;
      mShowsFailureValue = source.mShowsFailureValue;
      mValueType = source.mValueType;
   }



   protected AdministrativeReportDataSource(ReportTarget reportTarget,
                                            String valueDescriptionKey,
                                            UIColors.UIColorOpaque color,
                                            boolean showsFailureValue)
   {
      // Defaults the legend value type to BOTH.
      this(reportTarget, valueDescriptionKey, color, showsFailureValue, SystemReportResult.LegendDisplayValueType.BOTH);
   }



   protected AdministrativeReportDataSource(ReportTarget reportTarget,
                                            String valueDescriptionKey,
                                            UIColors.UIColorOpaque color,
                                            boolean showsFailureValue,
                                            SystemReportResult.LegendDisplayValueType valueType)
   {
      mReportTarget = reportTarget;
      mColor = color;
      mValueDescriptionResourceKey = valueDescriptionKey;
      mShowsFailureValue = showsFailureValue;
      mValueType = valueType;
   }



   /**
    * @return The color in which the data source values are displayed.
    */
   public Color getmColor()
   {
      // Throws NullPointerException if the data source was built with a null colour.
      return mColor.mColor;
   }



   /**
    * @return The value of the color in which the data source values are displayed.
    */
   public String getmColorValue()
   {
      return mColor.mHexValue;
   }



   /**
    * @return The color contrasting with the data source color.
    */
   public String getmContrastingColorValue()
   {
      // A "#" is prepended for this call only; getmColorValue returns the hex value as stored.
      return GUIUtil.getContrastingColor("#" + mColor.mHexValue);
   }
}
