package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.targetGroups.model.UserParameterType;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Parameter whose value is a list of entries, one per textarea line, substituted as a
 * comma-separated list.
 */
public class ExpressionParameterMultipleEditField
    extends ExpressionParameterUserInput
{
	/**
     * Generated UID for serialization of a class. If a class has an incompatible change, change the UID
     * manually to avoid exceptions in existing clients of the class.
     */
    static final long serialVersionUID = -1556776525037362535L;
    
    // list of values that the user has supplied or null if none has been supplied
    private String mValues[];

    // this double array contains value that the user supplied and were then converted to double floating point values
    private double mDoubleValues[];

    public ExpressionParameterMultipleEditField(ExpressionParameterList pParent, String pName, String pLabel,
            String pDescription, String[] pValues, double[] pDoubleValues, UserParameterInputValidationType pValidationType,
            UserParameterValueType pValueType)
    {
        super(pParent, pName, pLabel, pDescription, pValueType);
        
        mValidationType = pValidationType;
        // Arrays are copied so later changes to the caller's arrays do not reach this field.
        mValues = cloneValues(pValues);
        mDoubleValues = cloneDoubleValues(pDoubleValues);
    }
    

	private double [] cloneDoubleValues(double [] pValues)
    {
    	double rv[] = null;
    	if(pValues != null)
    	{
	    	rv = new double [pValues.length];
	    	System.arraycopy(pValues,  0,  rv,  0, pValues.length);
    	}
    	return rv;
    }

	private String[] cloneValues(String[] pValues)
    {
    	String [] rv = null;
    	if(pValues != null)
    	{
    		rv = new String [pValues.length];
    		System.arraycopy(pValues,  0,  rv,  0, pValues.length);
    	}
    	return rv;
    }
    
	public ExpressionParameterMultipleEditField(ExpressionParameterList pParent, ExpressionParameter pAttribute)
    {
        this(pParent, pAttribute.getmName(), pAttribute.getmLabel(), pAttribute.getmDescription(), null, null,
            UserParameterInputValidationType.FREE, pAttribute.getmValueType());
    }

    /**
     * Serialization constructor
     */
    private ExpressionParameterMultipleEditField()
    {
    }

    public ExpressionParameterMultipleEditField(ExpressionParameterMultipleEditField pAttr)
    {
        this(pAttr.mParameterList, pAttr.getmName(), pAttr.getmLabel(), pAttr.getmDescription(),
                pAttr.mValues, pAttr.mDoubleValues,
                pAttr.getmValidationType(), pAttr.getmValueType());
        
        // Checked only when assertions are enabled.
        assert mParameterList != null : "Illegal clone!";
    }

    public void resetValue()
    {
        // Goes through the setter, so it throws when petrified and flags a change.
        setmValues(null);
    }
    
    public ActionErrors validateInput(ActionErrors pErrors)
    {
        // Only a null value array counts as empty input. The string setter never stores an empty
        // array.
        if (mValues == null)
        {
            if (pErrors == null)
            {
                pErrors = new ActionErrors();
            }
            pErrors.add("errors", new ActionError("targetGroups.err.illegalEmptyInput", Util.encodeHTMLString(
                                                                                                getmLabel())));
        }
        else if (getmValidationType() == UserParameterInputValidationType.INTEGER_VALIDATION)
        {
            // see if there are valid integer values
            for (String mValue : mValues)
            {
                try
                {
                    // Values beyond the int range, e.g. "3000000000", are reported as errors.
                    Integer.parseInt(mValue);
                }
                catch (NumberFormatException e)
                {
                    if (pErrors == null)
                    {
                        pErrors = new ActionErrors();
                    }
                    pErrors.add("errors", new ActionError("targetGroups.err.unableToParseInteger",
                            Util.encodeHTMLString(getmLabel()), Util.encodeHTMLString(mValue)));
                }
            }
        }
        else if (getmValidationType() == UserParameterInputValidationType.FLOATING_POINT_VALIDATION)
        {
            // Replace all existing double value entries with a fresh array
            mDoubleValues = new double[mValues.length];
            
            // see if there are valid floating point values
            boolean gotError = false;
            for (int i = 0; i < mValues.length; ++i) // for every input value do the following...
            {
                String value = mValues[i];
                try
                {
                    // Parsed with '.' whatever mDecimalSeparator is. That separator only affects
                    // output.
                    mDoubleValues[i] = Double.parseDouble(value);
                }
                catch (NumberFormatException e)
                {
                    if (pErrors == null)
                    {
                        pErrors = new ActionErrors();
                    }
                    gotError = true;
                    pErrors.add("errors", new ActionError("targetGroups.err.unableToParseFloat",
                            Util.encodeHTMLString(getmLabel()), Util.encodeHTMLString(value)));
                }
            }
            
            // Null the double values entries when we had parse errors
            if (gotError == true)
            {
                // After any parse error no doubles remain, so replacement and formatted output
                // return null.
                mDoubleValues = null;
            }
        }

        return pErrors;
    }

    public String[] getmValues()
    {
        return mValues;
    }

    public void setmValues(String[] pValues)
    {
    	if (ismPetrified())
    	{
    		throw new PetrificationException();
    	}
        // Compares contents, so an equal array does not flag a change. Null equals null.
        if (!Arrays.equals(mValues, pValues))
        {
            // The array is stored as given, without a copy.
            mValues = pValues;
            mDoubleValues = null;
            setChanged(true);
        }
    }

    /**
     * Set the current values from a string that contains values separated by carriage returns and line feeds. The
     * latter is produced when such a string is filled into a textarea on  a web page by a form submit.
     */
    public void setmValues_String(String pValues)
    {
        Vector<String> v = null;
        // Each of '\r' and '\n' separates tokens, so CRLF and blank lines collapse. Example:
        // "a\r\n\r\n b \n" gives ["a","b"]; no values gives null. pValues must not be null.
        StringTokenizer st = new StringTokenizer(pValues, "\r\n");
        while (st.hasMoreTokens())
        {
            String myToken = st.nextToken().trim();
            if (myToken.length() > 0)
            {
                if (v == null)
                {
                    v = new Vector<String>();
                }
                v.add(myToken);
            }
        }

        String newValues[] = null;
        if (v != null)
        {
            newValues = new String[v.size()];
            for (int i = 0; i < v.size(); ++i)
            {
                newValues[i] = v.elementAt(i);
            }
        }

        setmValues(newValues);
    }

    public boolean isValueSupplied()
    {
        if (mValues != null && mValues.length > 0)
        {
            return true;
        }
        return false;
    }

    public String getmValues_String()
    {
        if (mValues == null)
        {
            return null;
        }
        StringBuilder b = new StringBuilder();
        boolean needsDelimiter = false;
        for (String mValue : mValues)
        {
            if (needsDelimiter)
            {
                // Joined with CRLF to match the textarea format read by setmValues_String.
                b.append("\r\n");
            }
            needsDelimiter = true;
            b.append(mValue);
        }
        return b.toString();
    }

    /**
     * Returns the current value for substitution in the expression. If the attribute is double and validation is
     * enabled, a number string is formed with leading and trailing quotes. Free text values are enclosed
     * within quotes directly. Integer values are substituted directly. The expression list contains a field that
     * governs the quote to be used.
     */
    public String getmValueForReplacement()
    {
        if (mValues == null)
        {
            return null;
        }

        DecimalFormat myFormatter = null;
        if (mValidationType == UserParameterInputValidationType.FLOATING_POINT_VALIDATION)
        {
            // Double values exist only after a validation that parsed every value. Until then
            // there is nothing to substitute.
            if (mDoubleValues == null)
            {
                return null;
            }

            // At least one fraction digit and no grouping. 5 gives "5.0", 1234567.25 gives
            // "1234567.25".
            myFormatter = new DecimalFormat("0.0#######################################");
            // The symbols start from the default locale and only the decimal separator is
            // replaced.
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator(mParameterList.getmDecimalSeparator());
            myFormatter.setDecimalFormatSymbols(symbols);
        }

        StringBuilder b = new StringBuilder();
        boolean needDelimiter = false;
        for (int i = 0; i < mValues.length; i++)
        {
            if (needDelimiter)
            {
                b.append(',');
            }
            needDelimiter = true;

            // Free text and floating values are quoted, integers are not. With default quotes,
            // O'Neil becomes 'O''Neil', floats give '1.5','2.0', integers give 1,2,3.
            if (mValidationType != UserParameterInputValidationType.INTEGER_VALIDATION)
            {
                b.append(mParameterList.getmQuote());

                if (mValidationType == UserParameterInputValidationType.FLOATING_POINT_VALIDATION)
                {
                    double v = mDoubleValues[i];
                    // The sign is written as a plain '-' and the absolute value formatted, so the
                    // locale's minus sign never appears. Example: -2.5 with separator ',' gives
                    // '-2,5'.
                    if (v < 0)
                    {
                        b.append('-');
                        v *= -1;
                    }
                    b.append(myFormatter.format(v));
                }
                else
                {
                    assert mValidationType == UserParameterInputValidationType.FREE : "Must be free validation here";

                    b.append(mValues[i].replace(String.valueOf(mParameterList.getmQuote()), mParameterList.getmEscapedQuote()));
                }

                b.append(mParameterList.getmQuote());
            }
            else
            {
                try
                {
                    Integer.parseInt(mValues[i]);
                }
                catch (NumberFormatException e)
                {
                    // A single unparsable integer makes the whole replacement null.
                    return null;
                }
                b.append(mValues[i]);
            }
        }

        return b.toString();
    }

    public String getmDisplayTextForValue(ResourceBundle pResourceBundle)
    {
        if (mValues == null)
        {
            return null;
        }

        StringBuilder b = new StringBuilder();
        boolean appendDelimiter = false;
        for (String mValue : mValues)
        {
            if (appendDelimiter)
            {
                b.append(", ");
            }

            appendDelimiter = true;
            b.append(mValue);
        }

        return b.toString();
    }

    /**
     * Returns a formatted string for the double value.
     */
    public String getmFormattedDoubleValue()
    {
        // Do not allow to call this method when no floating point validation is enabled because we then
        // would need a special logic for returning string values
        assert mValidationType == UserParameterInputValidationType.FLOATING_POINT_VALIDATION : "Do not call this method "
                + "without floating point validation enabled";

        // Null until a floating point validation has succeeded.
        if (mDoubleValues == null)
        {
            return null;
        }

        StringBuilder b = new StringBuilder();
        DecimalFormat myFormatter = new DecimalFormat("0.0#######################################");
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(mParameterList.getmDecimalSeparator());
        myFormatter.setDecimalFormatSymbols(symbols);

        boolean appendDelimter = false;
        for (double mDoubleValue : mDoubleValues)
        {
            if (appendDelimter)
            {
                b.append(',');
            }

            appendDelimter = true;
            b.append(mParameterList.getmQuote());
            double v = mDoubleValue;
            if (v < 0)
            {
                b.append('-');
                v *= -1;
            }
            b.append(myFormatter.format(v));
            b.append(mParameterList.getmQuote());
        }

        return b.toString();
    }

    public UserParameterType getType()
    {
        return UserParameterType.MULTI_INPUT;
    }

}
