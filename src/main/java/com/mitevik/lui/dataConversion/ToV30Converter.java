/*
 * Rebuilds the list guard table's indexes for v30 by dropping each index defined for the v29 table
 * and then creating each index defined for v30.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tableLists.TableList;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Converts the data from v29 to v30.
 */
public class ToV30Converter extends ConverterBase
{
    @Override
    public void performConversion() throws SQLException, IOException, InternalServerException
    {
        // The drop loop and the create loop both address the table by its v30 name.
        String lTable = TableList.getTableName(TableID.LIST_GUARD_TABLE, 30);
        SystemDatabasePlugin lPlugin = LUIMain.getMainDBPlugin();
        
        try (Connection lConn = LUIMain.getMainDBConnection())
        {
            // drop the old indexes.
            ZIndexDefinition[] lOldIndexes = TableList.getTable(TableID.LIST_GUARD_TABLE, 29).getIndexes();
            // Dropping runs before creating, so a v30 index that reuses an old index's name does
            // not collide with it.
            for (ZIndexDefinition lIndex : lOldIndexes)
            {
                lPlugin.dropIndex(lTable, lIndex, lConn, LUIMain.sLogger);
            }
            
            // add the new indexes.
            ZIndexDefinition[] lIndexes = TableList.getTable(TableID.LIST_GUARD_TABLE, 30).getIndexes();
            for (ZIndexDefinition lIndex : lIndexes)
            {
                lPlugin.createIndex(lTable, lIndex, lConn, LUIMain.sLogger);
            }
        }
    }

}
