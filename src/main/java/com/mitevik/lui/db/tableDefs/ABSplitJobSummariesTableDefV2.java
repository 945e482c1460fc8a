/*
 * Defines, once at class load, the schema for the table LUI_ABJOBSUMS_1, the same name that the
 * deprecated ABSplitJobSummariesTableDefV1 uses: five non-nullable string columns with one index
 * per column. Compared with V1, the third argument of JOB_ID and VARIANT_JOB_ID is 20 instead of
 * 10, and everything else, including index names and flags, is identical. The static block builds
 * the single INSTANCE, and the private constructor prevents any other.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.ABSplitJobSummariesTable;

public class ABSplitJobSummariesTableDefV2 extends ZTableWithIndexes
{
    private static final String TABLE_NAME = "LUI_ABJOBSUMS_1";
    public static final ABSplitJobSummariesTableDefV2 INSTANCE;

    static
    {
        // The columns at positions 0 and 4 are the ones that differ from V1. Keep the positions
        // stable, since the indexes refer to columns by their index in this array.
        ZColumnDefinition[] columns = new ZColumnDefinition[] {
            new ZColumnDefinition(
                ABSplitJobSummariesTable.Col.JOB_ID,
                JDBCPluginDataType.STRING,
                20,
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
                20,
                0,
                NullableType.NO,
                "ID of first variant of the job")};

        // The suffix _n on each generated name is the position of the one column indexed, and the
        // second name drops the underscore, so columns[4] gets LUI_ABJOBSUMS_1_4 and
        // LUI_ABJOBSUMS_14. Only the first two indexes, on JOB_ID and FULL_JOB_ID, pass true.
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

        INSTANCE = new ABSplitJobSummariesTableDefV2(TABLE_NAME, columns, indexes, "LUI A/B split job summaries table");
    }

    private ABSplitJobSummariesTableDefV2(String aTableName,
                                          ZColumnDefinition[] aColumns,
                                          ZIndexDefinition[] aIndexes,
                                          String aTableDescription)
    {
        // Parameters arrive as name, columns, indexes, description and are handed to the
        // superclass as name, columns, description, indexes.
        super(aTableName, aColumns, aTableDescription, aIndexes);
    }
}
