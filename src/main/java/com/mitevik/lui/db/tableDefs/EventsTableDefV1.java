/*
 * Deprecated definition of the events table LUI_EVENTS_1 with eight columns and two index
 * definitions, exposed as one INSTANCE that a static initializer builds. Every column uses
 * NullableType.AS_EMPTY_STRING, including the INT and LONG ones. EventsTableDefV2 reuses the same
 * table name but inserts a RANDOM_ID column, shifting later positions; since index arrays select
 * columns by position, each definition's indexes must be read against its own column order.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.EventsTable;

@Deprecated
public class EventsTableDefV1 extends ZTableWithIndexes {

    private EventsTableDefV1(
        final String tableName,
        final ZColumnDefinition columns[],
        final ZIndexDefinition indexes[],
        final String description) {
        // Reorders description ahead of indexes to match the base constructor's parameter order.
        super(tableName, columns, description, indexes);
    }

    /**
     * Kept private; EventsTableDefV2 declares the same string.
     */
    private static final String TABLE_NAME = "LUI_EVENTS_1";
    public static final EventsTableDefV1 INSTANCE;

    static {
        // Positions used by the index definitions: 0 JOB_REF, 1 URL_REF, 2 RECIPIENT_ID, 4
        // BODY_TYPE, 5 EVENT_TIME. CLIENT_ADDRESS and EVENT_TYPE are strings passing 15 and 10 as
        // their third argument.
        ZColumnDefinition[] columns = {
            new ZColumnDefinition(EventsTable.Col.JOB_REF,
                                    JDBCPluginDataType.INT,
                                    0,
                                    0,
                                    NullableType.AS_EMPTY_STRING,
                                    "Reference of the job that the event belongs to"),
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
        // Index names are the table suffix 1 followed by column positions: LUI_EVENTS_10_1_2
        // covers columns 0, 1, 2 (job, URL, recipient) and LUI_EVENTS_15_4 covers 5 then 4 (event
        // time, then body type). Each entry passes a single name and false.
        ZIndexDefinition[] indexes = {
            new ZIndexDefinition("LUI_EVENTS_10_1_2", new ZColumnDefinition[] { columns[0], columns[1], columns[2]}, false),
            new ZIndexDefinition("LUI_EVENTS_15_4", new ZColumnDefinition[] { columns[5], columns[4] }, false)
        };
        // Assigned after both arrays are complete because the index entries hold references to
        // elements of columns.
        INSTANCE = new EventsTableDefV1(TABLE_NAME, columns, indexes, "LUI events table");
    }
}
