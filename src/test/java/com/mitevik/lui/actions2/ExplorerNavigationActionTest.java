package com.mitevik.lui.actions2;

import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeAnchorType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * explorerNavigation_selectNode.action selects the node of the session's explorer tree that the
 * request names; a node that is not there leaves the root selected.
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

	private static String selectNode(LUITestSession pSession, String pNodeSeqNo) {
		pSession.mParams.put(ExplorerNavigationAction.NODE_SEQ_NO_PARAM, pNodeSeqNo);
		ExplorerNavigationAction action = new ExplorerNavigationAction();
		action.setServletRequest(pSession.request());
		action.setServletResponse(pSession.response());
		return action.selectNode();
	}
}
