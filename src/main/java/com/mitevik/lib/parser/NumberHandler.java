/*
 * Reads a run of ASCII digits from the current position, adds it to the tree as a NumberNode and
 * returns the position after the digits.
 */
package com.mitevik.lib.parser;

/**
 * Checks if the sequence starting at the current position is a numeric literal.
 */
public class NumberHandler implements SequenceHandler 
{
	public int handle(CharSequence pExpression, int pCurrentPosition, FormulaTree pResultTree) throws ParseException 
	{
		int numberStart = pCurrentPosition;
		for (; pCurrentPosition < pExpression.length(); pCurrentPosition++) 
		{
			char c = pExpression.charAt(pCurrentPosition);
			if (c < '0' || c > '9')
				break;
		}
		// Without digits no node is added and the position comes back unchanged.
		if (pCurrentPosition > numberStart) 
		{
			pResultTree.addNumberNode(Long.parseLong(pExpression.subSequence(numberStart, pCurrentPosition).toString()),
					numberStart, 
					pCurrentPosition);
		}
		return pCurrentPosition;
	}
}
