/*
 * Final wizard page, forwarded as "explorer", that persists the edited target group.
 * handleExternalChanges runs two guards. It rejects a recipients type the user may not use for
 * target groups, and it flags a group deleted elsewhere, sending the user back to the summary
 * page. enterFromLeft then stores the group while holding the gatekeeper and a per-user lock. It
 * builds the condition tree from the recipients source and places the group in the explorer and
 * folder trees. It also caches new groups and finally saves the recipients headers to the user's
 * header fields catalog. The TargetGroupContainer session attribute is the shared state linking
 * these steps.
 */
package com.mitevik.lui.targetGroups.action;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.model.SecondaryColumnReferenceType;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.hosted.model.it030.ZUserColumnsInfo;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeNodeType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.JustInTimeDataUsage;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.HeaderFieldsCatalog;
import com.mitevik.lui.parser.SecondaryValueHandler;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.targetGroups.form.TargetGroupForm;
import com.mitevik.lui.targetGroups.form.TargetGroupHostedObjectForm;
import com.mitevik.lui.targetGroups.model.TargetGroupCache;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionFormulaOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTreeParameterList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupContainer;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupFolderTree;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupNodeContent;

import java.util.Iterator;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionMapping;

public class FinishPageBase extends WizardPage
      implements WizardPage.WizardFinishPage {
   public FinishPageBase() {
      super(LOCAL_FORWARD_NAME);
   }

   @Override
   public boolean checkIfPageIsEnabled(HttpSession pSession, WizardForm pForm,
         WizardPage pSender) {
      return true;
   }

   @Override
   public boolean checkIfPageIsComplete(HttpSession pSession,
         WizardForm pForm, WizardPage pSender) {
      // Both branches end in true because the page is enabled for any session and form, so this
      // method always reports complete.
      if (pSender == this) {
         return true;
      }

      // Check if this page is enabled
      if (!checkIfPageIsEnabled(pSession, pForm, pSender)) {
         return false;
      }

      // This page is always complete
      return true;
   }

   @Override
   public void handleExternalChanges(WizardPage pSender, WizardPage pTarget, WizardForm pForm,
         ActionMapping pMapping, HttpSession pSession)
         throws ActionUserInputException, InternalServerException,
         ActionException {
      // Make sure the target group type is allowed for the user
      TargetGroupForm form = (TargetGroupForm) pForm; 
      
      User user = (User)pSession.getAttribute(User.SESSION_KEY);
      User currentUser = (User)pSession.getAttribute(User.SESSION_KEY);
      // The recipients type decides per user whether it may back a target group; if not, the user
      // goes back to the target groups page.
      if (!form.getmTargetGroup().getRecipientsType().getRestrictionForTargetGroup(currentUser).mAllowedForTargetGroup) {
         throw new ActionException("targetGroups.err", new ActionError("targetGroups.err.unsupportedTargetGroupType"), pMapping.findForward("targetGroups"));
      }

      TargetGroupCache	targetGroupCache = LUIMain.getTargetGroupCache();
      TargetGroupContainer	origContainer = (TargetGroupContainer)pSession.getAttribute(TargetGroupContainer.SESSION_KEY);
      // A group that has a seq number but is no longer in the user's cache was deleted elsewhere.
      // The flag is set before throwing, so the next pass skips this check.
      if (!form.ismRecreateExternallyDeletedGroup() && origContainer != null && origContainer.getmSeqNo() != null && targetGroupCache.getEntry(user, origContainer.getmSeqNo()) == null) {
         form.setmRecreateExternallyDeletedGroup(true);
         // The error leads to the summary page, and submitting from there reaches enterFromLeft
         // with the recreate flag already set.
         throw new ActionUserInputException("targetGroups.err", new ActionError("targetGroups.err.groupExternallyDeleted"), pMapping.findForward("summary"));
      }
   }

   @Override
   public WizardNavigationTarget enterFromLeft(WizardPage pSender,
         WizardPage pTarget, WizardForm pForm, ActionMapping pMapping,
         HttpSession pSession, String pAction,
         MultiCompletionReporter pMultiCompletionReporter)
         throws ActionUserInputException, InternalServerException,
         ActionException, InvalidUsageException {
      
      TargetGroupForm                     form = (TargetGroupForm) pForm;
      TargetGroupContainer                container = (TargetGroupContainer) pSession.getAttribute(TargetGroupContainer.SESSION_KEY);
      final User							          user = (User) pSession.getAttribute(User.SESSION_KEY);

      if (container == null) {
         // On a first save there is no container in the session, so an empty one is created and
         // registered before anything reads it.
         container = new TargetGroupContainer();
         pSession.setAttribute(TargetGroupContainer.SESSION_KEY, container);
      }

      final TargetGroupCache			targetGroupCache = LUIMain.getTargetGroupCache();

      try {
         // The try-with-resources releases the gatekeeper even when a user input exception leaves
         // the method early.
         try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()) {

            // If the group was deleted externally and is not to be recreated, don't save the changes
            if (container.getSeqNo() != null && !form.ismRecreateExternallyDeletedGroup()
              && targetGroupCache.getEntry(user, container.getSeqNo()) == null) {
               LUIMain.sLogger.logSessionActivity(pSession, container, "Target group changes are not saved because target group category or target group has been deleted.");

            } else {
               // The per-user lock is held from the name check through the store and the tree and
               // cache updates, so these steps run as one unit per user.
               try (Sync.Lock lock = Sync.getLock(TargetGroupCache.MULTI_TARGET_GROUP_LOCK, user)) {
                  // Check if target group name is unique
                  if (targetGroupCache.existsEntryWithCompareAttribute(user, form.getmGeneralInfo().getmName(), container)) {
                     throw new ActionUserInputException("targetGroups.err",
                           new ActionError("targetGroups.err.duplicateGroupName"),
                           pMapping.findForward("general"));
                  }

                  RecipientsSource recipientsSource = form.getmTargetGroup().getSource();
                  
                  // Set up the condition tree
                  HostedRecipientConditionTree	conditionTree = null;
                  ZUserColumnsInfo userColumnsInfo = null;
                  
                  // Hosted lists and dataset members follow the same steps; only the source class
                  // and the prepareEmptyConditionTree arguments differ.
                  if (recipientsSource instanceof HostedRecipientListSource) {
                     TargetGroupHostedObjectForm	hostedObjectForm = (TargetGroupHostedObjectForm) form;
                     TargetGroupHostedObjectForm.ConditionType conditionType	= hostedObjectForm.getConditionType();

                     userColumnsInfo = ((HostedRecipientListSource) recipientsSource).getUserColumnsInfo();
            
                     // CONDITION_TREE keeps the source's own tree and clears any custom search
                     // condition. SUBSCRIBERS_FILTER prepares a fresh empty tree on the form's
                     // source and fills it from the filter.
                     switch (conditionType) {
	                     case CONDITION_TREE:
	                         // Use the condition tree and clear the custom search condition
	                         conditionTree	= ((HostedRecipientListSource) recipientsSource).getmConditionTree();
	                         ((HostedRecipientListSource) recipientsSource).setCustomSearchCondition(null, false);
	                         break;

	                     case SUBSCRIBERS_FILTER:
	                         // Build the condition tree from the subscribers filter
	                         HostedRecipientListSource	hostedObjectRecipientsSource = (HostedRecipientListSource) hostedObjectForm.getHostedObjectRecipientsSource();
	                         hostedObjectRecipientsSource.prepareEmptyConditionTree(new HostedRecipientConditionTreeParameterList());
	                         conditionTree	= hostedObjectRecipientsSource.getmConditionTree();
	                         
	                        // When no filter exists, an empty AND group over the source's user
	                        // columns is applied first, before the filter is read back.
	                        if (hostedObjectRecipientsSource.getCustomSearchCondition() == null) {
	                           hostedObjectForm.applyChangedFilter(new SubscribersFilterConditionGroup(SubscribersFilterConditionGroup.Operator.AND,
	                                    hostedObjectRecipientsSource.getUserColumnsInfo(), pSession), pSession);
	                        }
	                        
	                        // The source is marked as having its subscribers filter defined via
	                        // the target group before the filter is turned into tree nodes.
	                        hostedObjectRecipientsSource.setSubscribersFilterDefinedViaTargetGroup(true);
	                        SubscribersFilterConditionGroup customSearchCondition = hostedObjectRecipientsSource.getCustomSearchCondition();
	                        if (!customSearchCondition.isEmpty()) {
	                           // Only a non-empty filter adds nodes, so an empty filter leaves the
	                           // freshly prepared tree empty.
	                           customSearchCondition.addConditionNodesToTree(conditionTree, null, null, -1L);
	                        }
                           break;
                     }
                  } else if (recipientsSource instanceof DatasetMembersSource) {  
                     TargetGroupHostedObjectForm	hostedObjectForm = (TargetGroupHostedObjectForm) form;
                     TargetGroupHostedObjectForm.ConditionType conditionType	= hostedObjectForm.getConditionType();

                     userColumnsInfo = ((DatasetMembersSource) recipientsSource).getUserColumnsInfo();
            
                     switch (conditionType) {
	                     case CONDITION_TREE:
	                         // Use the condition tree and clear the custom search condition
                        	 conditionTree	= ((DatasetMembersSource) recipientsSource).getmConditionTree();
                        	 ((DatasetMembersSource) recipientsSource).setCustomSearchCondition(null, false);
	                         break;

	                      case SUBSCRIBERS_FILTER:
	                         // Build the condition tree from the subscribers filter
	                         DatasetMembersSource	hostedObjectRecipientsSource = (DatasetMembersSource) hostedObjectForm.getHostedObjectRecipientsSource();
	                         hostedObjectRecipientsSource.prepareEmptyConditionTree(new HostedRecipientConditionTreeParameterList(), false);
	                         conditionTree	= hostedObjectRecipientsSource.getmConditionTree();

	                         if (hostedObjectRecipientsSource.getCustomSearchCondition() == null) {
	                            hostedObjectForm.applyChangedFilter(new SubscribersFilterConditionGroup(SubscribersFilterConditionGroup.Operator.AND,
	                                     hostedObjectRecipientsSource.getUserColumnsInfo(), pSession), pSession);
	                         }

	                         hostedObjectRecipientsSource.setSubscribersFilterDefinedViaTargetGroup(true);
	                         SubscribersFilterConditionGroup customSearchCondition = hostedObjectRecipientsSource.getCustomSearchCondition();
	                         if (!customSearchCondition.isEmpty()) {
	                            customSearchCondition.addConditionNodesToTree(conditionTree, null, null, -1L);
	                         }
                           break;
                     }
                  } else if (recipientsSource instanceof CSVFile) {
                     String filename = ((CSVFile)recipientsSource).getmFilename();
                     // A null or empty filename passes. A named server file the user may not use
                     // for just-in-time recipients is cleared, and the user is returned to the
                     // source page with the HTML-encoded name.
                     if (filename != null && !filename.isEmpty() && !CSVFile.isAllowedServerFileName(user, filename, JustInTimeDataUsage.RECIPIENTS)) {
                     	// Clear the rejected filename
                     	((CSVFile)recipientsSource).setmFilename(null);
                        throw new ActionUserInputException("targetGroups.err", new ActionError("targetGroups/CSV.err.unableToAccessJustInTimeServerFile.accessDenied", Util.encodeHTMLString(filename)), pMapping.findForward("source"));
                     }
                  }

                  // If any condition tree found, replace secondary column references in formulas with labels
                  if (conditionTree != null && userColumnsInfo != null) {
                     Iterator	it = conditionTree.getFormulaOperands();
                     // The secondary column lookup cache is built once and shared by every formula
                     // operand in the loop.
                     SelectionListSource.LookupTableSecondaryColumnDefinitionCache	lookupTableSecondaryColumnDefinitionCache = new SelectionListSource.LookupTableSecondaryColumnDefinitionCache(user, userColumnsInfo.mUserColumns);
                     while (it != null && it.hasNext()) {
                        HostedRecipientConditionFormulaOperand	formulaOperand = (HostedRecipientConditionFormulaOperand) it.next();
                        // Each operand's formula text is rewritten in place, replacing secondary
                        // column references with their labels.
                        formulaOperand.setmFormulaText(SecondaryValueHandler.replaceSecondaryColumnReferenceWithLabelOrDatabaseName(formulaOperand.getmFormulaText(), userColumnsInfo.mUserColumns, SecondaryColumnReferenceType.LABEL, lookupTableSecondaryColumnDefinitionCache));
                     }
                  }
            
                  // Apply changes to target group holder
                  container.beanToModel(pForm);
            
                  // Store target group
                  final boolean	alreadyStored = container.getmSeqNo() != null;
                  
                  container.store(user);
                  
                  final ExplorerTreeViewState explorerState = ExplorerTreeUtil.getTreeViewFromSession(pSession);
                  final ExplorerTree explorerTree = (ExplorerTree)explorerState.getmTree();
				
                  // All explorer tree changes are made while holding the shared tree object's
                  // monitor.
                  synchronized (explorerTree) {
                     try {
                        final ExplorerTreeNodeType selectedType;

                        final TreeViewState.SelectedNode selectedNode = explorerState.getmSelectedNode();
                        final TargetGroupFolderTree	folderTree = (TargetGroupFolderTree)ScopeSharedTreeType.TARGET_GROUPS.get(user);
                        final TargetGroupNodeContent targetGroupContent = new TargetGroupNodeContent(container, user);
               
                        if (!alreadyStored) {
                           String	nodeSeqNo;
                           selectedType = explorerState.getSelectedNodeType();

                           // A new group is placed under the selected node when that node is a
                           // target group parent. Otherwise it goes to the root of the user's
                           // folder tree, and its explorer node is then found by its content.
                           if (selectedType == ExplorerTreeNodeType.TARGET_GROUP_PARENT) {
                              nodeSeqNo = explorerTree.createNode(selectedNode.getmNodeSeqNo(), targetGroupContent);
                           } else {
                              folderTree.createNode(folderTree.getmRootSeqNo(), targetGroupContent);
                              nodeSeqNo = explorerTree.getNodeSeqNoByContent(targetGroupContent);
                           }
                           
                           // The newly created node becomes the selection.
                           explorerState.selectNode(nodeSeqNo);
                           LUIMain.sLogger.logSessionActivity(pSession, container, "New target group created");
                        } else {
                           // For an existing group, its node is found by content, and the node's
                           // content is updated in place instead of a new node being created.
                           TargetGroupNodeContent old = (TargetGroupNodeContent) explorerState.getmTree().getNodeContent(explorerState.getmTree().getNodeSeqNoByContent(targetGroupContent));
                           old.update(container.getmTargetGroup(), user);
                           LUIMain.sLogger.logSessionActivity(pSession, container, "Target group modified");
                        }
                        
                        // The node that was selected before this save is marked for resorting
                        // together with its siblings.
                        explorerState.getmTree().setMustResortNodeAndSiblings(selectedNode.getmNodeSeqNo());
                        
                        // The user's folder tree is persisted after every successful store,
                        // whether the group is new or existing.
                        folderTree.getTreeType().saveForUser(user, folderTree);
				
                     } catch (TreeViewTree.NodeNotFoundException | TreeViewNode.ChildInvalidInParentException | TreeViewNode.AddChildNotSupportedException e) {
                        // Tree structure exceptions are rethrown as an Error instead of a
                        // user-facing exception.
                        throw new Error(e);
                     }
                  }
               
                  // Update bean in session
                  pSession.setAttribute(TargetGroupContainer.SESSION_KEY, container);
				
				      // Add target group to cache
                  if (!alreadyStored) {
                     // Only newly created groups are added to the cache here.
                     LUIMain.getTargetGroupCache().addEntryToCache(container, user);
                  }
            
               }
            }

            // Save Recipients Headers
            Headers					headers = ((TargetGroupForm) pForm).getmHeaders();
            HeaderFieldsCatalog	catalog = HeaderFieldsCatalog.get(user);
            headers.applyToHeaderFieldsCatalog(catalog);
            catalog.store(user);

            return null;
         }
         
      } catch (ActionFormModelBase.ModelExternallyModifiedException e) {
		 		// A model changed elsewhere sends the user back to the page they came from, with
		 		// the message key carried by the exception.
		 		throw new ActionUserInputException("targetGroups.err",
					new ActionError(e.getMessageKey()),
					pMapping.findForward(pSender.getmName()));
      }
   }
   
	public static final String LOCAL_FORWARD_NAME = "explorer";
}
