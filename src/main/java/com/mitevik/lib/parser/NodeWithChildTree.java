/*
 * Exposes the nested FormulaTree of a node, such as function arguments.
 */
package com.mitevik.lib.parser;

public interface NodeWithChildTree
{
	public FormulaTree getChildTree();
}
