/*
 * Implements a formula function that HTML-encodes its first argument and, when an optional boolean
 * second argument is true, also makes whitespace viewable. The constructor checks the argument
 * count and the second argument's declared type at parse time. calculateFunction checks the
 * runtime values again, then either encodes one string-compatible or boolean value or wraps a
 * string-compatible set in a StringSet whose modifier encodes each element. getResultType derives
 * the static result type, STRING or SET_STRING, from the first argument's declared type.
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
import com.mitevik.lib.parser.StringSet;
import com.mitevik.lib.util.Util;

import java.util.Vector;

public class HTMLEncode extends FunctionNode {
    public static final String FUNCTION_NAME = "HTMLEncode";

    public HTMLEncode(FormulaTree tree, FormulaTree argumentsTree, FormulaNodeBase parentNode,
            int startIndexOfParent, int endIndexOfParent) throws ParseException {
        super(tree, argumentsTree, parentNode, startIndexOfParent, endIndexOfParent);
        if (argumentsTree == null) {
            // A call with no argument tree is rejected before counting, so the cast and size
            // checks below never see null.
            throw new ParseException(ParseErrorReason.ARGUMENTS_MISSING, startIndexOfParent, endIndexOfParent);
        }
        Vector<FunctionArgumentNodeResultType> arguments = (Vector<FunctionArgumentNodeResultType>)argumentsTree.getResultType();
        // Only one or two arguments are accepted; for example, a call with three arguments fails
        // here, and the error spans the whole call.
        if (arguments.size() < 1 || arguments.size() > 2) {
            throw new ParseException(ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS, startIndexOfParent, endIndexOfParent);
        }
        if (arguments.size() == 2) {
            FunctionArgumentNodeResultType secondArgument = arguments.elementAt(1);
            // The second argument must be declared boolean, and the error points at that
            // argument's own token span.
            if (! ResultType.isBooleanType(secondArgument.mType)) {
                throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE, secondArgument.mStartIndexOfToken, secondArgument.mEndIndexOfToken);
            }
        }
    }

    protected Object calculateFunction(Vector<FunctionArgumentNodeResult> argumentResults,
            FormulaCalculationInfo info) throws CalculateException {
        // get first argument
        FunctionArgumentNodeResult firstArgument = argumentResults.elementAt(0);
        // get second argument
        final FunctionArgumentNodeResult secondArgument = argumentResults.size() == 2 ? argumentResults.elementAt(1) : null;
        // check second argument type 
        if (secondArgument != null && (! ResultType.isBoolean(secondArgument.mResult))) {
            throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE, 
                    secondArgument.mStartIndexOfToken, secondArgument.mEndIndexOfToken);
        }
        // check first argument type
        if (ResultType.isStringCompatible(firstArgument.mResult) || ResultType.isBoolean(firstArgument.mResult)) {
            // A boolean value is encoded through its toString form.
            String result = Util.encodeHTMLString(firstArgument.mResult.toString());
            // Whitespace is made viewable after encoding, so it works on the already-encoded text.
            if (secondArgument != null && ((Boolean)secondArgument.mResult).booleanValue()) {
                result = Util.makeWhitespaceViewable(result);
            }
            return result;
        }
        else if (ResultType.isStringCompatibleSet(firstArgument.mResult)) {
            // Each element of the source set goes through the same encode-then-whitespace steps as
            // the single-value branch.
            return new StringSet((SetBase)firstArgument.mResult, 
                new StringSet.ValueModifier() {
                    public String modify(Object object) {
                        String result = Util.encodeHTMLString(object.toString());
                        if (secondArgument != null && ((Boolean)secondArgument.mResult).booleanValue()) {
                            result = Util.makeWhitespaceViewable(result);
                        }
                        return result;
                    }
                });
        }
        else {
            // Any value that is neither a single string-compatible or boolean value nor a
            // string-compatible set fails, pointing at the first argument.
            throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE, 
                    firstArgument.mStartIndexOfToken, firstArgument.mEndIndexOfToken);
        }
    }

    public Object getResultType(FormulaTree tree) {
        Vector<FunctionArgumentNodeResultType> arguments = 
            (Vector<FunctionArgumentNodeResultType>)tree.getResultType();
        // The constructor guarantees at least one argument, so elementAt(0) exists.
        FunctionArgumentNodeResultType firstArgument = arguments.elementAt(0);
        // Any first-argument type that is neither string compatible nor boolean is reported as a
        // string set. This matches the set branch of calculateFunction.
        if (ResultType.isStringCompatibleType(firstArgument.mType) || ResultType.isBooleanType(firstArgument.mType)) {
            return ResultType.STRING;
        }
        else {
            return ResultType.SET_STRING;
        }
    }
}
