package com.mitevik.lib.parser;

/**
 * Subclass for nodes that represent an operand, e.g. literals, functions and negations.
 */
public abstract class OperandNode extends FormulaNodeBase
{
	/**
	 * An operand as the current node is what lets FormulaTree accept a following binary operator.
	 */
	protected OperandNode(FormulaTree pTree, FormulaNodeBase pParent, int pStartIndexOfToken, int pEndIndexOfToken)
	{
		super(pTree, pParent, pStartIndexOfToken, pEndIndexOfToken);
	}
}
