/*
 * Unary minus operand that FormulaTree.addMinusSignNode builds when no operand precedes the minus,
 * as in "-2" or "1 + -2"; its number-typed child is attached later.
 */
package com.mitevik.lib.parser;

/**
 * Represents the negate operator for long values (unary minus).
 */
public class NegateNumberNode extends NegateNodeBase
{
	public NegateNumberNode(FormulaTree pTree, FormulaNodeBase pParent, int pStartIndexOfToken, int pEndIndexOfToken)
	{
		super(pTree, pParent, pStartIndexOfToken, pEndIndexOfToken);
	}
	
	@Override
	protected Object calculateResult(FormulaCalculationInfo pCalculateInfo) throws CalculateException
	{
		Object childResult = mChild.getResult(pCalculateInfo);
		if (childResult instanceof Number)
		{
			// Any Number is reduced to long before negating, so the result is always a Long: a
			// child of 5 gives -5.
			return -((Number) childResult).longValue();
		}
		else if (childResult instanceof Boolean)
		{
			throw new CalculateException(CalculateErrorReason.UNEXPECTED_BOOLEAN_TOKEN, getmStartIndexOfToken(), getmEndIndexOfToken());
		}
		else
		{
			throw new CalculateException(CalculateErrorReason.UNEXPECTED_STRING_TOKEN, getmStartIndexOfToken(), getmEndIndexOfToken());
		}
	}
	
	@Override
	public Object getResultType()
	{
		return ResultType.NUMBER;
	}
}
