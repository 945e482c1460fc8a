package com.mitevik.lui.report.action;

import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.actions2.CreateNewJobViewData;
import com.mitevik.lui.hosted.action.HostedTestLists;
import com.mitevik.lui.hosted.actions2.SingleFieldDemographicsReportAction;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.report.form.SelectDemographicsReportResultBarsForm;
import com.mitevik.lui.report.model.SubscriberDemographicsReportResult;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.apache.struts.action.ActionForward;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * L36: the demographics of a list by several fields (the switch from the demographics by one field, then
 * /reports/subscriberDemographics/edit.do with the fields) count the subscribers per combination of the fields' values;
 * the combinations chosen become the recipients of a new mail job (/reports/subscriberDemographics/createJobOrTargetGroup.do).
 */
class SubscriberDemographicsReportActionTest {

	private final LUITestSession mSession = new LUITestSession();

	@Test
	void subscribersAreCountedPerCombinationAndGetAJob() throws Exception {
		LUITestSession.addUser("Dora");
		mSession.logIn("Dora");
		HostedListBase list = HostedTestLists.newList(mSession, "CITY", "TIER");
		HostedTestLists.addSubscriber(mSession, list, "ann@example.org", "Berlin", "Gold");
		HostedTestLists.addSubscriber(mSession, list, "bob@example.org", "Berlin", "Gold");
		HostedTestLists.addSubscriber(mSession, list, "cid@example.org", "Paris", "Gold");

		SingleFieldDemographicsReportAction toggle = new SingleFieldDemographicsReportAction();
		toggle.setServletRequest(mSession.request());
		toggle.setServletResponse(mSession.response());
		toggle.getModel();
		mSession.mParams.put("maximizedPage", "true");
		assertEquals("explorerFrameRecipientListDemographicsReport", toggle.toggleBetweenAdvancedAndStandardDemographicsReport());
		SelectDemographicsReportResultBarsForm form = (SelectDemographicsReportResultBarsForm) mSession.mSessionAttrs.get(SelectDemographicsReportResultBarsForm.NAME);
		assertNotNull(form);
		// the report page shows the report maximized
		mSession.mSessionAttrs.put(SubscriberDemographicsReportAction.MAXIMIZED_COMPACT_REPORT_SHOWN, Boolean.TRUE);

		mSession.mParams.clear();
		mSession.mParams.put(SubscriberDemographicsReportAction.COLUMNS_PARAM, SubscriberDemographicsReportResult.COUNT_COLUMN_PLACEHOLDER + ";CITY;TIER");
		perform("/reports/subscriberDemographics/edit.do", null);
		SubscriberDemographicsReportResult result = form.getReportResult();
		for (int w = 0; w < 100 && result.getmExecuteTimestamp() == 0; w++)
			Thread.sleep(50);
		Map<String, Integer> counts = new TreeMap<>();
		for (int i = 0; result.getmTop100Profiles()[i] != null; i++)
			counts.put(Arrays.toString(result.getmTop100Profiles()[i]), result.getmTop100Counts()[i]);
		assertEquals(Map.of("[Berlin, Gold]", 2, "[Paris, Gold]", 1), counts);

		int berlin = "Berlin".equals(result.getmTop100Profiles()[0][0]) ? 0 : 1;
		form.setmSelectedIndexes(new int[] {berlin});
		mSession.mParams.clear();
		mSession.mParams.put("createType", DemographicsReportCreateType.MAIL_JOB.toString());
		assertEquals("createMailJobFromSubscriberDemographicsReport", perform("/reports/subscriberDemographics/createJobOrTargetGroup.do", form).getName());
		assertNotNull(mSession.mSessionAttrs.get(CreateNewJobViewData.RECIPIENTS_TARGET_GROUP_SESSION_KEY));
	}

	private ActionForward perform(String pPath, SelectDemographicsReportResultBarsForm pForm) throws Exception {
		mSession.mServletPath = pPath;
		return new SubscriberDemographicsReportAction().perform(LUITestSession.mapping("view", "progress", "explorer", "error",
			"maximizedRecipientListDemographicsReport", "maximizedDatasetDemographicsReport", "createMailJobFromSubscriberDemographicsReport"),
			pForm, mSession.request(), mSession.response());
	}
}
