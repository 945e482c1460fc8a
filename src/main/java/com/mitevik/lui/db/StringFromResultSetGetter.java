package com.mitevik.lui.db;

import com.mitevik.lib.struts.InternalServerException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Helper class to get a String value from a JDBC ResultSet.
 * 
 * This is virtual so that a subclass can get the value through {@link DBUtil#getStringCharsetSafe(ResultSet, int, String)} instead.
 */
public class StringFromResultSetGetter
{
	/**
	 * Get the given String value from the given ResultSet
	 * 
	 * @param rs
	 *            the ResultSet to use
	 * @param rsIndex
	 *            the 1-based index of the value to get from the ResultSet
	 * @return the given string value
	 * @throws SQLException
	 *             if a SQL error occurs
	 * @throws InternalServerException
	 *             if a server error occurs
	 */
	public String getStringFromResultSet(ResultSet rs, int rsIndex) throws SQLException, InternalServerException
	{
		// Plain JDBC read, so SQL NULL comes back as null. Subclasses override this to apply a
		// charset conversion.
		return rs.getString(rsIndex);
	}
}
