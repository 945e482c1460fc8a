/*
 * Recognises the HasContent function in a formula and adds a node that asks the drop-in checker
 * whether the named drop-in has content. handle returns idx unchanged when the character there is
 * not a letter or parseFunctionInfo finds nothing, which leaves the input for other handlers;
 * otherwise it returns the index just past the closing parenthesis.
 */
package com.mitevik.lui.parser;

import com.mitevik.lib.parser.FormulaTree;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.parser.StringProcessor;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.model.DropInReplacer;

public class DropInHasContentHandler extends SpecialFunctionHandlerBase {

	private @NotNull DropInReplacer.DropInNotEmptyChecker mDropInNotEmptyChecker;

	public static final String FUNCTION_NAME = "HasContent";

	public DropInHasContentHandler(@NotNull DropInReplacer.DropInNotEmptyChecker inDropInNotEmptyChecker, @NotNull StringProcessor inStringProcessor)
	{
		super(inStringProcessor);
		mDropInNotEmptyChecker = inDropInNotEmptyChecker;
	}

	@Override
	public int handle(CharSequence inSequence, int idx, FormulaTree inTree)
			throws ParseException
	{
		char cfirst = inSequence.charAt(idx);
		if ( ! Character.isLetter(cfirst) )
		{
			return idx;
		}
		final ZFunctionInfo fi = parseFunctionInfo(FUNCTION_NAME, inSequence, idx, inTree);
		if (fi == null)
			return idx;
		idx = fi.mCurrentIndex;
		int index = 0;
		// index counts the leading whitespace of the argument and is handed to
		// getToStringFunctionArgument.
		while (index < fi.mParenthesisContent.length()
				&& Character.isWhitespace(fi.mParenthesisContent.charAt(index)))
			index++;

		String functionArgumentString = fi.mParenthesisContent;
		String dropInNameStr;
		// For a quoted constant, the name is the unescaped text from position 1 up to the matching
		// closing quote.
		if (mStringProcessor.isStringQuote(functionArgumentString.charAt(0)))
		{
			// CASE: first argument is a string constant
			int nextQuoteIdx = mStringProcessor.getEndOfString(functionArgumentString, 0, inTree.getmTokenIndexOffset());
			dropInNameStr = mStringProcessor.getUnescapedString(functionArgumentString, 1, nextQuoteIdx);
		}
		else
		{
			// Otherwise the argument is evaluated as an expression converted to a string
			dropInNameStr = getToStringFunctionArgument(functionArgumentString, idx, index, inTree);
		}
		((LUIFormulaTree)inTree).addDropInHasContentNode(mDropInNotEmptyChecker, dropInNameStr, fi.mStartIndex, fi.mClosingParenthesisIndex + 1);
		idx = fi.mClosingParenthesisIndex + 1; // We already successfully found the closing parenthesis

		return idx;
	}
}
