/*
 * Upgrades to version 45 by dropping the MAX_PR_ID column from the tables catalog table, with the
 * table and column names both taken from the version-44 definitions. It runs directly rather than
 * as a conversion step, so an SQLException propagates straight out of performConversion.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.db.tables.TablesCatalogTable;

import java.sql.Connection;
import java.sql.SQLException;

public class ToV45Converter
    extends ConverterBase
{
    @Override
    protected void performConversion()
        throws SQLException
    {
        LUIMain.sLogger.log("Removing MAX_PR_ID column from tables catalog table");
        try (Connection conn = LUIMain.getMainDBConnection()) {
            String tabMaxPrIDName = TableList.getColumnDefinition(TableID.TABLES_CATALOG_TABLE, TablesCatalogTable.Col.MAX_PR_ID, 44).mName;
            LUIMain.getMainDBPlugin().dropColumn(TableList.getTableName(TableID.TABLES_CATALOG_TABLE, 44), tabMaxPrIDName, conn, LUIMain.sLogger);
        }
    }
}
