package com.mitevik.lui.actions2;

import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.hosted.action.HostedTestLists;
import com.mitevik.lui.hosted.actions2.QuickAccessAction;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.action.MessageDetails;
import com.mitevik.lui.hosted.subs.action.OutsideSubscribeStep1Action;
import com.mitevik.lui.hosted.subs.form.OutsideSubscribeStep1Form;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;

import java.util.ListResourceBundle;
import java.util.Map;

import org.apache.struts.action.ActionForward;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The owner saves a dataset's public website settings (/hosted/publicWebsiteSettings_prepare.action,
 * editPublicWebsiteSettings_prepare and _saveChanges, as Struts 2 calls them): while it is closed for maintenance the
 * subscribe step of /list (/action/subscribeStep1.do) refuses with that message, once reopened it goes on.
 */
public class EditPublicWebsiteSettingsActionTest {

	@Test
	void closedForMaintenanceMakesTheSubscribeStepRefuse() throws Exception {
		LUITestSession owner = ownerWithDataset("Wanda");
		ListContainer container = (ListContainer) owner.mSessionAttrs.get(ListContainer.SESSION_KEY);
		saveSettings(owner, true);
		LUITestSession visitor = new LUITestSession();
		assertTrue(subscribe(visitor, container, "guest@example.org").getPath().startsWith("/message.html"));
		assertSame(MessageDetails.CLOSED_FOR_MAINTENANCE, ((MessageDetails) visitor.mSessionAttrs.get(MessageDetails.SESSION_KEY)).getmMessagePage());

		saveSettings(owner, false);
		assertTrue(subscribe(new LUITestSession(), container, "guest@example.org").getPath().startsWith("/subscribeStep2?"));
	}

	/**
	 * The join form of the subscriber access pages (/hosted/quickAccess_loadMiniForm.action, as the page
	 * asks for it): while the dataset is hidden it warns that visitors cannot join; open to all, it warns no more and posts
	 * the address to the dataset's subscribe step of /list.
	 */
	@Test
	void subscriberAccessPagesJoinFormWarnsUntilTheDatasetIsOpen() throws Exception {
		HostedTestLists.startListContext();
		LUITestSession owner = ownerWithDataset("Quinn");
		ListContainer container = (ListContainer) owner.mSessionAttrs.get(ListContainer.SESSION_KEY);
		assertTrue(miniForm(owner, container).contains(QuickAccessAction.NO_PUBLIC_ACCESS_WARNING));
		saveSettings(owner, false);
		String form = miniForm(owner, container);
		assertFalse(form.contains(QuickAccessAction.NO_PUBLIC_ACCESS_WARNING), form);
		assertTrue(form.contains("/list" + QuickAccessAction.getSubscriberBaseURL(container) + "&mContainer=" + container.getmSeqNo() + "&"), form);
	}

	/**
	 * The Edit of the list's settings page after its list left the session (only the dataset selected) fails; the
	 * dataset's settings and their edit page open all the same afterwards.
	 */
	@Test
	void datasetSettingsEditOpensAfterTheEditOfAListNoLongerSelected() throws Exception {
		LUITestSession owner = ownerWithDataset("Lena");
		ReadOnlyPublicWebsiteSettingsAction readOnly = new ReadOnlyPublicWebsiteSettingsAction();
		readOnly.setServletRequest(owner.request());
		readOnly.getModel().setForList(true);  // the list's settings page, shown while the list was selected
		EditPublicWebsiteSettingsAction edit = new EditPublicWebsiteSettingsAction();
		edit.setServletRequest(owner.request());
		edit.getModel();
		try {
			edit.prepare();
		} catch (NullPointerException e) {
			// no list in the session
		}
		readOnly = new ReadOnlyPublicWebsiteSettingsAction();
		readOnly.setServletRequest(owner.request());
		readOnly.getModel().setForList(false);  // the start page's link of the dataset
		assertEquals("redirectToInput", readOnly.prepare());
		edit = new EditPublicWebsiteSettingsAction();
		edit.setServletRequest(owner.request());
		edit.getModel();
		assertEquals("redirectToInput", edit.prepare());
		assertSame(owner.mSessionAttrs.get(ListContainer.SESSION_KEY), edit.getModel().getHostedObject());
	}

	/**
	 * The delete link of a dataset's placeholder, clicked again from the page shown before the first delete, deletes
	 * no other placeholder: the row is no longer there and the request is refused.
	 */
	@Test
	void aStaleDeleteLinkOfAPlaceholderDeletesNoOther() throws Exception {
		LUITestSession owner = ownerWithDataset("Petra");
		ListContainer container = (ListContainer) owner.mSessionAttrs.get(ListContainer.SESSION_KEY);
		addPlaceholder(owner, "alpha", "A");
		addPlaceholder(owner, "beta", "B");
		assertEquals("redirectToInput", deletePlaceholder(owner, 1));
		assertEquals("error", deletePlaceholder(owner, 1));
		assertEquals(Map.of("alpha", "A"), container.getmCustomPlaceholderValues());
	}

	/** Adds a placeholder of the session's dataset on its settings page, as its add dialog saves it */
	private static void addPlaceholder(LUITestSession pOwner, String pKey, String pValue) {
		ReadOnlyPublicWebsiteSettingsAction page = settingsPage(pOwner);
		assertEquals("redirectToInput", page.prepare());
		assertEquals("editPlaceholder", page.prepareForAddCustomValuePlaceholder());
		EditWebsitePlaceholderAction dialog = new EditWebsitePlaceholderAction();
		dialog.setServletRequest(pOwner.request());
		dialog.getModel().setPlaceholderKey(pKey);
		dialog.getModel().setCustomValue(pValue);
		assertEquals("success", dialog.saveChanges());
		assertEquals("redirectToInput", settingsPage(pOwner).prepare());
	}

	/** The delete link of the placeholder in the given row of the settings page */
	private static String deletePlaceholder(LUITestSession pOwner, int pRow) {
		ReadOnlyPublicWebsiteSettingsAction page = settingsPage(pOwner);
		page.setCustomValueEditIndex(pRow);
		return page.deleteCustomValuePlaceholder();
	}

	private static ReadOnlyPublicWebsiteSettingsAction settingsPage(LUITestSession pOwner) {
		ReadOnlyPublicWebsiteSettingsAction page = new ReadOnlyPublicWebsiteSettingsAction();
		page.setServletRequest(pOwner.request());
		page.getModel();
		return page;
	}

	private static String miniForm(LUITestSession pOwner, ListContainer pContainer) {
		pOwner.mBody.reset();
		pOwner.mParams.put(QuickAccessAction.PARAM_CONTAINER_SEQ_NO, String.valueOf(pContainer.getmSeqNo()));
		QuickAccessAction action = new QuickAccessAction();
		action.setServletRequest(pOwner.request());
		action.setServletResponse(pOwner.response());
		action.loadMiniForm();
		return pOwner.mBody.toString();
	}

	/** A logged-in owner whose session has a new dataset (as the explorer selects it) */
	public static LUITestSession ownerWithDataset(String pName) throws Exception {
		LUITestSession.addUser(pName);
		LUITestSession s = new LUITestSession();
		s.logIn(pName);
		User user = (User) s.mSessionAttrs.get(User.SESSION_KEY);
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			LUIMain.getSuppressionListCache().createSuppressionListForExistingAccount(user);
			ListContainer container = ListContainer.createDefault(user, new ListResourceBundle() {
				@Override
				protected Object[][] getContents() {
					return new Object[][] {
						{"hosted/listContainer.msg.defaultNameForScope", "Dataset of {0}"},
						{"hosted/listContainer.msg.defaultPublicDescription", "Lists of {0}"},
						{"hosted/listContainer.msg.defaultEMailColDisplayName", "Email"},
						{"hosted/listContainer.msg.defaultNameColDisplayName", "Name"}};
				}
			}).store(user);
			LUIMain.getListContainerCache().addEntryToCache(container, user);
			s.mSessionAttrs.put(ListContainer.SESSION_KEY, container);
		}
		return s;
	}

	/** Opens the session's dataset to all visitors with passwords of their own, closed for maintenance or not */
	public static void saveSettings(LUITestSession pOwner, boolean pClosed) throws Exception {
		ReadOnlyPublicWebsiteSettingsAction readOnly = new ReadOnlyPublicWebsiteSettingsAction();
		readOnly.setServletRequest(pOwner.request());
		readOnly.getModel();
		assertEquals("redirectToInput", readOnly.prepare());
		EditPublicWebsiteSettingsAction edit = new EditPublicWebsiteSettingsAction();
		edit.setServletRequest(pOwner.request());
		edit.getModel();
		assertEquals("redirectToInput", edit.prepare());
		edit = new EditPublicWebsiteSettingsAction();
		edit.setServletRequest(pOwner.request());
		EditPublicWebsiteSettingsViewData settings = edit.getModel();
		settings.setVisibilityType_Page("VISIBLE_TO_ALL");
		settings.setPasswordDefinedBySystem(false);
		settings.setAdministrationMailFromAddress("owner@example.org");
		settings.setClosedForMaintenance(pClosed);
		assertEquals("success", edit.saveChanges());
	}

	/** Posts the subscribe form of /list (address and password) in the visitor's session */
	public static ActionForward subscribe(LUITestSession pVisitor, ListContainer pContainer, String pAddress) throws Exception {
		OutsideSubscribeStep1Form step1 = new OutsideSubscribeStep1Form();
		step1.setmContainer(String.valueOf(pContainer.getmSeqNo()));
		step1.setmOwner(CacheScope.encodeCacheScope(pContainer.getmOwner()));
		step1.setmAddress(pAddress);
		step1.setmPassword("Secret123");
		step1.setmPasswordConfirm("Secret123");
		pVisitor.mParams.put("sessionId", pVisitor.session().getId());  // as the subscribe page posts it
		return new OutsideSubscribeStep1Action().perform(
			LUITestSession.mapping("subscribe", "subscribeStep2", "area", "message"), step1, pVisitor.request(), null);
	}
}
