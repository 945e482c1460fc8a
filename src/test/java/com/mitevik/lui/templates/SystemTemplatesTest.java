package com.mitevik.lui.templates;

import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.struts.LoginForm;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.action.SelectJobDetailAction;
import com.mitevik.lui.action.SetContentAction;
import com.mitevik.lui.action.SetHTMLContentAction;
import com.mitevik.lui.action.SetPlainContentAction;
import com.mitevik.lui.actions2.CreateMailJobAction;
import com.mitevik.lui.actions2.ExplorerNavigationAction;
import com.mitevik.lui.actions2.TemplateGalleryAction;
import com.mitevik.lui.form.CachedElementAdminBaseForm;
import com.mitevik.lui.form.GroupLoginForm;
import com.mitevik.lui.form.HTMLContentForm;
import com.mitevik.lui.form.PlainContentForm;
import com.mitevik.lui.hosted.action.HostedTestLists;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeAnchorType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.it019.Administrator;
import com.mitevik.lui.model.it019.HTMLContent;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.recipients.action.simpleHosted.SimpleHostedRecipientsRecipientsWizardAction;
import com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm;
import com.mitevik.lui.templates.action.ChangeTemplateOwnerAction;
import com.mitevik.lui.templates.actions2.TemplatePlaceholderValuesAction;
import com.mitevik.lui.templates.actions2.TemplateUsageType;
import com.mitevik.lui.templates.actions2.AdminTemplateListAction;
import com.mitevik.lui.templates.actions2.CopySystemTemplateAction;
import com.mitevik.lui.templates.actions2.UserTemplateToSystemTemplateAction;
import com.mitevik.lui.templates.actions2.UserTemplateToSystemTemplateViewData;
import com.mitevik.lui.templates.model.AdminTemplateList;
import com.mitevik.lui.templates.model.SystemExpertTemplateNodeContent;
import com.mitevik.lui.templates.model.TemplateCache;
import com.mitevik.lui.templates.model.TemplatePlaceholdersList;
import com.mitevik.lui.templates.model.it028.SystemTemplate;
import com.mitevik.lui.templates.model.it028.UserTemplate;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.jsp.JspFactory;

import org.apache.jasper.runtime.JspFactoryImpl;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The system template shipped under WEB-INF/contentTemplates is offered by the template gallery of a job's
 * content (templateGallery_saveContent.action, a template no longer there gives the page's message) and gives the job
 * its HTML, complete once its required click-and-fill fields are filled (templatePlaceholderValues_*), with the unsubscribe
 * link that the content check asks for; selected in the explorer it is copied into the user's templates (copySystemTemplate_prepareForCopy, _copy);
 * the copy is made a system template again in the development environment (userToSystem_showInput, _convert) and
 * handed to another owner by the administrator (adminTemplateList_*, /templates/changeOwner.do).
 */
class SystemTemplatesTest {

	private static final String ENTRY = "en;Plain";

	@BeforeAll
	static void shipSystemTemplate() throws Exception {
		LUITestSession.addUser("Tom");
		// the webapp's system templates, where the test context has its real path
		Path folder = Files.createDirectories(Path.of(LUIMain.getContext().getRealPath("/WEB-INF/contentTemplates"), "CLICK_AND_FILL"));
		for (File f : new File("src/main/webapp/lui/WEB-INF/contentTemplates/CLICK_AND_FILL").listFiles())
			Files.copy(f.toPath(), folder.resolve(f.getName()));
	}

	@Test
	void jobGetsItsContentFromTheSystemTemplate() throws Exception {
		LUITestSession s = new LUITestSession();
		s.logIn("Tom");
		CreateMailJobAction create = new CreateMailJobAction();
		create.setServletRequest(s.request());
		create.setServletResponse(s.response());
		create.getModel();
		create.prepareForNewJobWithDefaultRecipients();
		create.getModel().setTitle("Plain letter");
		create.createJob();
		String id = ((MailJob) s.mSessionAttrs.get(MailJob.SESSION_KEY)).getmID();
		// the content step opens once the job has its recipients: a list picked in the recipients wizard
		HostedTestLists.addSubscriber(s, HostedTestLists.newList(s), "ann@example.org");
		perform(s, new SelectJobDetailAction(), null, "detail", "editRecipients");
		SimpleHostedRecipientsForm recipients = (SimpleHostedRecipientsForm) s.mSessionAttrs.get("simpleHostedRecipientsForm");
		TreeViewTree tree = recipients.getTreeViewState(null).getmTree();
		String list = tree.getChildSeqNos(tree.getChildSeqNos(tree.getmRootSeqNo()).next()).next();
		SimpleHostedRecipientsRecipientsWizardAction wizard = new SimpleHostedRecipientsRecipientsWizardAction();
		perform(s, wizard, recipients, "currentPage", "source", "action", "select", "node", list);
		perform(s, wizard, recipients, "currentPage", "source", "next", "");
		perform(s, wizard, recipients, "currentPage", "advancedSettings", "next", "");
		perform(s, wizard, recipients, "currentPage", "summary", "next", "");
		assertEquals("editContent", perform(s, new SelectJobDetailAction(), null, "detail", "editContent"));
		PlainContentForm plain = (PlainContentForm) SetContentAction.getContentForm(s.session());
		assertEquals("templateGallery", perform(s, new SetPlainContentAction(), plain, SetContentAction.TEMPLATE_GALLERY, ""));

		// a template that is not there keeps the gallery with its message
		assertEquals("input", gallery(s).prepareForEdit());
		TemplateGalleryAction missing = gallery(s);
		missing.getModel().setGalleryType_String("EXPERT_TEMPLATE");
		missing.getModel().setExpertTemplateEntryName("en;Gone");
		assertEquals("input", missing.saveContent());
		assertEquals(1, missing.getActionErrors().size());
		TemplateGalleryAction chosen = gallery(s);
		chosen.getModel().setExpertTemplateEntryName(ENTRY);
		chosen.getModel().setExpertTemplateLanguage("en");
		assertEquals("success", chosen.saveContent());
		HTMLContentForm html = (HTMLContentForm) SetContentAction.getContentForm(s.session());
		html.setmSubject("Plain news");
		// the template's required fields, not filled: the content is not complete
		perform(s, new SetHTMLContentAction(), html, SetContentAction.APPLY_EDIT_RESULT, "true", SetContentAction.OK_BUTTON, "OK");
		HTMLContent content = (HTMLContent) LUIMain.getJobCache().getJob(id).getmContent();
		assertFalse(content.ismComplete());

		// its click-and-fill fields filled as the content page links them (the page keeps their list in the session), the content
		// holds their values and the unsubscribe link
		JspFactory.setDefaultFactory(new JspFactoryImpl());
		s.mSessionAttrs.put(TemplatePlaceholdersList.SESSION_KEY, new TemplatePlaceholdersList(s.session(), TemplateUsageType.EDIT_HTML_CONTENT));
		fill(s, "Title", "Spring news");
		fill(s, "Message", "Come & see");
		perform(s, new SetHTMLContentAction(), html, SetContentAction.APPLY_EDIT_RESULT, "true", SetContentAction.OK_BUTTON, "OK");
		content = (HTMLContent) LUIMain.getJobCache().getJob(id).getmContent();
		String code = content.getmHTMLPage().getmHTMLCode();
		assertTrue(code.contains("<h1>Spring news</h1>") && code.contains("Come &amp; see") && code.contains("{{*UnsubscribeURL}}"), code);
		assertTrue(content.getmAltText().contains("Come & see") && content.getmAltText().contains("{{*UnsubscribeURL}}"), content.getmAltText());
		assertTrue(content.ismComplete());
	}

	@Test
	void copyIsMadeASystemTemplateAndHandedToAnotherOwner(@org.junit.jupiter.api.io.TempDir Path pHome) throws Exception {
		LUITestSession s = new LUITestSession();
		s.logIn("Tom");
		User tom = (User) s.mSessionAttrs.get(User.SESSION_KEY);
		ExplorerTree explorer = (ExplorerTree) ExplorerTreeUtil.getTreeViewFromSession(s.session()).getmTree();
		selectNode(s, find(explorer, explorer.getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.SYSTEM_TEMPLATES)));
		CopySystemTemplateAction copy = new CopySystemTemplateAction();
		copy.setServletRequest(s.request());
		copy.getModel();
		assertEquals("redirectToInput", copy.prepareForCopy());
		assertEquals("editCopy", copy.copy());
		UserTemplate template = null;
		for (Iterator<String> it = TemplateCache.getInstance().getEntrySeqNosOrdered(tom); it.hasNext(); ) {
			UserTemplate t = TemplateCache.getInstance().getEntry(tom, it.next());
			if (t.getmName().equals("Copy of Plain"))
				template = t;
		}
		assertNotNull(template);
		assertTrue(template.getmTemplateSource().getmHTMLSource().contains("{{#Message}}"));

		// in the development environment, where the template's language files lie beside the webapps
		Path texts = Files.createDirectories(pHome.resolve("Templates/System Templates/Newsletters/Copy of Plain"));
		for (String language : new String[] {"de", "en", "sv"})
			Files.writeString(texts.resolve("Copy of Plain_" + language + ".properties"), "");
		Path system = Files.createDirectories(pHome.resolve("webapps/lui/WEB-INF/contentTemplates/CLICK_AND_FILL"));
		selectNode(s, explorer.getNodeSeqNoByContent(template.createTreeViewNodeContent()));
		System.setProperty("mitevik.erlangen.development", "true");
		System.setProperty("mitevik.erlangen.webapps.home", pHome.resolve("webapps").toString());
		try {
			UserTemplateToSystemTemplateAction toSystem = new UserTemplateToSystemTemplateAction();
			toSystem.setServletRequest(s.request());
			toSystem.getModel();
			assertEquals("input", toSystem.showInput());
			assertTrue(toSystem.getModel().isFeatureEnabled() && toSystem.getModel().isLanguageFilesPresent());
			toSystem.getModel().setThumbnail("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAAC0lEQVR4nGNgAAIAAAUAAXpeqz8AAAAASUVORK5CYII=");
			assertEquals("explorer", toSystem.convert());
		} finally {
			System.clearProperty("mitevik.erlangen.development");
			System.clearProperty("mitevik.erlangen.webapps.home");
		}
		File[] written = system.toFile().listFiles();
		assertEquals(1, written.length);
		try (FileInputStream in = new FileInputStream(written[0])) {
			in.skip(IOUtil.readInt(in));
			SystemTemplate converted = (SystemTemplate) new ObjectInputStream(in).readObject();
			assertEquals("Copy of Plain", converted.getmName());
			assertEquals(Set.of("de", "en", "sv"), Set.copyOf(converted.getAvailableLanguages()));
		}

		// the administrator hands the copy to another user
		int ella = LUITestSession.addUser("Ella");
		LUITestSession admin = adminSession();
		admin.mSessionAttrs.put(AdminTemplateList.SESSION_KEY, new AdminTemplateList());
		AdminTemplateListAction list = new AdminTemplateListAction();
		list.setServletRequest(admin.request());
		list.setServletResponse(admin.response());
		list.setSelectedObjectSeqNos(template.getTypedSeqNo().toString());
		list.changeObjectSelection();
		assertEquals("redirectToChangeOwnerPage", list.showOwnerChangePage());
		CachedElementAdminBaseForm owner = (CachedElementAdminBaseForm) admin.mSessionAttrs.get("changeTemplateOwnerForm");
		owner.setmUserID("N" + ella);
		assertEquals("success", new ChangeTemplateOwnerAction().perform(LUITestSession.mapping("success", "error"), owner, admin.request(), admin.response()).getName());
		assertEquals(ella, TemplateCache.getInstance().getScopeForSeqNo(template.getmSeqNo()).getmRef().intValue());
	}

	/** A stationery's link colour with its area name (the COLORS block's "color area" form) gives valid CSS with the area in the marker */
	@Test
	void stationeryLinkColourTakesTheAreaNameOutOfTheCSS() {
		StringBuilder html = new StringBuilder("<head><!--COLORS\nMAIN_LINK=336699 Body links\n-->\n</head><p>Text</p>");
		System.setProperty("mitevik.erlangen.development", "true");
		System.setProperty("mitevik.erlangen.webapps.home", "webapps");
		try {
			UserTemplateToSystemTemplateViewData.prepareDesignStationeryAsSystemTemplateInExplorerPreview(html);
		} finally {
			System.clearProperty("mitevik.erlangen.development");
			System.clearProperty("mitevik.erlangen.webapps.home");
		}
		assertTrue(html.toString().contains(".main a {color: /*linkColor:Body links*/#336699;}"), html.toString());
	}

	/** The first system template below the node */
	private static String find(ExplorerTree pTree, String pSeqNo) throws Exception {
		if (pTree.getNodeContent(pSeqNo) instanceof SystemExpertTemplateNodeContent)
			return pSeqNo;
		for (Iterator<String> it = pTree.getChildSeqNos(pSeqNo); it.hasNext(); ) {
			String found = find(pTree, it.next());
			if (found != null)
				return found;
		}
		return null;
	}

	private static void selectNode(LUITestSession pSession, String pSeqNo) throws Exception {
		pSession.mParams.clear();
		pSession.mParams.put(ExplorerNavigationAction.NODE_SEQ_NO_PARAM, pSeqNo);
		ExplorerNavigationAction select = new ExplorerNavigationAction();
		select.setServletRequest(pSession.request());
		select.setServletResponse(pSession.response());
		select.selectNode();
	}

	/** The session of the administrator as the switch from the HUB leaves it */
	private static LUITestSession adminSession() throws Exception {
		LUITestSession admin = new LUITestSession();
		User user = LUIMain.getUserCache().getUser(-2);
		admin.mSessionAttrs.put(User.SESSION_KEY, user);
		PreferencesUser.getPreferences(user, admin.session());
		admin.mSessionAttrs.put(JobList.SESSION_KEY, new JobList(admin.session()));
		GroupLoginForm login = new GroupLoginForm();
		login.initAdministrator((Administrator) user);
		login.initUser(user);
		admin.mSessionAttrs.put(LoginForm.SESSION_KEY, login);
		return admin;
	}

	/** A field of the content's template filled on its page (templatePlaceholderValues_prepareForEditPlaceholderValue, _applyChanges) */
	private static void fill(LUITestSession pSession, String pName, String pValue) {
		pSession.mParams.clear();
		TemplatePlaceholderValuesAction prepare = new TemplatePlaceholderValuesAction();
		prepare.setServletRequest(pSession.request());
		prepare.setServletResponse(pSession.response());
		prepare.getModel().setPrepareType(TemplateUsageType.EDIT_HTML_CONTENT.toString());
		prepare.getModel().setPlaceholderName(pName);
		prepare.getModel().setMultiValueIndex(0);
		assertEquals("editValue", prepare.prepareForEditPlaceholderValue());
		TemplatePlaceholderValuesAction apply = new TemplatePlaceholderValuesAction();
		apply.setServletRequest(pSession.request());
		apply.setServletResponse(pSession.response());
		apply.getModel().getSelectedValue().setTextValue(pValue);
		pSession.mBody.reset();
		apply.applyChanges();
		// the answer renders the fields anew, the field with its value
		assertTrue(pSession.mBody.toString().contains(Util.encodeHTMLString(pValue)), pSession.mBody.toString());
	}

	private static TemplateGalleryAction gallery(LUITestSession pSession) {
		pSession.mParams.clear();
		TemplateGalleryAction gallery = new TemplateGalleryAction();
		gallery.setServletRequest(pSession.request());
		gallery.setServletResponse(pSession.response());
		gallery.getModel();
		return gallery;
	}

	private static String perform(LUITestSession pSession, Action pAction, ActionForm pForm, String... pParams) throws Exception {
		pSession.mParams.clear();
		for (int i = 0; i < pParams.length; i += 2)
			pSession.mParams.put(pParams[i], pParams[i + 1]);
		pSession.mServletPath = "/selectDetail.do";
		ActionForward forward = pAction.perform(LUITestSession.mapping("editContent", "error", "templateGallery", "recipientsSimpleHosted",
			"warehouseObjectSelectionTree", "sourceDetails", "advancedSettings", "summary"), pForm, pSession.request(), pSession.response());
		return forward == null ? null : forward.getName();
	}
}
