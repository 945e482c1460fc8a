/*
 * Defines, once at class load, the schema for the table LUI_AUTORPT_1: four columns whose
 * nullability is NullableType.AS_EMPTY_STRING, and three indexes over combinations of them. The
 * static block builds the single INSTANCE. AutoRepeatInfoTableDefV2 describes a separately named
 * table with the same columns.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.AutoRepeatInfoTable;

@Deprecated
public class AutoRepeatInfoTableDefV1 extends ZTableWithIndexes
{
    private static final String TABLE_NAME = "LUI_AUTORPT_1";
    public static final AutoRepeatInfoTableDefV1 INSTANCE;

    static
    {
        // The index definitions below reference columns by their position in this array: 0 is
        // CHAIN_ID, 1 is JOB_ID, 2 is POS_IN_CHAIN and 3 is IS_ROOT.
        ZColumnDefinition[] columns = new ZColumnDefinition[] {
            new ZColumnDefinition(
                AutoRepeatInfoTable.Col.CHAIN_ID,
                JDBCPluginDataType.STRING,
                30,
                0,
                NullableType.AS_EMPTY_STRING,
                "ID of the auto-repeat chain the job belongs to"),
            new ZColumnDefinition(
                AutoRepeatInfoTable.Col.JOB_ID,
                JDBCPluginDataType.STRING,
                10,
                0,
                NullableType.AS_EMPTY_STRING,
                "ID of the job"),
            new ZColumnDefinition(
                AutoRepeatInfoTable.Col.POS_IN_CHAIN,
                JDBCPluginDataType.INT,
                0,
                0,
                NullableType.AS_EMPTY_STRING,
                "Position of the job in the auto-repeat chain"),
            new ZColumnDefinition(
                AutoRepeatInfoTable.Col.IS_ROOT,
                JDBCPluginDataType.BOOLEAN,
                0,
                0,
                NullableType.AS_EMPTY_STRING,
                "Flag if this job is currently the root of the auto-repeat chain")};

        // This version uses the ZIndexDefinition form without a second name. Each name is
        // TABLE_NAME followed directly by the positions of its columns, with no separator, so the
        // first index is LUI_AUTORPT_11 for columns[1] and the last is LUI_AUTORPT_10_1_2 for
        // columns 0, 1 and 2. IS_ROOT, at position 3, appears in no index, and all three indexes
        // pass true.
        ZIndexDefinition[] indexes = new ZIndexDefinition[] {
            new ZIndexDefinition(
                TABLE_NAME + "1",
                new ZColumnDefinition[] { columns[1] },
                true),
            new ZIndexDefinition(
                TABLE_NAME + "0_2",
                new ZColumnDefinition[] { columns[0], columns[2] },
                true),
            new ZIndexDefinition(
                TABLE_NAME + "0_1_2",
                new ZColumnDefinition[] { columns[0], columns[1], columns[2] },
                true)};

        INSTANCE = new AutoRepeatInfoTableDefV1(TABLE_NAME, columns, indexes, "LUI auto-repeat info table");
    }

    private AutoRepeatInfoTableDefV1(String aTableName,
                                     ZColumnDefinition[] aColumns,
                                     ZIndexDefinition[] aIndexes,
                                     String aTableDescription)
    {
        super(aTableName, aColumns, aTableDescription, aIndexes);
    }
}
