/*
 * Describes the report summaries table as a single shared, deprecated instance with a report ID, a
 * title and a save time held as a long. There is one index per column. The static block creates
 * the columns, then the indexes that refer to them by array position, then INSTANCE through the
 * private constructor.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.ReportSummariesTable;

@Deprecated
public class ReportSummariesTableDefV2 extends ZTableWithIndexes {

    private static final String TABLE_NAME
        = "LUI_REPSUMS_2";

    public static final ReportSummariesTableDefV2 INSTANCE;

    static {
        // TITLE is the only column here not marked NullableType.NO. Its third argument, -1,
        // differs from the 0 used by the numeric columns.
        ZColumnDefinition[] columns = {
            new ZColumnDefinition(ReportSummariesTable.Col.REPORT_ID, JDBCPluginDataType.INT, 0, 0, NullableType.NO
                , "ID of the report"),
            new ZColumnDefinition(ReportSummariesTable.Col.TITLE, JDBCPluginDataType.STRING, -1, 0, NullableType.AS_EMPTY_STRING
                , "The report title"),
            new ZColumnDefinition(ReportSummariesTable.Col.SAVE_DATE, JDBCPluginDataType.LONG, 0, 0, NullableType.NO
                , "The time when the report was last saved")
        };
        // Each index receives two names built from the column's array position n: TABLE_NAME plus
        // "_n" and TABLE_NAME plus "n". For columns[0] that gives "LUI_REPSUMS_2_0" and
        // "LUI_REPSUMS_20". Only the report ID index has its final flag set to true.
        ZIndexDefinition indexes[] = {
            new ZIndexDefinition(
                TABLE_NAME + "_0",
                TABLE_NAME + "0",
                new ZColumnDefinition[]{columns[0]},
                true
            ),
            new ZIndexDefinition(
                TABLE_NAME + "_1",
                TABLE_NAME + "1",
                new ZColumnDefinition[]{columns[1]},
                false
            ),
            new ZIndexDefinition(
                TABLE_NAME + "_2",
                TABLE_NAME + "2",
                new ZColumnDefinition[]{columns[2]},
                false
            )
        };
        INSTANCE
            = new ReportSummariesTableDefV2(TABLE_NAME, columns, indexes, "LUI report summaries table");
    }

    /**
     * Passes the description ahead of the indexes to match the superclass constructor's argument
     * order.
     */
    private ReportSummariesTableDefV2(String name, ZColumnDefinition[] columns, ZIndexDefinition[] indexes, String description) {
        super(name, columns, description, indexes);
    }
}
