/*
 * Returns the current time in milliseconds as a formula value, taking it from the
 * FormulaCalculationInfo passed to each calculation instead of reading a clock here.
 */
package com.mitevik.lib.parser.functions;

import com.mitevik.lib.parser.CalculateException;
import com.mitevik.lib.parser.FormulaCalculationInfo;
import com.mitevik.lib.parser.FormulaNodeBase;
import com.mitevik.lib.parser.FormulaTree;
import com.mitevik.lib.parser.FunctionArgumentNodeResult;
import com.mitevik.lib.parser.FunctionNode;
import com.mitevik.lib.parser.ParseErrorReason;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.parser.ResultType;

import java.util.Vector;

public class CurrentTime
       extends FunctionNode
{
	public final static String FUNCTION_NAME = "CurrentMillis";

	public						CurrentTime(FormulaTree		inFunctionSubtree,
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
		// The function takes no arguments, so any argument tree, even one holding a single
		// argument, is rejected as a wrong count.
		if (inArgumentsTree != null) {
			throw new ParseException(ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS,
									 inStartIndexOfToken,
									 inEndIndexOfToken);
		}
	}

	protected Object			calculateFunction(Vector<FunctionArgumentNodeResult>	inArguments,
												  FormulaCalculationInfo 			inFormulaCalculationInfo)
				throws CalculateException
	{
        return Long.valueOf(inFormulaCalculationInfo.getCurrentTimeMillis());
	}

	public Object				getResultType(FormulaTree		inFormulaTree)
	{
		return ResultType.NUMBER;
	}

	/**
	 * Returns false because the value comes from the calculation info and can differ from one
	 * calculation to the next.
	 */
	public boolean				isConstant()
	{
		return false;
	}
}
