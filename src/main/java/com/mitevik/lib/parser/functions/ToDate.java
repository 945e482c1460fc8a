/*
 * Formats a millisecond timestamp as text with a SimpleDateFormat pattern and an optional locale.
 * It returns a Long when the formatted text is a plain integer and the text otherwise. The
 * constructor requires two to four arguments, the first numeric and the rest string-compatible.
 * calculateFunction repeats the type checks on the actual values before formatting. No time zone
 * is set on the formatter, so the output uses the JVM default zone.
 */
package com.mitevik.lib.parser.functions;

import com.mitevik.lib.parser.CalculateErrorReason;
import com.mitevik.lib.parser.CalculateException;
import com.mitevik.lib.parser.FormulaCalculationInfo;
import com.mitevik.lib.parser.FormulaNodeBase;
import com.mitevik.lib.parser.FormulaTree;
import com.mitevik.lib.parser.FunctionArgumentNodeResult;
import com.mitevik.lib.parser.FunctionArgumentNodeResultType;
import com.mitevik.lib.parser.ParseErrorReason;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.parser.ResultType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * @deprecated see ToDateText
 *
 * Syntax: ToDate (Value,Format,Locale)
 *
 * The resulting value is either a number if the "Format" makes it one
 * otherwise it is a String.
 *
 * Valid data types: Number String
 *
 */

@Deprecated
public class ToDate extends DateFunctionBase {
    public static final String FUNCTION_NAME = "ToDate";

    public ToDate(FormulaTree aParent, FormulaTree aArgumentsTree, FormulaNodeBase aParentNode,
            int aStartIndexOfToken, int aEndIndexOfToken) throws ParseException {
        super(aParent, aArgumentsTree, aParentNode, aStartIndexOfToken, aEndIndexOfToken);

        if (aArgumentsTree == null) {
            throw new ParseException(ParseErrorReason.ARGUMENTS_MISSING, aStartIndexOfToken,
                    aEndIndexOfToken);
        }

        Vector argumentTypes = ((Vector) aArgumentsTree.getResultType());
        // Two to four arguments are accepted; calculateFunction reads index 2, when present, as
        // the locale.
        if (argumentTypes.size() < 2 || argumentTypes.size() > 4) {
            throw new ParseException(ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS,
                    aStartIndexOfToken, aEndIndexOfToken);
        }

        FunctionArgumentNodeResultType arg1 = (FunctionArgumentNodeResultType) argumentTypes
                .elementAt(0);
        if (!ResultType.isNumberType(arg1.mType)) {
            throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE, arg1.mStartIndexOfToken,
                    arg1.mEndIndexOfToken);
        }

        FunctionArgumentNodeResultType arg2 = (FunctionArgumentNodeResultType) argumentTypes
                .elementAt(1);
        if (!ResultType.isStringCompatibleType(arg2.mType)) {
            throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE, arg2.mStartIndexOfToken,
                    arg2.mEndIndexOfToken);
        }

        // Each argument after the format, when present, must also be string-compatible.
        for (int i = 2; i < argumentTypes.size(); i++) {
            FunctionArgumentNodeResultType arg = (FunctionArgumentNodeResultType) argumentTypes
                    .elementAt(i);

            if (!ResultType.isStringCompatibleType(arg.mType)) {
                throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE, arg.mStartIndexOfToken,
                        arg.mEndIndexOfToken);
            }
        }
    }

    @Override
    protected Object calculateFunction(Vector<FunctionArgumentNodeResult> anArguments, FormulaCalculationInfo aInfo)
            throws CalculateException {
        FunctionArgumentNodeResult theInput = anArguments.elementAt(0);
        FunctionArgumentNodeResult theFormat = anArguments.elementAt(1);

        // The parse-time check covered the declared type; this one checks the actual value and
        // reports the input's token span on failure.
        if (!ResultType.isNumber(theInput.mResult)) {
            throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
                    theInput.mStartIndexOfToken, theInput.mEndIndexOfToken);
        }

        if (!ResultType.isStringCompatible(theFormat.mResult)) {
            throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
                    theFormat.mStartIndexOfToken, theFormat.mEndIndexOfToken);
        }

        SimpleDateFormat dateFormat;

        try {
            // getLocaleFromArgs reads the optional locale at index 2. A pattern that
            // SimpleDateFormat rejects, such as one with an unknown unquoted letter, becomes
            // DATE_PARSE_ERROR at the format's span.
            dateFormat = new SimpleDateFormat(theFormat.mResult.toString(), getLocaleFromArgs(
                    anArguments, 2));
        } catch (IllegalArgumentException exc) {
            throw new CalculateException(CalculateErrorReason.DATE_PARSE_ERROR,
                    theFormat.mStartIndexOfToken, theFormat.mEndIndexOfToken);
        }

        // longValue drops any fraction, so 1500.9 is formatted as 1500 milliseconds after the
        // epoch.
        String theResult = dateFormat.format(new Date(((Number) theInput.mResult).longValue()));

        try {
            // A pattern such as "yyyy" gives digits only and is returned as a Long. Leading zeros
            // are lost, so "MM" giving "07" returns 7. Text with letters or separators fails
            // Long.valueOf and is returned as the String.
            return Long.valueOf(theResult);
        } catch (NumberFormatException NFE) {
            return theResult;
        }
    }

    @Override
    public Object getResultType(FormulaTree aParentTree) {
        // Whether the result is a number or a string is known only after formatting, hence the
        // runtime number-or-string type.
        return ResultType.RUNTIME_NUMBER_OR_STRING;
    }
}
