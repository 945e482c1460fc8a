package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.net.InternalJSPRequest;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.hosted.action.HostedTestLists;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.DatasetTreeAnchorNodeContent;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorGroup;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization;
import com.mitevik.lui.hosted.model.it030.PageKey;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeAnchorType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.servlet.HostedImageServlet;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The login error group of a dataset's subscriber pages is customized
 * (/hosted/customization/listContainerErrorGroup_*.action), a draft without a title refused; deployed
 * (deployCustomizedLayout_*.action), its title is the public one; the dataset's layout is copied into another dataset
 * (copyLayout_*.action), whose draft then has that title. A dataset page (the login page) is customized
 * (/hosted/customization/listContainerSubscriberPage_*.action) from the block of /list's page and deployed; the public
 * page shows it, the visitor's parts filled in. Every page that a dataset customizes opens for edit with the block of its /list
 * page; a draft whose placeholder has an unknown attribute is refused, the message naming the placeholder and the attributes.
 * The "delete draft" of a dataset not customized yet (listContainerErrorDisplayTemplate_deleteDraft,
 * listContainerSubscriberPage_deleteDraft) leads back to the overview; an error display template saved with the logo
 * placeholder opens for edit again, the placeholder in it. An image of a layout copied in while a page is open for edit is
 * held by the editor once the page showing it is saved.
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

	@Test
	void customizedLoginPageIsThePublicLoginPageOnceDeployed() throws Exception {
		LUITestSession.addUser("Lena");
		LUITestSession s = new LUITestSession();
		s.logIn("Lena");
		ListContainer dataset = HostedTestLists.newList(s).getListContainer();
		s.mSessionAttrs.put(ListContainer.SESSION_KEY, dataset);
		HostedTestLists.startListContext();

		ListContainerPageCustomizationAction page = action(s, new ListContainerPageCustomizationAction());
		page.getModel().setSelectedPage(PageKey.LOGIN_PAGE);
		assertEquals("view", page.showPreview());
		assertEquals("redirectToEdit", action(s, new ListContainerPageCustomizationAction()).selectBodyForEdit());
		page = action(s, new ListContainerPageCustomizationAction());
		CustomizationEditBufferHTML.HtmlSource draft = ((CustomizationEditBufferHTML) page.getModel().getEditBuffer()).getHTMLSource();
		assertTrue(draft.getBody().startsWith("<h1>") && draft.getBody().contains("value=\"<<#page:address>>\""), draft.getBody());
		draft.setBody(draft.getBody().replaceFirst("<h1>.*</h1>", "<h1>Welcome back to {{maestro:listOrGroupName}}</h1>"));
		assertEquals("redirectToOverview", page.saveEditSource());
		DeployCustomizedLayoutAction deploy = action(s, new DeployCustomizedLayoutAction());
		assertEquals("input", deploy.prepareForDeployAll());
		deploy.getModel().setToDeploy(DeployCustomizedLayoutViewData.DeployElementType.DATASET_PAGE.mToken + ":" + PageKey.LOGIN_PAGE);
		assertEquals("overview", deploy.applyDeployDecision());

		// the login page as /list shows it to a visitor who typed an address
		InternalJSPRequest.Parameters visitor = new InternalJSPRequest.Parameters();
		visitor.put("mAddress", "ann@example.org");
		String login = NetUtil.getResultFromJSP("/V2/JSP/login.jsp", visitor, s.request(), LUIMain.getListContext(), IconTag.SVGWriter.SPRITE);
		assertTrue(login.contains("<h1>Welcome back to " + dataset.getListOrGroupNameForDisplay() + "</h1>")
				&& login.contains("value=\"ann@example.org\"") && !login.contains("{{"), login);
	}

	@Test
	void everyPageThatTheDatasetCustomizesOpensWithTheBlockOfItsListPage() throws Exception {
		ListContainer dataset = datasetOf("Pia");
		for (Iterator<PageKey> pages = dataset.getCustomizablePages(); pages.hasNext(); ) {
			PageKey key = pages.next();
			ListContainerPageCustomizationAction page = action(mSession, new ListContainerPageCustomizationAction());
			page.getModel().setSelectedPage(key);
			assertEquals("redirectToEdit", page.selectBodyForEdit(), key.toString());
			String block = ((CustomizationEditBufferHTML) action(mSession, new ListContainerPageCustomizationAction()).getModel().getEditBuffer()).getHTMLSource().getBody();
			assertTrue(block.startsWith("<h1>"), key + ": " + block);
		}
	}

	@Test
	void draftWithAnUnknownPlaceholderAttributeIsRefusedNamingIt() throws Exception {
		datasetOf("Ivo");
		ListContainerPageCustomizationAction page = action(mSession, new ListContainerPageCustomizationAction());
		page.getModel().setSelectedPage(PageKey.MESSAGE_PAGE);
		assertEquals("redirectToEdit", page.selectBodyForEdit());
		page = action(mSession, new ListContainerPageCustomizationAction());
		CustomizationEditBufferHTML.HtmlSource draft = ((CustomizationEditBufferHTML) page.getModel().getEditBuffer()).getHTMLSource();
		draft.setBody(draft.getBody() + "<p>{{maestro:customValue key=\"club\" colour=\"red\"}}</p>");
		assertEquals("input", page.saveEditSource());
		assertEquals(List.of("<span class=\"emphasis\">{{maestro:customValue}}</span>: Unknown attributes: \"colour\". Allowed are: \"key\""), List.copyOf(page.getActionErrors()));
	}

	@Test
	void draftsOfADatasetWithoutCustomizationAreDeletedWithoutError() throws Exception {
		datasetOf("Dina");
		// the "delete draft" link before anything was customized
		assertEquals("redirectToOverview", action(mSession, new ListContainerErrorDisplayTemplateCustomizationAction()).deleteDraft());
		ListContainerPageCustomizationAction page = action(mSession, new ListContainerPageCustomizationAction());
		page.getModel().setSelectedPage(PageKey.LOGIN_PAGE);
		assertEquals("redirectToOverview", page.deleteDraft());
	}

	@Test
	void errorDisplayTemplateWithTheLogoPlaceholderOpensAgainForEdit() throws Exception {
		datasetOf("Lou");
		assertEquals("redirectToEdit", action(mSession, new ListContainerErrorDisplayTemplateCustomizationAction()).selectBodyForEdit());
		ListContainerErrorDisplayTemplateCustomizationAction template = action(mSession, new ListContainerErrorDisplayTemplateCustomizationAction());
		CustomizationEditBufferHTML.HtmlSource draft = ((CustomizationEditBufferHTML) template.getModel().getEditBuffer()).getHTMLSource();
		draft.setBody("<img src=\"{{maestro:logoURL}}\">" + draft.getBody());
		assertEquals("redirectToOverview", template.saveEditSource());
		assertEquals("redirectToEdit", action(mSession, new ListContainerErrorDisplayTemplateCustomizationAction()).selectBodyForEdit());
		String body = ((CustomizationEditBufferHTML) action(mSession, new ListContainerErrorDisplayTemplateCustomizationAction()).getModel().getEditBuffer()).getHTMLSource().getBody();
		assertTrue(body.startsWith("<img src=\"{{maestro:logoURL}}\">"), body);
	}

	@Test
	void imageOfALayoutCopiedInWhileEditingIsHeldByTheEditor() throws Exception {
		ListContainer target = datasetOf("Ines");
		ExplorerTreeViewState explorer = ExplorerTreeUtil.getTreeViewFromSession(mSession.session());
		explorer.selectNode(((ExplorerTree) explorer.getmTree()).getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.DATASETS));
		ListContainer source = HostedTestLists.newNamedList(mSession, "Digest").getListContainer();
		source.setmMemberAreaCustomization(new MemberAreaLayoutCustomization(source));
		PersistentLargeObject image;
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			image = new PersistentLargeObject(new ByteArrayInputStream(new byte[] {1}), false, "image/png;dot.png");
			source.getmMemberAreaCustomization().setmImages(new Hashtable<>(Map.of("dot", image)));
		}
		mSession.mSessionAttrs.put(ListContainer.SESSION_KEY, target);

		// the target's login page opened for edit, the source's layout copied in, then the page saved showing the image
		ListContainerPageCustomizationAction page = action(mSession, new ListContainerPageCustomizationAction());
		page.getModel().setSelectedPage(PageKey.LOGIN_PAGE);
		assertEquals("redirectToEdit", page.selectBodyForEdit());
		assertEquals("select", action(mSession, new CopyLayoutCustomizationAction()).prepareForCopyFullDatasetCustomization());
		CopyLayoutCustomizationAction select = action(mSession, new CopyLayoutCustomizationAction());
		select.getModel().setSelectedNodeSeqNo(nodeOf((TreeViewState) mSession.mSessionAttrs.get(CopyLayoutCustomizationAction.SELECTION_TREE_SESSION_KEY), source));
		select.selectNode();
		assertEquals("redirectToOverview", action(mSession, new CopyLayoutCustomizationAction()).copy());
		page = action(mSession, new ListContainerPageCustomizationAction());
		CustomizationEditBufferHTML.HtmlSource draft = ((CustomizationEditBufferHTML) page.getModel().getEditBuffer()).getHTMLSource();
		draft.setBody(draft.getBody() + "<img src=\"" + HostedImageServlet.getImageUrlPlaceholder("dot") + "\">");
		assertEquals("redirectToOverview", page.saveEditSource());
		assertEquals(1, image.getTransientRefCount()); // the editor's own
	}

	private LUITestSession mSession;

	/** A new dataset of the user pUser, selected, with the /list context that renders its pages */
	private ListContainer datasetOf(String pUser) throws Exception {
		LUITestSession.addUser(pUser);
		mSession = new LUITestSession();
		mSession.logIn(pUser);
		ListContainer dataset = HostedTestLists.newList(mSession).getListContainer();
		mSession.mSessionAttrs.put(ListContainer.SESSION_KEY, dataset);
		HostedTestLists.startListContext();
		return dataset;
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
