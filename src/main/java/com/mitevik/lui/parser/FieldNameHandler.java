/*
 * Parses field references written as an ampersand, a name and a semicolon, and adds a field-name
 * node spanning the whole reference. A handler built with Headers resolves names against
 * mail-merge headers; one built with UserColumns resolves them against user columns and passes on
 * whether multi-select fields are allowed.
 */
package com.mitevik.lui.parser;

import com.mitevik.lib.parser.FormulaTree;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.parser.SequenceHandler;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.recipients.model.it019.Headers;

public class FieldNameHandler implements SequenceHandler
{
	private boolean mAllowMultiSelectFields;
	private UserColumns mUserColumns;
	private Headers mHeaders;
	
	public FieldNameHandler(Headers inMailmergeHeaders)
	{
		mHeaders = inMailmergeHeaders;
		mAllowMultiSelectFields = false;
	}

	public FieldNameHandler(UserColumns inUserColumns, boolean inAllowMultiSelectFields)
	{
		mUserColumns = inUserColumns;
		mAllowMultiSelectFields = inAllowMultiSelectFields;
	}

	@Override
	public int handle(CharSequence inSequence, int inRunningIndex, FormulaTree inTree)
	throws ParseException
	{
		// Any other character leaves the index unchanged, so nothing is consumed.
		if (inSequence.charAt(inRunningIndex) == '&')
		{
			final int rememberStartIndex = inRunningIndex;
			inRunningIndex++;
			while (inRunningIndex < inSequence.length() && inSequence.charAt(inRunningIndex) != ';')
				inRunningIndex++;
			if (inRunningIndex >= inSequence.length())
				throw new ParseException(LUIParseErrorReason.FIELD_NAME_NOT_PROPERLY_CLOSED, rememberStartIndex, -1);
			// Text between '&' and ';' is upper-cased, so "&email;" gives EMAIL; the index then
			// moves past ';' so that the node spans the full reference.
			String fieldName = inSequence.subSequence(rememberStartIndex+1, inRunningIndex).toString().toUpperCase();
			inRunningIndex++;
			// Headers take precedence whenever they were supplied.
			if (mHeaders != null)
				((LUIFormulaTree) inTree).addFieldNameNode(fieldName, mHeaders, rememberStartIndex, inRunningIndex);
			else
				((LUIFormulaTree) inTree).addFieldNameNode(fieldName, mUserColumns, rememberStartIndex, inRunningIndex, mAllowMultiSelectFields);
		}
		return inRunningIndex;
	}
}
