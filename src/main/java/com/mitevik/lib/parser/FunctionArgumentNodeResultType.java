package com.mitevik.lib.parser;

/**
 * Wraps the result type of a function argument together with the start and end indexes of its token. 
 * Function argument types are returned as a vector of instances of this class.
 */
public class FunctionArgumentNodeResultType
{
	/**
	 * Indexes relative to expression start, can be used to mark problems relative to a token in the parsed expression 
	 */
	public final int mStartIndexOfToken, mEndIndexOfToken;
	public final ResultType mType;

	/**
	 * FormulaTree.getResultType builds this with the same span as the matching
	 * FunctionArgumentNodeResult, so type and calculation errors point at the same text.
	 */
	public FunctionArgumentNodeResultType(ResultType pType, int pStartIndexOfToken, int pEndIndexOfToken) 
	{
		mType = pType;
		mStartIndexOfToken = pStartIndexOfToken;
		mEndIndexOfToken = pEndIndexOfToken;
	}
}
