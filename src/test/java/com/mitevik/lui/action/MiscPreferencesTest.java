package com.mitevik.lui.action;

import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.actions2.DatabaseConnectionAction;
import com.mitevik.lui.actions2.EditPublicWebsiteSettingsActionTest;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.PendingDoubleOptinConfirmationsTableTask;
import com.mitevik.lui.hosted.subs.action.AreaAction;
import com.mitevik.lui.hosted.subs.action.ConfirmAction;
import com.mitevik.lui.hosted.subs.action.ConfirmActionBase;
import com.mitevik.lui.hosted.subs.action.LoginAction;
import com.mitevik.lui.hosted.subs.action.OutsideSubscribeStep2Action;
import com.mitevik.lui.hosted.subs.action.UnregisterAction;
import com.mitevik.lui.hosted.subs.form.LoginForm;
import com.mitevik.lui.hosted.subs.form.OutsideSubscribeStep2Form;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.FontDefinition;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.preferences.actions2.FontListAction;

import java.sql.Connection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The font list (fontList_*.action) keeps a new font and refuses a second of the same name; a new database
 * connection saved before its type is chosen asks for the type; a member leaves the dataset from the member area
 * of /list (/action/area.do?action=unreg, then /action/unregister.do).
 */
class MiscPreferencesTest {

	@Test
	void fontListKeepsANewFontAndRefusesADuplicateName() throws Exception {
		LUITestSession.addUser("Tara");
		LUITestSession s = new LUITestSession();
		s.logIn("Tara");
		User user = (User) s.mSessionAttrs.get(User.SESSION_KEY);
		FontListAction open = font(s);
		open.getModel();
		assertEquals("input", open.openFontDialog());
		FontListAction save = font(s);
		save.getModel().setFontName("Arial");
		save.getModel().setDefaultFallback_String("SERIF");
		assertFalse(save.getModel().validate(FontList.get(user)).isEmpty());
		save.getModel().setFontName("Lato Light");
		save.setFont();
		assertTrue(s.mBody.toString("UTF-8").contains("<ok/>"));
		assertNotNull(FontList.get(user).getByFontName("Lato Light"));
	}

	/** The font chosen as the default stays the default when a font is added to the list */
	@Test
	void chosenDefaultFontStaysWhenAFontIsAdded() {
		FontList fonts = new FontList(List.of(new FontDefinition("Arial", null, FontDefinition.Fallback.SANS_SERIF),
			new FontDefinition("Verdana", null, FontDefinition.Fallback.SANS_SERIF)));
		fonts.setDefaultFont("Arial");
		assertEquals("Arial", fonts.add("Lato Light", null, FontDefinition.Fallback.SERIF, null).getDefaultFont().getFontName());
	}

	@Test
	void connectionSavedBeforeItsTypeAsksForTheType() throws Exception {
		LUITestSession.addUser("Udo");
		LUITestSession s = new LUITestSession();
		s.logIn("Udo");
		DatabaseConnectionAction prepare = new DatabaseConnectionAction();
		prepare.setServletRequest(s.request());
		prepare.getModel().setConnectionSeqNo("");
		assertEquals("redirectToInput", prepare.prepare());
		DatabaseConnectionAction save = new DatabaseConnectionAction();
		save.setServletRequest(s.request());
		save.getModel();
		assertEquals("databaseConnections/editDatabaseConnection.err.pleaseSelect",
			save.getModel().validateAndSave(false).get(0).mErrorKey);
	}

	@Test
	void memberLeavesTheDatasetFromTheArea() throws Exception {
		LUITestSession owner = EditPublicWebsiteSettingsActionTest.ownerWithDataset("Vera");
		EditPublicWebsiteSettingsActionTest.saveSettings(owner, false);
		ListContainer container = (ListContainer) owner.mSessionAttrs.get(ListContainer.SESSION_KEY);
		LUITestSession member = new LUITestSession();
		EditPublicWebsiteSettingsActionTest.subscribe(member, container, "lea@example.org");
		OutsideSubscribeStep2Form step2 = (OutsideSubscribeStep2Form) member.mSessionAttrs.get("subscribeStep2Form");
		step2.setmPasswordConfirm("Secret123");
		member.mParams.clear();
		new OutsideSubscribeStep2Action().perform(LUITestSession.mapping("subscribe", "subscribeStep2", "area", "message"), step2, member.request(), null);
		try (Connection connection = LUIMain.getMainDBConnection()) {
			member.mParams.put(ConfirmActionBase.ID_PARAM, PendingDoubleOptinConfirmationsTableTask.getInstance()
				.getConfirmationEntryForEMail("lea@example.org", container.getmSeqNo(), connection).mConfirmationID);
		}
		member.mParams.put(ConfirmActionBase.CONTAINER_PARAM, String.valueOf(container.getmSeqNo()));
		new ConfirmAction().perform(LUITestSession.mapping("area", "message"), null, member.request(), member.response());
		assertTrue(isMember(container, "lea@example.org"));
		// the member logs into the area
		LoginForm login = new LoginForm();
		login.setmContainer(String.valueOf(container.getmSeqNo()));
		login.setmOwner(CacheScope.encodeCacheScope(container.getmOwner()));
		login.setmAddress("lea@example.org");
		login.setmPassword("Secret123");
		HttpServletRequest plain = new HttpServletRequestWrapper(member.request()) {
			@Override
			public boolean isSecure() {
				return false;
			}
		};
		assertTrue(new LoginAction().perform(LUITestSession.mapping("subscribe", "area", "message", "login"), login, plain, member.response()).getPath().startsWith("/area"));
		member.mParams.clear();
		member.mParams.put("mContainer", String.valueOf(container.getmSeqNo()));
		member.mParams.put("mOwner", CacheScope.encodeCacheScope(container.getmOwner()));
		ActionMapping mapping = LUITestSession.mapping("area", "message", "login");
		member.mParams.put(AreaAction.ACTION_PARAM, AreaAction.ACTION_UNREGISTER);
		assertEquals("/message", new AreaAction().perform(mapping, null, member.request(), member.response()).getPath().replaceAll("\\?.*", ""));
		member.mParams.remove(AreaAction.ACTION_PARAM);
		new UnregisterAction().perform(mapping, null, member.request(), member.response());
		assertFalse(isMember(container, "lea@example.org"));
	}

	private static FontListAction font(LUITestSession pSession) {
		FontListAction action = new FontListAction();
		action.setServletRequest(pSession.request());
		action.setServletResponse(pSession.response());
		return action;
	}

	private static boolean isMember(ListContainer pContainer, String pAddress) throws Exception {
		try (Connection connection = LUIMain.getMainDBConnection()) {
			return pContainer.getMemberInfo(pAddress, connection, true).getSeqNo() >= 0;
		}
	}
}
