/*
 * Shifts a point in time, given as epoch milliseconds, by a count of days, weeks, months or years
 * in a chosen time zone, and returns the new millisecond value. The constructor validates at parse
 * time: exactly four arguments typed number, string, number, string, plus the zone and unit values
 * when they are written as string literals. Computed values are checked only in calculateFunction,
 * which rechecks the types and rejects unknown units before GregorianCalendar.add does the
 * arithmetic.
 */
package com.mitevik.lib.parser.functions;

import com.mitevik.lib.parser.CalculateErrorReason;
import com.mitevik.lib.parser.CalculateException;
import com.mitevik.lib.parser.FormulaCalculationInfo;
import com.mitevik.lib.parser.FormulaNodeBase;
import com.mitevik.lib.parser.FormulaTree;
import com.mitevik.lib.parser.FunctionArgumentNodeResult;
import com.mitevik.lib.parser.FunctionArgumentNodeResultType;
import com.mitevik.lib.parser.FunctionNode;
import com.mitevik.lib.parser.OperatorNode;
import com.mitevik.lib.parser.ParseErrorReason;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.parser.ResultType;
import com.mitevik.lib.parser.StringLiteralNode;

import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

public class CalendarAdd
       extends FunctionNode
{
	public final static String FUNCTION_NAME = "CalendarAdd";

	public						CalendarAdd(FormulaTree		inFunctionSubtree,
											FormulaTree		inArgumentsTree,
											FormulaNodeBase inParent,
											int				inStartIndexOfToken,
											int				inEndIndexOfToken)
				throws ParseException
	{
		super(inFunctionSubtree,
			  inArgumentsTree,
			  inParent,
			  inStartIndexOfToken,
			  inEndIndexOfToken);
		if (inArgumentsTree == null) {
			throw new ParseException(ParseErrorReason.ARGUMENTS_MISSING,
									 inStartIndexOfToken,
									 inEndIndexOfToken);
		}
		// The arguments tree reports one FunctionArgumentNodeResultType per argument, with its
		// static type and token span, so each error points at the offending argument.
		Vector argumentTypeVector = (Vector)inArgumentsTree.getResultType();	
		if (argumentTypeVector.size() != 4) {
			throw new ParseException(ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS,
									 inStartIndexOfToken,
									 inEndIndexOfToken);
		}
		FunctionArgumentNodeResultType firstArgumentType = (FunctionArgumentNodeResultType)argumentTypeVector
				.elementAt(0);
		if(!ResultType.isNumberType(firstArgumentType.mType)) 
		{
			throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE,
									 firstArgumentType.mStartIndexOfToken,
									 firstArgumentType.mEndIndexOfToken);
		}
		FunctionArgumentNodeResultType secondArgumentType = (FunctionArgumentNodeResultType)argumentTypeVector
				.elementAt(1);
		if(!ResultType.isStringCompatibleType(secondArgumentType.mType))
		{
			throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE,
									 secondArgumentType.mStartIndexOfToken,
									 secondArgumentType.mEndIndexOfToken);
		}
		FunctionArgumentNodeResultType thirdArgumentType = (FunctionArgumentNodeResultType)argumentTypeVector
				.elementAt(2);
		if(!ResultType.isNumberType(thirdArgumentType.mType))
		{
			throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE,
									 thirdArgumentType.mStartIndexOfToken,
									 thirdArgumentType.mEndIndexOfToken);
		}
		FunctionArgumentNodeResultType fourthArgumentType = (FunctionArgumentNodeResultType)argumentTypeVector
				.elementAt(3);
		if(!ResultType.isStringCompatibleType(fourthArgumentType.mType))
		{
			throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE,
									 fourthArgumentType.mStartIndexOfToken,
									 fourthArgumentType.mEndIndexOfToken);
		}					
		// The count is checked again on the separator children of the argument root, because the
		// literal checks below index into this vector at positions 1 and 3.
		Vector argumentsVector = ((OperatorNode)inArgumentsTree.getRoot()).getImmediateSeparatorNodeChildren();
		if (argumentsVector.size() != 4) {
			throw new ParseException(ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS,
									 inStartIndexOfToken,
									 inEndIndexOfToken);
		}
        // Only a literal zone can be checked here; a zone computed by another expression passes
        // parsing unchecked. For example "Europe/Berlin" keeps its own ID and passes, and "GMT"
        // itself is accepted because it is excluded by name.
        FormulaNodeBase argSubtree = (FormulaNodeBase)argumentsVector.elementAt(1);
        if (argSubtree instanceof StringLiteralNode) {
            String timezoneString = ((StringLiteralNode) argSubtree).mString;
            TimeZone tz = TimeZone.getTimeZone(timezoneString);
            // Unknown IDs silently fall back to GMT
            if (!"GMT".equals(timezoneString) && "GMT".equals(tz.getID())) {
                throw new ParseException(ParseErrorReason.ILLEGAL_LITERAL_ARGUMENT,
                        argSubtree.getmStartIndexOfToken(),
                        argSubtree.getmEndIndexOfToken());
            }
        }	
        argSubtree = (FormulaNodeBase)argumentsVector.elementAt(3);
        if (argSubtree instanceof StringLiteralNode) {
            String timeUnit = ((StringLiteralNode) argSubtree).mString;
            // The comparison is case-sensitive, so "Days" fails parsing, just as it would fail the
            // unit match in calculateFunction.
            if (!"days".equals(timeUnit) && !"weeks".equals(timeUnit) && !"months".equals(timeUnit) && !"years".equals(timeUnit)) {
                throw new ParseException(ParseErrorReason.ILLEGAL_LITERAL_ARGUMENT,
                        argSubtree.getmStartIndexOfToken(),
                        argSubtree.getmEndIndexOfToken());
            }
        }
    }

	protected Object			calculateFunction(Vector<FunctionArgumentNodeResult>	inArguments,
												  FormulaCalculationInfo 			inFormulaCalculationInfo)
				throws CalculateException
	{
		// Argument 0 is the start instant in epoch milliseconds; argument 1, the zone, is not
		// checked here and is read through getTimeZoneFromArgs.
		FunctionArgumentNodeResult context = inArguments.elementAt(0);
		if (!ResultType.isNumber(context.mResult)) {
			throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
										 context.mStartIndexOfToken,
										 context.mEndIndexOfToken);
		}
		FunctionArgumentNodeResult number = inArguments.elementAt(2);
		if (!ResultType.isNumber(number.mResult)) {
			throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
										 number.mStartIndexOfToken,
										 number.mEndIndexOfToken);
		}
		FunctionArgumentNodeResult time = inArguments.elementAt(3);
		if (!ResultType.isStringCompatible(time.mResult)) {
			throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
										 time.mStartIndexOfToken,
										 time.mEndIndexOfToken);
		}

        // The zone decides the local calendar fields, so adding days across a daylight-saving
        // change keeps the local clock time and the gap becomes 23 or 25 hours instead of 24.
        GregorianCalendar cal = new GregorianCalendar(getTimeZoneFromArgs(inArguments, 1));
        cal.setTimeInMillis(((Number)context.mResult).longValue());
        
        // intValue drops any fraction, so a Double amount of 2.7 becomes 2; negative amounts move
        // the instant backwards.
        int amount = ((Number) number.mResult).intValue();
        int field;
        if("days".equals(time.mResult.toString()))
        {
            field = GregorianCalendar.DAY_OF_YEAR;            
        }
        else if("weeks".equals(time.mResult.toString()))
        {
            // Weeks become days, e.g. 3 weeks add 21 to DAY_OF_YEAR, and add carries the overflow
            // into later years as needed.
            amount = amount * 7;
            field = GregorianCalendar.DAY_OF_YEAR;
        }
        else if("months".equals(time.mResult.toString()))
        {
            // Adding months keeps the day of month where it can and clamps it otherwise: day 31
            // plus one month lands on day 30 of a 30-day month.
            field = GregorianCalendar.MONTH;
        }
        else if("years".equals(time.mResult.toString()))
        {
            field = GregorianCalendar.YEAR;
        }
        else {
            // Reached only by a unit computed at run time, since literal units were already
            // limited to the four names in the constructor.
            throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT,
                    time.mStartIndexOfToken,
                    time.mEndIndexOfToken);
        }
        cal.add(field, amount);                              
		return cal.getTimeInMillis();
	}

	public Object				getResultType(FormulaTree		inFormulaTree)
	{
		return ResultType.NUMBER;
	}

	public boolean				isConstant()
	{
		return false;
	}
}
