/*
 * Leaf for a numeric literal: it stores the long as a boxed Number, always reports type NUMBER and
 * is always constant.
 */
package com.mitevik.lib.parser;

/**
 * Tree node implementation for numeric literals.
 */
public class NumberNode extends OperandNode
{
	private Number mNumber;
	
	public NumberNode(FormulaTree pTree, long pNumber, FormulaNodeBase pParent, int pStartIndexOfToken, int pEndIndexOfToken)
	{
		super(pTree, pParent, pStartIndexOfToken, pEndIndexOfToken);
		// Boxing turns the long into a Long, which calculateResult returns as is.
		mNumber = pNumber;
	}
	
	@Override
	protected Object calculateResult(FormulaCalculationInfo pCalculateInfo) throws CalculateException
	{
		return mNumber;
	}

	@Override
	public Object getResultType()
	{
		return ResultType.NUMBER;
	}
	
	@Override
	public boolean isConstant()
	{
		return true;
	}
}
