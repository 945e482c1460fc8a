package com.mitevik.lui.parser;

import com.mitevik.lib.parser.BasicFunctionProvider;
import com.mitevik.lib.parser.FormulaNodeBase;
import com.mitevik.lib.parser.FormulaTree;
import com.mitevik.lib.parser.FunctionNode;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lui.parser.functions.SubscribeTimeMillis;

/**
 * Funktionsprovider für LUI; ergänzt die Basisfunktionen um SubscribeTimeMillis.
 */
public
class LUIFunctionProvider extends BasicFunctionProvider
{
	/**
	 * When false, SubscribeTimeMillis fails the parse instead of producing a node.
	 */
	private boolean mSupportSubscribeTimeMillis;
	
	/**
	 * Konstruktor
	 */
	public LUIFunctionProvider(
			boolean inSupportSubscribeTimeMillis
		)
	{
		super();
		mSupportSubscribeTimeMillis = inSupportSubscribeTimeMillis;
	}


	/**
	 * Erzeugt den Knoten für eine Funktion.
	 * @param inInstruction Baum, in dem der Knoten erzeugt wird
	 * @param inFunctionName Name der Funktion
	 * @param inLeftTree Argumentbaum
	 * @param inRightTree Knoten
	 * @param inStartIndex für Fehlerhinweis
	 * @param inEndIndex für Fehlerhinweis
	 * @return ein fertig konstruierter Knoten.
	 * @throws ParseException wenn SubscribeTimeMillis nicht unterstützt wird
	 */
	@Override
	public FunctionNode createNodeForFunction(FormulaTree inInstruction,
		String inFunctionName,
		FormulaTree inLeftTree,
		FormulaNodeBase inRightTree,
		int inStartIndex,
		int inEndIndex) throws ParseException
	{
		final FunctionNode lFunction;

		// Exact, case-sensitive match; any other spelling goes to the base provider.
		if ("SubscribeTimeMillis".equals(inFunctionName)) {
			if(mSupportSubscribeTimeMillis) {
				lFunction = new SubscribeTimeMillis(inInstruction,
					inLeftTree,
					inRightTree,
					inStartIndex,
					inEndIndex);
			}
			else {
				// Positions are passed on exactly as received. The formula using the function is
				// never built while support is off.
				throw new ParseException(LUIParseErrorReason.SUBSTIME_FUNCTION_NOT_SUPPORTED_IN_DERIVATION_RULE, inStartIndex, inEndIndex);
			}
		}
		else {
			// All other names, unknown ones included, are left to the base provider.
			lFunction=super.createNodeForFunction(inInstruction,
				inFunctionName,
				inLeftTree,
				inRightTree,
				inStartIndex,
				inEndIndex);
		}
		
		return lFunction;
	}
	
}
