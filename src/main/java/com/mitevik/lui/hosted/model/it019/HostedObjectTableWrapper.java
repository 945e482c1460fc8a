package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.plugin.v01.HostedObjectSystemColumn;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Base class for all HostedObjectTableWrapper.
 * The system columns of a table are stored in the instance of this class.
 */
@Deprecated
public abstract class HostedObjectTableWrapper implements Serializable
{
	/**
	 * The persisted form depends on this value, so changing it makes stored subclasses unreadable.
	 */
	private static final long serialVersionUID = 2156085307064127551L;
    
    /** Table in the database */
    protected transient DatabaseTable mDatabaseTable;
    
    /** Array that contains all system columns */
    protected transient ZColumnDefinition[] mSystemColumns;
    
    /**
     * All three fields are transient. After deserialization they stay null until initWrapper sets
     * them, and the getters' asserts only fire with assertions enabled.
     */
    protected transient UserColumns mActualDatabaseUserColumns;

    
    /**
     * 
     * @param aTableName
     * @param aActualDatabaseUserColumns
     * @throws SQLException 
     * @throws ZXObjectStoreException 
     */
    public abstract void initWrapper(
    		String aTableName, 
    		UserColumns aActualDatabaseUserColumns) throws SQLException, ZXObjectStoreException; 
    
    /**
     * Defines system columns for particular type of wrapper.
     * 
     * @param aColumnNames
     * @return
     */
    public abstract ZColumnDefinition[] defineSystemColumns(String[] aColumnNames);
    
    /**
     * Returns the default names of the given system columns.
     * 
     * @return
     */
    public String[] getSystemColumnNames(HostedObjectSystemColumn[] aColumns)
    {
    	// The result has the same order and length as aColumns, and an empty input gives an empty
    	// array.
    	String[] columnNames = new String[aColumns.length];
    	for(int i=0 ; i<columnNames.length ; i++)
    	{
    		columnNames[i] = aColumns[i].mDefaultName;
    	}
        return columnNames;
    }
    
    public synchronized DatabaseTable getmDatabaseTable()
    {
        assert mDatabaseTable != null;
        return mDatabaseTable;
    }

    public synchronized ZColumnDefinition[] getmSystemColumns()
    {
        assert mSystemColumns != null;
        return mSystemColumns;
    }

	public synchronized UserColumns getmActualDatabaseUserColumns() 
	{
		assert mActualDatabaseUserColumns != null;
		return mActualDatabaseUserColumns;
	}

	/**
     * Checks whether the table exists in the database.
     * 
     * @throws SQLException 
     */
    public synchronized boolean checkIsTableCreated(Connection aDatabaseConnection) throws SQLException
    {
        // Uses the table name from the subclass, not mDatabaseTable, so it works before
        // initWrapper.
        return DBUtil.checkTableExists(getTableName(), aDatabaseConnection);
    }
    
    public abstract String getTableName();

}
