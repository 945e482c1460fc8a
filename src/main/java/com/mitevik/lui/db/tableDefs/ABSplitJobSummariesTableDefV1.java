/*
 * Defines, once at class load, the schema for the table LUI_ABJOBSUMS_1: five non-nullable string
 * columns keyed by ABSplitJobSummariesTable.Col names, with one index per column. The static block
 * fills INSTANCE, and the private constructor keeps it the only instance.
 * ABSplitJobSummariesTableDefV2 uses the same table name and differs only in the third argument of
 * the JOB_ID and VARIANT_JOB_ID columns, which is 10 here and 20 there.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.ABSplitJobSummariesTable;

/**
 * @deprecated Use ABSplitJobSummariesTableDefV2 instead of this class!
 */
@Deprecated
public class ABSplitJobSummariesTableDefV1 extends ZTableWithIndexes
{
    private static final String TABLE_NAME = "LUI_ABJOBSUMS_1";
    public static final ABSplitJobSummariesTableDefV1 INSTANCE;

    static
    {
        // Each column's position in this array matters, because the indexes below pick columns by
        // position. Reordering the entries changes which column each index covers.
        ZColumnDefinition[] columns = new ZColumnDefinition[] {
            new ZColumnDefinition(
                ABSplitJobSummariesTable.Col.JOB_ID,
                JDBCPluginDataType.STRING,
                10,
                0,
                NullableType.NO,
                "ID of the job"),
            new ZColumnDefinition(
                ABSplitJobSummariesTable.Col.FULL_JOB_ID,
                JDBCPluginDataType.STRING,
                100,
                0,
                NullableType.NO,
                "The full job ID including the user defined prefix (if any)"),
            new ZColumnDefinition(
                ABSplitJobSummariesTable.Col.TITLE,
                JDBCPluginDataType.STRING,
                -1,
                0,
                NullableType.NO,
                "The job title"),
            new ZColumnDefinition(
                ABSplitJobSummariesTable.Col.STATE,
                JDBCPluginDataType.STRING,
                20,
                0,
                NullableType.NO,
                "The state of the job"),
            new ZColumnDefinition(
                ABSplitJobSummariesTable.Col.VARIANT_JOB_ID,
                JDBCPluginDataType.STRING,
                10,
                0,
                NullableType.NO,
                "ID of first variant of the job")};

        // Each index covers the single column at the position given by its suffix. The generated
        // name is TABLE_NAME, an underscore and the position, so columns[0] gets
        // LUI_ABJOBSUMS_1_0, while the second name is the same text without the underscore,
        // LUI_ABJOBSUMS_10. The final flag is true only for the JOB_ID and FULL_JOB_ID indexes.
        ZIndexDefinition[] indexes = new ZIndexDefinition[] {
            new ZIndexDefinition(
                TABLE_NAME + "_0",
                "LUI_ABJOBSUMS_10",
                new ZColumnDefinition[] { columns[0] },
                true),
            new ZIndexDefinition(
                TABLE_NAME + "_1",
                "LUI_ABJOBSUMS_11",
                new ZColumnDefinition[] { columns[1] },
                true),
            new ZIndexDefinition(
                TABLE_NAME + "_2",
                "LUI_ABJOBSUMS_12",
                new ZColumnDefinition[] { columns[2] },
                false),
            new ZIndexDefinition(
                TABLE_NAME + "_3",
                "LUI_ABJOBSUMS_13",
                new ZColumnDefinition[] { columns[3] },
                false),
            new ZIndexDefinition(
                TABLE_NAME + "_4",
                "LUI_ABJOBSUMS_14",
                new ZColumnDefinition[] { columns[4] },
                false)};

        INSTANCE = new ABSplitJobSummariesTableDefV1(TABLE_NAME, columns, indexes, "LUI A/B split job summaries table");
    }

    private ABSplitJobSummariesTableDefV1(String aTableName,
                                          ZColumnDefinition[] aColumns,
                                          ZIndexDefinition[] aIndexes,
                                          String aTableDescription)
    {
        // The argument order differs from this constructor's: the superclass takes the description
        // before the indexes.
        super(aTableName, aColumns, aTableDescription, aIndexes);
    }
}
