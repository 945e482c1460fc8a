/*
 * Builds the tracking events overview report for one content variant of a mail job. The
 * constructor picks which event series to chart from the user's open-rate setting and the job's
 * tracked elements and numbers them; the report engine later hands a result buffer back through
 * setReportResultDataBuffer, which stores it on the job for that variant. Period settings are
 * created on first use.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.gui.UIColors;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.TrackedElementsInfo;
import com.mitevik.lui.report.model.ReportResultModelBase;
import com.mitevik.lui.report.model.it012.ReportDataSource;
import com.mitevik.lui.report.model.it012.ReportEventDataSource;
import com.mitevik.lui.report.model.it012.ReportType;
import com.mitevik.lui.report.model.it012.UserReportPeriodSettings;
import com.mitevik.trk.store.EventDeviceType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Vector;

public class MailJobTrackingEventDistributionReport 
implements Serializable, ReportResultModelBase
{
   private static final long serialVersionUID = 3356508454716223476L;
   
   private final MailJob mJob;
   private final Integer mContentVariantRef;
   private final boolean mOpenRateMetricDisabled;
   
   /**
    * Holds zero, one or two series: all events first when added, then clicks.
    */
   private final Vector<ReportEventDataSource> mDataSources;
   
   // Lazy
   private transient UserReportPeriodSettings mUserReportPeriodSettings;

   public MailJobTrackingEventDistributionReport(MailJob job, Integer contentVariantRef, User user) 
   throws InternalServerException
   {
      mJob = job;
      mContentVariantRef = contentVariantRef;
      
      // Read once here, so later changes to the user's setting do not affect this report.
      mOpenRateMetricDisabled = !user.isOpenRateMetricEnabled();
      
      mDataSources = new Vector<ReportEventDataSource>();
      TrackedElementsInfo altInfo = new TrackedElementsInfo(mJob, contentVariantRef);
      
      // Maps the job's tracker ref to a one-element array holding the variant ref;
      // contentVariantRef must be non-null because it is unboxed into the int array.
      HashMap<Integer, int[]> dummyCampaignDatasetSelSet = new HashMap<>();
      dummyCampaignDatasetSelSet.put(job.getmTrackerJobRef(), new int[] {contentVariantRef});
      
      // All events appear only when the open-rate metric is on for the user and the tracked
      // elements allow some event.
      if (!mOpenRateMetricDisabled && altInfo.isAnyEventsPossible(false))
      {
         // All events
         mDataSources.add(new ReportEventDataSource(
            "All Events", 
            UIColors.Report.Chart.OPENED.mColor, 
            true, 
            true, false, false, true, false, true, 
            dummyCampaignDatasetSelSet,
            null, null, null, null, null, null,
            false, EventDeviceType.IGNORE));
      }
      
      // All clicks
      if (altInfo.isClickTypeEventsPossible(false))
      {
         mDataSources.add(new ReportEventDataSource(
            "Click Events", 
            UIColors.Report.Chart.CLICKED.mColor, 
            false, 
            true, false, false, true, false, false, 
            dummyCampaignDatasetSelSet,
            null, null, null, null, null, null,
            false, EventDeviceType.IGNORE));
      }
      
      // Assign sequential IDs to the data sources
      int seqNo = 0;
      // IDs are list positions: with both series, all events get "0" and clicks "1"; with clicks
      // alone, clicks get "0".
      for (ReportDataSource ds : mDataSources)
         ds.initID(String.valueOf(seqNo++));
   }
   
   public boolean isForVariant(Integer contentVariantRef)
   {
      return Util.areObjectsEqual(mContentVariantRef, contentVariantRef);
   }
   
   public Integer getContentVariantRef()
   {
      return mContentVariantRef;
   }
   
   public boolean isOpenRateMetricDisabled()
   {
      return mOpenRateMetricDisabled;
   }

   public MailJob getJob()
   {
      return mJob;
   }

   public String getReportTitle() 
   {
      return "Tracking Events Overview";
   }
   
   public boolean isBounceAccessPossible()
   {
      return mJob.isBounceInfoAvailable();
   }

   public Vector<ReportEventDataSource> getEventDataSources() 
   {
      return mDataSources;
   }
   
   @Override 
   public UserReportPeriodSettings getPeriodSettings()
   {
      // The field is transient, so after deserialization it is null and a fresh settings object is
      // built here.
      if (mUserReportPeriodSettings == null)
         mUserReportPeriodSettings = new UserReportPeriodSettings();
      return mUserReportPeriodSettings;
   }
   
   public void setReportResultDataBuffer(ReportResultDataBuffer<?> resultBuffer) 
   throws InternalServerException 
   {
      // The buffer must be a DistributionReportResultBuffer or the cast throws ClassCastException;
      // it is stored on the job under this variant.
      mJob.setTrackingEventOverviewResultBuffer((DistributionReportResultBuffer)resultBuffer, mContentVariantRef);   
   }
   
   public void discardReportResultBuffer(ReportType reportType) 
   throws InternalServerException 
   {
      // Clears this variant's buffer on the job, whatever report type is passed.
      mJob.setTrackingEventOverviewResultBuffer(null, mContentVariantRef);
   }
}
