/*
 * Renders a string or a set of values as one delimited string, with optional quoting. Up to six
 * positional arguments are accepted: the subject, a text returned when the rendering is empty, a
 * separator, a quote string, a boolean choosing whether every item is quoted or only items
 * containing the separator, and an escape placed before each embedded quote. The constructor
 * checks the count and declared types. calculateFunction re-checks each supplied value, fills in
 * defaults for omitted ones and passes every item through quoteValue. The result type is always
 * STRING.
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

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Функция преобразует набор значений в строку
 *
 */
public class SetToString extends FunctionNode {
    /** Имя функции */
    public static final String FUNCTION_NAME = "SetToString";

    /**
     * Конструктор узла Функции.
     *
     * @param argumentsTree - поддерево, задающее аргументы Функции.
     * @throws ParseException - исключение парсинга.
     */
    public SetToString(final FormulaTree ownerTree, final FormulaTree argumentsTree, final FormulaNodeBase parent, final int firstChar, final int lastChar) throws ParseException {
        super(ownerTree, argumentsTree, parent, firstChar, lastChar);

        // A missing argument list fails parsing; when a list is present, between one and six
        // arguments are accepted.
        if (argumentsTree == null) {
            throw new ParseException(ParseErrorReason.ARGUMENTS_MISSING, firstChar, lastChar);
        }

        //проверим количество и типы аргументов
        Vector<FunctionArgumentNodeResultType> resultType = (Vector<FunctionArgumentNodeResultType>)argumentsTree.getResultType();
        if (resultType.size() < 1 || resultType.size()>6) {
            throw new ParseException(ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS, firstChar, lastChar);
        }

        FunctionArgumentNodeResultType argument = resultType.elementAt(0);
        if (!ResultType.isStringCompatibleType(argument.mType) && !ResultType.isStringCompatibleSetType(argument.mType)) {
            throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE, argument.mStartIndexOfToken, argument.mEndIndexOfToken);
        }

        // Arguments are positional, so each nesting level checks one more argument only when the
        // list is long enough to reach it. The fifth must be boolean and the others
        // string-compatible.
        if(resultType.size()>=2) {
            argument = resultType.elementAt(1);
            if (!ResultType.isStringCompatibleType(argument.mType)) {
                throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE, argument.mStartIndexOfToken, argument.mEndIndexOfToken);
            }

            if(resultType.size()>=3) {
                argument = resultType.elementAt(2);
                if (!ResultType.isStringCompatibleType(argument.mType)) {
                    throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE, argument.mStartIndexOfToken, argument.mEndIndexOfToken);
                }

                if(resultType.size()>=4) {
                    argument = resultType.elementAt(3);
                    if (!ResultType.isStringCompatibleType(argument.mType)) {
                        throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE, argument.mStartIndexOfToken, argument.mEndIndexOfToken);
                    }

                    if(resultType.size()>=5) {
                        argument = resultType.elementAt(4);
                        if (!ResultType.isBooleanType(argument.mType)) {
                            throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE, argument.mStartIndexOfToken, argument.mEndIndexOfToken);
                        }
                        if(resultType.size()==6) {
                            argument = resultType.elementAt(5);
                            if (!ResultType.isStringCompatibleType(argument.mType)) {
                                throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE, argument.mStartIndexOfToken, argument.mEndIndexOfToken);
                            }
                        }
                    }
                }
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

        FunctionArgumentNodeResult subject = args.elementAt(0);

        // Defaults for omitted arguments are: empty text for an empty result, a comma separator,
        // and no quoting. A null quote makes quoteAll and escapeQuote irrelevant. Once a quote is
        // given, all items are quoted and embedded quotes are escaped by doubling.
        String valueIfEmpty = "";
        String separator = ",";
        String quote = null;
        Boolean quoteAll = true;
        String escapeQuote = null;

        if(args.size()>=2) {
            FunctionArgumentNodeResult val = args.elementAt(1);
            if (!ResultType.isStringCompatible(val.mResult)) {
                throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE, val.mStartIndexOfToken, val.mEndIndexOfToken);
            }
            valueIfEmpty = val.mResult.toString();

            if(args.size()>=3) {
                val = args.elementAt(2);
                if (!ResultType.isStringCompatible(val.mResult)) {
                    throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE, val.mStartIndexOfToken, val.mEndIndexOfToken);
                }
                separator = val.mResult.toString();

                if(args.size()>=4) {
                    val = args.elementAt(3);
                    if (!ResultType.isStringCompatible(val.mResult)) {
                        throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE, val.mStartIndexOfToken, val.mEndIndexOfToken);
                    }
                    quote = val.mResult.toString();

                    if(args.size()>=5) {
                        val = args.elementAt(4);
                        if (!ResultType.isBoolean(val.mResult)) {
                            throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE, val.mStartIndexOfToken, val.mEndIndexOfToken);
                        }
                        quoteAll = (Boolean) val.mResult;
                        if(args.size()==6) {
                            val = args.elementAt(5);
                            if (!ResultType.isStringCompatible(val.mResult)) {
                                throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE, val.mStartIndexOfToken, val.mEndIndexOfToken);
                            }
                            escapeQuote = val.mResult.toString();
                        }
                    }
                }
            }
        }

        // Quoting applies to a single value too. With a quote and quoteAll true, an empty string
        // becomes two quote characters, which is not empty, so valueIfEmpty is returned only when
        // an unquoted empty string results.
        if (ResultType.isStringCompatible(subject.mResult)) {
            String result = quoteValue(subject.mResult.toString(), separator, quote, quoteAll, escapeQuote);

            return result.isEmpty()?valueIfEmpty:result;
        } else if (ResultType.isStringCompatibleSet(subject.mResult)) {
            StringBuilder sb = new StringBuilder();

            //простые множества
            Collection simpleSetCollection = ((SetBase)subject.mResult).getmElemsInInitialOrder();
            // When the set supplies a collection in initial order, items are emitted in that
            // order; otherwise the set's own iterator decides the order.
            Iterator si;
            if(simpleSetCollection != null) {
                si = simpleSetCollection.iterator();
            } else {
                //строковые множества и другие множества
                si = ((SetBase)subject.mResult).iterator();
            }
            while (si.hasNext()) {
                // The separator is added only once the builder already holds text, so leading
                // items that render as empty strings contribute neither text nor a separator.
                // Example: items "a" and "b" with separator ";" and no quote give "a;b".
                if(sb.length()>0) {
                    sb.append(separator);
                }
                sb.append(quoteValue(si.next().toString(), separator, quote, quoteAll, escapeQuote));
            }

            String result = sb.toString();

            // An empty set, or one whose items all render empty, yields valueIfEmpty.
            return result.isEmpty()?valueIfEmpty:result;
        }


        throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE, subject.mStartIndexOfToken, subject.mEndIndexOfToken);
    }

    /**
     * Returns value unchanged when quote is null, or when quoteAll is false and value does not
     * contain the separator. Otherwise it wraps value in quote, first replacing every embedded
     * quote with escapeQuote followed by quote, or with a doubled quote when escapeQuote is null.
     * Example: a"b with quote " gives "a""b", and with escapeQuote \ gives "a\"b". With quoteAll
     * false and separator ",", x stays x while x,y becomes "x,y".
     */
    public static String quoteValue(String value, String separator, String quote, Boolean quoteAll, String escapeQuote){
        return quote != null && (quoteAll || value.contains(separator)) ? (value.contains(quote) ? quote + value.replace(quote, (escapeQuote == null ? quote : escapeQuote) + quote) + quote : quote + value + quote) : value;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    //Переопределим из Node

    public Object getResultType(final FormulaTree ownerTree) {
        // STRING for both a plain subject and a set subject, since both branches of
        // calculateFunction join into one string.
        return ResultType.STRING;
    }
}
