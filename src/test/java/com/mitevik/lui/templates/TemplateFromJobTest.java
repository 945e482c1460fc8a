package com.mitevik.lui.templates;

import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.net.InternalJSPRequest;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.action.SelectJobDetailAction;
import com.mitevik.lui.action.SetContentAction;
import com.mitevik.lui.action.SetHTMLContentAction;
import com.mitevik.lui.actions2.CreateMailJobAction;
import com.mitevik.lui.actions2.DesignStationeryAction;
import com.mitevik.lui.actions2.JobListAction;
import com.mitevik.lui.actions2.TemplateGalleryAction;
import com.mitevik.lui.form.FileUploadForm;
import com.mitevik.lui.form.HTMLContentForm;
import com.mitevik.lui.hosted.action.HostedTestLists;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.AdvancedTemplateStyles;
import com.mitevik.lui.model.BasicTemplateStyles;
import com.mitevik.lui.model.HTMLUploadUtil;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.TreeOfEnabledUserTemplates;
import com.mitevik.lui.model.it019.HTMLContent;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.recipients.action.simpleHosted.SimpleHostedRecipientsRecipientsWizardAction;
import com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm;
import com.mitevik.lui.templates.action.EditTemplateAction;
import com.mitevik.lui.templates.action.UploadTemplateHTMLAction;
import com.mitevik.lui.templates.actions2.ManageTemplatePlaceholdersAction;
import com.mitevik.lui.templates.actions2.TemplatePlaceholderValuesAction;
import com.mitevik.lui.templates.actions2.TemplatePlaceholderValuesBinaryUploadAction;
import com.mitevik.lui.templates.actions2.TemplateUsageType;
import com.mitevik.lui.templates.form.EditTemplateForm;
import com.mitevik.lui.templates.model.TemplateCache;
import com.mitevik.lui.templates.model.TemplateCacheUtil;
import com.mitevik.lui.templates.model.TemplatePlaceholdersList;
import com.mitevik.lui.templates.model.it028.DesignStationery;
import com.mitevik.lui.templates.model.it028.Template;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholder;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderMultiValue;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValueKey;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValues;
import com.mitevik.lui.templates.model.it028.TemplateSource;
import com.mitevik.lui.templates.model.it028.UserDesignStationery;
import com.mitevik.lui.templates.model.it028.UserTemplate;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.FontDefinition;
import com.mitevik.lui.model.v06.FontList;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionInvocation;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspFactory;

import org.apache.jasper.runtime.JspFactoryImpl;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.upload.FormFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A template made from a selected job (jobList_createTemplatesBasedOnSelectedJobs) is design stationery named
 * after the job; converted (designStationeryContent_convert) it is a user template, whose subject the template
 * editor (/templates/edit.do: SELECT_FOR_EDIT, SAVE) stores; a placeholder of its text defined on its page completes it.
 */
class TemplateFromJobTest {

	@Test
	void templateFromJobIsConvertedAndEdited() throws Exception {
		LUITestSession s = new LUITestSession();
		LUITestSession.addUser("Tilda");
		s.logIn("Tilda");
		UserTemplate template = templateFromJob(s, "Spring letter");
		assertEquals("Template based on Spring letter", template.getmName());

		EditTemplateForm form = edit(s, template);
		form.setmSubject("Spring sale");
		assertEquals("/explorer", save(s, form));
		User user = (User) s.mSessionAttrs.get(User.SESSION_KEY);
		assertEquals("Spring sale", TemplateCache.getInstance().getEntry(user, template.getmSeqNo()).getmSubject());
	}

	/** The tree of enabled user templates (the gallery's and the newsletter frame's) is rooted at "My templates" */
	@Test
	void enabledUserTemplatesTreeIsRootedAtMyTemplates() throws Exception {
		LUITestSession s = new LUITestSession();
		LUITestSession.addUser("Ute");
		s.logIn("Ute");
		User user = (User) s.mSessionAttrs.get(User.SESSION_KEY);
		TreeViewTree tree = new TreeOfEnabledUserTemplates(ScopeSharedTreeType.USER_TEMPLATES.get(user), user);
		assertEquals("My templates", tree.getNodeContent(tree.getmRootSeqNo()).getmLabel(LUIMain.getBundle(s.session())));
	}

	/**
	 * A placeholder that the template's text names is defined on its page in the editor (manageTemplatePlaceholders_*
	 * as the editor's links and the page's form ask them: a title is required), copied, the copy deleted; saved, the
	 * template is complete.
	 */
	@Test
	void placeholderIsDefinedOnItsPageAndCompletesTheTemplate() throws Exception {
		LUITestSession s = new LUITestSession();
		LUITestSession.addUser("Tess");
		s.logIn("Tess");
		UserTemplate template = templateFromJob(s, "Autumn letter");
		EditTemplateForm form = edit(s, template);
		String tag = form.getmOpeningTag_Page() + "#Signature" + form.getmClosingTag_Page();
		form.setmHTMLSource_Page("<p>" + tag + "</p>");
		form.setmPlainText(tag);
		save(s, form);
		assertFalse(TemplateCache.getInstance().getEntry((User) s.mSessionAttrs.get(User.SESSION_KEY), template.getmSeqNo()).ismComplete());

		form = edit(s, template);
		JspFactory.setDefaultFactory(new JspFactoryImpl());
		assertTrue(placeholders(s, null).prepareForCreateAndInsert() == null && s.mBody.toString().contains("name=\"showDialog\">true<"), s.mBody.toString());
		ManageTemplatePlaceholdersAction save = placeholders(s, null);
		save.getModel().setPlaceholderID("Signature");
		save.getModel().setDisplayName("");
		save.save();
		assertTrue(s.mBody.toString().contains("name=\"showDialog\">true<") && s.mBody.toString().contains("Enter a title"), s.mBody.toString());
		save = placeholders(s, null);
		save.getModel().setDisplayName("Signature line");
		save.save();
		assertTrue(s.mBody.toString().contains(tag + "</string>") && s.mBody.toString().contains("id=Signature\""), s.mBody.toString());

		placeholders(s, "Signature").prepareForCopy();
		placeholders(s, null).save();
		assertTrue(form.getmTemplateSource().existsPlaceholderWithID("Copy_Signature"));
		placeholders(s, "Copy_Signature").delete();
		assertFalse(s.mBody.toString().contains("Copy_Signature"), s.mBody.toString());
		assertEquals("Signature line", form.getmTemplateSource().getPlaceholder("Signature").getmDisplayName());
		save(s, form);
		assertTrue(TemplateCache.getInstance().getEntry((User) s.mSessionAttrs.get(User.SESSION_KEY), template.getmSeqNo()).ismComplete());
	}

	/**
	 * "Template with a newsletter frame" (designStationeryContent_prepareForCreateWithNewsletterFrame) starts the
	 * editor from the frame chosen in its page's gallery; saved, it is new stationery and the frame stays as it was.
	 */
	@Test
	void newsletterFrameStartsNewStationery() throws Exception {
		LUITestSession s = new LUITestSession();
		LUITestSession.addUser("Frida");
		s.logIn("Frida");
		stationery(s).prepareForCreate();
		stationery(s).getModel().setStationeryHTMLCode("<p>Frame</p>");
		stationery(s).saveContent();
		UserDesignStationery frame = (UserDesignStationery) s.mSessionAttrs.get(DesignStationery.SESSION_KEY);
		s.mParams.put("frame", "user:" + frame.getSeqNo());
		stationery(s).prepareForCreateWithNewsletterFrame();
		s.mParams.clear();
		DesignStationeryAction save = stationery(s);
		assertTrue(save.getModel().getStationeryHTMLCode().contains("<p>Frame</p>"), save.getModel().getStationeryHTMLCode());
		save.saveContent();
		assertTrue(s.mSessionAttrs.get(DesignStationery.SESSION_KEY) != frame && frame.getmHTMLPage().getmHTMLCode().contains("<p>Frame</p>"));
	}

	/** Saving a stationery takes one tab off the lines of a long editable block, and none off the lines after it */
	@Test
	void savedStationeryKeepsTheIndentAfterABlock() throws Exception {
		LUITestSession s = new LUITestSession();
		LUITestSession.addUser("Berta");
		s.logIn("Berta");
		stationery(s).prepareForCreate();
		StringBuilder html = new StringBuilder("<div>\n\t<!--block-start-->");
		for (int i = 0; i < 20; i++)
			html.append("\n\t\t<p>Line ").append(i).append("</p>");
		stationery(s).getModel().setStationeryHTMLCode(html.append("\n\t<!--block-end-->\n\t<p>After</p>\n</div>").toString());
		stationery(s).saveContent();
		String saved = ((UserDesignStationery) s.mSessionAttrs.get(DesignStationery.SESSION_KEY)).getmHTMLPage().getmHTMLCode();
		assertTrue(saved.contains("</p>\n\t<p>Line 19</p><!--block-end:1-->\n\t<p>After</p>"), saved);
	}

	/** The template's colour markers are taken out of its HTML; a style comment that is never closed stays as it is */
	@Test
	void colourMarkersAreRemovedAndAnOpenCommentStays() {
		StringBuilder html = new StringBuilder("<style>p { color: /*textColor:1*/#112233; } a { /*color: red; }</style>");
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> AdvancedTemplateStyles.removeCustomStyleMarkersFromHtml(html));
		assertEquals("<style>p { color: #112233; } a { /*color: red; }</style>", html.toString());
	}

	/** Saving basic stationery keeps each colour on its own marker when one marker is missing and one has no hex colour */
	@Test
	void basicStationeryColoursStayOnTheirMarkersWhenOneIsMissing() {
		String html = "<style>body { /*primary-background-start*/background-color:#ffffff;/*primary-background-end*/ }"
			+ " p { /*text-color-start*/color:#000000;/*text-color-end*/ } h1 { /*heading-color-start*/color:inherit;/*heading-color-end*/ }"
			+ " a { /*link-color-start*/color:#0000ff;/*link-color-end*/ }</style>";
		StringBuilder saved = new StringBuilder(html);
		new BasicTemplateStyles(html, new FontList(List.of(new FontDefinition("Arial", null, FontDefinition.Fallback.SANS_SERIF))))
			.applyStylesToHtml(saved);
		assertEquals(html, saved.toString());
	}

	/** A multi-value placeholder whose only entry is not yet set shows its preview instances in the text, without their indexes */
	@Test
	void unsetMultiValueShowsPreviewsWithoutIndexes() throws Exception {
		TemplatePlaceholder items = new TemplatePlaceholder("Items");
		items.setmValueType(TemplatePlaceholder.ValueType.PLAIN_MULTI);
		items.setmPreviewAutoText(TemplatePlaceholder.PreviewAutoText.SOME_DIGITS);
		items.setmPreviewMultiCount(2);
		TemplateSource source = new TemplateSource();
		source.setPlaceholder(items);
		TemplatePlaceholderValues values = new TemplatePlaceholderValues();
		values.put(new TemplatePlaceholderValueKey("Items", TemplatePlaceholder.ValueType.PLAIN_MULTI), new TemplatePlaceholderMultiValue(null));
		StringBuilder text = new StringBuilder("List: {{#Items}}");
		source.replacePlaceholdersForPlainText(text, values, null, TemplateSource.EmptyValueHandlingType.USE_AUTO_VALUE, "{{", "}}", false, false);
		assertEquals("List: 1234512345", text.toString());
	}

	/**
	 * The editor's Upload HTML (/templates/uploadHTML.do) with a picture and no HTML file answers with the
	 * error page /JSP/errorJSP.jsp, which shows its message and leads back to the editor (errorConfirmUrl); an error whose
	 * continue forward is a path (ExceptionAwareAction: the attribute errorConfirmUrl) leads there too.
	 */
	@Test
	void uploadWithoutHTMLShowsTheErrorPage() throws Exception {
		LUITestSession s = new LUITestSession();
		LUITestSession.addUser("Uma");
		s.logIn("Uma");
		FileUploadForm upload = new FileUploadForm();
		upload.setmMultiFile(0, (FormFile) Proxy.newProxyInstance(FormFile.class.getClassLoader(), new Class<?>[] {FormFile.class},
			(p, m, a) -> switch (m.getName()) {
				case "getFileName" -> "logo.png";
				case "getContentType" -> "image/png";
				case "getFileData" -> new byte[] {1};
				default -> null;
			}));
		s.mParams.put(HTMLUploadUtil.CANCEL_URL_PARAM, "/JSP/templates/editUserTemplate.jsp");
		new UploadTemplateHTMLAction().perform(LUITestSession.mapping("error"), upload, s.request(), s.response());
		Matcher next = Pattern.compile(">/lui(/JSP/errorJSP\\.jsp)\\?errorConfirmUrl=([^&]*)&amp;errorMessageKey=([^<]*)<").matcher(s.mBody.toString());
		assertTrue(next.find(), s.mBody.toString());
		JspFactory.setDefaultFactory(new JspFactoryImpl());
		String page = NetUtil.getResultFromJSP(next.group(1), new InternalJSPRequest.Parameters("errorConfirmUrl", Util.decodeURLString(next.group(2)),
			"errorMessageKey", next.group(3)), s.request(), LUIMain.getContext(), null);
		assertTrue(page.contains("None of the uploaded files is an HTML file.") && page.contains("href=\"/lui/JSP/templates/editUserTemplate.jsp\""), page);

		ExceptionAwareAction.handleActionException(new ActionException(new ActionError("templates/editUserTemplate.err.contentTemplateNotFound"),
			new ActionForward("/JSP/templates/editUserTemplate.jsp")), s.request(), LUITestSession.mapping("error"));
		page = NetUtil.getResultFromJSP("/JSP/errorEx.jsp", null, s.request(), LUIMain.getContext(), null);
		assertTrue(page.contains("The template was not found") && page.contains("href=\"/lui/JSP/templates/editUserTemplate.jsp\""), page);
	}

	/**
	 * The editor's Upload HTML (/templates/uploadHTML.do) with an HTML file and the picture it shows, whose
	 * name starts with a capital umlaut that the HTML writes percent-escaped: the template's page holds the picture.
	 */
	@Test
	void uploadedHTMLTakesItsPictureByEscapedName() throws Exception {
		LUITestSession s = new LUITestSession();
		LUITestSession.addUser("Ulla");
		s.logIn("Ulla");
		EditTemplateForm form = edit(s, templateFromJob(s, "Overview letter"));
		FileUploadForm upload = new FileUploadForm();
		upload.setmMultiFile(0, uploaded("letter.html", "text/html", "<p><img src=\"%C3%9Cbersicht.png\"></p>".getBytes(StandardCharsets.ISO_8859_1)));
		upload.setmMultiFile(1, uploaded("\u00dcbersicht.png", "image/png", new byte[] {1}));
		s.mParams.put(HTMLUploadUtil.SUCCESS_URL_PARAM, "/JSP/templates/editUserTemplate.jsp");
		new UploadTemplateHTMLAction().perform(LUITestSession.mapping("error"), upload, s.request(), s.response());
		HTMLPage page = form.getmTemplateSource().getmHTMLPage();
		assertEquals(1, page.getBinaryCIDs().size(), page.getmHTMLCode());
		assertEquals("<p><img src=\"cid:" + page.getBinaryCIDs().iterator().next() + "\"></p>", page.getmHTMLCode());
	}

	/**
	 * A required picture placeholder of a user template, in the content of a job made from it, takes an uploaded PNG
	 * (templatePlaceholderValuesBinaryUpload_processBinaryFile, templatePlaceholderValues_applyBinarySettings, _applyChanges as
	 * the placeholder's page posts them; no file gives the code's message): the content is complete and holds the picture,
	 * which its CID finds for the mail.
	 */
	@Test
	void requiredPictureTakesAnUploadedFile(@TempDir Path pDir) throws Exception {
		LUITestSession s = new LUITestSession();
		LUITestSession.addUser("Pia");
		s.logIn("Pia");
		UserTemplate template = templateFromJob(s, "Picture letter");
		EditTemplateForm form = edit(s, template);
		form.setmHTMLSource_Page("<p><img src=\"" + form.getmOpeningTag_Page() + "#Pic" + form.getmClosingTag_Page() + "\"></p>");
		form.setmPlainText("Hello");
		JspFactory.setDefaultFactory(new JspFactoryImpl());
		placeholders(s, null).prepareForCreateAndInsert();
		ManageTemplatePlaceholdersAction define = placeholders(s, null);
		define.getModel().setPlaceholderID("Pic");
		define.getModel().setDisplayName("Picture");
		define.getModel().setInputRequired(true);
		define.getModel().setValueType("BINARY");
		define.save();
		save(s, form);
		TemplateCache.getInstance().getEntry((User) s.mSessionAttrs.get(User.SESSION_KEY), template.getmSeqNo()).setmEnabled(true);

		// the content step opens once the job has its recipients: a list picked in the recipients wizard
		HostedTestLists.addSubscriber(s, HostedTestLists.newList(s), "ann@example.org");
		perform(s, new SelectJobDetailAction(), null, "detail", "editRecipients");
		SimpleHostedRecipientsForm recipients = (SimpleHostedRecipientsForm) s.mSessionAttrs.get("simpleHostedRecipientsForm");
		TreeViewTree tree = recipients.getTreeViewState(null).getmTree();
		String list = tree.getChildSeqNos(tree.getChildSeqNos(tree.getmRootSeqNo()).next()).next();
		perform(s, new SimpleHostedRecipientsRecipientsWizardAction(), recipients, "currentPage", "source", "action", "select", "node", list);
		for (String page : new String[] {"source", "advancedSettings", "summary"})
			perform(s, new SimpleHostedRecipientsRecipientsWizardAction(), recipients, "currentPage", page, "next", "");
		assertEquals("editContent", perform(s, new SelectJobDetailAction(), null, "detail", "editContent"));
		assertEquals("input", gallery(s).prepareForEdit());
		TemplateGalleryAction gallery = gallery(s);
		gallery.getModel().setGalleryType_String("USER_TEMPLATE");
		gallery.getModel().setTypedUserTemplateSeqNo(new TemplateCacheUtil.ZTypeAndSeqNo(template));
		assertEquals("success", gallery.saveContent(), String.valueOf(gallery.getActionErrors()));
		HTMLContentForm html = (HTMLContentForm) SetContentAction.getContentForm(s.session());
		TemplatePlaceholderValuesAction prepare = placeholderValues(s);
		prepare.getModel().setPrepareType("EDIT_HTML_CONTENT");
		prepare.getModel().setPlaceholderName("Pic");
		prepare.getModel().setMultiValueIndex(0);
		assertEquals("editValue", prepare.prepareForEditPlaceholderValue());

		// the content page keeps the list of its placeholders in the session
		s.mSessionAttrs.put(TemplatePlaceholdersList.SESSION_KEY, new TemplatePlaceholdersList(s.session(), TemplateUsageType.EDIT_HTML_CONTENT));
		assertTrue(applyPicture(s, null).contains(">true<"), s.mBody.toString());
		assertEquals("Choose a file.", prepare.getModel().getSelectedValue().getBinaryValidationError());
		Path png = Files.write(pDir.resolve("red.png"), Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC"));
		assertTrue(applyPicture(s, png).contains(">false<"), s.mBody.toString());
		perform(s, new SetHTMLContentAction(), html, SetContentAction.APPLY_EDIT_RESULT, "true", SetContentAction.OK_BUTTON, "OK");
		HTMLContent content = (HTMLContent) ((MailJob) s.mSessionAttrs.get(MailJob.SESSION_KEY)).getmContent();
		Matcher cid = Pattern.compile("src=\"cid:([^\"]+)\"").matcher(content.getmHTMLPage().getmHTMLCode());
		assertTrue(cid.find() && content.getmPlaceholderValues().getBinaryForCID(cid.group(1)).getmContentType().equals("image/png"),
			content.getmHTMLPage().getmHTMLCode());
		assertTrue(content.ismPlaceholderValuesComplete());
	}

	/** A file of the upload form as Struts gives it */
	private static FormFile uploaded(String pName, String pContentType, byte[] pData) {
		return (FormFile) Proxy.newProxyInstance(FormFile.class.getClassLoader(), new Class<?>[] {FormFile.class},
			(p, m, a) -> switch (m.getName()) {
				case "getFileName" -> pName;
				case "getContentType" -> pContentType;
				case "getFileData" -> pData;
				default -> null;
			});
	}

	/** The picture's file uploaded (none: no file), then its settings applied and, where they pass, put into the content */
	private static String applyPicture(LUITestSession s, Path pFile) {
		s.mParams.clear();
		TemplatePlaceholderValuesBinaryUploadAction upload = new TemplatePlaceholderValuesBinaryUploadAction();
		upload.setServletRequest(s.request());
		upload.setServletResponse(s.response());
		upload.getModel();
		if (pFile != null) {
			upload.getModel().getSelectedValue().setBinaryFile(pFile.toFile());
			upload.getModel().getSelectedValue().setBinaryFileFileName("red.png");
			upload.getModel().getSelectedValue().setBinaryFileContentType("image/png");
		}
		upload.processBinaryFile();
		TemplatePlaceholderValuesAction apply = placeholderValues(s);
		apply.getModel().getSelectedValue().setBinaryType_String("IMPORTED");
		s.mBody.reset();
		apply.applyBinarySettings();
		String answer = s.mBody.toString();
		if (answer.contains(">false<"))
			placeholderValues(s).applyChanges();
		return answer;
	}

	private static String perform(LUITestSession s, Action pAction, ActionForm pForm, String... pParams) throws Exception {
		s.mParams.clear();
		for (int i = 0; i < pParams.length; i += 2)
			s.mParams.put(pParams[i], pParams[i + 1]);
		s.mServletPath = "/selectDetail.do";
		ActionForward forward = pAction.perform(LUITestSession.mapping("editContent", "error", "recipientsSimpleHosted",
			"warehouseObjectSelectionTree", "sourceDetails", "advancedSettings", "summary"), pForm, s.request(), s.response());
		return forward == null ? null : forward.getName();
	}

	private static TemplateGalleryAction gallery(LUITestSession s) {
		TemplateGalleryAction gallery = new TemplateGalleryAction();
		gallery.setServletRequest(s.request());
		gallery.setServletResponse(s.response());
		gallery.getModel();
		return gallery;
	}

	private static TemplatePlaceholderValuesAction placeholderValues(LUITestSession s) {
		TemplatePlaceholderValuesAction action = new TemplatePlaceholderValuesAction();
		action.setServletRequest(s.request());
		action.setServletResponse(s.response());
		action.getModel();
		return action;
	}

	private static DesignStationeryAction stationery(LUITestSession s) {
		DesignStationeryAction action = new DesignStationeryAction();
		action.setServletRequest(s.request());
		action.setServletResponse(s.response());
		action.getModel();
		return action;
	}

	/** A user template made from a new job of the title (jobList_createTemplatesBasedOnSelectedJobs, designStationeryContent_convert) */
	private static UserTemplate templateFromJob(LUITestSession s, String pTitle) throws Exception {
		CreateMailJobAction prepare = new CreateMailJobAction();
		prepare.setServletRequest(s.request());
		prepare.getModel();
		prepare.prepareForNewJobWithDefaultRecipients();
		CreateMailJobAction create = new CreateMailJobAction();
		create.setServletRequest(s.request());
		create.setServletResponse(s.response());
		create.getModel().setTitle(pTitle);
		create.createJob();
		String id = ((MailJob) s.mSessionAttrs.get(MailJob.SESSION_KEY)).getmID();
		((JobList) s.mSessionAttrs.get(JobList.SESSION_KEY)).setSelectedJobs(List.of(id), false);

		JobListAction jobList = new JobListAction();
		jobList.setServletRequest(s.request());
		assertEquals("explorer", jobList.createTemplatesBasedOnSelectedJobs());
		UserDesignStationery stationery = (UserDesignStationery) s.mSessionAttrs.get(DesignStationery.SESSION_KEY);
		assertEquals("Template based on " + pTitle, stationery.getmName());

		DesignStationeryAction convert = new DesignStationeryAction();
		convert.setServletRequest(s.request());
		convert.setServletResponse(s.response());
		convert.getModel();
		assertEquals("explorer", convert.convert());
		return (UserTemplate) s.mSessionAttrs.get(Template.SESSION_KEY);
	}

	/** The template opened in the editor (/templates/edit.do SELECT_FOR_EDIT) */
	private static EditTemplateForm edit(LUITestSession s, UserTemplate pTemplate) throws Exception {
		s.mParams.clear();
		s.mParams.put(EditTemplateAction.USER_ACTION, EditTemplateAction.UserAction.SELECT_FOR_EDIT.name());
		s.mParams.put(EditTemplateAction.SEQ_NO, pTemplate.getmSeqNo());
		assertEquals("/edit", new EditTemplateAction().perform(LUITestSession.mapping("edit", "explorer", "home", "error"), null, s.request(), null).getPath());
		return (EditTemplateForm) s.mSessionAttrs.get(EditTemplateForm.NAME);
	}

	/** The editor's SAVE */
	private static String save(LUITestSession s, EditTemplateForm pForm) throws Exception {
		s.mParams.clear();
		s.mParams.put(EditTemplateAction.USER_ACTION, EditTemplateAction.UserAction.SAVE.name());
		return new EditTemplateAction().perform(LUITestSession.mapping("edit", "explorer", "home", "error"), pForm, s.request(), null).getPath();
	}

	/** The placeholders' action for one request (parameter id), its page rendered with it as Struts does */
	private static ManageTemplatePlaceholdersAction placeholders(LUITestSession s, String pID) {
		s.mParams.clear();
		if (pID != null)
			s.mParams.put(ManageTemplatePlaceholdersAction.PARAM_PLACEHOLDER_ID, pID);
		s.mBody.reset();
		ManageTemplatePlaceholdersAction action = new ManageTemplatePlaceholdersAction();
		action.setServletRequest(s.request());
		action.setServletResponse(s.response());
		action.getModel();
		ActionContext.of(new HashMap<>()).withActionInvocation((ActionInvocation) Proxy.newProxyInstance(ActionInvocation.class.getClassLoader(),
			new Class<?>[] {ActionInvocation.class}, (p, m, a) -> "getAction".equals(m.getName()) ? action : null)).bind();
		return action;
	}
}
