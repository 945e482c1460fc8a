/*
 * Turns one date-field filter condition into condition nodes of a recipient condition tree, and
 * into a localized description. The stored operator, operands and flags pick one of three
 * comparisons: the field as a plain date, as a yearly anniversary (month and day only), or as an
 * age in years. addConditionNodesToTree reads that state and gets its formula text from
 * convertStringOperandToCondition, getFormulaForField and getFormulaBirthdayRangeFilterOnField.
 * Relative day, week or month counts are resolved against the current time in the given zone, or
 * GMT when the zone is null. getDescription and getReadOnlyInfo render the same state as text from
 * a resource bundle.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.v06.ColumnValueComparisonConditionBase;
import com.mitevik.lui.model.v06.ComparisonOperator;
import com.mitevik.lui.model.v06.DayOrTimeValueRangeComparisonCondition;
import com.mitevik.lui.model.v06.HostedRecipientDayOrTimeFilteringUnitType;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionFieldOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionFormulaOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionGroup;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNumberValueOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionOperandBase;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionStringValueOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree;

import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.function.Function;

/**
 * Operands are strings kept in the base class fields (mComparisonOperand, mLowerBoundaryOperand,
 * mUpperBoundaryOperand and their display copies). The operator decides which are read: EQUAL and
 * NOT_EQUAL use the comparison operand, GREATER_OR_EQUAL the lower boundary, LESS_OR_EQUAL the
 * upper boundary, and BETWEEN both boundaries.
 */
public class SubscribersFilterConditionDateFieldProfileValue extends SubscribersFilterConditionProfileValue
		implements DayOrTimeValueRangeComparisonCondition
{
	private static final long serialVersionUID = -1973129067328255648L;
	
	/**
	 * When true, the relative comparison operand counts back from today.
	 * convertStringOperandToCondition writes it as -1*(operand), so "3" with DAYS means three days
	 * before today rather than after.
	 */
	protected boolean mComparisonOperandRelativeToBeforeNow;
	/**
	 * Same meaning as the flag above, for the lower boundary. getDateTimeForBeginOfDayInThePast
	 * and the description text also read it.
	 */
	protected boolean mLowerBoundaryOperandRelativeToBeforeNow;
	/**
	 * Same meaning again, for the upper boundary.
	 */
	protected boolean mUpperBoundaryOperandRelativeToBeforeNow;
	/**
	 * SimpleDateFormat pattern of the field's stored text and of fixed operands. The formulas
	 * append " z" to it so that a zone name can be parsed after the value.
	 */
	protected String mDateFormatPattern;
	/**
	 * DAYS, WEEKS and MONTHS read operands as signed counts from the current day, week or month;
	 * PICKED_VERBATIM reads them as date text. convertStringOperandToCondition switches on this
	 * value, so it must be non-null before the tree is built.
	 */
	protected HostedRecipientDayOrTimeFilteringUnitType mFilteringUnitType;
	/**
	 * Operands are then whole ages in years, parsed with Long.parseLong when the tree is built.
	 */
	protected boolean mFilterByBirthdayAge;
	/**
	 * Compares month and day only. Fixed operands are then month-day text: two-digit month, one
	 * separator character, then the day, as in "03.15".
	 */
	protected boolean mFilterIgnoringYears;
	private String mMonthDayFormat;
	
	/**
	 * Sets only the sequence number and column index. The fields declared in this class keep their
	 * Java defaults (null, false) until the setters run.
	 */
	public SubscribersFilterConditionDateFieldProfileValue(
			long conditionSeqNo,
			int userColumnIndex)
	{
		super(
				ColumnValueComparisonConditionBase.Type.STRING,
				conditionSeqNo,
				userColumnIndex,
				null /* leaf-through list system column */);
	}
	
	/**
	 * Builds a fixed-date range from optional begin and end dates. Every before-now flag is
	 * cleared, so both dates are absolute, and the display copies start equal to the raw values.
	 */
	public SubscribersFilterConditionDateFieldProfileValue(
			String	dateFormatPattern,
			String beginDate,
			String endDate,
			HostedRecipientDayOrTimeFilteringUnitType filteringUnitType,
			boolean filterByBirthdayAge,
			boolean filterIgnoringYears,
			String monthDayFormat,
			long conditionSeqNo,
			int userColumnIndex)
	{
		super(
				ColumnValueComparisonConditionBase.Type.STRING,
				conditionSeqNo,
				userColumnIndex,
				null /* leaf-through list system column */);

		mComparisonOperand = null;
		mComparisonOperandForDisplay = null;
		mComparisonOperandRelativeToBeforeNow = false;
		mLowerBoundaryOperand = beginDate;
		mLowerBoundaryOperandForDisplay = beginDate;
		mLowerBoundaryOperandRelativeToBeforeNow = false;
		mUpperBoundaryOperand = endDate;
		mUpperBoundaryOperandForDisplay = endDate;
		mUpperBoundaryOperandRelativeToBeforeNow = false;
		
		// The operator follows from which dates are present. Both dates give BETWEEN, only
		// beginDate gives GREATER_OR_EQUAL, and anything else, including both null, gives
		// LESS_OR_EQUAL.
		if (beginDate != null && endDate != null)
		{
			mComparisonOperator = ComparisonOperator.BETWEEN;
		}
		else if (beginDate != null)
		{
			mComparisonOperator = ComparisonOperator.GREATER_OR_EQUAL;
		}
		else
		{
			mComparisonOperator = ComparisonOperator.LESS_OR_EQUAL;
		}
		
		mDateFormatPattern = dateFormatPattern;
		mFilterByBirthdayAge = filterByBirthdayAge;
		mFilteringUnitType = filteringUnitType;
		mFilterIgnoringYears = filterIgnoringYears;
		mMonthDayFormat = monthDayFormat;
		mConditionSeqNo = conditionSeqNo;

	}
	/**
	 * Assigns every field as given; the copy constructor is the only caller.
	 */
	private SubscribersFilterConditionDateFieldProfileValue(
			ComparisonOperator comparisonOperator,
			String comparisonOperand,
			String comparisonOperandForDisplay,
			boolean comparisonOperandRelativeToBeforeNow,
			String lowerBoundaryOperand,
			String lowerBoundaryOperandForDisplay,
			boolean lowerBoundaryOperandRelativeToBeforeNow,
			String upperBoundaryOperand,
			String upperBoundaryOperandForDisplay,
			boolean upperBoundaryOperandRelativeToBeforeNow,
			String dateFormatPattern,
			HostedRecipientDayOrTimeFilteringUnitType filteringUnitType,
			boolean filterByBirthdayAge,
			boolean filterIgnoringYears,
			String monthDayFormat,
			long conditionSeqNo,
			int userColumnIndex,
			LeafThroughListSystemColumn leafThroughListSystemColumn)
	{
		super(
				ColumnValueComparisonConditionBase.Type.STRING,
				conditionSeqNo,
				userColumnIndex,
				leafThroughListSystemColumn);
		
		mComparisonOperator = comparisonOperator;
		mComparisonOperand = comparisonOperand;
		mComparisonOperandForDisplay = comparisonOperandForDisplay;
		mComparisonOperandRelativeToBeforeNow = comparisonOperandRelativeToBeforeNow;
		mLowerBoundaryOperand = lowerBoundaryOperand;
		mLowerBoundaryOperandForDisplay = lowerBoundaryOperandForDisplay;
		mLowerBoundaryOperandRelativeToBeforeNow = lowerBoundaryOperandRelativeToBeforeNow;
		mUpperBoundaryOperand = upperBoundaryOperand;
		mUpperBoundaryOperandForDisplay = upperBoundaryOperandForDisplay;
		mUpperBoundaryOperandRelativeToBeforeNow = upperBoundaryOperandRelativeToBeforeNow;
		mFilteringUnitType = filteringUnitType;
		mDateFormatPattern = dateFormatPattern;
		mFilterByBirthdayAge = filterByBirthdayAge;
		mFilterIgnoringYears = filterIgnoringYears;
		mMonthDayFormat = monthDayFormat;
		mConditionSeqNo = conditionSeqNo;
	}
	
	/**
	 * Copies field by field. Strings, enums and the leaf-through column are shared by reference,
	 * not duplicated.
	 */
	protected SubscribersFilterConditionDateFieldProfileValue(SubscribersFilterConditionDateFieldProfileValue toCopy)
	{
		this(
				toCopy.mComparisonOperator,
				toCopy.mComparisonOperand,
				toCopy.mComparisonOperandForDisplay,
				toCopy.mComparisonOperandRelativeToBeforeNow,
				toCopy.mLowerBoundaryOperand,
				toCopy.mLowerBoundaryOperandForDisplay,
				toCopy.mLowerBoundaryOperandRelativeToBeforeNow,
				toCopy.mUpperBoundaryOperand,
				toCopy.mUpperBoundaryOperandForDisplay,
				toCopy.mUpperBoundaryOperandRelativeToBeforeNow,
				toCopy.mDateFormatPattern,
				toCopy.mFilteringUnitType,
				toCopy.mFilterByBirthdayAge,
				toCopy.mFilterIgnoringYears,
				toCopy.mMonthDayFormat,			
				toCopy.mConditionSeqNo,
				toCopy.mUserColumnIndex,
				toCopy.mLeafThroughListSystemColumn);
	}

	/**
	 * Uses the copy constructor rather than Object.clone, so there is no
	 * CloneNotSupportedException path and the result has this class's type.
	 */
	@Override
	public SubscribersFilterConditionDateFieldProfileValue clone()
	{
		return new SubscribersFilterConditionDateFieldProfileValue(this);
	}

	/**
	 * For EQUAL and NOT_EQUAL, a null or empty comparison operand stands for a null or non-null
	 * test (see getReadOnlyInfo), and then this returns false. Every other operator returns true.
	 */
	@Override
	public boolean isParameterSupported()
	{
		if (mComparisonOperator == ComparisonOperator.EQUAL
				|| mComparisonOperator == ComparisonOperator.NOT_EQUAL)
		{
			return mComparisonOperand != null && !mComparisonOperand.isEmpty();
		}
		return true;
	}
	
	/**
	 * False only for a plain date comparison with PICKED_VERBATIM operands. Relative units,
	 * anniversaries and ages all build their formulas from the current time in a zone.
	 */
	@Override
	public boolean isTimeZoneRelevant()
	{
		return
			mFilterByBirthdayAge
			|| mFilterIgnoringYears
			|| mFilteringUnitType != HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM;
	}

	/**
	 * Adds this condition under rootNodeId in one of three shapes: an anniversary comparison on
	 * yyyy.MM.dd text, one or two age comparisons, or one or two millisecond comparisons. Ranges
	 * become two sibling LESS_OR_EQUAL nodes, each with the field formula on one side, written as
	 * lower <= field and field <= upper.
	 */
	@Override
	public void addConditionNodesToTree(
			HostedRecipientConditionTree tree,
			String rootNodeId,
			ZUserColumnsInfo userColumnInfo,
			String timeZoneId,
			boolean weekStartsOnSunday,
			Connection conn,
			Collection<SubscribersFilterCondition.CleanupAfterProcessingCallback> cleanupAfterProcessingCallbacks,
			long seqNo
			)
	throws TreeViewTree.NodeNotFoundException, TreeViewNode.AddChildNotSupportedException,
			TreeViewNode.ChildInvalidInParentException
	{
		// The column definition supplies the field name and input type that the formulas embed.
		final UserColumnDefinition fieldDef = userColumnInfo.mUserColumns.getFromAll(mUserColumnIndex);
		String nodeIdToAttachPositiveCondition = rootNodeId;
		// Anniversary and age filters place their comparison under a new group that also holds a
		// not-null test on the field. Plain date filters attach directly under rootNodeId.
		if (mFilterIgnoringYears || mFilterByBirthdayAge)
		{
			/*
			 * Group the positive condition with a node that excludes null field values.
			 */
			final String groupNodeId = tree.createNode(rootNodeId, new HostedRecipientConditionGroup());
			final HostedRecipientConditionNode notEqualNode = new HostedRecipientConditionNode(userColumnInfo.mUserColumns);
			notEqualNode.setmOperator(HostedRecipientConditionNode.OperatorType.NOT_EQUAL);
			final HostedRecipientConditionFieldOperand leftOperand = new HostedRecipientConditionFieldOperand();
			leftOperand.setmColIndex(mUserColumnIndex);
			notEqualNode.setmLeftHandOperand(leftOperand);
			// If right hand operand is null it means we exclude null values only.
			notEqualNode.setmRightHandOperand(null);
			tree.createNode(groupNodeId, notEqualNode);
			// All non-null values are true.  We apply positive filter on this condition node.
			nodeIdToAttachPositiveCondition = groupNodeId;
		}
		// Anniversary branch. The left side is the text date of the field's next anniversary,
		// counted from the start of the range. The right side is the end of the range as text.
		// Both use yyyy.MM.dd, so string order matches date order.
		if (mFilterIgnoringYears)
		{
			HostedRecipientConditionFormulaOperand leftOperandAnniversary = getFormulaBirthdayRangeFilterOnField(
					fieldDef,
					timeZoneId,
					weekStartsOnSunday);
			// Verbatim operands already arrive from convertStringOperandToCondition as
			// year-prefixed text, so they become string operands. Relative operands are
			// millisecond formulas, so they are wrapped in ToDateText into the same text form,
			// e.g. ToDateText(X,"yyyy.MM.dd", "GMT") when timeZoneId is null.
			final Function<String, HostedRecipientConditionOperandBase> operandConverter = (operand) ->
			{
				if (mFilteringUnitType == HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM)
				{
					final HostedRecipientConditionStringValueOperand newOperand = new HostedRecipientConditionStringValueOperand();
					newOperand.setmStringInput(operand);
					return newOperand;
				}
				else
				{
					final String convertedOperand = "ToDateText(" + operand + ",\"yyyy.MM.dd\","
							+ " \"" + (timeZoneId == null ? "GMT" : timeZoneId) + "\")";
					final HostedRecipientConditionFormulaOperand newOperand = new HostedRecipientConditionFormulaOperand();
					newOperand.setmFormulaText(convertedOperand);
					return newOperand;
				}
			};
			HostedRecipientConditionOperandBase rightOperandAnniversary;
			// EQUAL reads one operand for both ends. getFormulaBirthdayRangeFilterOnField takes it
			// as the start, and this call takes it as the end of the same day, week or month.
			if (mComparisonOperator == ComparisonOperator.EQUAL)
			{
				rightOperandAnniversary = convertStringOperandToCondition(
						mComparisonOperand,
						true /* upper boundary */,
						mComparisonOperandRelativeToBeforeNow,
						operandConverter,
						timeZoneId,
						weekStartsOnSunday,
						false /* add year */);
			}
			else
			{
				/*
				 * When the upper boundary precedes the lower boundary the range wraps
				 * into next year, so the upper boundary gets next year.
				 */
				rightOperandAnniversary = convertStringOperandToCondition(
						mUpperBoundaryOperand,
						true /* upper boundary */,
						mUpperBoundaryOperandRelativeToBeforeNow,
						operandConverter,
						timeZoneId,
						weekStartsOnSunday,
						mLowerBoundaryOperand != null
						&& mUpperBoundaryOperand != null
						&& mUpperBoundaryOperand.compareTo(mLowerBoundaryOperand) < 0 /* add year */);
			}
			final HostedRecipientConditionNode anniversaryCompare = new HostedRecipientConditionNode(userColumnInfo.mUserColumns);
			tree.createNode(nodeIdToAttachPositiveCondition, anniversaryCompare);
			anniversaryCompare.setmLeftHandOperand(leftOperandAnniversary);
			// For DAYS with EQUAL, both sides name the same calendar day, so text equality is
			// tested. In every other case the anniversary text must sort at or before the range
			// end.
			anniversaryCompare.setmOperator(
					mFilteringUnitType == HostedRecipientDayOrTimeFilteringUnitType.DAYS
					&& mComparisonOperator == ComparisonOperator.EQUAL
					? HostedRecipientConditionNode.OperatorType.EQUAL : HostedRecipientConditionNode.OperatorType.LESS_OR_EQUAL);
			anniversaryCompare.setmRightHandOperand(rightOperandAnniversary);
		}
		else if (mFilterByBirthdayAge)
		{
			// Age branch. getFormulaForField yields the age, and the user's value sits on
			// whichever side makes the node read as the operator says. Long.parseLong throws
			// NumberFormatException for a null or non-numeric operand.
			if (mComparisonOperator == ComparisonOperator.EQUAL || mComparisonOperator == ComparisonOperator.NOT_EQUAL)
			{
				HostedRecipientConditionNode ageCompare = new HostedRecipientConditionNode(userColumnInfo.mUserColumns);
				tree.createNode(nodeIdToAttachPositiveCondition, ageCompare); // left operand is the provided value, right operand is age
				final HostedRecipientConditionNumberValueOperand leftOperand = new HostedRecipientConditionNumberValueOperand();
				leftOperand.setmLong(Long.parseLong(mComparisonOperand));
				ageCompare.setmLeftHandOperand(leftOperand);
				ageCompare.setmOperator((mComparisonOperator == ComparisonOperator.EQUAL ?
						HostedRecipientConditionNode.OperatorType.EQUAL: HostedRecipientConditionNode.OperatorType.NOT_EQUAL));
				ageCompare.setmRightHandOperand(getFormulaForField(fieldDef, timeZoneId));
			}
			else if (mComparisonOperator == ComparisonOperator.GREATER_OR_EQUAL)
			{
				HostedRecipientConditionNode greatgerConditionNode = new HostedRecipientConditionNode(userColumnInfo.mUserColumns);
				tree.createNode(nodeIdToAttachPositiveCondition, greatgerConditionNode); // left operand is age, right operand is the provided value
				final HostedRecipientConditionNumberValueOperand rightOperand = new HostedRecipientConditionNumberValueOperand();
				rightOperand.setmLong(Long.parseLong(mLowerBoundaryOperand));
				greatgerConditionNode.setmLeftHandOperand(getFormulaForField(fieldDef, timeZoneId));
				greatgerConditionNode.setmOperator(HostedRecipientConditionNode.OperatorType.GREATER_OR_EQUAL);
				greatgerConditionNode.setmRightHandOperand(rightOperand);
			}
			else if (mComparisonOperator == ComparisonOperator.LESS_OR_EQUAL)
			{
				HostedRecipientConditionNode lessConditionNode = new HostedRecipientConditionNode(userColumnInfo.mUserColumns);
				tree.createNode(nodeIdToAttachPositiveCondition, lessConditionNode); // left operand is age, right operand is the provided value
				lessConditionNode.setmLeftHandOperand(getFormulaForField(fieldDef, timeZoneId));
				lessConditionNode.setmOperator(HostedRecipientConditionNode.OperatorType.LESS_OR_EQUAL);
				final HostedRecipientConditionNumberValueOperand rightOperand = new HostedRecipientConditionNumberValueOperand();
				rightOperand.setmLong(Long.parseLong(mUpperBoundaryOperand));
				lessConditionNode.setmRightHandOperand(rightOperand);
			}
			else
			// split the condition into two age compare nodes
			{
				// BETWEEN, and any operator not matched above, becomes two sibling nodes: lower <=
				// age and age <= upper. For example, 18 and 30 give 18 <= Age(...) and Age(...) <=
				// 30.
				HostedRecipientConditionNode beginDateCompare = new HostedRecipientConditionNode(userColumnInfo.mUserColumns);
				HostedRecipientConditionNode endDateCompare = new HostedRecipientConditionNode(userColumnInfo.mUserColumns);
				final HostedRecipientConditionNumberValueOperand beginAge = new HostedRecipientConditionNumberValueOperand();
				beginAge.setmLong(Long.parseLong(mLowerBoundaryOperand));
				beginDateCompare.setmOperator(HostedRecipientConditionNode.OperatorType.LESS_OR_EQUAL);
				beginDateCompare.setmLeftHandOperand(beginAge);
				beginDateCompare.setmRightHandOperand(getFormulaForField(fieldDef, timeZoneId)); // left operand is the provided value, right operand is age
				HostedRecipientConditionNumberValueOperand endAge = new HostedRecipientConditionNumberValueOperand();
				endAge.setmLong(Long.parseLong(mUpperBoundaryOperand));
				endDateCompare.setmOperator(HostedRecipientConditionNode.OperatorType.LESS_OR_EQUAL);
				endDateCompare.setmLeftHandOperand(getFormulaForField(fieldDef, timeZoneId));
				endDateCompare.setmRightHandOperand(endAge);
				tree.createNode(nodeIdToAttachPositiveCondition, beginDateCompare);
				tree.createNode(nodeIdToAttachPositiveCondition, endDateCompare);
			}
		}
		else
		{
			final Function<String, HostedRecipientConditionOperandBase> operandConverter = (operand) ->
			{
				// Always translate string type operands to formula text since date type
				// field value will be converted to a millisecond value in formula to perform
				// the comparison.
				HostedRecipientConditionFormulaOperand newOperand = new HostedRecipientConditionFormulaOperand();
				newOperand.setmFormulaText(operand);
				return newOperand;
			};
			// No operands at all, with EQUAL or NOT_EQUAL, means a test for a null or non-null
			// field value.
			if (mComparisonOperand == null
					&& mLowerBoundaryOperand == null
					&& mUpperBoundaryOperand == null
					&& (mComparisonOperator == ComparisonOperator.EQUAL
					|| mComparisonOperator == ComparisonOperator.NOT_EQUAL))
			{
				HostedRecipientConditionNode compare = new HostedRecipientConditionNode(userColumnInfo.mUserColumns);
						tree.createNode(nodeIdToAttachPositiveCondition, compare);
				compare.setmOperator(
						mComparisonOperator == ComparisonOperator.EQUAL
						? HostedRecipientConditionNode.OperatorType.EQUAL : HostedRecipientConditionNode.OperatorType.NOT_EQUAL);
				final HostedRecipientConditionFieldOperand leftOperand = new HostedRecipientConditionFieldOperand();
				leftOperand.setmColIndex(mUserColumnIndex);
				/*
				 * A null right operand means comparing with null.
				 */
				compare.setmRightHandOperand(null);
				compare.setmLeftHandOperand(leftOperand);
			}
			else if (mComparisonOperator == ComparisonOperator.GREATER_OR_EQUAL)
			{
				// At-or-after is written as start-of-lower-bound <= field. The cast holds because
				// this operandConverter only ever returns formula operands.
				HostedRecipientConditionNode compare = new HostedRecipientConditionNode(userColumnInfo.mUserColumns);
				tree.createNode(nodeIdToAttachPositiveCondition, compare);
				final HostedRecipientConditionFormulaOperand leftOperand = 
					    (HostedRecipientConditionFormulaOperand)convertStringOperandToCondition(
					    	mLowerBoundaryOperand,
							false /* lower boundary */,
							mLowerBoundaryOperandRelativeToBeforeNow,
							operandConverter,
							timeZoneId,
							weekStartsOnSunday,
							false /* add year */);
				compare.setmLeftHandOperand(leftOperand);
				compare.setmOperator(HostedRecipientConditionNode.OperatorType.LESS_OR_EQUAL);
				compare.setmRightHandOperand(getFormulaForField(fieldDef, timeZoneId));
			}
			else if (mComparisonOperator == ComparisonOperator.LESS_OR_EQUAL)
			{
				// At-or-before is written as field <= the last millisecond of the upper bound's
				// day, week or month.
				HostedRecipientConditionNode compare = new HostedRecipientConditionNode(userColumnInfo.mUserColumns);
				tree.createNode(nodeIdToAttachPositiveCondition, compare);
				final HostedRecipientConditionFormulaOperand rightOperand = (HostedRecipientConditionFormulaOperand) 
				    		convertStringOperandToCondition(
				    				mUpperBoundaryOperand,
				    				true /* upper boundary */,
				    				mUpperBoundaryOperandRelativeToBeforeNow,
									operandConverter,
				    				timeZoneId,
				    				weekStartsOnSunday,
				    				false /* add year */);
				compare.setmLeftHandOperand(getFormulaForField(fieldDef, timeZoneId));
				compare.setmOperator(HostedRecipientConditionNode.OperatorType.LESS_OR_EQUAL);
				compare.setmRightHandOperand(rightOperand);
			}
			else
			{
				HostedRecipientConditionNode beginDateCompare = new HostedRecipientConditionNode(userColumnInfo.mUserColumns);
				HostedRecipientConditionNode endDateCompare = new HostedRecipientConditionNode(userColumnInfo.mUserColumns);
				HostedRecipientConditionFormulaOperand leftOperand;
				HostedRecipientConditionFormulaOperand rightOperand;
				// EQUAL becomes a range over one unit. With DAYS and operand "3" not before now,
				// the start is midnight plus 3 days and the end is midnight plus 4 days minus 1
				// ms, so any time on that day matches.
				if (mComparisonOperator == ComparisonOperator.EQUAL)
				{
					leftOperand = (HostedRecipientConditionFormulaOperand) 
							convertStringOperandToCondition(
									mComparisonOperand,
									false /* lower boundary */,
									mComparisonOperandRelativeToBeforeNow,
									operandConverter,
									timeZoneId,
									weekStartsOnSunday,
									false /* add year */);
					rightOperand = (HostedRecipientConditionFormulaOperand) 
								convertStringOperandToCondition(
										mComparisonOperand,
										true /* upper boundary */,
										mComparisonOperandRelativeToBeforeNow,
										operandConverter,
										timeZoneId,
										weekStartsOnSunday,
										false /* add year */);
				}
				else
				{
					leftOperand = (HostedRecipientConditionFormulaOperand) 
							convertStringOperandToCondition(
									mLowerBoundaryOperand,
									false /* lower boundary */,
									mLowerBoundaryOperandRelativeToBeforeNow,
									operandConverter,
									timeZoneId,
									weekStartsOnSunday,
									false /* add year */);
					rightOperand = (HostedRecipientConditionFormulaOperand) 
								convertStringOperandToCondition(
										mUpperBoundaryOperand,
										true /* upper boundary */,
										mUpperBoundaryOperandRelativeToBeforeNow,
										operandConverter,
										timeZoneId,
										weekStartsOnSunday,
										false /* add year */);
				}
				// Both nodes are filled before they are added; the order of the two createNode
				// calls puts the begin comparison first.
				beginDateCompare.setmLeftHandOperand(leftOperand);
				beginDateCompare.setmOperator(HostedRecipientConditionNode.OperatorType.LESS_OR_EQUAL);
				beginDateCompare.setmRightHandOperand(getFormulaForField(fieldDef, timeZoneId));
				endDateCompare.setmLeftHandOperand(getFormulaForField(fieldDef, timeZoneId));
				endDateCompare.setmOperator(HostedRecipientConditionNode.OperatorType.LESS_OR_EQUAL);
				endDateCompare.setmRightHandOperand(rightOperand);
				tree.createNode(nodeIdToAttachPositiveCondition, beginDateCompare);
				tree.createNode(nodeIdToAttachPositiveCondition, endDateCompare);
			}
		}
	}
	
	/**
	 * Builds the formula text for one boundary and hands it to conditionCreator, which decides the
	 * operand type. A lower boundary resolves to the first millisecond of the target day, week or
	 * month, and an upper boundary to its last. Fixed operands are parsed by ToMillis. Only the
	 * PICKED_VERBATIM anniversary case reads addYear.
	 */
	private HostedRecipientConditionOperandBase convertStringOperandToCondition(
			final String operand,
			final boolean isUpperBoundary,
			final boolean isBeforeNow,
			final Function<String, HostedRecipientConditionOperandBase> conditionCreator,
			final String timeZoneId,
			final boolean weekStartsOnSunday,
			boolean addYear)
	{
		final String zoneIdString = timeZoneId == null ? "GMT" : timeZoneId;
		String rightOperandString = null;
		// Before-now operands are negated inside the formula: "3" becomes "-1*(3)", so CalendarAdd
		// moves backwards.
		String timeAmountString = isBeforeNow ? "-1*(" + operand + ")" : operand;
		switch (mFilteringUnitType)
		{
			case DAYS:
				// Example with zone null and operand "2" not before now:
				// CalendarAdd(LastMidnightMillis("GMT"), "GMT", 1 + 2, "days") - 1, which is the
				// last millisecond of the day two days from today.
				if (isUpperBoundary)
				{
					/* 
					 * End of the target day: start of the following day minus 1ms.
					 */
					rightOperandString = "CalendarAdd(LastMidnightMillis(\"" + zoneIdString + "\"),"
							+ " \"" + zoneIdString + "\", 1 + " + timeAmountString + ", \"days\") - 1";
				}
				else
				{
					// A lower boundary is the midnight that starts the target day, with neither
					// the +1 nor the -1 ms.
					rightOperandString = "CalendarAdd(LastMidnightMillis(\"" + zoneIdString + "\"),"
							+ " \"" + zoneIdString + "\", " + timeAmountString + ", \"days\")";
				}
				break;
			case WEEKS:
				// The week start follows the caller's convention, Sunday or Monday, and is passed
				// to ThisWeekStartMillis as a name.
				final String firstDayOfWeekString = weekStartsOnSunday ? "Sunday" : "Monday";
				if (isUpperBoundary)
				{
					/* 
					 * End of the target week: start of the following week minus 1ms.
					 */
					rightOperandString = "CalendarAdd("
							+ "ThisWeekStartMillis(\"" + firstDayOfWeekString + "\",\"" + zoneIdString + "\"),"
							+ " \"" + zoneIdString + "\", 1 + " + timeAmountString + ", \"weeks\") - 1";
				}
				else
				{
					rightOperandString = "CalendarAdd("
							+ "ThisWeekStartMillis(\"" + firstDayOfWeekString + "\",\"" + zoneIdString + "\"),"
							+ " \"" + zoneIdString + "\", " + timeAmountString + ", \"weeks\")";
				}
				break;
			case MONTHS:
				if (isUpperBoundary)
				{
					/* 
					 * Months differ in length, so the end of the target month is taken as the
					 * start of the following month minus 1ms.
					 */
					rightOperandString = "CalendarAdd("
							+ "ThisMonthStartMillis(\"" + zoneIdString + "\"),"
							+ " \"" + zoneIdString + "\", 1 + " + timeAmountString + ", \"months\") - 1";
				}
				else
				{
					rightOperandString = "CalendarAdd("
							+ "ThisMonthStartMillis(\"" + zoneIdString + "\"),"
							+ " \"" + zoneIdString + "\", " + timeAmountString + ", \"months\")";
				}
				break;
			case PICKED_VERBATIM:
				// Anniversary operand: the current year in the zone (or the next year when addYear
				// is set), a dot and the month-day text. The result is plain text comparable with
				// yyyy.MM.dd, not a formula.
				if (mFilterIgnoringYears)
				{
					// TimeZone.getTimeZone returns GMT for an unrecognised ID, so an unknown zone
					// gives no error here.
					final TimeZone zone = TimeZone.getTimeZone(zoneIdString);
					int currentYear = new GregorianCalendar(zone).get(Calendar.YEAR);
					if (addYear)
					{
						currentYear++;
					}
					rightOperandString = String.valueOf(currentYear) + "." + operand;
				}
				else
				{
					// Let ToMillis() parse the operand for us.
					final String zoneIdAbbrev = TimeZone.getTimeZone(zoneIdString).getDisplayName(Locale.US);
					if (isUpperBoundary)
					{
						/*
						 * Advance the operand by a day then roll back 1ms.
						 */
						rightOperandString = "CalendarAdd(ToMillis(\"" + operand + " " + zoneIdAbbrev + "\", \"" + mDateFormatPattern + " z\", \"US\"),"
								+ " \"" + zoneIdString + "\", 1, \"days\") - 1";
					}
					else
					{
						rightOperandString = "ToMillis(\"" + operand + " " + zoneIdAbbrev + "\", \"" + mDateFormatPattern + " z\", \"US\")";
					}
				}
				break;
			// Any other unit leaves the text null, and conditionCreator receives null.
			default:
				break;
		}
		return conditionCreator.apply(rightOperandString);
	}
	
	/**
	 * Read when formulas are built and by getDateTimeForFixedComparisonValue, so it has to
	 * describe how the field's text is stored.
	 */
	public void setDateFormatPattern(String dateFormatPattern)
	{
		mDateFormatPattern = dateFormatPattern;
	}
	
	public String getDateFormatPattern()
	{
		return mDateFormatPattern;
	}
	
	/*
	 * Returns a formula operand giving the date text (yyyy.MM.dd, in the condition's time zone)
	 * of the field value's next anniversary relative to the comparison operand, or to the
	 * lower boundary operand for ranges.
	 */
	private HostedRecipientConditionFormulaOperand getFormulaBirthdayRangeFilterOnField(
			final UserColumnDefinition fieldDefinition,
			final String timeZoneId,
			final boolean weekStartsOnSunday)
	{
		// The zone name and ID are computed once and shared by the lambda and the verbatim branch.
		final String zoneIdString = timeZoneId == null ? "GMT" : timeZoneId;
		final TimeZone zone = TimeZone.getTimeZone(zoneIdString);
		final String zoneAbbreviation = zone.getDisplayName(Locale.US);
		// Wraps a reference-point formula into the anniversary formula. It is also passed to
		// convertStringOperandToCondition as the conditionCreator for relative operands.
		final Function<String, HostedRecipientConditionOperandBase> conditionMaker = (birthday) ->
		{
			/*
			 * Optional fields fall back to the epoch date when empty.
			 */
			final String epochDate = new SimpleDateFormat(mDateFormatPattern).format(new Date(0));
			// The result has the shape ToDateText(NextAnniversary(reference, ToMillis(field + " "
			// + zone name, pattern + " z")), "yyyy.MM.dd", zoneId). OPTIONAL fields use the
			// bracketed form with the epoch date text, formatted in the JVM default zone; other
			// input types reference the field directly.
			final String anniversaryFormula = "ToDateText(NextAnniversary(" + birthday + ","
					+ "ToMillis(" + (
						(fieldDefinition.getmInputType() == UserColumnInputType.OPTIONAL)
						? ("[&" + fieldDefinition.getmName() + "; \"" + epochDate + "\"]")
						: ("&" + fieldDefinition.getmName() + ";")
						) + " + \" " + zoneAbbreviation + "\""
					+ ",\"" + mDateFormatPattern + " z\")), \"yyyy.MM.dd\", \"" + zoneIdString + "\")";
			HostedRecipientConditionFormulaOperand result = new HostedRecipientConditionFormulaOperand();
			result.setmFormulaText(anniversaryFormula);
			return result;
		};
		final String operandAsString;
		final boolean operandBeforeNow;
		// EQUAL starts from the comparison operand; every other operator starts from the lower
		// boundary.
		if (mComparisonOperator == ComparisonOperator.EQUAL)
		{
			operandAsString = mComparisonOperand;
			operandBeforeNow = mComparisonOperandRelativeToBeforeNow;
		}
		else
		{
			operandAsString = mLowerBoundaryOperand;
			operandBeforeNow = mLowerBoundaryOperandRelativeToBeforeNow;
		}
		// Example: operand "03.15" gives month index 2 and day 15. These are set on a calendar in
		// the zone, formatted as yyyy.MM.dd plus the zone name, and parsed back by ToMillis. The
		// calendar is lenient, so a day past the month's end rolls over, e.g. "04.31" becomes the
		// first of May.
		if (mFilteringUnitType == HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM)
		{
			/*
			 * The operand holds month and day; place them in the current year.
			 */
			final GregorianCalendar todayMidnight = new GregorianCalendar(zone);
			CalendarUtil.roundOffToDays(todayMidnight);
			final int month = Integer.parseInt(operandAsString.substring(0, 2)) - 1;  // month is zero based
			final int day = Integer.parseInt(operandAsString.substring(3));
			todayMidnight.set(Calendar.MONTH, month);
			todayMidnight.set(Calendar.DAY_OF_MONTH, day);
			final SimpleDateFormat anniversaryFormat = new SimpleDateFormat("yyyy.MM.dd");
			anniversaryFormat.setTimeZone(zone);
			final String anniversaryDate = anniversaryFormat.format(todayMidnight.getTime())
					+ " " + zoneAbbreviation;
			return (HostedRecipientConditionFormulaOperand) conditionMaker.apply(
					"ToMillis(\"" + anniversaryDate + "\", \"yyyy.MM.dd z\")");
		}
		else
		{
			// For relative operands, the reference point is the first millisecond of the target
			// unit, built as a lower boundary.
			return (HostedRecipientConditionFormulaOperand) convertStringOperandToCondition(
					operandAsString,
					false /* not upper boundary */,
					operandBeforeNow,
					conditionMaker,
					timeZoneId,
					weekStartsOnSunday,
					false /* add year */);
		}
	}
	
	/**
	 * Returns the formula for the field side of a comparison. That is an anniversary date text
	 * when mFilterIgnoringYears is set, an age when mFilterByBirthdayAge is set, and otherwise the
	 * field's value in milliseconds. REQUIRED fields are referenced directly; OPTIONAL ones use
	 * the bracketed form with the epoch date text.
	 */
	private HostedRecipientConditionFormulaOperand getFormulaForField(UserColumnDefinition fieldDef, String timeZoneId)
	{
		final HostedRecipientConditionFormulaOperand rightOperand = new HostedRecipientConditionFormulaOperand();
		final String zoneIdString = timeZoneId == null ? "GMT" : timeZoneId;
		final String zoneAbbrev = TimeZone.getTimeZone(zoneIdString).getDisplayName(Locale.US);
		String rightOperandString;
		if (mFilterIgnoringYears)
		{
			final String epochDate = new SimpleDateFormat(mDateFormatPattern).format(new Date(0));
			rightOperandString = "ToDateText(NextAnniversary(CurrentMillis,"
							+ "ToMillis(" + (
								(fieldDef.getmInputType() == UserColumnInputType.OPTIONAL)
								? ("[&" + fieldDef.getmName() + "; \"" + epochDate + "\"]")
								: ("&" + fieldDef.getmName() + ";")
								) + " + \" " + zoneAbbrev + "\""
							+ ",\"" + mDateFormatPattern + " z\")), \"yyyy.MM.dd\", \"" + zoneIdString + "\")";
		}
		else if (mFilterByBirthdayAge)
		{
			// The two age forms differ in how they handle the zone. The REQUIRED form appends " z"
			// to the ToDateText and Age patterns. The other form uses the bare pattern and puts
			// the zone ID after the epoch fallback text.
			if (fieldDef.getmInputType() == UserColumnInputType.REQUIRED)
			{
				rightOperandString = "Age(&" + fieldDef.getmName() + ";,ToDateText(CurrentMillis, \""
						+ mDateFormatPattern + " z" + "\", \"" + zoneIdString + "\"), "
						+ "\"" + mDateFormatPattern + " z\")";
			}
			else
			{
				final String epochDate = new SimpleDateFormat(mDateFormatPattern).format(new Date(0));
				rightOperandString = "Age(" + (
						(fieldDef.getmInputType() == UserColumnInputType.OPTIONAL)
						? ("[&" + fieldDef.getmName() + "; \"" + epochDate + " " + zoneIdString + "\"]")
						: ("&" + fieldDef.getmName() + ";")
					) + ",ToDateText(CurrentMillis, \""
					+ mDateFormatPattern + "\", \"" + zoneIdString + "\"), \"" + mDateFormatPattern + "\")";
			}
		}
		else
		{
			if (fieldDef.getmInputType() == UserColumnInputType.REQUIRED)
			{
				// The field text gets the zone's US display name appended and is parsed with
				// pattern + " z", giving the field's instant in milliseconds for comparison with
				// the boundary formulas.
				rightOperandString = "ToMillis(&" + fieldDef.getmName() + "; + \" " + zoneAbbrev
						+ "\", \"" + mDateFormatPattern + " z\", \"US\")";
			}
			else
			{
				final String epochDate = new SimpleDateFormat(mDateFormatPattern).format(new Date(0));
				rightOperandString = "ToMillis(" + (
						(fieldDef.getmInputType() == UserColumnInputType.OPTIONAL)
						? ("[&" + fieldDef.getmName() + "; \"" + epochDate + "\"]")
						: ("&" + fieldDef.getmName() + ";")
					) + " + \" " + zoneAbbrev + "\""
						+ ", \"" + mDateFormatPattern + " z\")";
			}
		}
		rightOperand.setmFormulaText(rightOperandString);
		return rightOperand;
	}
	
	/**
	 * 
	 * @param value an integer string
	 * @param isLowerBoundaryValue true if the value is the lower boundary, false if it is the upper boundary
	 * @param timeZoneId the time zone ID, or null for GMT
	 * @return today's midnight moved by the given number of days before or after, or null if the value is null
	 */
	public ZonedDateTime getDateTimeForBeginOfDayInThePast(
			final String value,
			final boolean isLowerBoundaryValue,
			final String timeZoneId)
	{
		if (value == null)
			return null;

		// ZoneId.of throws DateTimeException for an unknown ID. This differs from the
		// TimeZone.getTimeZone calls elsewhere in the class, which fall back to GMT.
		final ZonedDateTime now = ZonedDateTime.now(ZoneId.of(timeZoneId == null ? "GMT" : timeZoneId));
		final ZonedDateTime todayTakeToMidnight = now.truncatedTo(ChronoUnit.DAYS);
		final ZonedDateTime startTime;
		// The before-now flag of the requested boundary sets the direction: value "7" with the
		// flag set gives today's midnight minus 7 days. The count is read as days whatever
		// mFilteringUnitType is, and Integer.parseInt throws for non-integer text.
		if (isLowerBoundaryValue && mLowerBoundaryOperandRelativeToBeforeNow
				|| !isLowerBoundaryValue && mUpperBoundaryOperandRelativeToBeforeNow)
		{
			startTime = todayTakeToMidnight.minusDays(Integer.parseInt(value));
		}
		else
		{
			startTime = todayTakeToMidnight.plusDays(Integer.parseInt(value));
		}
		return startTime;
	}
	
	/**
	 * Parses fixed date text with mDateFormatPattern in the given zone through
	 * DateUtil.parseNonLenient, and returns that instant in the same zone. Throws ParseException
	 * when the text does not match the pattern.
	 */
	public ZonedDateTime getDateTimeForFixedComparisonValue(String value, String timeZoneId)
	throws ParseException
	{
		final TimeZone zone = TimeZone.getTimeZone(timeZoneId == null ? "GMT" : timeZoneId);
		long referenceDateMills = DateUtil.parseNonLenient(mDateFormatPattern, zone, value).getTime();
		return CalendarUtil.createZonedDateTime(referenceDateMills, zone);
	}

	/**
	 * Picks the message-key prefix from the description type (plain, HTML or short HTML). lhs gets
	 * ": " only when it is non-empty, so "Birthday" gives "Birthday: " followed by the condition
	 * text. lhs must be non-null.
	 */
	@Override
	public String getDescription(
			String lhs,
			ResourceBundle bundle,
			CacheScope cacheScope,
			SubscribersFilterCreateType type,
			SubscribersFilterConditionGroup.DescriptionType displayPlainText,
			HostedObjectBase objectBeingModified,
			boolean bold,
			String reportTimeZone)
	throws InternalServerException
	{
		String msgPrefix = "filteredResultSetList.msg.plain.";
		if (displayPlainText == SubscribersFilterConditionGroup.DescriptionType.HTML)
		{
			msgPrefix = "filteredResultSetList.msg.";
		}
		else if (displayPlainText == SubscribersFilterConditionGroup.DescriptionType.HTML_SHORT)
		{
			msgPrefix = "filteredResultSetList.msg.short.";
		}
		String nl = "";
		if (! lhs.isEmpty())
		{
			nl = ": ";
		}
		return  lhs + nl + getReadOnlyInfo(bundle, msgPrefix, type, reportTimeZone, bold, false);
	}
	
	/**
	 * readyToWrite replaces each present display value with a "?" marker and leaves absent ones
	 * null. Age filters pick a key per operator. Other filters first build before/after phrases
	 * per operand for relative units, then pick a key per operator. Combinations with no key, such
	 * as an anniversary filter with GREATER_OR_EQUAL, end in the thrown Error.
	 */
	@Override
	protected String getReadOnlyInfo(
			ResourceBundle bundle,
			String msgPrefix,
			SubscribersFilterCreateType type,
			String reportTimeZone,
			boolean boldParams,
			boolean readyToWrite)
	{
		String paramPrefix = "", paramSuffix = "", unset = "<span class='textmarker'>?</span>";
		String p1 = mComparisonOperandForDisplay;
		String p2 = mLowerBoundaryOperandForDisplay;
		String p3 = mUpperBoundaryOperandForDisplay;
		if (readyToWrite)
		{
			p1 = mComparisonOperandForDisplay == null ? null : unset;
			p2 = mLowerBoundaryOperandForDisplay == null ? null : unset;
			p3 = mUpperBoundaryOperandForDisplay == null ? null : unset;
		}
		// The age flag is tested before the anniversary flag here, while addConditionNodesToTree
		// tests the anniversary flag first.
		if (mFilterByBirthdayAge)
		{
			if (mComparisonOperator == ComparisonOperator.EQUAL)
				return Util.format(bundle, msgPrefix + "valuesWithThisAge", p1);
			if (mComparisonOperator == ComparisonOperator.NOT_EQUAL)
				return Util.format(bundle, msgPrefix + "valuesNotWithThisAge", p1);
			if (mComparisonOperator == ComparisonOperator.GREATER_OR_EQUAL)
				return Util.format(bundle, msgPrefix + "valuesWithThisAgeOrOlder", p2);
			if (mComparisonOperator == ComparisonOperator.LESS_OR_EQUAL)
				return Util.format(bundle, msgPrefix + "valuesWithThisAgeOrYounger", p3);
			if (mComparisonOperator == ComparisonOperator.BETWEEN)
				return Util.format(bundle, msgPrefix + "valuesWithAgeRange", p2, p3);

		}
		else
		{
			String desc1 = "";
			String desc2 = "";
			String desc3 = "";
			String s1 = "";
			if (mFilteringUnitType != HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM)
			{
				String msgPrefixRelative = "filteredResultSetList.msg.relativeToNow.";
				// The simple recipient editor words relative dates against delivery instead of
				// now.
				if (type == SubscribersFilterCreateType.EDIT_SIMPLE_HOSTED_RECIPIENTS)
				{
					msgPrefixRelative = "filteredResultSetList.msg.relativeToDelivery.";
				}
				
				if (mFilteringUnitType == HostedRecipientDayOrTimeFilteringUnitType.MONTHS)
				{
					desc1 = mComparisonOperandRelativeToBeforeNow
							? bundle.getString(msgPrefixRelative + "monthsBefore")
							: bundle.getString(msgPrefixRelative + "monthsAfter");
					desc2 = mLowerBoundaryOperandRelativeToBeforeNow
							? bundle.getString(msgPrefixRelative + "monthsBefore")
							: bundle.getString(msgPrefixRelative + "monthsAfter");
					desc3 = mUpperBoundaryOperandRelativeToBeforeNow
							? bundle.getString(msgPrefixRelative + "monthsBefore")
							: bundle.getString(msgPrefixRelative + "monthsAfter");
					s1 = mLowerBoundaryOperandRelativeToBeforeNow
							? bundle.getString(msgPrefixRelative + "monthsBeforeShort")
							: bundle.getString(msgPrefixRelative + "monthsAfterShort"); // Used only for range type
				}
				else if (mFilteringUnitType == HostedRecipientDayOrTimeFilteringUnitType.WEEKS)
				{
					desc1 = mComparisonOperandRelativeToBeforeNow
							? bundle.getString(msgPrefixRelative + "weeksBefore")
							: bundle.getString(msgPrefixRelative + "weeksAfter");
					desc2 = mLowerBoundaryOperandRelativeToBeforeNow
							? bundle.getString(msgPrefixRelative + "weeksBefore")
							: bundle.getString(msgPrefixRelative + "weeksAfter");
					desc3 = mUpperBoundaryOperandRelativeToBeforeNow
							? bundle.getString(msgPrefixRelative + "weeksBefore")
							: bundle.getString(msgPrefixRelative + "weeksAfter");
					s1 = mLowerBoundaryOperandRelativeToBeforeNow
							? bundle.getString(msgPrefixRelative + "weeksBeforeShort")
							: bundle.getString(msgPrefixRelative + "weeksAfterShort"); // Used only for range type
				}
				else
				{
					desc1 = mComparisonOperandRelativeToBeforeNow
							? bundle.getString(msgPrefixRelative + "daysBefore")
							: bundle.getString(msgPrefixRelative + "daysAfter");
					desc2 = mLowerBoundaryOperandRelativeToBeforeNow
							? bundle.getString(msgPrefixRelative + "daysBefore")
							: bundle.getString(msgPrefixRelative + "daysAfter");
					desc3 = mUpperBoundaryOperandRelativeToBeforeNow
							? bundle.getString(msgPrefixRelative + "daysBefore")
							: bundle.getString(msgPrefixRelative + "daysAfter");
					s1 = mLowerBoundaryOperandRelativeToBeforeNow
							? bundle.getString(msgPrefixRelative + "daysBeforeShort")
							: bundle.getString(msgPrefixRelative + "daysAfterShort"); // Used only for range type
				}
				// Inside this branch the unit is not PICKED_VERBATIM, so isTimeZoneRelevant() is
				// true and boldParams alone decides the red highlighting. The non-short-circuit &
				// evaluates both sides, which has no side effects here.
				if (boldParams & isTimeZoneRelevant())
				{
					paramPrefix = "<span style='color:red'>";
					paramSuffix = "</span>";
				}
				// Relative descriptions name the report time zone, so desc1 becomes the phrase
				// followed by " [<zone description>]".
				String timeZoneSuffix = " [" + CalendarUtil.getTimeZoneDescription(reportTimeZone) + "]";
				desc1 += timeZoneSuffix;
				
				if (p3 == null
					|| p3.isEmpty())
				{
					/*
					 * Without an upper boundary the lower boundary descriptions carry the
					 * time zone information.
					 */
					desc2 += timeZoneSuffix;
					s1 += timeZoneSuffix;
				}
				
				desc3 += timeZoneSuffix;
			}
			// Null tests come first: EQUAL or NOT_EQUAL with no displayed value describes
			// only-null or only-non-null values.
			if (mComparisonOperator == ComparisonOperator.EQUAL && (p1 == null || p1.isEmpty()))
				return paramPrefix + bundle.getString(msgPrefix + "onlyNullValues") + paramSuffix;
			else if (mComparisonOperator == ComparisonOperator.NOT_EQUAL && (p1 == null || p1.isEmpty()))
				return paramPrefix + bundle.getString(msgPrefix + "onlyNonNullValues") + paramSuffix;
			else if (this.mFilterIgnoringYears)
			{
				if (mComparisonOperator == ComparisonOperator.EQUAL)
					return paramPrefix + Util.format(bundle, msgPrefix + "anniversaryAtThisDayOrMonth", p1, desc1) + paramSuffix;
				if (mComparisonOperator == ComparisonOperator.BETWEEN)
				{
					// The short direction word after the lower value is kept only when the two
					// boundaries point different ways, as in 3 days before to 2 days after.
					if (mLowerBoundaryOperandRelativeToBeforeNow == mUpperBoundaryOperandRelativeToBeforeNow)
					{
						s1 = "";
					}
					return paramPrefix + Util.format(bundle, msgPrefix + "anniversaryBetweenDays", p2, p3, s1, desc3) + paramSuffix;
				}
			}
			else
			{
				if (mComparisonOperator == ComparisonOperator.EQUAL)
					return paramPrefix + Util.format(bundle, msgPrefix + "valuesAtThisDayOrMonth", p1, desc1) + paramSuffix;
				if (mComparisonOperator == ComparisonOperator.GREATER_OR_EQUAL)
					return paramPrefix + Util.format(bundle, msgPrefix + "valuesAtOrAfterThisDayOrMonth", p2, desc2) + paramSuffix;
				if (mComparisonOperator == ComparisonOperator.LESS_OR_EQUAL)
					return paramPrefix + Util.format(bundle, msgPrefix + "valuesAtOrBeforeThisDayOrMonth", p3, desc3) + paramSuffix;
				if (mComparisonOperator == ComparisonOperator.BETWEEN)
				{
					if (mLowerBoundaryOperandRelativeToBeforeNow == mUpperBoundaryOperandRelativeToBeforeNow)
					{
						s1 = "";
					}
					return paramPrefix + Util.format(bundle, msgPrefix + "valuesBetweenDays", p2, p3, s1, desc3) + paramSuffix;
				}
			}
		}
		// Reached when no key fits the stored combination. Error is not an Exception, so catch
		// (Exception) handlers do not stop it.
		throw new Error("Unable to describe condition");
	}

	@Override
	public boolean isComparisonOperandRelativeToBeforeNow()
	{
		return mComparisonOperandRelativeToBeforeNow;
	}

	/**
	 * Changes only how the stored operand is read; the sign is applied when the tree or the
	 * description is built.
	 */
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
	public void setLowerBoundaryOperandRelativeToBeforeNow(boolean relativeToBeforeNow)
	{
		mLowerBoundaryOperandRelativeToBeforeNow = relativeToBeforeNow;
	}

	@Override
	public boolean isUpperBoundaryOperandRelativeToBeforeNow()
	{
		return mUpperBoundaryOperandRelativeToBeforeNow;
	}

	@Override
	public void setUpperBoundaryOperandRelativeToBeforeNow(boolean relativeToBeforeNow)
	{
		mUpperBoundaryOperandRelativeToBeforeNow = relativeToBeforeNow;
	}

	@Override
	public HostedRecipientDayOrTimeFilteringUnitType getFilteringUnitType()
	{
		return mFilteringUnitType;
	}

	/**
	 * A null unit makes the switch in convertStringOperandToCondition throw NullPointerException
	 * when the tree is built.
	 */
	@Override
	public void setFilteringUnitType(HostedRecipientDayOrTimeFilteringUnitType filteringUnitType)
	{
		mFilteringUnitType = filteringUnitType;
	}

	public boolean isFilterByBirthdayAge()
	{
		return mFilterByBirthdayAge;
	}

	public void setFilterByBirthdayAge(boolean filterByBirthdayAge)
	{
		mFilterByBirthdayAge = filterByBirthdayAge;
	}

	public boolean isFilterIgnoringYears()
	{
		return mFilterIgnoringYears;
	}

	/**
	 * Also changes isTimeZoneRelevant and the branch addConditionNodesToTree takes. When both this
	 * flag and the age flag are set, the tree uses the anniversary branch.
	 */
	public void setFilterIgnoringYears(boolean filterIgnoringYears)
	{
		mFilterIgnoringYears = filterIgnoringYears;
	}
}
