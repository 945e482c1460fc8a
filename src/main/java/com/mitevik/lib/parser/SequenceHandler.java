/*
 * Contract for parser steps that try to consume a construct at a position in the input and return
 * where parsing continues. It also holds a shared helper that finds the brace closing a nested
 * group.
 */
package com.mitevik.lib.parser;

public interface SequenceHandler
{
    int handle(CharSequence s, int inIndex, FormulaTree inTree) throws ParseException;

    /**
     * Tracks nesting depth from the opening brace and skips quoted strings, so braces inside
     * literals are ignored. It returns -1 if the group never closes. For "(a(b)c)" at 0, the depth
     * goes 1, 2, 1, 0 and 6 is returned.
     */
    static int getIndexOfMatchingClosingBrace(CharSequence s, int index, int inOriginalSeq,
        char open, char closing, StringProcessor inStringProcessor) throws ParseException 
    {
        if (s.charAt(index) != open)
        {
            throw new IllegalArgumentException("index must point to opening brace");
        }

        int numOpeningBracketsOffset = 1;
        for (int i = index + 1; i < s.length(); ++i)
        {
            char c = s.charAt(i);
            if (c == open)
            {
                numOpeningBracketsOffset++;
            }
            else if (c == closing)
            {
                numOpeningBracketsOffset--;
                if (numOpeningBracketsOffset == 0)
                    return i;
            }
            else if (inStringProcessor.isStringQuote(c))
            {
                i = inStringProcessor.getEndOfString(s, i, inOriginalSeq);
            }
        }

        return -1;
    }
}
