package com.mitevik.lui.actions2;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.Defaults;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.LUIMain;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUITestStarter;
import com.mitevik.lui.action.EditSenderAction;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.action.SelectJobDetailAction;
import com.mitevik.lui.action.SetContentAction;
import com.mitevik.lui.action.SetHTMLContentAction;
import com.mitevik.lui.action.SetPlainContentAction;
import com.mitevik.lui.action.SwitchContentViewAction;
import com.mitevik.lui.form.FileUploadForm;
import com.mitevik.lui.form.GroupLoginForm;
import com.mitevik.lui.form.HTMLContentForm;
import com.mitevik.lui.form.PlainContentForm;
import com.mitevik.lui.form.SenderInfoForm;
import com.mitevik.lui.hosted.model.DatasetsTree;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.HostedRecipientList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.HTMLContent;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.transformations.ContentViewReplacementConfig;
import com.mitevik.lui.servlet.HTMLPageServlet;
import com.mitevik.lui.recipients.action.simpleHosted.SimpleHostedRecipientsRecipientsWizardAction;
import com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm;
import com.mitevik.lui.recipients.model.it019.StaggerableRecipients;
import com.mitevik.lui.tracking.action.TrackingWizardAction;
import com.mitevik.lui.tracking.form.TrackingInfoForm;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.Globals;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A logged-in user creates a mail job through the create dialog's actions as Struts 2 calls them
 * (createMailJob_prepareForNewJobWithDefaultRecipients, createMailJob_createJob); an empty title is
 * refused, a titled job is stored, and opening it again by its ID (jobList_selectMailJobAndRedirectToWorkflow)
 * leads to its workflow. Its recipients are then a recipient list chosen in the hosted recipients wizard
 * (/selectDetail.do?detail=editRecipients, /recipients/simpleHosted/navigate.do), which opens its content
 * and sender steps; both are set through their actions and kept in the job; HTML content comes from
 * the template gallery, also from an uploaded HTML file with its pictures, shown with the editor's preview, and a
 * landing page in PDF format; its landing pages show in the read-only view (/switchContentView.do, /html); the tracking wizard stores the
 * tracking, the recipients wizard staggered sending; the text alternative is switched off and on, and a follow-up job
 * copies the job's content.
 */
class CreateAndOpenJobTest {

	private final Map<String, Object> mSessionAttrs = new HashMap<>();
	private final Map<String, String> mParams = new HashMap<>();
	private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();
	private HttpSession mSession;

	@Test
	void createdJobIsStoredAndOpensInItsWorkflow() throws Exception {
		login("Mara");
		assertEquals("success", create(null, "prepareForNewJobWithDefaultRecipients"));
		create("", "createJob");
		assertTrue(mBody.toString().contains("validationErrorMessages"), mBody.toString());
		mBody.reset();
		create("Spring news", "createJob");
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + System.lineSeparator() + "<data></data>", mBody.toString());
		String id = ((MailJob) mSessionAttrs.get(MailJob.SESSION_KEY)).getmID();
		assertEquals("Spring news", LUIMain.getJobCache().getJob(id).getmTitle());

		mSessionAttrs.remove(MailJob.SESSION_KEY);
		mParams.put("selectedJobID", id);
		JobListAction open = new JobListAction();
		open.setServletRequest(request());
		open.setSelectedJobID(id);
		assertEquals("workflow", open.selectMailJobAndRedirectToWorkflow());
		assertNotNull(mSessionAttrs.get(MailJob.SESSION_KEY));
		assertEquals(id, ((MailJob) mSessionAttrs.get(MailJob.SESSION_KEY)).getmID());
	}

	/** The create dialog of a user without the right to create jobs gets the refusal as its answer; once the login is gone, the dialog opened in an ajax popup (LSOFTAJAX) ends at the logged-out result */
	@Test
	void createIsRefusedWithoutTheRightAndAfterTheLogin() throws Exception {
		User user = login("Olaf");
		assertEquals("success", create(null, "prepareForNewJobWithDefaultRecipients"));
		LUIMain.getHubRegistry().put(HUBReg.Key.USER.subkey(user.getmRef()), HUBReg.Entry.USER_RIGHTS,
				new UserRightType(Defaults.STANDARD_USER_RIGHTS.mValue & ~UserRightType.CREATE.mValue));
		create("Summer news", "createJob");
		assertTrue(mBody.toString().contains("app.err.insufficientRights"), mBody.toString());

		mSessionAttrs.clear();
		mParams.put("LSOFTAJAX", "");
		assertEquals("loggedOut", create(null, "showCreateJobDialog"));
	}

	@Test
	void jobGetsRecipientsFromAListThenContentAndSender() throws Exception {
		User user = login("Nils");
		HostedRecipientList list;
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			ListContainer container = ListContainer.createDefault(user, new ListResourceBundle() {
				@Override
				protected Object[][] getContents() {
					return new Object[][] {{"hosted/listContainer.msg.defaultNameForScope", "Dataset of {0}"},
						{"hosted/listContainer.msg.defaultPublicDescription", "Lists of {0}"},
						{"hosted/listContainer.msg.defaultEMailColDisplayName", "Email"},
						{"hosted/listContainer.msg.defaultNameColDisplayName", "Name"}};
				}
			}).store(user);
			try (Sync.Lock lock = Sync.getWriteLock(container)) {
				list = new HostedRecipientList(container);
				try (Sync.Lock listLock = Sync.getWriteLock(list)) {
					// as the new-list wizard sets them (the setters are the model package's own)
					set(list, "setmName", String.class, "Letters");
					set(list, "setmUserColumns", UserColumns.class, new UserColumns());
					list.store(user, container.getSeqNo(), container.getmUserColumns());
				}
				container.addHostedList(list);
				container.store(user);
			}
			LUIMain.getListContainerCache().addEntryToCache(container, user);
			DatasetsTree.prepareExplorerTree(container, list, user, request().getSession());
		}
		create(null, "prepareForNewJobWithDefaultRecipients");
		create("Autumn news", "createJob");
		String id = ((MailJob) mSessionAttrs.get(MailJob.SESSION_KEY)).getmID();

		// the sender step opens only once the recipients are complete
		assertEquals("error", perform(new SelectJobDetailAction(), null, "detail", "editSender"));
		// the recipients step opens the wizard of a hosted list or dataset, where the list is selected and the wizard finished
		assertEquals("recipientsSimpleHosted", perform(new SelectJobDetailAction(), null, "detail", "editRecipients"));
		SimpleHostedRecipientsForm recipients = (SimpleHostedRecipientsForm) mSessionAttrs.get("simpleHostedRecipientsForm");
		TreeViewTree tree = recipients.getTreeViewState(null).getmTree();
		String node = tree.getChildSeqNos(tree.getChildSeqNos(tree.getmRootSeqNo()).next()).next();  // the dataset's list
		SimpleHostedRecipientsRecipientsWizardAction wizard = new SimpleHostedRecipientsRecipientsWizardAction();
		assertEquals("warehouseObjectSelectionTree", perform(wizard, recipients, "currentPage", "source", "action", "select", "node", node));
		assertEquals("advancedSettings", perform(wizard, recipients, "currentPage", "source", "next", ""));
		// the advanced settings page's staggered sending: too small blocks are refused, then blocks of 2000 kept
		StaggeredSendingSettingsAction staggered = new StaggeredSendingSettingsAction();
		staggered.setServletRequest(request());
		staggered.getModel();
		assertEquals("edit", staggered.prepareForSimpleHostedRecipients());
		staggered.getModel().setStaggeringEnabled(true);
		staggered.getModel().setBlockSize("50");
		staggered.getModel().setWaitingTime("10");
		assertEquals("input", staggered.save());
		staggered.getModel().setBlockSize("2000");
		staggered.clearErrors();
		assertEquals("success", staggered.save());
		assertEquals("summary", perform(wizard, recipients, "currentPage", "advancedSettings", "next", ""));
		perform(wizard, recipients, "currentPage", "summary", "next", "");
		assertTrue(LUIMain.getJobCache().getJob(id).getmOuterRecipients().ismComplete());
		assertEquals(2000, ((StaggerableRecipients) LUIMain.getJobCache().getJob(id).getmRecipients()).getmStaggeredSendingSettings().mBlockSize);

		// the content: a plain text with its unsubscribe link
		assertEquals("editContent", perform(new SelectJobDetailAction(), null, "detail", "editContent"));
		PlainContentForm content = (PlainContentForm) SetContentAction.getContentForm(request().getSession());
		content.setmSubject("Autumn");
		content.setmContentEditBuffer("Leaves fall. {{*UnsubscribeURL}}");
		perform(new SetPlainContentAction(), content, SetContentAction.APPLY_EDIT_RESULT, "true", SetContentAction.OK_BUTTON, "OK");
		assertEquals("Autumn", LUIMain.getJobCache().getJob(id).getmContent().getmSubject());
		// HTML content: the content step opens the template gallery, an empty HTML page is chosen and its HTML kept
		assertEquals("editContent", perform(new SelectJobDetailAction(), null, "detail", "editContent"));
		content = (PlainContentForm) SetContentAction.getContentForm(request().getSession());
		assertEquals("templateGallery", perform(new SetPlainContentAction(), content, SetContentAction.TEMPLATE_GALLERY, ""));
		TemplateGalleryAction gallery = gallery();
		assertEquals("input", gallery.prepareForEdit());
		gallery.getModel().setGalleryType_String("EMPTY");
		assertEquals("success", gallery.saveContent());
		HTMLContentForm html = (HTMLContentForm) SetContentAction.getContentForm(request().getSession());
		String code = "<p>Frost. <a href=\"{{*UnsubscribeURL}}\">Leave</a></p>";
		html.setmContentEditBuffer(code);
		html.setmHTMLInWidgetFormat(code);  // as the content page posts it
		assertEquals(null, perform(new SetHTMLContentAction(), html, SetContentAction.APPLY_EDIT_RESULT, "true", SetContentAction.OK_BUTTON, "OK"));
		assertEquals(code, ((HTMLContent) LUIMain.getJobCache().getJob(id).getmContent()).getmHTMLPage().getmHTMLCode());
		// the gallery's upload page posts the files to its upload URL (/templateGallery/upload.do): without an HTML file
		// the answer names the error page; an HTML file and its two pictures become the content
		assertEquals("editContent", perform(new SelectJobDetailAction(), null, "detail", "editContent"));
		assertEquals("templateGallery", perform(new SetHTMLContentAction(), SetContentAction.getContentForm(request().getSession()), SetContentAction.TEMPLATE_GALLERY, ""));
		gallery = gallery();
		gallery.prepareForEdit();
		gallery.getModel().setGalleryType_String("UPLOAD");
		assertEquals("uploadHTMLFile", gallery.saveContent());
		String uploadURL = Util.decodeURLString(gallery.getUploadHTMLFileUrl().replaceFirst(".*uploadurl=([^&]*).*", "$1"));
		List<String> query = new ArrayList<>();
		for (String pair : uploadURL.substring(uploadURL.indexOf('?') + 1).split("&"))
			query.addAll(List.of(pair.substring(0, pair.indexOf('=')), Util.decodeURLString(pair.substring(pair.indexOf('=') + 1))));
		FileUploadForm upload = new FileUploadForm();
		upload.setmMultiFile(0, file("red.png", "image/png", new byte[] {1}));
		perform(new TemplateGalleryAction.UploadAction(), upload, query.toArray(new String[0]));
		assertTrue(mBody.toString().contains(">/lui/JSP/errorJSP.jsp?errorConfirmUrl=%2FtemplateGallery_prepareForEdit.action&amp;errorMessageKey=uploadHTMLFile.err.noValidHTMLFile<"), mBody.toString());
		mBody.reset();
		upload.setmMultiFile(0, file("letter.html", "text/html", "<p>Thaw <img src=\"red.png\"> <img src=\"img/blue.png\"> <a href=\"{{*UnsubscribeURL}}\">Leave</a></p>".getBytes()));
		upload.setmMultiFile(1, file("red.png", "image/png", new byte[] {1}));
		upload.setmMultiFile(2, file("blue.png", "image/png", new byte[] {2}));
		perform(new TemplateGalleryAction.UploadAction(), upload, query.toArray(new String[0]));
		assertTrue(mBody.toString().contains(">/lui/templateGallery_saveUploadedContent.action<"), mBody.toString());
		assertEquals("success", gallery().saveUploadedContent());
		html = (HTMLContentForm) SetContentAction.getContentForm(request().getSession());
		html.setmHTMLInWidgetFormat(html.getmContentEditBuffer());  // as the content page posts it
		perform(new SetHTMLContentAction(), html, SetContentAction.APPLY_EDIT_RESULT, "true", SetContentAction.OK_BUTTON, "OK");
		HTMLPage page = ((HTMLContent) LUIMain.getJobCache().getJob(id).getmContent()).getmHTMLPage();
		assertTrue(page.getmHTMLCode().startsWith("<p>Thaw <img src=\"cid:") && page.getBinaryCIDs().size() == 2, page.getmHTMLCode());
		// the alt text tab's switch as the content page posts it: off (none is stored), then on, and the text typed there is kept
		for (boolean on : new boolean[] {false, true}) {
			assertEquals("editContent", perform(new SelectJobDetailAction(), null, "detail", "editContent"));
			html = (HTMLContentForm) SetContentAction.getContentForm(request().getSession());
			perform(new SetHTMLContentAction(), html, SetContentAction.APPLY_EDIT_RESULT, "true", SetHTMLContentAction.SHOW_HTML, "false");
			html.setmHasAltText_Page(on);  // Struts sets it and calls validate, which applies it
			html.validate(new ActionMapping(), request());
			perform(new SetHTMLContentAction(), html, SetContentAction.APPLY_EDIT_RESULT, "true", SetHTMLContentAction.SHOW_HTML, "false");
			html.setmContentEditBuffer("Thaw. {{*UnsubscribeURL}}");
			perform(new SetHTMLContentAction(), html, SetContentAction.APPLY_EDIT_RESULT, "true", SetContentAction.OK_BUTTON, "OK");
			assertEquals(on ? "Thaw. {{*UnsubscribeURL}}" : null, ((HTMLContent) LUIMain.getJobCache().getJob(id).getmContent()).getmAltText());
		}
		// two landing pages; the read-only view switches to its landing pages and to the first, which /html renders
		assertEquals("editContent", perform(new SelectJobDetailAction(), null, "detail", "editContent"));
		html = (HTMLContentForm) SetContentAction.getContentForm(request().getSession());
		perform(new SetHTMLContentAction(), html, SetContentAction.SHOW_LANDING_PAGES, "true");
		html.setmContentEditBuffer("<p>First page</p>");
		int first = html.getmLandingPages().getCurrentPageID();
		perform(new SetHTMLContentAction(), html, SetContentAction.APPLY_EDIT_RESULT, "true", SetContentAction.SET_LANDING_PAGE, "new");
		html.setmContentEditBuffer("<p>Second page</p>");
		perform(new SetHTMLContentAction(), html, SetContentAction.APPLY_EDIT_RESULT, "true", SetContentAction.OK_BUTTON, "OK");
		assertEquals("viewContent", perform(new SelectJobDetailAction(), null, "detail", "viewContent"));
		html = (HTMLContentForm) SetContentAction.getContentForm(request().getSession());
		assertEquals("viewContent", perform(new SwitchContentViewAction(), html, SetContentAction.SHOW_LANDING_PAGES, "true"));
		perform(new SwitchContentViewAction(), html, SetContentAction.SET_LANDING_PAGE, String.valueOf(first));
		mParams.put(HTMLPageServlet.BODY_TYPE, HTMLPageServlet.BodyType.LANDING_PAGE_PREVIEW.name());
		java.io.StringWriter preview = new java.io.StringWriter();
		new HTMLPageServlet().doGet(request(), (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class},
				(p, m, a) -> m.getName().equals("getWriter") ? new java.io.PrintWriter(preview) : null));
		assertTrue(preview.toString().contains("<p>First page</p>"), preview.toString());
		// the content page opens it with its preview, which its switch hides (an AJAX answer); a landing page made a PDF page
		assertEquals("editContent", perform(new SelectJobDetailAction(), null, "detail", "editContent"));
		html = (HTMLContentForm) SetContentAction.getContentForm(request().getSession());
		assertTrue(html.ismShowPreviewPane());
		assertEquals(null, perform(new SetHTMLContentAction(), html, SetContentAction.SHOW_PREVIEW, "false"));
		assertTrue(!html.ismShowPreviewPane() && mBody.toString().contains("<ok/>"), mBody.toString());
		perform(new SetHTMLContentAction(), html, SetContentAction.SHOW_LANDING_PAGES, "true");
		// the landing page's preview (as /html renders it) shown again shows the page as just posted, not as it rendered before
		html.getViewableLandingPageCode(request(), response(), true, false, null, null, ContentViewReplacementConfig.WorkflowStep.CONTENT_PREVIEW);
		html.setmContentEditBuffer("<html><body><p>Flower show</p></body></html>");
		assertEquals(null, perform(new SetHTMLContentAction(), html, SetContentAction.APPLY_EDIT_RESULT, "true", SetContentAction.SHOW_PREVIEW, "true"));
		assertTrue(html.getViewableLandingPageCode(request(), response(), true, false, null, null, ContentViewReplacementConfig.WorkflowStep.CONTENT_PREVIEW).contains("Flower show"));
		assertEquals("editContent", perform(new SetHTMLContentAction(), html, SetContentAction.NEW_LANDING_PAGE_FORMAT, "true"));
		assertTrue(html.getmLandingPages().isPagePdfFormat() && html.getmContentEditBuffer().contains("@page"), html.getmContentEditBuffer());
		// the tracking: its wizard's pages as the pages post them, blind tracking stored at the finish
		assertEquals("trackingMode", perform(new SelectJobDetailAction(), null, "detail", "editTrackingDefinition"));
		TrackingInfoForm tracking = (TrackingInfoForm) mSessionAttrs.get("trackingInfoForm");
		tracking.setTrackingMode_Page("ON_AUTOMATIC_LINKS");
		assertEquals("type", perform(new TrackingWizardAction(), tracking, "currentPage", "trackingMode", "next", ""));
		tracking.setmTypeText("blind");
		assertEquals("summary", perform(new TrackingWizardAction(), tracking, "currentPage", "type", "next", ""));
		perform(new TrackingWizardAction(), tracking, "currentPage", "summary", "next", "");
		assertEquals(TrackingType.BLIND, LUIMain.getJobCache().getJob(id).getmTrackingInfo().getmType());
		// the sender
		assertEquals("sender", perform(new SelectJobDetailAction(), null, "detail", "editSender"));
		SenderInfoForm sender = (SenderInfoForm) mSessionAttrs.get("senderInfoForm");
		sender.setmName("Nils");
		sender.setmAddress("nils@example.org");
		perform(new EditSenderAction(), sender, EditSenderAction.OK_BUTTON, "OK");
		assertEquals("nils@example.org", LUIMain.getJobCache().getJob(id).getmSender().getmAddress());
		// a follow-up job to it, whose content is not chosen yet, copies the job's content
		mSessionAttrs.put(MailJob.FOLLOW_UP_SOURCE_JOB_SESSION_KEY, LUIMain.getJobCache().getJob(id));
		create(null, "prepareForNewFollowUpJob");
		create("Autumn news again", "createJob");
		assertEquals("editContent", perform(new SelectJobDetailAction(), null, "detail", "editContent"));
		assertEquals("editContent", perform(new SetPlainContentAction(), SetContentAction.getContentForm(request().getSession()), SetContentAction.COPY_SOURCE_JOB_ID, id));
		html = (HTMLContentForm) SetContentAction.getContentForm(request().getSession());
		assertTrue(html.getmSubject().equals("Autumn") && html.getmHTMLSource().startsWith("<p>Thaw <img src=\"cid:") && html.getmAltText().equals("Thaw. {{*UnsubscribeURL}}"), html.getmHTMLSource());
	}

	/** A request to templateGallery_<method>.action: the action with the session's view data as its model */
	private TemplateGalleryAction gallery() {
		TemplateGalleryAction gallery = new TemplateGalleryAction();
		gallery.setServletRequest(request());
		gallery.setServletResponse(response());
		gallery.getModel();
		return gallery;
	}

	/** An uploaded file */
	private static FormFile file(String pName, String pType, byte[] pData) {
		return (FormFile) Proxy.newProxyInstance(FormFile.class.getClassLoader(), new Class<?>[] {FormFile.class}, (p, m, a) -> switch (m.getName()) {
			case "getFileName" -> pName;
			case "getContentType" -> pType;
			case "getFileData" -> pData;
			default -> null;
		});
	}

	private static void set(Object pTarget, String pSetter, Class<?> pType, Object pValue) throws Exception {
		java.lang.reflect.Method setter = HostedObjectBase.class.getDeclaredMethod(pSetter, pType);
		setter.setAccessible(true);
		setter.invoke(pTarget, pValue);
	}

	/** Logs a new user of the HUB with a password in, as LoginAction does it */
	private User login(String pName) throws Exception {
		LUITestStarter.start();
		int seqNo = LUITestStarter.addHubUser(pName);
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			RegistryHub.getUserList().getUser(seqNo).setPasswordDigest(PasswordUtil.digestPassword("Secret-42"), null);
		}
		mSessionAttrs.put(Globals.LOCALE_KEY, Locale.US);
		ActionMapping mapping = new ActionMapping();
		ActionForward home = new ActionForward("/JSP/index.jsp");
		home.setName("home");
		mapping.addForward(home);
		GroupLoginForm login = new GroupLoginForm();
		login.setmUsername(pName);
		login.setmPassword("Secret-42");
		assertEquals(home, new LoginAction().perform(mapping, login, request(), null));
		return (User) mSessionAttrs.get(User.SESSION_KEY);
	}

	/** One request to a Struts 1 action with the given parameters (name, value, ...); the name of the forward it chose */
	private String perform(Action pAction, ActionForm pForm, String... pParams) throws Exception {
		mParams.clear();
		for (int i = 0; i < pParams.length; i += 2)
			mParams.put(pParams[i], pParams[i + 1]);
		ActionMapping mapping = new ActionMapping();
		for (String name : new String[] {"error", "sender", "editSender", "editContent", "recipientsSimpleHosted", "source", "templateGallery", "trackingMode", "type",
				"warehouseObjectSelectionTree", "advancedSettings", "summary", "viewContent"}) {
			ActionForward forward = new ActionForward("/" + name + ".jsp");
			forward.setName(name);
			mapping.addForward(forward);
		}
		ActionForward forward = pAction.perform(mapping, pForm, request(), response());
		return forward == null ? null : forward.getName();
	}

	/** One request to createMailJob_<method>.action: the model (the session's view data) gets the posted title */
	private String create(String pTitle, String pMethod) throws Exception {
		CreateMailJobAction action = new CreateMailJobAction();
		action.setServletRequest(request());
		action.setServletResponse(response());
		CreateNewJobViewData model = action.getModel();
		if (pTitle != null)
			model.setTitle(pTitle);
		return (String) CreateMailJobAction.class.getMethod(pMethod).invoke(action);
	}

	private HttpServletRequest request() {
		ClassLoader cl = getClass().getClassLoader();
		// one session for all requests, as the job's edit locks are held by it
		HttpSession session = mSession != null ? mSession : (mSession = (HttpSession) Proxy.newProxyInstance(cl, new Class<?>[] {HttpSession.class}, (p, m, a) -> switch (m.getName()) {
			case "getAttribute" -> mSessionAttrs.get(a[0]);
			case "setAttribute" -> mSessionAttrs.put((String) a[0], a[1]);
			case "removeAttribute" -> mSessionAttrs.remove(a[0]);
			case "getId" -> "S2";
			case "hashCode" -> System.identityHashCode(p);
			case "equals" -> p == a[0];
			default -> null;
		}));
		Map<String, Object> requestAttrs = new HashMap<>();
		return (HttpServletRequest) Proxy.newProxyInstance(cl, new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> switch (m.getName()) {
			case "getSession" -> session;
			case "getParameter" -> mParams.get(a[0]);
			case "getAttribute" -> requestAttrs.get(a[0]);
			case "setAttribute" -> requestAttrs.put((String) a[0], a[1]);
			case "getServletPath" -> "/createMailJob_createJob.action";
			case "getScheme" -> "http";
			case "getServerName" -> "localhost";
			case "getServerPort" -> 80;
			case "getContextPath" -> "/lui";
			case "getRemoteAddr", "getRemoteHost" -> "127.0.0.1";
			default -> null;
		});
	}

	private HttpServletResponse response() {
		ServletOutputStream out = new ServletOutputStream() {
			@Override
			public void write(int b) {
				mBody.write(b);
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setWriteListener(WriteListener listener) {
			}
		};
		return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class},
				(p, m, a) -> m.getName().equals("getOutputStream") ? out : m.getName().startsWith("encode") ? a[0] : null);
	}
}
