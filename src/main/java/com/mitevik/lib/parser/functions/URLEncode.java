/*
 * Applies the library's URL encoding helper, Util.encodeURLString, to one string argument or to
 * each element of a string set. Parsing requires exactly one argument of a string-compatible
 * scalar or set type. getResultType can therefore pick STRING or SET_STRING from the declared
 * type. calculateFunction checks the runtime value again before passing each text to the helper.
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
import com.mitevik.lib.util.Util;

import java.util.Vector;

/**
 * URLEncode function encodes the string for URL (URL escaping). The argument can be string or string set. In first case, function
 * will return string, last case will return string set
 */
public class URLEncode extends FunctionNode {

    public static final String FUNCTION_NAME = "URLEncode";

    public URLEncode(
            FormulaTree pCallerFormulaTree
            ,FormulaTree pArgument
            ,FormulaNodeBase pParent
            ,int pStartIndexOfToken
            ,int pEndIndexOfToken
    ) throws ParseException {

        super( pCallerFormulaTree, pArgument, pParent, pStartIndexOfToken, pEndIndexOfToken  );

        if( pArgument == null ) {
            // Without an argument tree the call fails parsing over the whole function token.
            throw new ParseException( ParseErrorReason.ARGUMENTS_MISSING, pStartIndexOfToken, pEndIndexOfToken );
        }

        Vector<FunctionArgumentNodeResultType> v_arguments = ( Vector<FunctionArgumentNodeResultType> ) pArgument.getResultType();
        if( v_arguments.size() != 1 ) {
            // Any count other than one, for example URLEncode() with an empty list or two
            // arguments, is rejected at parse time.
            throw new ParseException( ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS, pStartIndexOfToken, pEndIndexOfToken );
        }

        // the argument must be of string or string set type
        FunctionArgumentNodeResultType v_arg0 = v_arguments.elementAt( 0 );

        if( !ResultType.isStringCompatibleType( v_arg0.mType ) &&
            !ResultType.isStringCompatibleSetType( v_arg0.mType ) ) {

            // The type check runs at parse time, so a number argument fails here with its own
            // token range instead of during calculation.
            throw new ParseException( ParseErrorReason.ILLEGAL_ARGUMENT_TYPE, v_arg0.mStartIndexOfToken, v_arg0.mEndIndexOfToken );

        }

    }

    /**
     * Evaluates the single argument, whose presence the constructor guaranteed. Each value is
     * first turned into text through toString, so a string-compatible value that is not itself a
     * String is encoded in its text form. Each value is passed separately to Util.encodeURLString.
     */
    @Override
    protected Object calculateFunction(
            Vector<FunctionArgumentNodeResult> v_argumentResult
            ,FormulaCalculationInfo pCalculationInfo
    )
    	throws CalculateException {

        FunctionArgumentNodeResult v_arg0 = v_argumentResult.elementAt( 0 );

        if( ResultType.isStringCompatible( v_arg0.mResult ) ) {

            // A scalar yields one encoded String.
            return Util.encodeURLString( v_arg0.mResult.toString() );

        }
        else if( ResultType.isStringCompatibleSet( v_arg0.mResult ) ) {

            // A set yields a new StringSet whose elements are the encoded text of each source
            // element.
            return new StringSet( (SetBase) v_arg0.mResult, o -> Util.encodeURLString( o.toString() ) );

        }

        // Reached when the runtime value matches neither shape; the argument's token range is
        // reported.
        throw new CalculateException( CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE, v_arg0.mStartIndexOfToken, v_arg0.mEndIndexOfToken );

    }

    /* (non-Javadoc)
	 * @see com.mitevik.lib.parser.FunctionNode#getResultType(com.mitevik.lib.parser.FormulaTree)
	 */
    @Override
    public Object getResultType( FormulaTree pCallerFormulaTree ) {
        // get result type of first argument
        Vector<FunctionArgumentNodeResultType> v_argumentTypes = ( Vector<FunctionArgumentNodeResultType> ) pCallerFormulaTree.getResultType();

        // Only string-compatible scalars and sets passed the constructor, so a non-scalar type
        // here means a set and yields SET_STRING.
        if( ResultType.isStringCompatibleType( v_argumentTypes.elementAt( 0 ).mType ) ) {
            return ResultType.STRING;
        }
        else {
            return ResultType.SET_STRING;
        }

    }

}
