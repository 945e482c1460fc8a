/*
 * Describes a two-column report summaries table as one shared instance: a non-nullable integer
 * report ID and a title using NullableType.AS_EMPTY_STRING. The only index covers the report ID
 * column. The static block must build the columns before the index, because the index holds a
 * reference to columns[0].
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.ReportSummariesTable;

public class ReportSummariesTableDefV3 extends ZTableWithIndexes {

    private static final String TABLE_NAME
        = "LUI_REPSUMS_3";

    public static final ReportSummariesTableDefV3 INSTANCE;

    static {
        ZColumnDefinition columns[] = {
            new ZColumnDefinition(ReportSummariesTable.Col.REPORT_ID, JDBCPluginDataType.INT, 0, 0, NullableType.NO
                , "ID of the report"),
            new ZColumnDefinition(ReportSummariesTable.Col.TITLE, JDBCPluginDataType.STRING, -1, 0, NullableType.AS_EMPTY_STRING
                , "The report title")
        };
        // Both index names end in 0, the array position of the report ID column, for example
        // "LUI_REPSUMS_3_0" and "LUI_REPSUMS_30". Its final flag is true.
        ZIndexDefinition indexes[] = {
            new ZIndexDefinition(
                TABLE_NAME + "_0",
                TABLE_NAME + "0",
                new ZColumnDefinition[]{columns[0]},
                true
            )
        };
        INSTANCE
            = new ReportSummariesTableDefV3(TABLE_NAME, columns, indexes, "LUI report summaries table");
    }

    /**
     * Swaps the last two arguments so the superclass receives the description before the indexes.
     */
    private ReportSummariesTableDefV3(String name, ZColumnDefinition[] columns, ZIndexDefinition[] indexes, String description) {
        super(name, columns, description, indexes);
    }
}
