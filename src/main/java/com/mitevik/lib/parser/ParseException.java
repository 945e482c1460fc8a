/*
 * Checked exception that carries a parse error kind and the index span it concerns;
 * ParseErrorReason.handleError reads these through the public final fields.
 */
package com.mitevik.lib.parser;

public class ParseException extends Exception {

    public final ParseErrorReason.Reason mReason;
    public final int mErrorStartIndex;
    public final int mErrorEndIndex;

    public ParseException(ParseErrorReason.Reason reason, int errorStartIndex, int errorEndIndex) {
        mReason = reason;
        mErrorStartIndex = errorStartIndex;
        mErrorEndIndex = errorEndIndex;
    }

    /**
     * Builds text such as: Parse error "unexpected character" at positions 4 to 5, using the
     * reason's own text.
     */
    @Override
    public String getMessage() {
        return "Parse error " +
               '\"' +
               mReason +
               '\"' +
               " at positions " +
               mErrorStartIndex +
               " to " +
               mErrorEndIndex;
    }

}
