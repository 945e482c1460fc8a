/*
 * Computes the next occurrence of a yearly date as a millisecond timestamp. The first numeric
 * argument is a reference instant. The second is an instant whose month, day and time of day are
 * carried into the reference instant's year. The constructor rejects anything but two number-typed
 * arguments at parse time, and calculateFunction repeats the number check on the evaluated values
 * before doing calendar arithmetic in GMT. The node declares a NUMBER result and reports itself as
 * non-constant.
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

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Функция, позволяющая получить ближайшую ГОДОВЩИНУ. Работает только с годом.
 *
 */
public class NextAnniversary extends FunctionNode {
    /** Имя функции */
    public static final String FUNCTION_NAME = "NextAnniversary";

    /**
     * Конструктор узла Функции.
     *
     * @param argumentsTree - поддерево, задающее аргументы Функции.
     * @throws ParseException - исключение парсинга.
     */
    public NextAnniversary(final FormulaTree ownerTree, final FormulaTree argumentsTree, final FormulaNodeBase parent, final int firstChar, final int lastChar) throws ParseException {
        super(ownerTree, argumentsTree, parent, firstChar, lastChar);

        // A call with no argument list fails at parse time, before the argument count is looked
        // at.
        if (argumentsTree == null) {
            throw new ParseException(ParseErrorReason.ARGUMENTS_MISSING, firstChar, lastChar);
        }

        //раз мы и так проходим по всем аргументам - сразу же проверим их на "плохие"
        Vector<FunctionArgumentNodeResultType> resultType = (Vector<FunctionArgumentNodeResultType>)argumentsTree.getResultType();
        if (resultType.size() != 2) {
            throw new ParseException(ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS, firstChar, lastChar);
        }
        FunctionArgumentNodeResultType argumentType1 = resultType.elementAt(0);
        if (!ResultType.isNumberType(argumentType1.mType)) {
            throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE, argumentType1.mStartIndexOfToken, argumentType1.mEndIndexOfToken);
        }
        FunctionArgumentNodeResultType argumentType2 = resultType.elementAt(1);
        if (!ResultType.isNumberType(argumentType2.mType)) {
            throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE, argumentType2.mStartIndexOfToken, argumentType2.mEndIndexOfToken);
        }
    }

    /**
     * Вычисление значения функции.
     *
     * @param args - аргументы функции.
     * @return результат выполнения функции.
     */
    protected Object calculateFunction(final Vector<FunctionArgumentNodeResult> args, final FormulaCalculationInfo calculationInfo) throws CalculateException {

        FunctionArgumentNodeResult arg1 = args.elementAt(0);
        if (!ResultType.isNumber(arg1.mResult)) {
            throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE, arg1.mStartIndexOfToken, arg1.mEndIndexOfToken);
        }

        FunctionArgumentNodeResult arg2 = args.elementAt(1);
        if (!ResultType.isNumber(arg2.mResult)) {
            throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE, arg2.mStartIndexOfToken, arg2.mEndIndexOfToken);
        }

        // Both calendars use GMT, so the year taken from the reference and the fields kept from
        // the anniversary do not depend on the host's default time zone.
        GregorianCalendar today = new GregorianCalendar();
        TimeZone gmT = TimeZone.getTimeZone("GMT");
        today.setTimeZone(gmT);
        today.setTimeInMillis(((Number) arg1.mResult).longValue());

        GregorianCalendar anniversary = new GregorianCalendar();
        anniversary.setTimeZone(gmT);
        anniversary.setTimeInMillis(((Number) arg2.mResult).longValue());

        // Only the year is replaced, and the anniversary keeps its month, day, hour, minute,
        // second and millisecond. The comparison below therefore also weighs time of day: on the
        // same calendar day, an anniversary time earlier than the reference time already counts as
        // passed.
        anniversary.set(Calendar.YEAR, today.get(Calendar.YEAR));

        // An anniversary equal to the reference instant is not before it and is returned
        // unchanged. One that falls earlier in the reference year moves to the next year. Example:
        // a reference in March and an anniversary in January of any earlier year give January of
        // the reference year, which is earlier, so the result is January of the following year.
        if (anniversary.before(today)) {
            anniversary.add(Calendar.YEAR, 1);
        }

        return anniversary.getTimeInMillis();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    //Переопределим из Node
    public Object getResultType(final FormulaTree ownerTree) {
        return ResultType.NUMBER;
    }

    @Override
    public boolean isConstant() {
        return false;
    }
}
