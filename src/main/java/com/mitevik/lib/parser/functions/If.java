/*
 * Chooses between two values by a boolean condition. At parse time the constructor requires
 * exactly three arguments and a boolean first argument. It also computes one result type common to
 * the other two arguments, fails if there is none, and keeps that type in mResultType, which
 * getResultType returns. calculateResult evaluates the condition node and then only the branch
 * node it selects. calculateFunction does the same selection over arguments that are already
 * calculated. Both pass the chosen value through toResultType, so the result matches the declared
 * type whichever branch is taken.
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
import com.mitevik.lib.parser.NumberSet;
import com.mitevik.lib.parser.OperatorNode;
import com.mitevik.lib.parser.ParseErrorReason;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.parser.ResultType;
import com.mitevik.lib.parser.StringSet;

import java.util.Vector;

/**
 * If(condition, value, otherValue) returns value when the boolean condition is true, else
 * otherValue. Only the chosen value is calculated. The result has the smallest type common to
 * both values (e.g. a number and a text give a text).
 */
public class If extends FunctionNode {
    public static final String FUNCTION_NAME = "If";

    /**
     * Fixed at parse time; toResultType relies on it to convert whichever branch is chosen.
     */
    private final ResultType mResultType;

    public If(FormulaTree tree, FormulaTree argumentsTree, FormulaNodeBase parentNode,
            int startIndexOfParent, int endIndexOfParent) throws ParseException {
        super(tree, argumentsTree, parentNode, startIndexOfParent, endIndexOfParent);
        if (argumentsTree == null) {
            throw new ParseException(ParseErrorReason.ARGUMENTS_MISSING, startIndexOfParent, endIndexOfParent);
        }
        Vector<FunctionArgumentNodeResultType> arguments =
            (Vector<FunctionArgumentNodeResultType>)argumentsTree.getResultType();
        if (arguments.size() != 3) {
            throw new ParseException(ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS, startIndexOfParent, endIndexOfParent);
        }
        FunctionArgumentNodeResultType condition = arguments.elementAt(0);
        if (! ResultType.isBooleanType(condition.mType)) {
            throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE,
                    condition.mStartIndexOfToken, condition.mEndIndexOfToken);
        }
        // A null common type means the two branches cannot share a type; the error is reported at
        // the third argument's token.
        mResultType = ResultType.getSmallestCommonTypeForTypes(arguments.elementAt(1).mType, arguments.elementAt(2).mType);
        if (mResultType == null) {
            throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE,
                    arguments.elementAt(2).mStartIndexOfToken, arguments.elementAt(2).mEndIndexOfToken);
        }
    }

    /**
     * Calculates the condition and then only the chosen value, so that the other one may fail
     * (e.g. divide by zero) without harm.
     */
    @Override
    protected Object calculateResult(FormulaCalculationInfo info) throws CalculateException {
        // The arguments are taken as the separator children of the argument tree's root, so the
        // cast requires that root to be an OperatorNode. Index 0 is the condition, and 1 and 2 are
        // the branches.
        Vector<FormulaNodeBase> arguments = ((OperatorNode) getChildTree().getRoot()).getImmediateSeparatorNodeChildren();
        FormulaNodeBase condition = arguments.elementAt(0);
        Object conditionResult = condition.getResult(info);
        if (! ResultType.isBoolean(conditionResult)) {
            throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
                    condition.getmStartIndexOfToken(), condition.getmEndIndexOfToken());
        }
        // Example: with one branch a number and the other a text, the type is STRING, so a chosen
        // number 1 comes back as the text "1".
        return toResultType(arguments.elementAt((Boolean) conditionResult ? 1 : 2).getResult(info));
    }

    /**
     * Used only where all arguments are already calculated; see calculateResult.
     */
    protected Object calculateFunction(Vector<FunctionArgumentNodeResult> argumentResults,
            FormulaCalculationInfo info) throws CalculateException {
        FunctionArgumentNodeResult condition = argumentResults.elementAt(0);
        if (! ResultType.isBoolean(condition.mResult)) {
            throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
                    condition.mStartIndexOfToken, condition.mEndIndexOfToken);
        }
        return toResultType(argumentResults.elementAt((Boolean) condition.mResult ? 1 : 2).mResult);
    }

    /**
     * Conversion depends on mResultType. For STRING a number becomes its text, for the set types
     * any value goes through StringSet.valueOf or NumberSet.valueOf, and every other case returns
     * the value unchanged.
     */
    private Object toResultType(Object value) throws CalculateException {
        if (mResultType == ResultType.STRING && ResultType.isNumber(value)) {
            return value.toString();
        }
        if (mResultType == ResultType.SET_STRING) {
            return StringSet.valueOf(value);
        }
        if (mResultType == ResultType.SET_NUMBER) {
            return NumberSet.valueOf(value);
        }
        return value;
    }

    public Object getResultType(FormulaTree tree) {
        return mResultType;
    }
}
