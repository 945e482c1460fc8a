package com.mitevik.lui.hosted.action;

import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.hosted.form.SelectionListEditValueForm;
import com.mitevik.lui.hosted.form.SelectionListSettingsForm;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.model.it019.User;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Selection lists through the actions as their pages post to them: a new list (/hosted/selectionList.do?newList,
 * /hosted/selectionListSettings.do) is stored for the user, and an entry added to it (?addEntry,
 * /hosted/selectionListEditValue.do) is among its values.
 */
class SelectionListActionsTest {

	@Test
	void newListGetsAnEntry() throws Exception {
		LUITestSession.addUser("Selma");
		LUITestSession s = new LUITestSession();
		s.logIn("Selma");
		s.mParams.put(SelectionListAction.NEW_LIST, "true");
		assertEquals("editSelectionListSettings", post(s, new SelectionListAction(), null));
		SelectionListSettingsForm settings = (SelectionListSettingsForm) s.mSessionAttrs.get(SelectionListSettingsForm.NAME);
		settings.setmName("Colours");
		settings.setmDescription("Favourite colours");
		settings.setmCharset("UTF-8");
		s.mParams.clear();
		assertEquals("explorer", post(s, new SelectionListSettingsAction(), settings));
		DBSelectionList list = (DBSelectionList) s.mSessionAttrs.get(DBSelectionList.SESSION_KEY);
		assertEquals("Colours", LUIMain.getSelectionListCache().getEntry((User) s.mSessionAttrs.get(User.SESSION_KEY), list.getmSeqNo()).getmName());

		s.mParams.put(SelectionListAction.ADD_ENTRY, "");
		assertEquals("editSingleValue", post(s, new SelectionListAction(), null));
		SelectionListEditValueForm entry = (SelectionListEditValueForm) s.mSessionAttrs.get(SelectionListEditValueForm.NAME);
		entry.getmSelectedEntry().setmDisplayText("Red");
		s.mParams.clear();
		assertEquals("explorer", post(s, new SelectionListEditValueAction(), entry));
		assertEquals("Red", list.getmValues().lastElement().getmDisplayText());
	}

	private static String post(LUITestSession pSession, Action pAction, ActionForm pForm) throws Exception {
		ActionForward f = pAction.perform(LUITestSession.mapping("editSelectionListSettings", "editSingleValue", "explorer",
				"progress", "errorJSP", "error"), pForm, pSession.request(), null);
		return f.getName();
	}
}
