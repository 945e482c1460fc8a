/*
 * Runs the hosted recipient list target group wizard without a servlet container. request() builds
 * HttpSession and HttpServletRequest proxies backed by the mSessionAttrs and mParams maps, so
 * attributes and parameters outlive each simulated request, and one hand-made ActionMapping gives
 * every page a forward of the same name. The test sets the hub user's password and logs in through
 * LoginAction, then stores a dataset with one list under the gatekeeper and write locks. It
 * prepares the explorer tree in the session and posts the wizard's pages through navigate.
 * Parameters stay in mParams between calls unless navigate or the test removes them, and the
 * stored group is read from the cache and checked.
 */
package com.mitevik.lui.targetGroups.action;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestStarter;
import com.mitevik.lui.action.LoginAction;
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
import com.mitevik.lui.targetGroups.form.TargetGroupHostedRecipientListForm;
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

	/**
	 * Survives every request() call: each builds a new session proxy over this map, so the login,
	 * tree state, forms and target group container carry across steps.
	 */
	private final Map<String, Object> mSessionAttrs = new HashMap<>();
	/**
	 * Never cleared as a whole: navigate replaces the page and button, while the create flag and
	 * tree parameters stay until they are removed.
	 */
	private final Map<String, String> mParams = new HashMap<>();
	/**
	 * Set by each request() call and returned as that request's servlet path.
	 */
	private String mPath;

	@Test
	void targetGroupOfAListIsStoredThroughTheWizard() throws Exception {
		// Starts the application before any registry or cache is used; addHubUser then returns the
		// new user's seqNo.
		LUITestStarter.start();
		int seqNo = LUITestStarter.addHubUser("Tessa");
		// The registry gatekeeper is held only while the password digest is set, and
		// try-with-resources leaves it even if the call throws.
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			RegistryHub.getUserList().getUser(seqNo).setPasswordDigest(PasswordUtil.digestPassword("Secret-42"), null);
		}
		// Struts keeps a session's locale under Globals.LOCALE_KEY; it is set before the login
		// post.
		mSessionAttrs.put(Globals.LOCALE_KEY, Locale.US);
		// One mapping serves every action: each forward's name equals its page name, so
		// findForward on that name gives back a forward whose getName the asserts compare.
		ActionMapping mapping = new ActionMapping();
		for (String name : new String[] {"home", "editHostedRecipientList", "general", "source", "warehouseObjectSelectionTree",
				"sourceDetails", "parameters", "inputLayout", "inputPreview", "summary", "explorer"}) {
			ActionForward forward = new ActionForward("/JSP/" + name + ".jsp");
			forward.setName(name);
			mapping.addForward(forward);
		}
		GroupLoginForm login = new GroupLoginForm();
		login.setmUsername("Tessa");
		login.setmPassword("Secret-42");
		// The response is null for every action call in this test.
		assertEquals("home", new LoginAction().perform(mapping, login, request("/login.do"), null).getName());
		User user = (User) mSessionAttrs.get(User.SESSION_KEY);

		// the dataset and its list, as the new-list wizard stores them and shows them in the tree
		HostedRecipientList list;
		// The locks nest in a fixed order, gatekeeper, then container write lock, then list write
		// lock, and the try blocks release them in reverse.
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			// store returns the stored container, which is then added to the user's list container
			// cache.
			ListContainer container = ListContainer.createDefault(user, DATASET_TEXTS).store(user);
			LUIMain.getListContainerCache().addEntryToCache(container, user);
			try (Sync.Lock lock = Sync.getWriteLock(container)) {
				list = new HostedRecipientList(container);
				try (Sync.Lock listLock = Sync.getWriteLock(list)) {
					// the list's name and its own profile fields (none), set as the list form's bean-to-model does
					set(list, "setmName", String.class, "Members");
					set(list, "setmUserColumns", UserColumns.class, new UserColumns());
					// The list is stored with its container's seqNo and user columns before it is
					// added to the container; the container is then stored again.
					list.store(user, container.getSeqNo(), container.getmUserColumns());
				}
				container.addHostedList(list);
				container.store(user);
			}
			// The tree is prepared into the session of a separate request; since every request
			// shares mSessionAttrs, the wizard's later requests see it.
			DatasetsTree.prepareExplorerTree(container, list, user, request("/hosted/recipientList/navigate.do").getSession());
		}

		// This flag stays in mParams for the rest of the test, as nothing removes it.
		mParams.put(SelectTargetGroupAction.CREATE_NEW_BUTTON, "true");
		// No form is passed; the new group's form is read from the session under its NAME
		// afterwards.
		assertEquals("editHostedRecipientList", new SelectTargetGroupAction().performAction(mapping, null, request("/targetGroups/select.do"), null).getName());
		TargetGroupHostedRecipientListForm form = (TargetGroupHostedRecipientListForm) mSessionAttrs.get(TargetGroupHostedRecipientListForm.NAME);
		WizardAction wizard = new TargetGroupHostedRecipientListWizardAction();

		form.getmGeneralInfo().setmName("Everyone");
		form.getmGeneralInfo().setmDescription("All members");
		assertEquals("source", navigate(wizard, mapping, form, "general", WizardAction.NEXT_BUTTON));
		TreeViewState tree = form.getTreeViewState(TargetGroupHostedRecipientListForm.CONTAINER_TREE_VIEW);
		// ACTION_SELECT and the node seqNo are left in the parameters, so the next navigate,
		// posted without a button, acts as a tree click.
		mParams.put(TreeViewer.PARAM_ACTION, TreeViewer.ACTION_SELECT);
		// the tree holds the dataset, and the list below it
		String datasetNode = tree.getmTree().getChildSeqNos(tree.getmTree().getmRootSeqNo()).next();
		mParams.put(TreeViewer.PARAM_NODE_SEQNO, tree.getmTree().getChildSeqNos(datasetNode).next());
		// A post from source with no button keeps the tree parameters and returns the tree page.
		assertEquals("warehouseObjectSelectionTree", navigate(wizard, mapping, form, "source", null));
		// With NEXT_BUTTON, navigate removes the tree action first, so the post is taken as next
		// rather than as another select.
		assertEquals("sourceDetails", navigate(wizard, mapping, form, "source", WizardAction.NEXT_BUTTON));
		assertEquals("summary", navigate(wizard, mapping, form, "sourceDetails", WizardAction.NEXT_BUTTON));
		// The flag is set both as the posted parameter and on the form itself, as Struts' binding
		// would leave it.
		mParams.put("mTargetGroup.mAllowedForRecipients", "true");
		form.getmTargetGroup().setmAllowedForRecipients(true);
		assertEquals("explorer", navigate(wizard, mapping, form, "summary", WizardAction.NEXT_BUTTON));

		String groupSeqNo = ((TargetGroupContainer) mSessionAttrs.get(TargetGroupContainer.SESSION_KEY)).getmSeqNo();
		TargetGroup stored = LUIMain.getTargetGroupCache().getEntry(user, groupSeqNo).getmTargetGroup();
		assertEquals("Everyone", stored.getmGeneralInfo().getmName());
		assertTrue(stored.ismAllowedForRecipients());
		// The stored group's hosted object and the list are compared by seqNo.
		assertEquals(list.getmSeqNo(), ((TargetGroupHostedRecipientList) stored).getHostedObject(user).getmSeqNo());
		assertTrue(stored.getSource().isComplete(user));
	}

	/**
	 * getDeclaredMethod looks only at methods declared on HostedObjectBase itself whose parameter
	 * type is exactly pType; setAccessible(true) lets invoke reach the setter whatever its access
	 * modifier.
	 */
	private static <T> void set(HostedObjectBase pObject, String pSetter, Class<T> pType, T pValue) throws Exception {
		Method setter = HostedObjectBase.class.getDeclaredMethod(pSetter, pType);
		setter.setAccessible(true);
		setter.invoke(pObject, pValue);
	}

	/** One post to targetGroups/hostedRecipientList/navigate.do from a page, with a button (or none) */
	private String navigate(WizardAction pWizard, ActionMapping pMapping, TargetGroupHostedRecipientListForm pForm, String pPage, String pButton) throws Exception {
		mParams.put(WizardAction.CURRENT_PAGE, pPage);
		// Only NEXT_BUTTON is removed from the previous post, which covers every button this test
		// passes; the value "x" just makes the button parameter present.
		mParams.remove(WizardAction.NEXT_BUTTON);
		if (pButton != null) {
			mParams.remove(TreeViewer.PARAM_ACTION);
			mParams.put(pButton, "x");
		}
		return pWizard.performAction(pMapping, pForm, request("/targetGroups/hostedRecipientList/navigate.do"), null).getName();
	}

	/**
	 * Each call builds a new session proxy and a new request proxy. Request attributes start empty
	 * for each request, while session attributes and parameters come from the shared maps. Methods
	 * not listed return null, so an unlisted method with a primitive return type would throw
	 * NullPointerException on unboxing.
	 */
	private HttpServletRequest request(String pPath) {
		mPath = pPath;
		ClassLoader cl = getClass().getClassLoader();
		HttpSession session = (HttpSession) Proxy.newProxyInstance(cl, new Class<?>[] {HttpSession.class}, (p, m, a) -> switch (m.getName()) {
			case "getAttribute" -> mSessionAttrs.get(a[0]);
			case "setAttribute" -> mSessionAttrs.put((String) a[0], a[1]);
			case "removeAttribute" -> mSessionAttrs.remove(a[0]);
			case "getId" -> "TG";
			// hashCode and equals go by the proxy's identity, so the session behaves consistently
			// as a map key or in an equality check.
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
			// The handler returns a boxed 80, which the proxy unboxes for getServerPort's int
			// return type.
			case "getServerPort" -> 80;
			case "getContextPath" -> "/lui";
			case "getRemoteAddr", "getRemoteHost" -> "127.0.0.1";
			default -> null;
		});
	}
}
