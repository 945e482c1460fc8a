/*
 * Removes leading and trailing whitespace from one string argument or from each element of a
 * string set. Parsing requires exactly one argument of a string-compatible scalar or set type.
 * getResultType mirrors that shape as STRING or SET_STRING. calculateFunction checks the runtime
 * value again and applies String.trim.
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
 * Trim function removes blanks from beginning and end of string
 */
public class Trim extends FunctionNode {

    public static final String FUNCTION_NAME = "Trim";

    public Trim(
            FormulaTree pCallerFormulaTree
            ,FormulaTree pArgument
            ,FormulaNodeBase pParent
            ,int pStartIndexOfToken
            ,int pEndIndexOfToken
    ) throws ParseException {

        super( pCallerFormulaTree, pArgument, pParent, pStartIndexOfToken, pEndIndexOfToken  );

        // A missing argument tree fails parsing over the whole function token, before any count or
        // type check.
        if( pArgument == null ) {
            throw new ParseException( ParseErrorReason.ARGUMENTS_MISSING, pStartIndexOfToken, pEndIndexOfToken );
        }

        Vector<FunctionArgumentNodeResultType> v_arguments = ( Vector<FunctionArgumentNodeResultType> ) pArgument.getResultType();
        // The type vector has one entry per argument, so Trim(a, b) with two entries is a parse
        // error.
        if( v_arguments.size() != 1 ) {
            throw new ParseException( ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS, pStartIndexOfToken, pEndIndexOfToken );
        }

        // the argument should be a string or a string set
        FunctionArgumentNodeResultType v_arg0 = v_arguments.elementAt( 0 );

        // Numbers or other types that are not string-compatible are refused here at parse time,
        // with the argument's own token range, rather than later during calculation.
        if( !ResultType.isStringCompatibleType( v_arg0.mType ) &&
            !ResultType.isStringCompatibleSetType( v_arg0.mType ) ) {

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

        // get values of arguments
        FunctionArgumentNodeResult v_arg0 = v_argumentResult.elementAt( 0 );

        if( ResultType.isStringCompatible( v_arg0.mResult ) ) {
            // String.trim drops every character up to U+0020 at both ends, so "  ab \t" becomes
            // "ab" while inner blanks stay; an all-blank string becomes "".
            return v_arg0.mResult.toString().trim();
        }
        else if( ResultType.isStringCompatibleSet( v_arg0.mResult ) ) {

            // Each element of the set is mapped through toString and trim into a new StringSet,
            // using the same rule as for a single string.
            return new StringSet( ( SetBase ) v_arg0.mResult, o -> o.toString().trim() );

        }

        // Reached only when the runtime value is neither a string-compatible scalar nor a
        // string-compatible set; the argument's token range is reported.
        throw new CalculateException( CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE, v_arg0.mStartIndexOfToken, v_arg0.mEndIndexOfToken );

    }

    /* (non-Javadoc)
	 * @see com.mitevik.lib.parser.FunctionNode#getResultType(com.mitevik.lib.parser.FormulaTree)
	 */
    @Override
    public Object getResultType( FormulaTree pCallerFormulaTree ) {
        // get result type of first argument
        Vector<FunctionArgumentNodeResultType> v_argumentTypes = ( Vector<FunctionArgumentNodeResultType> ) pCallerFormulaTree.getResultType();

        // Everything the constructor let through that is not a string-compatible scalar is a
        // string-compatible set, so the else branch announces SET_STRING.
        if( ResultType.isStringCompatibleType( v_argumentTypes.elementAt( 0 ).mType ) ) {
            return ResultType.STRING;
        }
        else {
            return ResultType.SET_STRING;
        }

    }

}
