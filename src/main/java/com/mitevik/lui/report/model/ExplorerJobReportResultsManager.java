/*
 * Caches sum and distribution quick-report results per job and content variant, and calculates
 * them on background worker threads. getResultWorker returns the worker already running for a job
 * variant or starts a new one. That worker checks rights and job existence in prepareQuickReport,
 * then getAndBufferReportResult builds a result or reuses the cached one, and setReportResult
 * stores it. Each worker publishes its result, wakes threads waiting on its monitor and removes
 * itself from the worker table, so the next request for that variant starts a new thread. The
 * result tables are created lazily on the first store.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.it019.DistributionReportResultBuffer;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.ReportResultDataBuffer;
import com.mitevik.lui.model.it019.SumReportResultBuffer;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.MailJobVariant.HashKey;
import com.mitevik.lui.report.model.it012.ReportType;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;

public class ExplorerJobReportResultsManager
{
   /**
    * Attribute name built from the simple class name, giving
    * "ExplorerJobReportResultsManager.sessionKey".
    */
   public static final String REPORT_RESULTS_SESSION_KEY = ExplorerJobReportResultsManager.class.getSimpleName() + ".sessionKey";
   /**
    * Cached sum results keyed by job ID and content variant; null until setReportResult stores the
    * first sum result, so every reader must handle a null table.
    */
   private Hashtable<HashKey, SumReportResult> mSumReportResults;
   /**
    * Cached distribution results, with the same key scheme and the same lazy creation as the sum
    * table.
    */
   private Hashtable<HashKey, DistributionReportResult> mDistributionReportResults;
   /**
    * Keys: job / content variant keys, values: ResultWorkerBase instances.
    */
   private final Hashtable<HashKey, ResultWorkerBase> mSumResultWorkers = new Hashtable<HashKey, ResultWorkerBase>();
   /**
    * Used for distribution reports and for any report type other than SUM, because getResultWorker
    * picks this table for every non-SUM type.
    */
   private final Hashtable<HashKey, ResultWorkerBase> mDistributionResultWorkers = new Hashtable<HashKey, ResultWorkerBase>();

   /**
    * Returns null both when no sum result was ever stored and when this job variant has none
    * cached.
    */
   public SumReportResult getSumReportResult(String jobID, Integer variantID)
   {
      if (mSumReportResults == null)
      {
         return null;
      }
      return mSumReportResults.get(new HashKey(jobID, variantID));
   }

   public DistributionReportResult getDistributionReportResult(String jobID, Integer variantID)
   {
      if (mDistributionReportResults == null)
      {
         return null;
      }
      return mDistributionReportResults.get(new HashKey(jobID, variantID));
   }


   /**
    * Routes by runtime type: any result that is not a DistributionReportResult is cast to
    * SumReportResult, so another ReportCalculationResult subtype fails with ClassCastException.
    * Synchronized so each lazy table is created only once.
    */
   public synchronized void setReportResult(String jobID, Integer selectedContentVariantRef, ReportCalculationResult result)
   {
      HashKey key = new HashKey(jobID, selectedContentVariantRef);
      if (result instanceof DistributionReportResult)
      {
         if (mDistributionReportResults == null)
         {
            mDistributionReportResults = new Hashtable<HashKey, DistributionReportResult>();
         }
         mDistributionReportResults.put(key, (DistributionReportResult) result);
      }
      else
      {
         if (mSumReportResults == null)
         {
            mSumReportResults = new Hashtable<HashKey, SumReportResult>();
         }
         mSumReportResults.put(key, (SumReportResult) result);
      }
   }


   /**
    * Returns the running result worker for the job variant, starting a new one if none is running.
    */
   public ResultWorkerBase getResultWorker(final MailJob job, final Integer selectedContentVariantRef, ReportType reportType,
                                           HttpSession session)
         throws InvalidUsageException
   {
      // Locking the chosen table makes the lookup, creation and registration of a worker one step,
      // so concurrent requests for the same job variant get the same thread.
      final Hashtable<HashKey, ResultWorkerBase> workers = reportType == ReportType.SUM ? mSumResultWorkers : mDistributionResultWorkers;
      synchronized (workers)
      {
         HashKey variantKey = new HashKey(job.getmID(), selectedContentVariantRef);
         ResultWorkerBase result = workers.get(variantKey);
         if (result == null)
         {
            result = new ResultWorker(session, reportType, job.getmID())
            {
               @Override
               public synchronized void run()
               {
                  // Starts from the cached result for this variant, which may be null;
                  // getAndBufferReportResult hands it back unchanged when the job has a buffer for
                  // the variant.
                  ReportCalculationResult qrr =
                        mReportType == ReportType.DISTRIBUTION ? ExplorerJobReportResultsManager.this.getDistributionReportResult(mJobID, selectedContentVariantRef) : ExplorerJobReportResultsManager.this.getSumReportResult(mJobID, selectedContentVariantRef);
                  try
                  {
                     // prepareQuickReport must run first, because it stores the variant that
                     // getAndBufferReportResult uses to pick the buffer. Unboxing a null variant
                     // throws here and is recorded as a creation error like any other failure.
                     qrr = getAndBufferReportResult(prepareQuickReport(job, selectedContentVariantRef), qrr);
                     ExplorerJobReportResultsManager.this.setReportResult(mJobID, selectedContentVariantRef, qrr);
                  }
                  catch (Throwable ex)
                  {
                     // Failures are recorded on the worker rather than thrown, since nothing above
                     // run can catch them; qrr then keeps the previously cached result and the
                     // cache is not updated.
                     mCreationErrorLogMessage = "Unable to prepare quick report result";
                     mCreationError = ex;
                  }
                  // The result is published and waiters are notified under the worker's monitor.
                  // Only then does the worker leave the table, so later requests start a fresh
                  // calculation while current holders keep this reference.
                  mReportResult = qrr;
                  notifyAll();
                  workers.remove(variantKey);
               }
            };
            workers.put(variantKey, result);
            result.start();
         }
         return result;
      }
   }

   /**
    * Clears cached results only; running workers stay in their tables and may store a result after
    * this.
    */
   public void clear()
   {
      if (mDistributionReportResults != null)
      {
         mDistributionReportResults.clear();
      }
      if (mSumReportResults != null)
      {
         mSumReportResults.clear();
      }
   }

   /**
    * Worker thread for one job's report; the enclosing manager supplies run as an anonymous
    * subclass. mSelectedContentVariantRef carries the variant from prepareQuickReport to
    * getAndBufferReportResult.
    */
   public abstract static class ResultWorker extends ResultWorkerBase
   {
      public final String mJobID;
      private int mSelectedContentVariantRef;

      private ResultWorker(HttpSession session, ReportType reportType, String jobID)
      {
         super("QuickReportResultWorker", session);
         mReportType = reportType;
         mJobID = jobID;
      }

      /**
       * Prepares a quick report. Throws an ActionException or internal server error.
       */
      protected QuickReport prepareQuickReport(MailJob job, int selectedContentVariantRef)
            throws ActionException, InternalServerException
      {
         mSelectedContentVariantRef = selectedContentVariantRef;
         // The right is checked first; a job the job cache no longer returns a summary for is then
         // reported as deleted.
         if (!mCurrentUser.hasRightForJob(job.getmID(), UserRightType.VIEW_JOB))
         {
            throw new ActionException(new ActionError("app.err.insufficientRights"));
         }
         if (LUIMain.getJobCache().getJobSummary(job.getmID(), DummyConnection.GET_INTERNAL_CONNECTION) == null)
         {
            throw new ActionException(new ActionError("app.err.jobHasBeenDeleted"));
         }
         try
         {
            return new QuickReport(job, selectedContentVariantRef, mBundle, mCurrentUser);
         }
         catch (SQLException ex)
         {
            throw new InternalServerException("Error during execute of report (after select)", ex);
         }
      }


      /**
       * Executes a quick report.
       *
       * @param qrr A previously created result. It is returned as is if a buffered result exists for the
       *            selected job variant.
       */
      protected ReportCalculationResult getAndBufferReportResult(QuickReport qr, ReportCalculationResult qrr)
            throws InternalServerException, SQLException, ListservConnection.NoListservDefinedException,
            ZXObjectStoreException, InvalidUsageException, ReportResult.ReportResultCreationException,
            ReportResult.NoDataSourcesDefinedException
      {
         // The outdated-buffer check runs inside the global gatekeeper, which try-with-resources
         // closes even when discarding throws.
         try (Gatekeeper locker = LUIMain.GATEKEEPER.enter())
         {
            // remove outdated report result buffer, if any exists
            qr.discardReportResultBufferIfOutdated(mReportType);
         }

         MailJob job = qr.getJob();
         // The buffer is picked by the variant the quick report was prepared for.
         int selectedVariantRef = mSelectedContentVariantRef;

         // Only SUM reads the sum buffer; every other type reads the distribution buffer.
         ReportResultDataBuffer rrdb =
               mReportType == ReportType.SUM
                     ? job.getSumReportResultBuffer(selectedVariantRef)
                     : job.getDistributionReportResultBuffer(selectedVariantRef);
         if (rrdb == null)
         {
            LUIMain.sLogger.logSessionActivity(mSession, qr, "Executing quick report (of type " + mReportType + "), not using buffered result " +
                  "(this may take some time)");
         }
         else
         {
            // Example: with a buffer present for variant 3 and a result already cached for it, the
            // cached result is returned and no new object is built. With a buffer but no cached
            // result, a new result is built from the buffer.
            if (qrr != null)
            {
               return qrr;
            }
            LUIMain.sLogger.logSessionActivity(mSession, qr, "Executing quick report (of type " + mReportType + "), using buffered result");
         }

         String jobID = job.getmID();

         final User currentUser = (User) mSession.getAttribute(User.SESSION_KEY);
         ReportCalculationResult result = null;

         if (mReportType == ReportType.DISTRIBUTION)
         {
            // The buffer is cast to the subtype matching the report type. It may be null, in which
            // case the result is built without a buffered result, as the log above states.
            result = new DistributionReportResult(
                  qr,
                  new DistributionResultDisplaySettings(jobID, mSession),
                  true,
                  (DistributionReportResultBuffer) rrdb,
                  mSession,
                  (User) mSession.getAttribute(User.SESSION_KEY),
                  TimeZoneUtil.getPreferredTimeZone(mSession),
                  LoginAction.getLocale(mSession));
         }
         else
            if (mReportType == ReportType.SUM)
            {
               result = new SumReportResult(
                     qr,
                     new SumResultDisplaySettings(jobID, mSession),
                     currentUser, true,
                     (SumReportResultBuffer) rrdb,
                     mSession);
            }
            else
            {
               // Types other than SUM and DISTRIBUTION are rejected only here, after the buffer
               // lookup and logging.
               throw new InvalidUsageException();
            }

         return result;
      }

   }

}
