/*
 * Min checks at parse time that it has at least one argument and that each argument's type is a
 * number type. At calculation it checks each value again and reduces the values to their smallest
 * as a long. Errors carry the token span of the bad argument, or the span of the whole call when
 * the count is wrong.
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
 * Min(number, ...) returns the smallest of its one or more numbers.
 */
public class Min extends FunctionNode {
    public static final String FUNCTION_NAME = "Min";

    public Min(FormulaTree tree, FormulaTree argumentsTree, FormulaNodeBase parentNode,
            int startIndexOfParent, int endIndexOfParent) throws ParseException {
        super(tree, argumentsTree, parentNode, startIndexOfParent, endIndexOfParent);
        if (argumentsTree == null) {
            throw new ParseException(ParseErrorReason.ARGUMENTS_MISSING, startIndexOfParent, endIndexOfParent);
        }
        Vector<FunctionArgumentNodeResultType> arguments =
            (Vector<FunctionArgumentNodeResultType>)argumentsTree.getResultType();
        if (arguments.isEmpty()) {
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
        // Stays null until the first argument is read, so the first value always wins the first
        // comparison; an empty result list returns null.
        Long result = null;
        for (FunctionArgumentNodeResult argument : argumentResults) {
            if (! ResultType.isNumber(argument.mResult)) {
                throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
                        argument.mStartIndexOfToken, argument.mEndIndexOfToken);
            }
            // A Number that is not whole is cut toward zero by longValue, so 2.9 counts as 2.
            long value = ((Number) argument.mResult).longValue();
            // Example Min(5, 3, 7): 5 is taken first, 3 < 5 replaces it, and 7 is not smaller, so
            // 3 is returned. Equal values keep the earlier one.
            if (result == null || value < result) {
                result = value;
            }
        }
        return result;
    }

    public Object getResultType(FormulaTree tree) {
        return ResultType.NUMBER;
    }
}
