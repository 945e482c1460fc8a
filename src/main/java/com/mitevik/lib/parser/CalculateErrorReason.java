/*
 * Defines the fixed set of calculation error reasons and a handler contract with one method per
 * reason. handleError routes a CalculateException to the matching method by comparing the
 * exception's reason with these constants by reference. Only the shared constants are recognised,
 * so a Reason built elsewhere with the same text is rejected with an IllegalArgumentException.
 * Each handler gets the start and end indexes of the failing span and returns whatever value the
 * implementation chooses to use in place of the failed result.
 */
package com.mitevik.lib.parser;

public interface CalculateErrorReason {
    /**
     * A typed label whose identity is what counts. Its text is used only for display, through
     * toString.
     */
    public static class Reason {

        private String mReason;

        public Reason(String reason) {
            mReason = reason;
        }

        public String toString() {
            return mReason;

        }
    }

    /**
     * Fields in an interface are implicitly public static final anyway. These instances are the
     * only ones handleError recognises.
     */
    public static final Reason SYSTEM_ERROR = new Reason("system error");

    public static final Reason DIVISION_BY_ZERO = new Reason("division by zero");

    public static final Reason ILLEGAL_OPERATOR_FOR_STRINGS = new Reason("illegal operator for strings");

    public static final Reason ILLEGAL_OPERATOR_FOR_BOOLEANS = new Reason("illegal operator for booleans");

    public static final Reason ILLEGAL_OPERATOR_FOR_NUMBERS = new Reason("illegal operator for numbers");

    public static final Reason ILLEGAL_OPERATOR_FOR_SETS = new Reason("illegal operator for sets");

    public static final Reason ILLEGAL_ARGUMENT_TYPE = new Reason("illegal argument type");

    public static final Reason UNEXPECTED_STRING_TOKEN = new Reason("unexpected string token");

    public static final Reason UNEXPECTED_BOOLEAN_TOKEN = new Reason("unexpected boolean token");

    public static final Reason UNEXPECTED_NUMBER_TOKEN = new Reason("unexpected number token");

    public static final Reason UNEXPECTED_SET_TOKEN = new Reason("unexpected set token");

    public static final Reason NUMBER_PARSE_ERROR = new Reason("number parse error");

    public static final Reason DATE_PARSE_ERROR = new Reason("date parse error");

    public static final Reason STRING_INDEX_OUT_OF_RANGE = new Reason("string index out of range");

    public static final Reason ILLEGAL_ARGUMENT = new Reason("illegal argument");

    /**
     * An implementation must provide every one of these methods. Whatever it returns is passed
     * back by handleError unchanged.
     */
    public Object handleSystemError(int errorStartIndex, int errorEndIndex);

    public Object handleDivisionByZero(int errorStartIndex, int errorEndIndex);

    public Object handleIllegalOperatorForStrings(int errorStartIndex, int errorEndIndex);

    public Object handleIllegalOperatorForBooleans(int errorStartIndex, int errorEndIndex);

    public Object handleIllegalOperatorForNumbers(int errorStartIndex, int errorEndIndex);

    public Object handleIllegalOperatorForSets(int errorStartIndex, int errorEndIndex);

    public Object handleIllegalArgumentType(int errorStartIndex, int errorEndIndex);

    public Object handleUnexpectedStringToken(int errorStartIndex, int errorEndIndex);

    public Object handleUnexpectedBooleanToken(int errorStartIndex, int errorEndIndex);

    public Object handleUnexpectedNumberToken(int errorStartIndex, int errorEndIndex);

    public Object handleUnexpectedSetToken(int errorStartIndex, int errorEndIndex);

    public Object handleNumberParseError(int errorStartIndex, int errorEndIndex);

    public Object handleDateParseError(int errorStartIndex, int errorEndIndex);

    public Object handleStringIndexOutOfRange(int errorStartIndex, int errorEndIndex);

    public Object handleIllegalArgument(int errorStartIndex, int errorEndIndex);

    /**
     * Compares references, not text. For example, an exception built with DIVISION_BY_ZERO reaches
     * handleDivisionByZero with its own start and end indexes, while one built with new
     * Reason("division by zero") reaches none of these branches. A new reason needs a constant, a
     * branch here and a handler method, and every implementation must then provide that method.
     */
    public default Object handleError(CalculateException e) {
        if (e.mReason == SYSTEM_ERROR) {
            return handleSystemError(e.mErrorStartIndex, e.mErrorEndIndex);
        } else if (e.mReason == DIVISION_BY_ZERO) {
            return handleDivisionByZero(e.mErrorStartIndex, e.mErrorEndIndex);
        } else if (e.mReason == ILLEGAL_OPERATOR_FOR_STRINGS) {
            return handleIllegalOperatorForStrings(e.mErrorStartIndex, e.mErrorEndIndex);
        } else if (e.mReason == ILLEGAL_OPERATOR_FOR_BOOLEANS) {
            return handleIllegalOperatorForBooleans(e.mErrorStartIndex, e.mErrorEndIndex);
        } else if (e.mReason == ILLEGAL_OPERATOR_FOR_NUMBERS) {
            return handleIllegalOperatorForNumbers(e.mErrorStartIndex, e.mErrorEndIndex);
        } else if (e.mReason == ILLEGAL_OPERATOR_FOR_SETS) {
            return handleIllegalOperatorForSets(e.mErrorStartIndex, e.mErrorEndIndex);
        } else if (e.mReason == ILLEGAL_ARGUMENT_TYPE) {
            return handleIllegalArgumentType(e.mErrorStartIndex, e.mErrorEndIndex);
        } else if (e.mReason == UNEXPECTED_STRING_TOKEN) {
            return handleUnexpectedStringToken(e.mErrorStartIndex, e.mErrorEndIndex);
        } else if (e.mReason == UNEXPECTED_BOOLEAN_TOKEN) {
            return handleUnexpectedBooleanToken(e.mErrorStartIndex, e.mErrorEndIndex);
        } else if (e.mReason == UNEXPECTED_NUMBER_TOKEN) {
            return handleUnexpectedNumberToken(e.mErrorStartIndex, e.mErrorEndIndex);
        } else if (e.mReason == UNEXPECTED_SET_TOKEN) {
            return handleUnexpectedSetToken(e.mErrorStartIndex, e.mErrorEndIndex);
        } else if (e.mReason == NUMBER_PARSE_ERROR) {
            return handleNumberParseError(e.mErrorStartIndex, e.mErrorEndIndex);
        } else if (e.mReason == DATE_PARSE_ERROR) {
            return handleDateParseError(e.mErrorStartIndex, e.mErrorEndIndex);
        } else if (e.mReason == STRING_INDEX_OUT_OF_RANGE) {
            return handleStringIndexOutOfRange(e.mErrorStartIndex, e.mErrorEndIndex);
        } else if (e.mReason == ILLEGAL_ARGUMENT) {
            return handleIllegalArgument(e.mErrorStartIndex, e.mErrorEndIndex);
        }
        // Reached for any Reason object that is not one of the constants above. The message is the
        // reason's text.
        throw new IllegalArgumentException(e.mReason.toString());
    }


}
