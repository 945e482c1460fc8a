/*
 * Converts a string, or each element of a string set, to lower case. The constructor requires
 * exactly one argument whose type is string-compatible or a string-compatible set. getResultType
 * applies the same test to the argument type to declare STRING or SET_STRING. calculateFunction
 * repeats the test on the runtime value to choose between lowering the text and building a new
 * StringSet.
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

public class ToLower extends FunctionNode {
    public static final String FUNCTION_NAME = "ToLower";

    public ToLower(
        FormulaTree aParent, 
        FormulaTree aArgumentsTree, 
        FormulaNodeBase aParentNode,
        int aStartIndexOfToken, 
        int aEndIndexOfToken
        ) throws ParseException 
    {
        super(
            aParent, 
            aArgumentsTree, 
            aParentNode, 
            aStartIndexOfToken, 
            aEndIndexOfToken
            );

        if (aArgumentsTree == null) {
            throw new ParseException(
                ParseErrorReason.ARGUMENTS_MISSING, 
                aStartIndexOfToken,
                aEndIndexOfToken
                );
        }

        Vector argumentTypes = ((Vector)aArgumentsTree.getResultType());
        if (argumentTypes.size() != 1) {
            throw new ParseException(
                ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS, 
                aStartIndexOfToken, 
                aEndIndexOfToken
                );
        }

        FunctionArgumentNodeResultType arg1 = (FunctionArgumentNodeResultType) argumentTypes.elementAt(0);
        // A plain string or a set of strings is accepted; any other type, such as a number, fails
        // here with ILLEGAL_ARGUMENT_TYPE at the argument's span.
        if (!ResultType.isStringCompatibleType(arg1.mType) && !ResultType.isStringCompatibleSetType(arg1.mType)) {
            throw new ParseException(
                ParseErrorReason.ILLEGAL_ARGUMENT_TYPE, 
                arg1.mStartIndexOfToken,
                arg1.mEndIndexOfToken
                );
        }
    }

    @Override
    protected Object calculateFunction(Vector<FunctionArgumentNodeResult> anArguments, FormulaCalculationInfo aInfo)
            throws CalculateException {
        FunctionArgumentNodeResult theInput = anArguments.elementAt(0);

        if (ResultType.isStringCompatible(theInput.mResult)) {
            // toLowerCase with no argument uses the JVM default locale, so the result for some
            // letters can vary with that setting.
            return theInput.mResult.toString().toLowerCase();
        } else if(ResultType.isStringCompatibleSet(theInput.mResult)) {
        	// Each element is converted with toString before lowering, so every element of a
        	// string-compatible set comes out as lower-case text in the new StringSet.
        	return new StringSet((SetBase)theInput.mResult, aObject -> aObject.toString().toLowerCase());
        } else {
            // Reached when the runtime value is neither a string nor a string set, despite the
            // parse-time check.
            throw new CalculateException(
                CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
                theInput.mStartIndexOfToken,
                theInput.mEndIndexOfToken
                );
        }
    }

    @Override
    public Object getResultType(FormulaTree aParentTree) {
    	// The tree passed in must yield the Vector of argument types, as in the constructor;
    	// element 0 is the only argument.
    	Vector argumentTypes = ((Vector)aParentTree.getResultType());
        FunctionArgumentNodeResultType node = (FunctionArgumentNodeResultType)argumentTypes.elementAt(0);
		if(ResultType.isStringCompatibleType(node.mType)) {
    	return ResultType.STRING;
        } else {
        	// Any argument type that reaches this branch passed the constructor's string-set
        	// check, so the result is declared a string set.
        	return ResultType.SET_STRING;
        }
    }
}
