/*
 * Implements IsDate as a true/false test built on ToDateValue. It runs the parent's date
 * conversion on the same arguments, discards the converted value and reports whether the
 * conversion succeeded. The argument checks at parse time are those of ToDateValue's constructor.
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

public class IsDate extends ToDateValue {
    public static final String FUNCTION_NAME = "IsDate";
    
    public IsDate(FormulaTree tree, FormulaTree argumentsTree,
            FormulaNodeBase parentNode, int startIndexOfParent,
            int endIndexOfParent) throws ParseException {
        super(tree, argumentsTree, parentNode, startIndexOfParent, endIndexOfParent);
    }

    protected Object calculateFunction(Vector<FunctionArgumentNodeResult> argumentResults,
            FormulaCalculationInfo info) throws CalculateException {
        try {
            // Only success matters here; the value computed by the parent is dropped.
            super.calculateFunction(argumentResults, info);
            return true;
        }
        catch (CalculateException ce) {
            // Only a DATE_PARSE_ERROR turns into false; every other failure reason still
            // propagates as an error.
            if (ce.mReason == CalculateErrorReason.DATE_PARSE_ERROR) {
                return false;
            }
            else {
                throw ce;
            }
        }
    }

    /**
     * Replaces the parent's result type with BOOLEAN to match the true/false values returned
     * above.
     */
    public Object getResultType(FormulaTree tree) {
        return ResultType.BOOLEAN;
    }
}
