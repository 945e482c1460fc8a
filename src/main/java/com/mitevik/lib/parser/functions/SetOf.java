/*
 * SetOf checks at parse time that every argument is a string-compatible value or set, and folds
 * their types into one declared set type. At calculation it flattens the values and the sets'
 * elements into one list in argument order. It builds a NumberSet when every element came from a
 * number or a number set and the declared type is not SET_STRING; otherwise it builds a StringSet
 * of each element's toString.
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
import com.mitevik.lib.parser.ParseErrorReason;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.parser.ResultType;
import com.mitevik.lib.parser.SetBase;
import com.mitevik.lib.parser.StringSet;

import java.util.Vector;

/**
 * SetOf(element, ...) returns the set of its elements; an element that is itself a set adds its
 * elements. Numbers only give a number set, anything else a text set that keeps the given order.
 */
public class SetOf extends FunctionNode {
    public static final String FUNCTION_NAME = "SetOf";

    /**
     * Declared result type fixed by the constructor; at calculation it keeps a SET_STRING
     * declaration from yielding a number set.
     */
    private final ResultType mResultType;

    public SetOf(FormulaTree tree, FormulaTree argumentsTree, FormulaNodeBase parentNode,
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
        ResultType commonType = null;
        for (FunctionArgumentNodeResultType argument : arguments) {
            if (! ResultType.isStringCompatibleType(argument.mType) && ! ResultType.isStringCompatibleSetType(argument.mType)) {
                throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE,
                        argument.mStartIndexOfToken, argument.mEndIndexOfToken);
            }
            // The first argument's type seeds the fold, and each further type is merged into it
            // with getSmallestCommonTypeForTypes.
            commonType = commonType == null ? argument.mType : ResultType.getSmallestCommonTypeForTypes(commonType, argument.mType);
        }
        // a single value type becomes the set type of that value
        if (commonType == ResultType.NUMBER) {
            commonType = ResultType.SET_NUMBER;
        } else if (commonType == ResultType.STRING) {
            commonType = ResultType.SET_STRING;
        } else if (commonType == ResultType.RUNTIME_NUMBER_OR_STRING) {
            commonType = ResultType.RUNTIME_SET_NUMBER_OR_SET_STRING;
        }
        // Any other common type is stored unchanged.
        mResultType = commonType;
    }

    protected Object calculateFunction(Vector<FunctionArgumentNodeResult> argumentResults,
            FormulaCalculationInfo info) throws CalculateException {
        Vector<Object> elements = new Vector<Object>();
        // Cleared by any argument that is not a number or a number set, so a single text element
        // turns the whole result into a text set.
        boolean numbersOnly = true;
        for (FunctionArgumentNodeResult argument : argumentResults) {
            if (ResultType.isStringCompatible(argument.mResult)) {
                elements.add(argument.mResult);
                numbersOnly &= ResultType.isNumber(argument.mResult);
            }
            else if (ResultType.isStringCompatibleSet(argument.mResult)) {
                SetBase<?> set = (SetBase<?>) argument.mResult;
                // A set's elements are taken in its initial order when the set keeps one, and
                // otherwise in the set's own iteration order.
                if (set.getmElemsInInitialOrder() != null) {
                    elements.addAll(set.getmElemsInInitialOrder());
                } else {
                    for (java.util.Iterator<?> it = set.iterator(); it.hasNext(); ) {
                        elements.add(it.next());
                    }
                }
                numbersOnly &= ResultType.isNumberSet(set);
            }
            else {
                throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
                        argument.mStartIndexOfToken, argument.mEndIndexOfToken);
            }
        }
        // Example: SetOf(1, 2) gives a NumberSet of 1 and 2, while SetOf(1, "a") clears
        // numbersOnly and gives a StringSet of "1" and "a". Numbers whose declared type is
        // SET_STRING still become text.
        if (numbersOnly && mResultType != ResultType.SET_STRING) {
            Vector<Long> numbers = new Vector<Long>();
            for (Object element : elements) {
                numbers.add(((Number) element).longValue());
            }
            return new NumberSet(numbers.iterator(), null);
        }
        Vector<String> texts = new Vector<String>();
        for (Object element : elements) {
            // toString also gives the text of numbers, so 1 becomes "1" in a mixed set.
            texts.add(element.toString());
        }
        return new StringSet(texts);
    }

    public Object getResultType(FormulaTree tree) {
        return mResultType;
    }
}
