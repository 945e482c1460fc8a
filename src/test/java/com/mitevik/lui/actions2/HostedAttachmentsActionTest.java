package com.mitevik.lui.actions2;

import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.action.SelectJobDetailAction;
import com.mitevik.lui.action.SetContentAction;
import com.mitevik.lui.action.SetPlainContentAction;
import com.mitevik.lui.form.PlainContentForm;
import com.mitevik.lui.hosted.action.HostedTestLists;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.recipients.action.simpleHosted.SimpleHostedRecipientsRecipientsWizardAction;
import com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm;

import java.io.File;
import java.nio.file.Files;

import javax.servlet.jsp.JspFactory;

import org.apache.jasper.runtime.JspFactoryImpl;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * On a job's content page the hosted attachments dialog (hostedAttachments_load, _add with uploaded files,
 * _remove by file name, _close) puts the files hosted for links into the content; saved with the content
 * (/setPlainContent.do OK) the job keeps the files that were not removed.
 */
class HostedAttachmentsActionTest {

	private final LUITestSession mSession = new LUITestSession();

	@Test
	void hostedFilesAddedToTheContentAreKeptInTheJobButARemovedOne() throws Exception {
		LUITestSession.addUser("Hosta");
		mSession.logIn("Hosta");
		// the close's answer renders the content page's attachments panel (precompiled, on Jasper's runtime as in Tomcat)
		JspFactory.setDefaultFactory(new JspFactoryImpl());
		CreateMailJobAction create = new CreateMailJobAction();
		create.setServletRequest(mSession.request());
		create.setServletResponse(mSession.response());
		create.getModel();
		create.prepareForNewJobWithDefaultRecipients();
		create.getModel().setTitle("Summer news");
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
		assertEquals("editContent", perform(new SelectJobDetailAction(), null, "detail", "editContent"));

		assertEquals("input", dialog().load());
		File times = File.createTempFile("upload", ".tmp"), prices = File.createTempFile("upload", ".tmp");
		Files.writeString(times.toPath(), "Timetable");
		Files.writeString(prices.toPath(), "Prices");
		HostedAttachmentsAction add = dialog();
		add.getModel().setNewAttachments(new File[] {times, prices});
		add.getModel().setNewAttachmentsFileName(new String[] {"times.txt", "prices.txt"});
		add.getModel().setNewAttachmentsContentType(new String[] {"text/plain", "text/plain"});
		assertEquals("input", add.add());
		HostedAttachmentsAction remove = dialog();
		remove.getModel().setRemoveFilename("prices.txt");
		assertEquals("input", remove.remove());
		dialog().close();
		assertEquals(1, SetContentAction.getContentForm(mSession.session()).getmHostedAttachments().size(), mSession.mBody.toString());

		PlainContentForm content = (PlainContentForm) SetContentAction.getContentForm(mSession.session());
		content.setmSubject("Summer");
		content.setmContentEditBuffer("Times: <http://download/?L-Soft.Hosted.Attachment:times.txt/> {{*UnsubscribeURL}}");
		perform(new SetPlainContentAction(), content, SetContentAction.APPLY_EDIT_RESULT, "true", SetContentAction.OK_BUTTON, "OK");
		assertEquals("[times.txt]", LUIMain.getJobCache().getJob(id).getmContent().getmHostedAttachments().keySet().toString());
	}

	/** A request to hostedAttachments_*.action: a new action, its model from the session */
	private HostedAttachmentsAction dialog() {
		mSession.mParams.clear();
		mSession.mServletPath = "/hostedAttachments_add.action";
		HostedAttachmentsAction action = new HostedAttachmentsAction();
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
