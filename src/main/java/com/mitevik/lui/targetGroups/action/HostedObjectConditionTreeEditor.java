/*
 * Handles the edit actions of a recipient condition tree for hosted-object target groups, on top
 * of the generic TreeEditor. handleTreeAction checks which submit parameter is present. It then
 * reshapes the condition being edited when the user picks a different left operand type, column,
 * operator or right operand type, or it commits the edited node into the tree, cancels the edit,
 * or normalizes the tree. The node being edited lives in the form as its current node, while the
 * tree, the selected node and its display mode live in the TreeViewState. Committing moves the
 * form's node into the tree and rebuilds the form's parameter list from the whole tree; if that
 * rebuild reports errors, the tree change is undone. Only cancel, normalize and unmatched requests
 * reach the superclass handler.
 */
package com.mitevik.lui.targetGroups.action;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.TreeEditor;
import com.mitevik.lui.action.TreeViewer;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.HostedObjectRecipientsSource;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.targetGroups.form.TargetGroupHostedObjectForm;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionBase;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionBooleanOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionFieldOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionFormulaOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionGroup;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionMultiListEntryOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode.OperandType;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode.OperatorType;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNumberValueOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionOperandBase;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionSingleListEntryOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionStringValueOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionSubscribedToListOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTreeParameterList;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientJobBasedConditionNode;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class HostedObjectConditionTreeEditor
	extends TreeEditor
{
	/**
	 * Request parameter names tested in handleTreeAction. The tests form one if/else chain with
	 * accept checked first, so when several of these are submitted together, the first match in
	 * the chain wins and the rest are ignored.
	 */
	public static final String ACCEPT_CONDITION_CHANGES = "acceptConditionChanges";
	public static final String CANCEL_EDIT = "cancelEdit";
	public static final String NORMALIZE_CONDITION = "normalizeConditionTree";
	public static final String TYPE_CONDITION_GROUP = "conditionGroup";
	public static final String TYPE_CONDITION = "condition";
	public static final String TYPE_JOB_BASED_CONDITION = "jobCondition";
	public static final String SELECT_DIFFERENT_LEFT_OPERAND_TYPE = "selectDifferentLeftOperandType";
	public static final String SELECT_DIFFERENT_LEFT_COLUMN = "selectDifferentLeftColumn";
	public static final String SELECT_DIFFERENT_OPERATOR = "selectDifferentOperator";
	public static final String SELECT_DIFFERENT_RIGHT_OPERAND_TYPE = "selectDifferentRightOperandType";

	/**
	 * All three arguments go unchanged to TreeEditor, which supplies the mTreeViewStateProvider
	 * and mPageForwardName fields read in handleTreeAction.
	 */
	public HostedObjectConditionTreeEditor(String mViewName,
								  TreeViewer.TreeViewStateProvider mTreeViewStateProvider,
								  TreeEditor.EditorPage mPageForwardName)
	{
		super(mViewName, mTreeViewStateProvider, mPageForwardName);
	}

	@Override
	public ActionForward handleTreeAction(HttpServletRequest request,
											 WizardForm form,
											 ActionMapping mapping)
			throws ActionException, ActionUserInputException, InvalidUsageException,
			InternalServerException
	{
		TargetGroupHostedObjectForm targetForm = (TargetGroupHostedObjectForm)form;
		// The view state holds the tree and the selected node; the display modes this class uses
		// on that node are VIEW, CREATE and EDIT.
		TreeViewState vs = mTreeViewStateProvider.getTreeViewState(form);
		TreeViewState.SelectedNode selectedNode = vs.getmSelectedNode();
		// The session user is also the CacheScope that handleAcceptChanges passes on to node
		// validation and to the parameter-list refresh.
		User user = (User)request.getSession().getAttribute(User.SESSION_KEY);

		// A validation failure during accept surfaces as ActionUserInputException before the
		// forward is reached, so the selected node keeps its CREATE or EDIT mode and the user's
		// input stays in the form.
		if (request.getParameter(ACCEPT_CONDITION_CHANGES) != null)
		{
			// 1. Populate node itself
			// 2. Reconstruct parameter list

			handleAcceptChanges(targetForm, vs, request, user, mapping);

			// Returns straight to the editor page without calling the superclass handler. The four
			// operand and operator branches below do the same, since they only reshape the node
			// held in the form for redisplay.
			return mapping.findForward(mPageForwardName);
		}
		else if (request.getParameter(SELECT_DIFFERENT_LEFT_OPERAND_TYPE) != null)
		{
			// When this runs, the node's left operand type already holds the new choice; the
			// handler only replaces the operand object so that it matches.
			handleSelectLeftHandOperandType(targetForm);

			return mapping.findForward(mPageForwardName);
		}
		else if (request.getParameter(SELECT_DIFFERENT_LEFT_COLUMN) != null)
		{
			handleSelectDifferentLeftColumn(targetForm);

			return mapping.findForward(mPageForwardName);
		}
		else if (request.getParameter(SELECT_DIFFERENT_OPERATOR) != null)
		{
			handleSelectDifferentOperator(targetForm);

			return mapping.findForward(mPageForwardName);
		}
		else if (request.getParameter(SELECT_DIFFERENT_RIGHT_OPERAND_TYPE) != null)
		{
			handleSelectDifferentRightHandOperandType(targetForm);

			return mapping.findForward(mPageForwardName);
		}
		else if (request.getParameter(CANCEL_EDIT) != null)
		{
			// Cancel drops the node held in the form and puts the selected node back into VIEW,
			// then falls through to the superclass handler.
			selectedNode.setmDisplayMode(TreeViewState.DisplayMode.VIEW);
			targetForm.setmCurrentNode(null);
		}
		else if (request.getParameter(NORMALIZE_CONDITION) != null)
		{
			// Normalization rewrites the tree in place. Afterwards the source is asked whether it
			// sends to all recipients, and if so the root's child node is closed in the view.
			HostedRecipientConditionTree tree = (HostedRecipientConditionTree)vs.getmTree();
			tree.normalizeTree();

			try
			{
				// The cast requires the target group's source to be a
				// HostedObjectRecipientsSource. The user is read from the session again, here as
				// the CacheScope argument.
				if (((HostedObjectRecipientsSource)targetForm.getmTargetGroup().getSource()).
						isSendToAll((CacheScope)LUIMain.getFromSessionSafely(request.getSession(), User.SESSION_KEY)))
				{
					// has become simplified to root group
					vs.closeNode(tree.getRootChildSeqNo());
				}
			}
			catch (TreeViewTree.NodeNotFoundException |
				   JobResponseRecipients.OriginalJobDeletedException |
				   HostedRecipientListSource.SelectedHostedListIncompleteException |
				   HostedListBase.ListNotFoundException |
				   ZXObjectStoreException |
				   DatasetMembersSource.SelectedDatasetIncompleteException |
				   ListContainer.DatasetNotFoundException e)
			{
				// None of these checked exceptions is expected on this path, so each is reported
				// as an internal server error with its cause attached.
				throw new InternalServerException("Not supposed to happen", e);
			}
		}

		return super.handleTreeAction(request, form, mapping);
	}

	/**
	 * Runs when the user switches the left operand type and installs a fresh, empty operand of
	 * that type. SUBSCRIPTION_ADDRESS carries no operand object, so the operand becomes null; a
	 * type not matched by any branch keeps the previous operand.
	 */
	private void handleSelectLeftHandOperandType(TargetGroupHostedObjectForm form)
	{
		HostedRecipientConditionNode conditionNode = (HostedRecipientConditionNode)form.getmCurrentNode();
		OperandType leftOperandType= conditionNode.getmLeftHandOperandType();
		if (leftOperandType == OperandType.NUMBER_VALUE)
		{
			// A number operand cannot stay with an operator that is not compatible with numbers,
			// so the operator falls back to EQUAL.
			conditionNode.setmLeftHandOperand(new HostedRecipientConditionNumberValueOperand());
			if (!conditionNode.getmOperator().isCompatibleToNumbers())
			{
				conditionNode.setmOperator(OperatorType.EQUAL);
			}
		}
		else if (leftOperandType == OperandType.STRING_VALUE)
		{
			conditionNode.setmLeftHandOperand(new HostedRecipientConditionStringValueOperand());
		}
		else if (leftOperandType == OperandType.BOOLEAN_VALUE)
		{
			conditionNode.setmLeftHandOperand(new HostedRecipientConditionBooleanOperand());
		}
		else if (leftOperandType == OperandType.FIELD)
		{
			conditionNode.setmLeftHandOperand(new HostedRecipientConditionFieldOperand());
		}
		else if (leftOperandType == OperandType.FORMULA)
		{
			conditionNode.setmLeftHandOperand(new HostedRecipientConditionFormulaOperand());
		}
		else if (leftOperandType == OperandType.SUBSCRIPTION_ADDRESS)
		{
			conditionNode.setmLeftHandOperand(null);
		}

		// For every left type except FIELD, the right side is reset to the first type the form
		// allows. elementAt(0) therefore needs getAllowedRightHandOperandTypes to be non-empty. A
		// FIELD left operand leaves the right side as it is; handleSelectDifferentLeftColumn sets
		// it later from the chosen column's type.
		if (leftOperandType != OperandType.FIELD)
		{
			OperandType rightOperandType = form.getAllowedRightHandOperandTypes().elementAt(0);
			conditionNode.setmRightHandOperandType(rightOperandType);

			// Parameter types share the operand class of their value type; for example,
			// STRING_PARAMETER also gets a string value operand. Right types not listed here keep
			// whatever operand was there before.
			if (rightOperandType == OperandType.FIELD)
			{
				conditionNode.setmRightHandOperand(new HostedRecipientConditionFieldOperand());
			}
			else if (rightOperandType == OperandType.SUBSCRIPTION_STATE)
			{
				conditionNode.setmRightHandOperand(new HostedRecipientConditionSubscribedToListOperand());
			}
			else if (rightOperandType == OperandType.FORMULA)
			{
				conditionNode.setmRightHandOperand(new HostedRecipientConditionFormulaOperand());
			}
			else if (rightOperandType == OperandType.STRING_VALUE
				|| rightOperandType == OperandType.STRING_PARAMETER)
			{
				conditionNode.setmRightHandOperand(new HostedRecipientConditionStringValueOperand());
			}
			else if (rightOperandType == OperandType.NUMBER_VALUE
				|| rightOperandType == OperandType.NUMBER_PARAMETER)
			{
				conditionNode.setmRightHandOperand(new HostedRecipientConditionNumberValueOperand());
			}
			else if (rightOperandType == OperandType.BOOLEAN_VALUE
				|| rightOperandType == OperandType.BOOLEAN_PARAMETER)
			{
				conditionNode.setmRightHandOperand(new HostedRecipientConditionBooleanOperand());
			}
		}
	}

	/**
	 * Runs when a different column is chosen for a FIELD left operand. The cast requires the left
	 * operand to be a HostedRecipientConditionFieldOperand, and its column index is looked up
	 * among all columns of the hosted object.
	 */
	private void handleSelectDifferentLeftColumn(TargetGroupHostedObjectForm form)
	{
		HostedRecipientConditionNode conditionNode = (HostedRecipientConditionNode)form.getmCurrentNode();
		HostedRecipientConditionOperandBase lho = conditionNode.getmLeftHandOperand();
		UserColumnDefinition colDef = form.getColumnsOfHostedObject().getFromAll(
				((HostedRecipientConditionFieldOperand)lho).getmColIndex());
		UserColumnDataType colDataType = colDef.getmType();

		// First the operator is brought in line with the column type. Set comparisons stay only on
		// multi-value list columns, LONG columns need a number-compatible operator, and
		// multi-value list columns need a set comparison. Example: moving from a multi-value list
		// column with EQUAL_SET to a STRING column takes the first branch and yields EQUAL.
		if ((colDataType != UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST && conditionNode.getmOperator().isSetComparison())
			|| (colDataType == UserColumnDataType.LONG && !conditionNode.getmOperator().isCompatibleToNumbers()))
		{
			conditionNode.setmOperator(OperatorType.EQUAL);
		}
		else if (colDataType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST && !conditionNode.getmOperator().isSetComparison())
		{
			conditionNode.setmOperator(OperatorType.EQUAL_SET);
		}

		// Then the right side is reset to an empty operand of the matching type. List columns get
		// a list-entry operand tied to the column's selection list source, marked required when
		// the column's input type is REQUIRED. Column types not listed leave the right side
		// unchanged.
		if (colDataType == UserColumnDataType.LONG)
		{
			((HostedRecipientConditionNode) form.getmCurrentNode()).setmRightHandOperandType(OperandType.NUMBER_VALUE);
			((HostedRecipientConditionNode) form.getmCurrentNode()).setmRightHandOperand(new HostedRecipientConditionNumberValueOperand());
		}
		else if (colDataType == UserColumnDataType.STRING)
		{
			((HostedRecipientConditionNode) form.getmCurrentNode()).setmRightHandOperandType(OperandType.STRING_VALUE);
			((HostedRecipientConditionNode) form.getmCurrentNode()).setmRightHandOperand(new HostedRecipientConditionStringValueOperand());
		}
		else if (colDataType.isBoolean())
		{
			((HostedRecipientConditionNode) form.getmCurrentNode()).setmRightHandOperandType(OperandType.BOOLEAN_VALUE);
			((HostedRecipientConditionNode) form.getmCurrentNode()).setmRightHandOperand(new HostedRecipientConditionBooleanOperand());
		}
		else if (colDataType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST)
		{
			((HostedRecipientConditionNode) form.getmCurrentNode()).setmRightHandOperandType(OperandType.SINGLE_LIST_ENTRY_VALUE);
			((HostedRecipientConditionNode) form.getmCurrentNode()).setmRightHandOperand(
					new HostedRecipientConditionSingleListEntryOperand(
							colDef.getmSelectionListSource(),
							colDef.getmInputType() == UserColumnInputType.REQUIRED));
		}
		else if (colDataType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST)
		{
			((HostedRecipientConditionNode) form.getmCurrentNode()).setmRightHandOperandType(OperandType.MULTIPLE_LIST_ENTRY_VALUE);
			((HostedRecipientConditionNode) form.getmCurrentNode()).setmRightHandOperand(
					new HostedRecipientConditionMultiListEntryOperand(
							colDef.getmSelectionListSource(),
							colDef.getmInputType() == UserColumnInputType.REQUIRED));
		}
	}

	/**
	 * Runs when the right operand type changes and replaces the right operand with an empty one of
	 * the new type; value and parameter variants share a class. List-entry types read their
	 * selection list source and required flag from the left operand's column, so they need a FIELD
	 * left operand. Any type not matched clears the right operand to null.
	 */
	private void handleSelectDifferentRightHandOperandType(TargetGroupHostedObjectForm form)
	{
		HostedRecipientConditionNode conditionNode = (HostedRecipientConditionNode)form.getmCurrentNode();

		HostedRecipientConditionOperandBase lho = conditionNode.getmLeftHandOperand();
		OperandType rightOperandType= conditionNode.getmRightHandOperandType();

		if (rightOperandType == OperandType.NUMBER_VALUE
			|| rightOperandType == OperandType.NUMBER_PARAMETER)
		{
			conditionNode.setmRightHandOperand(new HostedRecipientConditionNumberValueOperand());
		}
		else if (rightOperandType == OperandType.STRING_VALUE
			|| rightOperandType == OperandType.STRING_PARAMETER)
		{
			conditionNode.setmRightHandOperand(new HostedRecipientConditionStringValueOperand());
		}
		else if (rightOperandType == OperandType.BOOLEAN_VALUE
			|| rightOperandType == OperandType.BOOLEAN_PARAMETER)
		{
			conditionNode.setmRightHandOperand(new HostedRecipientConditionBooleanOperand());
		}
		else if (rightOperandType == OperandType.SINGLE_LIST_ENTRY_VALUE
			|| rightOperandType == OperandType.SINGLE_LIST_ENTRY_PARAMETER)
		{
			UserColumnDefinition colDef = form.getColumnsOfHostedObject().getFromAll(
					((HostedRecipientConditionFieldOperand)lho).getmColIndex());
			conditionNode.setmRightHandOperand(
					new HostedRecipientConditionSingleListEntryOperand(
							colDef.getmSelectionListSource(),
							colDef.getmInputType() == UserColumnInputType.REQUIRED));
		}
		else if (rightOperandType == OperandType.MULTIPLE_LIST_ENTRY_VALUE
			|| rightOperandType == OperandType.MULTIPLE_LIST_ENTRY_PARAMETER)
		{
			UserColumnDefinition colDef = form.getColumnsOfHostedObject().getFromAll(
					((HostedRecipientConditionFieldOperand)lho).getmColIndex());
			conditionNode.setmRightHandOperand(
					new HostedRecipientConditionMultiListEntryOperand(
							form.getColumnsOfHostedObject().getFromAll(
									((HostedRecipientConditionFieldOperand)lho).getmColIndex()).getmSelectionListSource(),
							colDef.getmInputType() == UserColumnInputType.REQUIRED));
		}
		else if (rightOperandType == OperandType.FORMULA)
		{
			conditionNode.setmRightHandOperand(new HostedRecipientConditionFormulaOperand());
		}
		else if (rightOperandType == OperandType.SUBSCRIPTION_STATE)
		{
			conditionNode.setmRightHandOperand(new HostedRecipientConditionSubscribedToListOperand());
		}
		else if (rightOperandType == OperandType.FIELD)
		{
			conditionNode.setmRightHandOperand(new HostedRecipientConditionFieldOperand());
		}
		else
		{
			conditionNode.setmRightHandOperand(null);
		}
	}

	/**
	 * Runs after the operator changes and keeps the right side consistent with it, but only for
	 * FIELD left operands on list columns; all other cases are left untouched. requiredNewRHS
	 * stays null when the current right operand already fits, so an existing entry selection
	 * survives the change.
	 */
	private void handleSelectDifferentOperator(TargetGroupHostedObjectForm form)
	{
		HostedRecipientConditionNode conditionNode = (HostedRecipientConditionNode)form.getmCurrentNode();
		HostedRecipientConditionOperandBase lho = conditionNode.getmLeftHandOperand();
		HostedRecipientConditionOperandBase requiredNewRHS = null;

		if (lho instanceof HostedRecipientConditionFieldOperand)
		{
			UserColumnDefinition colDef = form.getColumnsOfHostedObject().getFromAll(
					((HostedRecipientConditionFieldOperand)lho).getmColIndex());

			if (colDef.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST)
			{
				// On a single-value list column, a set comparison switches the right side to a
				// multi-entry operand and any other operator switches it to a single-entry
				// operand. A FIELD right side keeps its type, but its operand is replaced by an
				// empty one, which clears the chosen column.
				if (conditionNode.getmOperator().isSetComparison())
				{
					if (conditionNode.getmRightHandOperandType() == OperandType.FIELD)
					{
						requiredNewRHS = new HostedRecipientConditionFieldOperand();
					}
					else if (conditionNode.getmRightHandOperandType() != OperandType.MULTIPLE_LIST_ENTRY_VALUE)
					{
						conditionNode.setmRightHandOperandType(OperandType.MULTIPLE_LIST_ENTRY_VALUE);
						requiredNewRHS = new HostedRecipientConditionMultiListEntryOperand(
								colDef.getmSelectionListSource(), colDef.getmInputType() == UserColumnInputType.REQUIRED);
					}
				}
				else if (conditionNode.getmRightHandOperandType() == OperandType.FIELD)
				{
					requiredNewRHS = new HostedRecipientConditionFieldOperand();
				}
				else if (conditionNode.getmRightHandOperandType() != OperandType.SINGLE_LIST_ENTRY_VALUE)
				{
					conditionNode.setmRightHandOperandType(OperandType.SINGLE_LIST_ENTRY_VALUE);
					requiredNewRHS = new HostedRecipientConditionSingleListEntryOperand(
							colDef.getmSelectionListSource(), colDef.getmInputType() == UserColumnInputType.REQUIRED);
				}
			}
			else if (colDef.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST)
			{
				// A multi-value list column uses a multi-entry right side whatever the operator,
				// unless the right side is a FIELD, which again gets an empty field operand.
				if (conditionNode.getmRightHandOperandType() == OperandType.FIELD)
				{
					requiredNewRHS = new HostedRecipientConditionFieldOperand();
				}
				else if (conditionNode.getmRightHandOperandType() != OperandType.MULTIPLE_LIST_ENTRY_VALUE)
				{
					conditionNode.setmRightHandOperandType(OperandType.MULTIPLE_LIST_ENTRY_VALUE);
					requiredNewRHS = new HostedRecipientConditionMultiListEntryOperand(
							colDef.getmSelectionListSource(), colDef.getmInputType() == UserColumnInputType.REQUIRED);
				}
			}

			if (requiredNewRHS != null)
			{
				conditionNode.setmRightHandOperand(requiredNewRHS);
			}
		}
	}

	/**
	 * Commits the node held in the form into the tree, choosing create or edit from the selected
	 * node's display mode. The mode is reset to VIEW and the form's node cleared only when that
	 * work returns normally. Any ActionUserInputException skips the reset, which leaves the editor
	 * open with the user's input.
	 */
	private void handleAcceptChanges(TargetGroupHostedObjectForm form,
									 TreeViewState vs,
		HttpServletRequest request, CacheScope user, ActionMapping mapping)
		throws InternalServerException, ActionUserInputException, InvalidUsageException
	{
		TreeViewState.SelectedNode selectedNode = vs.getmSelectedNode();
		try
		{
			if (selectedNode.getmDisplayMode() == TreeViewState.DisplayMode.CREATE)
			{
				// create a new node
				handleCreateCondition(form, selectedNode, vs, request, user);
			}
			else if (selectedNode.getmDisplayMode() == TreeViewState.DisplayMode.EDIT)
			{
				// edit an existing node
				handleEditCondition(form, vs, request, user, selectedNode);
			}
			else
			{
				// No other mode is expected here. With assertions disabled, execution continues
				// and the node is put back into VIEW.
				assert(false);
			}
		}
		catch (TreeViewTree.NodeNotFoundException | TreeViewNode.AddChildNotSupportedException e)
		{
			// With assertions disabled, these exceptions end here and the node still returns to
			// VIEW below.
			assert(false): "Should not happen because each user has its own instance";
		}
		catch (DatasetMembersSource.SelectedDatasetIncompleteException e)
		{
			// An incomplete dataset is reported to the user and leads to the source forward
			// instead of the editor page.
			throw new ActionUserInputException(new ActionError("targetGroups/dataset.err.datasetNowIncomplete"),
					mapping.findForward("source"));
		}

		selectedNode.setmDisplayMode(TreeViewState.DisplayMode.VIEW);
		form.setmCurrentNode(null);
	}

	/**
	 * Adds the form's node to the tree either as a group or as a condition. Groups are inserted
	 * without validation. Conditions are validated first, then inserted, and removed again if the
	 * parameter list cannot be rebuilt from the updated tree.
	 */
	private void handleCreateCondition(TargetGroupHostedObjectForm form,
									   TreeViewState.SelectedNode selectedNode, TreeViewState vs,
									   HttpServletRequest request, CacheScope user)
			throws TreeViewTree.NodeNotFoundException, TreeViewNode.AddChildNotSupportedException,
			InternalServerException, ActionUserInputException,
			DatasetMembersSource.SelectedDatasetIncompleteException, InvalidUsageException
	{
		if (form.getmCurrentNode() instanceof HostedRecipientConditionGroup)
		{
			try
			{
				HostedRecipientConditionGroup newGroup = (HostedRecipientConditionGroup)form.getmCurrentNode();

				String newNodeSeqNo;
				// When the selected node is neither a group nor the root, the tree builds the new
				// group around that condition node, using the new group's type, and the group is
				// opened. Otherwise the group becomes a child of the selected node. Either way the
				// new group ends up selected.
				if (!(selectedNode.getmNodeContent() instanceof HostedRecipientConditionGroup)
					&& vs.getmTree().getmRootSeqNo() != selectedNode.getmNodeSeqNo())
				{
					newNodeSeqNo =
						((HostedRecipientConditionTree) vs.getmTree()).
							createGroupFromConditionNode(
							selectedNode.getmNodeSeqNo(),
							newGroup.getmType(),
							request.getSession());
					vs.openNode(newNodeSeqNo);
				}
				else
				{
					newNodeSeqNo = vs.createChildOfSelectedNode(newGroup);
				}

				vs.selectNode(newNodeSeqNo);
			}
			catch (TreeViewNode.ChildInvalidInParentException e)
			{
				// Rejection of a group by its parent is not expected here, so it is escalated to
				// an Error rather than shown to the user.
				throw new Error(e);
			}
		}
		else
		{
			// Two kinds of condition are handled. A HostedRecipientConditionNode is populated
			// against the user and, for dataset sources only, against the DatasetMembersSource; a
			// job-based node is only validated. Any other subclass fails the cast in the else
			// branch.
			HostedRecipientConditionBase base = form.getmCurrentNode();
			if (base instanceof HostedRecipientConditionNode)
			{
				HostedRecipientConditionNode baseAsNode = (HostedRecipientConditionNode)base;

				// we may need to undo our inhibition of multilist entry refresh
				resetMultiEntryOperands(baseAsNode, request);

				RecipientsSource srcObj = form.getmTargetGroup().getSource();
				// Non-null errors abort before the tree is touched, so nothing has to be undone at
				// this point.
				ActionErrors errors = baseAsNode.validateAndPopulate(user,
					false, (srcObj instanceof DatasetMembersSource ? ((DatasetMembersSource)srcObj) : null));

				if (errors != null)
				{
					throw new ActionUserInputException("hosted.err", errors);
				}

				// The display label comes from the session's resource bundle and is computed only
				// after population has succeeded.
				baseAsNode.setmLabel(
					baseAsNode.getLabelForNode(LUIMain.getBundle(request.getSession())));
			}
			else
			{
				ActionErrors errors = ((HostedRecipientJobBasedConditionNode)base).validate();
				if (errors != null)
				{
					throw new ActionUserInputException("hosted.err", errors);
				}

				// we trust that the fields are correct
			}

			String newNodeSeqNo;
			try
			{
				// The parent can reject the new child; that rejection is reported to the user as
				// an illegal duplicate condition, and the tree is left unchanged.
				newNodeSeqNo = vs.createChildOfSelectedNode(base);
			}
			catch (TreeViewNode.ChildInvalidInParentException childInvalidInParentException)
			{
				ActionErrors actionErrors = new ActionErrors();
				actionErrors.add("errors",
						new ActionError("targetGroups/hostedRecipientList/sourceDetails.err.illegalDuplicateConditionNode"));
				throw new ActionUserInputException("hosted.err", actionErrors);
			}

			// now update the parameters and then remove the new node and the parameters if something goes wrong
			ActionErrors errors = ((HostedRecipientConditionTreeParameterList)form.getmParameterSettings()).
				refreshParameterListFromConditionTree(
					(HostedRecipientConditionTree)vs.getmTree(),
					user);
			// The rollback deletes the node added just before, so the tree does not keep a
			// condition whose parameters could not be built. A failure to delete is escalated to
			// an Error.
			if (errors != null)
			{
				try
				{
					vs.getmTree().deleteNode(newNodeSeqNo, request.getSession());
				}
				catch (TreeViewNode.NodeCannotBeDeletedException | TreeViewNode.InnerContentException e)
				{
					throw new Error(e);
				}
				throw new ActionUserInputException("hosted.err", errors);
			}

			// this one will reset our parameter when we create a parameterized operand
			form.refreshSelectedParameter(base);

			// After a successful insert, the parent is opened and selected rather than the new
			// node, which shows the new condition among its siblings.
			String parentSeqNo = vs.getmTree().getParentSeqNo(newNodeSeqNo);
			vs.openNode(parentSeqNo);
			vs.selectNode(parentSeqNo);
		}
	}

	/**
	 * Replaces the selected node's content with the form's node. Groups are set directly.
	 * Conditions are validated as on creation, and the previous content is kept so that a failed
	 * parameter refresh can restore it. Both paths end by marking the node and its siblings for
	 * re-sorting.
	 */
	private void handleEditCondition(TargetGroupHostedObjectForm form,
									 TreeViewState vs,
									 HttpServletRequest request,
									 CacheScope user,
									 TreeViewState.SelectedNode selectedNode)
		throws TreeViewTree.NodeNotFoundException, InternalServerException, ActionUserInputException,
			DatasetMembersSource.SelectedDatasetIncompleteException
	{
		if (form.getmCurrentNode() instanceof HostedRecipientConditionGroup)
		{
			try
			{
				vs.setContentOfSelectedNode(form.getmCurrentNode());
			}
			catch (TreeViewNode.ChildInvalidInParentException e)
			{
				assert(false): "Should not happen because each user has its own instance";
			}
		}
		else
		{
			HostedRecipientConditionBase innerNode = form.getmCurrentNode();
			if (innerNode instanceof HostedRecipientConditionNode)
			{
				HostedRecipientConditionNode subNode = (HostedRecipientConditionNode)innerNode;
				resetMultiEntryOperands(subNode, request);

				RecipientsSource srcObj = form.getmTargetGroup().getSource();
				ActionErrors errors = subNode.validateAndPopulate(
						user, false,
						(srcObj instanceof DatasetMembersSource ? ((DatasetMembersSource)srcObj) : null));

				if (errors != null)
				{
					throw new ActionUserInputException("hosted.err", errors);
				}

				subNode.setmLabel(subNode.getLabelForNode(LUIMain.getBundle(request.getSession())));
			}
			else
			{
				ActionErrors errors = ((HostedRecipientJobBasedConditionNode)innerNode).validate();
				if (errors != null)
				{
					throw new ActionUserInputException("hosted.err", errors);
				}

				// we trust that the job and label fields are filled in nicely
			}

			// now update the parameters and then restore the old content if something goes wrong
			HostedRecipientConditionBase oldContent = (HostedRecipientConditionBase)selectedNode.getmNodeContent();
			// The new content must be in the tree before the refresh, because the parameter list
			// is rebuilt from the whole tree and would otherwise still see the old condition.
			try
			{
				vs.setContentOfSelectedNode(innerNode);
			}
			catch (TreeViewNode.ChildInvalidInParentException childInvalidInParentException)
			{
				ActionErrors actionErrors = new ActionErrors();
				actionErrors.add("errors",
						new ActionError("targetGroups/hostedRecipientList/sourceDetails.err.illegalDuplicateConditionNode"));
				throw new ActionUserInputException("hosted.err", actionErrors);
			}

			ActionErrors errors = ((HostedRecipientConditionTreeParameterList) form.getmParameterSettings()).
					refreshParameterListFromConditionTree(
							(HostedRecipientConditionTree)vs.getmTree(),
							user);
			// On errors the old content is restored before the user sees the message, which keeps
			// the tree and the parameter list in step.
			if (errors != null)
			{
				try
				{
					vs.setContentOfSelectedNode(oldContent);
				}
				catch (TreeViewNode.ChildInvalidInParentException e)
				{
					assert (false) : "Should not happen because each user has its own instance";
				}
				throw new ActionUserInputException("hosted.err", errors);
			}

			// this one will reset our parameter when we create a parameterized operand
			form.refreshSelectedParameter(innerNode);
		}

		// directly call this member function here so that it sorts the node and its siblings correctly

		vs.getmTree().setMustResortNodeAndSiblings(selectedNode.getmNodeSeqNo());
	}

	/**
	 * An HTML form submits no value for a multi-select or checkbox group with nothing chosen. A
	 * missing parameter is therefore the only sign that every entry was deselected; without this
	 * reset the stored list would keep its old entries.
	 */
	private void resetMultiEntryOperands(HostedRecipientConditionNode subNode, HttpServletRequest request)
	{
		// if the form input is missing, we must destroy the current selection

		if (subNode.getmLeftHandOperand() instanceof HostedRecipientConditionMultiListEntryOperand &&
			request.getParameter("mCurrentNode.mLeftHandOperand.mSeqNosOfListEntries") == null)
		{
			// we must undo all selections
			((HostedRecipientConditionMultiListEntryOperand)subNode.getmLeftHandOperand()).
				setmSeqNosOfListEntries(null);
		}

		// The right operand gets the same check under its own parameter name.
		if (subNode.getmRightHandOperand() instanceof HostedRecipientConditionMultiListEntryOperand &&
			request.getParameter("mCurrentNode.mRightHandOperand.mSeqNosOfListEntries") == null)
		{
			// we must undo all selections
			((HostedRecipientConditionMultiListEntryOperand)subNode.getmRightHandOperand()).
				setmSeqNosOfListEntries(null);
		}
	}
}
