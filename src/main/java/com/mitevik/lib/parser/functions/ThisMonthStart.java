/*
 * Returns the millisecond time produced by taking the calculation's current time in the time zone
 * named by the single string argument and passing the calendar through
 * CalendarUtil.roundOffToMonth. The constructor checks the argument count and type. When the
 * argument is a string literal, it also rejects an unrecognised zone at parse time rather than
 * letting it silently become GMT.
 */
package com.mitevik.lib.parser.functions;

import com.mitevik.lib.parser.CalculateException;
import com.mitevik.lib.parser.FormulaCalculationInfo;
import com.mitevik.lib.parser.FormulaNodeBase;
import com.mitevik.lib.parser.FormulaTree;
import com.mitevik.lib.parser.FunctionArgumentNodeResult;
import com.mitevik.lib.parser.FunctionArgumentNodeResultType;
import com.mitevik.lib.parser.FunctionNode;
import com.mitevik.lib.parser.ParseErrorReason;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.parser.ResultType;
import com.mitevik.lib.parser.StringLiteralNode;
import com.mitevik.lib.util.CalendarUtil;

import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Takes one time zone argument.
 *
 */
public class ThisMonthStart extends FunctionNode {

	public static final String FUNCTION_NAME = "ThisMonthStartMillis";

	public ThisMonthStart(FormulaTree aTree,
		FormulaTree aArgumentsTree, FormulaNodeBase aFormulaTreeNode,
		int aStartIndexOfToken, int aEndIndexOfToken)
	throws ParseException {
		super(aTree, aArgumentsTree, aFormulaTreeNode, aStartIndexOfToken,
			aEndIndexOfToken);

		// A call with no argument list is reported as a wrong argument count.
		if (aArgumentsTree == null) {
			throw new ParseException(ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS,
				aStartIndexOfToken, aEndIndexOfToken);
		}

		Vector resultTypes = (Vector) aArgumentsTree.getResultType();
		if (resultTypes.size() != 1) {
			throw new ParseException(ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS,
				aStartIndexOfToken, aEndIndexOfToken);
		}

		FunctionArgumentNodeResultType argumentType = (FunctionArgumentNodeResultType) resultTypes.elementAt(0);
		if (!ResultType.isStringCompatibleType(argumentType.mType)) {
			throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE,
				argumentType.mStartIndexOfToken, argumentType.mEndIndexOfToken);
		}

		// an unknown time zone id falls back to GMT
		FormulaNodeBase firstArgumentRoot = aArgumentsTree.getRoot();
		// Only a literal can be checked here; a zone computed by an expression is known only
		// during calculation.
		if(firstArgumentRoot instanceof StringLiteralNode) {
			String timeZone = ((StringLiteralNode) firstArgumentRoot).mString;
			TimeZone time = TimeZone.getTimeZone(timeZone);
			// TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a GMT result
			// for any text other than "GMT" itself marks the literal as unknown, as with
			// "Nowhere/City".
			if(!"GMT".equals(timeZone) && "GMT".equals(time.getID())){
				throw new ParseException(ParseErrorReason.ILLEGAL_LITERAL_ARGUMENT,
					argumentType.mStartIndexOfToken, argumentType.mEndIndexOfToken);
			}
		}
	}

	/**
	 * Method to calculate function
	 *
	 */
	@Override
	protected Object calculateFunction(Vector<FunctionArgumentNodeResult> aArgumentsResult, FormulaCalculationInfo aFormulaCalculationInfo) throws CalculateException {

		GregorianCalendar calendar = new GregorianCalendar(getTimeZoneFromArgs(aArgumentsResult, 0));
		// The current time is taken from the calculation info rather than read from the system
		// clock here.
		calendar.setTimeInMillis(aFormulaCalculationInfo.getCurrentTimeMillis()); // current time
		CalendarUtil.roundOffToMonth(calendar);
		return calendar.getTimeInMillis();

	}

	/**
	 * Method to get function result type
	 *
	 */
	@Override
	public Object getResultType(FormulaTree aTree) {
		return ResultType.NUMBER;
	}

	@Override
	public boolean isConstant() {
		// The result changes with the current time supplied at calculation, so the node reports
		// itself as not constant.
		return false;
	}
}
