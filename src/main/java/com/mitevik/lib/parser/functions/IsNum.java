/*
 * Reports, as a boolean, whether ToNum's conversion of the arguments succeeds, instead of
 * returning the number. Construction is left entirely to ToNum, so the same argument count and
 * types are accepted. calculateFunction runs ToNum's calculation and discards its value, turning
 * only a number parse failure into false.
 */
package com.mitevik.lib.parser.functions;

import com.mitevik.lib.parser.CalculateErrorReason;
import com.mitevik.lib.parser.CalculateException;
import com.mitevik.lib.parser.FormulaCalculationInfo;
import com.mitevik.lib.parser.FormulaNodeBase;
import com.mitevik.lib.parser.FormulaTree;
import com.mitevik.lib.parser.FunctionArgumentNodeResult;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.parser.ResultType;

import java.util.Vector;

/**
 * Reuses the argument checks and conversion of ToNum, and returns true when that conversion
 * succeeds.
 */
public class IsNum extends ToNum {
    public static final String FUNCTION_NAME = "IsNum";

    public IsNum(FormulaTree tree, FormulaTree argumentsTree,
            FormulaNodeBase parentNode, int startIndexOfParent,
            int endIndexOfParent) throws ParseException {
        super(tree, argumentsTree, parentNode, startIndexOfParent, endIndexOfParent);
    }

    protected Object calculateFunction(Vector<FunctionArgumentNodeResult> argumentResults,
            FormulaCalculationInfo info) throws CalculateException {
        try {
            // The converted number is not used; all that matters is whether this call throws.
            super.calculateFunction(argumentResults, info);
            return true;
        }
        catch (CalculateException ce) {
            // Only a number parse failure becomes false; other errors propagate.
            if (ce.mReason == CalculateErrorReason.NUMBER_PARSE_ERROR) {
                return false;
            }
            else {
                throw ce;
            }
        }
    }

    /**
     * Declares the boolean that calculateFunction returns, so parent nodes can type-check the call
     * as a condition while the formula is parsed.
     */
    public Object getResultType(FormulaTree tree) {
        return ResultType.BOOLEAN;
    }
}
