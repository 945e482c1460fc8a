/*
 * Converts one formula argument into text while the formula is evaluated. The constructor checks
 * only that exactly one argument exists. getResultType announces a string or a string set from the
 * argument's declared type, and calculateFunction maps the actual value. No type is checked at
 * parse time, so an unsupported argument is rejected only during calculation, with a
 * CalculateException covering that argument's token range.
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
import com.mitevik.lib.parser.NumberSet;
import com.mitevik.lib.parser.ParseErrorReason;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.parser.ResultType;
import com.mitevik.lib.parser.StringSet;

import java.util.Vector;

public class ToString extends FunctionNode {

    public static final String FUNCTION_NAME = "ToString";

    public ToString(
            FormulaTree pCallerFormulaTree
            ,FormulaTree pArgument
            ,FormulaNodeBase pParent
            ,int pStartIndexOfToken
            ,int pEndIndexOfToken
    ) throws ParseException {
        super( pCallerFormulaTree, pArgument, pParent, pStartIndexOfToken, pEndIndexOfToken  );

        // A call with no argument list fails parsing over the whole function token, before any
        // argument type is read.
        if( pArgument == null ) {
            throw new ParseException( ParseErrorReason.ARGUMENTS_MISSING, pStartIndexOfToken, pEndIndexOfToken );
        }

        // The argument tree's result type holds one entry per argument, so its size is the
        // argument count; ToString(1, 2) gives two entries and is rejected below.
        Vector<FunctionArgumentNodeResultType> v_arguments = ( Vector<FunctionArgumentNodeResultType> ) pArgument.getResultType();

        if( v_arguments.size() != 1 ) {
            throw new ParseException( ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS, pStartIndexOfToken, pEndIndexOfToken );
        }

    }

    /* (non-Javadoc)
	 * @see com.mitevik.lib.parser.FunctionNode#calculateFunction(java.util.Vector, com.mitevik.lib.parser.FormulaCalculationInfo)
	 */
    @Override
    protected Object calculateFunction(
            Vector<FunctionArgumentNodeResult> v_argumentResult
            ,FormulaCalculationInfo pCalculationInfo
    )
    	throws CalculateException {

        // Index 0 always exists here because the constructor refused any argument count other than
        // one.
        FunctionArgumentNodeResult v_arg0 = v_argumentResult.elementAt( 0 );

        if( ResultType.isNumber( v_arg0.mResult ) || ResultType.isBoolean( v_arg0.mResult ) ) {
            // v_arg0.mResult is a number or a boolean, show as string
            return v_arg0.mResult.toString();
        }
        else if( ResultType.isNumberSet( v_arg0.mResult ) ) {
            // Each number in the set is turned into text by its own toString, element by element
            // in iterator order, giving a StringSet.
            return new StringSet( ( (NumberSet) v_arg0.mResult ).iterator(), Object::toString );
        }
        else if( ResultType.isString( v_arg0.mResult ) || ResultType.isStringSet( v_arg0.mResult ) ) {
            // Text needs no conversion, so the same result object is returned as is.
            return v_arg0.mResult;
        }

        // Reached for any runtime value that passed none of the checks above; the error points at
        // the argument's tokens, not at the function name.
        throw new CalculateException( CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE, v_arg0.mStartIndexOfToken, v_arg0.mEndIndexOfToken );

    }

    /* (non-Javadoc)
	 * @see com.mitevik.lib.parser.FunctionNode#getResultType(com.mitevik.lib.parser.FormulaTree)
	 */
    @Override
    public Object getResultType( FormulaTree pCallerFormulaTree ) {
        // get result type of first argument
        Vector<FunctionArgumentNodeResultType> v_argumentTypes = ( Vector<FunctionArgumentNodeResultType> ) pCallerFormulaTree.getResultType();

        // Only the declared type of the argument is consulted: a set type yields SET_STRING and
        // any other type yields STRING.
        if( ResultType.isSetType( v_argumentTypes.elementAt( 0 ).mType ) ) {
            return ResultType.SET_STRING;
        }
        else {
            return ResultType.STRING;
        }

    }

}
