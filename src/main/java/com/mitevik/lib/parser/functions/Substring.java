/*
 * Extracts part of a string by character index, with an optional end index, and returns it as a
 * string. The constructor accepts two or three arguments and checks their declared types.
 * calculateFunction checks the evaluated values and converts the indexes to int. It then delegates
 * to String.substring and turns an out-of-range error into a calculation error that points at the
 * index token found to be wrong.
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
import com.mitevik.lib.parser.ParseErrorReason;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.parser.ResultType;

import java.util.Vector;

public class Substring extends FunctionNode {

	public static final String FUNCTION_NAME = "Substring";

	public Substring(FormulaTree aTree,
			FormulaTree aArgumentsTree, FormulaNodeBase aFormulaTreeNode,
			int aStartIndexOfToken, int aEndIndexOfToken)
	throws ParseException {
		super(aTree, aArgumentsTree, aFormulaTreeNode, aStartIndexOfToken,
				aEndIndexOfToken);

		if (aArgumentsTree == null) {
			throw new ParseException(ParseErrorReason.ARGUMENTS_MISSING,
					aStartIndexOfToken, aEndIndexOfToken);
		}

		Vector resultTypes = (Vector) aArgumentsTree.getResultType();
		// Argument order is the string, the begin index, then an optional end index that is
		// excluded from the result.
		if (resultTypes.size() < 2 || resultTypes.size() > 3) {
			throw new ParseException(
					ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS,
					aStartIndexOfToken, aEndIndexOfToken);
		}

		FunctionArgumentNodeResultType argumentType = (FunctionArgumentNodeResultType) resultTypes
				.elementAt(0);
		if (!ResultType.isStringCompatibleType(argumentType.mType)) {
			throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE,
					argumentType.mStartIndexOfToken, argumentType.mEndIndexOfToken);
		}

		argumentType = (FunctionArgumentNodeResultType) resultTypes.elementAt(1);
		if (!ResultType.isNumberType(argumentType.mType)) {
			throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE,
					argumentType.mStartIndexOfToken, argumentType.mEndIndexOfToken);
		}

		if (resultTypes.size() == 3) {
		argumentType = (FunctionArgumentNodeResultType) resultTypes.elementAt(2);
			if (!ResultType.isNumberType(argumentType.mType)) {
				throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE,
						argumentType.mStartIndexOfToken, argumentType.mEndIndexOfToken);
			}
		}

	}

	/**
	 * Method to calculate function
	 *
	 */
	@Override
	protected Object calculateFunction(
			Vector<FunctionArgumentNodeResult> aArgumentsResult,
			FormulaCalculationInfo aFormulaCalculationInfo)
	throws CalculateException {

		// get arguments
		FunctionArgumentNodeResult string = aArgumentsResult.elementAt(0);
		FunctionArgumentNodeResult indexFrom = aArgumentsResult.elementAt(1);
		FunctionArgumentNodeResult indexTo = null;
		if (aArgumentsResult.size() == 3) {
			indexTo = aArgumentsResult.elementAt(2);
		}

		// Evaluated values are checked again because the parse-time check covered only declared
		// types; each failure points at its own argument's tokens.
		if (!ResultType.isStringCompatible(string.mResult)) {
			throw new CalculateException(
					CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
					string.mStartIndexOfToken, string.mEndIndexOfToken);
		}
		if (!ResultType.isNumber(indexFrom.mResult)) {
			throw new CalculateException(
					CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
					indexFrom.mStartIndexOfToken, indexFrom.mEndIndexOfToken);
		}
		if (indexTo != null && !ResultType.isNumber(indexTo.mResult)) {
			throw new CalculateException(
					CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
					indexTo.mStartIndexOfToken, indexTo.mEndIndexOfToken);
		}

		// intValue drops any fractional part, so 2.9 becomes 2.
		int beginIndex = ((Number) indexFrom.mResult).intValue();
		if (indexTo == null) {
			// With no end index the text runs to the end of the string, and begin must lie from 0
			// to the length: for "abc" a begin of 3 gives "" and a begin of 4 fails on the begin
			// token.
			try {
				return string.mResult.toString().substring(beginIndex);
			}
			catch (StringIndexOutOfBoundsException e) {
				throw new CalculateException(CalculateErrorReason.STRING_INDEX_OUT_OF_RANGE,
						indexFrom.mStartIndexOfToken, indexFrom.mEndIndexOfToken);
			}
		}
		else {
    		int endIndex = ((Number) indexTo.mResult).intValue();


    		// When String.substring rejects the pair, the catch picks the token to blame in this
    		// order: a negative begin points at the begin index; an end past the length points at
    		// the end index; anything left means begin exceeds end, so the span from begin through
    		// end is reported. For "abc", (1, 5) blames the end and (2, 1) blames both.
    		try {
    			return string.mResult.toString().substring(beginIndex, endIndex);
    		}
    		catch (StringIndexOutOfBoundsException e) {
    		    // find index which is wrong
    		    if (beginIndex < 0) {
    		        // index 'from'
        			throw new CalculateException(CalculateErrorReason.STRING_INDEX_OUT_OF_RANGE,
        					indexFrom.mStartIndexOfToken, indexFrom.mEndIndexOfToken);
    		    }
    		    else if (endIndex > string.mResult.toString().length()) {
    		        // index 'to'
        			throw new CalculateException(CalculateErrorReason.STRING_INDEX_OUT_OF_RANGE,
        					indexTo.mStartIndexOfToken, indexTo.mEndIndexOfToken);
    		    }
    		    else {
    		        // index to < index from
        			throw new CalculateException(CalculateErrorReason.STRING_INDEX_OUT_OF_RANGE,
        					indexFrom.mStartIndexOfToken, indexTo.mEndIndexOfToken);
    		    }
    		}
		}

	}

	/**
	 * Method to get function result type
	 *
	 */
	@Override
	public Object getResultType(FormulaTree aTree) {
		return ResultType.STRING;
	}

}
