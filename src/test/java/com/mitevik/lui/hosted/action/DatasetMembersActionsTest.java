package com.mitevik.lui.hosted.action;

import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.hosted.action.recipientList.RecipientListWizardAction;
import com.mitevik.lui.hosted.form.AddContainerMemberForm;
import com.mitevik.lui.hosted.form.AddSubscriberForm;
import com.mitevik.lui.hosted.form.HostedRecipientListForm;
import com.mitevik.lui.hosted.model.ExposedHRLUserValues;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.User;

import java.sql.Connection;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A dataset made through every page of the list wizard with Next (the profile fields, their details
 * page, the summary); a member added through the dataset's add member page (/addMemberToContainer.do), an invalid
 * address refused back to the page; a subscriber added in one step (/addMemberToListOneStep.do), the list kept
 * selected; the dataset deleted (/hostedList/deleteContainer.do).
 */
class DatasetMembersActionsTest {

	@Test
	void datasetMadeWithNextGetsMembersAndIsDeleted() throws Exception {
		LUITestSession.addUser("Dana");
		LUITestSession s = new LUITestSession();
		s.logIn("Dana");
		User user = (User) s.mSessionAttrs.get(User.SESSION_KEY);
		s.mParams.put(SelectListContainerAction.PARAM_NEW_LIST_CONTAINER_TYPE, "NEW_STANDARD");
		post(s, new SelectListContainerAction(), "/hostedList/selectContainer.do", null);
		HostedRecipientListForm form = (HostedRecipientListForm) s.mSessionAttrs.get("hostedRecipientListForm");
		form.setmName("Club");
		assertEquals("profileFields", next(s, form, "general"));
		form.setmDefineColumnsByImport(false);
		assertEquals("profileFieldsDetails", next(s, form, "profileFields"));
		assertEquals("summary", next(s, form, "profileFieldsDetails"));
		s.mParams.clear();
		s.mParams.put(WizardAction.CURRENT_PAGE, "summary");
		s.mParams.put(WizardAction.LINK_TARGET, WizardAction.NO_TARGET);
		s.mParams.put(WizardAction.SAVE_AND_EXIT_BUTTON, "x");
		post(s, new RecipientListWizardAction(), "/hosted/recipientList/navigate.do", form);
		ProgressReporter reporter = (ProgressReporter) s.mSessionAttrs.get(ProgressReporter.SESSION_KEY);
		for (int i = 0; i < 300 && !reporter.isComplete(); i++)
			Thread.sleep(100);
		HostedListBase list = (HostedListBase) s.mSessionAttrs.get(HostedListBase.SESSION_KEY);
		ListContainer dataset = list.getListContainer();
		s.mSessionAttrs.put(ListContainer.SESSION_KEY, dataset);
		LUIMain.getSuppressionListCache().createSuppressionListForExistingAccount(user);

		AddContainerMemberForm member = new AddContainerMemberForm(dataset.getmUserColumns(), dataset.getmUserColumnsTimeStamp());
		member.setmUserColumnValue_String(0, "no-address");
		assertEquals("/JSP/hosted/addMemberToContainer.jsp", post(s, new AddMemberToContainerAction(), "/addMemberToContainer.do", member));
		assertEquals(-1, memberSeqNo(dataset, "no-address"));
		member.setmUserColumnValue_String(0, "mia@example.org");
		assertEquals("success", post(s, new AddMemberToContainerAction(), "/addMemberToContainer.do", member));
		assertTrue(memberSeqNo(dataset, "mia@example.org") > -1);

		AddSubscriberForm subscriber = new AddSubscriberForm(list, new ExposedHRLUserValues());
		subscriber.setmUserColumnValue_String(0, "leo@example.org");
		assertEquals("success", post(s, new AddSubscriberAction(), "/addMemberToListOneStep.do", subscriber));
		try (Connection c = LUIMain.getMainDBConnection()) {
			assertTrue(list.isSubscribed(dataset.getMemberInfo("leo@example.org", c).getSeqNo(), c));
		}
		assertSame(list, s.mSessionAttrs.get(HostedListBase.SESSION_KEY));

		post(s, new DeleteListContainerAction(), "/hostedList/deleteContainer.do", null);
		assertNull(LUIMain.getListContainerCache().getEntry(user, dataset.getSeqNo()));
	}

	/** Next on the given wizard page: the forward of the page that follows */
	private static String next(LUITestSession pSession, HostedRecipientListForm pForm, String pPage) throws Exception {
		pSession.mParams.clear();
		pSession.mParams.put(WizardAction.CURRENT_PAGE, pPage);
		pSession.mParams.put(WizardAction.LINK_TARGET, WizardAction.NO_TARGET);
		pSession.mParams.put(WizardAction.NEXT_BUTTON, "x");
		return post(pSession, new RecipientListWizardAction(), "/hosted/recipientList/navigate.do", pForm);
	}

	/** One request to pPath: the forward's name, or its path if it has none */
	private static String post(LUITestSession pSession, Action pAction, String pPath, ActionForm pForm) throws Exception {
		pSession.mServletPath = pPath;
		ActionMapping mapping = LUITestSession.mapping("success", "cancel", "explorer", "error", "recipientListDetails", "general",
				"listType", "profileFields", "profileFieldsDetails", "summary", "progress", "addSubscriberInputEMail");
		mapping.setInput("/JSP/hosted/addMemberToContainer.jsp");
		org.apache.struts.action.ActionForward f = pAction.perform(mapping, pForm, pSession.request(), null);
		return f.getName() != null ? f.getName() : f.getPath();
	}

	private static long memberSeqNo(ListContainer pDataset, String pAddress) throws Exception {
		try (Connection c = LUIMain.getMainDBConnection()) {
			return pDataset.getMemberInfo(pAddress, c).getSeqNo();
		}
	}
}
