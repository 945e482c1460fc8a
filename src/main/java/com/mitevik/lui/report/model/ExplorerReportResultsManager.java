/*
 * Keeps sum, distribution and details report results per report ID and computes them on background
 * worker threads, one per report and type. prepareAndExecuteModelReportResult loads the report,
 * applies sort-order and show/hide requests, gets or starts a worker through getResultWorker,
 * waits for it and turns recorded failures into exceptions. The worker updates cached details
 * settings, builds a new result with getAndBufferReportResult, caches it with setResultForReport
 * and removes itself from its table. The update methods patch titles, names and colours in
 * whatever results are cached.
 */
package com.mitevik.lui.report.model;

import org.json.JSONException;
import org.json.JSONObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.preferences.form.ReportPreferencesForm;
import com.mitevik.lui.report.model.it012.Report;
import com.mitevik.lui.report.model.it012.ReportType;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.awt.Color;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;

public class ExplorerReportResultsManager
{
   /**
    * Attribute name, giving "ExplorerReportResultsManager.sessionKey";
    * prepareAndExecuteModelReportResult fetches the manager from the session under it.
    */
   public static final String REPORT_RESULTS_SESSION_KEY = ExplorerReportResultsManager.class.getSimpleName() + ".sessionKey";
   /**
    * Cached results by report ID; all three result tables are created eagerly, so lookups need no
    * null checks.
    */
   private final Hashtable<Integer, SumReportResult> mSumReportResults = new Hashtable<Integer, SumReportResult>();
   /**
    * Keys: report IDs, values: ResultWorker instances.
    */
   private final Hashtable<Integer, ResultWorker> mSumResultWorkers = new Hashtable<Integer, ResultWorker>();
   private final Hashtable<Integer, DistributionReportResult> mDistributionReportResults = new Hashtable<Integer, DistributionReportResult>();
   /**
    * Keys: report IDs, values: ResultWorker instances.
    */
   private final Hashtable<Integer, ResultWorker> mDistributionResultWorkers = new Hashtable<Integer, ResultWorker>();
   private final Hashtable<Integer, DetailsReportResult> mDetailsReportResults = new Hashtable<Integer, DetailsReportResult>();
   /**
    * Keys: report IDs, values: ResultWorker instances.
    */
   private final Hashtable<Integer, ResultWorker> mDetailsResultWorkers = new Hashtable<Integer, ResultWorker>();

   /**
    * Clears cached results only; worker tables are untouched, so a running worker may re-add its
    * result after this.
    */
   public void clear()
   {
      mSumReportResults.clear();
      mDistributionReportResults.clear();
      mDetailsReportResults.clear();
   }

   /**
    * A null type removes the report's result from all three tables; a specific type touches only
    * its own table.
    */
   public void removeReportResult(Integer reportID, ReportType reportType)
   {
      if (reportType == null || reportType == ReportType.SUM)
      {
         mSumReportResults.remove(reportID);
      }
      if (reportType == null || reportType == ReportType.DISTRIBUTION)
      {
         mDistributionReportResults.remove(reportID);
      }
      if (reportType == null || reportType == ReportType.DETAILS)
      {
         mDetailsReportResults.remove(reportID);
      }
   }

   /**
    * Any type other than SUM and DISTRIBUTION, null included, reads the details table.
    */
   public ReportResult getResultForReport(Integer reportID, ReportType reportType)
   {
      ReportResult result;
      if (reportType == ReportType.SUM)
      {
         result = (ReportResult) mSumReportResults.get(reportID);
      }
      else
         if (reportType == ReportType.DISTRIBUTION)
         {
            result = (ReportResult) mDistributionReportResults.get(reportID);
         }
         else
         {
            result = (ReportResult) mDetailsReportResults.get(reportID);
         }
      return result;
   }

   /**
    * Dispatches on the result's runtime type; anything that is not a sum or distribution result is
    * cast to DetailsReportResult.
    */
   private void setResultForReport(Report report, ReportResult result)
   {
      if (result instanceof SumReportResult)
      {
         mSumReportResults.put(report.getReportID(), (SumReportResult) result);
      }
      else
         if (result instanceof DistributionReportResult)
         {
            mDistributionReportResults.put(report.getReportID(), (DistributionReportResult) result);
         }
         else
         {
            mDetailsReportResults.put(report.getReportID(), (DetailsReportResult) result);
         }
   }


   /**
    * Returns the running result worker for the report, starting a new one if none is running.
    */
   public synchronized ResultWorker getResultWorker(
         final Report report,
         ReportType reportType,
         String dataSourceIDInForm,
         HttpSession session)
   {
      // SUM and DISTRIBUTION have their own worker tables and every other type uses the details
      // table. The method locks the manager and then the table, so worker lookup and registration
      // happen as one step.
      final Hashtable<Integer, ResultWorker> workers = reportType == ReportType.SUM ? mSumResultWorkers : (reportType == ReportType.DISTRIBUTION ? mDistributionResultWorkers : mDetailsResultWorkers);
      final String finalDataSourceIDInForm = dataSourceIDInForm;

      synchronized (workers)
      {
         ResultWorker result = workers.get(report.getReportID());
         if (result == null)
         {
            result = new ResultWorker(session, reportType)
            {
               @Override
               public synchronized void run()
               {
                  // Result from the previous calculation of this report and type, or null if none
                  // is cached.
                  ReportResult rr = getResultForReport(report.getReportID(), reportType);

                  try
                  {
                     boolean determineTopResults = false;
                     DetailsReportResult drr = null;
                     // A cached details result has its display settings updated in place: the
                     // form's data source ID replaces a stored one that is null or different, and
                     // outdated settings are refreshed. Either change marks top results for
                     // recomputation.
                     if (rr instanceof DetailsReportResult)
                     {
                        drr = (DetailsReportResult) rr;
                        DetailsResultDisplaySettings settings = drr.getmDetailsResultDisplaySettings();
                        String sdsIDMemory = settings.getDataSourceId();
                        boolean dataSourceIDChanged = sdsIDMemory == null || !Util.areObjectsEqual(sdsIDMemory, finalDataSourceIDInForm);
                        if (dataSourceIDChanged)
                        {
                           // new data source selected: get data
                           settings.setDataSourceId(finalDataSourceIDInForm);
                        }
                        boolean refresh = settings.isOutdated();
                        if (refresh)
                        {
                           settings.refresh(null, null);
                        }
                        if (dataSourceIDChanged || refresh)
                        {
                           determineTopResults = true;
                        }
                     }

                     // The result is always rebuilt and recached, even when a cached one exists.
                     rr = getAndBufferReportResult(report);
                     setResultForReport(report, rr);

                     // For DETAILS the flag is forced true and drr now points at the new result,
                     // so the form's data source is applied to it whatever the cached result held.
                     // The flag is only ever true while drr is non-null, so the call below always
                     // has a result to work on.
                     if (reportType == ReportType.DETAILS)
                     {
                        determineTopResults = true;
                        drr = (DetailsReportResult) rr;
                        // new data source selected: get data
                        drr.getmDetailsResultDisplaySettings().setDataSourceId(finalDataSourceIDInForm);
                     }
                     if (rr instanceof DistributionReportResult)
                     {
                        // Distribution display settings are refreshed with the new result's period
                        // and interval size.
                        rr.getmDisplaySettings().refresh(rr.mResultPeriod, ((DistributionReportResult) rr).getIntervalSize());
                     }
                     if (determineTopResults)
                     {
                        drr.determineTopResults(report, session);
                     }
                  }
                  catch (ReportResult.NoDataSourcesDefinedException ndsdex)
                  {
                     // do nothing
                  }
                  catch (Throwable ex)
                  {
                     // Other failures are stored on the worker; prepareAndExecuteModelReportResult
                     // reads them after waiting and rethrows them.
                     mCreationErrorLogMessage = "Unable to prepare report result";
                     mCreationError = ex;
                  }
                  // Published whether or not creation failed; after a swallowed
                  // NoDataSourcesDefinedException from the rebuild, rr still holds the old cached
                  // result or null, and no error is recorded.
                  mReportResult = rr;
                  mResultCreated = true;
                  notifyAll();
                  // Removal comes after notifyAll, so the next request for this report starts a
                  // new worker while current waiters keep their reference.
                  workers.remove(report.getReportID());
               }
            };
            workers.put(report.getReportID(), result);
            result.start();
         }
         return result;
      }
   }


   public static ReportResult prepareAndExecuteModelReportResult(
         HttpSession session,
         Integer reportID,
         String dataSourceIDInForm,
         ReportType reportType,
         String displaySortOrderName,
         JSONObject json)
         throws InternalServerException, InvalidUsageException, ReportResult.ReportResultCreationException, ReportResult.NoDataSourcesDefinedException
   {
      Report report;
      // An ID of -1 or below selects the job report stored in the session instead of a cached
      // report.
      if (reportID.intValue() > -1)
      {
         report = LUIMain.getReportCache().getReport(reportID);
      }
      else
      {
         report = (Report) LUIMain.getFromSessionSafely(session, Report.SESSION_KEY_JOB_REPORT);
      }

      // A report without data sources is rejected before any worker starts.
      if (report.getDataSourceCount() == 0)
      {
         throw new ReportResult.NoDataSourcesDefinedException();
      }

      // The sort order name is parsed into DataSourceSortOrder with VALUE_DESCENDING passed as the
      // fallback, and stored in the user's report preferences.
      if (displaySortOrderName != null)
      {
         ReportPreferencesForm.setDisplaySortOrder(PreferencesUser.getFromSession(session),
                                                   Util.safeValueOf(DataSourceSortOrder.class, displaySortOrderName, DataSourceSortOrder.VALUE_DESCENDING));
      }
      if (json != null)
      {
         try
         {
            // The JSON must carry a boolean "shown" and a string "dataSource"; org.json throws
            // JSONException when either key is missing or has the wrong type, which becomes an
            // InternalServerException.
            if (json.getBoolean("shown"))
            {
               ResultDisplaySettings.showDataSource(reportID.intValue(), json.getString("dataSource"), session);
            }
            else
            {
               ResultDisplaySettings.hideDataSource(reportID.intValue(), json.getString("dataSource"), session);
            }
         }
         catch (JSONException jex)
         {
            throw new InternalServerException("Invalid json data in request");
         }
      }

      ExplorerReportResultsManager rrm = (ExplorerReportResultsManager) LUIMain.getFromSessionSafely(session, ExplorerReportResultsManager.REPORT_RESULTS_SESSION_KEY);
      ResultWorkerBase worker = rrm.getResultWorker(report, reportType, dataSourceIDInForm, session);
      // The request thread waits on the shared worker before reading its errors and result.
      worker.waitForResultCompletion();

      // A creation error is read without resetting it, so every caller sharing the worker sees it.
      Pair<String, Throwable> errorDetails = worker.getCreationErrorDetails();
      if (errorDetails == null)
         errorDetails = worker.getAndResetErrorDetails();
      if (errorDetails != null)
      {
         // The cached result for this report and type is dropped so the next request recalculates
         // it. The two report exceptions are rethrown as they are; any other cause is wrapped with
         // the worker's log message.
         rrm.removeReportResult(reportID, reportType);
         if (errorDetails.mSecond instanceof ReportResult.ReportResultCreationException)
         {
            throw (ReportResult.ReportResultCreationException) errorDetails.mSecond;
         }
         else
            if (errorDetails.mSecond instanceof ReportResult.NoDataSourcesDefinedException)
            {
               throw (ReportResult.NoDataSourcesDefinedException) errorDetails.mSecond;
            }
            else
            {
               throw new InternalServerException(errorDetails.mFirst, errorDetails.mSecond);
            }
      }

      return worker.getReportResult();
   }


   /**
    * Applies the new title to each result type cached for the report; types with nothing cached
    * are skipped.
    */
   public void updateReportTitle(Integer reportID, String newReportTitle)
   {
      ReportResult rr = (ReportResult) mSumReportResults.get(reportID);
      if (rr != null)
      {
         rr.updateReportTitle(newReportTitle);
      }
      rr = (ReportResult) mDistributionReportResults.get(reportID);
      if (rr != null)
      {
         rr.updateReportTitle(newReportTitle);
      }
      rr = (ReportResult) mDetailsReportResults.get(reportID);
      if (rr != null)
      {
         rr.updateReportTitle(newReportTitle);
      }
   }

   /**
    * Same pattern as updateReportTitle, passing the data source ID through to each cached result.
    */
   public void updateDataSourceName(Integer reportID, String dataSourceId, String newDataSourceName)
   {
      ReportResult rr = (ReportResult) mSumReportResults.get(reportID);
      if (rr != null)
      {
         rr.updateDataSourceName(dataSourceId, newDataSourceName);
      }
      rr = (ReportResult) mDistributionReportResults.get(reportID);
      if (rr != null)
      {
         rr.updateDataSourceName(dataSourceId, newDataSourceName);
      }
      rr = (ReportResult) mDetailsReportResults.get(reportID);
      if (rr != null)
      {
         rr.updateDataSourceName(dataSourceId, newDataSourceName);
      }
   }

   /**
    * Same pattern again, for the data source colour.
    */
   public void updateDataSourceColor(Integer reportID, String dataSourceId, Color newDataSourceColor)
   {
      ReportResult rr = (ReportResult) mSumReportResults.get(reportID);
      if (rr != null)
      {
         rr.updateDataSourceColor(dataSourceId, newDataSourceColor);
      }
      rr = (ReportResult) mDistributionReportResults.get(reportID);
      if (rr != null)
      {
         rr.updateDataSourceColor(dataSourceId, newDataSourceColor);
      }
      rr = (ReportResult) mDetailsReportResults.get(reportID);
      if (rr != null)
      {
         rr.updateDataSourceColor(dataSourceId, newDataSourceColor);
      }
   }


   /**
    * Worker thread for one report and type; the private constructor lets only the enclosing
    * manager create it, which it does with an anonymous subclass supplying run.
    */
   public abstract static class ResultWorker extends ResultWorkerBase
   {
      private ResultWorker(final HttpSession session, ReportType reportType)
      {
         super("ModelReportResultWorker", session);
         mReportType = reportType;
      }

      protected ReportResult getAndBufferReportResult(Report report)
            throws InternalServerException, SQLException, ListservConnection.NoListservDefinedException, InvalidUsageException, ReportResult.NoDataSourcesDefinedException
      {
         // The outdated-buffer check runs inside the global gatekeeper, released by
         // try-with-resources even if discarding throws.
         try (Gatekeeper locker = LUIMain.GATEKEEPER.enter())
         {
            // remove outdated report result buffer, if any exists
            report.discardReportResultBufferIfOutdated(mReportType);
         }

         final User currentUser = (User) mSession.getAttribute(User.SESSION_KEY);
         ReportResult result;

         // Each type pairs the report with new display settings; sum and distribution results also
         // get the report's buffer, details results get none. Any other type, null included,
         // throws InvalidUsageException.
         if (mReportType == ReportType.DISTRIBUTION)
         {
            result = new DistributionReportResult(
                  report,
                  new DistributionResultDisplaySettings(report.getReportID().intValue(), mSession),
                  true,
                  report.getDistributionResultDataBuffer(),
                  mSession,
                  (User) mSession.getAttribute(User.SESSION_KEY),
                  TimeZoneUtil.getPreferredTimeZone(mSession),
                  LoginAction.getLocale(mSession));
         }
         else
            if (mReportType == ReportType.SUM)
            {
               result = new SumReportResult(
                     report,
                     new SumResultDisplaySettings(report.getReportID().intValue(), mSession),
                     currentUser, true,
                     report.getSumResultDataBuffer(), mSession);
            }
            else
               if (mReportType == ReportType.DETAILS)
               {
                  result = new DetailsReportResult(
                        report,
                        new DetailsResultDisplaySettings(report.getReportID(), mSession),
                        mSession);
               }
               else
               {
                  throw new InvalidUsageException();
               }

         return result;
      }
   }


}
