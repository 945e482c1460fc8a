/*
 * Parses and rewrites calls to the SecondaryValue formula function, whose arguments are a
 * merge-field reference and a secondary column given by label or by database name. The handle
 * method matches a call at the current position and checks that a comma follows the field
 * reference with only whitespace before it. It also checks that a second argument follows the
 * comma. It then adds a lookup-value node to the LUIFormulaTree, using the reference type and the
 * column cache supplied to the constructor. Two static helpers work on formula text directly: one
 * builds the text of a call, and the other rewrites existing calls, converting each
 * secondary-column argument between a label and a database name through the cache.
 */
package com.mitevik.lui.parser;

import com.mitevik.lib.parser.FormulaTree;
import com.mitevik.lib.parser.ParseErrorReason;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.parser.SequenceHandler;
import com.mitevik.lib.parser.StandardQuoteStringProcessor;
import com.mitevik.lib.parser.StringProcessor;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.hosted.model.SecondaryColumnReferenceType;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;

/**
 * Each instance parses with one fixed reference type and one cache, and the same cache object is
 * passed to every lookup node it adds.
 */
public class SecondaryValueHandler extends SpecialFunctionWithMergeFieldArgumentHandlerBase
{
    /**
     * Decides how the second argument is read: as a label, as a database name, or as either one
     * depending on whether it starts with a quote.
     */
    private SecondaryColumnReferenceType mSecondaryColumnReferenceType;
    /**
     * Passed unchanged to each addLookupValueNode call; the static rewrite method takes its own
     * cache parameter instead.
     */
    private SelectionListSource.LookupTableSecondaryColumnDefinitionCache mSecondaryColumns;

    public static final String FUNCTION_NAME = "SecondaryValue";
    /**
     * <p>
     * Constructor for SecondaryValueHandler.
     * </p>
     *
     * @param aProcessor a {@link com.mitevik.lib.parser.StringProcessor} object.
     */
    public SecondaryValueHandler(final @NotNull SelectionListSource.LookupTableSecondaryColumnDefinitionCache aSecondaryColumns,
           final StringProcessor aProcessor, final SecondaryColumnReferenceType aSecondaryColumnReferenceType )
    {
        super(aProcessor);
        mSecondaryColumns = aSecondaryColumns;
        mSecondaryColumnReferenceType = aSecondaryColumnReferenceType;
    }

    /**
     * The field name goes between the & and ; merge-field markers, and the second argument is
     * wrapped in double quotes exactly as given, with no escaping; a field named CITY with label
     * Zip yields SecondaryValue(&CITY;,"Zip").
     */
    public static String createFunctionSyntax( UserColumnDefinition userColumnDef, String secondaryColumnNameOrLabel )
    {
        return FUNCTION_NAME + "(&" + userColumnDef.getmName() + ";,\"" + secondaryColumnNameOrLabel + "\")" ;
    }

    @Override
    public int handle(CharSequence aSequence, int aCurrentIndex, FormulaTree aFormulaTree) throws ParseException
    {
        // Only a letter can start the function name; for any other character nothing is parsed and
        // the index is returned unchanged.
        if (Character.isLetter(aSequence.charAt(aCurrentIndex)))
        {
            ZFunctionAndMergeFieldInfo functionInfo = parseFunctionAndMergeFieldInfo(FUNCTION_NAME,
                aSequence, aCurrentIndex, aFormulaTree);
            // A null result means no SecondaryValue call was matched at this position, so the
            // index is returned as it came in.
            if( functionInfo == null )
            {
                return aCurrentIndex;
            }
            // Serves as the base for error positions: content index i is reported at
            // currentIndex+1+i, plus the tree's token offset.
            int currentIndex = functionInfo.mCurrentIndex;
            
            // Find the comma, check that it is the only arg, and handle case where the argument is not a quoted string
            int parseIndexComma = functionInfo.mCurrentIndexInParenthesis+1;
            int parseIndexStart = 0;
            while( parseIndexComma < functionInfo.mParenthesisContent.length() )
            {
                if( functionInfo.mParenthesisContent.charAt(parseIndexComma) == ',' )
                {
                    break;
                }
                if( ! Character.isWhitespace( functionInfo.mParenthesisContent.charAt(parseIndexComma) ) )
                {
                    // The error covers the single offending character, shifted by the token offset
                    // so the position is absolute within the whole formula.
                    throw new ParseException(ParseErrorReason.UNEXPECTED_CHAR, currentIndex+1+parseIndexComma+aFormulaTree.getmTokenIndexOffset(), currentIndex+2+parseIndexComma+aFormulaTree.getmTokenIndexOffset());
                }
                ++parseIndexComma;
            }
            // Reaching the end of the content without finding a comma means only the field
            // argument was given, so the error spans the whole call through its closing
            // parenthesis.
            if( parseIndexComma >= functionInfo.mParenthesisContent.length() )
            {
                throw new ParseException(ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS,
                    functionInfo.mStartIndex+aFormulaTree.getmTokenIndexOffset(),
                    functionInfo.mClosingParenthesisIndex+1+aFormulaTree.getmTokenIndexOffset());
            }
            parseIndexStart = parseIndexComma + 1;
            while( ( parseIndexStart < functionInfo.mParenthesisContent.length() )
                && Character.isWhitespace( functionInfo.mParenthesisContent.charAt(parseIndexStart) ) )
            {
                ++parseIndexStart;
            }
            // A comma followed only by whitespace leaves the second argument missing.
            if( parseIndexStart >= functionInfo.mParenthesisContent.length() )
            {
                throw new ParseException(ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS,
                    functionInfo.mStartIndex+aFormulaTree.getmTokenIndexOffset(),
                    functionInfo.mClosingParenthesisIndex+1+aFormulaTree.getmTokenIndexOffset());
            }
            // The first non-blank character after the comma decides which form the argument takes:
            // a quoted string or a bare word.
            boolean leadWithQuote = mStringProcessor.isStringQuote( functionInfo.mParenthesisContent.charAt(parseIndexStart) );
            int endOfString = 0;
            if( !leadWithQuote )
            {
                // Use delimiters to look for the column name or column label
                endOfString = parseIndexStart + 1;
                // The scan starts one past parseIndexStart because that character is already known
                // not to be whitespace; with ab cd after the comma, only ab is taken.
                while( ( endOfString < functionInfo.mParenthesisContent.length() )
                    && ! Character.isWhitespace( functionInfo.mParenthesisContent.charAt(endOfString) ) )
                {
                    ++endOfString;
                }
            }
            else
            {
                // For a quoted argument, the string processor locates the end, and the label
                // branches unescape the text from just after the opening quote up to that end.
                endOfString = mStringProcessor.getEndOfString(functionInfo.mParenthesisContent, parseIndexStart, aFormulaTree.getmTokenIndexOffset() );
            }
            // Secondary column labels: a quoted string is unescaped, otherwise the argument is treated like a function argument, so it can be an expression.
            // Secondary column names: the value must be unquoted text, which is treated as a literal.
            // Either one: a quoted string is a label, unquoted text is a database name.
            String argumentContent;
            switch( mSecondaryColumnReferenceType )
            {
            // A database name must be a bare word, so a leading quote is an error pointing at that
            // quote, and the word is passed on as it stands.
            case DBNAME:
                if( leadWithQuote )
                {
                    throw new ParseException(ParseErrorReason.UNEXPECTED_CHAR, currentIndex+1+parseIndexStart+aFormulaTree.getmTokenIndexOffset(), currentIndex+2+parseIndexStart+aFormulaTree.getmTokenIndexOffset());
                }
                ( (LUIFormulaTree)aFormulaTree ).addLookupValueNode( functionInfo.mFieldName, functionInfo.mParenthesisContent.substring( parseIndexStart, endOfString ), mSecondaryColumnReferenceType,
                    mSecondaryColumns,
                    functionInfo.mStartIndex, functionInfo.mClosingParenthesisIndex + 1 );
                break;
            case LABEL:
                if( leadWithQuote )
                {
                    argumentContent = mStringProcessor.getUnescapedString(functionInfo.mParenthesisContent, parseIndexStart + 1, endOfString);
                }
                else
                {
                    // The bare word is passed along with the same position values that are used
                    // for error reporting.
                    argumentContent = getToStringFunctionArgument(
                    functionInfo.mParenthesisContent.substring( parseIndexStart, endOfString ), currentIndex, parseIndexStart, aFormulaTree );
                }
                ( (LUIFormulaTree)aFormulaTree ).addLookupValueNode( functionInfo.mFieldName, argumentContent, mSecondaryColumnReferenceType,
                    mSecondaryColumns,
                    functionInfo.mStartIndex, functionInfo.mClosingParenthesisIndex + 1 );
                break;
            // The node receives a concrete LABEL or DBNAME type chosen by the leading quote, never
            // LABEL_OR_DBNAME itself.
            case LABEL_OR_DBNAME:
                if( leadWithQuote )
                {
                    argumentContent = mStringProcessor.getUnescapedString(functionInfo.mParenthesisContent, parseIndexStart + 1, endOfString);
                    ( (LUIFormulaTree)aFormulaTree ).addLookupValueNode( functionInfo.mFieldName, argumentContent, SecondaryColumnReferenceType.LABEL,
                        mSecondaryColumns, functionInfo.mStartIndex, functionInfo.mClosingParenthesisIndex + 1 );
                }
                else
                {
                    ( (LUIFormulaTree)aFormulaTree ).addLookupValueNode( functionInfo.mFieldName, functionInfo.mParenthesisContent.substring( parseIndexStart, endOfString ), SecondaryColumnReferenceType.DBNAME,
                        mSecondaryColumns, functionInfo.mStartIndex, functionInfo.mClosingParenthesisIndex + 1 );
                }
                break;
            }
            // Everything through the closing parenthesis counts as consumed.
            aCurrentIndex = functionInfo.mClosingParenthesisIndex + 1;
        }// check the first character is a letter
        
        return aCurrentIndex;
    }// end handle method

    /**
     * With refType LABEL, each quoted label is replaced by the unquoted database name. With any
     * other type, each bare database name becomes its quoted label, and quoted arguments are kept
     * as they are. Text outside calls, including string literals, is copied unchanged, and a null
     * input gives null.
     */
    public static String replaceSecondaryColumnReferenceWithLabelOrDatabaseName( String mergeFieldDef, UserColumns colDefs, SecondaryColumnReferenceType refType, SelectionListSource.LookupTableSecondaryColumnDefinitionCache cache )
    {
        if( mergeFieldDef == null )
        {
            return (String)null;
        }
        // startOfRemainingPart marks the first character not yet copied to resultSb; currentIndex
        // starts at -1 because the scan increments before it tests.
        int startOfRemainingPart = 0;
        int currentIndex = -1;
        StringBuilder resultSb = new StringBuilder();
        StandardQuoteStringProcessor stringProcessor = new StandardQuoteStringProcessor();
        try
        {
            while( currentIndex < mergeFieldDef.length() )
            {
                // Find next function keyword or string, then copy from origin to here, and parse what we found
                boolean isString = false;
                boolean isFunction = false;
                // The bound keeps substring(currentIndex, currentIndex+14) inside the text, since
                // after the increment currentIndex is at most length minus 14. A quote or call
                // that starts in the last 14 characters is therefore not detected, and that tail
                // is copied verbatim after the loop.
                while( ! isString
                    && ! isFunction
                    && ( currentIndex < mergeFieldDef.length() - SecondaryValueHandler.FUNCTION_NAME.length() ) )
                {
                    ++currentIndex;
                    // Look for string
                    isString = stringProcessor.isStringQuote( mergeFieldDef, currentIndex );
                    if( ! isString )
                    {
                        isFunction = SecondaryValueHandler.FUNCTION_NAME.equals( mergeFieldDef.substring( currentIndex, currentIndex+FUNCTION_NAME.length() ) );
                        if( isFunction )
                        {
                            // Leaves currentIndex on the character just after the name, and that
                            // position is passed to the brace matcher as the opening parenthesis.
                            currentIndex += FUNCTION_NAME.length();
                        }
                    }
                }
                if( ! isString
                    && ! isFunction )
                {
                    // With no quote or call left to handle, the loop ends and the tail copy below
                    // finishes the result.
                    break;
                }
                if( currentIndex >= mergeFieldDef.length() )
                {
                    break;
                }
                if( isFunction )
                {
                    int closingIndex = SequenceHandler.getIndexOfMatchingClosingBrace(mergeFieldDef, currentIndex, 0, '(',  ')', stringProcessor );
                    // The text strictly between the parentheses; the shift that follows keeps the
                    // rule that index i of arguments sits at currentIndex+1+i in mergeFieldDef.
                    CharSequence argSeq = mergeFieldDef.subSequence( currentIndex + 1, closingIndex );
                    String arguments = argSeq.toString().trim();
                    // Shift by the leading whitespace that trim() removed.
                    currentIndex += argSeq.toString().indexOf( arguments );
                    // Skips the first character of arguments, which is taken to be the merge-field
                    // marker, and stops at the first semicolon; the text between is uppercased
                    // before the column lookup by name.
                    int argIndex = 1;
                    while( argIndex < arguments.length() )
                    {
                        if( arguments.charAt( argIndex ) == ';' )
                        {
                            break;
                        }
                        ++argIndex;
                    }
                    String fieldName = arguments.substring( 1, argIndex );
                    fieldName = fieldName.toUpperCase();
                    
                    // Split the argument into column and label
                    int parseIndexComma = argIndex + 1;
                    // Stays 0 unless a comma is found, in which case it moves just past the comma
                    // before whitespace is skipped.
                    int parseIndexStart = 0;
                    while( parseIndexComma < arguments.length() )
                    {
                        if( arguments.charAt(parseIndexComma) == ',' )
                        {
                            parseIndexStart = parseIndexComma + 1;
                            break;
                        }
                        ++parseIndexComma;
                    }
                    while( ( parseIndexStart < arguments.length() )
                            && Character.isWhitespace( arguments.charAt(parseIndexStart) ) )
                    {
                        ++parseIndexStart;
                    }
                    
                    UserColumnDefinition colDef = colDefs.getByName( fieldName );
                    
                    // Positions in arguments map to mergeFieldDef as currentIndex + 1 + index.
                    // currentIndex already includes the leading whitespace removed by trim().
                    // This copy ends just before the secondary-column argument.
                    String copyString = mergeFieldDef.substring( startOfRemainingPart, currentIndex + parseIndexStart + 1 );

                    // The copy ends just before the argument. For SecondaryValue(&CITY;,"Zip"),
                    // currentIndex is 14, arguments is &CITY;,"Zip", fieldName is CITY,
                    // parseIndexStart is 7, and the copy is SecondaryValue(&CITY;, up to index 22.
                    if( refType == SecondaryColumnReferenceType.LABEL )
                    {
                        int endOfString = stringProcessor.getEndOfString(arguments, parseIndexStart, 0 );
                        String label = stringProcessor.getUnescapedString(arguments, parseIndexStart + 1, endOfString);
                        // The cache lookup is keyed by the field's selection-list sequence number
                        // and the unescaped label.
                        String dbName = cache.getSecondaryColumnDatabaseName(colDef.getmSelectionListSource().getmSelectionListSeqNo(), label );
                        resultSb.append(copyString);
                        resultSb.append(dbName );
                        // The offsets treat endOfString as the index of the closing quote, so +2
                        // resumes just past it. In the example the resume point is 14+11+2=27,
                        // which is the closing parenthesis.
                        resultSb.append(mergeFieldDef, currentIndex + endOfString + 2, closingIndex + 1);
                    }
                    else
                    {
                        // Only a double quote counts here; the check is made directly rather than
                        // through isStringQuote.
                        boolean leadWithQuote = arguments.charAt( parseIndexStart ) == '"';
                        if( leadWithQuote  )
                        {
                            // Already a quoted label, copied unchanged
                            int endOfString = stringProcessor.getEndOfString(arguments, parseIndexStart, 0 );
                            resultSb.append(copyString);
                            resultSb.append(arguments, parseIndexStart , endOfString );
                            // Resumes at the closing quote itself, because the append above
                            // stopped just before it.
                            resultSb.append(mergeFieldDef, currentIndex + endOfString + 1, closingIndex + 1);
                        }
                        else
                        {
                            // String is the database name until the whitespace
                            int endOfString = parseIndexStart + 1;
                            // The database name is the bare word that runs up to the first
                            // whitespace or the end of the arguments.
                            while( ( endOfString < arguments.length() )
                                && ! Character.isWhitespace( arguments.charAt(endOfString) ) )
                            {
                                ++endOfString;
                            }
                            String dbName = arguments.substring(parseIndexStart , endOfString );

                            String label = cache.getSecondaryColumnLabel(colDef.getmSelectionListSource().getmSelectionListSeqNo(), dbName );
                            resultSb.append(copyString);
                            // The label is wrapped in plain double quotes without any escaping.
                            resultSb.append('"').append(label).append('"');
                            // Resumes at the whitespace or end that stopped the word, so
                            // everything from there through the closing parenthesis is kept.
                            resultSb.append(mergeFieldDef, currentIndex + endOfString + 1, closingIndex + 1);
                        }
                    }

                    // The scan continues after the call, and the step below marks everything up to
                    // here as already copied.
                    currentIndex = closingIndex + 1;

                }// end if is function
                else
                {
                    // Text before the quote is copied, then the whole literal through its closing
                    // quote, so a SecondaryValue inside a literal is never rewritten.
                    resultSb.append(mergeFieldDef, startOfRemainingPart, currentIndex);
                    int endOfTokenIndex = stringProcessor.getEndOfString(mergeFieldDef, currentIndex, 0);
                    resultSb.append(mergeFieldDef, currentIndex,endOfTokenIndex+1);
                    currentIndex = endOfTokenIndex + 1;
                }// end else is function
                startOfRemainingPart = currentIndex;
            }//end while
            // Handle remaining part
            if( startOfRemainingPart < mergeFieldDef.length() )
            {
                // Covers text after the last handled token, including any final stretch shorter
                // than the function name.
                resultSb.append( mergeFieldDef.substring( startOfRemainingPart ) );
            }

            return resultSb.toString();

        }// end try
        catch( ParseException aPE )
        {
            // A ParseException from brace matching or string scanning is rethrown wrapped in an
            // Error, so callers of this method see no checked exception.
            throw new Error(aPE);
        }
    }// end replaceWithName method

}
