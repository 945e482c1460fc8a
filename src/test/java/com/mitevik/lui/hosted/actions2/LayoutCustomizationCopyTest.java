package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.hosted.action.HostedTestLists;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.DatasetTreeAnchorNodeContent;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorGroup;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeAnchorType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;


import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * L46: the login error group of a dataset's subscriber pages is customized
 * (/hosted/customization/listContainerErrorGroup_*.action), a draft without a title refused; deployed
 * (deployCustomizedLayout_*.action), its title is the public one; the dataset's layout is copied into another dataset
 * (copyLayout_*.action), whose draft then has that title.
 */
class LayoutCustomizationCopyTest {

	@Test
	void customizedErrorGroupIsDeployedAndCopied() throws Exception {
		LUITestSession.addUser("Cora");
		LUITestSession s = new LUITestSession();
		s.logIn("Cora");
		// both through the list wizard, so that the datasets tree holds them
		ListContainer source = HostedTestLists.newList(s).getListContainer();
		ExplorerTreeViewState explorer = ExplorerTreeUtil.getTreeViewFromSession(s.session());
		explorer.selectNode(((ExplorerTree) explorer.getmTree()).getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.DATASETS));
		ListContainer target = HostedTestLists.newNamedList(s, "Digest").getListContainer();
		s.mSessionAttrs.put(ListContainer.SESSION_KEY, source);

		ListContainerErrorGroupCustomizationAction group = action(s, new ListContainerErrorGroupCustomizationAction());
		group.getModel().setSelectedErrorGroup(SubscriberInputErrorGroup.LOGIN);
		assertEquals("redirectToEdit", group.selectBodyForEdit());
		CustomizationEditBufferErrorGroup draft = (CustomizationEditBufferErrorGroup) action(s, new ListContainerErrorGroupCustomizationAction()).getModel().getEditBuffer();
		draft.getErrorTitle().setCustomText("");
		assertEquals("input", action(s, new ListContainerErrorGroupCustomizationAction()).saveEditSource());
		draft.getErrorTitle().setCustomText("Sign-in failed");
		assertEquals("viewErrorDisplayTemplate", action(s, new ListContainerErrorGroupCustomizationAction()).saveEditSource());
		assertNull(source.getmMemberAreaCustomization().getErrorGroupTitle(SubscriberInputErrorGroup.LOGIN, CustomizationVersion.PRODUCTION));

		DeployCustomizedLayoutAction deploy = action(s, new DeployCustomizedLayoutAction());
		assertEquals("input", deploy.prepareForDeployAll());
		deploy.getModel().setToDeploy(DeployCustomizedLayoutViewData.DeployElementType.ERROR_GROUP.mToken + ":" + SubscriberInputErrorGroup.LOGIN);
		assertEquals("overview", deploy.applyDeployDecision());
		assertEquals("Sign-in failed", source.getmMemberAreaCustomization().getErrorGroupTitle(SubscriberInputErrorGroup.LOGIN, CustomizationVersion.PRODUCTION).getTitleText());

		// the customization of the other dataset is opened, then the copy of the first's layout
		s.mSessionAttrs.put(ListContainer.SESSION_KEY, target);
		assertEquals("overview", action(s, new ListContainerSubscriberPageTemplateCustomizationAction()).showOverview());
		assertEquals("select", action(s, new CopyLayoutCustomizationAction()).prepareForCopyFullDatasetCustomization());
		TreeViewState tree = (TreeViewState) s.mSessionAttrs.get(CopyLayoutCustomizationAction.SELECTION_TREE_SESSION_KEY);
		CopyLayoutCustomizationAction select = action(s, new CopyLayoutCustomizationAction());
		select.getModel().setSelectedNodeSeqNo(nodeOf(tree, source));
		select.selectNode();
		assertEquals("redirectToOverview", action(s, new CopyLayoutCustomizationAction()).copy());
		assertEquals("Sign-in failed", target.getmMemberAreaCustomization().getErrorGroupTitle(SubscriberInputErrorGroup.LOGIN, CustomizationVersion.EDIT).getTitleText());
	}

	/** The node of the dataset in the copy source tree */
	private static String nodeOf(TreeViewState pTree, ListContainer pDataset) throws Exception {
		return pTree.getmTree().getNodeSeqNoByContent(new DatasetTreeAnchorNodeContent(pDataset));
	}

	/** The action of one request, with its settings from the session as the model */
	private static <T extends com.mitevik.lib.struts2.Struts2ModelDrivenActionBase<?>> T action(LUITestSession pSession, T pAction) {
		pAction.setServletRequest(pSession.request());
		pAction.setServletResponse(pSession.response());
		pAction.getModel();
		return pAction;
	}
}
