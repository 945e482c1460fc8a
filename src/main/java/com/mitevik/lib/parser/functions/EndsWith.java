/*
 * Implements a two-argument formula function that tells whether the first string ends with the
 * second, yielding a Boolean. The constructor checks at parse time for exactly two arguments with
 * string-compatible static types; calculateFunction checks the computed values again before
 * comparing their toString forms.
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

public class EndsWith 
       extends FunctionNode
{
	//
	// Constants
	//
	public final static String FUNCTION_NAME = "EndsWith";
	
	
	
	public 						EndsWith(FormulaTree		inFunctionSubtree,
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
		// Each entry in the type vector carries one argument's static type and token span, so a
		// mismatch is reported at that argument.
		Vector argumentTypeVector = (Vector)inArgumentsTree.getResultType();	
		if(argumentTypeVector.size() != 2) {
			throw new ParseException(ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS,
									 inStartIndexOfToken,
									 inEndIndexOfToken);
		}
		FunctionArgumentNodeResultType firstArgumentType = (FunctionArgumentNodeResultType)argumentTypeVector
				.elementAt(0);
		if(!ResultType.isStringCompatibleType(firstArgumentType.mType))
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
	}

	protected Object			calculateFunction(Vector<FunctionArgumentNodeResult>	inArguments,
												  FormulaCalculationInfo 			inFormulaCalculationInfo) 
				throws CalculateException
	{
		
		FunctionArgumentNodeResult mainString = inArguments.elementAt(0);
		FunctionArgumentNodeResult suffix = inArguments.elementAt(1);
		
		// Both run-time values must be string-compatible; the first failing one raises an error at
		// its own tokens, so the main string is reported before the suffix.
		if (!ResultType.isStringCompatible(mainString.mResult)) {
			throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
										 mainString.mStartIndexOfToken,
										 mainString.mEndIndexOfToken);
		}
		if (!ResultType.isStringCompatible(suffix.mResult)) {
			throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
										 suffix.mStartIndexOfToken,
										 suffix.mEndIndexOfToken);
		}
		// String.endsWith is case-sensitive and true for an empty suffix, e.g. "report.CSV" with
		// ".csv" gives false while "abc" with "" gives true.
		return Boolean.valueOf(mainString.mResult.toString().endsWith(suffix.mResult.toString()));
	}


	
	public Object				getResultType(FormulaTree		inFormulaTree)
	{
		// Declared BOOLEAN regardless of the arguments, matching the Boolean built in
		// calculateFunction.
		return ResultType.BOOLEAN;
	}
}
