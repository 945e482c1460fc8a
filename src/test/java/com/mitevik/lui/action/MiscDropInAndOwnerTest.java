package com.mitevik.lui.action;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.actions2.AdminDropInListAction;
import com.mitevik.lui.actions2.AdminSenderProfileListAction;
import com.mitevik.lui.form.CachedElementAdminBaseForm;
import com.mitevik.lui.form.EditDropInBaseForm;
import com.mitevik.lui.form.EditDropInDBForm;
import com.mitevik.lui.form.EditDropInFileForm;
import com.mitevik.lui.form.EditDropInTextForm;
import com.mitevik.lui.form.EditDropInURLForm;
import com.mitevik.lui.form.GroupLoginForm;
import com.mitevik.lui.form.SenderProfileForm;
import com.mitevik.lui.model.AdminDropInList;
import com.mitevik.lui.model.AdminSenderProfileList;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.DropInReplacer;
import com.mitevik.lui.model.it019.DropInElementBase;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.SenderProfile;
import com.mitevik.lui.model.it019.User;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeSet;

import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drop-ins and sender profiles as Struts calls the actions: a file drop-in and a URL drop-in made through the type switch of the drop-in
 * page (/dropIns/editDropIn*.do) give their content to a job's content; the administrator's lists move a drop-in and a
 * sender profile to another owner (adminDropInList_*, /changeDropInOwner.do, adminSenderProfileList_*, /changeProfileOwner.do).
 */
class MiscDropInAndOwnerTest {

	private static final ActionMapping MAPPING = LUITestSession.mapping("explorer", "home", "text", "file", "url", "database", "success", "error");

	@Test
	void fileAndURLDropInsGiveTheirContent() throws Exception {
		LUITestSession.addUser("Pia");
		LUITestSession s = new LUITestSession();
		s.logIn("Pia");
		User user = (User) s.mSessionAttrs.get(User.SESSION_KEY);
		Path folder = Files.createTempDirectory("dropins");
		Files.writeString(folder.resolve("hours.txt"), "Open 9-17");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/price", exchange -> {
			byte[] body = "Price 5".getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			// the folders and web addresses that the HUB's content restrictions allow
			LUIMain.getHubRegistry().put(HUBReg.Key.APPLICATION, HUBReg.Entry.DROP_IN_ALLOWED_FILES_PREFIXES, new TreeSet<>(java.util.Set.of(folder + "/")));
			LUIMain.getHubRegistry().put(HUBReg.Key.APPLICATION, HUBReg.Entry.DROP_IN_ALLOWED_URLS_PREFIXES, new TreeSet<>(java.util.Set.of("http://127.0.0.1:")));
			EditDropInFileForm file = (EditDropInFileForm) newDropIn(s, "Hours", EditDropInFileForm.class);
			s.mParams.put(EditDropInAction.OK_BUTTON, "OK");
			assertNotNull(file.validate(MAPPING, s.request()));  // no file yet
			file.setmFile(folder.resolve("hours.txt").toString());
			save(s, file);
			EditDropInURLForm url = (EditDropInURLForm) newDropIn(s, "Price", EditDropInURLForm.class);
			url.setmURL("http://127.0.0.1:" + server.getAddress().getPort() + "/price");
			save(s, url);

			StringBuilder content = new StringBuilder("{{Hours}}, {{Price}}");
			new DropInReplacer("{{", "}}", user, null, false).doReplace(content, content.toString());
			assertEquals("Open 9-17, Price 5", content.toString());
		} finally {
			server.stop(0);
		}
	}

	/** A URL drop-in whose page has moved, the server naming the new place relative to the old one, gives the moved page's content */
	@Test
	void urlDropInFollowsARelativeRedirect() throws Exception {
		LUITestSession.addUser("Remo");
		LUITestSession s = new LUITestSession();
		s.logIn("Remo");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/offer", exchange -> {
			exchange.getResponseHeaders().add("Location", "/offers/may");
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		server.createContext("/offers/may", exchange -> {
			byte[] body = "Two for one".getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			LUIMain.getHubRegistry().put(HUBReg.Key.APPLICATION, HUBReg.Entry.DROP_IN_ALLOWED_URLS_PREFIXES, new TreeSet<>(java.util.Set.of("http://127.0.0.1:")));
			EditDropInURLForm url = (EditDropInURLForm) newDropIn(s, "Offer", EditDropInURLForm.class);
			url.setmURL("http://127.0.0.1:" + server.getAddress().getPort() + "/offer");
			save(s, url);

			StringBuilder content = new StringBuilder("{{Offer}}");
			new DropInReplacer("{{", "}}", (User) s.mSessionAttrs.get(User.SESSION_KEY), null, false).doReplace(content, content.toString());
			assertEquals("Two for one", content.toString());
		} finally {
			server.stop(0);
		}
	}

	/** A URL drop-in whose page moves through an address outside the allowed prefixes is refused without that address being read */
	@Test
	void urlDropInRedirectOutsideThePrefixesIsRefused() throws Exception {
		LUITestSession.addUser("Vera");
		LUITestSession s = new LUITestSession();
		s.logIn("Vera");
		java.util.concurrent.atomic.AtomicInteger oldHits = new java.util.concurrent.atomic.AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/old/")) {
				oldHits.incrementAndGet();
			}
			String moved = Map.of("/shop/offer", "/old/offer", "/old/offer", "/shop/may").get(path);
			byte[] body = "Two for one".getBytes(StandardCharsets.ISO_8859_1);
			if (moved != null) {
				exchange.getResponseHeaders().set("Location", moved);
				exchange.sendResponseHeaders(302, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		try {
			String site = "http://127.0.0.1:" + server.getAddress().getPort();
			LUIMain.getHubRegistry().put(HUBReg.Key.APPLICATION, HUBReg.Entry.DROP_IN_ALLOWED_URLS_PREFIXES, new TreeSet<>(java.util.Set.of(site + "/shop/")));
			EditDropInURLForm url = (EditDropInURLForm) newDropIn(s, "Deal", EditDropInURLForm.class);
			url.setmURL(site + "/shop/offer");
			save(s, url);

			StringBuilder content = new StringBuilder("{{Deal}}");
			assertThrows(DropInElementCache.DropInReplacementException.class,
				() -> new DropInReplacer("{{", "}}", (User) s.mSessionAttrs.get(User.SESSION_KEY), null, false).doReplace(content, content.toString()));
			assertEquals(0, oldHits.get());
		} finally {
			server.stop(0);
		}
	}

	/**
	 * The image of a URL drop-in's HTML is fetched through its server's redirect to a relative address, and a
	 * redirect loop ends with the image unresolved instead of hanging.
	 */
	@Test
	void urlDropInImagesFollowRedirects() throws Exception {
		LUITestSession.addUser("Ugo");
		LUITestSession s = new LUITestSession();
		s.logIn("Ugo");
		User user = (User) s.mSessionAttrs.get(User.SESSION_KEY);
		byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String site = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String moved = Map.of("/moved.png", "pics/red.png", "/a.png", site + "/b.png", "/b.png", site + "/a.png").get(path);
			byte[] body = path.endsWith(".png") ? png : ("<p><img src=\"" + path.substring(1) + ".png\"></p>").getBytes(StandardCharsets.ISO_8859_1);
			if (moved != null) {
				exchange.getResponseHeaders().set("Location", moved);
				exchange.sendResponseHeaders(302, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		try {
			LUIMain.getHubRegistry().put(HUBReg.Key.APPLICATION, HUBReg.Entry.DROP_IN_ALLOWED_URLS_PREFIXES, new TreeSet<>(java.util.Set.of(site + "/")));
			for (String page : new String[] {"moved", "a"}) {
				EditDropInURLForm url = (EditDropInURLForm) newDropIn(s, page, EditDropInURLForm.class);
				url.setmURL(site + "/" + page);
				save(s, url);
			}

			Hashtable<String, HTMLBinary> binaries = new Hashtable<>();
			StringBuilder content = new StringBuilder("{{moved}}");
			new DropInReplacer("{{", "}}", binaries, user, null, false).doReplace(content, content.toString());
			assertEquals(1, binaries.size());
			assertEquals("<p><img src=\"cid:" + binaries.keys().nextElement() + "\"></p>", content.toString());

			StringBuilder loop = new StringBuilder("{{a}}");
			assertTimeoutPreemptively(Duration.ofSeconds(60), () -> assertThrows(DropInElementCache.DropInReplacementException.class,
				() -> new DropInReplacer("{{", "}}", new Hashtable<>(), user, null, false).doReplace(loop, loop.toString())));
		} finally {
			server.stop(0);
		}
	}

	/** A database drop-in saved with its own tags, opened again from the explorer (/dropIns/selectDropIn.do?no=) and saved unchanged, keeps its tags */
	@Test
	void databaseDropInKeepsItsTagsWhenSavedAgain() throws Exception {
		LUITestSession.addUser("Dora");
		LUITestSession s = new LUITestSession();
		s.logIn("Dora");
		String connection = s.newJDBCConnection("rates", "ann@example.org");
		EditDropInDBForm db = (EditDropInDBForm) newDropIn(s, "Rates", EditDropInDBForm.class);
		// the page's connection choice (its selectConnection submit)
		s.mParams.put(EditDropInAction.SELECT_DATABASE_CONNECTION_PARAM, connection);
		new EditDropInAction().perform(MAPPING, db, s.request(), s.response());
		s.mParams.clear();
		db.getmDatabaseSource().setQuery("SELECT email FROM rates");
		db.setAdvancedOptionsEnabled_Page(true);
		db.setmOpeningTag("[[");
		db.setmClosingTag("]]");
		save(s, db);
		s.mParams.clear();
		s.mParams.put(SelectDropInAction.SEQ_NO, ((DropInElementBase) s.mSessionAttrs.get(DropInElementBase.SESSION_KEY)).getmSeqNo());
		assertEquals("database", new SelectDropInAction().perform(MAPPING, null, s.request(), s.response()).getName());
		s.mParams.clear();
		save(s, (EditDropInDBForm) s.mSessionAttrs.get(EditDropInDBForm.NAME));
		DropInElementBase stored = (DropInElementBase) s.mSessionAttrs.get(DropInElementBase.SESSION_KEY);
		assertEquals("[[ ]]", stored.getmOpeningTag() + " " + stored.getmClosingTag());
	}

	@Test
	void administratorMovesADropInAndASenderProfile() throws Exception {
		LUITestSession.addUser("Rita");
		int sam = LUITestSession.addUser("Sam");
		LUITestSession rita = new LUITestSession();
		rita.logIn("Rita");
		EditDropInTextForm text = (EditDropInTextForm) newDropIn(rita, "Sign", EditDropInTextForm.class);
		text.setmText("Rita");
		rita.mParams.put(EditDropInAction.OK_BUTTON, "OK");
		save(rita, text);
		String dropIn = ((DropInElementBase) rita.mSessionAttrs.get(DropInElementBase.SESSION_KEY)).getmSeqNo();
		assertEquals("success", new SelectProfileAction().perform(MAPPING, null, rita.request(), rita.response()).getName());
		SenderProfileForm profileForm = (SenderProfileForm) rita.mSessionAttrs.get(SenderProfileForm.NAME);
		profileForm.setmTitle("Office");
		profileForm.setmName("Rita");
		profileForm.setmAddress("rita@example.org");
		rita.mParams.put(EditProfileAction.OK_BUTTON, "OK");
		new EditProfileAction().perform(MAPPING, profileForm, rita.request(), rita.response());
		String profile = ((SenderProfile) rita.mSessionAttrs.get(SenderProfile.SESSION_KEY)).getmSeqNo();

		LUITestSession admin = adminSession();
		admin.mSessionAttrs.put(AdminDropInList.SESSION_KEY, new AdminDropInList());
		admin.mSessionAttrs.put(AdminSenderProfileList.SESSION_KEY, new AdminSenderProfileList());
		AdminDropInListAction dropIns = struts2(new AdminDropInListAction(), admin);
		dropIns.setSelectedObjectSeqNos(dropIn);
		dropIns.changeObjectSelection();
		assertEquals("redirectToChangeOwnerPage", struts2(new AdminDropInListAction(), admin).showOwnerChangePage());
		CachedElementAdminBaseForm owner = (CachedElementAdminBaseForm) admin.mSessionAttrs.get(AdminDropInList.FORM_NAME);
		owner.setmUserID("N" + sam);
		assertEquals("success", new ChangeDropInOwnerAction().perform(MAPPING, owner, admin.request(), admin.response()).getName());
		AdminSenderProfileListAction profiles = struts2(new AdminSenderProfileListAction(), admin);
		profiles.setSelectedObjectSeqNos(profile);
		profiles.changeObjectSelection();
		assertEquals("redirectToChangeOwnerPage", struts2(new AdminSenderProfileListAction(), admin).showOwnerChangePage());
		owner = (CachedElementAdminBaseForm) admin.mSessionAttrs.get(AdminSenderProfileList.FORM_NAME);
		owner.setmUserID("N" + sam);
		assertEquals("success", new ChangeProfileOwnerAction().perform(MAPPING, owner, admin.request(), admin.response()).getName());

		User samUser = LUIMain.getUserCache().getUser(sam);
		try (Sync.Lock lock = Sync.getLock(DropInElementCache.MULTI_DROP_IN_LOCK, samUser)) {
			assertTrue(LUIMain.getDropInCache().existsEntryWithCompareAttribute(samUser, "Sign"));
		}
		assertNotNull(LUIMain.getProfileCache().getEntry(samUser, profile));
		assertNull(LUIMain.getProfileCache().getEntry((User) rita.mSessionAttrs.get(User.SESSION_KEY), profile));
	}

	/** The start page's new drop-in, named and switched to the given type on its page */
	private static EditDropInBaseForm newDropIn(LUITestSession pSession, String pName, Class<? extends EditDropInBaseForm> pType) throws Exception {
		pSession.mParams.clear();
		assertEquals("text", new SelectDropInAction().perform(MAPPING, null, pSession.request(), pSession.response()).getName());
		EditDropInTextForm text = (EditDropInTextForm) pSession.mSessionAttrs.get(EditDropInTextForm.NAME);
		text.setmName(pName);
		text.setmDescription(pName + " drop-in");
		if (pType == EditDropInTextForm.class) {
			return text;
		}
		text.setmType_Page(pType.getName());
		pSession.mParams.put(EditDropInAction.SWITCH_TYPE_PARAM, "switch");
		new EditDropInAction().perform(MAPPING, text, pSession.request(), pSession.response());
		pSession.mParams.clear();
		for (Object form : pSession.mSessionAttrs.values()) {
			if (pType.isInstance(form)) {
				return (EditDropInBaseForm) form;
			}
		}
		throw new AssertionError("no " + pType);
	}

	private static void save(LUITestSession pSession, EditDropInBaseForm pForm) throws Exception {
		pSession.mParams.put(EditDropInAction.OK_BUTTON, "OK");
		assertNull(pForm.validate(MAPPING, pSession.request()));
		assertEquals("explorer", new EditDropInAction().perform(MAPPING, pForm, pSession.request(), pSession.response()).getName());
	}

	/** The administrator logged in with the HUB's name and password */
	private static LUITestSession adminSession() throws Exception {
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			RegistryHub.getUserList().getAdministrator(UserList.ADMIN_SEQ_NO).setPasswordDigest(PasswordUtil.digestPassword("Admin-123"));
		}
		LUITestSession admin = new LUITestSession();
		GroupLoginForm login = new GroupLoginForm();
		login.setmUsername("admin");
		login.setmPassword("Admin-123");
		new LoginAction().perform(LUITestSession.mapping("home"), login, admin.request(), null);
		assertTrue(((User) admin.mSessionAttrs.get(User.SESSION_KEY)).isAdmin());
		return admin;
	}

	private static <A extends com.mitevik.lui.actions2.LUIStruts2ActionBase> A struts2(A pAction, LUITestSession pSession) {
		pAction.setServletRequest(pSession.request());
		pAction.setServletResponse(pSession.response());
		return pAction;
	}
}
