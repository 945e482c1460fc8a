/*
 * Defines the parse error kinds as shared Reason constants, together with a handler contract for
 * them. Code that detects a problem throws a ParseException carrying one of these constants and
 * the affected index span. An implementation of this interface supplies one method per error kind.
 * handleError routes an exception to the matching method, passing the exception's start and end
 * indices and returning whatever that method returns.
 */
package com.mitevik.lib.parser;

public interface ParseErrorReason {

    /**
     * Reason carries only display text and does not override equals, so each kind is identified by
     * the object itself. handleError compares with ==, so a Reason built elsewhere with the same
     * text matches none of the constants.
     */
    public class Reason {
        private String mReason;

        public Reason(String reason) {
            mReason = reason;
        }

        @Override
        public String toString() {
            return mReason;
        }
    }

    //
    // --------> "String" errors <--
    //
    Reason UNEXPECTED_CHAR = new Reason("unexpected character");
    /**
     * As interface fields these are implicitly public static final, so each kind exists once and
     * is shared by every thrower and handler. OperatorNode.validateOperandTypes raises this one
     * and its boolean and string variants for a right operand the operator rejects, spanning that
     * operand.
     */
    Reason UNEXPECTED_NUMBER_TOKEN = new Reason("unexpected number token");
    Reason UNEXPECTED_BOOLEAN_TOKEN = new Reason("unexpected boolean token");
    Reason UNEXPECTED_STRING_TOKEN = new Reason("unexpected string token");
    Reason UNEXPECTED_FUNCTION_TOKEN = new Reason("unexpected function token");
    Reason UNEXPECTED_OPERATOR_TOKEN = new Reason("unexpected operator token");
    Reason UNEXPECTED_PARENTHESIS_TOKEN = new Reason("unexpected parenthesis token");
    Reason STRING_NOT_PROPERLY_CLOSED = new Reason("string not properly closed");
    /**
     * ParenthesisHandler raises this with the absolute index of the unmatched '(' as start and -1
     * as end.
     */
    Reason PARENTHESIS_NOT_PROPERLY_CLOSED = new Reason("parenthesis not properly closed");

    //
    // --------> "Operator" errors <--
    //
    Reason ILLEGAL_OPERATOR_FOR_STRINGS = new Reason("illegal operator for strings");
    /**
     * These three come from OperatorNode.validateOperandTypes when the left operand's type is
     * rejected, and they span the operator token.
     */
    Reason ILLEGAL_OPERATOR_FOR_NUMBERS = new Reason("illegal operator for numbers");
    Reason ILLEGAL_OPERATOR_FOR_BOOLEANS = new Reason("illegal operator for booleans");
    Reason MISSING_RIGHT_OPERAND = new Reason("missing right operand");

    //
    // --------> "Function" errors <--
    //
    Reason ARGUMENTS_MISSING = new Reason("function arguments missing");
    Reason ILLEGAL_NUMBER_OF_ARGUMENTS = new Reason("illegal number of arguments");
    Reason ILLEGAL_ARGUMENT_TYPE = new Reason("illegal argument type");
    Reason ILLEGAL_LITERAL_ARGUMENT = new Reason("illegal argument");
    Reason UNKNOWN_FUNCTION = new Reason("unknown function");

    /**
     * Sometimes an error handler may just throw a ParseException. In that case the
     * return value of this function doesn't matter, and therefore null can
     * be returned.
     */
    default Object handleError(ParseException parseException) {
        // Chained identity comparisons map each Reason constant to its handler, and every constant
        // declared above has a branch. The order of the tests does not matter because the
        // constants are distinct objects. Any other Reason falls through to an
        // IllegalArgumentException whose message is the reason's text.
        if (parseException.mReason == UNEXPECTED_CHAR)
            return handleUnexpectedChar(parseException.mErrorStartIndex,
                                        parseException.mErrorEndIndex);
        else if (parseException.mReason == UNEXPECTED_NUMBER_TOKEN)
            return handleUnexpectedNumberToken(parseException.mErrorStartIndex,
                                               parseException.mErrorEndIndex);
        else if (parseException.mReason == UNEXPECTED_BOOLEAN_TOKEN)
            return handleUnexpectedBooleanToken(parseException.mErrorStartIndex,
                                                         parseException.mErrorEndIndex);
        else if (parseException.mReason == UNEXPECTED_STRING_TOKEN)
            return handleUnexpectedStringToken(parseException.mErrorStartIndex,
                                                        parseException.mErrorEndIndex);
        else if (parseException.mReason == UNEXPECTED_FUNCTION_TOKEN)
            return handleUnexpectedFunctionToken(parseException.mErrorStartIndex,
                                                 parseException.mErrorEndIndex);
        else if (parseException.mReason == UNEXPECTED_OPERATOR_TOKEN)
            return handleUnexpectedOperatorToken(parseException.mErrorStartIndex,
                                                 parseException.mErrorEndIndex);
        else if (parseException.mReason == UNEXPECTED_PARENTHESIS_TOKEN)
            return handleUnexpectedParenthesisToken(parseException.mErrorStartIndex,
                                                    parseException.mErrorEndIndex);
        else if (parseException.mReason == STRING_NOT_PROPERLY_CLOSED)
            return handleStringNotProperlyClosed(parseException.mErrorStartIndex,
                                                 parseException.mErrorEndIndex);
        else if (parseException.mReason == PARENTHESIS_NOT_PROPERLY_CLOSED)
            return handleParenthesisNotProperlyClosed(parseException.mErrorStartIndex,
                                                      parseException.mErrorEndIndex);
        else if (parseException.mReason == ILLEGAL_OPERATOR_FOR_STRINGS)
            return handleIllegalOperatorForStrings(parseException.mErrorStartIndex,
                                                   parseException.mErrorEndIndex);
        else if (parseException.mReason == ILLEGAL_OPERATOR_FOR_NUMBERS)
            return handleIllegalOperatorForNumbers(parseException.mErrorStartIndex,
                                                   parseException.mErrorEndIndex);
        else if (parseException.mReason == ILLEGAL_OPERATOR_FOR_BOOLEANS)
            return handleIllegalOperatorForBooleans(parseException.mErrorStartIndex,
                                                    parseException.mErrorEndIndex);
        else if (parseException.mReason == MISSING_RIGHT_OPERAND)
            return handleMissingRightOperand(parseException.mErrorStartIndex,
                                             parseException.mErrorEndIndex);
        else if (parseException.mReason == ARGUMENTS_MISSING)
            return handleArgumentsMissing(parseException.mErrorStartIndex,
                                          parseException.mErrorEndIndex);
        else if (parseException.mReason == ILLEGAL_NUMBER_OF_ARGUMENTS)
            return handleIllegalNumberOfArguments(parseException.mErrorStartIndex,
                                                  parseException.mErrorEndIndex);
        else if (parseException.mReason == ILLEGAL_ARGUMENT_TYPE)
            return handleIllegalArgumentType(parseException.mErrorStartIndex,
                                             parseException.mErrorEndIndex);
        else if (parseException.mReason == UNKNOWN_FUNCTION)
            return handleUnknownFunction(parseException.mErrorStartIndex,
                                         parseException.mErrorEndIndex);
        else if (parseException.mReason == ILLEGAL_LITERAL_ARGUMENT)
            return handleIllegalLiteralArgument(parseException.mErrorStartIndex,
                                         parseException.mErrorEndIndex);
        else
            throw new IllegalArgumentException(parseException.mReason.toString());
    } // handleError()


    //
    // --------> "String" errors <--
    //
    Object handleUnexpectedChar(int charIndex, int length);

    /**
     * Like every handler here, it receives the exception's mErrorStartIndex and mErrorEndIndex
     * unchanged, and its return value becomes handleError's result. handleUnexpectedChar is also
     * passed the end index as its second argument.
     */
    Object handleUnexpectedNumberToken(int tokenStartIndex, int tokenEndIndex);

    Object handleUnexpectedBooleanToken(int tokenStartIndex, int tokenEndIndex);

    Object handleUnexpectedStringToken(int tokenStartIndex, int tokenEndIndex);

    Object handleUnexpectedFunctionToken(int tokenStartIndex, int tokenEndIndex);

    Object handleUnexpectedOperatorToken(int tokenStartIndex, int tokenEndIndex);

    Object handleUnexpectedParenthesisToken(int tokenStartIndex, int tokenEndIndex);

    Object handleStringNotProperlyClosed(int stringStartIndex, int lastCheckedCharIndex);

    /**
     * When ParenthesisHandler is the thrower, the first argument is the absolute position of the
     * '(' and the second is -1.
     */
    Object handleParenthesisNotProperlyClosed(int openingParenthesisStartIndex,
                                              int lastCheckedCharIndex);

    //
    // --------> "Operator" errors <--
    //
    Object handleIllegalOperatorForStrings(int operatorStartIndex, int operatorEndIndex);

    /**
     * Called for a left operand of the wrong type, with the operator token's span; the same holds
     * for the boolean variant below.
     */
    Object handleIllegalOperatorForNumbers(int operatorStartIndex, int operatorEndIndex);

    Object handleIllegalOperatorForBooleans(int operatorStartIndex, int operatorEndIndex);

    /**
     * Dispatched for ILLEGAL_LITERAL_ARGUMENT.
     */
    Object handleIllegalLiteralArgument(int argumentStartIndex, int argumentEndIndex);

    Object handleMissingRightOperand(int operatorStartIndex, int operatorEndIndex);

    //
    // --------> "Function" errors <--
    //
    public Object handleArgumentsMissing(int functionNameStartIndex, int functionNameEndIndex);

    Object handleIllegalNumberOfArguments(int functionNameStartIndex, int functionNameEndIndex);

    Object handleIllegalArgumentType(int argumentStartIndex, int argumentEndIndex);

    Object handleUnknownFunction(int unknownFunctionStartIndex, int unknownFunctionEndIndex);

}
