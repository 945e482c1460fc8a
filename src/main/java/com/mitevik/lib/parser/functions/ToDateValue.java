/*
 * Parses a date string into epoch milliseconds using a SimpleDateFormat pattern and an optional
 * locale. The constructor requires two to four string-compatible arguments. calculateFunction
 * checks the actual values again, builds the formatter, and maps both a bad pattern and
 * unparseable input to DATE_PARSE_ERROR at the offending argument's span. No time zone is set on
 * the formatter, so text without an explicit zone is read in the JVM default zone.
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
import java.util.Vector;

/**
 * Parse string to date value
 *
 * Syntax: ToMillis (Input,Format,Locale)
 *
 * Valid data types: String
 *
 */
public class ToDateValue extends DateFunctionBase {
    public static final String FUNCTION_NAME = "ToMillis";

    public ToDateValue(FormulaTree aParent, FormulaTree aArgumentsTree, FormulaNodeBase aParentNode,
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
        if (!ResultType.isStringCompatibleType(arg1.mType)) {
            throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE, arg1.mStartIndexOfToken,
                    arg1.mEndIndexOfToken);
        }

        FunctionArgumentNodeResultType arg2 = (FunctionArgumentNodeResultType) argumentTypes
                .elementAt(1);
        if (!ResultType.isStringCompatibleType(arg2.mType)) {
            throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE, arg2.mStartIndexOfToken,
                    arg2.mEndIndexOfToken);
        }

        // Every argument after the format must also be string-compatible.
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

        if (!ResultType.isStringCompatible(theInput.mResult)) {
            throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
                    theInput.mStartIndexOfToken, theInput.mEndIndexOfToken);
        }

        if (!ResultType.isStringCompatible(theFormat.mResult)) {
            throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
                    theFormat.mStartIndexOfToken, theFormat.mEndIndexOfToken);
        }

        SimpleDateFormat dateFormat;

        try {
            // An invalid pattern throws IllegalArgumentException and is reported against the
            // format argument rather than the input.
            dateFormat = new SimpleDateFormat(theFormat.mResult.toString(), getLocaleFromArgs(
                    anArguments, 2));
        } catch (IllegalArgumentException exc) {
            throw new CalculateException(CalculateErrorReason.DATE_PARSE_ERROR,
                    theFormat.mStartIndexOfToken, theFormat.mEndIndexOfToken);
        }

        try {
            // With pattern "HH:mm" and input "01:30" in a GMT default zone the result is 5400000,
            // which is 1.5 hours in milliseconds. The formatter is lenient by default, and parse
            // reads from the start of the string, so any text after a complete match is ignored.
            return dateFormat.parse(theInput.mResult.toString()).getTime();
        } catch (java.text.ParseException e) {
            // A failed parse is reported against the input argument's span.
            throw new CalculateException(CalculateErrorReason.DATE_PARSE_ERROR,
                    theInput.mStartIndexOfToken, theInput.mEndIndexOfToken);
        }
    }

    @Override
    public Object getResultType(FormulaTree aParentTree) {
        // The long from getTime is boxed, matching this fixed NUMBER type.
        return ResultType.NUMBER;
    }
}
