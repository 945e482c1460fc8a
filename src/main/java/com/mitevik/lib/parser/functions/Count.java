/*
 * Implements a one-argument formula function that counts elements: a single string-compatible
 * value counts as one, and a string-compatible set yields its size. The constructor accepts either
 * static type at parse time, and calculateFunction chooses between them by the run-time value,
 * returning a Long.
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
import com.mitevik.lib.parser.SetBase;

import java.util.Vector;

public class Count 
extends FunctionNode
{
	//
	// Constants
	//
	public final static String FUNCTION_NAME = "Count";



	public 						Count(FormulaTree		inFunctionSubtree,
								 	     FormulaTree		inArgumentsTree,
								 	     FormulaNodeBase 	inParent,
									     int				inStartIndexOfToken,
									     int				inEndIndexOfToken)
	throws ParseException
	{
		super(inFunctionSubtree,
			  inArgumentsTree,
			  inParent,
			  inStartIndexOfToken,
			  inEndIndexOfToken);

		if (inArgumentsTree == null) { // Always has arguments
		    throw new ParseException(ParseErrorReason.ARGUMENTS_MISSING,
				    				 inStartIndexOfToken,
				    				 inEndIndexOfToken);
		}
		Vector argumentTypeVector = (Vector)inArgumentsTree.getResultType();	
		if(argumentTypeVector.size() != 1) {
			throw new ParseException(ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS,
									 inStartIndexOfToken,
									 inEndIndexOfToken);
		}
		FunctionArgumentNodeResultType firstArgumentType = (FunctionArgumentNodeResultType)argumentTypeVector
				.elementAt(0);
		// Both a plain value and a set are allowed, so the argument is rejected only when it
		// matches neither type.
		if(!ResultType.isStringCompatibleType(firstArgumentType.mType) && !ResultType.isStringCompatibleSetType(firstArgumentType.mType))
		{
			throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE,
									 firstArgumentType.mStartIndexOfToken,
									 firstArgumentType.mEndIndexOfToken);
		}
	}

	protected Object			calculateFunction(Vector<FunctionArgumentNodeResult>	inArguments,
												  FormulaCalculationInfo 			inFormulaCalculationInfo)
				throws CalculateException
	{

		FunctionArgumentNodeResult context = inArguments.elementAt(0);

		// A single value counts as one element
		if (ResultType.isStringCompatible(context.mResult)) {
			return Long.valueOf(1l);
		}
		else if (ResultType.isStringCompatibleSet(context.mResult)) {
			return Long.valueOf( ((SetBase)context.mResult).size() );
		}

		// Reached when the value is neither a string-compatible value nor such a set; the error
		// carries the argument's token span.
		throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
				 					 context.mStartIndexOfToken,
				 					 context.mEndIndexOfToken);
	}

	public Object				getResultType(FormulaTree		inFormulaTree)
	{
		// Both branches return a Long, matching the declared NUMBER type.
		return ResultType.NUMBER;
	}
}
