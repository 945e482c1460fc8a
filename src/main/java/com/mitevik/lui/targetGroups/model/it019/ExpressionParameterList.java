package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.util.ChangeAware;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Parameter list built from placeholders in an expression or LDAP query. The quote, escaped quote
 * and decimal separator held here govern how values are rendered. Setters throw once the list is
 * petrified, and they flag a change only when the value differs.
 */
public class ExpressionParameterList
    extends ParameterList
    implements ChangeAware
{
    /**
     * Generated UID for serialization. If you change the serialized content of this class in an incompatible way,
     * change this UID.
     */
    static final long serialVersionUID = -2541472565136629022L;

    // This number format will be used for all float values in the list
    protected DecimalFormat mNumberFormat;

    // The character that is used in the attribute value text to quote strings
    protected char mQuote = DEFAULT_QUOTE;

    // The string that is used to escape quotes
    protected String mEscapedQuote = DEFAULT_ESCAPED_QUOTE;

    // decimal separator for float values in the expression
    protected char mDecimalSeparator = '.';

    // Regular expression for the term preceding an IN list in expressions
    private static final String IN_PREFIX_REGEXP = ".+(IN|in|In|iN)\\s*\\(\\s*";

    // Regular expression for the term following an IN list in expressions
    private static final String IN_SUFFIX_REGEXP = "\\s*\\).*";

    // Character with the value null
    public static final char NULL_CHARACTER = (char) 0;
    
    // The default quotation character, currently the single quote
    public static final char DEFAULT_QUOTE = '\'';
  
    // The default escaped quote string, currently two single quotes;
    public static final String DEFAULT_ESCAPED_QUOTE = "''";

    /**
     * Create an expression list with the default quote and escaped quote strings
     */
    public ExpressionParameterList()
    {
    }

    /**
     * Create an expression list with specified quote and escaped quote strings
     * 
     * @param pQuote - character to quote strings
     * @param pEscapedQuote - string that an apparent quote in input data will be escaped to before
     *  substitution into the final expression. Use the same quote string if there is no need to escape quotes
     */
    public ExpressionParameterList(char pQuote, String pEscapedQuote)
    {
        mQuote = pQuote;
        mEscapedQuote = pEscapedQuote;
    }

    /**
     * Clone constructor.
     */
    public ExpressionParameterList(ExpressionParameterList other)
    {
        // The copy shares the same DecimalFormat instance, because the getter returns the field
        // itself.
        super(other);
        mNumberFormat = other.getmNumberFormat();
        mQuote = other.getmQuote();
        mEscapedQuote = other.getmEscapedQuote();
        mDecimalSeparator = other.getmDecimalSeparator();
    }

    public boolean equals(Object object)
    {
    	if (object == this) 
       {
          return true;
       }

       /*
        * Compare the relevant fields of this class
        */
       boolean isEqual = super.equals(object);

       // The base comparison runs first. The type check follows, so a plain ParameterList with
       // equal base fields still compares unequal.
       if (!isEqual) 
       {
          return false;
       }
       else if (!(object instanceof ExpressionParameterList)) 
       {
          return false;
       }

        ExpressionParameterList other = (ExpressionParameterList) object;
        // Null number formats on both sides count as equal. DecimalFormat.equals compares pattern
        // settings and symbols, not identity.
        isEqual = isEqual
                && (other.getmNumberFormat() == null ? mNumberFormat == null
                        : other.getmNumberFormat().equals(mNumberFormat))
                && (other.getmEscapedQuote() == null ? mEscapedQuote == null
                        : other.getmEscapedQuote().equals(mEscapedQuote))
                && other.getmDecimalSeparator() == mDecimalSeparator
                && other.getmQuote() == mQuote;
        
        return isEqual;
    }

    /**
     * Substitutes the placeholders found in the expression text with the current placeholder values
     */
    public String substitutePlaceholdersWithAttributeValues(String pExpressionText)
    {
        // These preconditions are checked only when assertions are enabled.
        assert pExpressionText != null : "Placeholders string may not be null";
        assert mQuote != '\0' : "Quote character must be defined";
        assert !mEscapedQuote.isEmpty() : "Escaped quote character must be defined";
        assert isParameterDefinitionComplete() : "Attribute definitions must be complete";
        assert areParameterValuesSupplied() : "Attribute values must be supplied";
        
        String rc = pExpressionText;
        Iterator it = getParameters();
        while (it != null && it.hasNext())
        {
            ExpressionParameter attribute = (ExpressionParameter) it.next();
            // With tags "[[" and "]]" and parameter name "ids", the text searched for is
            // "[[ids]]".
            String placeholderText = mPlaceholderOpeningTag + attribute.getmName() + mPlaceholderClosingTag;
            if (attribute.getmValueType() == UserParameterValueType.MULTIPLE_STRINGS)
            {
                // For MULTIPLE_STRINGS the quotes around the placeholder are part of the match and
                // are replaced with it. The replacement value quotes each item itself, so
                // '[[ids]]' becomes 'a','b' and not ''a','b''.
                placeholderText = mQuote + placeholderText + mQuote;
            }
            int pos = 0;
            while ((pos = rc.indexOf(placeholderText, pos)) > -1)
            {
                String rest = rc.substring(pos + placeholderText.length());
                rc = rc.substring(0, pos) + attribute.getmValueForReplacement() + rest;
                pos = rc.length() - rest.length();
            }
        }
        return rc;
    }

    /**
     * Analyzes the input string and creates attributes for all placeholders found in the string that are yet unknown.
     * Attributes whose placeholders no longer occur in the input string are removed. The input string is the
     * expression or, for LDAP reference sources, the LDAP query. Returns the errors for illegal parameter names or
     * null if there are none.
     */
    public ActionErrors createAttributesFromPlaceholderString(String pAttributeText, boolean pAllowMultipleSelect,
            boolean pAllowInClause, boolean pAllowSrcPrefix, boolean pIsLdapQueryScan, boolean pResetExistingList)
            throws IllegalDuplicateParameterException
    {
    	// Checked first, so a petrified list is neither parsed nor cleared.
    	if (ismPetrified())
    	{
    		throw new PetrificationException();
    	}
        ActionErrors errors = null;
        assert !mPlaceholderOpeningTag.isEmpty() : "Opening tag must have length > 0";
        assert !mPlaceholderClosingTag.isEmpty() : "Closing tag must have length > 0";

        ExpressionParameter attr;
        // Parsing runs before any change to mUIElements, so an IllegalDuplicateParameterException
        // leaves the existing element list exactly as it was.
        Vector<ExpressionParameter> attributeList = parseAttributesFromExpression(pAttributeText, pAllowMultipleSelect,
                pAllowInClause, pIsLdapQueryScan);

        // Resetting clears every element, not only parameters.
        if (mUIElements != null && pResetExistingList)
        {
            mUIElements.clear();
            mUIElements.setmListEditIndex(0);
        }

        if (attributeList != null)
        {
            // Now mark all new attribute entries that are not yet in the list
            Iterator<ExpressionParameter> it = attributeList.iterator();
            boolean attributeAlreadyExists;
            while (it.hasNext())
            {
                attr = it.next();
                attributeAlreadyExists = false;

                // check if attribute already exists
                if (mUIElements != null)
                {
                    for (int i = 0; i < mUIElements.size(); ++i)
                    {
                        UIElement uiElement = mUIElements.elementAt(i);
                        if (uiElement instanceof UserParameter)
                        {
                            // A match needs the same name and the same value type. Same name with
                            // a new type counts as new, and the old entry is removed in the pass
                            // below.
                            if (((UserParameter) uiElement).getmName().equals(attr.getmName()) &&
                                    ((UserParameter) uiElement).getmValueType() == attr.getmValueType())
                            {
                                attributeAlreadyExists = true;
                                break;
                            }
                        }
                    }
                }

                // Attribute does not exist, add it
                if (!attributeAlreadyExists)
                {
                    // Invalid names are reported, not added. The message key depends on whether a
                    // source prefix is allowed. The name is HTML-encoded because it is shown in
                    // the page.
                    if (attr.ismNameValid(pAllowSrcPrefix))
                    {
                        if (mUIElements == null)
                        {
                            mUIElements = new UIElementsWithGroupHeadings();
                        }
                        mUIElements.addElementForEdit(attr);
                    }
                    else
                    {
                        // Errors are created lazily, so a null return means every name was
                        // accepted.
                        if (errors == null)
                        {
                            errors = new ActionErrors();
                        }
                        if (!pAllowSrcPrefix)
                        {
                            errors.add("errors", new ActionError("targetGroups.err.illegalParameterName", Util.encodeHTMLString(attr.getmName())));
                        }
                        else
                        {
                            errors.add("errors", new ActionError("targetGroups.err.illegalParameterNameOrWrongPrefix", Util.encodeHTMLString(attr.getmName())));
                        }
                    }
                }
            } // end while

            // Now go through the list of attributes and remove all entries that do not exist in the relevant list
            if (mUIElements != null)
            {
                // Walks backwards so that deleting entry i does not shift the entries still to be
                // visited.
                for (int i = mUIElements.size() - 1; i >= 0; --i)
                {
                    UIElement uiElement = mUIElements.elementAt(i);
                    boolean found = false;
                    for (int z = 0; z < attributeList.size(); ++z)
                    {
                        attr = attributeList.elementAt(z);
                        // Elements that are not UserParameter instances can never be found, so
                        // this pass always deletes them.
                        if (uiElement instanceof UserParameter)
                        {
                            if (((UserParameter) uiElement).getmName().equals(attr.getmName()) &&
                                    ((UserParameter) uiElement).getmValueType() == attr.getmValueType())
                            {
                                found = true;
                                break;
                            }
                        }
                    }

                    if (!found)
                    {
                        // Deletion goes through the edit cursor: position it on i, then delete the
                        // current entry.
                        mUIElements.setmListEditIndex(i);
                        mUIElements.deleteCurrentEntry();
                    }
                }
                mUIElements.setmListEditIndex(0);
            }
        }
        else
        {
            // No placeholders found, or empty text, drops the whole element list, whatever
            // pResetExistingList says.
            mUIElements = null;
        }

        return errors;
    }

    /**
     * Parses the expression string for placeholders specified in the current settings and creates a list of
     * corresponding attributes. If the expression contains duplicate placeholders with different value types an
     * exception is thrown.
     */
    public Vector<ExpressionParameter> parseAttributesFromExpression(String pExpressionText, boolean pAllowMultipleSelect,
            boolean pAllowInClause, boolean pIsLdapQuery)
            throws IllegalDuplicateParameterException
    {
        // Returns null and not an empty vector. A non-null result always holds at least one
        // parameter.
        if (pExpressionText == null || pExpressionText.isEmpty())
        {
            return null;
        }
        
        Vector<ExpressionParameter> attributeList = null;
        int openTagStartPos = 0, openTagEndPos = 0, openTagLength, closeTagLength;
        openTagLength = mPlaceholderOpeningTag.length();
        closeTagLength = mPlaceholderClosingTag.length();
        // Search for all expression attribute declarations, each an opening tag followed by a matching closing tag
        while ((openTagStartPos = pExpressionText.indexOf(mPlaceholderOpeningTag, openTagStartPos)) > -1
                && (openTagEndPos = pExpressionText.indexOf(mPlaceholderClosingTag, openTagStartPos + openTagLength)) > -1)
        {
            if (attributeList == null)
            {
                attributeList = new Vector<ExpressionParameter>();
            }

            // Create the attribute
            ExpressionParameter attribute = null;
            // The name is the text between an opening tag and the next closing tag. With tags "[["
            // and "]]", "a=[[x]] or b=[[y]]" yields x then y. An opening tag with no closing tag
            // after it ends the scan.
            String attributeName = pExpressionText.substring(openTagStartPos + openTagLength, openTagEndPos);

            // determine the attribute type
            UserParameterValueType attributeType;
            {
                // For LDAP queries every placeholder is a string, whatever quotes surround it.
                if (pIsLdapQuery)
                {
                    // LDAP queries may contain only string scans
                    attributeType = UserParameterValueType.SINGLE_STRING;
                }
                else
                {
                    // The type comes from the surroundings of this one occurrence. The same name
                    // used in two contexts can therefore get two types and raise the exception
                    // below.
                    attributeType = determineParameterValueType(pExpressionText, openTagStartPos, attributeName, pAllowInClause);
                }
            }

            // create the attribute
            if (attributeType == UserParameterValueType.SINGLE_STRING)
            {
                if (pIsLdapQuery)
                {
                    attribute = new LDAPQueryParameterSingleEditField(this, attributeName,
                                                                                UserParameterInputValidationType.FREE,
                                                                                attributeType);
                }
                else
                {
                    attribute = new ExpressionParameterSingleEditField(this, attributeName,
                            UserParameterInputValidationType.FREE, attributeType);
                }
            }
            else if (attributeType == UserParameterValueType.SINGLE_NUMBER)
            {
                attribute = new ExpressionParameterSingleEditField(this, attributeName,
                        UserParameterInputValidationType.INTEGER_VALIDATION, attributeType);
            }
            else
            {
                // Every other type (the multiple-value ones) becomes a multiple select.
                // pAllowMultipleSelect decides whether more than one value may be chosen.
                attribute = new ExpressionParameterMultipleSelect(this, attributeName, attributeType, pAllowMultipleSelect);
            }

            // check if an attribute with this name is already in the list
            UserParameter existingAttribute = getParameterByName(attributeList, attributeName);

            // Add the attribute only if there is no other with the same name. 
            // An existing one with a different type causes an exception.
            if (existingAttribute == null)
            {
                attributeList.addElement(attribute);
            }
            else
            {
                // The first occurrence of a name wins. A later one of the same type is dropped
                // together with the attribute just built for it.
                if (existingAttribute.getmValueType() != attributeType)
                {
                    throw new IllegalDuplicateParameterException(attributeName, attributeType,
                            existingAttribute.getmValueType(), null);
                }
            }

            // The search goes on after the closing tag, so its characters are never read as the
            // start of another tag.
            openTagStartPos = openTagEndPos + closeTagLength;
        }

        return attributeList;
    }

    /**
     * Determines the type of a parameter placeholder in the pExpressionText at position pPosition.
     * Several methods are available to determine the attribute, among others:
     * - Search for IN clause before attribute placeholder --> MULTIPLE_NUMBERS
     * - Search for IN clause before attribute placeholder with leading quote plus trailing quote after --> 
     * 															MULTIPLE_STRINGS
     * - Search for quotes before and after the attribute name -> SINGLE_STRING
     * - else -> SINGLE_NUMBER
     */
    protected UserParameterValueType determineParameterValueType(String pExpressionText, int pPosition, String pName,
            boolean pIsInAllowed)
    {
        UserParameterValueType rc = null;
        // textBefore is everything up to the opening tag. textAfter starts right after the closing
        // tag, so pName must be the exact text between the tags.
        String textBefore = pExpressionText.substring(0, pPosition);
        String textAfter = pExpressionText.substring(pPosition + mPlaceholderOpeningTag.length() +
                                                                            pName.length() + mPlaceholderClosingTag.length());

        assert mQuote != (char) 0 : "Quote character has to be defined.";
        
        // In this branch a "text:" prefix does not force SINGLE_STRING. Only the quotes around the
        // placeholder decide the type.
        if (pIsInAllowed)
        {
            String quotePattern = 
                    ".+(IN|in|In|iN)\\s*\\(\\s*"; //looks for strings like >" IN   ("<
            // matches() needs the whole text before the tag to end in IN and "(" with optional
            // blanks, and ".+" needs at least one character ahead of IN. DOTALL lets the text span
            // lines. Example: before "WHERE id IN ( ", after " ) AND x=1" gives MULTIPLE_NUMBERS.
            if (Pattern.compile(quotePattern, Pattern.DOTALL).matcher(textBefore).matches() &&
                    Pattern.compile(IN_SUFFIX_REGEXP, Pattern.DOTALL).matcher(textAfter).matches())
            {
                // found a multiple number list
                rc = UserParameterValueType.MULTIPLE_NUMBERS;
            }
            else
            {
                // Same test with the quote character right inside the parentheses. Example: before
                // "name in ('", after "')" gives MULTIPLE_STRINGS.
                quotePattern = 
                    ".+(IN|in|In|iN)\\s*\\(\\s*" + mQuote; //looks for strings like >" IN ('<
                if (Pattern.compile(quotePattern, Pattern.DOTALL).matcher(textBefore).matches() &&
                        Pattern.compile(mQuote + IN_SUFFIX_REGEXP, Pattern.DOTALL).matcher(textAfter).matches())
                {
                    // found a multiple string list
                    rc = UserParameterValueType.MULTIPLE_STRINGS;
                }
                else
                {
                    // The IN checks must run first, because text like "IN ('[[a]]')" would also
                    // pass this single-quote test and be taken as SINGLE_STRING.
                    quotePattern = ".*" + mQuote; //looks for text ending with a quote
                    if (Pattern.compile(quotePattern, Pattern.DOTALL).matcher(textBefore).matches() &&
                            Pattern.compile(mQuote + ".*", Pattern.DOTALL).matcher(textAfter).matches())
                    {
                        // found a single string
                        rc = UserParameterValueType.SINGLE_STRING;
                    }
                    else
                    {
                        // found a single number
                        rc = UserParameterValueType.SINGLE_NUMBER;
                    }
                }
            }
        }
        else
        {
            // IN clause is not allowed. Then we just look for leading and trailing quotes. Names with a
            // text: prefix are always treated as strings
            if (pName.startsWith("text:") ||
                (Pattern.compile(".*" + mQuote, Pattern.DOTALL).matcher(textBefore).matches() &&
                Pattern.compile(mQuote + ".*", Pattern.DOTALL).matcher(textAfter).matches()))
            {
                rc = UserParameterValueType.SINGLE_STRING;
            }
            else
            {
                rc = UserParameterValueType.SINGLE_NUMBER;
            }
        }

        return rc;
    }

    /**
     * If there is one or more attributes that perform double to string substitution with leading and trailing quotes,
     * then this method returns true.
     */
    public boolean parametersRequireNumberFormat()
    {
        // Stops at the first single edit field with floating point validation. False when there
        // are no elements.
        boolean rc = false;
        if (mUIElements != null)
        {
            Iterator<UIElement> it = mUIElements.iterator();
            ExpressionParameterSingleEditField myAttr;
            while (it.hasNext())
            {
                Object o = it.next();
                if (o instanceof ExpressionParameterSingleEditField)
                {
                    myAttr = (ExpressionParameterSingleEditField) o;
                    if (myAttr.getmValidationType() == UserParameterInputValidationType.FLOATING_POINT_VALIDATION)
                    {
                        rc = true;
                        break;
                    }
                }
            }
        }

        return rc;
    }

    /**
     * Returns the pattern of the number format that is used for Double substitutions. Returns null if a DecimalFormat
     * object has not been created.
     */
    public String getmNumberFormat_String()
    {
        if (mNumberFormat != null)
        {
            return mNumberFormat.toPattern();
        }
        else
        {
            return null;
        }
    }

    public void setmNumberFormat_String(String pNumberFormatPattern)
    {
    	if (ismPetrified())
    	{
    		throw new PetrificationException();
    	}
        String oldPattern = null;
        if (mNumberFormat != null)
        {
            oldPattern = mNumberFormat.toPattern();
        }
        // An empty pattern removes the format. The pattern must not be null.
        if (!pNumberFormatPattern.isEmpty())
        {
            // Compared against toPattern() of the current format. A pattern written differently
            // but equivalent may still rebuild the format and flag a change.
            if (!pNumberFormatPattern.equals(oldPattern))
            {
                // An invalid pattern makes DecimalFormat throw IllegalArgumentException before the
                // field is assigned, so the old format stays.
                mNumberFormat = new DecimalFormat(pNumberFormatPattern);
                setChanged(true);
            }
        }
        else
        {
            if (mNumberFormat != null)
            {
                mNumberFormat = null;
                setChanged(true);
            }
        }
    }

    public DecimalFormat getmNumberFormat()
    {
        return mNumberFormat;
    }

    public char getmQuote()
    {
        return mQuote;
    }

    public void setmQuote(char mQuote)
    {
    	if (ismPetrified())
    	{
    		throw new PetrificationException();
    	}
        if (mQuote != this.mQuote)
        {
            this.mQuote = mQuote;
            setChanged(true);
        }
    }

    public String getmQuote_String()
    {
        if (mQuote == NULL_CHARACTER)
        {
            return "";
        }
        else
        {
            return String.valueOf(mQuote);
        }
    }

    public void setmQuote_String(String pQuote)
    {
        // Reduce the quote string to one character by taking the first one
        // If the quote string is empty, set the quote to null
        if (pQuote == null || pQuote.isEmpty())
        {
            // An empty quote string stores NULL_CHARACTER. Substitution and type detection assert
            // that a quote is defined.
            setmQuote(NULL_CHARACTER);
        }
        else
        {
            setmQuote(pQuote.charAt(0));
        }
    }

    public String getmEscapedQuote()
    {
        return mEscapedQuote;
    }

    public void setmEscapedQuote(String mEscapedQuote)
    {
    	if (ismPetrified())
    	{
    		throw new PetrificationException();
    	}
        // A null escaped quote is ignored and the current value kept.
        if (mEscapedQuote != null && !mEscapedQuote.equals(this.mEscapedQuote))
        {
            this.mEscapedQuote = mEscapedQuote;
            setChanged(true);
        }
    }

    public char getmDecimalSeparator()
    {
        return mDecimalSeparator;
    }

    public void setmDecimalSeparator(char mDecimalSeparator)
    {
    	if (ismPetrified())
    	{
    		throw new PetrificationException();
    	}
        if (mDecimalSeparator != this.mDecimalSeparator)
        {
            this.mDecimalSeparator = mDecimalSeparator;
            setChanged(true);
        }
    }

    public String getmDecimalSeparator_String()
    {
        return String.valueOf(mDecimalSeparator);
    }

    public void setmDecimalSeparator_String(String pDecimalSeparator)
    {
        // Only the first character is used. The string must be neither null nor empty.
        setmDecimalSeparator(pDecimalSeparator.charAt(0));
    }

}
