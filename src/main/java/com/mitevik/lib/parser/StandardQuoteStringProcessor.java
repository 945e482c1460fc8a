/*
 * Recognises string literals delimited by double quotes, where a doubled quote inside the literal
 * stands for one quote character rather than the end of the literal.
 */
package com.mitevik.lib.parser;

import com.mitevik.lib.util.Util;

public class StandardQuoteStringProcessor implements StringProcessor
{

    public boolean isStringQuote(char c)
    {
        return c == '"';
    }

    public boolean isStringQuote(CharSequence s, int index)
    {
        return isStringQuote(s.charAt(index));
    }

    public int getEndOfString(CharSequence s, int openQuoteIndex, int inStartingIndex) throws ParseException
    {
        if (s.charAt(openQuoteIndex) != '"')
            throw new IllegalArgumentException("Start index must point to opening quote of string");

        // For "a""b" starting at 0, the pair at 2 and 3 is skipped and 5 is returned as the
        // closing quote.
        for (int i = openQuoteIndex + 1; i < s.length(); ++i)
        {
            if (s.charAt(i) == '"')
            {
                // special case: "" means a quote is in the string, but not really the end of the string
                if (i != s.length() - 1 && s.charAt(i + 1) == '"')
                    ++i;
                else
                    return i;
            }
        }

        // The error position adds the caller's starting offset, so it refers to the full input
        // rather than this subsequence.
        throw new ParseException(ParseErrorReason.STRING_NOT_PROPERLY_CLOSED,
                openQuoteIndex + inStartingIndex,
                -1);
    }

    /**
     * startIndex is inclusive and next is exclusive, so callers pass the positions just inside the
     * quotes.
     */
    public String getUnescapedString(CharSequence s, int startIndex, int next)
    {
        String escaped = s.subSequence(startIndex, next).toString();
        return Util.unescapeCSVQuote(escaped, '"');
    }

}
