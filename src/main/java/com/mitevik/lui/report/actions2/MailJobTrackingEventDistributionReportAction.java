/*
 * Fetches the tracking-event distribution report result for one mail job and blocks until it is
 * ready. The job is looked up in the job cache by ID, or taken from the session when no ID is
 * passed. The report is then requested from the job for the given user and the content variant
 * selected in the session. A results manager kept in the session supplies the worker that computes
 * the result. When the worker fails, the manager's result for this job and variant is removed and
 * the error is rethrown.
 */
package com.mitevik.lui.report.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Pair;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.LUIStruts2ActionBase;
import com.mitevik.lui.model.ViewMailJobVariantInfo;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.MailJobTrackingEventDistributionReport;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.report.model.DistributionReportResult;
import com.mitevik.lui.report.model.MailJobTrackingEventDistributionReportResultsManager;
import com.mitevik.lui.report.model.ReportResult;
import com.mitevik.lui.report.model.ResultWorkerBase;

import javax.servlet.http.HttpSession;

public class MailJobTrackingEventDistributionReportAction extends LUIStruts2ActionBase {

	public static DistributionReportResult prepareAndExecuteModelReportResult(
		String pJobID,
		User pUser,
		HttpSession pSession
		) throws InternalServerException, InvalidUsageException, ReportResult.ReportResultCreationException, ReportResult.NoDataSourcesDefinedException {

		final MailJob job;

		if (pJobID != null) {
			job = LUIMain.getJobCache().getJob(pJobID);
		}
		else {
			// Without an ID the session's job is used and its ID is adopted, so the removal on
			// failure below still has a key.
			job = (MailJob) LUIMain.getFromSessionSafely(pSession, MailJob.SESSION_KEY);
			pJobID = job.getmID();
		}

		MailJobTrackingEventDistributionReport lReport = job.getTrackingEventsOverviewReport(
			pUser,
			ViewMailJobVariantInfo.getSelectedContentVariantRef(pSession, job)
		);

		MailJobTrackingEventDistributionReportResultsManager trackingManager =
			(MailJobTrackingEventDistributionReportResultsManager) LUIMain.getFromSessionSafely(pSession,
				MailJobTrackingEventDistributionReportResultsManager.REPORT_RESULTS_SESSION_KEY);

		// waitForResultCompletion blocks this request thread until the worker is done, and only
		// after that are its error details read.
		ResultWorkerBase trackingWorker = trackingManager.getResultWorker(lReport, pSession, true);
		trackingWorker.waitForResultCompletion();

		Pair<String, Throwable> lErrorDetails = trackingWorker.getAndResetErrorDetails();

		if (lErrorDetails != null) {
			trackingManager.removeReportResult(pJobID, lReport.getContentVariantRef());

			// The two report exceptions pass through unchanged, so callers can tell missing data
			// sources from creation failures; any other cause is wrapped together with the
			// worker's message.
			if (lErrorDetails.mSecond instanceof ReportResult.ReportResultCreationException) {
				throw (ReportResult.ReportResultCreationException) lErrorDetails.mSecond;
			}
			else if (lErrorDetails.mSecond instanceof ReportResult.NoDataSourcesDefinedException) {
				throw (ReportResult.NoDataSourcesDefinedException) lErrorDetails.mSecond;
			}
			else {
				throw new InternalServerException(lErrorDetails.mFirst, lErrorDetails.mSecond);
			}
		}
		else {
			return (DistributionReportResult) trackingWorker.getReportResult();
		}

	}

}
