/*
 * Implements the Length formula function, which returns the number of characters in the text of
 * its single argument as a Long. The constructor checks during parsing that exactly one argument
 * with a string-compatible declared type is present, and calculateFunction checks the actual value
 * again before measuring it.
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

public class Length extends FunctionNode {
    public static final String FUNCTION_NAME = "Length";

    public Length(FormulaTree tree, FormulaTree argumentsTree, FormulaNodeBase parentNode,
            int startIndexOfParent, int endIndexOfParent) throws ParseException {
        super(tree, argumentsTree, parentNode, startIndexOfParent, endIndexOfParent);
        // A call with no argument list is rejected at parse time over the whole call's span.
        if (argumentsTree == null) {
            throw new ParseException(ParseErrorReason.ARGUMENTS_MISSING, startIndexOfParent, endIndexOfParent);
        }
        Vector<FunctionArgumentNodeResultType> arguments = 
            (Vector<FunctionArgumentNodeResultType>)argumentsTree.getResultType();
        // Zero arguments, or two or more, fail with the whole call as the error span.
        if (arguments.size() != 1) {
            throw new ParseException(ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS, startIndexOfParent, endIndexOfParent);
        }
        FunctionArgumentNodeResultType firstArgument = arguments.elementAt(0);
        // The declared type must be string-compatible; other types are rejected at the argument's
        // own tokens.
        if (! ResultType.isStringCompatibleType(firstArgument.mType)) {
            throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE, 
                    firstArgument.mStartIndexOfToken, firstArgument.mEndIndexOfToken);
        }
    }

    protected Object calculateFunction(Vector<FunctionArgumentNodeResult> argumentResults,
            FormulaCalculationInfo info) throws CalculateException {
        // get first argument
        FunctionArgumentNodeResult firstArgument = argumentResults.elementAt(0);
        // check first argument
        if (! ResultType.isStringCompatible(firstArgument.mResult)) {
            // A runtime value that is not string-compatible fails here with a CalculateException
            // at the argument's tokens.
            throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE, 
                    firstArgument.mStartIndexOfToken, firstArgument.mEndIndexOfToken);
        }
        // Counts String.length() of the value's toString(), that is UTF-16 code units: "abc" gives
        // 3 and an empty string gives 0.
        return Long.valueOf(firstArgument.mResult.toString().length());
    }

    public Object getResultType(FormulaTree tree) {
        return ResultType.NUMBER;
    }
}
