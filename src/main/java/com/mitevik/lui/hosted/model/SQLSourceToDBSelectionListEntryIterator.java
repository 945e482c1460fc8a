package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.recipients.model.SQLSourceIteratorBase;

import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Maps rows to selection list entries. Column 0 is the e-mail address, columns 1 and 2 are
 * numbers, and additional columns follow the default ones in mColumnDefinition order.
 */
public class SQLSourceToDBSelectionListEntryIterator 
	extends HostedObjectSourceIterator<DBSelectionList.DBSelectionListEntry> 
	implements SQLSourceIteratorBase.ValueForVectorProducer<Object>
	{
	/**
	 * Contains all column definitions of the external selection list. 
	 */
	private ZColumnDefinition []mColumnDefinition;
	
	
	/**
	 * In der Methode <CODE>getNext()</CODE> wird jede Zeile des Resultsets in Objekt des
	 * Typs <CODE>DBSelectionListEntry</CODE> umgewandelt.
	 * 
	 * @param _resultSet
	 * @param _charsetOfHostedList
	 * @param _dataTypesOfHostedList
	 * @param _columnsOfHostedList
	 * @throws java.sql.SQLException
	 */
	public SQLSourceToDBSelectionListEntryIterator(
		ResultSet _resultSet, String _charsetOfHostedList, 
		JDBCPluginDataType[] _dataTypesOfHostedList,
		ZColumnDefinition []_columnsOfHostedList)
		throws SQLException
		{
		super(_resultSet, null, _charsetOfHostedList, _dataTypesOfHostedList);
		
		mColumnDefinition = _columnsOfHostedList;
		}
	
	//=Überschriebene Methoden ==================================================================

	/**
	 * Wandelt die nächste Zeile des Resultsets in ein Objekt des Typs
	 * <CODE>DBSelectionListEntry</CODE> um.
	 *
	 * @return DBSelectionListEntry oder <CODE>null</CODE>, wenn keine Zeile mehr vorhanden ist
	 */
	protected synchronized DBSelectionList.DBSelectionListEntry getNext() throws ExceptionAwareIterator.IteratorException
		{
		Vector<Object> row = getRowAsVector(this, this);

		if (row != null)
			{
			String originalEMailAddress = 
				(row.elementAt(0) != null) ? 
						row.elementAt(0).toString() : null;
			
			// Elements 1 and 2 must be non-null Numbers, or the cast throws.
			DBSelectionList.DBSelectionListEntry dbSelectionListEntry = new DBSelectionList.DBSelectionListEntry(
				originalEMailAddress, 
				null,
				((Number) row.elementAt(1)).longValue(),
				((Number) row.elementAt(2)).longValue());
			
			// additional columns follow the default columns
			for (int i = DBSelectionList.DefaultColumn.values().length; i < mColumnDefinition.length; i++)
				{
				dbSelectionListEntry.setmAdditionalColumnValue(
					mColumnDefinition[i].mName, (String) row.elementAt(i));
				}
				
			return dbSelectionListEntry;
			} 
		else
			{
			return null;
			} 
		} 

	
	
	/**
	 * Liefert den Wert der angegebenen Spalte im Zeichensatz der Liste;
	 * <CODE>null</CODE> wird als Leerstring geliefert.
	 *
	 * @param _index
	 * @return Object
	 */
	public synchronized Object getValueFromResultSet(int _index)
		throws SQLException, InternalServerException
		{
		// Result set indices are 1-based, but the column array is 0-based.
		Object result = getValueFromResultSet(this, _index, mColumnsOfHostedObject[_index - 1]);

		if (result instanceof String)
			{
			try
				{
				// Strings arrive decoded as ISO-8859-1. Re-encoding them to the raw bytes and
				// decoding with the list's charset restores the stored text.
				result = new String(((String) result).getBytes("ISO8859_1"), mCharset);
				}
			catch (UnsupportedEncodingException e)
				{
				// kann nicht vorkommen; "ISO8859_1" ist immer vorhanden
				throw new Error();
				}
			}

		if (result == null)
			{
			// Null becomes an empty string, so callers never receive null.
			result = "";
			}

		return result;
		} //getValueFromResultSet()
	}
