/*
 * Base class for formula operands that read one merge field: the field is resolved when parsed,
 * and its value is converted when calculated. The constructors fix the field index (a header
 * position or a single-value index) and, for user columns, the column definition; getResultType
 * maps that column type to a result type. calculateResultForType reads the value through
 * FieldCalculationInfo.getMergeValue, or through HostedCalculationDataSupplier for multi-select
 * sets, and converts it by that type. Header-based nodes have no column definition, so they always
 * yield RUNTIME_NUMBER_OR_STRING.
 */
package com.mitevik.lui.parser;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.parser.CalculateErrorReason;
import com.mitevik.lib.parser.CalculateException;
import com.mitevik.lib.parser.FormulaCalculationInfo;
import com.mitevik.lib.parser.FormulaNodeBase;
import com.mitevik.lib.parser.FormulaTree;
import com.mitevik.lib.parser.OperandNode;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.parser.ResultType;
import com.mitevik.lib.parser.StringSet;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it019.MultiValueSelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.recipients.model.it019.HeaderUsageType;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.ListHeaders;

import java.sql.SQLException;

public abstract class FieldNodeBase extends OperandNode
{
	/**
	 * -1 until resolved; it stays -1 for multi-select columns, which are read by column name
	 * instead.
	 */
	protected int mFieldIndex = -1;
	protected UserColumns mUserColumns;
	protected UserColumnDefinition mColDef;

	protected FieldNodeBase(FormulaTree inTree, String inFieldName, Headers inMailMergeHeaders, FormulaNodeBase inParent, int inStartIndexOfToken, int inEndIndexOfToken)
	throws ParseException
	{
		super(inTree, inParent, inStartIndexOfToken, inEndIndexOfToken);

		// Only mail-merge ListHeaders can resolve a name; any other headers leave -1 and fail
		// below with FORMULA_WITH_FIELDS_NOT_SUPPORTED_FOR_RECIPIENT_TYPE.
		if (inMailMergeHeaders instanceof ListHeaders && inMailMergeHeaders.getmHeaderUsageType() == HeaderUsageType.MAILMERGE)
		{
			mFieldIndex = inMailMergeHeaders.getHeaderFields().getIndexOfMergeFieldByName(inFieldName);
			if (mFieldIndex == -1)
				throw new ParseException(LUIParseErrorReason.FIELD_DOES_NOT_EXIST, inStartIndexOfToken, inEndIndexOfToken);
		}

		if (mFieldIndex == -1)
			throw new ParseException(LUIParseErrorReason.FORMULA_WITH_FIELDS_NOT_SUPPORTED_FOR_RECIPIENT_TYPE, inStartIndexOfToken, inEndIndexOfToken);
	}
	
	protected FieldNodeBase(FormulaTree inTree, String inFieldName, UserColumns inUserColumns, FormulaNodeBase inParent, int inStartIndexOfToken, int inEndIndexOfToken, boolean allowMultiSelectFields)
	throws ParseException
	{
		super(inTree, inParent, inStartIndexOfToken, inEndIndexOfToken);
		mUserColumns = inUserColumns;
		UserColumnDefinition colDef = inUserColumns.getByName(inFieldName);
		if (colDef == null)
			throw new ParseException(LUIParseErrorReason.FIELD_DOES_NOT_EXIST, inStartIndexOfToken, inEndIndexOfToken);
		UserColumnDataType type = colDef.getmType(); 
		// Accepted types are LONG, STRING, boolean, single select and tracking permission; multi
		// select is accepted only when allowMultiSelectFields is true.
		if (type != UserColumnDataType.LONG && type != UserColumnDataType.STRING && !type.isBoolean()
			&& type != UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST && type != UserColumnDataType.TRACKING_PERMISSION
			&& !(type == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST && allowMultiSelectFields))
			throw new ParseException(LUIParseErrorReason.UNSUPPORTED_FIELD_TYPE, inStartIndexOfToken, inEndIndexOfToken);	
		mColDef = colDef;
		// Multi-select columns get no single index.
		if (type != UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST)
			mFieldIndex = mUserColumns.indexOfSingle(colDef);
	}

	protected Object calculateResult(FormulaCalculationInfo inCalcInfo) throws CalculateException
	{
		return calculateResultForType(getResultType(), inCalcInfo);
	}
	
	protected Object calculateResultForType(Object resultType, FormulaCalculationInfo inCalcInfo) throws CalculateException
	{
		if (resultType == ResultType.RUNTIME_NUMBER_OR_STRING)
		{
			// The value is read as a String: "42" gives Long 42, while "4a" or null is returned as
			// it is.
			String strValue = (String) ((FieldCalculationInfo) inCalcInfo).getMergeValue(mFieldIndex);
			try
			{
				return Long.valueOf(strValue);
			} catch (NumberFormatException ex)
			{
				return strValue;
			}
		} else if (resultType == ResultType.SET_STRING)
		{
			if (inCalcInfo instanceof HostedCalculationDataSupplier)
			{
				MultiValueSelectionListSource.ZSelectedValuesInfo multiValues = getSelectedMultiValues((HostedCalculationDataSupplier) inCalcInfo);
				// A default selection yields an empty set rather than the selected display values.
				if (!multiValues.mDefaultSelected)
					return new StringSet(multiValues.mSelectedValues);
				else
					return new StringSet();
			} else
	            throw new CalculateException(CalculateErrorReason.SYSTEM_ERROR, getmStartIndexOfToken(), getmEndIndexOfToken());
		}
		// Only the exact string "T" counts as true; null or any other value gives false.
		if (resultType == ResultType.BOOLEAN)
		{
			return "T".equals(((FieldCalculationInfo) inCalcInfo).getMergeValue(mFieldIndex));
		}
		else
		{
			Object mergeValue = ((FieldCalculationInfo) inCalcInfo).getMergeValue(mFieldIndex);
			// Numbers pass through; an empty string gives null and "17" gives 17L, while a
			// non-numeric string makes Long.valueOf throw NumberFormatException.
			if (resultType == ResultType.NUMBER && mergeValue != null && !(mergeValue instanceof Number))
				return ((String) mergeValue).isEmpty() ? null : Long.valueOf((String) mergeValue);
			else
				return mergeValue;
		}
	}
	
	protected MultiValueSelectionListSource.ZSelectedValuesInfo getSelectedMultiValues(HostedCalculationDataSupplier calcInfo) throws CalculateException
	{
		try
		{
			// Passes no cache scope and the marker connection
			// DummyConnection.GET_INTERNAL_CONNECTION.
			return calcInfo.getSelectedMultiValues(mUserColumns, mColDef, null, DummyConnection.GET_INTERNAL_CONNECTION);
		} catch (SQLException ex)
		{
			// Each failure kind is logged with its stack trace and turned into a SYSTEM_ERROR
			// spanning this token.
			LUIMain.sLogger.logAndNotify("Error accessing database during formula calculation: " + Util.getStackTrace(ex));
			throw new CalculateException(CalculateErrorReason.SYSTEM_ERROR, getmStartIndexOfToken(), getmEndIndexOfToken());
		} catch (InternalServerException ex)
		{
			LUIMain.sLogger.logAndNotify("Error during formula calculation: " + Util.getStackTrace(ex));
			throw new CalculateException(CalculateErrorReason.SYSTEM_ERROR, getmStartIndexOfToken(), getmEndIndexOfToken());
		} catch (ZXObjectStoreException ex)
		{
			LUIMain.sLogger.logAndNotify("Error reading from store during formula calculation: " + Util.getStackTrace(ex));
			throw new CalculateException(CalculateErrorReason.SYSTEM_ERROR, getmStartIndexOfToken(), getmEndIndexOfToken());
		}
	}

	public Object getResultType()
	{
		// A null column definition means the node was built from headers.
		if (mColDef == null)
			return ResultType.RUNTIME_NUMBER_OR_STRING;
		if (mColDef.getmType() == UserColumnDataType.LONG)
			return ResultType.NUMBER;
		else if (mColDef.getmType().isBoolean())
			return ResultType.BOOLEAN;
		else if (mColDef.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST)
			return ResultType.SET_STRING;
		else
			return ResultType.STRING;
	}

	@Override
	public boolean isConstant()
	{
		// Field values vary by recipient, so the node is not treated as constant.
		return false;
	}
	
	public String getColumnName()
	{
		// Returns null for header-based nodes, which have no column definition.
		if (mColDef != null)
			return mColDef.getmName();
		else
			return null;
	}
	
	public UserColumnDefinition getmColDef()
	{
		return mColDef;
	}
}
