/*
 * Produces a non-negative pseudo-random long, optionally bounded by a single numeric argument. The
 * argument list may be absent; if present, it must hold exactly one number-typed argument, which
 * is checked in the constructor and again on the evaluated value. All instances draw from one
 * static generator seeded from the clock when the class loads, so successive calls share one
 * sequence.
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
 * Функция генерации случайного числа
 */
public class Random extends FunctionNode {
    /** Имя функции */
    public static final String FUNCTION_NAME = "Random";

    /** Генератор псевдослучайных чисел */
    private static java.util.Random sRandomGenerator = new java.util.Random(System.currentTimeMillis());

    /**
     * Конструктор узла Функции.
     *
     * @param argumentsTree - поддерево, задающее аргументы Функции.
     * @throws ParseException - исключение парсинга.
     */
    public Random(final FormulaTree ownerTree, final FormulaTree argumentsTree, final FormulaNodeBase parent, final int firstChar, final int lastChar) throws ParseException {
        super(ownerTree, argumentsTree, parent, firstChar, lastChar);

        //раз мы и так проходим по всем аргументам - сразу же проверим их на "плохие"
        if(argumentsTree != null) {
            // An argument list, when given, must contain exactly one numeric bound. No list at all
            // is accepted and leads to an unbounded draw.
            Vector<FunctionArgumentNodeResultType> resultType = (Vector<FunctionArgumentNodeResultType>) argumentsTree.getResultType();
            if (resultType.size() != 1) {
                throw new ParseException(ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS, firstChar, lastChar);
            }

            FunctionArgumentNodeResultType argumentType = resultType.elementAt(0);
            if (!ResultType.isNumberType(argumentType.mType)) {
                throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE, argumentType.mStartIndexOfToken, argumentType.mEndIndexOfToken);
            }
        }
    }

    /**
     * Вычисление значения функции.
     *
     * @param args - аргументы функции.
     * @return результат выполнения функции.
     */
    protected Object calculateFunction(final Vector<FunctionArgumentNodeResult> args, final FormulaCalculationInfo calculationInfo) throws CalculateException {
        // Falls back to the unbounded form when args is null or does not hold exactly one value.
        if(args != null && args.size() == 1) {
            FunctionArgumentNodeResult arg1 = args.elementAt(0);
            if (!ResultType.isNumber(arg1.mResult)) {
                throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE, arg1.mStartIndexOfToken, arg1.mEndIndexOfToken);
            }
            // Masking with 0x7fffffffffffffffL clears the sign bit, so the dividend lies in
            // 0..Long.MAX_VALUE. Java's remainder takes the dividend's sign, so the result lies in
            // 0..|bound|-1 even for a negative bound. A fractional bound is truncated by
            // longValue. Example: a masked draw of 17 with bound 5 or -5 gives 2, and bound 5.9
            // acts as 5.
            return (sRandomGenerator.nextLong() & 0x7fffffffffffffffL) % ((Number) arg1.mResult).longValue();
        } else {
            return sRandomGenerator.nextLong() & 0x7fffffffffffffffL;
        }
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
