/*
 * Replaces every literal occurrence of a target string with a replacement, either in one string or
 * in each element of a set of strings. The constructor requires exactly three arguments: a
 * string-compatible value or string-compatible set, then two string-compatible values.
 * calculateFunction re-checks those types on the evaluated results and branches on whether the
 * subject turned out to be a plain value or a set. getResultType mirrors that branch, returning
 * STRING or SET_STRING from the first argument's declared type.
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

import java.util.Vector;

/**
 * Функция поиска и замены
 *
 */
public class ReplaceText extends FunctionNode {

    /** Имя функции */
    public static final String FUNCTION_NAME = "ReplaceText";

    /**
     * Конструктор узла.
     *
     * @param argumentsTree - поддерево, задающее аргументы Функции.
     * @throws ParseException - исключение парсинга.
     */
    public ReplaceText(final FormulaTree ownerTree, final FormulaTree argumentsTree, final FormulaNodeBase parent, final int firstChar, final int lastChar) throws ParseException {
        super(ownerTree, argumentsTree, parent, firstChar, lastChar);

        // Without an argument list there is nothing to substitute in, so parsing fails.
        if (argumentsTree == null) {
            throw new ParseException(ParseErrorReason.ARGUMENTS_MISSING, firstChar, lastChar);
        }

        //раз мы и так проходим по всем аргументам - сразу же проверим их на "плохие"
        Vector<FunctionArgumentNodeResultType> resultType = (Vector<FunctionArgumentNodeResultType>)argumentsTree.getResultType();
        if (resultType.size() != 3) {
            throw new ParseException(ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS, firstChar, lastChar);
        }

        FunctionArgumentNodeResultType argumentType1 = resultType.elementAt(0);
        // Only the subject may be a set; the target and replacement must be single
        // string-compatible values.
        if (!ResultType.isStringCompatibleType(argumentType1.mType) && !ResultType.isStringCompatibleSetType(argumentType1.mType)) {
            throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE, argumentType1.mStartIndexOfToken, argumentType1.mEndIndexOfToken);
        }

        FunctionArgumentNodeResultType argumentType2 = resultType.elementAt(1);
        if (!ResultType.isStringCompatibleType(argumentType2.mType)) {
            throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE, argumentType2.mStartIndexOfToken, argumentType2.mEndIndexOfToken);
        }

        FunctionArgumentNodeResultType argumentType3 = resultType.elementAt(2);
        if (!ResultType.isStringCompatibleType(argumentType3.mType)) {
            throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE, argumentType3.mStartIndexOfToken, argumentType3.mEndIndexOfToken);
        }
    }

    /**
     * Вычисление значения функции.
     *
     * @param args - аргументы функции.
     * @return результат выполнения функции.
     */
    protected Object calculateFunction(final Vector<FunctionArgumentNodeResult> args, final FormulaCalculationInfo calculationInfo) throws CalculateException {
        FunctionArgumentNodeResult subject = args.elementAt(0);
        FunctionArgumentNodeResult target = args.elementAt(1);
        FunctionArgumentNodeResult replacement = args.elementAt(2);

        // Errors are raised in this order: target, then replacement, then subject at the end. When
        // several arguments are wrong, the target's position is the one reported.
        if (!ResultType.isStringCompatible(target.mResult)) {
            throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE, target.mStartIndexOfToken, target.mEndIndexOfToken);
        }

        if (!ResultType.isStringCompatible(replacement.mResult)) {
            throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE, replacement.mStartIndexOfToken, replacement.mEndIndexOfToken);
        }

        if (ResultType.isStringCompatible(subject.mResult)) {
            // String.replace matches the target literally, not as a regular expression, and
            // replaces all non-overlapping occurrences from left to right. Example: subject "aaa"
            // with target "aa" and replacement "b" gives "ba". An empty target inserts the
            // replacement around every character, so "ab" with "" and "x" gives "xaxbx".
            return subject.mResult.toString().replace(target.mResult.toString(), replacement.mResult.toString());
        } else if (ResultType.isStringCompatibleSet(subject.mResult)) {
            // The set branch hands StringSet the source set together with a function that applies
            // the same literal replacement to one element's string form. The target and
            // replacement strings are read from the argument results inside that function.
            return new StringSet((SetBase) subject.mResult, o -> o.toString().replace(target.mResult.toString(), replacement.mResult.toString()));
        }

        // Reached when the subject's runtime value is neither string-compatible nor a
        // string-compatible set, even though its declared type passed parsing.
        throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE, subject.mStartIndexOfToken, subject.mEndIndexOfToken);

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    //Переопределим из Node

    public Object getResultType(final FormulaTree ownerTree) {

        // Reads the argument types from the tree passed in. Any first-argument type that is not a
        // plain string-compatible type maps to SET_STRING, in line with the constructor's rule
        // that it is otherwise a string-compatible set.
        Vector<FunctionArgumentNodeResultType> resultType = (Vector<FunctionArgumentNodeResultType>) ownerTree.getResultType();
        FunctionArgumentNodeResultType argumentType1 = resultType.elementAt(0);

        return ResultType.isStringCompatibleType(argumentType1.mType) ? ResultType.STRING : ResultType.SET_STRING;
    }
}
