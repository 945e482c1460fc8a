/*
 * Deprecated events-table definition that keeps the LUI_EVENTS_1 name of EventsTableDefV1 but has
 * nine columns, with RANDOM_ID inserted at position 1, and three index definitions. A static
 * initializer builds the arrays and the single public INSTANCE. All columns still use
 * NullableType.AS_EMPTY_STRING. Because indexes pick columns by array position, inserting
 * RANDOM_ID moved every later column up by one, which the index names below reflect.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.EventsTable;

@Deprecated
public class EventsTableDefV2 extends ZTableWithIndexes {

    /**
     * Private, so INSTANCE is the only object of this class.
     */
    private EventsTableDefV2(
        final String tableName,
        final ZColumnDefinition columns[],
        final ZIndexDefinition indexes[],
        final String description) {
        // Hands description before indexes, the order the base constructor takes.
        super(tableName, columns, description, indexes);
    }

    /**
     * Same string as in EventsTableDefV1, so both definitions name one physical table.
     */
    private static final String TABLE_NAME = "LUI_EVENTS_1";
    public static final EventsTableDefV2 INSTANCE;

    static {
        // Positions after the insertion: 0 JOB_REF, 1 RANDOM_ID, 2 URL_REF, 3 RECIPIENT_ID, 4
        // USER_AGENT_REF, 5 BODY_TYPE, 6 EVENT_TIME, 7 CLIENT_ADDRESS, 8 EVENT_TYPE.
        ZColumnDefinition[] columns = {
            new ZColumnDefinition(EventsTable.Col.JOB_REF,
                                    JDBCPluginDataType.INT,
                                    0,
                                    0,
                                    NullableType.AS_EMPTY_STRING,
                                    "Reference of the job that the event belongs to"),
            new ZColumnDefinition(EventsTable.Col.RANDOM_ID,
                                    JDBCPluginDataType.INT,
                                    0,
                                    0,
                                    NullableType.AS_EMPTY_STRING,
                                    "A random number used to sub-divide large delete batches"),
            new ZColumnDefinition(EventsTable.Col.URL_REF,
                                    JDBCPluginDataType.INT,
                                    0,
                                    0,
                                    NullableType.AS_EMPTY_STRING,
                                    "Reference of the URL that the event belongs to"),
            new ZColumnDefinition(EventsTable.Col.RECIPIENT_ID,
                                    JDBCPluginDataType.STRING,
                                    100,
                                    0,
                                    NullableType.AS_EMPTY_STRING,
                                    "ID of the recipient that triggered the event"),
            new ZColumnDefinition(EventsTable.Col.USER_AGENT_REF,
                                    JDBCPluginDataType.INT,
                                    0,
                                    0,
                                    NullableType.AS_EMPTY_STRING,
                                    "Reference of the user agent that the event belongs to"),
            new ZColumnDefinition(EventsTable.Col.BODY_TYPE,
                                    JDBCPluginDataType.POSITIVE_BYTE,
                                    0,
                                    0,
                                    NullableType.AS_EMPTY_STRING,
                                    "Body part that the clicked URL was in"),
            new ZColumnDefinition(EventsTable.Col.EVENT_TIME,
                                    JDBCPluginDataType.LONG,
                                    0,
                                    0,
                                    NullableType.AS_EMPTY_STRING,
                                    "Time when the click event was triggered"),
            new ZColumnDefinition(EventsTable.Col.CLIENT_ADDRESS,
                                    JDBCPluginDataType.STRING,
                                    15,
                                    0,
                                    NullableType.AS_EMPTY_STRING,
                                    "The IP-address of the client that triggered the event"),
            new ZColumnDefinition(EventsTable.Col.EVENT_TYPE,
                                    JDBCPluginDataType.STRING,
                                    10,
                                    0,
                                    NullableType.AS_EMPTY_STRING,
                                    "Event type: open-up or click")
        };
        // Names are the table suffix 1 plus positions. LUI_EVENTS_10_2_3 covers job, URL and
        // recipient, the same three columns as V1's LUI_EVENTS_10_1_2, now at positions 0, 2, 3.
        // LUI_EVENTS_10_1 pairs JOB_REF with RANDOM_ID. LUI_EVENTS_15_4 keeps V1's name and
        // positions, which in this column order are BODY_TYPE then USER_AGENT_REF.
        ZIndexDefinition[] indexes = {
            new ZIndexDefinition("LUI_EVENTS_10_2_3", new ZColumnDefinition[] { columns[0], columns[2], columns[3]}, false),
            new ZIndexDefinition("LUI_EVENTS_10_1", new ZColumnDefinition[] { columns[0], columns[1]}, false),
            new ZIndexDefinition("LUI_EVENTS_15_4", new ZColumnDefinition[] { columns[5], columns[4] }, false)
        };
        // Built last so that the index definitions can reference the finished column objects.
        INSTANCE = new EventsTableDefV2(TABLE_NAME, columns, indexes, "LUI events table");
    }
}
