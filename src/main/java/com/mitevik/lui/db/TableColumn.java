/*
 * Describes a table column by its table ID and name. Default methods look up its full name, data
 * type, nullability and JDBC index through TableList, passing flags value 52 when the caller gives
 * none.
 */
package com.mitevik.lui.db;

import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.tableLists.TableList;

public interface TableColumn
{
	public TableID getTableID();

	public String name();

	public default String fullName()
	{
		return TableList.getTableName(getTableID(), 52) + "." + name();
	}

	public default JDBCPluginDataType getDataType()
	{
		return getDataType(52);
	}

	public default JDBCPluginDataType getDataType(int flags)
	{
		return TableList.getColumnDefinition(getTableID(), this, flags).mDatatype;
	}

	public default NullableType getNullable()
	{
		return getNullable(52);
	}

	public default NullableType getNullable(int flags)
	{
		return TableList.getColumnDefinition(getTableID(), this, flags).mNullableType;
	}

	public default int getJDBCIndex()
	{
		return getJDBCIndex(52);
	}

	public default int getJDBCIndex(int flags)
	{
		return TableList.getJDBCIndex(getTableID(), this, flags);
	}

	/**
	 * Joins the prefix and each column's toString, not name(), with commas and no spaces. For
	 * example, prefix "t." with columns A and B gives "t.A,t.B", and an empty array gives an empty
	 * string.
	 */
	public static String toSelectList(String tablePrefix, TableColumn[] tableColumns)
	{
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for(TableColumn tableColumn : tableColumns)
		{
			if(!first)
				sb.append(",");
			sb.append(tablePrefix).append(tableColumn);
			first = false;
		}
		return sb.toString();
	}
}
