/*
 * Compares one profile column against a value and turns that comparison into recipient condition
 * tree nodes. The column is a user column chosen by index, or a system column when the index is
 * -1; the operator, data type and operands come from the base class. getConditionIntro and
 * getReadOnlyInfo build display text from a resource bundle. addConditionNodesToTree picks the
 * operand that fits the operator and builds a node whose left side is the column, via
 * getHostedRecipientConditionNode. It sets the right side from getOperandForValue and attaches the
 * node through createNodeInTree. Subclasses override getOperandForValue and
 * addConditionNodesToTree to change the operand or the node layout.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.v06.ColumnValueComparisonConditionBase;
import com.mitevik.lui.model.v06.ComparisonOperator;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionBooleanOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionFieldOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionGroup;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNumberValueOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionOperandBase;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionParameterOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionStringValueOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionValueOperand;

import java.sql.Connection;
import java.util.Collection;
import java.util.ResourceBundle;

public class SubscribersFilterConditionProfileValue
	extends ColumnValueComparisonConditionBase
	implements SubscribersFilterCondition
{
	/** generated serialVersionUID */
	private static final long serialVersionUID = 9010145480515545441L;

	/**
	 * Set once by the constructor, carried over by the copy constructor and only read afterwards
	 * through getConditionSeqNo.
	 */
	protected long mConditionSeqNo;

	/** for boolean types only (if equality operator is selected) */
	protected boolean mBooleanComparisonOperand;
	
	/** index of the user column, -1 if the filter is on a system column */
	protected int mUserColumnIndex;
	
	/** for filters on system columns only */
	protected LeafThroughListSystemColumn mLeafThroughListSystemColumn;

	/**
	 * getConditionIntro reads pSystemColumn only when pUserColumnIndex is below 0 and looks up the
	 * user column otherwise. The boolean operand starts as false until setBooleanComparisonOperand
	 * is called.
	 */
	public SubscribersFilterConditionProfileValue(
		final Type pType,
		final long pConditionSeqNo,
		final int pUserColumnIndex,
		final LeafThroughListSystemColumn pSystemColumn)
	{
		super(pType);
		mConditionSeqNo = pConditionSeqNo;
		mUserColumnIndex = pUserColumnIndex;
		mLeafThroughListSystemColumn = pSystemColumn;
	}
	
	protected SubscribersFilterConditionProfileValue(
		final SubscribersFilterConditionProfileValue pOriginal)
	{
		super(pOriginal);
		
		mConditionSeqNo = pOriginal.mConditionSeqNo;
		
		mUserColumnIndex = pOriginal.mUserColumnIndex;
		
		// Read through the synchronized getter, so the copy gets the value as last written under
		// the original's lock.
		mBooleanComparisonOperand = pOriginal.isBooleanTrueSelected();
		
		// The system column reference is shared with the original, not copied.
		mLeafThroughListSystemColumn = pOriginal.mLeafThroughListSystemColumn;
	}
	
	/**
	 * Builds the copy through the copy constructor rather than Object.clone. A subclass with extra
	 * fields must override this too, as the single-select subclass does, or its clones come back
	 * as this class and lose those fields.
	 */
	@Override
	public SubscribersFilterConditionProfileValue clone()
	{
		return new SubscribersFilterConditionProfileValue(this);
	}

	@Override
	public boolean isAllowedAfterHostedObjectCopy(
		@NotNull
		final HostedObjectBase pHostedObjectCopy)
	{
		// Returns true whatever the copied hosted object is, so this condition is always kept
		// after a copy.
		return true;
	}
	
	/**
	 * This getter and its setter are synchronized on the instance, so reads and writes of the
	 * boolean operand from different threads see each other.
	 */
	public synchronized boolean isBooleanTrueSelected()
	{
		return mBooleanComparisonOperand;
	}
	
	public synchronized void setBooleanComparisonOperand(
		final boolean pNewValue)
	{
		mBooleanComparisonOperand = pNewValue;
	}

	/* (non-Javadoc)
	 * @see com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition#getConditionSeqNo()
	 */
	@Override
	public long getConditionSeqNo()
	{
		return mConditionSeqNo;
	}
	
	/* (non-Javadoc)
	 * @see com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition#getUserColumnIndex()
	 */
	@Override
	public int getUserColumnIndex()
	{
		return mUserColumnIndex;
	}
	
	/* (non-Javadoc)
	 * @see com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition#updateColumnIndexAfterMove(int)
	 */
	@Override
	public void updateColumnIndexAfterMove(
		final int pNewColIndex)
	{
		mUserColumnIndex = pNewColIndex;
	}
	
	@Override
	public LeafThroughListSystemColumn getLeafThroughListSystemColumn()
	{
		return mLeafThroughListSystemColumn;
	}
	
	/**
	 * Returns the "(If) ...[Profile Field] is ..." part of the the condition
	 */
	@Override
	public String getConditionIntro(
		final ZUserColumnsInfo pUserColumnsInfo,
		final ResourceBundle pResourceBundle,
		final HostedObjectBase pHostedObject)
	{
		// Index 0 and above means a user column, whose name is put into the intro message. Any
		// negative index falls back to the system column label.
		if (mUserColumnIndex > -1)
		{
			final UserColumnDefinition colDef = pUserColumnsInfo.mUserColumns.getFromAll(mUserColumnIndex);

			return Util.format(
				pResourceBundle,
				"hosted/subscribersList.msg.profileFieldIntro",
				colDef.getmName());
		}
		else
		{
			// The key is the prefix for hosted lists or for datasets, followed by the system
			// column's string form. A hosted list filtering on system column X uses the key ending
			// in ".hostedList.X".
			return pResourceBundle.getString(pHostedObject instanceof HostedListBase ?
				"hosted/subscribersList.label.filterOnColumn.hostedList." + mLeafThroughListSystemColumn :
				"hosted/subscribersList.label.filterOnColumn.dataset." + mLeafThroughListSystemColumn);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition#isTimeZoneRelevant()
	 */
	@Override
	public boolean isTimeZoneRelevant()
	{
		// Profile value comparisons never depend on a time zone.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition#isParameterSupported()
	 */
	@Override
	public boolean isParameterSupported()
	{
		// Parameters are not supported only for "(if) Profile Field is (not) equal to" operator on a non-boolean field without a static value
		return 
			mDataType.isBoolean() || 
			mComparisonOperator != ComparisonOperator.EQUAL && mComparisonOperator != ComparisonOperator.NOT_EQUAL ||
			mComparisonOperand != null && !mComparisonOperand.isEmpty();
	}
	
	/**
	 * Returns a node whose left-hand operand is a field operand pointing at pColumnIndex. Callers
	 * must set the operator and the right-hand operand before adding it to the tree.
	 */
	public HostedRecipientConditionNode getHostedRecipientConditionNode(
		final UserColumns pUserColumns,
		final int pColumnIndex,
		final String pName)
		throws TreeViewTree.NodeNotFoundException, TreeViewNode.ChildInvalidInParentException, TreeViewNode.AddChildNotSupportedException
	{
		final HostedRecipientConditionNode hrData = 
			new HostedRecipientConditionNode(pUserColumns);

		final HostedRecipientConditionFieldOperand rhOperand=new HostedRecipientConditionFieldOperand();
		rhOperand.setmColIndex(pColumnIndex);
		hrData.setmLeftHandOperand(rhOperand);
		return hrData;
	}
	
	/**
	 * Chooses the right-hand operand type from mDataType. Any type that none of the branches
	 * handles returns null, and STRING or LONG return null when pValue is null.
	 */
	protected HostedRecipientConditionOperandBase getOperandForValue(
		final String pValue,
		final UserColumns pUserColumns,
		final int pColumnIndex)
	{
		HostedRecipientConditionParameterOperand hrcParameterOperand = null;

		// Checked before the boolean branch, so a tracking permission column always gets the "*"
		// string operand and pValue is ignored.
		if (mDataType == Type.TRACKING_PERMISSION )
		{
			// the tracking permission does not have an operand so the star only is allowed
			final HostedRecipientConditionStringValueOperand hrcStringOperand = 
				new HostedRecipientConditionStringValueOperand();

			hrcStringOperand.setmStringInput("*");
			hrcParameterOperand=hrcStringOperand;
		}
		else if (mDataType.isBoolean())
		{
			final HostedRecipientConditionBooleanOperand hrcBooleanOperand =
				new HostedRecipientConditionBooleanOperand();

			// Boolean operands come from mBooleanComparisonOperand, not from pValue.
			hrcBooleanOperand.setmBooleanValue(mBooleanComparisonOperand);

			hrcParameterOperand=hrcBooleanOperand;
		}
		else if (mDataType == Type.STRING)
		{
			if (pValue!=null)
			{
				final HostedRecipientConditionStringValueOperand hrcStringOperand = 
					new HostedRecipientConditionStringValueOperand();

				hrcStringOperand.setmStringInput(pValue);
				hrcParameterOperand=hrcStringOperand;
			}
		}
		else if (mDataType == Type.LONG)
		{
			if (pValue!=null)
			{
				final HostedRecipientConditionNumberValueOperand hrcStringOperand = 
					new HostedRecipientConditionNumberValueOperand();

				hrcStringOperand.setmStringInput(pValue);
				// pValue must parse as a long: "42" gives 42, while "4.2" or "abc" throw
				// NumberFormatException to the caller.
				hrcStringOperand.setmLong(Long.parseLong(pValue));
				hrcParameterOperand=hrcStringOperand;
			}
		}
		
		return hrcParameterOperand;
	}
	
	/* (non-Javadoc)
	 * @see com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition#addConditionNodesToTree(com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree, java.lang.String, com.mitevik.lui.hosted.model.it030.ZUserColumnsInfo, java.lang.String, boolean, java.sql.Connection, java.util.Collection, long)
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
		// Boolean columns produce a single node whatever the operator, and the operand value
		// passed in is ignored by getOperandForValue.
		if (mDataType.isBoolean())
		{
			final HostedRecipientConditionNode childNode = 
				this.getHostedRecipientConditionNode(
					pUserColumnsInfo.mUserColumns, 
					mUserColumnIndex, 
					pHostedObjectTypeTag);
			
			childNode.setmOperator(mComparisonOperator.mOperatorType);
			
			childNode.setmRightHandOperand(
				this.getOperandForValue(
					mComparisonOperand,
					pUserColumnsInfo.mUserColumns,
					mUserColumnIndex));
			
			createNodeInTree(pTree, pParentNodeId, childNode);
		}
		else
		{
			// Each case picks which stored operand feeds the right-hand side. Comparison-style
			// cases use mComparisonOperand, LESS cases use the upper bound and GREATER cases use
			// the lower bound.
			switch (mComparisonOperator)
			{
			case EQUAL:
			case NOT_EQUAL:
				{
					final HostedRecipientConditionNode childNode = 
						this.getHostedRecipientConditionNode(
							pUserColumnsInfo.mUserColumns, 
							mUserColumnIndex, 
							pHostedObjectTypeTag);
					
					childNode.setmOperator(mComparisonOperator.mOperatorType);
					
					// For a string column, EQUAL with "" gives a node with no right-hand operand.
					// isParameterSupported reports false for this same case.
					if (mComparisonOperand == null || mComparisonOperand.isEmpty())
					{
						// no value given: do not save an operand in the recipient condition
						childNode.setmRightHandOperand(null);
					}
					else
					{
						childNode.setmRightHandOperand(
							this.getOperandForValue(
								mComparisonOperand,
								pUserColumnsInfo.mUserColumns,
								mUserColumnIndex));
					}
					
					createNodeInTree(pTree, pParentNodeId, childNode);
					break;
				}
			case LESS:
			case LESS_OR_EQUAL:
				{
					final HostedRecipientConditionNode childNode = 
						this.getHostedRecipientConditionNode(
							pUserColumnsInfo.mUserColumns, 
							mUserColumnIndex, 
							pHostedObjectTypeTag);
					
					childNode.setmOperator(mComparisonOperator.mOperatorType);
					
					// "less than 10" keeps its 10 in mUpperBoundaryOperand, which is why the upper
					// bound is read here.
					childNode.setmRightHandOperand(
						this.getOperandForValue(
							mUpperBoundaryOperand,
							pUserColumnsInfo.mUserColumns,
							mUserColumnIndex));
					
					createNodeInTree(pTree, pParentNodeId, childNode);
					break;
				}

			case GREATER:
			case GREATER_OR_EQUAL:
				{
					final HostedRecipientConditionNode childNode = 
						this.getHostedRecipientConditionNode(
							pUserColumnsInfo.mUserColumns, 
							mUserColumnIndex, 
							pHostedObjectTypeTag);
					
					childNode.setmOperator(mComparisonOperator.mOperatorType);
					
					// "greater than 5" keeps its 5 in mLowerBoundaryOperand.
					childNode.setmRightHandOperand(
						this.getOperandForValue(
							mLowerBoundaryOperand,
							pUserColumnsInfo.mUserColumns,
							mUserColumnIndex));
					
					createNodeInTree(pTree, pParentNodeId, childNode);
					break;
				}
			case STARTS_WITH:
			case ENDS_WITH:
			case CONTAINS:
				{
					final HostedRecipientConditionNode childNode = 
						this.getHostedRecipientConditionNode(
							pUserColumnsInfo.mUserColumns, 
							mUserColumnIndex, 
							pHostedObjectTypeTag);
					
					childNode.setmOperator(mComparisonOperator.mOperatorType);
					
					childNode.setmRightHandOperand(
						this.getOperandForValue(
							mComparisonOperand,
							pUserColumnsInfo.mUserColumns,
							mUserColumnIndex));
					
					createNodeInTree(pTree, pParentNodeId, childNode);
					break;
				}
			case BETWEEN:
				{
					// BETWEEN becomes an AND group with two child nodes, both bounds inclusive.
					// Lower 5 and upper 10 give column <= 10 AND column >= 5.
					final HostedRecipientConditionGroup terminalGroup =
						new HostedRecipientConditionGroup();
					terminalGroup.setmType(
						HostedRecipientConditionGroup.GroupType.AND);
					// The group must exist first because its returned id is the parent of both
					// bound nodes.
					final String newGroup = 
						createNodeInTree(pTree, pParentNodeId, terminalGroup);

					final HostedRecipientConditionNode upperBoundaryCondition =
						getHostedRecipientConditionNode(
							pUserColumnsInfo.mUserColumns, 
							mUserColumnIndex,
							pHostedObjectTypeTag);
					
					upperBoundaryCondition.setmOperator(HostedRecipientConditionNode.OperatorType.LESS_OR_EQUAL);
					
					upperBoundaryCondition.setmRightHandOperand(
						this.getOperandForValue(
							mUpperBoundaryOperand,
							pUserColumnsInfo.mUserColumns,
							mUserColumnIndex));
					
					createNodeInTree(pTree, newGroup, upperBoundaryCondition);
					
					final HostedRecipientConditionNode lowerBoundaryCondition =
						getHostedRecipientConditionNode(
							pUserColumnsInfo.mUserColumns, 
							mUserColumnIndex,
							pHostedObjectTypeTag);
					
					lowerBoundaryCondition.setmOperator(HostedRecipientConditionNode.OperatorType.GREATER_OR_EQUAL);
					
					lowerBoundaryCondition.setmRightHandOperand(
						this.getOperandForValue(
							mLowerBoundaryOperand,
							pUserColumnsInfo.mUserColumns,
							mUserColumnIndex));
					
					createNodeInTree(pTree, newGroup, lowerBoundaryCondition);
					break;
				}
			default:
				// Any other operator stops processing with an Error rather than a checked
				// exception.
				throw new Error("Invalid / unsupported operator: " + mComparisonOperator);
			}
		}
	}

	/**
	 * Returns the id of the new node so callers can attach children under it. A duplicate-sibling
	 * rejection yields null, and the other tree exceptions propagate.
	 */
	private String createNodeInTree(
		final HostedRecipientConditionTree pTree,
		final String pParentNodeId,
		final TreeViewNodeContent pTreeNodeContent)
		throws TreeViewTree.NodeNotFoundException, TreeViewNode.ChildInvalidInParentException, TreeViewNode.AddChildNotSupportedException
	{
		String newNodeId = null;
		try
		{
			newNodeId = pTree.createNode(pParentNodeId, pTreeNodeContent);
		}
		catch (TreeViewNode.DuplicateSiblingCompareAttributeException e)
		{
			// should not happen
			return null;
		}
		return newNodeId;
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
		// for the equality operator on a boolean column, the info is displayed as just checked / unchecked
		if (mComparisonOperator == ComparisonOperator.EQUAL && mDataType.isBoolean()) 
		{
			// In the popup view the concrete checked or unchecked state is replaced by a '?'
			// marker inside the valueBooleanParameter message.
			if (pPopupExtension)
			{
				return Util.format(
					pResourceBundle,
					pExtensionPrefix + "valueBooleanParameter",
					"<span class='textmarker'>?</span>");
			}
			else
			{
				// Outside the popup, the stored boolean picks the valueBooleanTrue or
				// valueBooleanFalse key under the given prefix.
				return pResourceBundle.getString(mBooleanComparisonOperand ? 
					pExtensionPrefix + "valueBooleanTrue" :
					pExtensionPrefix + "valueBooleanFalse");
			}
		}
		// Every other operator or data type uses the base class text.
		return super.getReadOnlyInfo(pResourceBundle, pExtensionPrefix, pType, pViewIdInteractionLink, pExtensionFilter, pPopupExtension);
	}
}
