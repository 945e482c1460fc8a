/*
 * Tests whether the first string argument begins with the second and returns a Boolean. The
 * constructor demands exactly two string-compatible arguments at parse time, and calculateFunction
 * checks the evaluated values again before comparing them with String.startsWith.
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

public class StartsWith extends FunctionNode {

	public static final String FUNCTION_NAME = "StartsWith";

	public StartsWith(FormulaTree aTree,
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
		// Exactly two arguments: the text to test, then the prefix.
		if (resultTypes.size() != 2) {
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
		if (!ResultType.isStringCompatibleType(argumentType.mType)) {
			throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE,
					argumentType.mStartIndexOfToken, argumentType.mEndIndexOfToken);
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
		FunctionArgumentNodeResult argument1 = aArgumentsResult.elementAt(0);
		// Types are checked again on the evaluated values, since the parse-time check covered only
		// declared types; a mismatch is reported at the offending argument's token span.
		if (!ResultType.isStringCompatible(argument1.mResult)) {
			throw new CalculateException(
					CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
					argument1.mStartIndexOfToken, argument1.mEndIndexOfToken);
		}
		// Both values are compared through toString. The test is case-sensitive, and an empty
		// prefix yields true: "abc" with prefix "" is true, while "abc" with prefix "Ab" is false.
		FunctionArgumentNodeResult argument2 = aArgumentsResult.elementAt(1);
		if (!ResultType.isStringCompatible(argument2.mResult)) {
			throw new CalculateException(
					CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
					argument2.mStartIndexOfToken, argument2.mEndIndexOfToken);
		}

		// compare arguments as strings
        return argument1.mResult.toString().startsWith(argument2.mResult.toString());

	}

	/**
	 * Method to get function result type
	 *
	 */
	@Override
	public Object getResultType(FormulaTree aTree) {
		// Matches the Boolean returned by String.startsWith.
		return ResultType.BOOLEAN;
	}

}
