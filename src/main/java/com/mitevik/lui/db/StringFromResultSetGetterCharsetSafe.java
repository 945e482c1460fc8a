/*
 * Reads string columns through DBUtil.getStringCharsetSafe with a charset fixed at construction,
 * instead of the plain ResultSet.getString the base getter uses.
 */
package com.mitevik.lui.db;

import com.mitevik.lib.struts.InternalServerException;

import java.sql.ResultSet;
import java.sql.SQLException;

public class StringFromResultSetGetterCharsetSafe extends StringFromResultSetGetter
{
	private String mCharset;

	public StringFromResultSetGetterCharsetSafe(String charset) {
		mCharset = charset;
	}

	@Override
	public String getStringFromResultSet(ResultSet rs, int rsIndex) throws SQLException, InternalServerException
	{
		return DBUtil.getStringCharsetSafe(rs, rsIndex, mCharset);
	}
}
