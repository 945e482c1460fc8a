/*
 * Defines a subscriber-filter condition on how long ago a recipient subscribed. It is bound to the
 * SUBSCRIBE_TIME system column and compared as a day-or-time value in minutes. Besides the
 * superclass state, it keeps three flags saying whether the comparison, lower and upper operands
 * count back from now, plus a filtering unit type, and the copy constructor behind clone carries
 * all four over. getReadOnlyInfo turns the comparison operator into a resource-bundle text.
 * addConditionNodesToTree turns the same operator into nodes of a HostedRecipientConditionTree,
 * with a subscribe-age left operand and a parsed number as the right operand, and builds BETWEEN
 * as an AND group of two nodes.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.v06.ColumnValueComparisonConditionBase;
import com.mitevik.lui.model.v06.ComparisonOperator;
import com.mitevik.lui.model.v06.DayOrTimeCalendarValueRangeComparisonCondition;
import com.mitevik.lui.model.v06.HostedRecipientDayOrTimeFilteringUnitType;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionGroup;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNumberValueOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionOperandBase;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionSubscribeAgeOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree;

import java.sql.Connection;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.ResourceBundle;

/**
 * Implements the calendar range interface for its flags and unit type, but the calendar
 * computation itself is not supported here.
 */
public class SubscribersFilterConditionSubscribeAgeProfileValue
	extends
		SubscribersFilterConditionProfileValue
	implements
		DayOrTimeCalendarValueRangeComparisonCondition
{
	private static final long serialVersionUID = 1732569468404175116L;

	@Override
	public SubscribersFilterConditionSubscribeAgeProfileValue clone()
	{
		return new SubscribersFilterConditionSubscribeAgeProfileValue(this);
	}

	/**
	 * The public constructor sets these three flags to true, so a new condition counts every
	 * operand back from now until a setter or a copy changes that.
	 */
	private boolean mComparisonOperandRelativeToBeforeNow;
	private boolean mLowerBoundaryOperandRelativeToBeforeNow;
	private boolean mUpperBoundaryOperandRelativeToBeforeNow;
	/**
	 * Starts as PICKED_VERBATIM and is replaced only through setFilteringUnitType or by copying
	 * another instance.
	 */
	private HostedRecipientDayOrTimeFilteringUnitType mFilteringUnitType = HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM;

	public SubscribersFilterConditionSubscribeAgeProfileValue(long userColumnIndex)
	{
		// Every condition made this way uses the day-or-time-in-minutes type and the
		// SUBSCRIBE_TIME system column; only the user column index varies.
		super(	ColumnValueComparisonConditionBase.Type.DAY_OR_TIME_IN_MINUTES,
				userColumnIndex,
				-1,
				LeafThroughListSystemColumn.SUBSCRIBE_TIME);

		mComparisonOperandRelativeToBeforeNow = true;
		mLowerBoundaryOperandRelativeToBeforeNow = true;
		mUpperBoundaryOperandRelativeToBeforeNow = true;
	}

	/**
	 * Reached from clone; the superclass copies its own state first, then the fields of this
	 * class. A field added here but not copied would silently reset in every clone.
	 */
	private SubscribersFilterConditionSubscribeAgeProfileValue(SubscribersFilterConditionSubscribeAgeProfileValue value)
	{
		super(value);

		mComparisonOperandRelativeToBeforeNow = value.mComparisonOperandRelativeToBeforeNow;
		mLowerBoundaryOperandRelativeToBeforeNow = value.mLowerBoundaryOperandRelativeToBeforeNow;
		mUpperBoundaryOperandRelativeToBeforeNow = value.mUpperBoundaryOperandRelativeToBeforeNow;
		mFilteringUnitType = value.mFilteringUnitType;
	}

	@Override
	public boolean isTimeZoneRelevant()
	{
		// Returns true unconditionally, so callers always treat this condition as depending on a
		// time zone.
		return true;
	}

	@Override
	public void setFilteringUnitType(HostedRecipientDayOrTimeFilteringUnitType filteringUnitType)
	{
		mFilteringUnitType = filteringUnitType;
	}

	@Override
	public HostedRecipientDayOrTimeFilteringUnitType getFilteringUnitType()
	{
		return mFilteringUnitType;
	}

	@Override
	public boolean isComparisonOperandRelativeToBeforeNow()
	{
		return mComparisonOperandRelativeToBeforeNow;
	}

	@Override
	public void setComparisonOperandRelativeToBeforeNow(boolean comparisonOperandRelativeToBeforeNow)
	{
		mComparisonOperandRelativeToBeforeNow = comparisonOperandRelativeToBeforeNow;
	}

	@Override
	public boolean isLowerBoundaryOperandRelativeToBeforeNow()
	{
		return mLowerBoundaryOperandRelativeToBeforeNow;
	}

	@Override
	public void setLowerBoundaryOperandRelativeToBeforeNow(boolean lowerBoundaryOperandRelativeToBeforeNow)
	{
		mLowerBoundaryOperandRelativeToBeforeNow = lowerBoundaryOperandRelativeToBeforeNow;
	}

	@Override
	public boolean isUpperBoundaryOperandRelativeToBeforeNow()
	{
		return mUpperBoundaryOperandRelativeToBeforeNow;
	}

	@Override
	public void setUpperBoundaryOperandRelativeToBeforeNow(boolean upperBoundaryOperandRelativeToBeforeNow)
	{
		mUpperBoundaryOperandRelativeToBeforeNow = upperBoundaryOperandRelativeToBeforeNow;
	}

	@Override
	public boolean isParameterSupported()
	{
		return true;
	}

	@Override
	protected String getReadOnlyInfo(
			ResourceBundle resourceBundle,
			String resourceBundleKeyPrefix,
			SubscribersFilterCreateType subscribersFilterCreateType,
			String defaultAddressListPickerColumnInfo,
			boolean addingRecipientToGroupPossible,
			boolean markUnknown)
	{
		// Works on the display forms of the operands. When markUnknown is set, each non-null
		// operand becomes a highlighted question mark and a null one stays null, so the text keeps
		// its shape but hides the values.
		String comparisonOperand = mComparisonOperandForDisplay;
		String lowerBoundaryOperand = mLowerBoundaryOperandForDisplay;
		String upperBoundaryOperand = mUpperBoundaryOperandForDisplay;
		if(markUnknown)
		{
			comparisonOperand = (comparisonOperand == null ? null : "<span class='textmarker'>?</span>");
			lowerBoundaryOperand = (lowerBoundaryOperand == null ? null : "<span class='textmarker'>?</span>");
			upperBoundaryOperand = (upperBoundaryOperand == null ? null : "<span class='textmarker'>?</span>");
		}

		// EQUAL and NOT_EQUAL show the comparison operand. The strict and non-strict forms of
		// GREATER share one text, and so do those of LESS. For example, GREATER with lower
		// boundary "30" formats the key prefix plus "valuesWithThisAgeOrOlder" with the single
		// argument "30".
		if(mComparisonOperator == ComparisonOperator.EQUAL)
		{
			return
					Util.format(
							resourceBundle,
							resourceBundleKeyPrefix + "valuesWithThisAge",
							new Object[]
							{
								comparisonOperand
							});
		}
		else if(mComparisonOperator == ComparisonOperator.NOT_EQUAL)
		{
			return
					Util.format(
							resourceBundle,
							resourceBundleKeyPrefix + "valuesNotWithThisAge",
							new Object[]
							{
								comparisonOperand
							});
		}
		else if(mComparisonOperator == ComparisonOperator.GREATER_OR_EQUAL || mComparisonOperator == ComparisonOperator.GREATER)
		{
			return
					Util.format(
							resourceBundle,
							resourceBundleKeyPrefix + "valuesWithThisAgeOrOlder",
							new Object[]
							{
								lowerBoundaryOperand
							});
		}
		else if(mComparisonOperator == ComparisonOperator.LESS_OR_EQUAL || mComparisonOperator == ComparisonOperator.LESS)
		{
			return
					Util.format(
							resourceBundle,
							resourceBundleKeyPrefix + "valuesWithThisAgeOrYounger",
							new Object[]
							{
								upperBoundaryOperand
							});
		}
		else
		{
			// Every operator not matched above lands here; when assertions are disabled, it is
			// rendered as a range text with both boundaries.
			assert mComparisonOperator == ComparisonOperator.BETWEEN;
			return
					Util.format(
							resourceBundle,
							resourceBundleKeyPrefix + "valuesWithAgeRange",
							new Object[]
							{
								lowerBoundaryOperand,
								upperBoundaryOperand
							});
		}
	}

	@Override
	public HostedRecipientConditionNode
		getHostedRecipientConditionNode(
				UserColumns userColumns,
				int userColumnIndex,
				String userColumnName)
					throws TreeViewTree.NodeNotFoundException,
							TreeViewNode.ChildInvalidInParentException,
							TreeViewNode.AddChildNotSupportedException
	{
		// A fresh node is built on each call, so the BETWEEN case can call this twice and get two
		// independent nodes. The userColumnIndex argument plays no part in the result.
		HostedRecipientConditionNode node = new HostedRecipientConditionNode(userColumns);
		node.setmLeftHandOperand(new HostedRecipientConditionSubscribeAgeOperand(userColumnName));

		return node;
	}

	private HostedRecipientConditionNumberValueOperand getOperandForCalendar(ZonedDateTime calendar)
	{
		HostedRecipientConditionNumberValueOperand resultOperand =
				new HostedRecipientConditionNumberValueOperand();
		// Stores the calendar's instant as epoch milliseconds in the operand's long value; no
		// string input is set.
		resultOperand.setmLong(calendar.toInstant().toEpochMilli());

		return resultOperand;
	}

	@Override
	protected HostedRecipientConditionOperandBase getOperandForValue(
			String inputValue,
			UserColumns userColumns,
			int userColumnIndex)
	{
		HostedRecipientConditionNumberValueOperand resultOperand =
				new HostedRecipientConditionNumberValueOperand();
		// Keeps the raw text alongside the parsed value. Long.parseLong throws
		// NumberFormatException for null, empty or non-numeric text: "90" gives 90, while ""
		// throws.
		resultOperand.setmStringInput(inputValue);
		resultOperand.setmLong(Long.parseLong(inputValue));

		return resultOperand;
	}

	private String createNodeInTree(
			HostedRecipientConditionTree tree,
			String parentNodeId,
			TreeViewNodeContent nodeContent)
				throws TreeViewTree.NodeNotFoundException, TreeViewNode.ChildInvalidInParentException, TreeViewNode.AddChildNotSupportedException
	{
		// Returns the id of the new node so it can serve as a parent. A duplicate sibling is
		// swallowed and yields null, while the other tree exceptions propagate to the caller.
		try
		{
			return tree.createNode(parentNodeId, nodeContent);
		}
		catch(TreeViewNode.DuplicateSiblingCompareAttributeException dupSibExc)
		{
			// duplicate sibling: no node is created
		}

		return null;
	}

	@Override
	public void addConditionNodesToTree(
			HostedRecipientConditionTree tree,
			String parentNodeId,
			ZUserColumnsInfo userColumnsInfo,
			String userColumnName,
			boolean allowConstantTrueCondition,
			Connection conn,
			Collection<SubscribersFilterCondition.CleanupAfterProcessingCallback> cleanupAfterProcessingCallbacks,
			long amId)
				throws TreeViewTree.NodeNotFoundException, TreeViewNode.AddChildNotSupportedException, TreeViewNode.ChildInvalidInParentException
	{
		// Each branch builds a fresh left-hand subscribe-age node and takes its operator from the
		// comparison operator, except BETWEEN, which fixes its two operators. The id returned by
		// createNodeInTree is kept only for the group.
		switch(mComparisonOperator)
		{
			case EQUAL:
			case NOT_EQUAL:
			{
				HostedRecipientConditionNode node =
						getHostedRecipientConditionNode(
								userColumnsInfo.mUserColumns,
								mUserColumnIndex,
								userColumnName);
				node.setmOperator(mComparisonOperator.mOperatorType);
				// An empty or null comparison operand leaves the right-hand side null instead of
				// letting parseLong throw.
				if(mComparisonOperand != null && !mComparisonOperand.isEmpty())
				{
					node.setmRightHandOperand(
							getOperandForValue(
									mComparisonOperand,
									userColumnsInfo.mUserColumns,
									mUserColumnIndex));
				}
				else
				{
					node.setmRightHandOperand(null);
				}

				createNodeInTree(tree, parentNodeId, node);
			}
			break;

			case LESS:
			case LESS_OR_EQUAL:
			{
				HostedRecipientConditionNode node =
						getHostedRecipientConditionNode(
								userColumnsInfo.mUserColumns,
								mUserColumnIndex,
								userColumnName);

				node.setmOperator(mComparisonOperator.mOperatorType);
				// The upper boundary is parsed with no empty check, so a missing value throws
				// NumberFormatException from getOperandForValue.
				node.setmRightHandOperand(
						getOperandForValue(
								mUpperBoundaryOperand,
								userColumnsInfo.mUserColumns,
								mUserColumnIndex));

				createNodeInTree(tree, parentNodeId, node);
			}
			break;

			case GREATER:
			case GREATER_OR_EQUAL:
			{
				HostedRecipientConditionNode node =
						getHostedRecipientConditionNode(
								userColumnsInfo.mUserColumns,
								mUserColumnIndex,
								userColumnName);

				node.setmOperator(mComparisonOperator.mOperatorType);
				// The lower boundary is parsed the same way, with no empty check.
				node.setmRightHandOperand(
						getOperandForValue(
								mLowerBoundaryOperand,
								userColumnsInfo.mUserColumns,
								mUserColumnIndex));

				createNodeInTree(tree, parentNodeId, node);
			}
			break;

			case BETWEEN:
			{
				// The BETWEEN condition is treated as "lowerboundary <= column <= upperboundary" -> create an AND-group with
				// two nodes

				HostedRecipientConditionGroup group = new HostedRecipientConditionGroup();
				// The group is created first so that its id can be the parent of both boundary
				// nodes.
				group.setmType(HostedRecipientConditionGroup.GroupType.AND);
				String groupId =
						createNodeInTree(tree, parentNodeId, group);

				HostedRecipientConditionNode node =
						getHostedRecipientConditionNode(
								userColumnsInfo.mUserColumns,
								mUserColumnIndex,
								userColumnName);
				// The upper-boundary node is added before the lower-boundary node. With lower "10"
				// and upper "20", the group holds age <= 20, then age >= 10, so both ends are
				// inclusive.
				node.setmOperator(HostedRecipientConditionNode.OperatorType.LESS_OR_EQUAL);
				node.setmRightHandOperand(
						getOperandForValue(
								mUpperBoundaryOperand,
								userColumnsInfo.mUserColumns,
								mUserColumnIndex));

				createNodeInTree(tree, groupId, node);

				node =
						getHostedRecipientConditionNode(
								userColumnsInfo.mUserColumns,
								mUserColumnIndex,
								userColumnName);
				node.setmOperator(HostedRecipientConditionNode.OperatorType.GREATER_OR_EQUAL);
				node.setmRightHandOperand(
						getOperandForValue(
								mLowerBoundaryOperand,
								userColumnsInfo.mUserColumns,
								mUserColumnIndex));

				createNodeInTree(tree, groupId, node);
			}
			break;

			default:
				// Thrown as an Error rather than an exception, so ordinary exception handlers for
				// the tree exceptions do not catch it.
				throw new Error("Invalid / unsupported operator: " + mComparisonOperator);
		}

	}

	@Override
	public ZonedDateTime getCalendarForBeginOfUnitInThePast(
			String masterId,
			boolean upperBoundary,
			boolean excludeUpperBoundary,
			boolean increaseUpperBoundary,
			ZonedDateTime injectedCurrentCalendar,
			ChronoUnit chronoUnit)
	{
		// Throws on every call, whatever the arguments, so no calendar boundary can be obtained
		// from this condition.
		throw new UnsupportedOperationException();
	}
}
