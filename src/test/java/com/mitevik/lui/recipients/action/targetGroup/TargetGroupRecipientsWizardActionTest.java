package com.mitevik.lui.recipients.action.targetGroup;

import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.action.SelectJobDetailAction;
import com.mitevik.lui.action.TreeViewer;
import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.actions2.CreateMailJobAction;
import com.mitevik.lui.hosted.action.HostedTestLists;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.recipients.action.simpleHosted.SimpleHostedRecipientsRecipientsWizardAction;
import com.mitevik.lui.recipients.form.RecipientsFormBase;
import com.mitevik.lui.recipients.form.TargetGroupRecipientsForm;
import com.mitevik.lui.recipients.model.it019.TargetGroupRecipients;
import com.mitevik.lui.targetGroups.action.SelectTargetGroupAction;
import com.mitevik.lui.targetGroups.action.hostedRecipientList.TargetGroupHostedRecipientListWizardAction;
import com.mitevik.lui.targetGroups.form.TargetGroupHostedRecipientListForm;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupContainer;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupNodeContent;

import java.util.Iterator;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A job's recipients step switches the recipients type to a target group (the hosted recipients wizard's
 * switchRecipientsType), picks a target group enabled for jobs in the tree of /recipients/targetGroup/navigate.do and
 * finishes the wizard: the job's recipients are then that target group.
 */
class TargetGroupRecipientsWizardActionTest {

	private final LUITestSession mSession = new LUITestSession();

	@Test
	void jobsRecipientsAreTheTargetGroupChosen() throws Exception {
		LUITestSession.addUser("Leni");
		mSession.logIn("Leni");
		HostedListBase list = HostedTestLists.newList(mSession);
		HostedTestLists.addSubscriber(mSession, list, "ann@example.org");
		String group = newTargetGroup();

		CreateMailJobAction create = new CreateMailJobAction();
		create.setServletRequest(mSession.request());
		create.setServletResponse(mSession.response());
		create.getModel();
		create.prepareForNewJobWithDefaultRecipients();
		create.getModel().setTitle("Autumn news");
		create.createJob();
		String id = ((MailJob) mSession.mSessionAttrs.get(MailJob.SESSION_KEY)).getmID();
		assertEquals("recipientsSimpleHosted", perform(new SelectJobDetailAction(), null, "detail", "editRecipients"));
		RecipientsFormBase hosted = (RecipientsFormBase) mSession.mSessionAttrs.get("simpleHostedRecipientsForm");
		hosted.setmRecipientsType_Page("targetGroup");
		assertEquals("recipientsTargetGroup", perform(new SimpleHostedRecipientsRecipientsWizardAction(), hosted,
				WizardAction.CURRENT_PAGE, "source", "switchRecipientsType", ""));

		TargetGroupRecipientsForm form = (TargetGroupRecipientsForm) mSession.mSessionAttrs.get("targetGroupRecipientsForm");
		TreeViewTree tree = form.getTreeViewState(null).getmTree();
		String node = null;
		for (Iterator<String> it = tree.getChildSeqNos(tree.getmRootSeqNo()); it.hasNext();) {
			String child = it.next();
			if (tree.getNodeContent(child) instanceof TargetGroupNodeContent content && content.getTargetGroupSeqNo().equals(group))
				node = child;
		}
		TargetGroupRecipientsWizardAction wizard = new TargetGroupRecipientsWizardAction();
		perform(wizard, form, WizardAction.CURRENT_PAGE, "source", TreeViewer.PARAM_ACTION, TreeViewer.ACTION_SELECT, TreeViewer.PARAM_NODE_SEQNO, node);
		assertEquals("advancedSettings", perform(wizard, form, WizardAction.CURRENT_PAGE, "source", WizardAction.NEXT_BUTTON, ""));
		assertEquals("summary", perform(wizard, form, WizardAction.CURRENT_PAGE, "advancedSettings", WizardAction.NEXT_BUTTON, ""));
		perform(wizard, form, WizardAction.CURRENT_PAGE, "summary", WizardAction.NEXT_BUTTON, "");
		assertTrue(LUIMain.getJobCache().getJob(id).getmOuterRecipients().ismComplete());
		assertEquals(group, ((TargetGroupRecipients) LUIMain.getJobCache().getJob(id).getmOuterRecipients()).getmTargetGroupSeqNo());
	}

	/** A target group of the session's list, enabled for jobs, made through the target group wizard; its seq no */
	private String newTargetGroup() throws Exception {
		assertEquals("editHostedRecipientList", perform(new SelectTargetGroupAction(), null, SelectTargetGroupAction.CREATE_NEW_BUTTON, "true"));
		TargetGroupHostedRecipientListForm form = (TargetGroupHostedRecipientListForm) mSession.mSessionAttrs.get(TargetGroupHostedRecipientListForm.NAME);
		WizardAction wizard = new TargetGroupHostedRecipientListWizardAction();
		form.getmGeneralInfo().setmName("Everyone");
		form.getmGeneralInfo().setmDescription("All subscribers");
		assertEquals("source", perform(wizard, form, WizardAction.CURRENT_PAGE, "general", WizardAction.NEXT_BUTTON, ""));
		TreeViewTree tree = form.getTreeViewState(TargetGroupHostedRecipientListForm.CONTAINER_TREE_VIEW).getmTree();
		String list = tree.getChildSeqNos(tree.getChildSeqNos(tree.getmRootSeqNo()).next()).next();
		perform(wizard, form, WizardAction.CURRENT_PAGE, "source", TreeViewer.PARAM_ACTION, TreeViewer.ACTION_SELECT, TreeViewer.PARAM_NODE_SEQNO, list);
		assertEquals("sourceDetails", perform(wizard, form, WizardAction.CURRENT_PAGE, "source", WizardAction.NEXT_BUTTON, ""));
		assertEquals("summary", perform(wizard, form, WizardAction.CURRENT_PAGE, "sourceDetails", WizardAction.NEXT_BUTTON, ""));
		form.getmTargetGroup().setmAllowedForRecipients(true);
		assertEquals("explorer", perform(wizard, form, WizardAction.CURRENT_PAGE, "summary", WizardAction.NEXT_BUTTON, "",
				"mTargetGroup.mAllowedForRecipients", "true"));
		return ((TargetGroupContainer) mSession.mSessionAttrs.get(TargetGroupContainer.SESSION_KEY)).getmSeqNo();
	}

	private String perform(Action pAction, ActionForm pForm, String... pParams) throws Exception {
		mSession.mParams.clear();
		for (int i = 0; i < pParams.length; i += 2)
			mSession.mParams.put(pParams[i], pParams[i + 1]);
		ActionForward forward = pAction.perform(LUITestSession.mapping("error", "explorer", "editHostedRecipientList", "general", "source",
				"warehouseObjectSelectionTree", "targetGroupSelectionTree", "sourceDetails", "parameters", "advancedSettings", "summary",
				"recipientsSimpleHosted", "recipientsTargetGroup", "progress"), pForm, mSession.request(), mSession.response());
		return forward == null ? null : forward.getName();
	}
}
