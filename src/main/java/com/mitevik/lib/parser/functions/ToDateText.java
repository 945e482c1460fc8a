/*
 * Formats a millisecond timestamp as text in a required time zone and an optional locale, using a
 * SimpleDateFormat pattern. The constructor requires three to five arguments: a number, then a
 * string-compatible format, time zone and any further arguments. It also rejects a literal time
 * zone ID that Java does not recognize. At calculation both the formatter and a GregorianCalendar
 * use that zone, and the formatted text is returned as a Long when it is a plain integer,
 * otherwise as a String.
 */
package com.mitevik.lib.parser.functions;

import com.mitevik.lib.parser.CalculateErrorReason;
import com.mitevik.lib.parser.CalculateException;
import com.mitevik.lib.parser.FormulaCalculationInfo;
import com.mitevik.lib.parser.FormulaNodeBase;
import com.mitevik.lib.parser.FormulaTree;
import com.mitevik.lib.parser.FunctionArgumentNodeResult;
import com.mitevik.lib.parser.FunctionArgumentNodeResultType;
import com.mitevik.lib.parser.OperatorNode;
import com.mitevik.lib.parser.ParseErrorReason;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.parser.ResultType;
import com.mitevik.lib.parser.StringLiteralNode;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Converts date value stored as long to the string according to the specified format
 *
 * Syntax: ToDateText (Value,Format,TimeZoneWhereInputValueWasTaken,LocaleWhereInputValueWasTaken)
 *
 * Valid data types: Number String
 *
 */
public class ToDateText extends DateFunctionBase {
    public static final String FUNCTION_NAME = "ToDateText";

    public ToDateText(
        FormulaTree aParent, 
        FormulaTree aArgumentsTree, 
        FormulaNodeBase aParentNode,
        int aStartIndexOfToken, 
        int aEndIndexOfToken
        ) throws ParseException 
    {
        super(
            aParent, 
            aArgumentsTree, 
            aParentNode, 
            aStartIndexOfToken, 
            aEndIndexOfToken
            );

        if (aArgumentsTree == null) {
            throw new ParseException(
                ParseErrorReason.ARGUMENTS_MISSING, 
                aStartIndexOfToken,
                aEndIndexOfToken
                );
        }

        Vector argumentTypes = ((Vector)aArgumentsTree.getResultType());
        // The time zone at index 2 is required; the locale at index 3 and anything after it are
        // optional.
        if (argumentTypes.size() < 3 || argumentTypes.size() > 5) {
            throw new ParseException(
                ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS, 
                aStartIndexOfToken, 
                aEndIndexOfToken
                );
        }

        FunctionArgumentNodeResultType arg1 = (FunctionArgumentNodeResultType) argumentTypes.elementAt(0);
        if (!ResultType.isNumberType(arg1.mType)) {
            throw new ParseException(
                ParseErrorReason.ILLEGAL_ARGUMENT_TYPE, 
                arg1.mStartIndexOfToken, 
                arg1.mEndIndexOfToken
                );
        }

        FunctionArgumentNodeResultType arg2 = (FunctionArgumentNodeResultType) argumentTypes.elementAt(1);
        if (!ResultType.isStringCompatibleType(arg2.mType)) {
            throw new ParseException(
                ParseErrorReason.ILLEGAL_ARGUMENT_TYPE, 
                arg2.mStartIndexOfToken,
                arg2.mEndIndexOfToken
                );
        }

        FunctionArgumentNodeResultType arg3 = (FunctionArgumentNodeResultType) argumentTypes.elementAt(2);
        if (!ResultType.isStringCompatibleType(arg3.mType)) {
            throw new ParseException(
                ParseErrorReason.ILLEGAL_ARGUMENT_TYPE, 
                arg3.mStartIndexOfToken,
                arg3.mEndIndexOfToken
                );
        }

        // The argument nodes come from the root's separator children in call order, so element 2
        // is the time zone node; only a string literal can be validated before calculation.
        FormulaNodeBase node = ((OperatorNode) aArgumentsTree.getRoot())
                .getImmediateSeparatorNodeChildren().elementAt(2);
        if (node instanceof StringLiteralNode) {
            String s = ((StringLiteralNode) node).mString;
            TimeZone tz = TimeZone.getTimeZone(s);
            // unknown IDs silently fall back to GMT
            if (!"GMT".equals(s) && "GMT".equals(tz.getID())) {
                // The error span comes from the literal node itself. For example "Foo/Bar"
                // resolves to GMT and fails here, while "UTC" or an exact "GMT" is accepted.
                throw new ParseException(
                    ParseErrorReason.ILLEGAL_LITERAL_ARGUMENT, 
                    node.getmStartIndexOfToken(),
                    node.getmEndIndexOfToken()
                    );
            }

        }

        // Each optional argument after the time zone must be string-compatible.
        if (argumentTypes.size() > 3) {
            for (int i = 3; i < argumentTypes.size(); i++) {
                FunctionArgumentNodeResultType arg = (FunctionArgumentNodeResultType) argumentTypes
                        .elementAt(i);

                if (!ResultType.isStringCompatibleType(arg.mType)) {
                    throw new ParseException(
                        ParseErrorReason.ILLEGAL_ARGUMENT_TYPE,
                        arg.mStartIndexOfToken,
                        arg.mEndIndexOfToken
                        );
                }
            }
        }
    }

    @Override
    protected Object calculateFunction(Vector<FunctionArgumentNodeResult> anArguments, FormulaCalculationInfo aInfo)
            throws CalculateException {
        FunctionArgumentNodeResult theInput = anArguments.elementAt(0);
        FunctionArgumentNodeResult theFormat = anArguments.elementAt(1);

        if (!ResultType.isNumber(theInput.mResult)) {
            throw new CalculateException(
                CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
                theInput.mStartIndexOfToken,
                theInput.mEndIndexOfToken
                );
        }

        if (!ResultType.isStringCompatible(theFormat.mResult)) {
            throw new CalculateException(
                CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
                theFormat.mStartIndexOfToken,
                theFormat.mEndIndexOfToken
                );
        }

        // The time zone comes from index 2 and the locale from index 3, through the base class
        // helpers.
        TimeZone theTZ = getTimeZoneFromArgs(anArguments, 2);
        Locale theLocale = getLocaleFromArgs(anArguments, 3);
        SimpleDateFormat dateFormat;

        try {
            // A malformed pattern surfaces from SimpleDateFormat as IllegalArgumentException and
            // is reported as DATE_PARSE_ERROR at the format argument.
            dateFormat = new SimpleDateFormat(theFormat.mResult.toString(), theLocale);
        } catch (IllegalArgumentException exc) {
            throw new CalculateException(
                CalculateErrorReason.DATE_PARSE_ERROR,
                theFormat.mStartIndexOfToken,
                theFormat.mEndIndexOfToken
                );
        }

        // Setting the zone on the formatter makes the fields appear in that zone. For input 0 and
        // pattern "HH", zone "GMT" gives "00" and zone "Asia/Tokyo" gives "09".
        dateFormat.setTimeZone(theTZ);

        // The calendar only turns the millisecond value into a Date for format; getTime returns
        // the same instant whatever the calendar's zone and locale.
        GregorianCalendar result = new GregorianCalendar(theTZ, theLocale);

        result.setTimeInMillis(((Number) theInput.mResult).longValue());

        String theResult = dateFormat.format(result.getTime());

        try {
            // Digit-only output such as "09" above is returned as the Long 9; any text
            // Long.valueOf rejects is returned as the String.
            return Long.valueOf(theResult);
        } catch (NumberFormatException NFE) {
            return theResult;
        }
    }

    @Override
    public Object getResultType(FormulaTree aParentTree) {
        // Whether the value is a number or a string depends on the formatted text, so only a
        // runtime type can be declared.
        return ResultType.RUNTIME_NUMBER_OR_STRING;
    }
}
