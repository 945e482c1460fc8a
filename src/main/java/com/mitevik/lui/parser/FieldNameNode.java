/*
 * Formula operand for a single field reference; the header variant only defers to the base class,
 * while the user-column variant also rejects plain text and number columns that are not required.
 * A column with a derivation rule skips this check, so an optional derived text column is still
 * accepted. The thrown ParseException covers the token's start and end indexes.
 */
package com.mitevik.lui.parser;

import com.mitevik.lib.parser.FormulaNodeBase;
import com.mitevik.lib.parser.FormulaTree;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.recipients.model.it019.Headers;

public class FieldNameNode extends FieldNodeBase {

	public FieldNameNode(FormulaTree inTree, String inFieldName, Headers inMailMergeHeaders, FormulaNodeBase inParent, int inStartIndexOfToken, int inEndIndexOfToken)
	throws ParseException
	{
		super(inTree, inFieldName, inMailMergeHeaders, inParent, inStartIndexOfToken, inEndIndexOfToken);
	}
	
	public FieldNameNode(FormulaTree inTree, String inFieldName, UserColumns inUserColumns, FormulaNodeBase inParent, int inStartIndexOfToken, int inEndIndexOfToken, boolean allowMultiSelectFields)
	throws ParseException
	{
		super(inTree, inFieldName, inUserColumns, inParent, inStartIndexOfToken, inEndIndexOfToken, allowMultiSelectFields);

		// Check if the column type is not optional for string & number fields (derived fields are exception for this check)
		if (mColDef.getmDerivationRule() == null)
		{
			// For example, a non-derived STRING column whose input type is optional fails with
			// OPTIONAL_TEXT_FIELD_NOT_ALLOWED.
			if (mColDef.getmType()==UserColumnDataType.STRING)
			{
				if (mColDef.getmInputType() != UserColumnInputType.REQUIRED)
				{
					throw new ParseException(LUIParseErrorReason.OPTIONAL_TEXT_FIELD_NOT_ALLOWED, inStartIndexOfToken, inEndIndexOfToken);
				}
			}
			if (mColDef.getmType()==UserColumnDataType.LONG)
			{
				if (mColDef.getmInputType() != UserColumnInputType.REQUIRED)
				{
					throw new ParseException(LUIParseErrorReason.OPTIONAL_NUMBER_FIELD_NOT_ALLOWED, inStartIndexOfToken, inEndIndexOfToken);
				}
			}
		}
	}
}
