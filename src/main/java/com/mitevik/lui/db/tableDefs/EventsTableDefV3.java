/*
 * Deprecated events-table definition for LUI_EVENTS_2 with the same nine columns and column order
 * as EventsTableDefV2, exposed as a single INSTANCE built in a static initializer. It replaces
 * AS_EMPTY_STRING with NullableType.NO on seven columns and NullableType.AS_NULL on URL_REF and
 * BODY_TYPE. Its three index definitions cover the same positions as V2's, renamed with the table
 * suffix 2.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.EventsTable;

@Deprecated
public class EventsTableDefV3 extends ZTableWithIndexes {

    /**
     * Private; the static block is the only place an instance is created.
     */
    private EventsTableDefV3(
        final String tableName,
        final ZColumnDefinition columns[],
        final ZIndexDefinition indexes[],
        final String description) {
        // Puts description ahead of indexes to fit the base constructor.
        super(tableName, columns, description, indexes);
    }

    /**
     * Differs from the LUI_EVENTS_1 used by EventsTableDefV1 and EventsTableDefV2.
     */
    private static final String TABLE_NAME = "LUI_EVENTS_2";
    public static final EventsTableDefV3 INSTANCE;

    static {
        // Order is 0 JOB_REF, 1 RANDOM_ID, 2 URL_REF, 3 RECIPIENT_ID, 4 USER_AGENT_REF, 5
        // BODY_TYPE, 6 EVENT_TIME, 7 CLIENT_ADDRESS, 8 EVENT_TYPE; only positions 2 and 5 allow
        // null. CLIENT_ADDRESS and EVENT_TYPE remain strings with third arguments 15 and 10.
        ZColumnDefinition[] columns = {
            new ZColumnDefinition(EventsTable.Col.JOB_REF,
                                    JDBCPluginDataType.INT,
                                    0,
                                    0,
                                    NullableType.NO,
                                    "Reference of the job that the event belongs to"),
            new ZColumnDefinition(EventsTable.Col.RANDOM_ID,
                                    JDBCPluginDataType.INT,
                                    0,
                                    0,
                                    NullableType.NO,
                                    "A random number used to sub-divide large delete batches"),
            new ZColumnDefinition(EventsTable.Col.URL_REF,
                                    JDBCPluginDataType.INT,
                                    0,
                                    0,
                                    NullableType.AS_NULL,
                                    "Reference of the URL that the event belongs to"),
            new ZColumnDefinition(EventsTable.Col.RECIPIENT_ID,
                                    JDBCPluginDataType.STRING,
                                    100,
                                    0,
                                    NullableType.NO,
                                    "ID of the recipient that triggered the event"),
            new ZColumnDefinition(EventsTable.Col.USER_AGENT_REF,
                                    JDBCPluginDataType.INT,
                                    0,
                                    0,
                                    NullableType.NO,
                                    "Reference of the user agent that the event belongs to"),
            new ZColumnDefinition(EventsTable.Col.BODY_TYPE,
                                    JDBCPluginDataType.POSITIVE_BYTE,
                                    0,
                                    0,
                                    NullableType.AS_NULL,
                                    "Body part that the clicked URL was in"),
            new ZColumnDefinition(EventsTable.Col.EVENT_TIME,
                                    JDBCPluginDataType.LONG,
                                    0,
                                    0,
                                    NullableType.NO,
                                    "Time when the click event was triggered"),
            new ZColumnDefinition(EventsTable.Col.CLIENT_ADDRESS,
                                    JDBCPluginDataType.STRING,
                                    15,
                                    0,
                                    NullableType.NO,
                                    "The IP-address of the client that triggered the event"),
            new ZColumnDefinition(EventsTable.Col.EVENT_TYPE,
                                    JDBCPluginDataType.STRING,
                                    10,
                                    0,
                                    NullableType.NO,
                                    "Event type: open-up or click")
        };
        // Names are the table suffix 2 followed by positions: LUI_EVENTS_20_2_3 is job, URL,
        // recipient; LUI_EVENTS_20_1 is job plus random ID; LUI_EVENTS_25_4 is BODY_TYPE then
        // USER_AGENT_REF. The suffix keeps these names distinct from V2's LUI_EVENTS_10_2_3,
        // LUI_EVENTS_10_1 and LUI_EVENTS_15_4.
        ZIndexDefinition[] indexes = {
            new ZIndexDefinition("LUI_EVENTS_20_2_3", new ZColumnDefinition[] { columns[0], columns[2], columns[3]}, false),
            new ZIndexDefinition("LUI_EVENTS_20_1", new ZColumnDefinition[] { columns[0], columns[1]}, false),
            new ZIndexDefinition("LUI_EVENTS_25_4", new ZColumnDefinition[] { columns[5], columns[4] }, false)
        };
        // Assigned after both arrays exist, since the index entries point at elements of columns.
        INSTANCE = new EventsTableDefV3(TABLE_NAME, columns, indexes, "LUI events table");
    }
}
