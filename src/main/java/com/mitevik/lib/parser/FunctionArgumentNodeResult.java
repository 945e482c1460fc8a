package com.mitevik.lib.parser;

/**
 * Wraps the result of a function argument together with the start and end indexes of its token. 
 * Function argument lists are returned as a vector of instances of this class.
 */
public class FunctionArgumentNodeResult
{
	/**
	 * Indexes relative to expression start, can be used to mark problems relative to a token in the parsed expression 
	 */
	public final int mStartIndexOfToken, mEndIndexOfToken;
	public final Object mResult;

	/**
	 * FormulaTree passes offset + length as the end, which is the position of the closing ')', one
	 * past the argument.
	 */
	public FunctionArgumentNodeResult(Object pResult, int pStartIndexOfToken, int pEndIndexOfToken) 
	{
		mResult = pResult;
		mStartIndexOfToken = pStartIndexOfToken;
		mEndIndexOfToken = pEndIndexOfToken;
	}
}
