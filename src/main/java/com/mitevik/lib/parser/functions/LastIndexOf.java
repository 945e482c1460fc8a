/*
 * Implements the LastIndexOf formula function, which finds where the second argument's text last
 * occurs in the first argument's text, optionally searching backward from a position given by a
 * numeric third argument. The constructor validates the count (two or three) and the declared
 * types while parsing. calculateFunction re-checks the runtime values, calls String.lastIndexOf
 * and returns the position as a Long. Errors point at the offending argument's token span, or at
 * the whole call for a wrong count.
 */
package com.mitevik.lib.parser.functions;

import com.mitevik.lib.parser.CalculateErrorReason;
import com.mitevik.lib.parser.CalculateException;
import com.mitevik.lib.parser.FormulaCalculationInfo;
import com.mitevik.lib.parser.FormulaNodeBase;
import com.mitevik.lib.parser.FormulaTree;
import com.mitevik.lib.parser.FunctionArgumentNodeResult;
import com.mitevik.lib.parser.FunctionArgumentNodeResultType;
import com.mitevik.lib.parser.FunctionNode;
import com.mitevik.lib.parser.ParseErrorReason;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.parser.ResultType;

import java.util.Vector;

public class LastIndexOf extends FunctionNode {
    public static final String FUNCTION_NAME = "LastIndexOf";

    public LastIndexOf(FormulaTree tree, FormulaTree argumentsTree, FormulaNodeBase parentNode,
            int startIndexOfParent, int endIndexOfParent) throws ParseException {
        super(tree, argumentsTree, parentNode, startIndexOfParent, endIndexOfParent);
        // A call without an argument list fails at parse time over the whole call's span.
        if (argumentsTree == null) {
            throw new ParseException(ParseErrorReason.ARGUMENTS_MISSING, startIndexOfParent, endIndexOfParent);
        }
        Vector<FunctionArgumentNodeResultType> arguments = 
            (Vector<FunctionArgumentNodeResultType>)argumentsTree.getResultType();
        // Two or three arguments are accepted; any other count fails before the type checks.
        if (arguments.size() < 2 || arguments.size() > 3) {
            throw new ParseException(ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS, startIndexOfParent, endIndexOfParent);
        }
        FunctionArgumentNodeResultType firstArgument = arguments.elementAt(0);
        if (! ResultType.isStringCompatibleType(firstArgument.mType)) {
            throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE, 
                    firstArgument.mStartIndexOfToken, firstArgument.mEndIndexOfToken);
        }
        FunctionArgumentNodeResultType secondArgument = arguments.elementAt(1);
        if (! ResultType.isStringCompatibleType(secondArgument.mType)) {
            throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE, 
                    secondArgument.mStartIndexOfToken, secondArgument.mEndIndexOfToken);
        }
        if (arguments.size() == 3) {
            FunctionArgumentNodeResultType thirdArgument = arguments.elementAt(2);
            // The optional third argument must have a number type, because it becomes the backward
            // search start.
            if (! ResultType.isNumberType(thirdArgument.mType)) {
                throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE, 
                        thirdArgument.mStartIndexOfToken, thirdArgument.mEndIndexOfToken);
            }
        }
    }

    protected Object calculateFunction(Vector<FunctionArgumentNodeResult> argumentResults,
            FormulaCalculationInfo info) throws CalculateException {
        // get first argument
        FunctionArgumentNodeResult firstArgument = argumentResults.elementAt(0);
        // get second argument
        FunctionArgumentNodeResult secondArgument = argumentResults.elementAt(1);
        // get third result
        FunctionArgumentNodeResult thirdArgument = null;
        // The third result exists only in the three-argument form; null selects the plain
        // whole-string search below.
        if (argumentResults.size() == 3) {
            thirdArgument = argumentResults.elementAt(2);
        }
        // check first argument
        if (! ResultType.isStringCompatible(firstArgument.mResult)) {
            // Runtime values are checked again, and a value that is not string-compatible fails
            // with a CalculateException at its own tokens.
            throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE, 
                    firstArgument.mStartIndexOfToken, firstArgument.mEndIndexOfToken);
        }
        // check second argument 
        if (! ResultType.isStringCompatible(secondArgument.mResult)) {
            throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE, 
                    secondArgument.mStartIndexOfToken, secondArgument.mEndIndexOfToken);
        }
        // check third argument
        if (thirdArgument != null && (! ResultType.isNumber(thirdArgument.mResult))) {
            throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE, 
                    thirdArgument.mStartIndexOfToken, thirdArgument.mEndIndexOfToken);
        }
        // Without a start position the last occurrence anywhere is found, e.g. "banana" and "an"
        // give 3; no match gives -1.
        if (thirdArgument == null) {
            return Long.valueOf(firstArgument.mResult.toString()
                    .lastIndexOf(secondArgument.mResult.toString()));
        }
        else {
            // With a start position the number is narrowed to int, and String.lastIndexOf looks
            // for a match that begins at or before it, e.g. "banana", "an", 2 give 1; a negative
            // start gives -1, and a start past the end searches the whole text.
            return Long.valueOf(firstArgument.mResult.toString().lastIndexOf(
                    secondArgument.mResult.toString(),
                    (int)((Number)thirdArgument.mResult).longValue()));
        }
    }

    /**
     * Always NUMBER, since both branches of calculateFunction return a Long.
     */
    public Object getResultType(FormulaTree tree) {
        return ResultType.NUMBER;
    }
}
