/*
 * Logical not operand: FormulaTree.addNotNode creates it without a child, and
 * addNewNodeDependingOnResultType later attaches a child only if its type is boolean.
 */
package com.mitevik.lib.parser;

public class NegateBooleanNode extends NegateNodeBase
{
	public NegateBooleanNode(FormulaTree pTree, FormulaNodeBase pParent, int pStartIndexOfToken, int pEndIndexOfToken)
	{
		super(pTree, pParent, pStartIndexOfToken, pEndIndexOfToken);
	}
	
	protected Object calculateResult(FormulaCalculationInfo pCalculateInfo) throws CalculateException
	{
		Object childResult = mChild.getResult(pCalculateInfo);
		// The child is evaluated and a Boolean is inverted; a Number or any other result, null
		// included, throws a CalculateException that spans this node's token.
		if (childResult instanceof Boolean)
		{
			return !((Boolean) childResult);
		}
		else if (childResult instanceof Number)
		{
			throw new CalculateException(CalculateErrorReason.UNEXPECTED_NUMBER_TOKEN, getmStartIndexOfToken(), getmEndIndexOfToken());
		}
		else 
		{
			throw new CalculateException(CalculateErrorReason.UNEXPECTED_STRING_TOKEN, getmStartIndexOfToken(), getmEndIndexOfToken());
		}
	}
	
	@Override
	public Object getResultType()
	{
		return ResultType.BOOLEAN;
	}
}
