/*
 * Filters on a single-select profile column, whose values are entries of a selection list
 * identified by sequence numbers with parallel display texts. Instead of the parent's per-operator
 * switch, it always adds exactly one tree node. That node's operator depends on the comparison
 * operator, whether entries are selected and the negation flag. Its right-hand side is a
 * multi-list-entry operand built from the column definition. getReadOnlyInfo maps EQUAL and
 * NOT_EQUAL to null or non-null messages, and otherwise quotes the display texts into a message
 * chosen by negation and multiplicity.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.actions2.HostedListSingleSelectConditionViewData;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.v06.ColumnValueComparisonConditionBase;
import com.mitevik.lui.model.v06.ComparisonOperator;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionMultiListEntryOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionOperandBase;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collection;
import java.util.ResourceBundle;

public class SubscribersFilterConditionSingleSelectProfileValue
	extends SubscribersFilterConditionProfileValue
{
	/** generated serialVersionUID */
	private static final long serialVersionUID = -2758582593276720450L;

	/**
	 * A null value means no specific entries; a non-null array holds the entry seqNos, and index i
	 * in it matches index i of mDisplayTextsForSelectedEntrySeqNos.
	 */
	private long[] mSelectedEntrySeqNos;

	private String[] mDisplayTextsForSelectedEntrySeqNos;

	/**
	 * Chooses between the "not selected" and "has selected" message keys and tree operators when
	 * the operator is neither EQUAL nor NOT_EQUAL.
	 */
	private boolean mNegated;

	/**
	 * Only affects the message key: the ANY_OF variants when true, the THIS variants when false.
	 */
	private boolean mMultiple;
	
	public SubscribersFilterConditionSingleSelectProfileValue(
		final boolean pNegated,
		final long[] pSeqNos,
		final boolean pMultiple,
		final String[] pDisplayTexts,
		final long pConditionSeqNo,
		final int pUserColumnIndex)
	{
		// Passes a null system column, so this condition always refers to a user column by index.
		super(ColumnValueComparisonConditionBase.Type.SINGLE, pConditionSeqNo, pUserColumnIndex, null);
		mNegated = pNegated;
		mMultiple = pMultiple;
		mSelectedEntrySeqNos = pSeqNos;
		mDisplayTextsForSelectedEntrySeqNos = pDisplayTexts;
	}

	private SubscribersFilterConditionSingleSelectProfileValue(
		final SubscribersFilterConditionSingleSelectProfileValue pOriginal)
	{
		super(pOriginal);

		// Both arrays are copied, so changing a clone's selection never affects the original. Null
		// stays null.
		mSelectedEntrySeqNos = pOriginal.mSelectedEntrySeqNos == null ? 
			null : 
			Arrays.copyOf(pOriginal.mSelectedEntrySeqNos, pOriginal.mSelectedEntrySeqNos.length);
		
		mDisplayTextsForSelectedEntrySeqNos = pOriginal.mDisplayTextsForSelectedEntrySeqNos == null ? 
			null : 
			Arrays.copyOf(pOriginal.mDisplayTextsForSelectedEntrySeqNos, pOriginal.mDisplayTextsForSelectedEntrySeqNos.length);
		
		mNegated = pOriginal.mNegated;
		
		mMultiple = pOriginal.mMultiple;
	}
	
	@Override
	public SubscribersFilterConditionSingleSelectProfileValue clone()
	{
		return new SubscribersFilterConditionSingleSelectProfileValue(this);
	}
	
	/**
	 * @return null = any value is selected / matches, non-null = seqNos of selectable multi-list entries which should match
	 */
	public long[] getSelectedEntrySeqNos()
	{
		return mSelectedEntrySeqNos;
	}
	
	/** 
	 * @return true = Must not selected (any of) selected entries, false = Must selected (at least one of) selected entries
	 */
	@Override
	public boolean isNegated()
	{
		return mNegated;
	}
	
	/**
	 * @return true = condition on any of several entries, false = condition on a single entry
	 */
	public boolean isMultiple()
	{
		return mMultiple;
	}
	
	@Override
	protected String getReadOnlyInfo(
		final ResourceBundle pResourceBundle,
		final String pExtensionPrefix,
		final SubscribersFilterCreateType pType,
		final String pViewIdInteractionLink,
		final boolean pExtensionFilter,
		final boolean pPopupExtension)
	{
		// EQUAL and NOT_EQUAL are shown as null or non-null value messages before any selection
		// text is built.
		if (mComparisonOperator != null)
		{
			if (mComparisonOperator == ComparisonOperator.EQUAL)
			{
				return pResourceBundle.getString("filteredResultSetList.msg.onlyNullValues");
			}
			else if (mComparisonOperator == ComparisonOperator.NOT_EQUAL)
			{
				return pResourceBundle.getString("filteredResultSetList.msg.onlyNonNullValues");
			}
		}

		// In the popup the selected entries are replaced by a '?' marker, so the display texts are
		// not needed on this path.
		if (pPopupExtension)
		{
			if (mNegated)
			{
				return Util.format(
					pResourceBundle,
					"filteredResultSetList.msg.multiSetOperatorShortInfo." + 
						(mMultiple ?
							HostedListSingleSelectConditionViewData.SingleSelectColumnFilterType.NOT_SELECTED_ANY_OF :
							HostedListSingleSelectConditionViewData.SingleSelectColumnFilterType.NOT_SELECTED_THIS),
					"<span class='textmarker'>?</span>");
			}
			else
			{
				return Util.format(
					pResourceBundle,
					"filteredResultSetList.msg.multiSetOperatorShortInfo." + 
						(mMultiple ?
							HostedListSingleSelectConditionViewData.SingleSelectColumnFilterType.HAS_SELECTED_ANY_OF :
							HostedListSingleSelectConditionViewData.SingleSelectColumnFilterType.HAS_SELECTED_THIS),
					"<span class='textmarker'>?</span>");
			}
		}
		else
		{
			// Joins the display texts in quotes: {"Red", "Blue"} becomes "Red", "Blue". This path
			// needs mDisplayTextsForSelectedEntrySeqNos to be non-null.
			final StringBuilder options = new StringBuilder();
			for(int i = 0; i < mDisplayTextsForSelectedEntrySeqNos.length; i++)
			{
				if (i > 0) options.append(", ");
				options.append('"');
				options.append(mDisplayTextsForSelectedEntrySeqNos[i]);
				options.append('"');
			}
			
			if (mNegated)
			{
				return Util.format(
					pResourceBundle,
					"filteredResultSetList.msg.multiSetOperatorShortInfo." + 
						(mMultiple ?
							HostedListSingleSelectConditionViewData.SingleSelectColumnFilterType.NOT_SELECTED_ANY_OF :
							HostedListSingleSelectConditionViewData.SingleSelectColumnFilterType.NOT_SELECTED_THIS),
					options);
			}
			else
			{
				return Util.format(
					pResourceBundle,
					"filteredResultSetList.msg.multiSetOperatorShortInfo." + 
						(mMultiple ?
							HostedListSingleSelectConditionViewData.SingleSelectColumnFilterType.HAS_SELECTED_ANY_OF :
							HostedListSingleSelectConditionViewData.SingleSelectColumnFilterType.HAS_SELECTED_THIS),
					options);
			}
		}
	}

	@Override
	protected HostedRecipientConditionOperandBase getOperandForValue(
		final String pValue,
		final UserColumns pUserColumns,
		final int pColumnIndex)
	{
		// pValue is ignored. The operand is built from the column definition at pColumnIndex and
		// the stored selection.
		final UserColumnDefinition colDef = pUserColumns.getFromAll(pColumnIndex);

		HostedRecipientConditionMultiListEntryOperand hrcOperand = null;

		hrcOperand = 
			new HostedRecipientConditionMultiListEntryOperand(
				colDef.getmSelectionListSource(),
				colDef.getmInputType() == UserColumnInputType.REQUIRED);

		if (mSelectedEntrySeqNos != null)
		{
			hrcOperand.setmSeqNosOfListEntries(mSelectedEntrySeqNos);
			hrcOperand.setmComparisonDisplayTextsOfListEntries(mDisplayTextsForSelectedEntrySeqNos);
		}
		else
		{
			// With no selected entries the operand carries the single seqNo -1 and no display
			// texts.
			hrcOperand.setmSeqNosOfListEntries(new long[] { -1 });
		}

		return hrcOperand;
	}

	/* (non-Javadoc)
	 * @see com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionProfileValue#addConditionNodesToTree(com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree, java.lang.String, com.mitevik.lui.hosted.model.it030.ZUserColumnsInfo, java.lang.String, boolean, java.sql.Connection, java.util.Collection, long)
	 */
	@Override
	public void addConditionNodesToTree(
		final HostedRecipientConditionTree pTree,
		final String pParentNodeId,
		final ZUserColumnsInfo pUserColumnsInfo,
		final String pHostedObjectTypeTag,
		final boolean pIncludeManagedDatasets,
		final Connection pConnection,
		final Collection<CleanupAfterProcessingCallback> pCallbackRegister,
		final long pOwnerUserSeqNo)
		throws TreeViewTree.NodeNotFoundException, TreeViewNode.AddChildNotSupportedException, TreeViewNode.ChildInvalidInParentException
	{
		final HostedRecipientConditionNode childNode = 
			this.getHostedRecipientConditionNode(
				pUserColumnsInfo.mUserColumns, 
				mUserColumnIndex, 
				pHostedObjectTypeTag);
		
		// EQUAL with no selection becomes ELEMENT_OF_SET, and with a selection becomes EQUAL_SET.
		// NOT_EQUAL maps the same way to the NOT_ variants.
		if (mComparisonOperator == ComparisonOperator.EQUAL)
		{
			childNode.setmOperator(mSelectedEntrySeqNos == null ?
				HostedRecipientConditionNode.OperatorType.ELEMENT_OF_SET :
				HostedRecipientConditionNode.OperatorType.EQUAL_SET);
		}
		else if (mComparisonOperator == ComparisonOperator.NOT_EQUAL)
		{
			childNode.setmOperator(mSelectedEntrySeqNos == null ?
				HostedRecipientConditionNode.OperatorType.NOT_ELEMENT_OF_SET :
				HostedRecipientConditionNode.OperatorType.NOT_EQUAL_SET);
		}
		else
		{
			// must (not) have selected one of the given entries
			if (!mNegated)
			{
				childNode.setmOperator(HostedRecipientConditionNode.OperatorType.ELEMENT_OF_SET);
			}
			else
			{
				childNode.setmOperator(HostedRecipientConditionNode.OperatorType.NOT_ELEMENT_OF_SET);
			}
		}

		// The lower boundary is passed only to satisfy the signature, since this class's
		// getOperandForValue ignores pValue.
		childNode.setmRightHandOperand(
			getOperandForValue(
				mLowerBoundaryOperand,
				pUserColumnsInfo.mUserColumns,
				mUserColumnIndex));

		// A duplicate-sibling rejection is swallowed, so the node is simply not added and the
		// method returns normally.
		try
		{
			pTree.createNode(
				pParentNodeId,
				childNode);
		}
		catch(TreeViewNode.DuplicateSiblingCompareAttributeException dsca)
		{
			// should not happen
		}
	}
}
