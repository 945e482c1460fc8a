/*
 * Pluggable rules for recognising, delimiting and unescaping string literals in formula input.
 */
package com.mitevik.lib.parser;

public interface StringProcessor
{

    boolean isStringQuote(char c);

    public int getEndOfString(CharSequence s, int openQuoteIndex,
        int inStartingIndex) throws ParseException;

    public String getUnescapedString(CharSequence s, int startIndex, int next);

}
