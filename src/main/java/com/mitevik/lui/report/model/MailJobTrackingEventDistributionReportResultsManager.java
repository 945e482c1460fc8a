/*
 * Runs the tracking-event distribution report for one mail job and content variant on a background
 * worker thread, and caches finished results in memory, keyed by job ID and content variant ref.
 * getResultWorker hands out one running worker per key, so concurrent requests for the same report
 * share it instead of starting another. Once done, the worker removes itself from the worker
 * table. The worker reads the cached result and rebuilds it through getAndBufferReportResult when
 * none exists or the caller asked to drop outdated buffers. It stores the new result back via
 * setReportResult, then publishes it and wakes any waiting threads.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.it019.DistributionReportResultBuffer;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.MailJobTrackingEventDistributionReport;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.MailJobVariant;
import com.mitevik.lui.report.model.it012.ReportType;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;

public class MailJobTrackingEventDistributionReportResultsManager {
   /**
    * Evaluates to the simple class name followed by ".sessionKey".
    */
   public static final String REPORT_RESULTS_SESSION_KEY = MailJobTrackingEventDistributionReportResultsManager.class.getSimpleName() + ".sessionKey";
   /**
    * Finished results by job and variant; getReportResult and setReportResult tolerate this being
    * null, and setReportResult recreates it on the next store.
    */
   private Hashtable<MailJobVariant.HashKey, DistributionReportResult> mReportResults;
   /**
    * Workers still running, one per key; an entry lives from its creation in getResultWorker until
    * its run method finishes.
    */
   private final Hashtable<MailJobVariant.HashKey, ResultWorkerBase> mResultWorkers;

   public MailJobTrackingEventDistributionReportResultsManager() {
      mReportResults = new Hashtable<>();
      mResultWorkers = new Hashtable<>();
   }

   public DistributionReportResult getReportResult(String sMailJobID, Integer contentVariantRef) {
      return mReportResults == null ? null : mReportResults.get(new MailJobVariant.HashKey(sMailJobID, contentVariantRef));
   }

   public void removeReportResult(String sMailJobID, Integer contentVariantRef) {
      mReportResults.remove(new MailJobVariant.HashKey(sMailJobID, contentVariantRef));
   }

   public void setReportResult(String sMailJobID, Integer contentVariantRef, DistributionReportResult reportResult) {
      if (mReportResults == null) {
         mReportResults = new Hashtable<>();
      }
      mReportResults.put(new MailJobVariant.HashKey(sMailJobID, contentVariantRef), reportResult);
   }

   /**
    * The whole lookup-or-create runs under the worker table's lock, so two callers for the same
    * key cannot both start a worker. If a worker for the key is still running, it is returned as
    * is, and this call's discardBufferIfOutdated has no effect.
    */
   public ResultWorkerBase getResultWorker(@NotNull MailJobTrackingEventDistributionReport trackingEventsOverviewReport, final HttpSession session, final boolean discardBufferIfOutdated) throws InvalidUsageException {
      synchronized (mResultWorkers) {
         MailJob job = trackingEventsOverviewReport.getJob();
         final Integer contentVariantRef = trackingEventsOverviewReport.getContentVariantRef();
         final MailJobVariant.HashKey hashKey = new MailJobVariant.HashKey(job.getmID(), contentVariantRef);
         // The user is read from the session here, on the calling thread, and captured for the
         // worker.
         final User currentUser = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
         ResultWorkerBase resultWorker = mResultWorkers.get(hashKey);
         if (resultWorker == null) {
            resultWorker = new ResultWorker(session, job.getmID()) {
               // Synchronized so that notifyAll holds the worker's monitor. On failure the error
               // goes into the inherited fields, and mReportResult falls back to whatever was
               // cached before, which may be null. Either way waiting threads are woken and the
               // worker leaves the table, so the next request starts a fresh one.
               public synchronized void run() {
                  DistributionReportResult reportResult = MailJobTrackingEventDistributionReportResultsManager.this.getReportResult(mJobID, contentVariantRef);
                  try (Connection connection = LUIMain.getMainDBConnection()) {
                     if (reportResult == null || discardBufferIfOutdated) {
                        reportResult = getAndBufferReportResult(trackingEventsOverviewReport, reportResult, connection, currentUser);
                        MailJobTrackingEventDistributionReportResultsManager.this.setReportResult(mJobID, contentVariantRef, reportResult);
                     }
                  } catch (Throwable t) {
                     mCreationErrorLogMessage = "Unable to prepare tracking events overview report result";
                     mCreationError = t;
                  }
                  mReportResult = reportResult;
                  notifyAll();
                  mResultWorkers.remove(hashKey);
               }
            };
            mResultWorkers.put(hashKey, resultWorker);
            resultWorker.start();
         }
         return resultWorker;
      }
   }

   public static abstract class ResultWorker extends ResultWorkerBase {
      public final String mJobID;

      /**
       * Private, so instances only come from the anonymous subclass built in getResultWorker.
       */
      private ResultWorker(HttpSession session, String jobID) {
         super("TrackingEventsOverviewResultWorker", session);
         mReportType = ReportType.DISTRIBUTION;
         mJobID = jobID;
      }

      /**
       * First discards the job's buffer inside the gatekeeper if it is outdated. If a buffer
       * survives and a report was passed in, that report is returned unchanged. Otherwise a new
       * result is built from the buffer, or from scratch when the buffer is null.
       */
      protected DistributionReportResult getAndBufferReportResult(MailJobTrackingEventDistributionReport trackingEventsOverviewReport, DistributionReportResult report, Connection connection, User currentUser) throws InternalServerException, SQLException, ListservConnection.NoListservDefinedException, ZXObjectStoreException, InvalidUsageException, ReportResult.ReportResultCreationException, ReportResult.NoDataSourcesDefinedException {
         MailJob job = trackingEventsOverviewReport.getJob();
         try (@SuppressWarnings("unused")
              Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()) {
            job.discardTrackingEventOverviewResultBufferIfOutdated(connection, trackingEventsOverviewReport.getContentVariantRef(), currentUser);
         }
         DistributionReportResultBuffer trackingEventsOverviewReportResultBuffer = job.getTrackingEventsOverviewReportResultBuffer(trackingEventsOverviewReport.getContentVariantRef());
         if (trackingEventsOverviewReportResultBuffer == null) {
            LUIMain.sLogger.logSessionActivity(mSession, job, "Executing tracking events overview report, not using buffered result (this may take some time)");
         } else {
            if (report != null) {
               return report;
            }
            LUIMain.sLogger.logSessionActivity(mSession, job, "Executing tracking events overview report, using buffered result");
         }
         report = new DistributionReportResult(trackingEventsOverviewReport, new DistributionResultDisplaySettings(job.getmID(), mSession), true, trackingEventsOverviewReportResultBuffer, mSession, (User) mSession.getAttribute(User.SESSION_KEY), TimeZoneUtil.getPreferredTimeZone(mSession), LoginAction.getLocale(mSession));
         if (trackingEventsOverviewReportResultBuffer == null) {
            LUIMain.sLogger.logSessionActivity(mSession, job, "New result created (and buffer updated)");
         }
         return report;
      }
   }
}
