package com.mitevik.lui.model.it019;

import com.mitevik.lui.DataConverter;
import com.mitevik.lui.actions2.JobOverviewReportAction;
import com.mitevik.lui.recipients.model.OnDemandRecipients;
import com.mitevik.lui.report.TrackingDataImporter;
import com.mitevik.lui.report.model.it012.ReportEventDataSource;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;

/**
 * Cached report results, one buffer per data source key. Staleness is judged from global import
 * and on-demand delivery counters and from the event and recipient totals seen at the last
 * refresh.
 */
public abstract class ReportResultDataBuffer<T extends ReportResultDataBuffer.DataSourceResultBufferBase> implements Serializable
{
   private static final long serialVersionUID = 3550754927578370779L;

   protected HashMap<String, T> mBuffersPerDataSource;

   /**
    * The total of all events across all selected variants at the time of the last data source refresh. 
    * This is used to decide if this buffer is outdated. If so we want to re-run the buffer creation after 
    * application of new tracking data.
    */
   private long mTotalEventsCountOfLastRefresh;

   /**
    * The total of all recipients across any currently selected variants that have been used for on-demand
    * deliveries.
    * 
    * @see #mTotalEventsCountOfLastRefresh
    */
   private long mTotalRecipientsCountOfLastRefresh;

   /**
    * the execution timestamp of this report
    */
   private long mExecutionTimestamp;

   /**
    * the from parameter
    */
   private long mFromTimestamp;

   /**
    * the to parameter
    */
   private long mToTimestamp;
   
   /**
    * The number of tracking data commits processed by the last buffer update
    */
   public transient Integer mImportCommitCount;
   /**
    * The number of on-demand delivery sends processed by the last buffer update
    */
   public transient Integer mOnDemandDeliveryAttemptCount;
   
   /**
    * <code>true</code> if the buffer is already known to be outdated and no refresh check has reset it since. 
    */
   public transient boolean mCountsAlreadyKnownAsOutdated;

   /**
    * The totals of the last refresh start at 0. The transient counters start as null, so the first
    * check compares real counts.
    */
   protected ReportResultDataBuffer(long fromTimestamp, long toTimestamp, long executionTimestamp)
   {
      mFromTimestamp = fromTimestamp;
      mToTimestamp = toTimestamp;
      mExecutionTimestamp = executionTimestamp;
   }

   /**
    * @return <code>true</code> if the raw data is newer than this buffer
    */
   public boolean isBufferOutdated(Connection con, Collection<ReportEventDataSource> reportDataSources, boolean outdateCheckAfterRefresh) throws SQLException
   {
      // Once marked outdated, later checks return true with no queries until a check with
      // outdateCheckAfterRefresh clears the mark.
      if(mCountsAlreadyKnownAsOutdated && !outdateCheckAfterRefresh)
         return true;
      // buffers get invalidated after product upgrades
      boolean outdated = !DataConverter.isAfterLastUpgrade(mExecutionTimestamp);

      //check for changes in raw data
      final int currentNumImportCommits = mImportCommitCount == null ? -1 : mImportCommitCount;
      final int currentNumOnDemandDeliveries = mOnDemandDeliveryAttemptCount == null ? -1 : mOnDemandDeliveryAttemptCount;
      final int lastNumImports = TrackingDataImporter.getEventCommitCount();
      final int lastNumOnDemandDeliveries = OnDemandRecipients.getDeliveryAttemptCount();

      if(currentNumImportCommits == lastNumImports && currentNumOnDemandDeliveries == lastNumOnDemandDeliveries) {
         // Use cached info as imported data matches buffered data
	      outdated = false;
      }
      else {
        // if not cached, get the counts for all selected variants from all data sources
	
        HashMap<Integer, int[]> jobsAndVariants = new HashMap<Integer, int[]>();
	
	  	  // Maps are keyed by job, so when two sources select the same job the later source's
	  	  // variant value wins.
	  	  for(ReportEventDataSource reportDataSource : reportDataSources) {
	  		  HashMap<Integer, int[]> sourceVariants = reportDataSource.getmSelectedVariants();
	  		  jobsAndVariants.putAll(sourceVariants);
	  	  }
	
        // only check if its necessary
        long currentTotalEventCount = -1L, currentTotalRecipientsCount = -1L;
        // With no selected variants nothing is queried and the result stays as the upgrade check
        // left it.
        if(!jobsAndVariants.isEmpty()) {
			  // Only the side whose counter moved is recounted. Totals must strictly exceed the
			  // last refresh, so an equal or lower count never marks the buffer outdated.
			  if(currentNumImportCommits != lastNumImports) {
					currentTotalEventCount = JobOverviewReportAction.getTotalEventCountForMultipleVariants(
					    con, jobsAndVariants);
					outdated = outdated || currentTotalEventCount > mTotalEventsCountOfLastRefresh;
			  }
			  if(currentNumOnDemandDeliveries != lastNumOnDemandDeliveries) {
					currentTotalRecipientsCount = JobOverviewReportAction.getTotalRecipientsCount(con,
					    jobsAndVariants.keySet());
					outdated = outdated || currentTotalRecipientsCount > mTotalRecipientsCountOfLastRefresh;
			  }
        }

        // Storing the current counters sends the next call down the fast path until new imports or
        // deliveries arrive.
        if(!outdated) {
           // Remember the counts to prevent recomputing them each time
           mImportCommitCount = lastNumImports;
           mOnDemandDeliveryAttemptCount = lastNumOnDemandDeliveries;
        }
        else {
           // After a refresh, the stored totals are only ever raised. A total left at -1 because
           // it was not queried never replaces them.
           if(outdateCheckAfterRefresh) {
					mImportCommitCount = lastNumImports;
					mOnDemandDeliveryAttemptCount = lastNumOnDemandDeliveries;
					// the counts may have outdated due to more tracking data, but if more are added then
					// we'd want to know AND recheck it
					if(currentTotalEventCount > mTotalEventsCountOfLastRefresh) // defaults to -1
						mTotalEventsCountOfLastRefresh = currentTotalEventCount;
					if(currentTotalRecipientsCount > mTotalRecipientsCountOfLastRefresh) // defaults to -1
						mTotalRecipientsCountOfLastRefresh = currentTotalRecipientsCount;
						
					// Also reset mCountsAlreadyKnownAsOutdated
	            mCountsAlreadyKnownAsOutdated = false;
	        }
	        else {
	      	  // Indicate that a refresh is already known to be needed (even while no refresh is forced).
	      	  // This will prevent unnecessary repeated outdated calculations. 
	      	  mCountsAlreadyKnownAsOutdated = true;
	        }
        }
      }
      return outdated;
   }

   public long getExecutionTimestamp()
   {
      return mExecutionTimestamp;
   }

   public long getFromTimestamp()
   {
      return mFromTimestamp;
   }

   public long getToTimestamp()
   {
      return mToTimestamp;
   }
   
   /**
    * Empty base for per-data-source buffers. It is Serializable so the map entries can be
    * serialized with the outer buffer.
    */
   public static class DataSourceResultBufferBase implements Serializable {
      private static final long serialVersionUID = 8119777679291397409L;
   }
}
