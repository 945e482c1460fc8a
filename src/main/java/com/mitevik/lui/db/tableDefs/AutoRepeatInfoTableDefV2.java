/*
 * Defines, once at class load, the schema for the table LUI_AUTORPT_2. It has the same four
 * columns as AutoRepeatInfoTableDefV1, but every column is NullableType.NO, and it indexes the
 * same three column groupings. The static block builds the single INSTANCE through the private
 * constructor.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.AutoRepeatInfoTable;

@Deprecated
public class AutoRepeatInfoTableDefV2 extends ZTableWithIndexes
{
    private static final String TABLE_NAME = "LUI_AUTORPT_2";
    public static final AutoRepeatInfoTableDefV2 INSTANCE;

    static
    {
        // Only nullability differs from V1 here. The other arguments and the column order, which
        // the indexes depend on, match.
        ZColumnDefinition[] columns = new ZColumnDefinition[] {
            new ZColumnDefinition(
                AutoRepeatInfoTable.Col.CHAIN_ID,
                JDBCPluginDataType.STRING,
                30,
                0,
                NullableType.NO,
                "ID of the auto-repeat chain the job belongs to"),
            new ZColumnDefinition(
                AutoRepeatInfoTable.Col.JOB_ID,
                JDBCPluginDataType.STRING,
                10,
                0,
                NullableType.NO,
                "ID of the job"),
            new ZColumnDefinition(
                AutoRepeatInfoTable.Col.POS_IN_CHAIN,
                JDBCPluginDataType.INT,
                0,
                0,
                NullableType.NO,
                "Position of the job in the auto-repeat chain"),
            new ZColumnDefinition(
                AutoRepeatInfoTable.Col.IS_ROOT,
                JDBCPluginDataType.BOOLEAN,
                0,
                0,
                NullableType.NO,
                "Flag if this job is currently the root of the auto-repeat chain")};

        // The generated names now put an underscore between TABLE_NAME and the column positions,
        // as in LUI_AUTORPT_2_0_2, while the second name keeps the unseparated form
        // LUI_AUTORPT_20_2. The indexes cover JOB_ID alone, CHAIN_ID with POS_IN_CHAIN, and all of
        // the first three columns. Each passes true, and IS_ROOT again has no index.
        ZIndexDefinition[] indexes = new ZIndexDefinition[] {
            new ZIndexDefinition(
                TABLE_NAME + "_1",
                "LUI_AUTORPT_21",
                new ZColumnDefinition[] { columns[1] },
                true),
            new ZIndexDefinition(
                TABLE_NAME + "_0_2",
                "LUI_AUTORPT_20_2",
                new ZColumnDefinition[] { columns[0], columns[2] },
                true),
            new ZIndexDefinition(
                TABLE_NAME + "_0_1_2",
                "LUI_AUTORPT_20_1_2",
                new ZColumnDefinition[] { columns[0], columns[1], columns[2] },
                true)};

        INSTANCE = new AutoRepeatInfoTableDefV2(TABLE_NAME, columns, indexes, "LUI auto-repeat info table");
    }

    private AutoRepeatInfoTableDefV2(String aTableName,
                                     ZColumnDefinition[] aColumns,
                                     ZIndexDefinition[] aIndexes,
                                     String aTableDescription)
    {
        // The private constructor reorders its arguments for the superclass, putting the
        // description before the indexes.
        super(aTableName, aColumns, aTableDescription, aIndexes);
    }
}
