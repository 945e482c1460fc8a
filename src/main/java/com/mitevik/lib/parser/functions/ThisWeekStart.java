/*
 * Computes the epoch milliseconds of midnight at the start of the current week, in the time zone
 * given as the second argument, with the week starting on Sunday or Monday as the first argument
 * says. The constructor checks at parse time that exactly two string-compatible arguments are
 * given. Where an argument is a string literal, it also checks that the day name or time zone ID
 * is recognized; computed arguments are checked only during calculation. calculateFunction reads
 * the current time from the calculation info, so the same formula can give a different result on
 * each evaluation.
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

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Returns Start of Week relative to the current time rounded down to the nearest day.
 * returns the number of milliseconds from the epoch of January 1, 1970 UTC
 * 
 * Syntax: ThisWeekStartMillis(weekStartsOn,timeZone)
 * Parameters: weekStartsOn -- Sunday or Monday
 * 						   timeZone -- time zone ID
 * Valid data types: String
 * Return type: Number
 *
 */
public class ThisWeekStart extends FunctionNode {
    public static final String FUNCTION_NAME = "ThisWeekStartMillis";
    /**
     * The accepted day names, matched ignoring case both when parsing literals and when
     * calculating.
     */
    public static final String SUNDAY = "Sunday";
    public static final String MONDAY = "Monday";

    public ThisWeekStart(
        FormulaTree aParent, 
        FormulaTree aArgumentsTree, 
        FormulaNodeBase aParentNode,
        int aStartIndexOfToken, 
        int aEndIndexOfToken
        ) throws ParseException 
    {
        super(
            aParent, 
            aArgumentsTree, 
            aParentNode, 
            aStartIndexOfToken, 
            aEndIndexOfToken);
    	// A call with no argument list at all is reported as a wrong argument count, the same
    	// reason used when the count is not two.
    	if(aArgumentsTree == null) {
    		throw new ParseException(
                ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS, 
                aStartIndexOfToken, 
                aEndIndexOfToken
                );
    	}
        // The argument tree's result type is a Vector with one FunctionArgumentNodeResultType per
        // argument, carrying its type and its token span for error positions.
        Vector argumentTypes = ((Vector) aArgumentsTree.getResultType());
        if (argumentTypes.size() != 2) {
            throw new ParseException(
                ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS, 
                aStartIndexOfToken, 
                aEndIndexOfToken);
        }

        FunctionArgumentNodeResultType arg1 = (FunctionArgumentNodeResultType) argumentTypes.elementAt(0);
        if (!ResultType.isStringCompatibleType(arg1.mType)) {
            throw new ParseException(
                    ParseErrorReason.ILLEGAL_ARGUMENT_TYPE,
                    arg1.mStartIndexOfToken, 
                    arg1.mEndIndexOfToken);
         }

        FunctionArgumentNodeResultType arg2 = (FunctionArgumentNodeResultType) argumentTypes.elementAt(1);
        if (!ResultType.isStringCompatibleType(arg2.mType)) {
            throw new ParseException(
                    ParseErrorReason.ILLEGAL_ARGUMENT_TYPE,
                    arg2.mStartIndexOfToken, 
                    arg2.mEndIndexOfToken);
         }

        // The separator children of the argument tree's root are the argument nodes in call order,
        // so index 0 is the day name and index 1 the time zone.
        Vector v = ((OperatorNode) aArgumentsTree.getRoot()).getImmediateSeparatorNodeChildren();
        FormulaNodeBase arg1Node = (FormulaNodeBase)v.elementAt(0);
        FormulaNodeBase arg2Node = (FormulaNodeBase)v.elementAt(1);
        // Only literal arguments can be validated here; for example "Friday" fails with
        // ILLEGAL_LITERAL_ARGUMENT at the first argument's span, while a computed string is left
        // for calculateFunction.
        if(arg1Node instanceof StringLiteralNode) {
        	StringLiteralNode node = (StringLiteralNode)arg1Node;
			String s = node.mString;
			if(!SUNDAY.equalsIgnoreCase(s) && !MONDAY.equalsIgnoreCase(s)) {
				 throw new ParseException(
	                    ParseErrorReason.ILLEGAL_LITERAL_ARGUMENT,
	                    arg1.mStartIndexOfToken, 
	                    arg1.mEndIndexOfToken);
			}
        }
        if(arg2Node instanceof StringLiteralNode) {
        	StringLiteralNode node = (StringLiteralNode)arg2Node;
        	String s = node.mString;
        	TimeZone tz = TimeZone.getTimeZone(s);
			// unknown IDs silently fall back to GMT
			if (!"GMT".equals(s) && "GMT".equals(tz.getID())) {
				// For example "UTC" keeps its own ID and passes, an exact "GMT" passes by the
				// first test, and an unrecognized ID such as "Foo/Bar" resolves to GMT and is
				// rejected.
				throw new ParseException(ParseErrorReason.ILLEGAL_LITERAL_ARGUMENT, arg2.mStartIndexOfToken,
						arg2.mEndIndexOfToken);
			}
		}
    	
    }

    @Override
    protected Object calculateFunction(
        Vector<FunctionArgumentNodeResult> anArguments, 
        FormulaCalculationInfo aInfo
        ) throws CalculateException 
    {
        int dayOfWeek;
    	FunctionArgumentNodeResult arg1 = anArguments.elementAt(0);
        if (!ResultType.isStringCompatible(arg1.mResult)) {
            throw new CalculateException(
                CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE, 
                arg1.mStartIndexOfToken, 
                arg1.mEndIndexOfToken
                );
        }
        // At calculation time the day name must match a constant, in any letter case.
        // Anything else fails with ILLEGAL_ARGUMENT.
        if(SUNDAY.equalsIgnoreCase(arg1.mResult.toString())) {
        	dayOfWeek = java.util.Calendar.SUNDAY;
        } else if (MONDAY.equalsIgnoreCase(arg1.mResult.toString())) {
        	dayOfWeek = java.util.Calendar.MONDAY;
        } else {
            throw new CalculateException(
                    CalculateErrorReason.ILLEGAL_ARGUMENT, 
                    arg1.mStartIndexOfToken, 
                    arg1.mEndIndexOfToken
                    );
        }
        
        // The calendar is built in the requested zone, so the day boundaries and midnight are
        // those of that zone and not of the JVM default.
        GregorianCalendar gc = new GregorianCalendar(getTimeZoneFromArgs(anArguments, 1));
        gc.setTimeInMillis(aInfo.getCurrentTimeMillis());
        // With the first day of week set to the chosen day, the later DAY_OF_WEEK set lands within
        // the current week. On a Wednesday with Monday chosen it moves back two days; on a Sunday
        // with Monday chosen it moves back six.
        gc.setFirstDayOfWeek(dayOfWeek);
        
        // Clearing the time fields leaves them at zero when the calendar recomputes, so the result
        // is midnight. HOUR_OF_DAY, HOUR and AM_PM are all cleared because the calendar may
        // resolve the hour from either form.
        gc.clear(Calendar.MILLISECOND);      // milliseconds
		gc.clear(Calendar.SECOND);       // seconds
		gc.clear(Calendar.MINUTE);       // minutes
		gc.clear(Calendar.AM_PM);
		gc.clear(Calendar.HOUR_OF_DAY);       // hours
		gc.clear(Calendar.HOUR);       // hours
        
        
        gc.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        // getTimeInMillis recomputes the instant from the adjusted fields; the long is boxed to
        // match the declared NUMBER type.
        return gc.getTimeInMillis();
    }

    @Override
    public boolean isConstant() {
        // Not constant, because the value depends on the current time read at each calculation.
        return false;
    }

    @Override
    public Object getResultType(FormulaTree aParentTree) {
        return ResultType.NUMBER;
    }
}
