/*
 * Implements a formula function that returns the epoch milliseconds of the most recent midnight in
 * a time zone, taken from the calculation's current time. With no argument it uses GMT; with one
 * string argument it uses the zone that string names. A zone name is validated at parse time when
 * the argument is a string literal, and otherwise at calculation time. Because the result depends
 * on the current time, the node reports itself as not constant.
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
import com.mitevik.lib.parser.StringLiteralNode;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Функция возвращает значение системного времени, но только для последней полуночи. Время суток всегда 00:00:00.
 * 
 */
public class LastMidnight extends FunctionNode {
    public static final String FUNCTION_NAME = "LastMidnightMillis";

    public LastMidnight(FormulaTree tree, FormulaTree argumentsTree, FormulaNodeBase parentNode, int startIndexOfParent, int endIndexOfParent) throws ParseException {
        super(tree, argumentsTree, parentNode, startIndexOfParent, endIndexOfParent);

        // Unlike the text functions, the argument list is optional here; with no arguments the
        // calculation uses GMT.
        if (argumentsTree != null) {
            Vector<FunctionArgumentNodeResultType> arguments = (Vector<FunctionArgumentNodeResultType>)argumentsTree.getResultType();

            if (arguments.size() != 1) {
                throw new ParseException(ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS, startIndexOfParent, endIndexOfParent);
            }

            FunctionArgumentNodeResultType tzArgument = arguments.elementAt(0);
            if (! ResultType.isStringCompatibleType(tzArgument.mType)) {
                throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE, tzArgument.mStartIndexOfToken, tzArgument.mEndIndexOfToken);
            }

            // The root of the arguments tree is inspected; only a string literal can be validated
            // before calculation, and other expressions are checked once their value is known.
            FormulaNodeBase tzNode = argumentsTree.getRoot();
            if (tzNode instanceof StringLiteralNode) {
                // check if tz node is valid
                StringLiteralNode castedTzNode = (StringLiteralNode)tzNode;
                String tzName = castedTzNode.mString;
                
                TimeZone tz = TimeZone.getTimeZone(tzName);
                // TimeZone.getTimeZone falls back to the GMT zone for an ID it does not recognise,
                // so a GMT result for any name other than "GMT" marks an unknown zone.
                if (!"GMT".equals(tzName) && "GMT".equals(tz.getID())) {
                    throw new ParseException(ParseErrorReason.ILLEGAL_LITERAL_ARGUMENT, tzArgument.mStartIndexOfToken, tzArgument.mEndIndexOfToken);
                }
            }
        }
    }

    protected Object calculateFunction(Vector<FunctionArgumentNodeResult> argumentResults, FormulaCalculationInfo info) throws CalculateException {
        
        // get first argument
        FunctionArgumentNodeResult tzArgument = null;
        String timezoneID = null;
        // A null argument list stands for the no-argument form; timezoneID then stays null and GMT
        // is used.
        if (argumentResults != null) {
            tzArgument = argumentResults.elementAt(0);
            // check argument
            if (!ResultType.isStringCompatible(tzArgument.mResult)) {
                throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE, tzArgument.mStartIndexOfToken, tzArgument.mEndIndexOfToken);
            }
            timezoneID = tzArgument.mResult.toString();
        }
        
        TimeZone utz = TimeZone.getTimeZone(timezoneID != null ? timezoneID : "GMT");
        if (tzArgument != null) {
            // This repeats the parse-time unknown-zone test for names known only at calculation,
            // and reports ILLEGAL_ARGUMENT at the argument's tokens.
            if (!"GMT".equals(timezoneID) && "GMT".equals(utz.getID())) {
                throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT, tzArgument.mStartIndexOfToken, tzArgument.mEndIndexOfToken);
            }
        }
        
        // The calendar works in the chosen zone, so the day boundary is that zone's local
        // midnight, not the JVM default zone's.
        GregorianCalendar date = new GregorianCalendar(utz);
        
        // устанавливаем дату
        date.setTimeInMillis(info.getCurrentTimeMillis());
        
        // обнуляем все остальное
        date.clear(Calendar.MILLISECOND);
        date.clear(Calendar.SECOND);
        date.clear(Calendar.MINUTE);
        date.clear(Calendar.AM_PM);
        // Both HOUR_OF_DAY and the HOUR/AM_PM pair are cleared so that neither way of resolving
        // the time of day keeps the original hour; unset time fields count as zero.
        date.clear(Calendar.HOUR_OF_DAY);
        date.clear(Calendar.HOUR);
        
        // getTimeInMillis recomputes the time from the fields still set (year, month, day), so a
        // local time of 15:42:10.500 becomes 00:00:00.000 of the same local day; the long is boxed
        // to a Long.
        return date.getTimeInMillis();
    }

    public Object getResultType(FormulaTree tree) {
        return ResultType.NUMBER;
    }

    /**
     * Reports the node as not constant, because each calculation reads info.getCurrentTimeMillis()
     * and can give a different value.
     */
    public boolean isConstant() {
        return false;
    }
}
