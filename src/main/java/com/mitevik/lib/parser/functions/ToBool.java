/*
 * Converts a single argument of any type to a boolean at calculation time. The constructor checks
 * only that exactly one argument is given, not its type. calculateFunction then picks a conversion
 * by the kind of the runtime value, and any kind it does not recognize yields false rather than an
 * error.
 */
package com.mitevik.lib.parser.functions;

import com.mitevik.lib.parser.FormulaCalculationInfo;
import com.mitevik.lib.parser.FormulaNodeBase;
import com.mitevik.lib.parser.FormulaTree;
import com.mitevik.lib.parser.FunctionArgumentNodeResult;
import com.mitevik.lib.parser.FunctionNode;
import com.mitevik.lib.parser.ParseErrorReason;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.parser.ResultType;

import java.util.Vector;

/**
 * Converts the argument to a boolean: strings are parsed ("true" ignoring case),
 * numbers are 'true' when != 0, booleans are returned as is, anything else is 'false'
 */
public class ToBool extends FunctionNode {
    public static final String FUNCTION_NAME = "ToBool";

    public ToBool(FormulaTree aParent, FormulaTree aArgumentsTree, FormulaNodeBase aParentNode, int aStartIndexOfToken,
            int aEndIndexOfToken) throws ParseException
    {
        super(aParent, aArgumentsTree, aParentNode, aStartIndexOfToken, aEndIndexOfToken);

        // No argument list at all is reported as ARGUMENTS_MISSING, while a list of the wrong
        // length gets ILLEGAL_NUMBER_OF_ARGUMENTS.
        if (aArgumentsTree == null) {
            throw new ParseException(
                    ParseErrorReason.ARGUMENTS_MISSING, 
                    aStartIndexOfToken, 
                    aEndIndexOfToken);
        }

        Vector argumentTypes = ((Vector)aArgumentsTree.getResultType());
        if (argumentTypes.size() != 1) {
            throw new ParseException(
                    ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS, 
                    aStartIndexOfToken, 
                    aEndIndexOfToken);
        }
    }

    @Override
    protected Object calculateFunction(Vector<FunctionArgumentNodeResult> anArguments, FormulaCalculationInfo aInfo) 
    {
    	FunctionArgumentNodeResult arg = anArguments.elementAt(0);
    	// The checks run in the order string, number, boolean. A NaN number counts as nonzero,
    	// because NaN != 0 holds, so it gives true.
    	if (ResultType.isString(arg.mResult)) {
            // Boolean.valueOf is true only for "true" in any letter case; "yes", "1" and the empty
            // string all give false.
            return Boolean.valueOf((String) arg.mResult);
        } 
        else if (ResultType.isNumber(arg.mResult)) {
            // The value is compared without truncation, so 0.5 gives true, as does -1.
            return ((Number) arg.mResult).doubleValue() != 0;
        } 
        else if (ResultType.isBoolean(arg.mResult)) {
            // A boolean is returned unchanged, as the same object.
            return arg.mResult;
        } 
        else {
            // Any other runtime value, such as a set, converts to false instead of raising a
            // CalculateException.
            return false;
        }
    }

    @Override
    public Object getResultType(FormulaTree aParentTree) {
        return ResultType.BOOLEAN;
    }
}
