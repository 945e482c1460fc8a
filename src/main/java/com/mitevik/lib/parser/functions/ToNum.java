/*
 * ToNum accepts exactly one string-compatible argument at parse time. At calculation a number
 * value is narrowed straight to a long, and a string is trimmed and parsed with Long.valueOf. Any
 * other value, or text that does not parse, becomes a CalculateException at the argument's token
 * span.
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
 * ToNum(text) converts text (blanks around it ignored) to a whole number; a number is returned
 * as it is. Text that is no whole number gives a number parse error.
 */
public class ToNum extends FunctionNode {
    public static final String FUNCTION_NAME = "ToNum";

    public ToNum(FormulaTree tree, FormulaTree argumentsTree, FormulaNodeBase parentNode,
            int startIndexOfParent, int endIndexOfParent) throws ParseException {
        super(tree, argumentsTree, parentNode, startIndexOfParent, endIndexOfParent);
        if (argumentsTree == null) {
            throw new ParseException(ParseErrorReason.ARGUMENTS_MISSING, startIndexOfParent, endIndexOfParent);
        }
        Vector<FunctionArgumentNodeResultType> arguments =
            (Vector<FunctionArgumentNodeResultType>)argumentsTree.getResultType();
        // Exactly one argument is needed; none or several fail with the span of the whole call.
        if (arguments.size() != 1) {
            throw new ParseException(ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS, startIndexOfParent, endIndexOfParent);
        }
        FunctionArgumentNodeResultType firstArgument = arguments.elementAt(0);
        if (! ResultType.isStringCompatibleType(firstArgument.mType)) {
            throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE,
                    firstArgument.mStartIndexOfToken, firstArgument.mEndIndexOfToken);
        }
    }

    protected Object calculateFunction(Vector<FunctionArgumentNodeResult> argumentResults,
            FormulaCalculationInfo info) throws CalculateException {
        FunctionArgumentNodeResult firstArgument = argumentResults.elementAt(0);
        // Numbers skip parsing; a Number that is not whole is cut toward zero by longValue.
        if (ResultType.isNumber(firstArgument.mResult)) {
            return Long.valueOf(((Number) firstArgument.mResult).longValue());
        }
        // A value that is neither a number nor a string fails here, even when its declared type
        // passed the parse-time check.
        if (! ResultType.isString(firstArgument.mResult)) {
            throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
                    firstArgument.mStartIndexOfToken, firstArgument.mEndIndexOfToken);
        }
        try {
            // trim removes blanks and control characters at both ends, and Long.valueOf accepts
            // only an optional sign and decimal digits. So " 42 " gives 42 and "-7" gives -7,
            // while "4.2" and "1e3" fail.
            return Long.valueOf(((String) firstArgument.mResult).trim());
        }
        catch (NumberFormatException e) {
            // Text beyond the long range, such as 9223372036854775808, also lands here as
            // NUMBER_PARSE_ERROR.
            throw new CalculateException(CalculateErrorReason.NUMBER_PARSE_ERROR,
                    firstArgument.mStartIndexOfToken, firstArgument.mEndIndexOfToken);
        }
    }

    public Object getResultType(FormulaTree tree) {
        return ResultType.NUMBER;
    }
}
