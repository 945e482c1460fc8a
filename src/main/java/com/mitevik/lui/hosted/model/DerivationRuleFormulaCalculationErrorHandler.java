/*
 * Turns errors found while evaluating a derivation-rule formula into Struts ActionError messages.
 * Each handle method receives the character span of the error. Each supported kind picks a message
 * key and passes the formula, HTML-encoded, with that span wrapped in a textmarker span. Only the
 * set-result and too-long handlers also pass the column name, and the remaining kinds throw
 * UnsupportedOperationException.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.parser.LUICalculateErrorReason;

import org.apache.struts.action.ActionError;

public class DerivationRuleFormulaCalculationErrorHandler implements
        LUICalculateErrorReason
{
    private String mColumnName;
    private String mFormulaText;
    
    public DerivationRuleFormulaCalculationErrorHandler(String columnName, String formulaText)
    {
        mColumnName = columnName;
        mFormulaText = formulaText;
    }
    
    /**
     * Splits the formula at errorStart and errorEnd and encodes each piece on its own, so
     * characters such as < in the formula cannot break the wrapping spans. For example, "a/b+c"
     * with 1 and 3 gives "a", then "/b" inside the marker, then "+c"; with errorEnd -1 the marker
     * runs from index 1 to the end. Indexes outside the text make substring throw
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
     * Message arguments are positional, so in this handler and the others without a column name
     * the highlighted formula is argument 0.
     */
    public Object handleSystemError(int errorStart, int errorEnd)
    {
        return new ActionError("hosted.err.unexpectedSystemError", 
	        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
    }

    public Object handleDivisionByZero(int errorStart, int errorEnd)
    {
        return new ActionError("hosted.err.formulaDivisionByZero", 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
    }

    /**
     * This kind and the other throwing kinds below build no message; the
     * UnsupportedOperationException goes straight to the caller.
     */
    public Object handleIllegalOperatorForStrings(int errorStart, int errorEnd)
    {
        throw new UnsupportedOperationException();
    }

    public Object handleIllegalOperatorForBooleans(int errorStart, int errorEnd)
    {
        throw new UnsupportedOperationException();
    }

    public Object handleIllegalOperatorForNumbers(int errorStart, int errorEnd)
    {
        throw new UnsupportedOperationException();
    }

    public Object handleIllegalOperatorForSets(int errorStart, int errorEnd)
    {
        throw new UnsupportedOperationException();
    }

    public Object handleIllegalArgumentType(int errorStart, int errorEnd)
    {
        throw new UnsupportedOperationException();
    }

    public Object handleUnexpectedStringToken(int errorStart, int errorEnd)
    {
        throw new UnsupportedOperationException();
    }

    public Object handleUnexpectedBooleanToken(int errorStart, int errorEnd)
    {
        throw new UnsupportedOperationException();
    }

    public Object handleUnexpectedNumberToken(int errorStart, int errorEnd)
    {
        throw new UnsupportedOperationException();
    }

    public Object handleUnexpectedSetToken(int errorStart, int errorEnd)
    {
        throw new UnsupportedOperationException();
    }

    public Object handleNumberParseError(int errorStart, int errorEnd)
    {
        return new ActionError("hosted.err.formulaNumberParseError", 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
    }

    public Object handleDateParseError(int errorStart, int errorEnd)
    {
        return new ActionError("hosted.err.formulaDateParseError", 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
    }

    public Object handleStringIndexOutOfRange(int errorStart, int errorEnd)
    {
        return new ActionError("hosted.err.formulaStringIndexOutOfRange", 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
    }

    public Object handleIllegalArgument(int errorStart, int errorEnd)
    {
        return new ActionError("hosted.err.formulaIllegalArgument", 
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
    }

    public Object handleSubsTimeFunctionNotSupportedByRecipientType(
	        int errorStart, int errorEnd)
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * The column name is argument 0 and the highlighted formula argument 1, the order the message
     * text has to follow.
     */
    public Object handleResultOfTypeSetNotSupported(int errorStart, int errorEnd)
    {
        return new ActionError("hosted.err.resultOfTypeSetNotSupportedInConstantFormula", 
        		mColumnName,
        		getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
    }

    /**
     * The fixed 100 is passed as argument 1, between the column name and the highlighted formula,
     * and nothing here compares it with the result.
     */
    public Object handleResultTooLong(int errorStart, int errorEnd)
    {
        return new ActionError("hosted.err.formulaResultTooLong", 
        		mColumnName, 
        		Integer.valueOf(100),
		        getFormulaTextWithErrorHighlighted(errorStart, errorEnd));
    }
}
