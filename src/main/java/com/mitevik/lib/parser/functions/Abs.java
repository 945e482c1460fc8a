/*
 * Returns the absolute value of a single numeric argument as a Long. The constructor checks, at
 * parse time, the argument count and the argument's declared type. A wrong count is reported over
 * the whole call's span, and a wrong type over the argument's own token span. calculateFunction
 * checks the calculated value again before converting it. getResultType declares a number, so
 * enclosing nodes can type-check the call while the formula is parsed.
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

/**
 * Abs(number) returns the absolute value of number.
 */
public class Abs extends FunctionNode {
    public static final String FUNCTION_NAME = "Abs";

    public Abs(FormulaTree tree, FormulaTree argumentsTree, FormulaNodeBase parentNode,
            int startIndexOfParent, int endIndexOfParent) throws ParseException {
        super(tree, argumentsTree, parentNode, startIndexOfParent, endIndexOfParent);
        if (argumentsTree == null) {
            throw new ParseException(ParseErrorReason.ARGUMENTS_MISSING, startIndexOfParent, endIndexOfParent);
        }
        // The arguments tree's result type is read as a vector with one entry per argument, each
        // holding that argument's declared type and token span.
        Vector<FunctionArgumentNodeResultType> arguments =
            (Vector<FunctionArgumentNodeResultType>)argumentsTree.getResultType();
        if (arguments.size() != 1) {
            throw new ParseException(ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS, startIndexOfParent, endIndexOfParent);
        }
        FunctionArgumentNodeResultType firstArgument = arguments.elementAt(0);
        if (! ResultType.isNumberType(firstArgument.mType)) {
            throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE,
                    firstArgument.mStartIndexOfToken, firstArgument.mEndIndexOfToken);
        }
    }

    protected Object calculateFunction(Vector<FunctionArgumentNodeResult> argumentResults,
            FormulaCalculationInfo info) throws CalculateException {
        FunctionArgumentNodeResult firstArgument = argumentResults.elementAt(0);
        if (! ResultType.isNumber(firstArgument.mResult)) {
            throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
                    firstArgument.mStartIndexOfToken, firstArgument.mEndIndexOfToken);
        }
        // The value goes through longValue before Math.abs, so a fraction is dropped first: -2.7
        // becomes -2 and then 2. Long.MIN_VALUE comes back unchanged, since Math.abs cannot negate
        // it.
        return Long.valueOf(Math.abs(((Number) firstArgument.mResult).longValue()));
    }

    public Object getResultType(FormulaTree tree) {
        return ResultType.NUMBER;
    }
}
