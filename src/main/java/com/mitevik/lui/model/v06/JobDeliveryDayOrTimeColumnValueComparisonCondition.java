/*
 * Builds the SQL filter clause and the read-only display text for a condition on a job's delivery
 * time, compared as epoch milliseconds. getSQLClause first separates an unknown future delivery (a
 * value of at most 0) from a specific delivery (above 0 plus a range), and getSQLClauseInner then
 * dispatches on the comparison operator to getSQL. getSQL turns the inherited operands into
 * epoch-millisecond bounds, by relative days, weeks or months or by parsing the entered text with
 * the day and time formats. getReadOnlyInfo reads the same operator, unit type, before-now flags
 * and display operands to pick a resource key and its arguments. The formats and day-only flags
 * must be set before SQL is built for operands picked verbatim, since
 * getCalendarForFixedComparisonValue assembles its parse pattern from them.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.text.ParseException;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;

/**
 * Adds these to the inherited operator and operands: the delivery filter type, the two input
 * formats, a day-only flag and a before-now flag for each operand, and the filtering unit.
 * getSQLClause and getReadOnlyInfo are the overridden entry points that read them.
 */
public class JobDeliveryDayOrTimeColumnValueComparisonCondition	extends SQLColumnValueComparisonCondition implements DayOrTimeCalendarValueRangeComparisonCondition
{

	private static final long serialVersionUID = -8896698757780830124L;

	/**
	 * UNKNOWN_FUTURE_DELIVERY_DATE reduces the condition to a test that the column is at most 0
	 * and to one fixed display message, with no operator or operand used. SPECIFIC_DELIVERY_DATE
	 * requires a value above 0 and then applies the operator's range.
	 */
	public static enum DeliveryDayFilterType
	{
		UNKNOWN_FUTURE_DELIVERY_DATE,
		SPECIFIC_DELIVERY_DATE
	}
	
	/**
	The date format as entered by the user.  
	*/
	protected String mDayInputFormat;
	
	/**
	The time format as entered by the user.  
	*/
	protected String mTimeInputFormat;
	
	/**
	 * What is our intended filter type?
	 */
	protected DeliveryDayFilterType mFilterType;
	
	/**
	Whether the comparison operand holds a day only, without a time.
	*/
	protected boolean mComparisonOperandDayOnly;
	
	/**
	Whether the lower boundary operand holds a day only, without a time.
	*/
	protected boolean mLowerBoundaryOperandDayOnly;
	
	/**
	Whether the upper boundary operand holds a day only, without a time.
	*/
	protected boolean mUpperBoundaryOperandDayOnly;
	
	/**
	Basic unit for time filtering (whether to filter by actual date/time  or to use something like days or months as units)
	Defaults to the simplest case, i.e. filtering by actual date/time
	*/
	private HostedRecipientDayOrTimeFilteringUnitType mFilteringUnitType = HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM; 
	
	/**
	 * Whether the comparison operand counts units before now (otherwise after now)
	 */
	private boolean mComparisonOperandRelativeToBeforeNow = true;

	/**
	 * Whether the lower boundary operand counts units before now (otherwise after now)
	 */
	private boolean mLowerBoundaryOperandRelativeToBeforeNow = true;

	/**
	 * Whether the upper boundary operand counts units before now (otherwise after now)
	 */
	private boolean mUpperBoundaryOperandRelativeToBeforeNow = true;

	/**
	 * @param	aFilterType		Our intended filter type
	 */
	public JobDeliveryDayOrTimeColumnValueComparisonCondition(DeliveryDayFilterType aFilterType)
	{
		// The filter type is kept apart from the base type because only it decides between the
		// at-most-0 test and the range test in getSQLClause.
		super(ColumnValueComparisonConditionBase.Type.DAY_OR_TIME_IN_MINUTES);
		mFilterType = aFilterType;
	}
	
	/**
	 * Copy constructor
	 * 
	 * @param	copyFrom
	 * 							Non-<code>null</code> object to copy
	 */
	public JobDeliveryDayOrTimeColumnValueComparisonCondition(JobDeliveryDayOrTimeColumnValueComparisonCondition copyFrom)
	{
		// The superclass copy constructor carries the base state; the assignments below copy each
		// of this class's own fields, and a field added to the class needs a line here or clone
		// will drop it.
		super(copyFrom);
		
		mDayInputFormat = copyFrom.mDayInputFormat;

		mComparisonOperandRelativeToBeforeNow = copyFrom.mComparisonOperandRelativeToBeforeNow;
		mLowerBoundaryOperandRelativeToBeforeNow = copyFrom.mLowerBoundaryOperandRelativeToBeforeNow;
		mUpperBoundaryOperandRelativeToBeforeNow = copyFrom.mUpperBoundaryOperandRelativeToBeforeNow;
		mFilteringUnitType = copyFrom.mFilteringUnitType;

		mLowerBoundaryOperandDayOnly = copyFrom.mLowerBoundaryOperandDayOnly;
		
		mTimeInputFormat = copyFrom.mTimeInputFormat;
		mFilterType = copyFrom.mFilterType;
		mUpperBoundaryOperandDayOnly = copyFrom.mUpperBoundaryOperandDayOnly;
		mComparisonOperandDayOnly = copyFrom.mComparisonOperandDayOnly;
	}

	/**
	 * @param	unitType	Basic unit for time filtering
	 * 						(whether to filter by actual date/time  or to use something like days or months as units)
	 * 						
	 * @see HostedRecipientDayOrTimeFilteringUnitType
	 */
	public void setFilteringUnitType(HostedRecipientDayOrTimeFilteringUnitType unitType)
	{
		// Selects the branch taken in getSQL and whether getReadOnlyInfo adds relative day, week
		// or month wording; any value other than DAYS, WEEKS, MONTHS or PICKED_VERBATIM makes
		// getSQL throw an Error.
		mFilteringUnitType = unitType;
	}
	
	/**
	 * @return		basic unit for time filtering
	 */
	public HostedRecipientDayOrTimeFilteringUnitType getFilteringUnitType()
	{
		return mFilteringUnitType;
	}

	public boolean isComparisonOperandRelativeToBeforeNow()
	{
		return mComparisonOperandRelativeToBeforeNow;
	}

	public void setComparisonOperandRelativeToBeforeNow(boolean aComparisonOperandRelativeToBeforeNow)
	{
		// Chooses the Before or After resource key for the comparison operand's wording, and is
		// passed along by getCalendarForBeginOfUnitInThePast.
		mComparisonOperandRelativeToBeforeNow = aComparisonOperandRelativeToBeforeNow;
	}

	public boolean isLowerBoundaryOperandRelativeToBeforeNow()
	{
		return mLowerBoundaryOperandRelativeToBeforeNow;
	}

	public void setLowerBoundaryOperandRelativeToBeforeNow(boolean aLowerBoundaryOperandRelativeToBeforeNow)
	{
		// Chooses the Before or After wording for the lower bound, including its short form, and
		// is passed along by getCalendarForBeginOfUnitInThePast.
		mLowerBoundaryOperandRelativeToBeforeNow = aLowerBoundaryOperandRelativeToBeforeNow;
	}

	public boolean isUpperBoundaryOperandRelativeToBeforeNow()
	{
		return mUpperBoundaryOperandRelativeToBeforeNow;
	}

	public void setUpperBoundaryOperandRelativeToBeforeNow(boolean aUpperBoundaryOperandRelativeToBeforeNow)
	{
		// Chooses the Before or After wording for the upper bound; when it equals the lower flag,
		// a relative BETWEEN text drops the lower bound's short phrase.
		mUpperBoundaryOperandRelativeToBeforeNow = aUpperBoundaryOperandRelativeToBeforeNow;
	}

	public JobDeliveryDayOrTimeColumnValueComparisonCondition clone()
	{
		// Builds the copy through the copy constructor rather than Object.clone, so the copy holds
		// exactly the fields listed there.
		return new JobDeliveryDayOrTimeColumnValueComparisonCondition(this);
	}
	
	/**
	 * @param	aTimeInputFormat	The locale dependent format string that is valid for the time entered by the user; may be <code>null</code>
	 */
	public void setTimeInputFormat(String aTimeInputFormat)
	{
		// Appended after one space to the day format whenever the operand being parsed is not
		// day-only.
		mTimeInputFormat = aTimeInputFormat;
	}

	/**
	 * @return		our intended filter type
	 */
	public DeliveryDayFilterType getFilterType()
	{
		return mFilterType;
	}

	@Override
	protected String getSQLClause(
		final boolean negated, 
		String clausePrefix, 
		final char quoteCharacter, 
		final String column, 
		SystemDatabasePlugin dbPlugin, 
		String recipientTimezone,
		boolean hasSignificantTimeComponent)
	{
		// An unknown future delivery ignores operator and operands: the clause is just the prefix,
		// the LESS_OR_EQUAL SQL operator and 0.
		if (mFilterType == DeliveryDayFilterType.UNKNOWN_FUTURE_DELIVERY_DATE)
		{
			return clausePrefix + ComparisonOperator.LESS_OR_EQUAL.mSQLOperator + "0";
		}
		// The inner clause is joined with a bare "and", so an inner OR must carry its own
		// parentheses; the NOT_EQUAL branches of getSQL add them for that reason.
		return clausePrefix + ComparisonOperator.GREATER.mSQLOperator + "0 and " + getSQLClauseInner(negated, clausePrefix, quoteCharacter, column, dbPlugin, recipientTimezone, hasSignificantTimeComponent);
	}
	
	/**
	 * @return		SQL clause for value comparison
	 */
	private String getSQLClauseInner(
 		final boolean 	negated,
 		String 			clausePrefix,
 		char 			quoteCharacter, 
 		final String 	column, 
 		SystemDatabasePlugin dbPlugin,
 		String 			recipientTimezone, 
 		boolean 		hasSignificantTimeComponent)
	{
		// EQUAL, NOT_EQUAL, LESS, LESS_OR_EQUAL, GREATER and GREATER_OR_EQUAL pass through
		// unchanged; getSQL itself decides which operand and which bound each one reads.
		if (mComparisonOperator == ComparisonOperator.EQUAL || mComparisonOperator == ComparisonOperator.NOT_EQUAL)
		{
			// equals on a day is a range, not equals is an "is not between"
			return getSQL(mComparisonOperator, clausePrefix, recipientTimezone, hasSignificantTimeComponent);
		}
		else if (mComparisonOperator == ComparisonOperator.LESS || mComparisonOperator == ComparisonOperator.LESS_OR_EQUAL)
		{
			return getSQL(mComparisonOperator, clausePrefix, recipientTimezone, hasSignificantTimeComponent);
		}
		else if (mComparisonOperator == ComparisonOperator.GREATER || mComparisonOperator == ComparisonOperator.GREATER_OR_EQUAL)
		{
			return getSQL(mComparisonOperator, clausePrefix, recipientTimezone, hasSignificantTimeComponent);
		}
		else if (mComparisonOperator == ComparisonOperator.BETWEEN)
		{
			// BETWEEN is split into two one-sided clauses joined with AND. LESS_OR_EQUAL reads the
			// upper boundary operand and GREATER_OR_EQUAL the lower one, so both boundary operands
			// must be set.
			return getSQL(ComparisonOperator.LESS_OR_EQUAL, clausePrefix, recipientTimezone, hasSignificantTimeComponent)
					+ " AND "
					+ getSQL(ComparisonOperator.GREATER_OR_EQUAL, clausePrefix, recipientTimezone, hasSignificantTimeComponent);
		}
		else
		{
			// Any other operator falls back to the superclass clause, which still follows the "> 0
			// and" part already added by getSQLClause.
			return super.getSQLClause(negated, clausePrefix, quoteCharacter, column, dbPlugin, recipientTimezone, hasSignificantTimeComponent); 
		}
	}

	private String getSQL(ComparisonOperator operator, String clausePrefix, String recipientTimezone, boolean hasSignificantTimeComponent)
	{
		String sqlOperand;

		// Each branch yields epoch-millisecond literals that are concatenated straight into the
		// clause after the prefix, so the column is compared against instants and not against
		// formatted dates.
		switch (mFilteringUnitType)
		{
			case DAYS:
			{
				if (operator == ComparisonOperator.EQUAL || operator == ComparisonOperator.NOT_EQUAL)  // X days ago: from the start of that day up to the start of the next one
				{
					ZonedDateTime closedLowerBoundCal = getCalendarForBeginOfDayInThePast(mComparisonOperand, 
																														   					      false,	// closed
																														   					      false,	// lower
																														   					      false,	// upper
																														   					      recipientTimezone);

					ZonedDateTime openUpperBoundCal = getCalendarForBeginOfDayInThePast(mComparisonOperand, 
							                                                        			   true,	// open
							                                                        			   false,	// lower
							                                                        			   false,	// upper
							                                                        			   recipientTimezone);
					
					// Half-open range [lower, upper). A row exactly at the start of the next day
					// belongs to that day, not to this one. NOT_EQUAL is the parenthesised complement.
					sqlOperand = (operator == ComparisonOperator.EQUAL)
							   ? clausePrefix + ComparisonOperator.LESS.mSQLOperator + openUpperBoundCal.toInstant().toEpochMilli()
							   + " AND "
							   + clausePrefix + ComparisonOperator.GREATER_OR_EQUAL.mSQLOperator + closedLowerBoundCal.toInstant().toEpochMilli()
							   : "(" + clausePrefix + ComparisonOperator.GREATER_OR_EQUAL.mSQLOperator + openUpperBoundCal.toInstant().toEpochMilli()
							   + " OR "
							   + clausePrefix + ComparisonOperator.LESS.mSQLOperator + closedLowerBoundCal.toInstant().toEpochMilli() + ")";
				}
				else // 	X days ago other operators
				{
					// Only GREATER asks for the open form of the lower boundary, and only
					// LESS_OR_EQUAL asks for the open form of the upper one. Both boundaries are
					// built here even though one result is used below.
					ZonedDateTime lowerBoundary = getCalendarForBeginOfDayInThePast(mLowerBoundaryOperand, 
																														            ((operator == ComparisonOperator.GREATER) ? true : false),	// is open?
																														              										  	  true,		// lower
																														              										  	  false,
																														              										  	  recipientTimezone);
					ZonedDateTime upperBoundary = getCalendarForBeginOfDayInThePast(mUpperBoundaryOperand, 
																														   					 ((operator == ComparisonOperator.LESS_OR_EQUAL) ? true : false),	// is open?
																														   					  								 false,		// lower
																														   					  								 true,
																														   					  								 recipientTimezone);
		
					// LESS and LESS_OR_EQUAL both emit a strict LESS, and GREATER and
					// GREATER_OR_EQUAL both emit GREATER_OR_EQUAL; the inclusive and exclusive
					// variants differ only in the open flag passed above.
					if (operator == ComparisonOperator.LESS || operator == ComparisonOperator.LESS_OR_EQUAL)
					{
						sqlOperand = clausePrefix + ComparisonOperator.LESS.mSQLOperator + upperBoundary.toInstant().toEpochMilli();
					}
					else  // greater, greater_or_equal
					{
						sqlOperand = clausePrefix + ComparisonOperator.GREATER_OR_EQUAL.mSQLOperator + lowerBoundary.toInstant().toEpochMilli();
					}
				}
				break;
			}

			case MONTHS:
			{
				// Same half-open [lower, upper) shape as the DAYS case, with bounds taken from the
				// month helper; NOT_EQUAL again gets parentheses so it stays inside the outer AND.
				if (operator == ComparisonOperator.EQUAL || operator == ComparisonOperator.NOT_EQUAL)  // X months ago: from the start of that month up to the start of the next one
				{
					ZonedDateTime closedLowerBoundCal = getCalendarForBeginOfMonthInThePast(mComparisonOperand, 
																														   					        false,	// closed
																														   					        false,	// lower
																														   					        false,	// upper
																														   					        recipientTimezone);

					ZonedDateTime openUpperBoundCal = getCalendarForBeginOfMonthInThePast(mComparisonOperand, 
							                                                        			     true,	// open
							                                                        			     false,	// lower
							                                                        			     false,	// upper
							                                                        			     recipientTimezone);
					
					sqlOperand = (operator == ComparisonOperator.EQUAL)
							   ? clausePrefix + ComparisonOperator.LESS.mSQLOperator + openUpperBoundCal.toInstant().toEpochMilli()
							   + " AND "
							   + clausePrefix + ComparisonOperator.GREATER_OR_EQUAL.mSQLOperator + closedLowerBoundCal.toInstant().toEpochMilli()
							   : "(" + clausePrefix + ComparisonOperator.GREATER_OR_EQUAL.mSQLOperator + openUpperBoundCal.toInstant().toEpochMilli()
							   + " OR "
							   + clausePrefix + ComparisonOperator.LESS.mSQLOperator + closedLowerBoundCal.toInstant().toEpochMilli() + ")";
				}
				else // 	X months ago other operators
				{
					// The open flags follow the DAYS rule: GREATER opens the lower bound and
					// LESS_OR_EQUAL opens the upper bound, and the emitted operators are again
					// only LESS or GREATER_OR_EQUAL.
					ZonedDateTime lowerBoundary = getCalendarForBeginOfMonthInThePast(mLowerBoundaryOperand, 
																														              ((operator == ComparisonOperator.GREATER) ? true : false),	// is open?
																														              										   	  true,		// lower
																														              										   	  false,
																														              										   	  recipientTimezone);
					          													          
					ZonedDateTime upperBoundary = getCalendarForBeginOfMonthInThePast(mUpperBoundaryOperand, 
																														   					  ((operator == ComparisonOperator.LESS_OR_EQUAL) ? true : false),	// is open?
																														   					  								   false,		// lower
																														   					  								   true,
																														   					  								   recipientTimezone);
											
					if (operator == ComparisonOperator.LESS || operator == ComparisonOperator.LESS_OR_EQUAL)
					{
						sqlOperand = clausePrefix + ComparisonOperator.LESS.mSQLOperator + upperBoundary.toInstant().toEpochMilli();
					}
					else  // greater, greater_or_equal
					{
						sqlOperand = clausePrefix + ComparisonOperator.GREATER_OR_EQUAL.mSQLOperator + lowerBoundary.toInstant().toEpochMilli();
					}
				}
				break;
			}

			case WEEKS:
			{
				if (operator == ComparisonOperator.EQUAL || operator == ComparisonOperator.NOT_EQUAL)  // X weeks ago: from the start of that week up to the start of the next one
				{
					// Unlike the day and month helpers, the week helper also receives
					// hasSignificantTimeComponent, so week bounds can depend on whether the column
					// carries a time.
					ZonedDateTime closedLowerBoundCal = getCalendarForBeginOfWeekInThePast(mComparisonOperand, 
																														   					         false,	// closed
																														   					         false,	// lower
																														   					         false,	// upper
																														   					         recipientTimezone,
																														   					         hasSignificantTimeComponent);

					ZonedDateTime openUpperBoundCal = getCalendarForBeginOfWeekInThePast(mComparisonOperand, 
							                                                        			      true,	// open
							                                                        			      false,	// lower
							                                                        			      false,	// upper
							                                                        			      recipientTimezone,
							                                                        			      hasSignificantTimeComponent);
					
					sqlOperand = (operator == ComparisonOperator.EQUAL)
							   ? clausePrefix + ComparisonOperator.LESS.mSQLOperator + openUpperBoundCal.toInstant().toEpochMilli()
							   + " AND "
							   + clausePrefix + ComparisonOperator.GREATER_OR_EQUAL.mSQLOperator + closedLowerBoundCal.toInstant().toEpochMilli()
							   : "(" + clausePrefix + ComparisonOperator.GREATER_OR_EQUAL.mSQLOperator + openUpperBoundCal.toInstant().toEpochMilli()
							   + " OR "
							   + clausePrefix + ComparisonOperator.LESS.mSQLOperator + closedLowerBoundCal.toInstant().toEpochMilli() + ")";
				}
				else // 	X weeks ago other operators
				{
					// The open and closed choice matches the DAYS and MONTHS branches; only the
					// helper and its extra time-component argument differ.
					ZonedDateTime lowerBoundary = getCalendarForBeginOfWeekInThePast(mLowerBoundaryOperand, 
																														             ((operator == ComparisonOperator.GREATER) ? true : false),	// is open?
																														             										  true,		// lower
																														             										  false,
																														             										  recipientTimezone,
																														             										  hasSignificantTimeComponent);
					
					
					ZonedDateTime upperBoundary = getCalendarForBeginOfWeekInThePast(mUpperBoundaryOperand, 
																														   			 ((operator == ComparisonOperator.LESS_OR_EQUAL) ? true : false),	// is open?
																														   			  								 false,		// lower
																														   			  								 true,
																														   			  								 recipientTimezone,
																														   			  								 hasSignificantTimeComponent);
					
					if (operator == ComparisonOperator.LESS || operator == ComparisonOperator.LESS_OR_EQUAL)
					{
						sqlOperand = clausePrefix + ComparisonOperator.LESS.mSQLOperator + upperBoundary.toInstant().toEpochMilli();
					}
					else  // greater, greater_or_equal
					{
						sqlOperand = clausePrefix + ComparisonOperator.GREATER_OR_EQUAL.mSQLOperator + lowerBoundary.toInstant().toEpochMilli();
					}
				}
				break;
			}

			case PICKED_VERBATIM:
			{
				try
				{
					if (operator == ComparisonOperator.EQUAL || operator == ComparisonOperator.NOT_EQUAL)  // for == we need two filters
					{
						// The closed bound is the entered value itself. Example: a day-only
						// operand for day D gives the start of D in the recipient zone, and
						// "10:15" on a day gives 10:15 on that day.
						long openLowerBound = getCalendarForFixedComparisonValue(mComparisonOperand, 
																																    false,	// open
																																	true,	// lower
																																	recipientTimezone).toInstant().toEpochMilli();
						
						
						// The open bound adds one unit to the entered value: the start of D+1 for
						// a day-only operand, or 10:16 for "10:15". EQUAL therefore matches [start
						// of D, start of D+1) or [10:15, 10:16).
						long openUpperBound = getCalendarForFixedComparisonValue(mComparisonOperand, 
																																    true,	// open
																																	false,	// lower
																																	recipientTimezone).toInstant().toEpochMilli();
						
						if (operator == ComparisonOperator.EQUAL)
						{
							sqlOperand = clausePrefix + ComparisonOperator.LESS.mSQLOperator + openUpperBound
									   + " AND "
									   + clausePrefix + ComparisonOperator.GREATER_OR_EQUAL.mSQLOperator + openLowerBound;
						}
						else
						{
							sqlOperand =  "("
									   + clausePrefix + ComparisonOperator.GREATER_OR_EQUAL.mSQLOperator + openUpperBound
									   + " OR "
									   + clausePrefix + ComparisonOperator.LESS.mSQLOperator + openLowerBound
									   + ")";
						}
					}
					else  // other operators
					{
						if (operator == ComparisonOperator.GREATER)
						{
							// GREATER becomes GREATER_OR_EQUAL against the shifted bound. A
							// day-only D gives "at or after the start of D+1", so nothing on D
							// itself matches; "10:15" gives "at or after 10:16".
							sqlOperand = clausePrefix + ComparisonOperator.GREATER_OR_EQUAL.mSQLOperator + getCalendarForFixedComparisonValue(mLowerBoundaryOperand, 
																																																  true,	// open
																																	                                              true,	// lower
																																	                                              recipientTimezone).toInstant().toEpochMilli();
						}
						else if (operator == ComparisonOperator.LESS_OR_EQUAL)
						{
							// LESS_OR_EQUAL becomes a strict LESS against the shifted upper bound.
							// A day-only D gives "before the start of D+1", so all of D is
							// included.
							sqlOperand = clausePrefix + ComparisonOperator.LESS.mSQLOperator + getCalendarForFixedComparisonValue(mUpperBoundaryOperand, 
																																																  true,	// open
																																	                                               false,	// lower
																																	                                               recipientTimezone).toInstant().toEpochMilli();
						}
						else
						{
							// The remaining operators, GREATER_OR_EQUAL and LESS, use their own
							// SQL operator against the unshifted value of the lower boundary
							// operand.
							sqlOperand = clausePrefix + operator.mSQLOperator + getCalendarForFixedComparisonValue(mLowerBoundaryOperand, 
																																									    false,	// open
																																									    true,	// lower
																																		                                 recipientTimezone).toInstant().toEpochMilli();
						}
					}
				}
				catch (ParseException pe)
				{
					// Wrapping the checked ParseException in an Error means getSQL need not
					// declare it. An operand that matches neither format makes clause building
					// fail with this Error instead of returning a clause.
					throw new Error("Not supposed to happen", pe);
				}
				break;
			}

			default:
				// A null unit type never reaches this line; switching on a null enum throws a
				// NullPointerException first.
				throw new Error("Invalid/unsupported filtering type: " + mFilteringUnitType);
		}
		return sqlOperand;
	}

	public ZonedDateTime getCalendarForBeginOfUnitInThePast(	String 		unitCount,
	        																					boolean		isOpen,
	        																					boolean		isLowerBoundary,
	        																					boolean		isUpperBoundary,
	        																					ZonedDateTime		currentDay,
	        																					ChronoUnit      unit)
	{
		// Adds this condition's three before-now flags to the caller's arguments, so callers
		// supply only the unit count, the bound flags, the reference day and the ChronoUnit.
		return getZonedDateTime(unitCount 
                					  , isOpen 
                					  , isLowerBoundary 
                					  , isUpperBoundary 
                					  , currentDay 
                					  , unit 
                					  , mLowerBoundaryOperandRelativeToBeforeNow 
                					  , mUpperBoundaryOperandRelativeToBeforeNow 
                					  , mComparisonOperandRelativeToBeforeNow);
	}

	@Override
	protected String getReadOnlyInfo(ResourceBundle 			resourceBundle, 
									 		  	   			   String 						resourceKeyPrefix,
									 		  	   			   SubscribersFilterCreateType 	aRestrictiveFilterEditType,
									 		  	   			   String 						aSubscriberListTZone,
									 		  	   			   boolean 						needHtml,
									 		  	   			   boolean						isMatchForBounces)
	{
		// Matches getSQLClause: an unknown future delivery is described by one fixed resource
		// string, whatever the operator or operands.
		if (mFilterType == DeliveryDayFilterType.UNKNOWN_FUTURE_DELIVERY_DATE)
		{
			return resourceBundle.getString("explorer/jobList.msg.unknownFutureDeliveryForDisplay");
		}
		
		String relativeToNow;
		String relativeToBuilder;
		String dayCountComparedValue;
		String dayCountLowerBound;
		String dayCountLowerBoundShort;
		String dayCountUpperBound;

		// resource key prefix: relative to the delivery or relative to now
		if (aRestrictiveFilterEditType == SubscribersFilterCreateType.EDIT_SIMPLE_HOSTED_RECIPIENTS)
		{
			// Both prefixes get the same value; the simple hosted-recipients edit type words
			// relative values against the delivery, and every other type words them against now.
			relativeToNow = "filteredResultSetList.msg.relativeToDelivery.";
			relativeToBuilder = relativeToNow;
		}
		else
		{
			relativeToNow = "filteredResultSetList.msg.relativeToNow.";
			relativeToBuilder = relativeToNow;
		}

		// Each phrase key is the prefix plus a unit word, a direction and an optional Short
		// suffix. Example: DAYS with the lower flag true gives
		// "filteredResultSetList.msg.relativeToNow.daysBeforeShort" outside the simple edit type.
		if (mFilteringUnitType != HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM)
		{
			if (mFilteringUnitType == HostedRecipientDayOrTimeFilteringUnitType.MONTHS)
			{
				dayCountComparedValue = resourceBundle.getString(relativeToBuilder		
																																	+ ((mComparisonOperandRelativeToBeforeNow == true) 
																																			? "monthsBefore" : "monthsAfter"));
				
				dayCountLowerBound = resourceBundle.getString(relativeToBuilder 							
																														  + ((mLowerBoundaryOperandRelativeToBeforeNow == true) 
																														  		? "monthsBefore" : "monthsAfter"));
	
				dayCountLowerBoundShort = resourceBundle.getString(relativeToBuilder						
																															+ ((mLowerBoundaryOperandRelativeToBeforeNow == true) 
																																	? "monthsBeforeShort" : "monthsAfterShort"));
	
				dayCountUpperBound = resourceBundle.getString(relativeToBuilder 
																														 	   + ((mUpperBoundaryOperandRelativeToBeforeNow == true) 
																														 	   		  ? "monthsBefore" : "monthsAfter"));
			}
			else if (mFilteringUnitType == HostedRecipientDayOrTimeFilteringUnitType.WEEKS)
			{
				dayCountComparedValue = resourceBundle.getString(relativeToBuilder		
																																	+ ((mComparisonOperandRelativeToBeforeNow == true) 
																																			? "weeksBefore" : "weeksAfter"));
				
				dayCountLowerBound = resourceBundle.getString(relativeToBuilder 							
																														  + ((mLowerBoundaryOperandRelativeToBeforeNow == true) 
																														  		? "weeksBefore" : "weeksAfter"));
	
				dayCountLowerBoundShort = resourceBundle.getString(relativeToBuilder						
																															+ ((mLowerBoundaryOperandRelativeToBeforeNow == true) 
																																	? "weeksBeforeShort" : "weeksAfterShort"));
	
				dayCountUpperBound = resourceBundle.getString(relativeToBuilder 
																														 	   + ((mUpperBoundaryOperandRelativeToBeforeNow == true) 
																														 	   		  ? "weeksBefore" : "weeksAfter"));
			}
			else  // DAYS
			{
				dayCountComparedValue = resourceBundle.getString(relativeToBuilder		
																																	+ ((mComparisonOperandRelativeToBeforeNow == true) 
																																			? "daysBefore" : "daysAfter"));
				
				dayCountLowerBound = resourceBundle.getString(relativeToBuilder 							
																														  + ((mLowerBoundaryOperandRelativeToBeforeNow == true) 
																														  		? "daysBefore" : "daysAfter"));
	
				dayCountLowerBoundShort = resourceBundle.getString(relativeToBuilder						
																															+ ((mLowerBoundaryOperandRelativeToBeforeNow == true) 
																																	? "daysBeforeShort" : "daysAfterShort"));
	
				dayCountUpperBound = resourceBundle.getString(relativeToBuilder 
																														 	   + ((mUpperBoundaryOperandRelativeToBeforeNow == true) 
																														 	   		  ? "daysBefore" : "daysAfter"));
			}
		}
		else
		{
			// Verbatim operands are absolute, so no relative phrase exists and only the time zone
			// footnote, if any, is appended below.
			dayCountComparedValue = dayCountLowerBound = dayCountLowerBoundShort = dayCountUpperBound = "";
		}
		
		// indicate subscriber list time zone, if necessary
		String openHighlightTag = "";
		String closeHighlightTag = "";
		// A null description means no footnote and no highlighting. A non-null one adds "
		// [description]" to the phrases and, when HTML is needed, wraps the whole returned text in
		// a red span.
		String timeZoneDescription = CalendarUtil.getTimeZoneDescription(aSubscriberListTZone);
		String timeZoneFootNote;
		if (timeZoneDescription == null)
		{
			timeZoneFootNote = "";
		}
		else
		{
			if (needHtml)
			{
				openHighlightTag = "<span style='color:red'>";
				closeHighlightTag = "</span>";
			}
			timeZoneFootNote = " [" + timeZoneDescription + "]";
		}
		// The comparison and upper-bound phrases always receive the footnote, so it appears once
		// in every message that uses one of them.
		dayCountComparedValue += timeZoneFootNote;
		// the lower bound gets the time zone only when there is no upper bound
		if (mUpperBoundaryOperand == null || mUpperBoundaryOperand.isEmpty())
		{
			dayCountLowerBound += timeZoneFootNote;
			dayCountLowerBoundShort += timeZoneFootNote;
		}
		dayCountUpperBound += timeZoneFootNote;
		
		// the display values are HTML-escaped when HTML output is needed
		String escapedComparisonOperandDisplay = needHtml ? escapeHtml(mComparisonOperandForDisplay) : mComparisonOperandForDisplay;
		String escapedLowerBoundaryOperandDisplay = needHtml ? escapeHtml(mLowerBoundaryOperandForDisplay) : mLowerBoundaryOperandForDisplay;
		String escapedUpperBoundaryOperandDisplay = needHtml ? escapeHtml(mUpperBoundaryOperandForDisplay) : mUpperBoundaryOperandForDisplay;

		if (mFilteringUnitType != HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM)
		{
			// Each format call passes the operand's display text first and its relative phrase
			// second; the key suffixes are shared with the verbatim branch below.
			if (mComparisonOperator == ComparisonOperator.EQUAL)
			{
				return openHighlightTag + Util.format(resourceBundle, 
																										 	  resourceKeyPrefix + "valuesAtThisDayOrMonth",
																										 	  new Object[]{escapedComparisonOperandDisplay,
																										 	  						dayCountComparedValue}) + closeHighlightTag;
			}
	
			else if (mComparisonOperator == ComparisonOperator.NOT_EQUAL)
			{
				return openHighlightTag + Util.format(resourceBundle, 
																									 	  resourceKeyPrefix + "valuesNotAtThisDayOrMonth",
																									 	  new Object[]{escapedComparisonOperandDisplay,
																									 	  						dayCountComparedValue}) + closeHighlightTag;
			}
	
			else if (mComparisonOperator == ComparisonOperator.GREATER_OR_EQUAL)
			{
				return openHighlightTag + Util.format(resourceBundle, 
																										  resourceKeyPrefix + "valuesAtOrAfterThisDayOrMonth",
																										  new Object[]{escapedLowerBoundaryOperandDisplay,
																										  					 	dayCountLowerBound}) + closeHighlightTag;
			}
	
			else if (mComparisonOperator == ComparisonOperator.LESS_OR_EQUAL)
			{
				return openHighlightTag + Util.format(resourceBundle, 
																										  resourceKeyPrefix + "valuesAtOrBeforeThisDayOrMonth",
																										  new Object[]{escapedUpperBoundaryOperandDisplay,
																										  					 	dayCountUpperBound}) + closeHighlightTag;
			}
	
			else if (mComparisonOperator == ComparisonOperator.BETWEEN)
			{
				// if the relative dates are of the same type the compute is on the same side of the current date there is little sense in repeating up to date
				// in both boundaries after the from/to (also: it sounds awkward) 
				if (mLowerBoundaryOperandRelativeToBeforeNow == mUpperBoundaryOperandRelativeToBeforeNow)
				{
					// Blanking the short lower phrase leaves the direction wording only on the
					// upper bound, which then stands for both.
					dayCountLowerBoundShort = "";	
				}
				
				// Arguments are ordered lower value, upper value, lower short phrase, upper
				// phrase; the resource text must use them in that order.
				return openHighlightTag + Util.format(resourceBundle, 
																										  resourceKeyPrefix + "valuesBetweenDays",
																										  new Object[]{escapedLowerBoundaryOperandDisplay, 
																										  								 escapedUpperBoundaryOperandDisplay,
																										  								 dayCountLowerBoundShort,
																										  								 dayCountUpperBound}) + closeHighlightTag;
			}
		}
		else
		{

			// Uses the same keys as the relative branch, but the phrases here hold at most the
			// time zone footnote.
			if (mComparisonOperator == ComparisonOperator.EQUAL)
			{
				return openHighlightTag + Util.format(resourceBundle, 
																										  resourceKeyPrefix + "valuesAtThisDayOrMonth",
																										  new Object[]{escapedComparisonOperandDisplay,
																										  					 	dayCountComparedValue}) + closeHighlightTag;
			}
	
			else if (mComparisonOperator == ComparisonOperator.NOT_EQUAL)
			{
				return openHighlightTag + Util.format(resourceBundle, 
																												   	   resourceKeyPrefix + "valuesNotAtThisDayOrMonth",
																												   	   new Object[]{escapedComparisonOperandDisplay,
																												   	   						dayCountComparedValue}) + closeHighlightTag;
			}
	
			else if (mComparisonOperator == ComparisonOperator.GREATER_OR_EQUAL)
			{
				return openHighlightTag + Util.format(resourceBundle, 
																											   		resourceKeyPrefix + "valuesAtOrAfterThisDayOrMonth",
																											   		new Object[]{escapedLowerBoundaryOperandDisplay,
																											   									dayCountLowerBound}) + closeHighlightTag;
			}
	
			else if (mComparisonOperator == ComparisonOperator.LESS_OR_EQUAL)
			{
				return openHighlightTag + Util.format(resourceBundle, 
																										  resourceKeyPrefix + "valuesAtOrBeforeThisDayOrMonth",
																										  new Object[]{escapedUpperBoundaryOperandDisplay,
																										  					 	dayCountUpperBound}) + closeHighlightTag;
			}
			else if (mComparisonOperator == ComparisonOperator.BETWEEN)
			{
				// The third argument is fixed empty because a verbatim lower bound has no relative
				// phrase, and the footnote goes only on the upper phrase.
				return openHighlightTag + Util.format(resourceBundle,
																										  resourceKeyPrefix + "valuesBetweenDays",
																										  new Object[]{escapedLowerBoundaryOperandDisplay, 
																										  								 escapedUpperBoundaryOperandDisplay,
																										  													 	"",
																										  								 dayCountUpperBound}) + closeHighlightTag;
			}
		}

		// LESS, GREATER and any other operator not handled above use the superclass text, still
		// wrapped in the highlight tags when a time zone is shown.
		return openHighlightTag + super.getReadOnlyInfo(resourceBundle, 
				                                        									   resourceKeyPrefix,
				                                        									   aRestrictiveFilterEditType,
				                                        									   aSubscriberListTZone,
				                                        									   needHtml,
				                                        									   isMatchForBounces) + closeHighlightTag;
	}
	
	/**
	 * Parses a value entered by the user in the recipient time zone, using the day format, followed by the time format
	 * unless the operand holds a day only. For an open bound, one day (day only) or one minute is added.
	 * 
	 * @param  aStringValue	Non-<code>null</code> end-user entered string 
	 * 
	 * @return		the time corresponding to the user entered string
	 * 
	 * @throws ParseException if the string does not match the expected format
	 */
	public ZonedDateTime getCalendarForFixedComparisonValue(String aStringValue, 
															  boolean isOpen, 
															  boolean isLowerBound,
															  String recipientTimezone) throws ParseException
	{
		// The comparison operand's flag counts for both sides, so EQUAL and NOT_EQUAL, which parse
		// it as lower and as upper bound, read it day-only either way. Example: a lower bound with
		// its own flag false but the comparison flag true is still parsed as a day.
		boolean dayOnlyHour =  (isLowerBound == true && (mLowerBoundaryOperandDayOnly == true || mComparisonOperandDayOnly == true))
						    || (isLowerBound == false && (mUpperBoundaryOperandDayOnly == true || mComparisonOperandDayOnly == true));					    

		// Example: day format "dd.MM.yyyy" and time format "HH:mm" give "dd.MM.yyyy HH:mm"; a
		// day-only operand uses "dd.MM.yyyy" alone.
		String fullDateTimeFormat = mDayInputFormat + ((dayOnlyHour == true) ? "" : " " + mTimeInputFormat);
		
		// Parsing in the recipient zone makes the entered wall-clock time name an instant in that
		// zone, so the same text gives different epoch values for different zones.
		TimeZone recipientTimeZone = getTimeZone(recipientTimezone);
		
		// The parsed value is turned back into a ZonedDateTime in the same zone, so plusDays below
		// moves by a calendar day in that zone and not by a fixed 24 hours.
		ZonedDateTime userEnteredDateCal = CalendarUtil.createZonedDateTime(DateUtil.parseNonLenient(fullDateTimeFormat, 
							  										recipientTimeZone, 
							  										aStringValue).getTime(), recipientTimeZone);

		// The open step matches the precision of what was entered, a whole day for a day-only
		// value and a minute otherwise, which makes the range end at the start of the next unit.
		if (isOpen)
		{
			if (dayOnlyHour)
			{
				userEnteredDateCal = userEnteredDateCal.plusDays(1);
			}
			else	// minute hour
			{
				userEnteredDateCal = userEnteredDateCal.plusMinutes(1);
			}
		}

		return userEnteredDateCal;
	}
	
	/**
	 * Replaces the five characters &, <, >, " and ' with entities and copies all others; example:
	 * "a<b" becomes "a&lt;b". A null input is returned as null.
	 */
	private static String escapeHtml(String value)
	{
		if (value == null)
		{
			return null;
		}
		// The length is only the starting capacity; the builder grows when entities make the
		// result longer.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public String getDayInputFormat() {
		return mDayInputFormat;
	}
	/**
	 * Read by getCalendarForFixedComparisonValue as the first part of every parse pattern, so it
	 * must be set before verbatim SQL is built.
	 */
	public void setDayInputFormat(String inputFormat) {
		this.mDayInputFormat = inputFormat;
	}
	public String getTimeInputFormat() {
		return mTimeInputFormat;
	}

	public boolean isComparisonOperandDayOnly() {
		return mComparisonOperandDayOnly;
	}
	/**
	 * Also affects boundary parsing: when true, both lower and upper bound values are parsed as
	 * days and opened by a whole day.
	 */
	public void setComparisonOperandDayOnly(boolean comparisonOperandDayOnly) {
		this.mComparisonOperandDayOnly = comparisonOperandDayOnly;
	}
	public boolean isLowerBoundaryOperandDayOnly() {
		return mLowerBoundaryOperandDayOnly;
	}
	/**
	 * Decides whether a verbatim lower bound is parsed without a time and opened by one day
	 * instead of one minute.
	 */
	public void setLowerBoundaryOperandDayOnly(boolean boundaryOperandDayOnly) {
		this.mLowerBoundaryOperandDayOnly = boundaryOperandDayOnly;
	}
	public boolean isUpperBoundaryOperandDayOnly() {
		return mUpperBoundaryOperandDayOnly;
	}
	/**
	 * Decides whether a verbatim upper bound is parsed without a time and opened by one day
	 * instead of one minute.
	 */
	public void setUpperBoundaryOperandDayOnly(boolean boundaryOperandDayOnly) {
		this.mUpperBoundaryOperandDayOnly = boundaryOperandDayOnly;
	}

	/**
	 * Examines user entered date, decides whether only day of day and time has been entered.
	 * 
	 * @return <code>true</code> if the end-user provided only date; <code>false</code> if the user provided a date and time
	 * @throws ParseException if the provided string does not conform to user's date/time format
	 */
	public boolean isTimeStampDayOnly(String timeStamp, HttpSession aSession) throws ParseException
	{
		// Both format and zone come from the session, not from this condition's stored formats.
		String dateInputFormat = LUIMain.getDateInputFormat(aSession, false);
		TimeZone dateTimeTimeZone = TimeZoneUtil.getPreferredTimeZone(aSession);
		// try the date only format first, then date and time
		try
		{
			// The day-only pattern is tried first; when it parses, the method returns true without
			// trying the time pattern.
			DateUtil.parseNonLenient(dateInputFormat, 
					  				 dateTimeTimeZone, 
					  				 timeStamp);
		}
		catch (ParseException pe)
		{
			// Only reached when the day-only parse failed; if this combined pattern also fails,
			// its ParseException leaves the method.
			DateUtil.parseNonLenient(dateInputFormat + " " + LUIMain.getTimeInputFormat(aSession, false), 
	  				 				  dateTimeTimeZone, 
	  				 				  timeStamp);
			// The text matched the day-and-time pattern, so it carries a time.
			return false;
		}
		return true;
	}
}
