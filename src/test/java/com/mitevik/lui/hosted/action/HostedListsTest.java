package com.mitevik.lui.hosted.action;

import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.hosted.action.recipientList.RecipientListWizardAction;
import com.mitevik.lui.hosted.form.AddSubscriberForm;
import com.mitevik.lui.hosted.form.EditSubscriberForm;
import com.mitevik.lui.hosted.form.HostedRecipientListForm;
import com.mitevik.lui.hosted.model.ExposedHRLUserValues;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.User;

import java.sql.Connection;

import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Hosted datasets, lists and their subscribers through the actions as their pages post to them:
 * the list wizard (/hostedList/selectContainer.do, /hosted/recipientList/navigate.do) stores a new
 * dataset with its list, fields and table; a subscriber is added to the list
 * (/addSubscriberInputEMail.do, /addMemberToList.do) and edited (/editSubscriberContainerValues.do).
 */
class HostedListsTest {

	private static final ActionMapping WIZARD = LUITestSession.mapping("general", "listType", "profileFields",
			"profileFieldsDetails", "summary", "progress", "error", "cancel", "explorer");

	@Test
	void newListWizardStoresDatasetWithListAndTable() throws Exception {
		LUITestSession s = newList("Pia");
		HostedListBase list = (HostedListBase) s.mSessionAttrs.get(HostedListBase.SESSION_KEY);
		ListContainer dataset = LUIMain.getListContainerCache().getEntry((User) s.mSessionAttrs.get(User.SESSION_KEY),
				list.getListContainer().getSeqNo());
		assertEquals("Newsletter", dataset.getHostedList(list.getmSeqNo()).getmName());
		assertEquals("EMAIL", dataset.getmUserColumns().getFromAll(0).getmName());
		assertTrue(dataset.ismTableCreated());
	}

	@Test
	void subscriberIsAddedAndEdited() throws Exception {
		LUITestSession s = newList("Rita");
		HostedListBase list = (HostedListBase) s.mSessionAttrs.get(HostedListBase.SESSION_KEY);
		s.mSessionAttrs.put(ListContainer.SESSION_KEY, list.getListContainer());
		// the account's suppression list, which LUI makes for accounts it finds at its start
		LUIMain.getSuppressionListCache().createSuppressionListForExistingAccount((User) s.mSessionAttrs.get(User.SESSION_KEY));
		AddSubscriberForm add = new AddSubscriberForm(list, new ExposedHRLUserValues());
		add.setmUserColumnValue_String(0, "ann@example.org");
		assertEquals("success", post(s, new AddSubscriberAction(), "/addSubscriberInputEMail.do", add));
		assertEquals("success", post(s, new AddSubscriberAction(), "/addMemberToList.do", add));
		long seqNo = member(list, "ann@example.org");
		assertTrue(seqNo > -1);

		s.mParams.put(SelectSubscriberAction.EDIT_CONTAINER_VALUES_FOR_SUBSCRIBER, "true");
		s.mParams.put(SelectSubscriberAction.PARAM_SUBSCRIBER_SEQNO, String.valueOf(seqNo));
		post(s, new SelectSubscriberAction(), "/hostedList/selectSubscriber.do", null);
		EditSubscriberForm edit = (EditSubscriberForm) s.mSessionAttrs.get("editSubscriberContainerValuesForm");
		edit.setmUserColumnValue_String(0, "anna@example.org");
		s.mParams.clear();
		post(s, new EditSubscriberAction(), "/editSubscriberContainerValues.do", edit);
		assertEquals(seqNo, member(list, "anna@example.org"));
		assertEquals(-1, member(list, "ann@example.org"));
	}

	/** Logs a new account in and makes a dataset with the list "Newsletter" through the list wizard */
	private static LUITestSession newList(String pUser) throws Exception {
		LUITestSession.addUser(pUser);
		LUITestSession s = new LUITestSession();
		s.logIn(pUser);
		s.mParams.put(SelectListContainerAction.PARAM_NEW_LIST_CONTAINER_TYPE, "NEW_STANDARD");
		assertEquals("recipientListDetails", post(s, new SelectListContainerAction(), "/hostedList/selectContainer.do", null));
		HostedRecipientListForm form = (HostedRecipientListForm) s.mSessionAttrs.get("hostedRecipientListForm");
		form.setmName("Newsletter");
		// fields defined here, not by an import (the profile fields page's choice)
		form.setmDefineColumnsByImport(false);
		s.mParams.clear();
		s.mParams.put(WizardAction.CURRENT_PAGE, "profileFields");
		s.mParams.put(WizardAction.LINK_TARGET, WizardAction.NO_TARGET);
		s.mParams.put(WizardAction.SAVE_AND_EXIT_BUTTON, "x");
		assertNotEquals("error", new RecipientListWizardAction().perform(WIZARD, form, s.request(), null).getName());
		ProgressReporter reporter = (ProgressReporter) s.mSessionAttrs.get(ProgressReporter.SESSION_KEY);
		for (int i = 0; i < 300 && !reporter.isComplete(); i++)
			Thread.sleep(100);
		assertTrue(reporter.isComplete() && !reporter.isFailed(), String.valueOf(s.mRequestAttrs));
		s.mParams.clear();
		return s;
	}

	/** One request to pPath: the forward's name, or its path if it has none */
	private static String post(LUITestSession pSession, org.apache.struts.action.Action pAction, String pPath,
			org.apache.struts.action.ActionForm pForm) throws Exception {
		pSession.mServletPath = pPath;
		org.apache.struts.action.ActionForward f = pAction.perform(
				LUITestSession.mapping("success", "cancel", "explorer", "error", "recipientListDetails", "editSubscriberContainerValues",
						"addSubscriberInputEMail"), pForm, pSession.request(), null);
		assertTrue(f != null && !"error".equals(f.getName()), String.valueOf(pSession.mRequestAttrs));
		return f.getName() != null ? f.getName() : f.getPath();
	}

	private static long member(HostedListBase pList, String pAddress) throws Exception {
		try (Connection conn = LUIMain.getMainDBConnection()) {
			return pList.getListContainer().getMemberInfo(pAddress, conn).getSeqNo();
		}
	}
}
