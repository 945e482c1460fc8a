/*
 * Parses one quoted literal at the current position into a string node of the formula tree. The
 * position is left unchanged when no quote starts there.
 */
package com.mitevik.lib.parser;

public class StringLiteralHandler implements SequenceHandler
{

    private StringProcessor mStringProcessor;

    public StringLiteralHandler(StringProcessor inStringProcessor)
    {
        mStringProcessor = inStringProcessor;
    }

    public int handle(CharSequence s, int startIndex, FormulaTree tree) throws ParseException
    {
        char quoteOpenBracketC = s.charAt(startIndex);
        boolean isQuote = mStringProcessor.isStringQuote(quoteOpenBracketC);
        if (isQuote) {
            // we reached an opening quote
            int next = mStringProcessor.getEndOfString(s, startIndex, tree.getmTokenIndexOffset());

            tree.addStringNode(
                    mStringProcessor.getUnescapedString(
                            s,
                            startIndex + 1,
                            next
                    ),
                    s,
                    startIndex,
                    next + 1
            );

            return next + 1;
        }

        // no change
        return startIndex;
    }

}
