package com.mitevik.lui.hosted.actions2;

import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.hosted.action.HostedTestLists;
import com.mitevik.lui.hosted.model.it030.HostedListBase;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The demographics of a list by one profile field (singleFieldDemographicsReport_reloadPieChart.action with
 * the field chosen) count the subscribers per value of the field.
 */
class SingleFieldDemographicsReportActionTest {

	private final LUITestSession mSession = new LUITestSession();

	@Test
	void subscribersAreCountedPerValueOfTheField() throws Exception {
		LUITestSession.addUser("Jana");
		mSession.logIn("Jana");
		HostedListBase list = HostedTestLists.newList(mSession, "FIRSTNAME");
		HostedTestLists.addSubscriber(mSession, list, "ann@example.org", "Ann");
		HostedTestLists.addSubscriber(mSession, list, "bob@example.org", "Bob");
		HostedTestLists.addSubscriber(mSession, list, "ann2@example.org", "Ann");

		mSession.mServletPath = "/singleFieldDemographicsReport_reloadPieChart.action";
		SingleFieldDemographicsReportAction action = new SingleFieldDemographicsReportAction();
		action.setServletRequest(mSession.request());
		action.setServletResponse(mSession.response());
		SingleFieldDemographicsReportViewData model = action.getModel();
		model.setSelectedColumnName(model.getJoinedUserColumns().getFromSingle(1).getmName());
		assertEquals("pieChart", action.reloadPieChart());

		Map<String, Long> counts = new TreeMap<>();
		model.getColumnValueDistribution().forEach(group -> counts.put(group.mProfileValue, group.mGroupCount));
		assertEquals(Map.of("Ann", 2L, "Bob", 1L), counts);
	}
}
