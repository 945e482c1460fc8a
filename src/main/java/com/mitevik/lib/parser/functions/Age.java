/*
 * Parses two date texts with one shared pattern and returns the whole years between them as a
 * Long. The constructor accepts three to five arguments, all of a text-compatible type.
 * calculateFunction checks the pattern text, then calls parse twice: once for the date and once
 * for the reference date. Each parse builds a SimpleDateFormat from the pattern and from the
 * locale that getLocaleFromArgs reads starting at index 3. ageDiff then compares the year, month
 * and day fields of the two resulting calendars.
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
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Age(date, referenceDate, format[, locale...]) returns the full years from date to
 * referenceDate, both texts parsed with the format (a zone in the text is taken into account).
 */
public class Age extends DateFunctionBase {
    public static final String FUNCTION_NAME = "Age";

    public Age(FormulaTree tree, FormulaTree argumentsTree, FormulaNodeBase parentNode,
            int startIndexOfParent, int endIndexOfParent) throws ParseException {
        super(tree, argumentsTree, parentNode, startIndexOfParent, endIndexOfParent);
        if (argumentsTree == null) {
            throw new ParseException(ParseErrorReason.ARGUMENTS_MISSING, startIndexOfParent, endIndexOfParent);
        }
        Vector<FunctionArgumentNodeResultType> arguments =
            (Vector<FunctionArgumentNodeResultType>)argumentsTree.getResultType();
        // Date, reference and pattern are required; the one or two further arguments are read only
        // by getLocaleFromArgs, from index 3.
        if (arguments.size() < 3 || arguments.size() > 5) {
            throw new ParseException(ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS, startIndexOfParent, endIndexOfParent);
        }
        for (FunctionArgumentNodeResultType argument : arguments) {
            if (! ResultType.isStringCompatibleType(argument.mType)) {
                throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE,
                        argument.mStartIndexOfToken, argument.mEndIndexOfToken);
            }
        }
    }

    /**
     * The full years from pDate to pReference, each read in its own time zone: the year
     * difference, less one if the day and month of pDate have not yet come in the year of
     * pReference. Negative if pReference lies before pDate.
     */
    public static int ageDiff(Calendar pDate, Calendar pReference) {
        int years = pReference.get(Calendar.YEAR) - pDate.get(Calendar.YEAR);
        int referenceMonth = pReference.get(Calendar.MONTH);
        int dateMonth = pDate.get(Calendar.MONTH);
        // Example: date 2000-06-15 and reference 2020-06-14 give 20, and the day 14 < 15 in the
        // same month drops it to 19; a reference of 2020-06-15 keeps 20. A date of 2000-02-29
        // gives 0 on 2001-02-28 and 1 on 2001-03-01.
        if (referenceMonth < dateMonth
                || (referenceMonth == dateMonth && pReference.get(Calendar.DAY_OF_MONTH) < pDate.get(Calendar.DAY_OF_MONTH))) {
            years--;
        }
        return years;
    }

    private GregorianCalendar parse(FunctionArgumentNodeResult pText, FunctionArgumentNodeResult pFormat,
            Vector<FunctionArgumentNodeResult> pArguments) throws CalculateException {
        if (! ResultType.isStringCompatible(pText.mResult)) {
            throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
                    pText.mStartIndexOfToken, pText.mEndIndexOfToken);
        }
        SimpleDateFormat dateFormat;
        try {
            // A fresh format is built for each text, so a zone parsed from the first text does not
            // carry over to the second. An unusable pattern makes the constructor throw
            // IllegalArgumentException, which is reported on the pattern's token.
            dateFormat = new SimpleDateFormat(pFormat.mResult.toString(), getLocaleFromArgs(pArguments, 3));
        } catch (IllegalArgumentException exc) {
            throw new CalculateException(CalculateErrorReason.DATE_PARSE_ERROR,
                    pFormat.mStartIndexOfToken, pFormat.mEndIndexOfToken);
        }
        try {
            // Parsing fails only when no date can be read from the start of the text; any
            // characters after the matched part are ignored.
            java.util.Date date = dateFormat.parse(pText.mResult.toString());
            // parsing a zone sets it on the format's calendar, so the date is read in that zone
            GregorianCalendar result = new GregorianCalendar(dateFormat.getTimeZone());
            result.setTime(date);
            return result;
        } catch (java.text.ParseException e) {
            throw new CalculateException(CalculateErrorReason.DATE_PARSE_ERROR,
                    pText.mStartIndexOfToken, pText.mEndIndexOfToken);
        }
    }

    protected Object calculateFunction(Vector<FunctionArgumentNodeResult> argumentResults,
            FormulaCalculationInfo info) throws CalculateException {
        // The pattern is checked once, before either date is parsed, because both calls to parse
        // use its text.
        FunctionArgumentNodeResult format = argumentResults.elementAt(2);
        if (! ResultType.isStringCompatible(format.mResult)) {
            throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
                    format.mStartIndexOfToken, format.mEndIndexOfToken);
        }
        GregorianCalendar date = parse(argumentResults.elementAt(0), format, argumentResults);
        GregorianCalendar reference = parse(argumentResults.elementAt(1), format, argumentResults);
        // ageDiff returns an int, which is widened to Long to match the declared NUMBER result
        // type.
        return Long.valueOf(ageDiff(date, reference));
    }

    public Object getResultType(FormulaTree tree) {
        return ResultType.NUMBER;
    }
}
