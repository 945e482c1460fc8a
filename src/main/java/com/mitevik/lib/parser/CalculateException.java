/*
 * Checked exception carrying a calculation error reason and the start and end indexes of the
 * failing span. handleError reads these public fields to dispatch, and getMessage builds its text
 * from them.
 */
package com.mitevik.lib.parser;

public class CalculateException extends Exception {
    public final CalculateErrorReason.Reason mReason;
    public final int mErrorStartIndex;
    public final int mErrorEndIndex;

    public CalculateException(CalculateErrorReason.Reason reason, int errorStartIndex, int errorEndIndex) {
        mReason = reason;
        mErrorStartIndex = errorStartIndex;
        mErrorEndIndex = errorEndIndex;
    }

    public String getMessage() {
        return "Calculation error \"" + mReason + "\" at positions " + mErrorStartIndex + " to " + mErrorEndIndex;
    }

}
