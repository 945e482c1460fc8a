/*
 * Shared base for unary minus and logical not nodes: it holds the single child, which the tree
 * sets after construction, and caches whether that child is constant.
 */
package com.mitevik.lib.parser;

/**
 * Base class for nodes that represent "(-)x" or "(!)x".
 */
public abstract class NegateNodeBase extends OperandNode
{
	protected FormulaNodeBase mChild;

	private Boolean mChildIsConstant;

	protected NegateNodeBase(FormulaTree pTree, FormulaNodeBase pParent, int pStartIndexOfToken, int pEndIndexOfToken)
	{
		super(pTree, pParent, pStartIndexOfToken, pEndIndexOfToken);
	}
	
	@Override
	public boolean isConstant()
	{
		// Worked out on the first call and kept, so mChild must already be set.
		if (mChildIsConstant == null)
			mChildIsConstant = mChild.isConstant();
		return mChildIsConstant;
	}

	public FormulaNodeBase getmChild()
	{
		return mChild;
	}

	public void setmChild(FormulaNodeBase pChild)
	{
		mChild = pChild;
	}
}
