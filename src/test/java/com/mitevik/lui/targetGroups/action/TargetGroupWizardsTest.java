package com.mitevik.lui.targetGroups.action;

import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.struts.LoginForm;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.StrutsConfigMappings;
import com.mitevik.lui.action.TreeViewer;
import com.mitevik.lui.actions2.AdminTargetGroupListAction;
import com.mitevik.lui.actions2.EditSubscribersFilterAction;
import com.mitevik.lui.form.CachedElementAdminBaseForm;
import com.mitevik.lui.form.GroupLoginForm;
import com.mitevik.lui.hosted.action.DeleteListContainerAction;
import com.mitevik.lui.hosted.actions2.HostedListColumnConditionViewData;
import com.mitevik.lui.hosted.actions2.SubscribersFilterConditionGroupAction;
import com.mitevik.lui.hosted.actions2.SubscribersFilterViewData;
import com.mitevik.lui.hosted.model.DatasetsTree;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.HostedRecipientList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.Administrator;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.targetGroups.action.dataset.TargetGroupDatasetMembersWizardAction;
import com.mitevik.lui.targetGroups.action.hostedRecipientList.TargetGroupHostedRecipientListWizardAction;
import com.mitevik.lui.targetGroups.form.TargetGroupDatasetMembersForm;
import com.mitevik.lui.targetGroups.form.TargetGroupForm;
import com.mitevik.lui.targetGroups.form.TargetGroupHostedRecipientListForm;
import com.mitevik.lui.targetGroups.model.AdminTargetGroupList;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionBase;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupContainer;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDatasetMembers;

import java.lang.reflect.Method;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Target groups through their wizards as /lui's struts-config maps them. A group of a list's subscribers
 * takes a condition from the filter pages (an empty description first keeps the general page); a group of a
 * dataset's members (the source page's switch) is handed to another owner by the admin.
 */
class TargetGroupWizardsTest {

	/** The texts ListContainer.createDefault asks for */
	private static final ResourceBundle DATASET_TEXTS = new ListResourceBundle() {
		@Override
		protected Object[][] getContents() {
			return new Object[][] {
				{"hosted/listContainer.msg.defaultNameForScope", "Dataset of {0}"},
				{"hosted/listContainer.msg.defaultPublicDescription", "Lists of {0}"},
				{"hosted/listContainer.msg.defaultEMailColDisplayName", "Email"},
				{"hosted/listContainer.msg.defaultNameColDisplayName", "Name"}};
		}
	};

	private final LUITestSession mSession = new LUITestSession();

	@Test
	void listTargetGroupTakesAConditionFromTheFilterPages() throws Exception {
		User user = logInWithDataset("Gina");
		TargetGroupForm form = startNewGroup();
		TargetGroupHostedRecipientListWizardAction wizard = new TargetGroupHostedRecipientListWizardAction();
		String path = "/targetGroups/hostedRecipientList/navigate";
		form.getmGeneralInfo().setmName("Anns");
		assertEquals("general", perform(wizard, path, form, "currentPage", "general", "next", ""));
		assertNull(mSession.mSessionAttrs.get(TargetGroupContainer.SESSION_KEY));
		form.getmGeneralInfo().setmDescription("Those named Ann");
		assertEquals("source", perform(wizard, path, form, "currentPage", "general", "next", ""));
		TreeViewState tree = ((TargetGroupHostedRecipientListForm) form).getTreeViewState(TargetGroupHostedRecipientListForm.CONTAINER_TREE_VIEW);
		String datasetNode = tree.getmTree().getChildSeqNos(tree.getmTree().getmRootSeqNo()).next();
		perform(wizard, path, form, "currentPage", "source", TreeViewer.PARAM_ACTION, TreeViewer.ACTION_SELECT,
			TreeViewer.PARAM_NODE_SEQNO, tree.getmTree().getChildSeqNos(datasetNode).next());
		assertEquals("sourceDetails", perform(wizard, path, form, "currentPage", "source", "next", ""));
		assertEquals("editSubscribersListFilterCondition", perform(wizard, path, form, "currentPage", "sourceDetails", "editSubscriberSubset", ""));

		// the filter page: the condition NAME = Ann on the condition group page, applied to the group
		mSession.mParams.clear();
		mSession.mParams.put("createType", "EDIT_HRL_TARGET_GROUP");
		EditSubscribersFilterAction filter = new EditSubscribersFilterAction();
		filter.setServletRequest(mSession.request());
		filter.setServletResponse(mSession.response());
		SubscribersFilterViewData filterData = filter.getModel();
		assertEquals("showFilter", filter.prepareFilterForEdit());
		filterData.getmLeafList().getResultValueKeys(LUIMain.getBundle(mSession.session()));
		filterData.setConditionType(filterData.getAvailableConditionTypes().get(2).getKey());
		mSession.mParams.put("uniqueKeyForColumn", filterData.getUniqueKeyForColumn());
		SubscribersFilterConditionGroupAction group = new SubscribersFilterConditionGroupAction();
		group.setServletRequest(mSession.request());
		group.setServletResponse(mSession.response());
		group.getModel();
		group.addCondition();
		((HostedListColumnConditionViewData) group.getViewData().getCondition(0)).setFilterType_String("EQUAL");
		((HostedListColumnConditionViewData) group.getViewData().getCondition(0)).setComparisonOperand("Ann");
		group.validateAndApply();
		assertTrue(group.getViewData().isSettingsAppliedSuccessfully());
		assertEquals("editHostedRecipientListTargetGroup", filter.applyToConsumer());

		assertEquals("parameters", perform(wizard, path, form, "currentPage", "sourceDetails", "next", ""));
		assertEquals("summary", perform(wizard, path, form, "currentPage", "parameters", "next", ""));
		perform(wizard, path, form, "currentPage", "summary", "next", "");
		TargetGroup stored = storedGroup(user);
		assertEquals("Anns", stored.getmGeneralInfo().getmName());
		assertEquals(1, ((HostedRecipientListSource) stored.getSource()).getCustomSearchCondition().getConditions().size());
	}

	@Test
	void datasetTargetGroupIsHandedToAnotherOwner() throws Exception {
		User user = logInWithDataset("Hugo");
		int otherSeqNo = LUITestSession.addUser("Ivan");
		TargetGroupForm form = startNewGroup();
		form.getmGeneralInfo().setmName("Everyone");
		form.getmGeneralInfo().setmDescription("All members");
		String path = "/targetGroups/hostedRecipientList/navigate";
		assertEquals("source", perform(new TargetGroupHostedRecipientListWizardAction(), path, form, "currentPage", "general", "next", ""));
		assertEquals("sourceDataset", perform(new TargetGroupHostedRecipientListWizardAction(), path, form, "currentPage", "source",
			"oriTargetGroupType", RecipientsType.HOSTED_RECIPIENT_LIST.toString(), "switchToTargetGroupType", RecipientsType.DATASET.toString()));
		TargetGroupDatasetMembersForm datasetForm = (TargetGroupDatasetMembersForm) mSession.mSessionAttrs.get(TargetGroupDatasetMembersForm.NAME);
		TargetGroupDatasetMembersWizardAction wizard = new TargetGroupDatasetMembersWizardAction();
		path = "/targetGroups/dataset/navigate";
		datasetForm.getSubsetSelection().setViewedContainerSeqNo(LUIMain.getListContainerCache().getEntrySeqNosOrdered(user).next());
		assertEquals("sourceDetails", perform(wizard, path, datasetForm, "currentPage", "source", "next", ""));
		assertEquals("summary", perform(wizard, path, datasetForm, "currentPage", "sourceDetails", "next", ""));
		perform(wizard, path, datasetForm, "currentPage", "summary", "next", "");
		String groupSeqNo = ((TargetGroupContainer) mSession.mSessionAttrs.get(TargetGroupContainer.SESSION_KEY)).getmSeqNo();
		assertTrue(storedGroup(user) instanceof TargetGroupDatasetMembers);

		// the admin selects the group in the admin target group list and makes Ivan its owner
		LUITestSession admin = new LUITestSession();
		User administrator = LUIMain.getUserCache().getUser(-2);
		admin.mSessionAttrs.put(User.SESSION_KEY, administrator);
		GroupLoginForm login = new GroupLoginForm();
		login.initAdministrator((Administrator) administrator);
		login.initUser(administrator);
		admin.mSessionAttrs.put(LoginForm.SESSION_KEY, login);
		admin.mSessionAttrs.put(AdminTargetGroupList.SESSION_KEY, new AdminTargetGroupList());
		AdminTargetGroupListAction list = new AdminTargetGroupListAction();
		list.setServletRequest(admin.request());
		list.setServletResponse(admin.response());
		list.setSelectedObjectSeqNos(groupSeqNo);
		list.changeObjectSelection();
		assertEquals("redirectToChangeOwnerPage", list.showOwnerChangePage());
		CachedElementAdminBaseForm owner = (CachedElementAdminBaseForm) admin.mSessionAttrs.get(AdminTargetGroupList.FORM_NAME);
		owner.setmUserID("N" + otherSeqNo);
		assertEquals("/JSP/targetGroups/adminList.jsp", new ChangeTargetGroupOwnerAction()
			.perform(StrutsConfigMappings.mapping("/targetGroups/changeOwner"), owner, admin.request(), admin.response()).getPath());
		assertEquals(Integer.valueOf(otherSeqNo), LUIMain.getTargetGroupCache().getScopeForSeqNo(groupSeqNo).getmRef());
	}

	@Test
	void datasetGroupWhoseDatasetIsDeletedGivesItsConditionTheGroupsNewParameters() throws Exception {
		User user = logInWithDataset("Jon");
		TargetGroupForm form = startNewGroup();
		form.getmGeneralInfo().setmName("Everyone");
		form.getmGeneralInfo().setmDescription("All members");
		String path = "/targetGroups/hostedRecipientList/navigate";
		perform(new TargetGroupHostedRecipientListWizardAction(), path, form, "currentPage", "general", "next", "");
		perform(new TargetGroupHostedRecipientListWizardAction(), path, form, "currentPage", "source",
			"oriTargetGroupType", RecipientsType.HOSTED_RECIPIENT_LIST.toString(), "switchToTargetGroupType", RecipientsType.DATASET.toString());
		TargetGroupDatasetMembersForm datasetForm = (TargetGroupDatasetMembersForm) mSession.mSessionAttrs.get(TargetGroupDatasetMembersForm.NAME);
		String container = LUIMain.getListContainerCache().getEntrySeqNosOrdered(user).next();
		datasetForm.getSubsetSelection().setViewedContainerSeqNo(container);
		path = "/targetGroups/dataset/navigate";
		assertEquals("sourceDetails", perform(new TargetGroupDatasetMembersWizardAction(), path, datasetForm, "currentPage", "source", "next", ""));

		// the dataset is deleted before the group is finished: the finish discards its selection
		DeleteListContainerAction.deleteContainer(LUIMain.getListContainerCache().getEntry(user, container), user, mSession.session());
		assertEquals("summary", perform(new TargetGroupDatasetMembersWizardAction(), path, datasetForm, "currentPage", "sourceDetails", "next", ""));
		perform(new TargetGroupDatasetMembersWizardAction(), path, datasetForm, "currentPage", "summary", "next", "");
		assertNull(datasetForm.getSubsetSelection().getViewedContainerSeqNo());
		HostedRecipientConditionTree condition = datasetForm.getDatasetSource().getmConditionTree();
		assertSame(datasetForm.getmParameterSettings(), ((HostedRecipientConditionBase) condition.getRootNodeContent()).getmParameterList());
	}

	/** Logs the new account in; it has a dataset with one recipient list (as the new-list wizard stores them) */
	private User logInWithDataset(String pName) throws Exception {
		LUITestSession.addUser(pName);
		mSession.logIn(pName);
		User user = (User) mSession.mSessionAttrs.get(User.SESSION_KEY);
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			ListContainer container = ListContainer.createDefault(user, DATASET_TEXTS).store(user);
			LUIMain.getListContainerCache().addEntryToCache(container, user);
			try (Sync.Lock lock = Sync.getWriteLock(container)) {
				HostedRecipientList list = new HostedRecipientList(container);
				try (Sync.Lock listLock = Sync.getWriteLock(list)) {
					set(list, "setmName", String.class, "Members");
					set(list, "setmUserColumns", UserColumns.class, new UserColumns());
					list.store(user, container.getSeqNo(), container.getmUserColumns());
				}
				container.addHostedList(list);
				container.store(user);
				DatasetsTree.prepareExplorerTree(container, list, user, mSession.session());
			}
		}
		return user;
	}

	private TargetGroupForm startNewGroup() throws Exception {
		assertEquals("editHostedRecipientList", perform(new SelectTargetGroupAction(), "/targetGroups/select", null, SelectTargetGroupAction.CREATE_NEW_BUTTON, "true"));
		return (TargetGroupForm) mSession.mSessionAttrs.get("targetGroupHostedRecipientListForm");
	}

	private TargetGroup storedGroup(User pUser) throws Exception {
		String groupSeqNo = ((TargetGroupContainer) mSession.mSessionAttrs.get(TargetGroupContainer.SESSION_KEY)).getmSeqNo();
		return LUIMain.getTargetGroupCache().getEntry(pUser, groupSeqNo).getmTargetGroup();
	}

	private static <T> void set(HostedObjectBase pObject, String pSetter, Class<T> pType, T pValue) throws Exception {
		Method setter = HostedObjectBase.class.getDeclaredMethod(pSetter, pType);
		setter.setAccessible(true);
		setter.invoke(pObject, pValue);
	}

	private String perform(Action pAction, String pPath, ActionForm pForm, String... pParams) throws Exception {
		mSession.mParams.clear();
		mSession.mRequestAttrs.clear();
		for (int i = 0; i < pParams.length; i += 2)
			mSession.mParams.put(pParams[i], pParams[i + 1]);
		ActionForward forward = pAction.perform(StrutsConfigMappings.mapping(pPath), pForm, mSession.request(), mSession.response());
		return forward == null ? null : forward.getName();
	}
}
