/*
 * Describes the report summaries table as one shared instance, with a report ID, a title string
 * and a save time stored as a long. Every column here uses NullableType.AS_EMPTY_STRING, and each
 * of the three gets its own single-column index. The class is marked deprecated, so any code that
 * references INSTANCE gets a compiler warning. The static block builds the columns, then the
 * indexes over them, then the instance.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.ReportSummariesTable;

@Deprecated
public class ReportSummariesTableDefV1 extends ZTableWithIndexes {

    private static final String TABLE_NAME
        = "LUI_REPSUMS_1";

    public static final ReportSummariesTableDefV1 INSTANCE;

    static {
        ZColumnDefinition columns[] = {
            new ZColumnDefinition(ReportSummariesTable.Col.REPORT_ID, JDBCPluginDataType.INT, 0, 0, NullableType.AS_EMPTY_STRING
                , "ID of the report"),
            new ZColumnDefinition(ReportSummariesTable.Col.TITLE, JDBCPluginDataType.STRING, -1, 0, NullableType.AS_EMPTY_STRING
                , "The report title"),
            new ZColumnDefinition(ReportSummariesTable.Col.SAVE_DATE, JDBCPluginDataType.LONG, 0, 0, NullableType.AS_EMPTY_STRING
                , "The time when the report was last saved")
        };
        // These indexes use the constructor form that takes a single name. Each name is TABLE_NAME
        // plus the position of the one column it covers, so columns[0] gives "LUI_REPSUMS_10".
        // Only the report ID index passes true as its final flag.
        ZIndexDefinition indexes[] = {
            new ZIndexDefinition(
                TABLE_NAME + "0",
                new ZColumnDefinition[] {columns[0]},
                true
            ),
            new ZIndexDefinition(
                TABLE_NAME + "1",
                new ZColumnDefinition[] {columns[1]},
                false
            ),
            new ZIndexDefinition(
                TABLE_NAME + "2",
                new ZColumnDefinition[] {columns[2]},
                false
            )
        };
        INSTANCE
            = new ReportSummariesTableDefV1(TABLE_NAME, columns, indexes, "LUI report summaries table");
    }

    /**
     * Reorders its arguments so that the description goes to the superclass before the indexes.
     */
    private ReportSummariesTableDefV1(String name, ZColumnDefinition[] columns, ZIndexDefinition[] indexes, String description) {
        super(name, columns, description, indexes);
    }
}
