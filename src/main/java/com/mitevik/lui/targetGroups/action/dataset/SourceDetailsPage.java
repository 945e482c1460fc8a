/*
 * Drives the wizard page where a dataset-members target group's recipient conditions are edited,
 * on two tabs: a condition tree and recipient name fields. processRequest first tries to forward
 * to the subscribers list page. It then either normalizes the condition tree or hands the request
 * to a HostedObjectConditionTreeEditor, which gets this page as both its EditorPage and its
 * TreeViewStateProvider. The form's condition type picks one of two pairings: a subscribers-filter
 * condition with SubscribersFilterParameterSettings, or a condition tree with
 * HostedRecipientConditionTreeParameterList. initializeAfterToggleConditionType and leaveToRight
 * keep the target group's parameter settings matching that type, and the page is enabled only once
 * the wizard's source page is complete.
 */
package com.mitevik.lui.targetGroups.action.dataset;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.TabPageOnTabbedWizardPage;
import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.action.TreeEditor;
import com.mitevik.lui.action.TreeViewer;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.TabAwareWizardForm;
import com.mitevik.lui.form.TabStateProvider;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.targetGroups.action.HostedObjectConditionTreeEditor;
import com.mitevik.lui.targetGroups.action.HostedObjectTargetGroupSourceDetailsPage;
import com.mitevik.lui.targetGroups.form.ParameterListForm;
import com.mitevik.lui.targetGroups.form.TargetGroupDatasetMembersForm;
import com.mitevik.lui.targetGroups.form.TargetGroupHostedObjectForm;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionBase;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionGroup;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTreeParameterList;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientJobBasedConditionNode;
import com.mitevik.lui.targetGroups.model.it019.SubscribersFilterParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupWithParameters;

import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SourceDetailsPage
extends TabbedWizardPage
implements HostedObjectTargetGroupSourceDetailsPage,
		   TreeEditor.EditorPage, TreeViewer.TreeViewStateProvider
{
	public static final String LOCAL_FORWARD_NAME = "sourceDetails";

	public static final int CONDITION_TREE_TAB_ID = 0;

	public static final int RECIPIENT_NAME_FIELDS_TAB_ID = 1;

	/**
	 * One editor per page instance, built in the constructor and given this page for both of its
	 * callback roles, so tree actions come back to deleteNode, prepareNodeForEdit, prepareNewNode
	 * and nodeSelected below.
	 */
	private final TreeEditor mTreeEditor;

	public SourceDetailsPage() {
		super(LOCAL_FORWARD_NAME);
		mTreeEditor = new HostedObjectConditionTreeEditor(LOCAL_FORWARD_NAME, this, this);
	}

	@Override
	public String getLocalForwardName() {
		return LOCAL_FORWARD_NAME;
	}

	@Override
	protected Vector<TabPageOnTabbedWizardPage> initTabs() {
		// Vector order sets tab order: the condition tree tab comes first, then the name fields
		// tab, matching their IDs 0 and 1.
		Vector<TabPageOnTabbedWizardPage> result = new Vector<TabPageOnTabbedWizardPage>();
		result.addElement(new ConditionTreeTab());
		result.addElement(new RecipientNameFieldsTab());
		return result;
	}

	@Override
	protected boolean isWizardPageEnabled(
		HttpSession session,
		WizardForm form,
		WizardPage page
	) throws InternalServerException {
		// This page can be entered only after the source page reports itself complete for this
		// page.
		return TargetGroupDatasetMembersWizardAction.SOURCE_PAGE.isPageComplete(session, form, page);
	}

	@Override
	public TreeViewState getTreeViewState(WizardForm form) {
		TargetGroupDatasetMembersForm tgform = (TargetGroupDatasetMembersForm)form;
		return tgform.getTreeViewState(null);
	}
	
	@Override
	public SubscribersFilterCreateType getCreateType() {
		return SubscribersFilterCreateType.EDIT_DATASET_TARGET_GROUP;
	}

	@Override
	public void initializeAfterToggleConditionType(
			TargetGroupHostedObjectForm form,
			HttpSession session) throws InternalServerException, ListContainer.DatasetNotFoundException {
		// Always replaces the parameter settings with fresh ones for the new type; newSettings
		// stays null if the condition type is neither case, and null is then stored on the target
		// group.
		DatasetMembersSource recipientSource = ((TargetGroupDatasetMembersForm)form).getDatasetSource();
		TargetGroupParameterSettings newSettings = null;
		TargetGroupHostedObjectForm.ConditionType conditionType = form.getConditionType();
		if(conditionType == TargetGroupHostedObjectForm.ConditionType.SUBSCRIBERS_FILTER) {
			newSettings = new SubscribersFilterParameterSettings();
			// For a subscribers filter the tree is emptied without a parameter list. An AND group
			// over the dataset's user columns gets the session's time zone preferences before it
			// becomes the source's custom condition. Its defaults are then written into the new
			// settings.
			recipientSource.prepareEmptyConditionTree((HostedRecipientConditionTreeParameterList)null, false);
			SubscribersFilterConditionGroup condition = new SubscribersFilterConditionGroup(
					SubscribersFilterConditionGroup.Operator.AND,
					recipientSource.getUserColumnsInfo(),
					session
				);
			condition.applyTimeZoneUserPreferences(session);
			recipientSource.setCustomSearchCondition(condition, false);
			condition.setDefaultsInParameterSettings((SubscribersFilterParameterSettings)newSettings, recipientSource);
		} else if(conditionType == TargetGroupHostedObjectForm.ConditionType.CONDITION_TREE) {
			newSettings = new HostedRecipientConditionTreeParameterList();
			// For a condition tree the empty tree is built on the new parameter list, and the
			// form's tree view is rebuilt from the source's tree.
			recipientSource.prepareEmptyConditionTree((HostedRecipientConditionTreeParameterList)newSettings, false);
			((TargetGroupDatasetMembersForm)form).initConditionTree(recipientSource.getmConditionTree(), session);
		}
		((TargetGroupWithParameters)form.getmTargetGroup()).setmParameterSettings(newSettings);
	}
	
	@Override
	public ActionForward processRequest(
			HttpServletRequest request,
			HttpServletResponse response,
			WizardForm form,
			ActionMapping mapping) throws ActionException, ActionUserInputException, InvalidUsageException, InternalServerException {
		TargetGroupDatasetMembersForm dForm = (TargetGroupDatasetMembersForm)form;
		try {
			// A non-null forward to the subscribers list page ends this request here.
			ActionForward forward = forwardToSubscribersListPage(request, mapping, dForm);
			if(forward != null) {
				return forward;
			}
		} catch(ZXObjectStoreException e) {
			throw new InternalServerException("Error on hosted list target group wizard source page", e);
		} catch (ListContainer.DatasetNotFoundException e) {
			// If the dataset was deleted after being selected, the form handles it and processing
			// continues with the tree handling below.
			dForm.handleHostedObjectDeletedAfterItWasSelected(request.getSession(), mapping.findForward(LOCAL_FORWARD_NAME));
		} catch (HostedListBase.ListNotFoundException e) {
			// A missing list is treated as impossible on this page and escalates to an Error
			// rather than a checked exception.
			throw new Error("Not supposed to happen here", e);
		}
		TreeViewState tree = dForm.getTreeViewState(null);
		// With the normalizeConditionTree parameter the tree is normalized, then every node
		// without children is closed in the view so only nodes with children can stay expanded;
		// tree editor actions are skipped for this request.
		if(request.getParameter("normalizeConditionTree") != null) {
			HostedRecipientConditionTree conditionTree = (HostedRecipientConditionTree)tree.getmTree();
			conditionTree.normalizeTree();
			Iterator<?> itNodeSeqNos = conditionTree.getNodeSeqNos();
			while(itNodeSeqNos.hasNext()) {
				try {
					String nodeSeqNo = (String)itNodeSeqNos.next();
					if(!conditionTree.hasChildren(nodeSeqNo)) {
						tree.closeNode(nodeSeqNo);
					}
				} catch(TreeViewTree.NodeNotFoundException e) {
					// Node numbers come from the same tree just iterated, so a missing node only
					// trips the assertion.
					assert false: "Should not happen because each user has its own instance";
				}
			}
		} else {
			// Any other tree action goes to the editor; a null result falls through to the
			// superclass's normal wizard handling.
			ActionForward result = mTreeEditor.handleTreeAction(request, form, mapping);
			if(result != null) {
				return result;
			}
		}
		return super.processRequest(request, response, form, mapping);
	}
	
	@Override
	public WizardNavigationTarget leaveToRight(
		WizardPage fromPage,
		WizardForm form,
		ActionMapping mapping,
		HttpSession session,
		String action
	) throws ActionException, ActionUserInputException, InternalServerException, InvalidUsageException {
		TargetGroupHostedObjectForm hForm = (TargetGroupHostedObjectForm)form;
		// Settings are replaced, and the tree emptied, only when their class does not match the
		// condition type, so parameters already set for the current type are kept.
		DatasetMembersSource recipientSource = (DatasetMembersSource)hForm.getHostedObjectRecipientsSource();
		TargetGroupParameterSettings oldSettings = hForm.getmParameterSettings();
		TargetGroupHostedObjectForm.ConditionType conditionType = hForm.getConditionType();
		if(conditionType == TargetGroupHostedObjectForm.ConditionType.SUBSCRIBERS_FILTER) {
			if(!(oldSettings instanceof SubscribersFilterParameterSettings)) {
				oldSettings = new SubscribersFilterParameterSettings();
				((TargetGroupWithParameters)hForm.getmTargetGroup()).setmParameterSettings(oldSettings);
				recipientSource.prepareEmptyConditionTree((HostedRecipientConditionTreeParameterList)null, false);
			}
			// Defaults are written only when the subset selection has a custom condition, but the
			// source's custom condition is set even when it is null.
			SubscribersFilterConditionGroup newCondition = hForm.getSubsetSelection().getCustomSubscribersSearchCondition();
			if(newCondition != null) {
				newCondition.setDefaultsInParameterSettings((SubscribersFilterParameterSettings)oldSettings, recipientSource);
			}
			recipientSource.setCustomSearchCondition(newCondition, false);
		} else if(conditionType == TargetGroupHostedObjectForm.ConditionType.CONDITION_TREE) {
			if(!(oldSettings instanceof HostedRecipientConditionTreeParameterList)) {
				HostedRecipientConditionTreeParameterList newParameterSettings = new HostedRecipientConditionTreeParameterList();
				((TargetGroupWithParameters)hForm.getmTargetGroup()).setmParameterSettings(newParameterSettings);
				recipientSource.prepareEmptyConditionTree(newParameterSettings, false);
			}
		}
		return null;
	}

	public void nodeSelected(ActionForm form, TreeViewState.SelectedNode selected) {
		TargetGroupDatasetMembersForm dForm = (TargetGroupDatasetMembersForm)form;
		// Selecting a tree node refreshes the form's selected parameter from that node's content.
		dForm.refreshSelectedParameter((HostedRecipientConditionBase)selected.getmNodeContent());
	}

	@Override
	public boolean checkIfPageIsComplete(
		HttpSession session,
		WizardForm form,
		WizardPage thePage
	) throws InternalServerException {
		// Asked about itself, the page always counts as complete.
		if (thePage == this)
			return true;
		
		TargetGroupDatasetMembersForm form1 = (TargetGroupDatasetMembersForm)form;
		
		boolean treeInvalid = false;

		// Only in condition tree mode is the whole tree, starting from the root node's content,
		// checked for invalid formulas; a subscribers filter skips this check.
		if (form1.getConditionType() == TargetGroupHostedObjectForm.ConditionType.CONDITION_TREE) {
			HostedRecipientConditionTree conditionTree =
					form1.
							getDatasetSource().
							getmConditionTree();

			String rootSeqNo = conditionTree.getmRootSeqNo();
			try {
				treeInvalid =
						((HostedRecipientConditionBase)
								conditionTree.
									getNodeContent(rootSeqNo)).
										hasInvalidFormulasInSubtree(
												conditionTree, rootSeqNo);
			} catch (TreeViewTree.NodeNotFoundException e) {
				// A missing root node is rethrown unchecked.
				throw new RuntimeException(e);
			}
			
		}
		// A valid tree is not enough: the page must also be enabled.
		return !treeInvalid && 
				checkIfPageIsEnabled(session, form, thePage);
	}

	@Override
	public void deleteNode(ActionForm form, HttpServletRequest request, TreeViewState tree) throws InternalServerException {
		try {
			// Both deletion failures escalate to Error, so a node that cannot be deleted stops the
			// request.
			tree.deleteSelectedNode();
		} catch (TreeViewNode.NodeCannotBeDeletedException e) {
			throw new Error(e);
		} catch (TreeViewNode.InnerContentException e) {
			throw new Error(e);
		}
		TargetGroupDatasetMembersForm tgForm = (TargetGroupDatasetMembersForm)form;
		ParameterListForm listForm = tgForm.getmParameterListForm();
		// The session user is needed to rebuild the parameter list from the remaining tree; the
		// selected parameter and its type are cleared afterwards.
		User user = (User)request.getSession().getAttribute(User.SESSION_KEY);
		((HostedRecipientConditionTreeParameterList)tgForm.getmParameterSettings()).
			refreshParameterListFromConditionTree((HostedRecipientConditionTree)tree.getmTree(), user);
		listForm.setmSelectedParameter(null);
		listForm.setmSelectedParameterType(null);
	}

	@Override
	public ActionForward prepareNodeForEdit(
		ActionMapping mapping,
		ActionForm form,
		TreeViewState md
	) throws InvalidUsageException {
		// Editing needs a selected node; without one the request is rejected as invalid usage.
		if(md.getmSelectedNode() == null) {
			throw new InvalidUsageException();
		}
		// The form gets a clone, not the tree's own content object, as its current node.
		TreeViewNodeContent content = md.getmSelectedNode().getmNodeContent();
		((TargetGroupDatasetMembersForm)form).
			setmCurrentNode(((HostedRecipientConditionBase)content.clone()));
		return mapping.findForward(LOCAL_FORWARD_NAME);
	}

	@Override
	public ActionForward prepareNewNode(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request
	) throws InvalidUsageException {
		TargetGroupDatasetMembersForm tgForm = (TargetGroupDatasetMembersForm)form;
		// The type parameter picks the node class; a missing or unknown value ("condition",
		// "jobCondition" and "conditionGroup" are accepted) is invalid usage.
		String type = request.getParameter("type");
		if(type == null) {
			throw new InvalidUsageException();
		}
		HostedRecipientConditionBase node = null;
		switch(type) {
			case "condition":
				node = new HostedRecipientConditionNode(tgForm.getColumnsOfHostedObject());
				break;
			case "jobCondition":
				node = new HostedRecipientJobBasedConditionNode();
				break;
			case "conditionGroup":
				node = new HostedRecipientConditionGroup();
				break;
			default:
				throw new InvalidUsageException();
		}
		// Assumes condition tree mode: the settings are cast to
		// HostedRecipientConditionTreeParameterList before being attached to the new node.
		node.setmParameterList(((HostedRecipientConditionTreeParameterList)tgForm.getmParameterSettings()));
		tgForm.setmCurrentNode(node);
		return mapping.findForward(LOCAL_FORWARD_NAME);
	}

	/**
	 * The condition tree tab always reports itself complete.
	 */
	public class ConditionTreeTab extends TabPageOnTabbedWizardPage {

		public ConditionTreeTab() {
			super(SourceDetailsPage.this);
		}

		@Override
		public int getTabID() {
			return CONDITION_TREE_TAB_ID;
		}

		@Override
		public String getTabLabelResourceKey(TabAwareWizardForm form) {
			return "targetGroups/dataset/sourceDetails.title.conditionTab";
		}

		@Override
		public boolean isTabPageComplete(TabStateProvider tsp) {
			return true;
		}
	}

	/**
	 * The name fields tab is shown only when the form has at least one name field candidate, and
	 * it is complete once the subscriber name definition is complete.
	 */
	public class RecipientNameFieldsTab extends TabPageOnTabbedWizardPage {

		public RecipientNameFieldsTab() {
			super(SourceDetailsPage.this);
		}

		@Override
		public int getTabID() {
			return RECIPIENT_NAME_FIELDS_TAB_ID;
		}

		@Override
		public String getTabLabelResourceKey(TabAwareWizardForm form) {
			return "targetGroups/dataset/sourceDetails.title.recipientNameFieldsTab";
		}

		@Override
		public boolean isTabPageVisible(TabStateProvider tsp) {
			return ((TargetGroupDatasetMembersForm)tsp).getNameFieldCandidateCount() > 0;
		}
		
		@Override
		public boolean isTabPageComplete(TabStateProvider tsp) {
			return ((TargetGroupDatasetMembersForm)tsp).isSubscriberNameDefinitionComplete();
		}
	}
}
