/*
 * Tests whether a value, taken as text, equals any of the candidates that follow it. The
 * constructor needs at least two arguments: a text-compatible first one, then candidates that are
 * either text-compatible values or text-compatible sets. calculateFunction turns the value into a
 * string and walks the candidates in order. It compares by string equality against each single
 * candidate or each element of a set, and returns true at the first match.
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
import com.mitevik.lib.parser.SetBase;

import java.util.Iterator;
import java.util.Vector;

/**
 * In(value, candidate, ...) returns true when value equals one of the candidates, each a single
 * value or a set (e.g. In(&CITY;, SetOf("Rome", "Paris"))). Values are compared as text, so the
 * number 7 equals "7".
 */
public class In extends FunctionNode {
    public static final String FUNCTION_NAME = "In";

    public In(FormulaTree tree, FormulaTree argumentsTree, FormulaNodeBase parentNode,
            int startIndexOfParent, int endIndexOfParent) throws ParseException {
        super(tree, argumentsTree, parentNode, startIndexOfParent, endIndexOfParent);
        if (argumentsTree == null) {
            throw new ParseException(ParseErrorReason.ARGUMENTS_MISSING, startIndexOfParent, endIndexOfParent);
        }
        Vector<FunctionArgumentNodeResultType> arguments =
            (Vector<FunctionArgumentNodeResultType>)argumentsTree.getResultType();
        // A call with only the value is refused, since there would be nothing to compare it with.
        if (arguments.size() < 2) {
            throw new ParseException(ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS, startIndexOfParent, endIndexOfParent);
        }
        FunctionArgumentNodeResultType value = arguments.elementAt(0);
        if (! ResultType.isStringCompatibleType(value.mType)) {
            throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE,
                    value.mStartIndexOfToken, value.mEndIndexOfToken);
        }
        for (int i = 1; i < arguments.size(); i++) {
            FunctionArgumentNodeResultType candidate = arguments.elementAt(i);
            if (! ResultType.isStringCompatibleType(candidate.mType) && ! ResultType.isStringCompatibleSetType(candidate.mType)) {
                throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE,
                        candidate.mStartIndexOfToken, candidate.mEndIndexOfToken);
            }
        }
    }

    protected Object calculateFunction(Vector<FunctionArgumentNodeResult> argumentResults,
            FormulaCalculationInfo info) throws CalculateException {
        FunctionArgumentNodeResult value = argumentResults.elementAt(0);
        if (! ResultType.isStringCompatible(value.mResult)) {
            throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
                    value.mStartIndexOfToken, value.mEndIndexOfToken);
        }
        // The comparison is exact, case-sensitive toString equality, so "rome" does not match
        // "Rome".
        String text = value.mResult.toString();
        for (int i = 1; i < argumentResults.size(); i++) {
            FunctionArgumentNodeResult candidate = argumentResults.elementAt(i);
            // Single values are tested before sets. A candidate that is neither raises an error
            // only if it is reached, because an earlier match returns first.
            if (ResultType.isStringCompatible(candidate.mResult)) {
                if (text.equals(candidate.mResult.toString())) {
                    return true;
                }
            }
            else if (ResultType.isStringCompatibleSet(candidate.mResult)) {
                // Each set element is compared through its toString, so numeric elements match
                // their text form; an empty set matches nothing.
                for (Iterator<?> it = ((SetBase<?>) candidate.mResult).iterator(); it.hasNext(); ) {
                    if (text.equals(it.next().toString())) {
                        return true;
                    }
                }
            }
            else {
                throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
                        candidate.mStartIndexOfToken, candidate.mEndIndexOfToken);
            }
        }
        // Reached only when no candidate and no set element matched.
        return false;
    }

    public Object getResultType(FormulaTree tree) {
        return ResultType.BOOLEAN;
    }
}
