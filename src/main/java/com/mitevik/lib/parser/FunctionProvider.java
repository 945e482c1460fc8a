package com.mitevik.lib.parser;

/**
 * This interface is used by the formula classes to create function nodes.
 */
public interface FunctionProvider 
{
	/**
	 * Creates a new instance of the subclass of {@link FunctionNode} that represents the function 
	 * with the name pFunctionName.
	 * 
	 * @param pTree          the tree the node is created for
	 * @param pFunctionName  name of the function to be created
	 * @param pArguments     tree with the arguments of the function. May be null for functions without 
	 *                       an argument list.
	 * @param pParent        parent node, null for the root node
	 * @param pIndexOfFunctionNameStartToken   start index of the function token
	 * @param pIndexOfFunctionNameEndToken     end index of the function token
	 * @return               node that will represent the function in the formula
	 * 
	 * @throws ParseException  if the function can't be instantiated
	 */
	FunctionNode createNodeForFunction(FormulaTree pTree, String pFunctionName, FormulaTree pArguments, FormulaNodeBase pParent, int pIndexOfFunctionNameStartToken, int pIndexOfFunctionNameEndToken) throws ParseException;
}
