package com.mitevik.lui.action;

import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.form.SenderProfileForm;
import com.mitevik.lui.model.it019.SenderProfile;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * A new sender profile (/selectProfile.do, then /editProfile.do with the session form senderProfileForm) is stored:
 * selected again by its number it shows its title and address; a second new profile of the same title is refused.
 */
class EditProfileActionTest {

	private final LUITestSession mSession = new LUITestSession();

	@Test
	void createdProfileIsFoundAndADuplicateTitleRefused() throws Exception {
		LUITestSession.addUser("Paula");
		mSession.logIn("Paula");
		SenderProfileForm form = newProfile("Newsletter");
		assertEquals("explorer", perform(new EditProfileAction(), form, EditProfileAction.OK_BUTTON, "OK").getName());
		String seqNo = ((SenderProfile) mSession.mSessionAttrs.get(SenderProfile.SESSION_KEY)).getmSeqNo();

		mSession.mSessionAttrs.remove(SenderProfileForm.NAME);
		assertEquals("success", perform(new SelectProfileAction(), null, SelectProfileAction.SEQ_NO, seqNo).getName());
		SenderProfileForm found = (SenderProfileForm) mSession.mSessionAttrs.get(SenderProfileForm.NAME);
		assertEquals("Newsletter", found.getmTitle());
		assertEquals("paula@example.org", found.getmAddress());

		ActionForward refused = perform(new EditProfileAction(), newProfile("Newsletter"), EditProfileAction.OK_BUTTON, "OK");
		assertEquals("/input", refused.getPath());
		assertNotNull(mSession.mRequestAttrs.get(org.apache.struts.Globals.ERROR_KEY));
	}

	/** The start page's link to a new profile, and its page filled in as posted (Struts validates the form first) */
	private SenderProfileForm newProfile(String pTitle) throws Exception {
		assertEquals("success", perform(new SelectProfileAction(), null).getName());
		SenderProfileForm form = (SenderProfileForm) mSession.mSessionAttrs.get(SenderProfileForm.NAME);
		form.setmTitle(pTitle);
		form.setmName("Paula");
		form.setmAddress("paula@example.org");
		return form;
	}

	private ActionForward perform(Action pAction, ActionForm pForm, String... pParams) throws Exception {
		mSession.mParams.clear();
		for (int i = 0; i < pParams.length; i += 2)
			mSession.mParams.put(pParams[i], pParams[i + 1]);
		mSession.mServletPath = "/editProfile.do";
		ActionMapping mapping = LUITestSession.mapping("success", "explorer", "error", "home");
		mapping.setInput("/input");
		if (pForm != null)
			assertEquals(null, pForm.validate(mapping, mSession.request()));
		return pAction.perform(mapping, pForm, mSession.request(), mSession.response());
	}
}
