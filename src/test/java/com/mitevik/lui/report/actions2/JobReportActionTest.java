package com.mitevik.lui.report.actions2;

import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.report.model.it012.Report;

import java.time.ZonedDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A quick report on jobs selected in the job list that are all gone since (jobReport_prepareForQuickReport,
 * _showReport) covers today: its period starts at the start of the day, not after its end.
 */
class JobReportActionTest {

	private final LUITestSession mSession = new LUITestSession();

	@Test
	void quickReportOnJobsGoneSinceCoversToday() throws Exception {
		LUITestSession.addUser("Rhea");
		mSession.logIn("Rhea");
		((JobList) mSession.mSessionAttrs.get(JobList.SESSION_KEY)).setSelectedJobs(List.of("GONE1", "GONE2"), false);
		assertEquals("redirectToInput", quickReport().prepareForQuickReport());
		assertEquals("redirectToReportResult", quickReport().showReport());
		Report report = (Report) mSession.mSessionAttrs.get(Report.SESSION_KEY_JOB_REPORT);
		ZonedDateTime from = report.getPeriodSettings().getReportResultPeriod().mZonedFrom;
		assertTrue(!from.isAfter(ZonedDateTime.now()) && from.isAfter(ZonedDateTime.now().minusDays(1)), from.toString());
	}

	private JobReportAction quickReport() {
		mSession.mParams.clear();
		JobReportAction action = new JobReportAction();
		action.setServletRequest(mSession.request());
		action.setServletResponse(mSession.response());
		action.getModel();
		return action;
	}
}
