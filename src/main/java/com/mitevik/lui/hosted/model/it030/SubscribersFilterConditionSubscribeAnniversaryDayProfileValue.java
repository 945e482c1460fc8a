/*
 * Holds a subscriber filter condition on the anniversary of the subscribe time, and turns it into
 * display text or into nodes of a recipient condition tree. Operands are either month-day values
 * picked as they stand or signed offsets from the current date in days, weeks or months, and the
 * three before-now flags set the sign of each offset. getReadOnlyInfo builds localized text from
 * the display operands, while addConditionNodesToTree turns the stored operands into a single node
 * for EQUAL or an AND/OR group of two bound nodes for BETWEEN. setFilteringUnitType must be called
 * before addConditionNodesToTree, which reads the unit type's chrono unit without a null check.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.actions2.HostedListDayConditionViewData;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.v06.ColumnValueComparisonConditionBase;
import com.mitevik.lui.model.v06.ComparisonOperator;
import com.mitevik.lui.model.v06.DayOrTimeValueRangeComparisonCondition;
import com.mitevik.lui.model.v06.HostedRecipientDayOrTimeFilteringUnitType;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionGroup;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionStringValueOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionSubscribeAnniversaryDayOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree;

import java.sql.Connection;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.WeekFields;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.TimeZone;

public class SubscribersFilterConditionSubscribeAnniversaryDayProfileValue extends SubscribersFilterConditionProfileValue implements DayOrTimeValueRangeComparisonCondition {

	private static final long serialVersionUID = -6001039077770846140L;

	/**
	 * When true, the comparison operand counts back from the current date, so it is negated before
	 * it is added. It also selects the "before" message keys instead of the "after" ones.
	 */
	protected boolean mComparisonOperandRelativeToBeforeNow;

	protected boolean mLowerBoundaryOperandRelativeToBeforeNow;

	protected boolean mUpperBoundaryOperandRelativeToBeforeNow;

	/**
	 * Unset until setFilteringUnitType is called. addConditionNodesToTree branches on whether its
	 * mChronoUnit is null, while getReadOnlyInfo branches on PICKED_VERBATIM.
	 */
	protected HostedRecipientDayOrTimeFilteringUnitType mFilteringUnitType;

	@Override
	public SubscribersFilterConditionSubscribeAnniversaryDayProfileValue clone() {
		// The copy constructor copies the three flags and the unit type itself, and leaves the
		// inherited state to the superclass copy constructor.
		return new SubscribersFilterConditionSubscribeAnniversaryDayProfileValue(this);
	}

	public SubscribersFilterConditionSubscribeAnniversaryDayProfileValue(long userColumnIndex) {
		// Passes the string comparison type and the subscribe-time system column to the
		// superclass, so the condition always works on the subscribe time.
		super(ColumnValueComparisonConditionBase.Type.STRING, userColumnIndex, -1, LeafThroughListSystemColumn.SUBSCRIBE_TIME);
	}

	private SubscribersFilterConditionSubscribeAnniversaryDayProfileValue(SubscribersFilterConditionSubscribeAnniversaryDayProfileValue condition) {
		super(condition);
		this.mFilteringUnitType = condition.mFilteringUnitType;
		this.mComparisonOperandRelativeToBeforeNow = condition.mComparisonOperandRelativeToBeforeNow;
		this.mLowerBoundaryOperandRelativeToBeforeNow = condition.mLowerBoundaryOperandRelativeToBeforeNow;
		this.mUpperBoundaryOperandRelativeToBeforeNow = condition.mUpperBoundaryOperandRelativeToBeforeNow;
	}

	@Override
	public boolean isTimeZoneRelevant() {
		// Because this is always true, the red highlighting in getReadOnlyInfo depends only on the
		// relevantFormat argument.
		return true;
	}

	@Override
	public boolean isParameterSupported() {
		return true;
	}

	@Override
	protected String getReadOnlyInfo(ResourceBundle rb, String keyPrefix, SubscribersFilterCreateType filterCreateType, String userTimeZoneId, boolean relevantFormat, boolean secured) {
		String comparisionOperand = this.mComparisonOperandForDisplay, lowerBoundaryOperand = this.mLowerBoundaryOperandForDisplay, upperBoundaryOperand = this.mUpperBoundaryOperandForDisplay;
		// Secured output masks each non-null operand with the same marker but leaves nulls null.
		// An empty operand therefore becomes the marker and no longer takes the "onlyNullValues"
		// branch further down.
		if (secured) {
			comparisionOperand = comparisionOperand == null ? null : "<span class='textmarker'>?</span>";
			lowerBoundaryOperand = lowerBoundaryOperand == null ? null : "<span class='textmarker'>?</span>";
			upperBoundaryOperand = upperBoundaryOperand == null ? null : "<span class='textmarker'>?</span>";
		}
		// Verbatim values carry no unit or time zone text and are never highlighted. Any operator
		// other than EQUAL is treated as BETWEEN, and the assert checks this only when assertions
		// are enabled.
		if (this.mFilteringUnitType == HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM) {
			if (this.mComparisonOperator == ComparisonOperator.EQUAL) {
				return Util.format(rb, keyPrefix + "valuesWithThisSubscribeDay", comparisionOperand);
			} else {
				assert this.mComparisonOperator == ComparisonOperator.BETWEEN;
				return Util.format(rb, keyPrefix + "valuesWithSubscribeDayRange", lowerBoundaryOperand, upperBoundaryOperand);
			}
		}
		String startTag = "", endTag = "";
		// Simple hosted-recipient edits describe offsets relative to the delivery, and every other
		// create type describes them relative to now.
		String baseKey = filterCreateType == SubscribersFilterCreateType.EDIT_SIMPLE_HOSTED_RECIPIENTS ? 
                                 "filteredResultSetList.msg.relativeToDelivery." : "filteredResultSetList.msg.relativeToNow.";
		String unitId, lowerUnitId, upperUnitId;
		// The comparison and upper bound use the full unit text, while the lower bound uses the
		// short variant because it sits inside a range phrase.
		if (this.mFilteringUnitType == HostedRecipientDayOrTimeFilteringUnitType.MONTHS) {
			unitId = rb.getString(baseKey + (this.mComparisonOperandRelativeToBeforeNow ? "monthsBefore" : "monthsAfter"));
			lowerUnitId = rb.getString(baseKey + (this.mLowerBoundaryOperandRelativeToBeforeNow ? "monthsBeforeShort" : "monthsAfterShort"));
			upperUnitId = rb.getString(baseKey + (this.mUpperBoundaryOperandRelativeToBeforeNow ? "monthsBefore" : "monthsAfter"));
		} else if (this.mFilteringUnitType == HostedRecipientDayOrTimeFilteringUnitType.WEEKS) {
			unitId = rb.getString(baseKey + (this.mComparisonOperandRelativeToBeforeNow ? "weeksBefore" : "weeksAfter"));
			lowerUnitId = rb.getString(baseKey + (this.mLowerBoundaryOperandRelativeToBeforeNow ? "weeksBeforeShort" : "weeksAfterShort"));
			upperUnitId = rb.getString(baseKey + (this.mUpperBoundaryOperandRelativeToBeforeNow ? "weeksBefore" : "weeksAfter"));
		} else {
			assert this.mFilteringUnitType == HostedRecipientDayOrTimeFilteringUnitType.DAYS;
			unitId = rb.getString(baseKey + (this.mComparisonOperandRelativeToBeforeNow ? "daysBefore" : "daysAfter"));
			lowerUnitId = rb.getString(baseKey + (this.mLowerBoundaryOperandRelativeToBeforeNow ? "daysBeforeShort" : "daysAfterShort"));
			upperUnitId = rb.getString(baseKey + (this.mUpperBoundaryOperandRelativeToBeforeNow ? "daysBefore" : "daysAfter"));
		}
		// The non-short-circuit & evaluates both operands. The result equals relevantFormat,
		// because isTimeZoneRelevant always returns true.
		if (relevantFormat & this.isTimeZoneRelevant()) {
			startTag = "<span style='color:red'>";
			endTag = "</span>";
		}
		String timeZone = " [" + CalendarUtil.getTimeZoneDescription(userTimeZoneId) + "]";
		unitId += timeZone;
		// The lower unit gets the time zone suffix only when there is no upper operand. Otherwise
		// the suffix would appear twice in one range.
		if ((upperBoundaryOperand == null) || upperBoundaryOperand.isEmpty()) {
			lowerUnitId += timeZone;
		}
		upperUnitId += timeZone;
		// An EQUAL condition with a null or empty operand means only null values, which matches
		// the null right-hand operand set in addConditionNodesToTree.
		if ((this.mComparisonOperator == ComparisonOperator.EQUAL)
				&& ((comparisionOperand == null) || comparisionOperand.isEmpty())) {
			return startTag + rb.getString(keyPrefix + "onlyNullValues") + endTag;
		} else if (this.mComparisonOperator == ComparisonOperator.EQUAL) {
			return startTag + Util.format(rb, keyPrefix + "anniversaryAtThisDayOrMonth", comparisionOperand, unitId) + endTag;
		} else if (this.mComparisonOperator == ComparisonOperator.BETWEEN) {
			// When both bounds point the same way, the lower unit text is blanked so the direction
			// is written once, as in "2 to 5 days before". Mixed directions keep both texts.
			if (this.mLowerBoundaryOperandRelativeToBeforeNow == this.mUpperBoundaryOperandRelativeToBeforeNow) {
				lowerUnitId = "";
			}
			return startTag + Util.format(rb, keyPrefix + "anniversaryBetweenDays", lowerBoundaryOperand,
					upperBoundaryOperand, lowerUnitId, upperUnitId) + endTag;
		}

		// Only operators other than EQUAL and BETWEEN in a non-verbatim condition reach this line.
		throw new Error("Unable to get readonly text");
	}

	@Override
	public HostedRecipientConditionNode getHostedRecipientConditionNode(UserColumns userColumns, int columnIndex, String timeZoneId) throws TreeViewTree.NodeNotFoundException, TreeViewNode.ChildInvalidInParentException, TreeViewNode.AddChildNotSupportedException {
		// The left-hand operand compares the subscribe anniversary in the given time zone.
		HostedRecipientConditionNode result = new HostedRecipientConditionNode(userColumns);
		result.setmLeftHandOperand(new HostedRecipientConditionSubscribeAnniversaryDayOperand(timeZoneId));
		return result;
	}

	/**
	 * Returns null when the tree rejects the content as a duplicate sibling. Other tree exceptions
	 * pass to the caller.
	 */
	private String createNodeInTree(HostedRecipientConditionTree tree, String parentNodeId, TreeViewNodeContent content) throws TreeViewTree.NodeNotFoundException, TreeViewNode.ChildInvalidInParentException, TreeViewNode.AddChildNotSupportedException {
		String nodeId;
		try {
			nodeId = tree.createNode(parentNodeId, content);
		} catch (TreeViewNode.DuplicateSiblingCompareAttributeException dsex) {
			nodeId = null;
		}
		return nodeId;
	}

	@Override
	public void addConditionNodesToTree(HostedRecipientConditionTree tree, String currentNodeId, ZUserColumnsInfo zUserColumnsInfo, String timeZoneId, boolean sundayStart, Connection con, Collection<SubscribersFilterCondition.CleanupAfterProcessingCallback> callbacks, long conditionIndex) throws TreeViewTree.NodeNotFoundException, TreeViewNode.AddChildNotSupportedException, TreeViewNode.ChildInvalidInParentException {
		// With no chrono unit, the operands are already month-day values and go into the nodes
		// unchanged.
		if (this.mFilteringUnitType.mChronoUnit == null) {
			switch (this.mComparisonOperator) {
			case EQUAL:
				HostedRecipientConditionNode node = this.getHostedRecipientConditionNode(zUserColumnsInfo.mUserColumns, this.mUserColumnIndex, timeZoneId);
				node.setmOperator(this.mComparisonOperator.mOperatorType);
				if ((this.mComparisonOperand != null) && !this.mComparisonOperand.isEmpty()) {
					node.setmRightHandOperand(new HostedRecipientConditionStringValueOperand().setStringInput(this.mComparisonOperand));
				} else {
					node.setmRightHandOperand(null);
				}
				this.createNodeInTree(tree, currentNodeId, node);
				break;
			case BETWEEN:
				HostedRecipientConditionGroup group = new HostedRecipientConditionGroup();
				// If the lower operand sorts after the upper, the range is taken as wrapping
				// around. A value then matches when it is at least the lower or at most the upper,
				// joined by OR, instead of lying between them, joined by AND.
				group.setmType(this.mLowerBoundaryOperand.compareTo(this.mUpperBoundaryOperand) <= 0 ? HostedRecipientConditionGroup.GroupType.AND : HostedRecipientConditionGroup.GroupType.OR);
				// The two bound nodes below are children of this group node, lessEqual first and
				// greaterEqual second.
				String groupNodeId = this.createNodeInTree(tree, currentNodeId, group);
				HostedRecipientConditionNode lessEqual = this.getHostedRecipientConditionNode(zUserColumnsInfo.mUserColumns, this.mUserColumnIndex, timeZoneId);
				lessEqual.setmOperator(HostedRecipientConditionNode.OperatorType.LESS_OR_EQUAL);
				lessEqual.setmRightHandOperand(new HostedRecipientConditionStringValueOperand().setStringInput(this.mUpperBoundaryOperand));
				this.createNodeInTree(tree, groupNodeId, lessEqual);
				HostedRecipientConditionNode greaterEqual = this.getHostedRecipientConditionNode(zUserColumnsInfo.mUserColumns, this.mUserColumnIndex, timeZoneId);
				greaterEqual.setmOperator(HostedRecipientConditionNode.OperatorType.GREATER_OR_EQUAL);
				greaterEqual.setmRightHandOperand(new HostedRecipientConditionStringValueOperand().setStringInput(this.mLowerBoundaryOperand));
				this.createNodeInTree(tree, groupNodeId, greaterEqual);
				break;
			default:
				throw new Error("Invalid / unsupported operator: " + this.mComparisonOperator);
			}
		} else {
			// TimeZone.getTimeZone falls back to GMT for an ID it does not recognize, so an
			// invalid timeZoneId shifts the dates rather than failing.
			ZoneId zoneId = TimeZone.getTimeZone(timeZoneId).toZoneId();
			switch (this.mComparisonOperator) {
			case EQUAL:
				HostedRecipientConditionNode node = this.getHostedRecipientConditionNode(zUserColumnsInfo.mUserColumns, this.mUserColumnIndex, timeZoneId);
				node.setmOperator(this.mComparisonOperator.mOperatorType);
				if ((this.mComparisonOperand != null) && !this.mComparisonOperand.isEmpty()) {
					// The operand is a signed offset from today in the filtering unit: "3" days with
					// before-now set gives today minus 3 days. Only month and day go into the operand, so the year
					// drops out and a subscription from any year matches.
					ZonedDateTime anniversaryDate = ZonedDateTime.now(zoneId).plus(Integer.parseInt(this.mComparisonOperand) * (this.mComparisonOperandRelativeToBeforeNow ? -1 : 1), this.mFilteringUnitType.mChronoUnit);
					node.setmRightHandOperand(new HostedRecipientConditionStringValueOperand().setStringInput(
							HostedListDayConditionViewData.getMonthDayAsOperand(anniversaryDate.getMonthValue(), anniversaryDate.getDayOfMonth(), true)));
				} else {
					// An empty offset gives a null right-hand operand, the "only null values"
					// case.
					node.setmRightHandOperand(null);
				}
				this.createNodeInTree(tree, currentNodeId, node);
				break;
			case BETWEEN:
				// Each bound is an offset from now, negated when its before-now flag is set.
				// Integer.parseInt throws NumberFormatException for an operand that is null, empty
				// or not numeric.
				ZonedDateTime dateBegin = ZonedDateTime.now(zoneId).plus(Integer.parseInt(this.mLowerBoundaryOperand) * (this.mLowerBoundaryOperandRelativeToBeforeNow ? -1 : 1), this.mFilteringUnitType.mChronoUnit);
				ZonedDateTime dateEnd = ZonedDateTime.now(zoneId).plus(Integer.parseInt(this.mUpperBoundaryOperand) * (this.mUpperBoundaryOperandRelativeToBeforeNow ? -1 : 1), this.mFilteringUnitType.mChronoUnit);
				// sundayStart chooses which day counts as the first of the week when bounds are
				// widened to whole weeks.
				WeekFields weekFields = sundayStart ? WeekFields.SUNDAY_START : WeekFields.ISO;
				if (this.mFilteringUnitType.mChronoUnit == ChronoUnit.WEEKS) {
					// Widens the range to whole weeks. With ISO weeks, a begin date on a Wednesday
					// moves back to that week's Monday and the end date moves forward to its
					// Sunday. With SUNDAY_START they move to Sunday and Saturday.
					dateBegin = dateBegin.with(weekFields.dayOfWeek(), 1);
					dateEnd = dateEnd.with(weekFields.dayOfWeek(), 7);
				} else if (this.mFilteringUnitType.mChronoUnit == ChronoUnit.MONTHS) {
					// Widens the range to whole months, so the begin date moves to the 1st and the
					// end date to the month's last day, for example the 30th in a 30-day month.
					dateBegin = dateBegin.with(TemporalAdjusters.firstDayOfMonth());
					dateEnd = dateEnd.with(TemporalAdjusters.lastDayOfMonth());
				}
				HostedRecipientConditionGroup group = new HostedRecipientConditionGroup();
				// Only month and day are kept, so the bounds can cross the year end. Example:
				// starting from a November date, a BETWEEN of 0 to 2 months after ends at the end
				// of January. If the start operand then sorts after the end operand, the OR group
				// below takes the wrap-around into account.
				String startOperand = HostedListDayConditionViewData.getMonthDayAsOperand(dateBegin.getMonthValue(), dateBegin.getDayOfMonth(), true);
				String endOperand = HostedListDayConditionViewData.getMonthDayAsOperand(dateEnd.getMonthValue(), dateEnd.getDayOfMonth(), true);
				group.setmType(startOperand.compareTo(endOperand) <= 0 ? HostedRecipientConditionGroup.GroupType.AND : HostedRecipientConditionGroup.GroupType.OR);
				String groupNodeId = this.createNodeInTree(tree, currentNodeId, group);
				// The upper bound node comes first and the lower bound second, the same order as
				// in the verbatim branch.
				HostedRecipientConditionNode lessEqual = this.getHostedRecipientConditionNode(zUserColumnsInfo.mUserColumns, this.mUserColumnIndex, timeZoneId);
				lessEqual.setmOperator(HostedRecipientConditionNode.OperatorType.LESS_OR_EQUAL);
				lessEqual.setmRightHandOperand(new HostedRecipientConditionStringValueOperand().setStringInput(endOperand));
				this.createNodeInTree(tree, groupNodeId, lessEqual);
				HostedRecipientConditionNode greaterEqual = this.getHostedRecipientConditionNode(zUserColumnsInfo.mUserColumns, this.mUserColumnIndex, timeZoneId);
				greaterEqual.setmOperator(HostedRecipientConditionNode.OperatorType.GREATER_OR_EQUAL);
				greaterEqual.setmRightHandOperand(new HostedRecipientConditionStringValueOperand().setStringInput(startOperand));
				this.createNodeInTree(tree, groupNodeId, greaterEqual);
				break;
			default:
				// Only operators other than EQUAL and BETWEEN reach this line, and the tree is
				// left without a node for this condition.
				throw new Error("Invalid / unsupported operator: " + this.mComparisonOperator);
			}
		}
	}

	@Override
	public boolean isComparisonOperandRelativeToBeforeNow() {
		// Tells whether the comparison offset counts back from the current date.
		return this.mComparisonOperandRelativeToBeforeNow;
	}

	@Override
	public void setComparisonOperandRelativeToBeforeNow(boolean comparisonOperandRelativeToBeforeNow) {
		this.mComparisonOperandRelativeToBeforeNow = comparisonOperandRelativeToBeforeNow;
	}

	@Override
	public boolean isLowerBoundaryOperandRelativeToBeforeNow() {
		return this.mLowerBoundaryOperandRelativeToBeforeNow;
	}

	@Override
	public void setLowerBoundaryOperandRelativeToBeforeNow(boolean lowerBoundaryOperandRelativeToBeforeNow) {
		this.mLowerBoundaryOperandRelativeToBeforeNow = lowerBoundaryOperandRelativeToBeforeNow;
	}

	@Override
	public boolean isUpperBoundaryOperandRelativeToBeforeNow() {
		return this.mUpperBoundaryOperandRelativeToBeforeNow;
	}

	@Override
	public void setUpperBoundaryOperandRelativeToBeforeNow(boolean upperBoundaryOperandRelativeToBeforeNow) {
		this.mUpperBoundaryOperandRelativeToBeforeNow = upperBoundaryOperandRelativeToBeforeNow;
	}

	@Override
	public HostedRecipientDayOrTimeFilteringUnitType getFilteringUnitType() {
		return this.mFilteringUnitType;
	}

	@Override
	public void setFilteringUnitType(HostedRecipientDayOrTimeFilteringUnitType filteringUnitType) {
		// Must be set before addConditionNodesToTree runs, which dereferences this value directly.
		this.mFilteringUnitType = filteringUnitType;
	}

}
