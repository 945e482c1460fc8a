package com.mitevik.lui.actions2;

import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.action.ExplorerTreeViewAction;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeAnchorType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.TreeOfTrees;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * explorerNavigation_selectNode.action selects the node of the session's explorer tree that the
 * request names; a node that is not there leaves the root selected. Job folders are made, renamed,
 * filled, emptied and deleted.
 */
class ExplorerNavigationActionTest {

	@Test
	void selectNodeSelectsTheNodeOrTheRoot() throws Exception {
		LUITestSession.addUser("Olga");
		LUITestSession s = new LUITestSession();
		s.logIn("Olga");
		ExplorerTreeViewState view = ExplorerTreeUtil.getTreeViewFromSession(s.session());
		String node = ((ExplorerTree) view.getmTree()).getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.TARGET_GROUPS);

		assertEquals("success", selectNode(s, node));
		assertEquals(node, view.getmSelectedNode().getmNodeSeqNo());

		assertEquals("success", selectNode(s, "no-such-node"));
		assertEquals(view.getmTree().getmRootSeqNo(), view.getmSelectedNode().getmNodeSeqNo());
	}

	/**
	 * In the mail jobs section (explorerNavigation_showMailJobs, the job area) a job folder is made under the
	 * jobs anchor and renamed (/explorerTreeView.do create, rename), a job of the anchor is cut into it and back out
	 * (jobList_selectStandardMailJob, _markSelectedJobsForCut, the target selected, _pasteMarkedJobs), and the empty
	 * folder is deleted; the job stays.
	 */
	@Test
	void jobMovesIntoAFolderAndOut() throws Exception {
		LUITestSession.addUser("Pia");
		LUITestSession s = new LUITestSession();
		s.logIn("Pia");
		navigation(s).showMailJobs();
		assertEquals(ApplicationArea.JOB, ApplicationArea.get(s.session()));
		CreateMailJobAction prepare = new CreateMailJobAction();
		prepare.setServletRequest(s.request());
		prepare.getModel();
		prepare.prepareForNewJobWithDefaultRecipients();
		CreateMailJobAction create = new CreateMailJobAction();
		create.setServletRequest(s.request());
		create.setServletResponse(s.response());
		create.getModel().setTitle("Spring issue");
		create.createJob();
		MailJob job = (MailJob) s.mSessionAttrs.get(MailJob.SESSION_KEY);
		ExplorerTreeViewState view = ExplorerTreeUtil.getTreeViewFromSession(s.session());
		String anchor = ((ExplorerTree) view.getmTree()).getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.JOBS_BY_FOLDERS);

		tree(s, "create", "type", ExplorerTreeViewAction.TYPE_FOLDER, "node", anchor);
		String folder = view.getmSelectedNode().getmNodeSeqNo();
		tree(s, ExplorerTreeViewAction.ACTION_RENAME, ExplorerTreeViewAction.PARAM_NAME, "Spring");
		assertEquals("Spring", view.getmTree().getNodeLabel(folder, LUIMain.getBundle(s.session())));

		cutAndPaste(s, job.getmID(), folder);
		assertEquals(TreeOfTrees.extractSubtreeNodeSeqNo(folder), LUIMain.getJobCache().getJob(job.getmID()).getmFolderSeqNo());
		cutAndPaste(s, job.getmID(), anchor);
		assertEquals(ScopeSharedTreeType.JOBS.get((User) s.mSessionAttrs.get(User.SESSION_KEY)).getmRootSeqNo(),
			LUIMain.getJobCache().getJob(job.getmID()).getmFolderSeqNo());

		tree(s, "delete", "node", folder);
		assertFalse(view.getmTree().containsNode(folder));
		assertEquals(StateType.NEW, LUIMain.getJobCache().getJob(job.getmID()).getmState());
	}

	/** The job list, as its pane shows it, has the job selected, cut, and pasted into the target node once that is selected */
	private static void cutAndPaste(LUITestSession pSession, String pJobID, String pTarget) throws Exception {
		((JobList) pSession.mSessionAttrs.get(JobList.SESSION_KEY)).loadJobListFromCacheAndUpdateCounts();
		JobListAction select = jobList(pSession);
		select.setSelectedJobID(pJobID);
		select.selectStandardMailJob();
		assertEquals("explorer", jobList(pSession).markSelectedJobsForCut());
		assertEquals("success", selectNode(pSession, pTarget));
		jobList(pSession).pasteMarkedJobs();
	}

	private static JobListAction jobList(LUITestSession pSession) {
		pSession.mParams.clear();
		JobListAction action = new JobListAction();
		action.setServletRequest(pSession.request());
		action.setServletResponse(pSession.response());
		return action;
	}

	/** One request to /explorerTreeView.do with the given action and parameters */
	private static void tree(LUITestSession pSession, String pAction, String... pParams) throws Exception {
		pSession.mParams.clear();
		pSession.mParams.put("action", pAction);
		for (int i = 0; i < pParams.length; i += 2)
			pSession.mParams.put(pParams[i], pParams[i + 1]);
		pSession.mServletPath = "/explorerTreeView.do";
		new ExplorerTreeViewAction().perform(LUITestSession.mapping("explorer", "error"), null, pSession.request(), pSession.response());
	}

	private static ExplorerNavigationAction navigation(LUITestSession pSession) {
		ExplorerNavigationAction action = new ExplorerNavigationAction();
		action.setServletRequest(pSession.request());
		action.setServletResponse(pSession.response());
		return action;
	}

	private static String selectNode(LUITestSession pSession, String pNodeSeqNo) {
		pSession.mParams.put(ExplorerNavigationAction.NODE_SEQ_NO_PARAM, pNodeSeqNo);
		return navigation(pSession).selectNode();
	}
}
