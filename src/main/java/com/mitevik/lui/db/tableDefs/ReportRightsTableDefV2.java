/*
 * Defines the report rights table's schema as a single shared instance. It has three non-nullable
 * integer columns holding a user reference, a report ID and a right value, plus one index over the
 * user and report columns. The static block builds the column array first, then the index that
 * points at those column objects, and only then the instance. With the constructor private,
 * INSTANCE is the only object of this class.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.ReportRightsTable;

public class ReportRightsTableDefV2 extends ZTableWithIndexes {

    private static final String TABLE_NAME
        = "LUI_REPRIGHTS_2";

    public static final ReportRightsTableDefV2 INSTANCE;

    static {
        ZColumnDefinition columns[] = {
            new ZColumnDefinition(ReportRightsTable.Col.USER_REF, JDBCPluginDataType.INT, 0, 0, NullableType.NO
                , "The reference number of the user that owns this right"),
            new ZColumnDefinition(ReportRightsTable.Col.REPORT_ID, JDBCPluginDataType.INT, 0, 0, NullableType.NO
                , "ID of the report the rights are owned for"),
            new ZColumnDefinition(ReportRightsTable.Col.REPORT_RIGHT, JDBCPluginDataType.INT, 0, 0, NullableType.NO
                , "The right that the user has for the report"),
        };
        // The index takes the column objects by array position, and the "_0_1" suffix mirrors
        // those positions (user reference, then report ID). Reordering the columns array therefore
        // means renaming and rewiring this index too. The trailing flag is true here.
        ZIndexDefinition indexes[] = {
            new ZIndexDefinition(
                TABLE_NAME + "_0_1",
                TABLE_NAME + "0_1",
                new ZColumnDefinition[] {columns[0], columns[1]},
                true
            )
        };
        INSTANCE
            = new ReportRightsTableDefV2(TABLE_NAME, columns, indexes, "LUI report rights table");
    }

    /**
     * Takes the description last but passes it to the superclass before the indexes, because the
     * superclass constructor expects that argument order.
     */
    private ReportRightsTableDefV2(String name, ZColumnDefinition[] columns, ZIndexDefinition[] indexes, String description) {
        super(name, columns, description, indexes);
    }
}
