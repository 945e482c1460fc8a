/*
 * Implements the Matches formula function, which tests whether the first argument's text matches
 * the regular expression given as the second argument and returns a Boolean. Parsing requires
 * exactly two arguments with string-compatible declared types. Calculation re-checks the actual
 * values and hands both texts to String.matches.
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

public class Matches extends FunctionNode {
    public static final String FUNCTION_NAME = "Matches";

    public Matches(FormulaTree tree, FormulaTree argumentsTree, FormulaNodeBase parentNode,
            int startIndexOfParent, int endIndexOfParent) throws ParseException {
        super(tree, argumentsTree, parentNode, startIndexOfParent, endIndexOfParent);
        // A call with no argument list is rejected at parse time over the whole call's span.
        if (argumentsTree == null) {
            throw new ParseException(ParseErrorReason.ARGUMENTS_MISSING, startIndexOfParent, endIndexOfParent);
        }
        Vector<FunctionArgumentNodeResultType> arguments = 
            (Vector<FunctionArgumentNodeResultType>)argumentsTree.getResultType();
        // Exactly two arguments are needed, the text and the pattern; any other count fails for
        // the whole call.
        if (arguments.size() != 2) {
            throw new ParseException(ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS, startIndexOfParent, endIndexOfParent);
        }
        FunctionArgumentNodeResultType firstArgument = arguments.elementAt(0);
        if (! ResultType.isStringCompatibleType(firstArgument.mType)) {
            throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE, 
                    firstArgument.mStartIndexOfToken, firstArgument.mEndIndexOfToken);
        }
        FunctionArgumentNodeResultType secondArgument = arguments.elementAt(1);
        // The pattern argument must also be string-compatible, since it is used as
        // regular-expression text.
        if (! ResultType.isStringCompatibleType(secondArgument.mType)) {
            throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE, 
                    secondArgument.mStartIndexOfToken, secondArgument.mEndIndexOfToken);
        }
    }

    protected Object calculateFunction(Vector<FunctionArgumentNodeResult> argumentResults,
            FormulaCalculationInfo info) throws CalculateException {
        // get first argument
        FunctionArgumentNodeResult firstArgument = argumentResults.elementAt(0);
        // get second argument
        FunctionArgumentNodeResult secondArgument = argumentResults.elementAt(1);
        // check first argument
        if (! ResultType.isStringCompatible(firstArgument.mResult)) {
            // A runtime value that is not string-compatible fails here, and the error points at
            // that argument's tokens.
            throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE, 
                    firstArgument.mStartIndexOfToken, firstArgument.mEndIndexOfToken);
        }
        // check second argument 
        if (! ResultType.isStringCompatible(secondArgument.mResult)) {
            throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE, 
                    secondArgument.mStartIndexOfToken, secondArgument.mEndIndexOfToken);
        }
        // String.matches needs the whole text to match, not just a part: "abc" with "b" gives
        // false, and with "a.c" gives true. The pattern is compiled on each call, and an invalid
        // pattern throws PatternSyntaxException from String.matches, which is not turned into a
        // CalculateException here.
        return Boolean.valueOf(firstArgument.mResult.toString()
                .matches(secondArgument.mResult.toString()));
    }

    /**
     * Always BOOLEAN, matching the Boolean returned by calculateFunction.
     */
    public Object getResultType(FormulaTree tree) {
        return ResultType.BOOLEAN;
    }
}
