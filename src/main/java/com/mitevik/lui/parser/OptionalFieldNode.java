/*
 * Supplies a field's value in a formula, replacing an empty or missing value with a default fixed
 * at parse time. The UserColumns constructor checks that the field is optional, not single-select
 * or boolean, and that the default fits the column type. calculateResult reads the value through
 * the base class and substitutes the default when it is empty.
 */
package com.mitevik.lui.parser;

import com.mitevik.lib.parser.CalculateException;
import com.mitevik.lib.parser.FormulaCalculationInfo;
import com.mitevik.lib.parser.FormulaNodeBase;
import com.mitevik.lib.parser.FormulaTree;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.parser.ResultType;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.recipients.model.it019.Headers;

public class OptionalFieldNode extends FieldNodeBase
{
    private Object mDefaultValue;
    
    public OptionalFieldNode(FormulaTree aFormulaTree, String aFieldName, Object aDefaultValue, Headers aHeaders, FormulaNodeBase aParent,
        int aStartIndexOfToken, int aEndIndexOfToken) throws ParseException
    {
        super(aFormulaTree, aFieldName, aHeaders, aParent, aStartIndexOfToken, aEndIndexOfToken);
        // The Headers constructor stores the default without any type or input-type checks.
        mDefaultValue = aDefaultValue;
    }

    public OptionalFieldNode(FormulaTree aFormulaTree, String aFieldName, Object aDefaultValue, UserColumns aUserColumns, FormulaNodeBase aParent,
        int aStartIndexOfToken, int aEndIndexOfToken) throws ParseException
    {
        super(aFormulaTree, aFieldName, aUserColumns, aParent, aStartIndexOfToken, aEndIndexOfToken, false);
        UserColumnDataType type = mColDef.getmType();
        // Single-select and boolean columns are rejected with UNSUPPORTED_FIELD_TYPE before the
        // required-field check runs.
        if( (type == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) || type.isBoolean()  )
        {
            throw new ParseException( LUIParseErrorReason.UNSUPPORTED_FIELD_TYPE, aStartIndexOfToken, aEndIndexOfToken );
        }
        if( mColDef.getmInputType() == UserColumnInputType.REQUIRED )
        {
            throw new ParseException(LUIParseErrorReason.MANDATORY_FIELD_NOT_ALLOWED_IN_OPTIONAL_CONTEXT, aStartIndexOfToken,
                aEndIndexOfToken);
        }
        // Example: a LONG column with default "0" (a String) fails here, as does a STRING column
        // with default Boolean.TRUE; a STRING column accepts a Long default.
        if( ( type == UserColumnDataType.LONG
        && !( aDefaultValue instanceof Long ) )
        || (  type == UserColumnDataType.STRING
        && ( aDefaultValue instanceof Boolean ) )  )
        {
            throw new ParseException(LUIParseErrorReason.WRONG_DEFAULT_TYPE_IN_OPTIONAL_CONTEXT, aStartIndexOfToken, aEndIndexOfToken);
        }
        mDefaultValue = aDefaultValue;
    }
    
    @Override
    protected Object calculateResult(FormulaCalculationInfo aFormulaCalculationInfo) throws CalculateException
    {
        Object result = super.calculateResult(aFormulaCalculationInfo);
        // For RUNTIME_NUMBER_OR_STRING the base result is cast to String, so only an empty string
        // triggers the default in this branch.
        if (getResultType() == ResultType.RUNTIME_NUMBER_OR_STRING)
        {
            if( ((String)result).length() == 0 )
            {
                return mDefaultValue;
            }
        }
        else
        {
            // Other result types use the default for null or the empty string; any other value,
            // including 0, is returned as read.
            if( ( result == null )
            || ( ( result instanceof String )
            && ( (String)result ).length() == 0 ) )
            {
                return mDefaultValue;
            }
        }
        return result;
    }
}
