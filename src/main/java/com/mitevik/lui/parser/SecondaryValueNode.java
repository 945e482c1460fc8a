/*
 * Evaluates a SecondaryValue reference. At parse time the constructor resolves the named secondary
 * column to its database name through the lookup cache. At calculation time the node reads the
 * field's selected keys from HostedMergeFieldCalculationInfo and fetches that column's value for
 * each key. A single-select field yields one string and any other field a sorted set of strings,
 * and getResultType reports the matching type. Each evaluation opens one main database connection,
 * shares it across all lookups and releases it in a finally block.
 */
package com.mitevik.lui.parser;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.parser.CalculateErrorReason;
import com.mitevik.lib.parser.CalculateException;
import com.mitevik.lib.parser.FormulaCalculationInfo;
import com.mitevik.lib.parser.FormulaNodeBase;
import com.mitevik.lib.parser.FormulaTree;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.parser.ResultType;
import com.mitevik.lib.parser.StringSet;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.SecondaryColumnReferenceType;
import com.mitevik.lui.hosted.model.it019.MultiValueSelectionListSource;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;

import java.sql.SQLException;
import java.util.Set;
import java.util.TreeSet;

/**
 * <p>
 * This formula node class represents a secondary column. Its function is to get the value of the secondary column
 * for the selected entries of a single-select or multiple-select field.
 * </p>
 */
public class SecondaryValueNode extends FieldNodeBase
{
    /**
     * Database name of the secondary column, resolved once in the constructor and used for every
     * lookup.
     */
    private String mSecondaryColumnDatabaseName;

    /**
     * Constructor.
     * Supports reference by either secondary column name or secondary column label.
     * In either case stores the secondary column name as a state variable
     */
    public SecondaryValueNode(FormulaTree aFormulaTree, String aFieldName, String aSecondaryColumnNameOrLabel, SecondaryColumnReferenceType aSecondaryColumnReferenceType,
        SelectionListSource.LookupTableSecondaryColumnDefinitionCache aLookupTableSecondaryColumns,
        FormulaNodeBase aParent, int aStartIndexOfToken, int aEndIndexOfToken) throws ParseException
    {
        super(aFormulaTree, aFieldName, aLookupTableSecondaryColumns.mUserColumns, aParent, aStartIndexOfToken, aEndIndexOfToken, true);
        SelectionListSource selListSource = mColDef.getmSelectionListSource();
        // Only fields with a selection list source have secondary columns; anything else is a
        // parse error.
        if( selListSource == null )
        {
            throw new ParseException( LUIParseErrorReason.FIELD_MUST_BE_SINGLE_SELECT_OR_MULTIPLE_SELECT, aStartIndexOfToken, aEndIndexOfToken );
        }
        
        // A label is translated to its database name; a null result means the selection list has
        // no such column.
        if( aSecondaryColumnReferenceType == SecondaryColumnReferenceType.LABEL )
        {
            mSecondaryColumnDatabaseName = aLookupTableSecondaryColumns.getSecondaryColumnDatabaseName(selListSource.getmSelectionListSeqNo(), aSecondaryColumnNameOrLabel );
            if( mSecondaryColumnDatabaseName == null )
            {
                throw new ParseException( LUIParseErrorReason.SECONDARY_COLUMN_DOES_NOT_EXIST, aStartIndexOfToken, aEndIndexOfToken );
            }
        }
        else // ( aSecondaryColumnReferenceType == SecondaryColumnReferenceType.DBNAME )
        {
            // Any reference type other than LABEL is taken as a database name, checked by asking
            // the cache for its label; no label means the column does not exist.
            String label = aLookupTableSecondaryColumns.getSecondaryColumnLabel(selListSource.getmSelectionListSeqNo(), aSecondaryColumnNameOrLabel );
            if( label == null )
            {
                throw new ParseException( LUIParseErrorReason.SECONDARY_COLUMN_DOES_NOT_EXIST, aStartIndexOfToken, aEndIndexOfToken );
            }
            mSecondaryColumnDatabaseName = aSecondaryColumnNameOrLabel;
        }
    }

    @Override
    protected Object calculateResult(FormulaCalculationInfo aFormulaCalculationInfo) throws CalculateException
    {
        // Evaluation requires HostedMergeFieldCalculationInfo, because merge values and selected
        // entries are read through it.
        HostedMergeFieldCalculationInfo mergeFieldCalculationInfo = (HostedMergeFieldCalculationInfo)aFormulaCalculationInfo;
        ExConnection c = null;
        try
        {
            c = LUIMain.getMainDBConnection();
            
            if( mColDef.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST )
            {
                // The merge value of a single-select field is the selected entry's key; a missing
                // secondary value becomes the empty string rather than null.
                String dbKey = (String)mergeFieldCalculationInfo.getMergeValue(this.mFieldIndex);
                String result = mergeFieldCalculationInfo.getSecondaryValueForSelectedEntry( mSecondaryColumnDatabaseName, dbKey, mColDef, mUserColumns, null, c );
                return (result != null)? result : "";
            }
            else // must be MULTI_VALUE_SUGGESTION_LIST
            {
                MultiValueSelectionListSource.ZSelectedValuesInfo selectedValues = mergeFieldCalculationInfo.getSelectedMultiValues( mUserColumns, mColDef, null, c );
                // TreeSet sorts the values and merges duplicates, and entries without a secondary
                // value are left out. Example: selected keys whose values are "b", "a" and "b"
                // give the set {a, b}.
                Set<String> resultSet = new TreeSet<String>();
                for( String dbKey : selectedValues.mSelectedValues )
                {
                    String result = mergeFieldCalculationInfo.getSecondaryValueForSelectedEntry( mSecondaryColumnDatabaseName, dbKey, mColDef, mUserColumns, null, c );
                    if( result != null )
                    {
                        resultSet.add( result );
                    }
                }
                return new StringSet( resultSet.iterator(), null );
            }
        }
        catch( final SQLException e )
        {
            // Database, store and server failures are logged with their stack traces and reported
            // as SYSTEM_ERROR for this token.
            LUIMain.sLogger.logAndNotify( "Error accessing database during formula calculation: " + Util.getStackTrace( e ) );
            throw new CalculateException(CalculateErrorReason.SYSTEM_ERROR, getmStartIndexOfToken(), getmEndIndexOfToken() );
        }
        catch( final ZXObjectStoreException e )
        {
            LUIMain.sLogger.logAndNotify( "Error reading from store during formula calculation: " + Util.getStackTrace( e ) );
            throw new CalculateException(CalculateErrorReason.SYSTEM_ERROR, getmStartIndexOfToken(), getmEndIndexOfToken() );
        }
        catch( final InternalServerException e )
        {
            LUIMain.sLogger.logAndNotify( "Error during formula calculation: " + Util.getStackTrace( e ) );
            throw new CalculateException(CalculateErrorReason.SYSTEM_ERROR, getmStartIndexOfToken(), getmEndIndexOfToken() );
        }
        finally
        {
            // Release failures are ignored, so they never replace the result or an exception
            // already thrown.
            try
            {
                LUIMain.releaseMainDBConnection( c );
            }
            catch( final Exception anE )
            {
            }
        }
    }

    @Override
    public Object getResultType()
    {
        // Must agree with calculateResult: STRING for single-select, SET_STRING for any other
        // type, matching the multi-select branch.
        if( mColDef.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST )
        {
            return ResultType.STRING;
        }
        else
        {
            return ResultType.SET_STRING;
        }
    }

    /**
     * Returns the database name even when the formula named the column by its label.
     */
    public String getmSecondaryColumnDatabaseName()
    {
        return mSecondaryColumnDatabaseName;
    }
}
