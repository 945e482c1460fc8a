/*
 * Binds a string parameter with plain PreparedStatement.setString, and subclasses override
 * setStringInStatement to change how values are bound.
 */
package com.mitevik.lui.db;

import com.mitevik.lib.struts.InternalServerException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class StringInStatementSetter
{
	public void setStringInStatement(PreparedStatement pstmt, int stmtIndex, String string) throws SQLException, InternalServerException
	{
		pstmt.setString(stmtIndex, string);
	}
}
