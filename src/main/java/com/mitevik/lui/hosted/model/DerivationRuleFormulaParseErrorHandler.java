/*
 * Turns parse errors in a derivation-rule formula into Struts ActionError messages. Each handle
 * method receives the character span of the error and returns an ActionError whose key names the
 * error kind. Argument 0 is the column name, and argument 1 is the formula, HTML-encoded, with the
 * faulty span wrapped in a textmarker span. Three kinds, about recipient types and target-group
 * parameters, throw UnsupportedOperationException instead of returning a message.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.parser.LUIParseErrorReason;

import org.apache.struts.action.ActionError;

public class DerivationRuleFormulaParseErrorHandler 
    implements LUIParseErrorReason
{
    private String mColumnName;
    private String mFormulaText;
    
    /**
     * Splits the formula into the text before errorStart, the marked span and the rest, encoding
     * each piece on its own; errorEnd -1 marks everything from errorStart on. For example, "x+*y"
     * with 2 and 3 marks only "*". Out-of-range indexes make substring throw
     * StringIndexOutOfBoundsException.
     */
    private String getFormulaTextWithErrorHighlighted(int errorStart, int errorEnd) {
        // return the formula with the erroneous part highlighted; errorEnd -1 means up to the end
        
        if (errorEnd == -1) {
        	return "<span class=\"preformattedPlaintext\">" 
	            + Util.encodeHTMLString(mFormulaText.substring(0, errorStart))
	            + "<span class=\"textmarker\">" 
	            + Util.encodeHTMLString(mFormulaText.substring(errorStart))
	            + "</span></span>";
        }
        else {
        	return "<span class=\"preformattedPlaintext\">" 
	            + Util.encodeHTMLString(mFormulaText.substring(0, errorStart))
	            + "<span class=\"textmarker\">" 
	            + Util.encodeHTMLString(mFormulaText.substring(errorStart, errorEnd))
	            + "</span>"
	            + Util.encodeHTMLString(mFormulaText.substring(errorEnd))
	            + "</span>";
        }
            
    }
    
    /**
     * Both values are stored as given; the formula text must not be null once a message is built,
     * because every message-returning handler slices it.
     */
    public DerivationRuleFormulaParseErrorHandler(
			String columnName,
			String formulaText)
	{
		mColumnName = columnName;
		mFormulaText = formulaText;
	}

    /**
     * Argument 0 is the column being defined and argument 1 the highlighted formula; every message
     * this class builds keeps that order.
     */
    public Object handleInvalidMergeFieldName(int errorStart, int errorEnd)
    {
        return new ActionError("hosted.err.invalidMergeFieldName", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
    }

    /**
     * Throws instead of returning a message; this kind has no message key here.
     */
    public Object handleFormulaWithFieldsNotSupportedByRecipientType(
	        int errorStart, int errorEnd)
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Unlike the other keys in this class, this one repeats the method name, including its handle
     * prefix.
     */
    public Object handleSubstimeFunctionNotSupportedInDerivationRule(
	        int errorStart, int errorEnd)
    {
        return new ActionError("hosted.err.handleSubstimeFunctionNotSupportedInDerivationRule", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
    }

    /**
     * Reported for a field reference at this span when the field is not a single or multiple
     * select, with the same two arguments as the rest.
     */
    public Object handleFieldMustBeSingleSelectOrMultipleSelect(
	        int errorStart, int errorEnd)
    {
        return new ActionError("hosted.err.fieldMustBeSingleOrMultipleSelectInFormula", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
    }

    public Object handleSecondaryColumnDoesNotExist(int errorStart, int errorEnd)
    {
        return new ActionError("hosted.err.secondaryColumnDoesNotExistInFormula", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
    }

    public Object	handleUnexpectedFieldNameToken(int errorStart, int errorEnd)
    {
        return new ActionError("hosted.err.unexpectedFieldNameTokenInFormula", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
    }

    /**
     * Target-group parameter tokens have no message here; this handler and
     * handleTargetGroupParameterNotProperlyClosed both throw UnsupportedOperationException.
     */
    public Object handleUnexpectedTargetGroupParameterToken(int errorStart, int errorEnd)
    {
        throw new UnsupportedOperationException();
    }
    
	/**
	 * The span covers the field reference that was not found, and the highlighter marks just that
	 * part of the formula.
	 */
	public Object handleFieldDoesNotExist(int errorStart, int errorEnd)
    {
        return new ActionError("hosted.err.fieldDoesNotExistInFormula", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
    }

	public Object handleTargetGroupParameterNotProperlyClosed(int errorStart, int errorEnd)
    {
        throw new UnsupportedOperationException();
    }

	public Object handleUnsupportedFieldType(int errorStart, int errorEnd)
    {
		return new ActionError("hosted.err.unsupportedFieldTypeInFormula", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
    }

	/**
	 * Optional text fields and optional number fields (next handler) report under separate keys
	 * that end in NotAllowedHere, with the same arguments.
	 */
	public Object handleOptionalTextFieldNotAllowed(int errorStart, int errorEnd)
	{
		return new ActionError("hosted.err.optionalTextFieldNotAllowedHere", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
	}

	public Object handleOptionalNumberFieldNotAllowed(int errorStart, int errorEnd)
	{
		return new ActionError("hosted.err.optionalNumberFieldNotAllowedHere", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
	}

	/**
	 * errorStart and errorEnd are passed unchanged to the highlighter, so an errorEnd of -1 marks
	 * the rest of the formula.
	 */
	public Object handleUnexpectedChar(int errorStart, int errorEnd)
    {
        return new ActionError("hosted.err.unexpectedCharInFormula", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
    }
    
    public Object handleUnexpectedNumberToken(int errorStart, int errorEnd)
    {
        return new ActionError("hosted.err.unexpectedNumberInFormula", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
    }

    public Object handleUnexpectedBooleanToken(int errorStart, int errorEnd)
    {
        return new ActionError("hosted.err.unexpectedBooleanInFormula", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
    }

    public Object handleUnexpectedStringToken(int errorStart, int errorEnd)
    {
        return new ActionError("hosted.err.unexpectedStringTokenInFormula", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
    }

    public Object handleUnexpectedFunctionToken(int errorStart, int errorEnd)
    {
        return new ActionError("hosted.err.unexpectedFunctionTokenInFormula", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
    }

    public Object handleUnexpectedOperatorToken(int errorStart, int errorEnd)
    {
        return new ActionError("hosted.err.unexpectedOperatorTokenInFormula", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
    }

    public Object handleUnexpectedParenthesisToken(int errorStart, int errorEnd)
    {
        return new ActionError("hosted.err.unexpectedParenthesisTokenInFormula", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
    }

    public Object handleStringNotProperlyClosed(int errorStart, int errorEnd)
    {
        return new ActionError("hosted.err.stringNotProperlyClosedInFormula", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
    }

    public Object handleParenthesisNotProperlyClosed(int errorStart, int errorEnd)
    {
        return new ActionError("hosted.err.parenthesisNotProperlyClosedInFormula", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
    }

    /**
     * The three illegal-operator handlers, for strings, numbers and booleans, differ only in their
     * message key.
     */
    public Object handleIllegalOperatorForStrings(int errorStart, int errorEnd)
    {
        return new ActionError("hosted.err.illegalOperatorForStringsInFormula", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
    }

    public Object handleIllegalOperatorForNumbers(int errorStart, int errorEnd)
    {
        return new ActionError("hosted.err.illegalOperatorForNumbersInFormula", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
    }

    public Object handleIllegalOperatorForBooleans(int errorStart, int errorEnd)
    {
        return new ActionError("hosted.err.illegalOperatorForBooleansInFormula", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
    }
    
	public Object handleIllegalLiteralArgument(int errorStart, int errorEnd)
	{
        return new ActionError("hosted.err.illegalLiteralArgumentInFormula", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
	}
    
    /**
     * Missing operands and arguments each get their own key; the span passed in decides which part
     * of the formula is marked.
     */
    public Object handleMissingRightOperand(int errorStart, int errorEnd)
    {
        return new ActionError("hosted.err.missingRightOperandInFormula", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
    }
    
    public Object handleArgumentsMissing(int errorStart, int errorEnd)
    {
        return new ActionError("hosted.err.argumentMissingInFormula", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
    }
    
    public Object handleIllegalNumberOfArguments(int errorStart, int errorEnd)
    {
        return new ActionError("hosted.err.illegalNumberOfArgumentsInFormula", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
    }
    
    public Object handleIllegalArgumentType(int errorStart, int errorEnd)
    {
        return new ActionError("hosted.err.illegalArgumentTypeInFormula", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
    }
    
    public Object handleUnknownFunction(int errorStart, int errorEnd)
    {
        return new ActionError("hosted.err.unknownFunctionInFormula", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
    }

    public Object handleUnexpectedOptionalFieldToken(int errorStart, int errorEnd)
	{
		return new ActionError("hosted.err.unexpectedOptionalFieldTokenInFormula", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
	}

    public Object handleFieldNameNotProperlyClosed(int errorStart, int errorEnd)
	{
		return new ActionError("hosted.err.fieldNameNotProperlyClosedInFormula", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
	}

	/**
	 * This handler and the three after it cover optional contexts: a missing default, a mandatory
	 * field, a wrong default type and an unclosed optional token, each under its own key.
	 */
	public Object handleDefaultMissingInOptionalContext(int errorStart, int errorEnd)
	{
		return new ActionError("hosted.err.defaultMissingInOptionalContextInFormula", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
	}

	public Object handleMandatoryFieldNotAllowedInOptionalContext(
			int errorStart, 
			int errorEnd)
	{
		return new ActionError("hosted.err.mandatoryNotAllowedInOptionalContextInFormula", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
	}

	public Object handleWrongDefaultTypeInOptionalContext(int errorStart, int errorEnd)
	{
		return new ActionError("hosted.err.wrongDefaultTypeInOptionalContextInFormula", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
	}

	public Object handleOptionalFieldTokenNotProperlyClosed(int errorStart, int errorEnd)
	{
		return new ActionError("hosted.err.optionalFieldTokenNotProperlyClosedInFormula", 
        		mColumnName, 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
	}

}
