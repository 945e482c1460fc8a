/*
 * Pow accepts exactly two arguments of number type at parse time and checks again at calculation
 * that both values are numbers. It computes the power through Math.pow on doubles and then narrows
 * the result back to a long.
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
 * Pow(base, exponent) returns base raised to the power of exponent. Like all numbers in formulas
 * the result is whole: a fraction (from a negative exponent) is dropped.
 */
public class Pow extends FunctionNode {
    public static final String FUNCTION_NAME = "Pow";

    public Pow(FormulaTree tree, FormulaTree argumentsTree, FormulaNodeBase parentNode,
            int startIndexOfParent, int endIndexOfParent) throws ParseException {
        super(tree, argumentsTree, parentNode, startIndexOfParent, endIndexOfParent);
        if (argumentsTree == null) {
            throw new ParseException(ParseErrorReason.ARGUMENTS_MISSING, startIndexOfParent, endIndexOfParent);
        }
        Vector<FunctionArgumentNodeResultType> arguments =
            (Vector<FunctionArgumentNodeResultType>)argumentsTree.getResultType();
        // Exactly two arguments are needed, base first and exponent second; any other count fails
        // with the span of the whole call.
        if (arguments.size() != 2) {
            throw new ParseException(ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS, startIndexOfParent, endIndexOfParent);
        }
        for (FunctionArgumentNodeResultType argument : arguments) {
            if (! ResultType.isNumberType(argument.mType)) {
                throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE,
                        argument.mStartIndexOfToken, argument.mEndIndexOfToken);
            }
        }
    }

    protected Object calculateFunction(Vector<FunctionArgumentNodeResult> argumentResults,
            FormulaCalculationInfo info) throws CalculateException {
        // Both values are checked before either is used, so a non-number base is reported before
        // the exponent is looked at.
        for (FunctionArgumentNodeResult argument : argumentResults) {
            if (! ResultType.isNumber(argument.mResult)) {
                throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
                        argument.mStartIndexOfToken, argument.mEndIndexOfToken);
            }
        }
        // Both longs become doubles for Math.pow, and the (long) cast drops any fraction toward
        // zero: Pow(2, 3) gives 8.0 and then 8, Pow(2, -1) gives 0.5 and then 0, and Pow(-2, -1)
        // gives -0.5 and then 0. A result beyond the long range is clamped to Long.MAX_VALUE or
        // Long.MIN_VALUE by the cast, and Pow(0, -1) is infinity, which becomes Long.MAX_VALUE.
        return Long.valueOf((long) Math.pow(((Number) argumentResults.elementAt(0).mResult).longValue(),
                ((Number) argumentResults.elementAt(1).mResult).longValue()));
    }

    public Object getResultType(FormulaTree tree) {
        return ResultType.NUMBER;
    }
}
