package com.mitevik.lui.hosted.action;

import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.hosted.form.BounceRemovalSettingsForm;

import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The bounce removal settings opened through /hosted/selectBounceRemovalSettings.do?editBounceSettings=true and
 * posted to /hosted/editBounceRemovalSettings.do (session form bounceRemovalSettingsForm, validated by Struts): a
 * count of bounces below 1 is refused, a valid one is stored and shown when the page is opened again.
 */
class BounceRemovalSettingsActionTest {

	@Test
	void tooSmallCountIsRefusedAndValidOneStored() throws Exception {
		LUITestSession.addUser("Bert");
		LUITestSession s = new LUITestSession();
		s.logIn("Bert");
		ActionMapping mapping = LUITestSession.mapping("edit", "success");
		s.mParams.put(BounceRemovalSettingsAction.SELECT_FOR_EDIT, "true");
		assertEquals("edit", new BounceRemovalSettingsAction().perform(mapping, null, s.request(), null).getName());
		BounceRemovalSettingsForm form = (BounceRemovalSettingsForm) s.mSessionAttrs.get(BounceRemovalSettingsForm.NAME);

		s.mParams.clear();
		form.setmRemoveBounces(true);
		form.setmBouncesBeforeAction_Page("0");
		assertNotNull(form.validate(mapping, s.request()));
		form.setmBouncesBeforeAction_Page("4");
		assertNull(form.validate(mapping, s.request()));
		assertEquals("success", new BounceRemovalSettingsAction().perform(mapping, form, s.request(), null).getName());

		s.mSessionAttrs.remove(BounceRemovalSettingsForm.NAME);
		s.mParams.put(BounceRemovalSettingsAction.SELECT_FOR_EDIT, "true");
		new BounceRemovalSettingsAction().perform(mapping, null, s.request(), null);
		form = (BounceRemovalSettingsForm) s.mSessionAttrs.get(BounceRemovalSettingsForm.NAME);
		assertEquals("4", form.getmBouncesBeforeAction_Page());
	}
}
