/*
 * Deprecated events-table definition for LUI_EVENTS_3, the same table name EventsTableDefV10 uses,
 * built as one INSTANCE in a static initializer. Its nine columns match EventsTableDefV3 in order,
 * types and nullability; what changes is the table name and the third index, which now covers
 * EVENT_TIME then BODY_TYPE (positions 6 and 5) instead of positions 5 and 4. Index names carry
 * the table suffix 3.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.EventsTable;

@Deprecated
public class EventsTableDefV4 extends ZTableWithIndexes {

    /**
     * Private; only the static block below constructs this class.
     */
    private EventsTableDefV4(
        final String tableName,
        final ZColumnDefinition columns[],
        final ZIndexDefinition indexes[],
        final String description) {
        // Description goes ahead of indexes to fit the base constructor.
        super(tableName, columns, description, indexes);
    }

    /**
     * Same string as the public TABLE_NAME of EventsTableDefV10, which defines a different column
     * set for this name.
     */
    private static final String TABLE_NAME = "LUI_EVENTS_3";
    public static final EventsTableDefV4 INSTANCE;

    static {
        // Nullability: positions 2 (URL_REF) and 5 (BODY_TYPE) are AS_NULL, all others NO.
        // EventsTableDefV10 inserts CONTENT_VARIANT_REF at position 1 and has no USER_AGENT_REF,
        // so positions here do not carry over to it.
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
        // LUI_EVENTS_30_2_3 is job, URL, recipient (0, 2, 3); LUI_EVENTS_30_1 is job plus random
        // ID (0, 1); LUI_EVENTS_36_5 is EVENT_TIME then BODY_TYPE (6, 5), the same column pair
        // EventsTableDefV1 indexed as LUI_EVENTS_15_4.
        ZIndexDefinition[] indexes = {
            new ZIndexDefinition("LUI_EVENTS_30_2_3", new ZColumnDefinition[] { columns[0], columns[2], columns[3]}, false),
            new ZIndexDefinition("LUI_EVENTS_30_1", new ZColumnDefinition[] { columns[0], columns[1]}, false),
            new ZIndexDefinition("LUI_EVENTS_36_5", new ZColumnDefinition[] { columns[6], columns[5] }, false)
        };
        // Built last because the index entries reference the column objects by array element.
        INSTANCE = new EventsTableDefV4(TABLE_NAME, columns, indexes, "LUI events table");
    }
}
