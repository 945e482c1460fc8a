package com.mitevik.lui.actions2;

import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.action.SelectJobDetailAction;
import com.mitevik.lui.action.SetContentAction;
import com.mitevik.lui.action.SetHTMLContentAction;
import com.mitevik.lui.action.SetPlainContentAction;
import com.mitevik.lui.form.HTMLContentForm;
import com.mitevik.lui.form.PlainContentForm;
import com.mitevik.lui.hosted.action.HostedTestLists;
import com.mitevik.lui.model.JobWorkflowSteps;
import com.mitevik.lui.model.it019.Content;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.action.simpleHosted.SimpleHostedRecipientsRecipientsWizardAction;
import com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm;

import javax.servlet.jsp.JspFactory;

import org.apache.jasper.runtime.JspFactoryImpl;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.taglib.html.Constants;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * On a job's content page the content options dialog (contentOptions_load, _close for the section DROP_INS) changes
 * the drop-in tags of the content; the close answers with the drop-ins panel in the new tags, and saved with the content
 * (/setPlainContent.do OK) the tags are kept in the job. An unsubscribe link of the corporate identity chosen for the plain
 * text is named in the job's workflow.
 */
class ContentOptionsActionTest {

	private final LUITestSession mSession = new LUITestSession();

	@Test
	void dropInTagsChangedInTheOptionsAreKeptInTheJob() throws Exception {
		LUITestSession.addUser("Otto");
		mSession.logIn("Otto");
		// the close's answer renders the content page's panels (precompiled, on Jasper's runtime as in Tomcat)
		JspFactory.setDefaultFactory(new JspFactoryImpl());
		CreateMailJobAction create = new CreateMailJobAction();
		create.setServletRequest(mSession.request());
		create.setServletResponse(mSession.response());
		create.getModel();
		create.prepareForNewJobWithDefaultRecipients();
		create.getModel().setTitle("Options");
		create.createJob();
		String id = ((MailJob) mSession.mSessionAttrs.get(MailJob.SESSION_KEY)).getmID();
		// the content step opens once the job has its recipients: a list picked in the recipients wizard
		HostedTestLists.addSubscriber(mSession, HostedTestLists.newList(mSession), "ann@example.org");
		assertEquals("recipientsSimpleHosted", perform(new SelectJobDetailAction(), null, "detail", "editRecipients"));
		SimpleHostedRecipientsForm recipients = (SimpleHostedRecipientsForm) mSession.mSessionAttrs.get("simpleHostedRecipientsForm");
		TreeViewTree tree = recipients.getTreeViewState(null).getmTree();
		String list = tree.getChildSeqNos(tree.getChildSeqNos(tree.getmRootSeqNo()).next()).next();
		SimpleHostedRecipientsRecipientsWizardAction wizard = new SimpleHostedRecipientsRecipientsWizardAction();
		perform(wizard, recipients, "currentPage", "source", "action", "select", "node", list);
		perform(wizard, recipients, "currentPage", "source", "next", "");
		perform(wizard, recipients, "currentPage", "advancedSettings", "next", "");
		perform(wizard, recipients, "currentPage", "summary", "next", "");
		// a link of the corporate identity, chosen for the content below
		UnsubscribeLinksAction links = links();
		links.getModel().setJobContentUnsubscribeLinksDialogLinkClicked(true);
		links.loadList();
		links.getModel().setListEditIndex(-1);
		assertEquals("redirectToLinkEdit", links().selectForEdit());
		links = links();
		links.getModel().getSelectedLink().setName("All news");
		links.getModel().getSelectedLink().setURL("https://example.com/stop");
		links.getModel().getSelectedLink().setDescription("Stop all newsletters");
		assertEquals("redirectToOverview", links.applyEdit());
		assertEquals("jobContent", links().save());
		assertEquals("editContent", perform(new SelectJobDetailAction(), null, "detail", "editContent"));
		// an HTML content's options (an empty page from the gallery, not saved) keep its CSS inlining choice; the
		// plain content's options below follow them in the session
		assertEquals("templateGallery", perform(new SetPlainContentAction(), SetContentAction.getContentForm(mSession.session()), SetContentAction.TEMPLATE_GALLERY, ""));
		TemplateGalleryAction gallery = new TemplateGalleryAction();
		gallery.setServletRequest(mSession.request());
		gallery.setServletResponse(mSession.response());
		gallery.getModel();
		gallery.prepareForEdit();
		gallery.getModel().setGalleryType_String("EMPTY");
		assertEquals("success", gallery.saveContent());
		HTMLContentForm html = (HTMLContentForm) SetContentAction.getContentForm(mSession.session());
		boolean inlining = html.ismAutoCSSInlining();
		ContentOptionsAction css = dialog();
		css.getModel().setSection("CSS_INLINING");
		assertEquals("input", css.load());
		dialog().getModel().setAutoCSSInlining(!inlining);
		dialog().close();
		assertEquals(!inlining, html.ismAutoCSSInlining());
		perform(new SetHTMLContentAction(), html, Constants.CANCEL_PROPERTY, "Cancel");  // the content page's Cancel
		assertEquals("editContent", perform(new SelectJobDetailAction(), null, "detail", "editContent"));

		ContentOptionsAction load = dialog();
		load.getModel().setSection("DROP_INS");
		assertEquals("input", load.load());
		ContentOptionsAction close = dialog();
		close.getModel().setDropInOpeningTag("[[");
		close.getModel().setDropInClosingTag("]]");
		close.close();
		assertTrue(mSession.mBody.toString().contains("<boolean name=\"dropInsOptionsChanged\">true</boolean>"), mSession.mBody.toString());

		ContentOptionsAction unsubscribe = dialog();
		unsubscribe.getModel().setSection("UNSUBSCRIBE_URL");
		unsubscribe.getModel().setUnsubscribeURLRef_String("0");
		unsubscribe.close();

		PlainContentForm content = (PlainContentForm) SetContentAction.getContentForm(mSession.session());
		content.setmSubject("Options");
		content.setmContentEditBuffer("Leave: [[*UnsubscribeURL]]");
		perform(new SetPlainContentAction(), content, SetContentAction.APPLY_EDIT_RESULT, "true", SetContentAction.OK_BUTTON, "OK");
		Content stored = LUIMain.getJobCache().getJob(id).getmContent();
		assertEquals("[[", stored.getmDropInOpeningTag());
		assertEquals("]]", stored.getmDropInClosingTag());
		User user = (User) mSession.mSessionAttrs.get(User.SESSION_KEY);
		for (JobWorkflowSteps.ZStep step : new JobWorkflowSteps(LUIMain.getJobCache().getJob(id), user, LUIMain.getBundle(mSession.session()), mSession.session()))
			if (step.mJobDetail.equals("editContent"))
				assertTrue(step.mEncodedStepSummary.contains("All news"), step.mEncodedStepSummary);
	}

	/** A request to unsubscribeLinks_*.action */
	private UnsubscribeLinksAction links() {
		UnsubscribeLinksAction action = new UnsubscribeLinksAction();
		action.setServletRequest(mSession.request());
		action.setServletResponse(mSession.response());
		action.getModel();
		return action;
	}

	/** A request to contentOptions_*.action: a new action, its model from the session */
	private ContentOptionsAction dialog() {
		mSession.mParams.clear();
		mSession.mServletPath = "/contentOptions_close.action";
		ContentOptionsAction action = new ContentOptionsAction();
		action.setServletRequest(mSession.request());
		action.setServletResponse(mSession.response());
		action.getModel();
		return action;
	}

	private String perform(Action pAction, ActionForm pForm, String... pParams) throws Exception {
		mSession.mParams.clear();
		for (int i = 0; i < pParams.length; i += 2)
			mSession.mParams.put(pParams[i], pParams[i + 1]);
		mSession.mServletPath = "/selectDetail.do";
		ActionForward forward = pAction.perform(LUITestSession.mapping("editContent", "error", "templateGallery", "recipientsSimpleHosted",
			"warehouseObjectSelectionTree", "sourceDetails", "advancedSettings", "summary"), pForm, mSession.request(), mSession.response());
		return forward == null ? null : forward.getName();
	}
}
