package com.mitevik.lui.targetGroups.action;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestStarter;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.action.TreeEditor;
import com.mitevik.lui.action.TreeViewer;
import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.form.GroupLoginForm;
import com.mitevik.lui.hosted.model.DatasetsTree;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.HostedRecipientList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.targetGroups.action.hostedRecipientList.TargetGroupHostedRecipientListWizardAction;
import com.mitevik.lui.targetGroups.form.TargetGroupHostedObjectForm;
import com.mitevik.lui.targetGroups.form.TargetGroupHostedRecipientListForm;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionGroup;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionStringValueOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupContainer;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupHostedRecipientList;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A logged-in user with a dataset and its recipient list makes a target group of that list through the
 * start link (targetGroups/select.do?createNewTargetGroup) and the hosted recipient list wizard's pages as
 * Struts calls them (general, source with the list picked in its tree, source details, summary, finish):
 * the group is stored with its name, its list as the source and enabled for jobs.
 */
class HostedRecipientListTargetGroupWizardTest {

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

	private final Map<String, Object> mSessionAttrs = new HashMap<>();
	private final Map<String, String> mParams = new HashMap<>();
	private String mPath;
	private HostedRecipientList mList;

	@Test
	void targetGroupOfAListIsStoredThroughTheWizard() throws Exception {
		ActionMapping mapping = new ActionMapping();
		WizardAction wizard = new TargetGroupHostedRecipientListWizardAction();
		TargetGroupHostedRecipientListForm form = openSourceDetails("Tessa", mapping, wizard);
		User user = (User) mSessionAttrs.get(User.SESSION_KEY);
		assertEquals("summary", navigate(wizard, mapping, form, "sourceDetails", WizardAction.NEXT_BUTTON));
		mParams.put("mTargetGroup.mAllowedForRecipients", "true");
		form.getmTargetGroup().setmAllowedForRecipients(true);
		assertEquals("explorer", navigate(wizard, mapping, form, "summary", WizardAction.NEXT_BUTTON));

		String groupSeqNo = ((TargetGroupContainer) mSessionAttrs.get(TargetGroupContainer.SESSION_KEY)).getmSeqNo();
		TargetGroup stored = LUIMain.getTargetGroupCache().getEntry(user, groupSeqNo).getmTargetGroup();
		assertEquals("Everyone", stored.getmGeneralInfo().getmName());
		assertTrue(stored.ismAllowedForRecipients());
		assertEquals(mList.getmSeqNo(), ((TargetGroupHostedRecipientList) stored).getHostedObject(user).getmSeqNo());
		assertTrue(stored.getSource().isComplete(user));
	}

	/**
	 * A condition copied into a group of the condition tree that holds the same condition already is refused with a
	 * message on the page, and the group keeps its one condition.
	 */
	@Test
	void conditionPastedIntoAGroupThatHoldsItIsRefusedWithAMessage() throws Exception {
		ActionMapping mapping = new ActionMapping();
		WizardAction wizard = new TargetGroupHostedRecipientListWizardAction();
		TargetGroupHostedRecipientListForm form = openSourceDetails("Paula", mapping, wizard);
		// the condition tree of the group: an address condition, and a group below with the same condition
		form.setConditionType(TargetGroupHostedObjectForm.ConditionType.CONDITION_TREE);
		mParams.put(HostedObjectTargetGroupSourceDetailsPage.TOGGLE_USE_SUBSCRIBERS_FILTER, "x");
		assertEquals("sourceDetails", navigate(wizard, mapping, form, "sourceDetails", null));
		mParams.remove(HostedObjectTargetGroupSourceDetailsPage.TOGGLE_USE_SUBSCRIBERS_FILTER);
		HostedRecipientConditionTree tree = form.getmHostedListSource().getmConditionTree();
		String condition = tree.createNode(tree.getRootChildSeqNo(), addressEndsWith("@example.org"));
		String group = tree.createNode(tree.getRootChildSeqNo(), new HostedRecipientConditionGroup());
		tree.createNode(group, addressEndsWith("@example.org"));

		mParams.put(TreeViewer.PARAM_ACTION, TreeEditor.ACTION_MARK);
		mParams.put(TreeEditor.PARAM_MARKER, TreeEditor.MARKER_COPY);
		mParams.put(TreeViewer.PARAM_NODE_SEQNO, condition);
		assertEquals("sourceDetails", navigate(wizard, mapping, form, "sourceDetails", null));
		mParams.put(TreeViewer.PARAM_ACTION, TreeEditor.ACTION_PASTE);
		mParams.put(TreeViewer.PARAM_NODE_SEQNO, group);
		ActionUserInputException refused = assertThrows(ActionUserInputException.class,
				() -> navigate(wizard, mapping, form, "sourceDetails", null));
		assertEquals("sourceDetails", refused.getmContinueForward().getName());
		assertEquals(1, tree.getNode(group).getChildrenCount());
	}

	private static HostedRecipientConditionNode addressEndsWith(String pSuffix) {
		HostedRecipientConditionNode node = new HostedRecipientConditionNode(new UserColumns());
		node.setmLeftHandOperandType(HostedRecipientConditionNode.OperandType.SUBSCRIPTION_ADDRESS);
		node.setmLeftHandOperand(null);
		node.setmOperator(HostedRecipientConditionNode.OperatorType.ENDS_WITH_STRING);
		node.setmRightHandOperand(new HostedRecipientConditionStringValueOperand().setStringInput(pSuffix));
		return node;
	}

	/** Logs the user in with a dataset and its list, and goes through the wizard's first pages to the source details */
	private TargetGroupHostedRecipientListForm openSourceDetails(String pUserName, ActionMapping pMapping, WizardAction pWizard) throws Exception {
		LUITestStarter.start();
		int seqNo = LUITestStarter.addHubUser(pUserName);
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			RegistryHub.getUserList().getUser(seqNo).setPasswordDigest(PasswordUtil.digestPassword("Secret-42"), null);
		}
		mSessionAttrs.put(Globals.LOCALE_KEY, Locale.US);
		for (String name : new String[] {"home", "editHostedRecipientList", "general", "source", "warehouseObjectSelectionTree",
				"sourceDetails", "parameters", "inputLayout", "inputPreview", "summary", "explorer"}) {
			ActionForward forward = new ActionForward("/JSP/" + name + ".jsp");
			forward.setName(name);
			pMapping.addForward(forward);
		}
		GroupLoginForm login = new GroupLoginForm();
		login.setmUsername(pUserName);
		login.setmPassword("Secret-42");
		assertEquals("home", new LoginAction().perform(pMapping, login, request("/login.do"), null).getName());
		User user = (User) mSessionAttrs.get(User.SESSION_KEY);

		// the dataset and its list, as the new-list wizard stores them and shows them in the tree
		HostedRecipientList list;
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			ListContainer container = ListContainer.createDefault(user, DATASET_TEXTS).store(user);
			LUIMain.getListContainerCache().addEntryToCache(container, user);
			try (Sync.Lock lock = Sync.getWriteLock(container)) {
				list = new HostedRecipientList(container);
				try (Sync.Lock listLock = Sync.getWriteLock(list)) {
					// the list's name and its own profile fields (none), set as the list form's bean-to-model does
					set(list, "setmName", String.class, "Members");
					set(list, "setmUserColumns", UserColumns.class, new UserColumns());
					list.store(user, container.getSeqNo(), container.getmUserColumns());
				}
				container.addHostedList(list);
				container.store(user);
			}
			DatasetsTree.prepareExplorerTree(container, list, user, request("/hosted/recipientList/navigate.do").getSession());
		}

		mParams.put(SelectTargetGroupAction.CREATE_NEW_BUTTON, "true");
		assertEquals("editHostedRecipientList", new SelectTargetGroupAction().performAction(pMapping, null, request("/targetGroups/select.do"), null).getName());
		TargetGroupHostedRecipientListForm form = (TargetGroupHostedRecipientListForm) mSessionAttrs.get(TargetGroupHostedRecipientListForm.NAME);

		form.getmGeneralInfo().setmName("Everyone");
		form.getmGeneralInfo().setmDescription("All members");
		assertEquals("source", navigate(pWizard, pMapping, form, "general", WizardAction.NEXT_BUTTON));
		TreeViewState tree = form.getTreeViewState(TargetGroupHostedRecipientListForm.CONTAINER_TREE_VIEW);
		mParams.put(TreeViewer.PARAM_ACTION, TreeViewer.ACTION_SELECT);
		// the tree holds the dataset, and the list below it
		String datasetNode = tree.getmTree().getChildSeqNos(tree.getmTree().getmRootSeqNo()).next();
		mParams.put(TreeViewer.PARAM_NODE_SEQNO, tree.getmTree().getChildSeqNos(datasetNode).next());
		assertEquals("warehouseObjectSelectionTree", navigate(pWizard, pMapping, form, "source", null));
		assertEquals("sourceDetails", navigate(pWizard, pMapping, form, "source", WizardAction.NEXT_BUTTON));
		mList = list;
		return form;
	}

	private static <T> void set(HostedObjectBase pObject, String pSetter, Class<T> pType, T pValue) throws Exception {
		Method setter = HostedObjectBase.class.getDeclaredMethod(pSetter, pType);
		setter.setAccessible(true);
		setter.invoke(pObject, pValue);
	}

	/** One post to targetGroups/hostedRecipientList/navigate.do from a page, with a button (or none) */
	private String navigate(WizardAction pWizard, ActionMapping pMapping, TargetGroupHostedRecipientListForm pForm, String pPage, String pButton) throws Exception {
		mParams.put(WizardAction.CURRENT_PAGE, pPage);
		mParams.remove(WizardAction.NEXT_BUTTON);
		if (pButton != null) {
			mParams.remove(TreeViewer.PARAM_ACTION);
			mParams.put(pButton, "x");
		}
		return pWizard.performAction(pMapping, pForm, request("/targetGroups/hostedRecipientList/navigate.do"), null).getName();
	}

	private HttpServletRequest request(String pPath) {
		mPath = pPath;
		ClassLoader cl = getClass().getClassLoader();
		HttpSession session = (HttpSession) Proxy.newProxyInstance(cl, new Class<?>[] {HttpSession.class}, (p, m, a) -> switch (m.getName()) {
			case "getAttribute" -> mSessionAttrs.get(a[0]);
			case "setAttribute" -> mSessionAttrs.put((String) a[0], a[1]);
			case "removeAttribute" -> mSessionAttrs.remove(a[0]);
			case "getId" -> "TG";
			case "hashCode" -> System.identityHashCode(p);
			case "equals" -> p == a[0];
			default -> null;
		});
		Map<String, Object> requestAttrs = new HashMap<>();
		return (HttpServletRequest) Proxy.newProxyInstance(cl, new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> switch (m.getName()) {
			case "getSession" -> session;
			case "getParameter" -> mParams.get(a[0]);
			case "getAttribute" -> requestAttrs.get(a[0]);
			case "setAttribute" -> requestAttrs.put((String) a[0], a[1]);
			case "getServletPath" -> mPath;
			case "getScheme" -> "http";
			case "getServerName" -> "localhost";
			case "getServerPort" -> 80;
			case "getContextPath" -> "/lui";
			case "getRemoteAddr", "getRemoteHost" -> "127.0.0.1";
			default -> null;
		});
	}
}
