package com.mitevik.lui.action;

import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.form.EditDropInTextForm;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.it019.User;

import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A new text drop-in (/dropIns/selectDropIn.do) posted to /dropIns/editDropIn.do (session form editDropInTextForm, validated by Struts
 * before the action) is stored under its name; the same form with an empty name is refused by its validation.
 */
class EditDropInActionTest {

	@Test
	void textDropInIsStoredUnderItsNameAndAnEmptyNameIsRefused() throws Exception {
		LUITestSession.addUser("Dina");
		LUITestSession s = new LUITestSession();
		s.logIn("Dina");
		User user = (User) s.mSessionAttrs.get(User.SESSION_KEY);
		ActionMapping mapping = LUITestSession.mapping("explorer", "home", "text", "error");
		// the new drop-in's page (/dropIns/selectDropIn.do), whose form is then posted with OK
		assertEquals("text", new SelectDropInAction().perform(mapping, null, s.request(), s.response()).getName());
		EditDropInTextForm form = (EditDropInTextForm) s.mSessionAttrs.get(EditDropInTextForm.NAME);
		s.mParams.put(EditDropInAction.OK_BUTTON, "OK");
		form.setmDescription("Closing line");
		form.setmText("Kind regards, Dina");

		form.setmName("");
		assertNotNull(form.validate(mapping, s.request()));

		form.setmName("Greeting");
		assertEquals(null, form.validate(mapping, s.request()));
		assertFalse(exists(user, "Greeting"));
		assertEquals("explorer", new EditDropInAction().perform(mapping, form, s.request(), s.response()).getName());
		assertTrue(exists(user, "Greeting"));
	}

	private static boolean exists(User pUser, String pName) throws Exception {
		try (Sync.Lock lock = Sync.getLock(DropInElementCache.MULTI_DROP_IN_LOCK, pUser)) {
			return LUIMain.getDropInCache().existsEntryWithCompareAttribute(pUser, pName);
		}
	}
}
