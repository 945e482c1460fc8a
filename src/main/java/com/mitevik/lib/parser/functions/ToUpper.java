/*
 * Upper-cases a single string argument, or every element of a string set, in a formula. The
 * constructor rejects a wrong argument count or a type that is not string-compatible while
 * parsing. That lets getResultType choose between STRING and SET_STRING from the declared type
 * alone. calculateFunction then checks the runtime value again before converting it.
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

public class ToUpper extends FunctionNode {

    public static final String FUNCTION_NAME = "ToUpper";

    public ToUpper(
            FormulaTree pCallerFormulaTree
            ,FormulaTree pArgument
            ,FormulaNodeBase pParent
            ,int pStartIndexOfToken
            ,int pEndIndexOfToken
    ) throws ParseException {
        super( pCallerFormulaTree, pArgument, pParent, pStartIndexOfToken, pEndIndexOfToken  );

        // With no argument tree there is nothing to count or type-check, so parsing fails over the
        // whole function token.
        if( pArgument == null ) {
            throw new ParseException( ParseErrorReason.ARGUMENTS_MISSING, pStartIndexOfToken, pEndIndexOfToken );
        }

        Vector<FunctionArgumentNodeResultType> v_arguments = ( Vector<FunctionArgumentNodeResultType> ) pArgument.getResultType();
        // Exactly one argument is accepted; zero, two or more entries in the type vector are a
        // parse error.
        if( v_arguments.size() != 1 ) {
            throw new ParseException( ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS, pStartIndexOfToken, pEndIndexOfToken );
        }

        // the argument must be of string or string set type
        FunctionArgumentNodeResultType v_arg0 = v_arguments.elementAt( 0 );

        if( !ResultType.isStringCompatibleType( v_arg0.mType ) &&
            !ResultType.isStringCompatibleSetType( v_arg0.mType ) ) {

            // The error range is the argument's own token, not the function name, so the message
            // points at the offending expression.
            throw new ParseException( ParseErrorReason.ILLEGAL_ARGUMENT_TYPE, v_arg0.mStartIndexOfToken, v_arg0.mEndIndexOfToken );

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

        // The constructor allowed only one argument, so index 0 is always present.
        FunctionArgumentNodeResult v_arg0 = v_argumentResult.elementAt( 0 );

        if( ResultType.isStringCompatible( v_arg0.mResult ) ) {
            // String.toUpperCase() without a locale follows the JVM default locale; for example
            // "abc" becomes "ABC".
            return v_arg0.mResult.toString().toUpperCase();
        }
        else if( ResultType.isStringCompatibleSet( v_arg0.mResult ) ) {

            // A new StringSet is built from the source set, and each element is mapped through
            // toString and then upper-cased.
            return new StringSet( ( SetBase ) v_arg0.mResult, o -> o.toString().toUpperCase() );

        }

        // Reached when the runtime value passes neither check; the error carries the argument's
        // token range.
        throw new CalculateException( CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE, v_arg0.mStartIndexOfToken, v_arg0.mEndIndexOfToken );

    }

    /* (non-Javadoc)
	 * @see com.mitevik.lib.parser.FunctionNode#getResultType(com.mitevik.lib.parser.FormulaTree)
	 */
    @Override
    public Object getResultType( FormulaTree pCallerFormulaTree ) {
        // get result type of first argument
        Vector<FunctionArgumentNodeResultType> v_argumentTypes = ( Vector<FunctionArgumentNodeResultType> ) pCallerFormulaTree.getResultType();

        // The constructor admitted only string-compatible scalars or sets, so any type that is not
        // a string-compatible scalar is treated here as a set.
        if( ResultType.isStringCompatibleType( v_argumentTypes.elementAt( 0 ).mType ) ) {
            return ResultType.STRING;
        }
        else {
            return ResultType.SET_STRING;
        }

    }

}
