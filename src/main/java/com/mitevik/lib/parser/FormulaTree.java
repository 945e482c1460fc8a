package com.mitevik.lib.parser;

import java.util.Vector;

/**
 * Implementation of a binary tree that is used as internal representation of a formula.
 */
public class FormulaTree 
{
	/**
	 * The root node of the tree. May be null if the formula is empty.
	 */
	protected FormulaNodeBase mRoot;
	/**
	 * The node that is currently accepting additional nodes. Only the nodes on the path from a leaf node
	 * up to the root are allowed to have additional child nodes. 
	 */
	protected FormulaNodeBase mCurrentNode;
	/**
	 * Offset that is added to incoming token indexes so that they refer to positions in the complete formula.
	 */
	protected int mTokenIndexOffset;
	/**
	 * Length of the token this tree is constructed from. 
	 */
	protected int mTokenLength;
	/**
	 * Is true if this tree is constructed from a function argument list. Function arguments are returned as a
	 * {@link Vector}.
	 */
	protected boolean mFunctionArgumentTree;
	
	/**
	 * Creates a new empty formula tree.
	 * 
	 * @param pTokenIndexOffset   see {@link #mTokenIndexOffset} 
	 * @param pTokenLength        see {@link #mTokenLength}
	 * @param pFunctionArgumentTree  see {@link #mFunctionArgumentTree}
	 */
	public FormulaTree(int pTokenIndexOffset, int pTokenLength, boolean pFunctionArgumentTree) 
	{
		// Every node position is stored as local index plus this offset, so an argument tree
		// reports indexes in the full formula. E.g. in "Max(1,2)" the argument tree has offset 4,
		// and its "2" at local 2 gets index 6.
		mTokenIndexOffset = pTokenIndexOffset;
		mTokenLength = pTokenLength;
		mFunctionArgumentTree = pFunctionArgumentTree;
	}
	
	/**
	 * @return   root node of the tree. May be null.   
	 */
	public FormulaNodeBase getRoot()
	{
		return mRoot;
	}

	/**
	 * Calculates the result of the formula tree.
	 * 
	 * @param pCalculateInfo      reference to a {@link FormulaCalculationInfo} instance.
	 * @return                    result of the formula calculation. If this tree is a function argument tree 
	 *                            a {@link Vector} of function arguments is returned.
	 * 
	 * @throws CalculateException if the calculation fails
	 */
	public Object getResult(FormulaCalculationInfo pCalculateInfo) throws CalculateException 
	{
		// An empty tree yields null for a plain formula but an empty Vector for an argument list,
		// so "F()" still hands its function a Vector.
		if (mRoot == null) 
		{
			// Function arguments are returned as instances of Vector.
			if (!mFunctionArgumentTree) 
			{
				return null;
			}
			else
			{
				return new Vector();
			}
		}
		
		// A root that already yields a Vector is passed through. Any other value is wrapped with
		// the span of the whole argument text, offset to offset + length.
		Object result = mRoot.getResult(pCalculateInfo);
		// A single function argument is wrapped into a Vector, too.
		if (mFunctionArgumentTree && !(result instanceof Vector))
		{
			Vector args = new Vector();
			// Mark that the result comes from a node that has the corresponding indexes. 
			args.add(new FunctionArgumentNodeResult(result, mTokenIndexOffset, mTokenIndexOffset + mTokenLength));
			return args;
		}
		else
		{
			return result;
		}
	}

	/**
	 * Returns the type of the result.
	 *  
	 * @return    result type of the tree. If this tree is a function argument tree a {@link Vector} of 
	 *            function argument types is returned.
	 */
	public Object getResultType()
	{
		if (mRoot == null) 
		{
			// Function arguments are returned as instances of Vector.
			if (!mFunctionArgumentTree) 
			{
				return null;
			}
			else
			{
				return new Vector();
			}
		}

		// Same layout as getResult, so argument types and argument values line up. A non-Vector
		// type must be a ResultType, or the cast below throws.
		Object result = mRoot.getResultType();
		// Add the result to a Vector. See getResult() above
		if (mFunctionArgumentTree && !(result instanceof Vector))
		{
			Vector args = new Vector();
			// Mark that the type comes from a node that has the corresponding indexes. 
			args.add(new FunctionArgumentNodeResultType((ResultType) result, mTokenIndexOffset, mTokenIndexOffset + mTokenLength));
			return args;
		}
		else
		{
			return result;
		}
	}
	
	/**
	 * Convenience method that takes the result of a formula calculation and returns it as long value. 
	 *  
	 * @param pCalculateInfo      see {@link #getResult(FormulaCalculationInfo)}
	 * @return                    the result as long. If the calculated result is null {@literal 0} is returned.
	 * 
	 * @throws CalculateException if the calculation fails
	 */	
	public long getResultAsLong(FormulaCalculationInfo pCalculateInfo) throws CalculateException
	{
		// An empty plain tree gives 0. A non-null result that isn't a Number throws
		// ClassCastException.
		Object result = getResult(pCalculateInfo);
		if (result == null)
		{
			return 0;
		}
		return ((Number) result).longValue();
	}
	
	/**
	 * Convenience method that takes the result of a formula calculation and returns it as boolean 
	 * value. A null value results in false.
	 *  
	 * @param pCalculateInfo      see {@link #getResult(FormulaCalculationInfo)}
	 * @return                    the result as boolean
	 * 
	 * @throws CalculateException if the calculation fails
	 */	
	public boolean getResultAsBoolean(FormulaCalculationInfo pCalculateInfo) throws CalculateException
	{
		Object result = getResult(pCalculateInfo);
		// A non-null result that isn't a Boolean throws ClassCastException.
		return (result != null && (Boolean) result);
	}

	/**
	 * Convenience method that takes the result of a formula calculation and returns it as string.
	 *  
	 * @param pCalculateInfo      see {@link #getResult(FormulaCalculationInfo)}
	 * @return                    the result as string or null if the result is null
	 * 
	 * @throws CalculateException if the calculation fails
	 */	
	public String getResultAsString(FormulaCalculationInfo pCalculateInfo) throws CalculateException
	{
		Object result = getResult(pCalculateInfo);
		return result == null ? null : result.toString();
	}
	
	/**
	 * @return    true if the formula always produces the same result, i.e. it can be calculated once.
	 */
	public boolean isConstant()
	{
		// An empty tree counts as constant.
		return mRoot == null || mRoot.isConstant();
	}
	
	/**
	 * Checks if the new node matches the expected type of the current node. If the types match the node 
	 * is inserted and mCurrentNode is changed to the new node. 
	 * 
	 * @param pNode  the new node
	 * @return     true if the node was inserted, false if it couldn't be inserted
	 */
	protected boolean addNewNodeDependingOnResultType(FormulaNodeBase pNode)
	{
		// The first node inserted becomes the root.
		if (mCurrentNode == null)
		{
			mRoot = pNode;
		}
		else if (mCurrentNode instanceof NegateNumberNode)
		{
			// A pending unary minus accepts only a number-typed operand. An operand whose type is
			// a Vector fails the cast.
			if (ResultType.isNumberType((ResultType) pNode.getResultType()))
			{
				((NegateNumberNode) mCurrentNode).setmChild(pNode);
			}
			else
			{
				return false; // Types didn't match, can't use the node!
			}
		}
		else if (mCurrentNode instanceof NegateBooleanNode)
		{
			if (ResultType.isBooleanType((ResultType) pNode.getResultType()))
			{
				((NegateBooleanNode) mCurrentNode).setmChild(pNode);
			}
			else
			{
				return false; // Types didn't match, can't use the node!
			}
		}
		else if (mCurrentNode instanceof OperatorNode)
		{
			((OperatorNode) mCurrentNode).setmRight(pNode);
		}
		else
		{
			// Must be an operand, can't have 2 operands in a row like "1 2 + 3".
			return false;
		}
		// The new operand is now the deepest node. The next operator climbs from here through the
		// parent chain.
		mCurrentNode = pNode;
		return true;
	}

	public void addNumberNode(long pValue, int pStart, int pEnd) throws ParseException
	{
		// The node is built with the current node as its parent before insertion. If insertion
		// fails, the node is discarded and the error spans the literal.
		if (!addNewNodeDependingOnResultType(new NumberNode(this, pValue, mCurrentNode, pStart + mTokenIndexOffset, pEnd + mTokenIndexOffset)))
			throw new ParseException(ParseErrorReason.UNEXPECTED_NUMBER_TOKEN, pStart + mTokenIndexOffset, pEnd + mTokenIndexOffset);
	}

	public void addBooleanNode(boolean pValue, int pStart, int pEnd) throws ParseException
	{
		if (!addNewNodeDependingOnResultType(new BooleanNode(this, pValue, mCurrentNode, pStart + mTokenIndexOffset, pEnd + mTokenIndexOffset)))
			throw new ParseException(ParseErrorReason.UNEXPECTED_BOOLEAN_TOKEN, pStart + mTokenIndexOffset, pEnd + mTokenIndexOffset);
	}

	public void addStringNode(String pString, CharSequence pExpression, int pStart, int pEnd) throws ParseException
	{
		if (!addNewNodeDependingOnResultType( 
				new StringLiteralNode(this, pString, mCurrentNode, pStart + mTokenIndexOffset, pEnd + mTokenIndexOffset)))
		{
			throw new ParseException(ParseErrorReason.UNEXPECTED_STRING_TOKEN, pStart + mTokenIndexOffset, pEnd + mTokenIndexOffset);
		}
	}
	
	public void addFunctionNode(String pFunctionName, FormulaTree pArgumentList, FunctionProvider pFunctionProvider, CharSequence pExpression, int pStart, int pEnd) throws ParseException
	{
		if (!addNewNodeDependingOnResultType( 
				pFunctionProvider.createNodeForFunction(this, pFunctionName, pArgumentList, mCurrentNode, pStart + mTokenIndexOffset, pEnd + mTokenIndexOffset)))
		{
			throw new ParseException(ParseErrorReason.UNEXPECTED_FUNCTION_TOKEN, pStart + mTokenIndexOffset, pEnd + mTokenIndexOffset);
		}
	}

	public void addParenthesisNode(FormulaTree pChild, CharSequence pExpression, int pStart, int pEnd) throws ParseException 
	{
		if (!addNewNodeDependingOnResultType( 
				new ParenthesisNode(this, pChild, mCurrentNode, pStart + mTokenIndexOffset, pEnd + mTokenIndexOffset)))
		{
			throw new ParseException(ParseErrorReason.UNEXPECTED_PARENTHESIS_TOKEN, pStart + mTokenIndexOffset, pEnd + mTokenIndexOffset);
		}
	}
	
	/**
	 * A minus is binary after an operand and unary otherwise: "1 - 2" adds MINUS, while "-2" and
	 * "1 * -2" add a negate node waiting for its operand. NegateNumberNode is also an OperandNode,
	 * so it must be tested first.
	 */
	public void addMinusSignNode(int pStart, int pEnd) throws ParseException
	{
		// Handle the special case of a minus sign after an operator (or at the beginning of a term).
		// Don't interpret the minus sign as an operator but convert it into a negate node and attach it as 
		// right child of the current node.  
		if (mCurrentNode instanceof NegateNumberNode)
		{
			// 1 + -- 2
			throw new ParseException(ParseErrorReason.UNEXPECTED_OPERATOR_TOKEN, pStart + mTokenIndexOffset, pEnd + mTokenIndexOffset);
		}
		else if (mCurrentNode instanceof OperandNode)
		{
			// There is a preceding operand, so this is a normal minus operator.
			addOperatorNode(Operator.MINUS, pStart, pEnd);
			return;
		}
		else if (mCurrentNode == null)
		{
			// At the beginning of an expression: mRoot is still null, so we can simply create the new node and use it as root 
			mCurrentNode = new NegateNumberNode(this, null, pStart + mTokenIndexOffset, pEnd + mTokenIndexOffset);
			mRoot = mCurrentNode;
		}
		else
		{
			// It's an operator node without a right child.
			OperatorNode currentNodeAsOperator = (OperatorNode) mCurrentNode;
			// Operands and negate nodes were handled above, so the current node is an operator
			// still awaiting its right operand.
			assert currentNodeAsOperator.getmLeft() != null;
			assert currentNodeAsOperator.getmRight() == null;
			// 1 + -2
			mCurrentNode = new NegateNumberNode(this, (OperatorNode) mCurrentNode, pStart + mTokenIndexOffset, pEnd + mTokenIndexOffset);
			// Attach the negate node as right child of the operator. 
			currentNodeAsOperator.setmRight(mCurrentNode);
		}
	}
	
	/**
	 * Same layout as addMinusSignNode, but '!' is always unary. After any operand, including a
	 * negate node, it is rejected.
	 */
	public void addNotNode(int pStart, int pEnd) throws ParseException
	{
		if (mCurrentNode instanceof NegateNumberNode || mCurrentNode instanceof OperandNode)
		{
			// Can't get a not operator after an operand or a negate node
			throw new ParseException(ParseErrorReason.UNEXPECTED_OPERATOR_TOKEN, pStart + mTokenIndexOffset, pEnd + mTokenIndexOffset);
		}
		else if (mCurrentNode == null)
		{
			// At the beginning of an expression: mRoot is still null, so we can simply create the new node and use it as root 
			mCurrentNode = new NegateBooleanNode(this, null, pStart + mTokenIndexOffset, pEnd + mTokenIndexOffset);
			mRoot = mCurrentNode;
		}
		else
		{
			// It's an operator node without a right child.
			OperatorNode currentNodeAsOperator = (OperatorNode) mCurrentNode;
			assert currentNodeAsOperator.getmLeft() != null;
			assert currentNodeAsOperator.getmRight() == null;
			mCurrentNode = new NegateBooleanNode(this, (OperatorNode) mCurrentNode, pStart + mTokenIndexOffset, pEnd + mTokenIndexOffset);
			// Attach the negate node as right child of the operator. 
			currentNodeAsOperator.setmRight(mCurrentNode);
		}
	}

	/**
	 * A binary operator needs a completed operand on its left. The current node is an operand only
	 * after one was inserted.
	 */
	public void addOperatorNode(Operator pOperator, int pStart, int pEnd) throws ParseException
	{
		if (mCurrentNode instanceof OperandNode && !(mCurrentNode instanceof NegateNumberNode))
		{
			// The separator ignores precedence and always takes the whole tree so far as its left
			// side. So in "a+b, c" the first argument is "a+b".
			if (pOperator == Operator.SEPARATOR)
			{
				// An argument separator becomes the new root with the complete tree as left subtree.
				OperatorNode operatorNode = new OperatorNode(pOperator, this, null, pStart + mTokenIndexOffset, pEnd + mTokenIndexOffset);
				operatorNode.setmLeft(mRoot);
				mCurrentNode = operatorNode;
				mRoot = operatorNode;
			}
			else
			{
				// Start at the current node and go up node by node until we find the right position 
				// for the new operator
				traverseTreeToInsertOperator(pOperator, pStart, pEnd);
			}
		}
		else // ...if not an operand node
		{
			// Can't have 2 operators in a row (such as +*) 
			throw new ParseException(ParseErrorReason.UNEXPECTED_OPERATOR_TOKEN, pStart + mTokenIndexOffset, pEnd + mTokenIndexOffset);
		}
	}

	/**
	 * Climbs from the current operand to the first operator with a strictly lower precedence
	 * level. The new operator becomes that node's right child and takes over its old right
	 * subtree. Equal levels keep climbing, so "1 - 2 - 3" groups as "(1 - 2) - 3". If '*' has a
	 * higher level than '+', "1 + 2 * 3" puts '*' under '+' with 2 as its left operand.
	 */
	private void traverseTreeToInsertOperator(Operator pOperator, int pStart, int pEnd)
	{
		FormulaNodeBase node = mCurrentNode;
		while (node != null)
		{
			if (node instanceof OperatorNode && ((OperatorNode) node).getmOperator().mPrecendenceLevel < pOperator.mPrecendenceLevel)
			{
				// Cut the existing right subtree and attach it as left subtree of the new operator node.
				OperatorNode newOperatorNode = new OperatorNode(pOperator, this, node, pStart + mTokenIndexOffset, pEnd + mTokenIndexOffset);
				newOperatorNode.setmLeft(((OperatorNode) node).getmRight());
				((OperatorNode) node).setmRight(newOperatorNode);
				mCurrentNode = newOperatorNode;
				break;
			}
			node = node.getmParent();
		}
		// This also covers a tree holding a single operand.
		if (node == null)
		{
			// No operator with a lower precedence was found: the complete tree becomes the left subtree 
			// of the new operator node. 
			OperatorNode newOperatorNode = new OperatorNode(pOperator, this, null, pStart + mTokenIndexOffset, pEnd + mTokenIndexOffset);
			newOperatorNode.setmLeft(mRoot);
			mCurrentNode = newOperatorNode;
			mRoot = newOperatorNode; // That's now the root of the complete tree
		}
	}

	/**
	 * @return the mFunctionArgumentTree
	 */
	public boolean ismFunctionArgumentTree()
	{
		return mFunctionArgumentTree;
	}

	/**
	 * @return the mTokenIndexOffset
	 */
	public int getmTokenIndexOffset()
	{
		return mTokenIndexOffset;
	}
}
