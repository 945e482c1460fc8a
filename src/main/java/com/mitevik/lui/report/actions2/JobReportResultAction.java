package com.mitevik.lui.report.actions2;

import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.io.ZXObjectStoreException;
import org.json.JSONException;
import org.json.JSONObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ViewMailJobVariantInfo;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.report.model.DistributionReportResult;
import com.mitevik.lui.report.model.ExplorerJobReportResultsManager;
import com.mitevik.lui.report.model.ReportCalculationResult;
import com.mitevik.lui.report.model.ReportResult;
import com.mitevik.lui.report.model.ResultDisplaySettings;
import com.mitevik.lui.report.model.ResultWorkerBase;
import com.mitevik.lui.report.model.SumReportResult;
import com.mitevik.lui.report.model.it012.ReportType;

import javax.servlet.http.HttpSession;

/**
 * Job report result action
 */
public class JobReportResultAction extends ReportResultActionBase
{
	private String mJobID; // job ID for which to show/hide data source

	/**
	 * Executes report request common code
	 * @param theJobID the job containing the data sources for the report
 	 * @param theSession the session
 	 * @param theRequestType - the type of reports to serve
 	 * @param theRequestJson the refresh request data, containing data source show/hide fields (can be null)

	 * @return the report result
	 *
	 * @throws InternalServerException
	 * @throws InvalidUsageException
	 * @throws ReportResultCreationException
	 */
	public static ReportCalculationResult prepareAndExecuteReportResult(
			String		theJobID, HttpSession theSession, ReportType theRequestType, JSONObject theRequestJson)
			throws InternalServerException, InvalidUsageException, ReportResult.ReportResultCreationException
	{
		// look up the job for which to show/hide data source
		MailJob aJob = LUIMain.getJobCache().getJob(theJobID);
		if (aJob == null)
			throw new InvalidUsageException("Unknown job ID: " + theJobID);

		// A null request only fetches the result. Otherwise "shown" and "dataSource" are both
		// required, and a bad or missing field becomes InternalServerException without the
		// original cause.
		if (theRequestJson != null)
		{
			try
			{
				if (theRequestJson.getBoolean("shown"))
					ResultDisplaySettings.showDataSource(theJobID, theRequestJson.getString("dataSource"), theSession);
				else
					ResultDisplaySettings.hideDataSource(theJobID, theRequestJson.getString("dataSource"), theSession);
			}
			catch (JSONException e)
			{
				throw new InternalServerException("Invalid json data in request");
			}
		}

		// get report for job from cache, create/execute report if necessary
		ExplorerJobReportResultsManager reportResultCache;
		// The job's write lock covers only the lookup or creation of the session's result cache.
		// The wait for the worker below happens outside it.
		try (Sync.Lock aLock = Sync.getWriteLock(aJob))
		{	// make sure no content updates are happening

			reportResultCache =
					(ExplorerJobReportResultsManager)theSession.getAttribute(ExplorerJobReportResultsManager.REPORT_RESULTS_SESSION_KEY);

			// Created at most once per session and reused for every job after that.
			if (reportResultCache == null)
			{
				reportResultCache = new ExplorerJobReportResultsManager();
				theSession.setAttribute(ExplorerJobReportResultsManager.REPORT_RESULTS_SESSION_KEY, reportResultCache);
			}
		}
		ResultWorkerBase aWorker = reportResultCache.getResultWorker(
				aJob, ViewMailJobVariantInfo.getSelectedContentVariantRef(theSession, aJob), theRequestType, theSession);

		// Blocks until the calculation ends. A creation error is kept for every caller sharing the
		// worker; other error details are cleared as they are read.
		aWorker.waitForResultCompletion();
		Pair<String, Throwable> error = aWorker.getCreationErrorDetails();
		if (error == null)
			error = aWorker.getAndResetErrorDetails();
		if (error != null)
		{
			// Creation errors are rethrown as they are. A missing data source definition returns
			// null, which callers must handle. Any other error is wrapped with its message.
			if (error.mSecond instanceof ReportResult.ReportResultCreationException)
				throw (ReportResult.ReportResultCreationException)error.mSecond;

			else if (error.mSecond instanceof ReportResult.NoDataSourcesDefinedException)
				return null;

			else
				throw new InternalServerException(error.mFirst, error.mSecond);
		}

		return (ReportCalculationResult)aWorker.getReportResult();
	}

	/**
	 * Add or remove data source from result by putting the specified data source ID
	 * in the session
	 *
	 * @return the result page
	 */
	public String applyShowHideDataSource()
	{
		return executeAjax(theResult -> {
			   // get report for the job from cache
			ExplorerJobReportResultsManager reportResultCache =
					(ExplorerJobReportResultsManager)mSession.getAttribute(ExplorerJobReportResultsManager.REPORT_RESULTS_SESSION_KEY);

			// look up the job for which to show/hide data source
			MailJob aJob = LUIMain.getJobCache().getJob(mJobID);

			// An unknown job ID changes nothing but still answers ok. Assumes the session cache
			// and a sum result for this job and variant already exist.
			if (aJob != null)
			{
				int aCurrContentVariantRef = ViewMailJobVariantInfo.getSelectedContentVariantRef(mSession, aJob);
				DistributionReportResult aDistResult = reportResultCache.getDistributionReportResult(mJobID, aCurrContentVariantRef);
				SumReportResult aSumResult = reportResultCache.getSumReportResult(mJobID, aCurrContentVariantRef);
				// The display settings come from the sum result, and both results are prepared
				// again after the change.
				ResultDisplaySettings aResultDisplaySettings = aSumResult.getmDisplaySettings();

				if (mShowHide)
					aResultDisplaySettings.showDataSource(mDataSourceID);

				else
					aResultDisplaySettings.hideDataSource(mDataSourceID);

				// The change is already applied in memory before store runs, so if storing fails
				// it stays in effect for this session.
				aJob.setModified();

				try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter())
				{
					aJob.store();
					aDistResult.prepareResultsForDisplay();
					aSumResult.prepareResultsForDisplay();
				}
				catch (ZXObjectStoreException e)
				{
					throw new InternalServerException("Unable to apply result settings", e);
				}
			}

			// all done
			theResult.writeOk();
		});
	}

	/**
	 * @param theJobID the jobID to set
	 */
	public void setJobID(String theJobID)
	{
		mJobID = theJobID;
	}
}
