package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.LoginForm;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.LUITestStarter;
import com.mitevik.lui.form.GroupLoginForm;
import com.mitevik.lui.hosted.action.UploadSuppressionListAddressesAction;
import com.mitevik.lui.hosted.form.UploadSuppressionListAddressesForm;
import com.mitevik.lui.hosted.model.SuppressionList;
import com.mitevik.lui.model.it019.Administrator;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import org.apache.struts.upload.FormFile;
import org.apache.struts2.interceptor.ServletRequestAware;
import org.apache.struts2.interceptor.ServletResponseAware;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The administrator creates two suppression lists (/hosted/suppressionList/list_*.action), a second list of a
 * name in use refused; imports a file of addresses into the first (listImportEntries_*, the file through
 * /hosted/suppressionList/uploadAddresses.do), its invalid line left out; and copies the first's addresses into the
 * second (listCopyEntries_*).
 */
class SuppressionListsAdministrationTest {

	@Test
	void createdListGetsImportedAddressesThatAreCopied() throws Exception {
		LUITestStarter.start();
		LUITestSession s = new LUITestSession();
		// the session of the administrator as the switch from the HUB leaves it
		User admin = LUIMain.getUserCache().getUser(-2);
		s.mSessionAttrs.put(User.SESSION_KEY, admin);
		PreferencesUser.getPreferences(admin, s.session());
		GroupLoginForm login = new GroupLoginForm();
		login.initAdministrator((Administrator) admin);
		login.initUser(admin);
		s.mSessionAttrs.put(LoginForm.SESSION_KEY, login);

		SuppressionList blocked = create(s, "Blocked");
		SuppressionList copied = create(s, "Copied");
		SuppressionListEditAction again = action(s, new SuppressionListEditAction());
		again.setName("Blocked");
		assertEquals("input", again.create());

		open(s, blocked);
		assertEquals("input", action(s, new SuppressionListImportEntriesAction()).prepareForImport());
		assertEquals("showUploadPage", action(s, new SuppressionListImportEntriesAction()).showUploadPage());
		UploadSuppressionListAddressesForm upload = (UploadSuppressionListAddressesForm) s.mSessionAttrs.get(UploadSuppressionListAddressesForm.NAME);
		upload.setmUploadedFile(file("spam@example.org\nno address\njunk@example.org\n"));
		s.mServletPath = "/hosted/suppressionList/uploadAddresses.do";
		new UploadSuppressionListAddressesAction().perform(LUITestSession.mapping("success"), upload, s.request(), null);
		SuppressionListImportEntriesAction launch = action(s, new SuppressionListImportEntriesAction());
		launch.getModel().setUpdateType("ADD");
		launch.launch();
		waitForReporter(s);
		assertTrue(suppressed(blocked, "spam@example.org") && suppressed(blocked, "junk@example.org"));
		assertFalse(suppressed(blocked, "no address"));

		open(s, copied);
		SuppressionListCopyEntriesAction copy = action(s, new SuppressionListCopyEntriesAction());
		assertEquals("input", copy.prepareForCopy());
		copy.getModel().setSourceSeqNo(blocked.getmSeqNo());
		copy.launch();
		waitForReporter(s);
		assertTrue(suppressed(copied, "spam@example.org") && suppressed(copied, "junk@example.org"));
	}

	/** A new list made on the create page; the list */
	private static SuppressionList create(LUITestSession pSession, String pName) throws Exception {
		assertEquals(SuppressionListEditAction.CREATE_INPUT, action(pSession, new SuppressionListEditAction()).prepareForCreate());
		SuppressionListEditAction create = action(pSession, new SuppressionListEditAction());
		create.setName(pName);
		assertEquals(SuppressionListEditAction.SHOW_LISTS, create.create());
		return LUIMain.getSuppressionListCache().getListForSeqNo(create.getSuppressionListSeqNo());
	}

	/** The list opened from the list of lists */
	private static void open(LUITestSession pSession, SuppressionList pList) {
		action(pSession, new SuppressionListEditAction()).showAll();
		SuppressionListEditAction show = action(pSession, new SuppressionListEditAction());
		show.setSuppressionListSeqNo(pList.getmSeqNo());
		assertEquals(SuppressionListEditAction.SHOW_ADDRESSES, show.show());
	}

	private static <T extends ServletRequestAware & ServletResponseAware> T action(LUITestSession pSession, T pAction) {
		pAction.setServletRequest(pSession.request());
		pAction.setServletResponse(pSession.response());
		if (pAction instanceof SuppressionListEntriesActionBase<?> entries)
			entries.getModel();
		return pAction;
	}

	private static void waitForReporter(LUITestSession pSession) throws Exception {
		ProgressReporter reporter = (ProgressReporter) pSession.mSessionAttrs.get(ProgressReporter.SESSION_KEY);
		for (int i = 0; i < 300 && !reporter.isComplete(); i++)
			Thread.sleep(100);
		assertFalse(reporter.isFailed());
	}

	private static boolean suppressed(SuppressionList pList, String pAddress) throws Exception {
		try (Connection c = LUIMain.getMainDBConnection()) {
			return pList.isAddressSuppressed(pAddress, c);
		}
	}

	/** An uploaded text file with the given content */
	private static FormFile file(String pContent) {
		byte[] bytes = pContent.getBytes(StandardCharsets.UTF_8);
		return (FormFile) Proxy.newProxyInstance(FormFile.class.getClassLoader(), new Class<?>[] {FormFile.class},
				(p, m, a) -> switch (m.getName()) {
					case "getFileName" -> "addresses.txt";
					case "getContentType" -> "text/plain";
					case "getFileSize" -> bytes.length;
					case "getInputStream" -> new ByteArrayInputStream(bytes);
					default -> null;
				});
	}
}
