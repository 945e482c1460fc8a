/*
 * Computes whether an optional user field holds a real value, yielding a boolean for formula
 * evaluation. The UserColumns constructor rejects required fields at parse time. calculateResult
 * then picks a test by the column's data type. Multi-select lists ask the hosted data supplier
 * whether only the default option is selected. Single-select lists compare the string value with
 * the list's dummy first entry, whose text is read from the selection list cache once and kept in
 * a field. All other types count as supplied when non-null and not an empty string.
 */
package com.mitevik.lui.parser;

import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.parser.CalculateErrorReason;
import com.mitevik.lib.parser.CalculateException;
import com.mitevik.lib.parser.FormulaCalculationInfo;
import com.mitevik.lib.parser.FormulaNodeBase;
import com.mitevik.lib.parser.FormulaTree;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.parser.ResultType;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.MultiValueSelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.recipients.model.it019.Headers;

import java.sql.SQLException;

public class OptionalFieldIsSuppliedNode extends FieldNodeBase
{
    /**
     * Display text of the single-select dummy entry, loaded on the first single-select evaluation;
     * it stays null when the list or entry is missing, so the lookup runs again on the next call.
     */
    private String mDefaultChoiceForSingleSelect;
    
    public OptionalFieldIsSuppliedNode(FormulaTree aFormulaTree, String aFieldName, Headers aHeaders,
        FormulaNodeBase aParent, int aStartIndexOfToken, int aEndIndexOfToken) throws ParseException
    {
        super(aFormulaTree, aFieldName, aHeaders, aParent, aStartIndexOfToken, aEndIndexOfToken);
    }

    public OptionalFieldIsSuppliedNode(FormulaTree aFormulaTree, String aFieldName, UserColumns aUserColumns,
        FormulaNodeBase aParent, int aStartIndexOfToken, int aEndIndexOfToken, boolean aDefaultSelectedIsDashForSingleSelect )
        throws ParseException
    {
        super(aFormulaTree, aFieldName, aUserColumns, aParent, aStartIndexOfToken, aEndIndexOfToken,
            aDefaultSelectedIsDashForSingleSelect);
        // A required field always has a value, so asking whether it is supplied is rejected at
        // parse time.
        if (mColDef.getmInputType() == UserColumnInputType.REQUIRED)
        {
            throw new ParseException(LUIParseErrorReason.MANDATORY_FIELD_NOT_ALLOWED_IN_OPTIONAL_CONTEXT, aStartIndexOfToken,
                aEndIndexOfToken);
        }
    }

    @Override
    protected Object calculateResult(FormulaCalculationInfo aFormulaCalculationInfo) throws CalculateException
    {
        // type is null when there is no column definition, which sends evaluation to the generic
        // non-empty test at the end.
        UserColumnDataType type = ( (mColDef != null) ? mColDef.getmType() : null );
        // If multi-select, result is false if there was no value selected except for the dummy option which is dash
        if( type == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST )
        {
            // Selected multi-values can only be read through a HostedCalculationDataSupplier; any
            // other calculation info is reported as a system error at this token's position.
            if( aFormulaCalculationInfo instanceof HostedCalculationDataSupplier )
            {
                MultiValueSelectionListSource.ZSelectedValuesInfo selectedValuesInfo = getSelectedMultiValues( (HostedCalculationDataSupplier)aFormulaCalculationInfo );
                return !selectedValuesInfo.mDefaultSelected;
            }
            else
            {
                throw new CalculateException(CalculateErrorReason.SYSTEM_ERROR, getmStartIndexOfToken(), getmEndIndexOfToken());
            }
        }
        else if( type == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST )
        {
            // If single-select, result is false if the value matches the first entry of the selection list
            // (the dummy option, for example ------------)
            if( mDefaultChoiceForSingleSelect == null )
            {
                // The connection is opened only to read the list entry and is released in the
                // finally block whether or not the lookup succeeds; failures while releasing are
                // ignored.
                ExConnection c = null;
                try
                {
                    c = LUIMain.getMainDBConnection();
                    DBSelectionList dbSelectionList = LUIMain.getSelectionListCache().getEntry( null, mColDef
                        .getmSelectionListSource().getmSelectionListSeqNo() );
                    if( dbSelectionList != null )
                    {
                        // Per the comment above, the entry fetched with key -1L is taken as the
                        // list's first, dummy entry, and its display text becomes the value to
                        // compare against.
                        DBSelectionList.SelectionListEntryForUpdate firstEntry = dbSelectionList.getListEntry(
                            -1L, c );
                        if( firstEntry != null )
                        {
                            mDefaultChoiceForSingleSelect = firstEntry.getmDisplayText();
                        }
                    }
                }
                catch( final SQLException e )
                {
                    // Database and server errors are logged with their stack traces and turned
                    // into a SYSTEM_ERROR CalculateException spanning this token.
                    LUIMain.sLogger
                        .logAndNotify( "Error accessing database during formula calculation: " + Util.getStackTrace( e ) );
                    throw new CalculateException(CalculateErrorReason.SYSTEM_ERROR, getmStartIndexOfToken(), getmEndIndexOfToken());
                }
                catch( final InternalServerException e )
                {
                    LUIMain.sLogger.logAndNotify( "Error during formula calculation: " + Util.getStackTrace( e ) );
                    throw new CalculateException(CalculateErrorReason.SYSTEM_ERROR, getmStartIndexOfToken(), getmEndIndexOfToken());
                }
                finally
                {
                    try
                    {
                        LUIMain.releaseMainDBConnection( c );
                    }
                    catch( final Exception anE )
                    {
                    }
                }
            }
            // Example: if the first entry reads "------------" and the field's string value is
            // also "------------", equals is true and the result is false; any other choice gives
            // true. When no dummy text was found, equals(null) is false, so the result is true.
            return !calculateResultForType( ResultType.STRING, aFormulaCalculationInfo ).equals( mDefaultChoiceForSingleSelect );
        }
        else
        {
            // Example: a null result or "" yields false, while 0 or "abc" yields true.
            Object result = calculateResultForType( super.getResultType(), aFormulaCalculationInfo );
            return ( result != null )
                && !( ( result instanceof String ) && ( (String)result ).isEmpty() );
        }
    }
    
    @Override
    public Object getResultType()
    {
        // Always boolean, whatever the field's own type, because the node answers whether a value
        // was supplied.
        return ResultType.BOOLEAN;
    }
}
