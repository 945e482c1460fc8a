package com.mitevik.lui.report.action;

import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.actions2.CreateNewJobViewData;
import com.mitevik.lui.actions2.HostedObjectSubsetSelectionViewData;
import com.mitevik.lui.hosted.action.HostedTestLists;
import com.mitevik.lui.hosted.actions2.SingleFieldDemographicsReportAction;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.report.form.SelectDemographicsReportResultBarsForm;
import com.mitevik.lui.report.model.SubscriberDemographicsReportResult;
import com.mitevik.lui.targetGroups.form.TargetGroupDatasetMembersForm;
import com.mitevik.lui.targetGroups.form.TargetGroupHostedRecipientListForm;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.apache.struts.action.ActionForward;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The demographics of a list by several fields (the switch from the demographics by one field, then
 * /reports/subscriberDemographics/edit.do with the fields) count the subscribers per combination of the fields' values;
 * the combinations chosen become the recipients of a new mail job (/reports/subscriberDemographics/createJobOrTargetGroup.do)
 * or a new target group of the list, whose source page names the dataset and the list;
 * the report of a dataset is the dataset's; the combinations ticked in a dataset's report become the condition of a new
 * target group.
 */
class SubscriberDemographicsReportActionTest {

	private final LUITestSession mSession = new LUITestSession();

	@Test
	void subscribersAreCountedPerCombinationAndGetAJobOrATargetGroup() throws Exception {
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

		mSession.mParams.put("createType", DemographicsReportCreateType.TARGET_GROUP.toString());
		assertEquals("editHostedRecipientList", perform("/reports/subscriberDemographics/createJobOrTargetGroup.do", form).getName());
		HostedObjectSubsetSelectionViewData source = ((TargetGroupHostedRecipientListForm) mSession.mSessionAttrs.get(TargetGroupHostedRecipientListForm.NAME)).getSubsetSelection();
		assertEquals(list.getListContainer().getmName() + ", " + list.getmName(), source.getViewedContainerName() + ", " + source.getViewedObjectName());
	}

	@Test
	void reportOfADatasetIsTheDatasets() throws Exception {
		LUITestSession.addUser("Ede");
		mSession.logIn("Ede");
		ListContainer dataset = HostedTestLists.newList(mSession, "CITY").getListContainer();
		// the dataset selected, not its list
		mSession.mSessionAttrs.remove(HostedListBase.SESSION_KEY);
		showSeveralFieldsReport();
		SubscriberDemographicsReportResult result = (SubscriberDemographicsReportResult) mSession.mSessionAttrs.get(SubscriberDemographicsReportResult.SESSION_KEY);
		// the report's own dataset, which its computation without the session's form (edit.do) takes
		assertSame(dataset, result.getHostedObject((User) mSession.mSessionAttrs.get(User.SESSION_KEY)));
	}

	@Test
	void combinationsTickedInADatasetsReportBecomeATargetGroupsCondition() throws Exception {
		LUITestSession.addUser("Fritz");
		mSession.logIn("Fritz");
		HostedListBase list = HostedTestLists.newList(mSession, "CITY");
		HostedTestLists.addSubscriber(mSession, list, "ann@example.org", "Berlin");
		HostedTestLists.addSubscriber(mSession, list, "cid@example.org", "Paris");
		HostedTestLists.addSubscriber(mSession, list, "eve@example.org", "Rome");
		mSession.mSessionAttrs.remove(HostedListBase.SESSION_KEY);
		showSeveralFieldsReport();
		SelectDemographicsReportResultBarsForm form = (SelectDemographicsReportResultBarsForm) mSession.mSessionAttrs.get(SelectDemographicsReportResultBarsForm.NAME);
		mSession.mSessionAttrs.put(SubscriberDemographicsReportAction.MAXIMIZED_COMPACT_REPORT_SHOWN, Boolean.TRUE);
		mSession.mParams.clear();
		mSession.mParams.put(SubscriberDemographicsReportAction.COLUMNS_PARAM, SubscriberDemographicsReportResult.COUNT_COLUMN_PLACEHOLDER + ";CITY");
		perform("/reports/subscriberDemographics/edit.do", null);
		SubscriberDemographicsReportResult result = form.getReportResult();
		for (int w = 0; w < 100 && result.getmExecuteTimestamp() == 0; w++)
			Thread.sleep(50);
		int[] ticked = new int[2];
		for (int i = 0, n = 0; i < 3; i++)
			if (!"Rome".equals(result.getmTop100Profiles()[i][0]))
				ticked[n++] = i;
		form.setmSelectedIndexes(ticked);
		mSession.mParams.clear();
		mSession.mParams.put("createType", DemographicsReportCreateType.TARGET_GROUP.toString());
		assertEquals("editDataset", perform("/reports/subscriberDemographics/createJobOrTargetGroup.do", form).getName());
		TargetGroupDatasetMembersForm group = (TargetGroupDatasetMembersForm) mSession.mSessionAttrs.get(TargetGroupDatasetMembersForm.NAME);
		String condition = group.getDatasetSource().getSubscriberSubsetDescription((User) mSession.mSessionAttrs.get(User.SESSION_KEY), LUIMain.getBundle(mSession.session()));
		assertTrue(condition.contains("CITY is \"Berlin\" or CITY is \"Paris\"") || condition.contains("CITY is \"Paris\" or CITY is \"Berlin\""), condition);
		assertFalse(condition.contains("Rome"), condition);
	}

	private ActionForward perform(String pPath, SelectDemographicsReportResultBarsForm pForm) throws Exception {
		mSession.mServletPath = pPath;
		return new SubscriberDemographicsReportAction().perform(LUITestSession.mapping("view", "progress", "explorer", "error",
			"maximizedRecipientListDemographicsReport", "maximizedDatasetDemographicsReport", "createMailJobFromSubscriberDemographicsReport", "editDataset", "editHostedRecipientList"),
			pForm, mSession.request(), mSession.response());
	}

	/** The switch from the demographics by one field to those by several fields, for the session's dataset. */
	private void showSeveralFieldsReport() throws Exception {
		SingleFieldDemographicsReportAction toggle = new SingleFieldDemographicsReportAction();
		toggle.setServletRequest(mSession.request());
		toggle.setServletResponse(mSession.response());
		toggle.getModel();
		mSession.mParams.put("maximizedPage", "true");
		toggle.toggleBetweenAdvancedAndStandardDemographicsReport();
	}
}
