/*
 * Binds string parameters through DBUtil.setStringCharsetSafe with a charset fixed at
 * construction, and binds SQL null directly for null input.
 */
package com.mitevik.lui.db;

import com.mitevik.lib.struts.InternalServerException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class StringInStatementSetterCharsetSafe extends StringInStatementSetter{

	private String mCharset;
	private boolean mConvertEmptyStringToNull;

	public StringInStatementSetterCharsetSafe(String charset, boolean convertEmptyStringToNull) {
		mCharset = charset;
		mConvertEmptyStringToNull = convertEmptyStringToNull;
	}

	@Override
	public void setStringInStatement(PreparedStatement pstmt, int stmtIndex, String string) throws SQLException, InternalServerException
	{
		// Null input never reaches the charset-safe setter. An empty string is bound as null only
		// when the flag is set; otherwise it goes through DBUtil like any other value.
		if(string == null || (string.length() == 0 && mConvertEmptyStringToNull))
		{
			pstmt.setString(stmtIndex, null);
		} else
		{
			DBUtil.setStringCharsetSafe(pstmt, stmtIndex, string, mCharset);
		}
	}
}
