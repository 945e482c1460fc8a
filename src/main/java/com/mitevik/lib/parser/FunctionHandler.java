package com.mitevik.lib.parser;

/**
 * Checks if the sequence starting at the current position is a function name, optionally followed by an 
 * argument list in parenthesis. Calls the respective {@link FunctionProvider} instance for the function.
 */
public class FunctionHandler implements SequenceHandler 
{
	private FunctionProvider mFunctionProvider;
	private StringProcessor mStringProcessor;
	private FormulaParser mParser;
	
	public FunctionHandler(FunctionProvider pFunctionProvider, StringProcessor pStringProcessor, FormulaParser pParser)
	{
		mFunctionProvider = pFunctionProvider;
		mStringProcessor = pStringProcessor;
		mParser = pParser;
	}
	
	/**
	 * Expects pCurrentPosition < length. Returns the position after the name and any argument
	 * list. If no letter is there, the position is returned unchanged so another handler can try.
	 */
	public int handle(CharSequence pExpression, int pCurrentPosition, FormulaTree pResultTree) throws ParseException 
	{
		if (Character.isLetter(pExpression.charAt(pCurrentPosition))) 
		{
			int fieldNameStart = pCurrentPosition;
			pCurrentPosition++;
			for (; pCurrentPosition < pExpression.length(); pCurrentPosition++) 
			{
				char c = pExpression.charAt(pCurrentPosition);
				if (!Character.isLetterOrDigit(c) && c != '_')
					break;
			}
			String functionName = pExpression.subSequence(fieldNameStart, pCurrentPosition).toString();
			// Only a '(' directly after the name starts an argument list. Otherwise, as in "Now",
			// the function gets a null argument tree.
			if (pCurrentPosition < pExpression.length() && pExpression.charAt(pCurrentPosition) == '(')
			{
				// Find the end of the argument list
				int endOfFunction = SequenceHandler.getIndexOfMatchingClosingBrace(pExpression, pCurrentPosition, pResultTree.getmTokenIndexOffset(), '(', ')', mStringProcessor);
				if (endOfFunction == -1)
				{
					throw new ParseException(ParseErrorReason.PARENTHESIS_NOT_PROPERLY_CLOSED, pCurrentPosition + pResultTree.getmTokenIndexOffset(), -1);
				}
				CharSequence functionArgumentExpression = pExpression.subSequence(pCurrentPosition + 1, endOfFunction);
				FormulaTree argumentTree = null;
				try
				{
					// The offset is the position after '(' in the full formula, and the length
					// excludes both parentheses. E.g. "Max(1,2)" at 0: offset 4, length 3.
					argumentTree = mParser.parse(functionArgumentExpression, pCurrentPosition + 1 + pResultTree.getmTokenIndexOffset(), endOfFunction - pCurrentPosition - 1, true);
				}
				catch (ParseException e)
				{
					// Special handling for ToString() with an unquoted argument 
					if (e.mReason == ParseErrorReason.UNKNOWN_FUNCTION && "ToString".equals(functionName) && !functionArgumentExpression.toString().contains("\""))
					{
						// Pretend that the user wanted to use a string literal
						String modifiedExpression = "\"" + functionArgumentExpression.toString() + "\"";
						argumentTree = mParser.parse(modifiedExpression, pCurrentPosition + pResultTree.getmTokenIndexOffset(), modifiedExpression.length(), true);
					}
					else
					{
						// In all other cases re-throw the exception
						throw e;
					}
				}
				// Resume after ')' so the function token spans the whole call.
				pCurrentPosition = endOfFunction + 1;
				pResultTree.addFunctionNode(functionName, argumentTree, mFunctionProvider, pExpression, fieldNameStart, pCurrentPosition);
			}
			else // ...if not a opening parenthesis
			{
				// No argument list
				pResultTree.addFunctionNode(functionName, null, mFunctionProvider, pExpression, fieldNameStart, pCurrentPosition);
			}
		}
		return pCurrentPosition;
	}
}
