package com.mitevik.lui.actions2;

import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.hosted.action.HostedTestLists;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.model.EmailAddressReport;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The e-mail address data report (emailAddressReport_executeReport.action) of a subscriber's address finds
 * the subscription; after emailAddressReport_deleteData.action the report of the address is empty.
 */
class EmailAddressReportActionTest {

	private final LUITestSession mSession = new LUITestSession();

	@Test
	void subscriberIsInTheReportUntilItsDataIsDeleted() throws Exception {
		LUITestSession.addUser("Ines");
		mSession.logIn("Ines");
		HostedListBase list = HostedTestLists.newList(mSession);
		HostedTestLists.addSubscriber(mSession, list, "cleo@example.org");

		EmailAddressReportAction report = action();
		report.setAddress("cleo@example.org");
		assertEquals("success", report.executeReport());
		assertFalse(result().isReportEmpty());

		assertEquals("success", action().deleteData());
		assertTrue(result().isReportEmpty());
	}

	private EmailAddressReport result() {
		return (EmailAddressReport) mSession.mSessionAttrs.get(EmailAddressReportAction.REPORT_RESULT_SESSION_KEY);
	}

	private EmailAddressReportAction action() {
		mSession.mServletPath = "/emailAddressReport_executeReport.action";
		EmailAddressReportAction action = new EmailAddressReportAction();
		action.setServletRequest(mSession.request());
		action.setServletResponse(mSession.response());
		return action;
	}
}
