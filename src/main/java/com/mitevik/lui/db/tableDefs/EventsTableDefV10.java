/*
 * Defines the events table LUI_EVENTS_3 with twelve columns and seven index definitions, built in
 * a static initializer that ends by creating the single INSTANCE; the class is not marked
 * @Deprecated and its TABLE_NAME is public. Compared with EventsTableDefV4, which names the same
 * table, it inserts CONTENT_VARIANT_REF at position 1, has no USER_AGENT_REF, changes EVENT_TYPE
 * from a string to POSITIVE_BYTE, widens CLIENT_ADDRESS and appends FORWARD_LEVEL, PROFILE_ID and
 * DEVICE_TYPE. Indexes select columns by position, so the column array order must stay in step
 * with them.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.EventsTable;

public class EventsTableDefV10 extends ZTableWithIndexes {

    /**
     * Private; INSTANCE is the one object, created in the static block.
     */
    private EventsTableDefV10(
        final String tableName,
        final ZColumnDefinition columns[],
        final ZIndexDefinition indexes[],
        final String description) {
        // Moves description ahead of indexes, the order the base constructor expects.
        super(tableName, columns, description, indexes);
    }

    /**
     * Public, so other code can use the table name without going through INSTANCE;
     * EventsTableDefV4 holds the same string privately.
     */
    public static final String TABLE_NAME = "LUI_EVENTS_3";
    public static final EventsTableDefV10 INSTANCE;

    static {
        ZColumnDefinition[] columns = {
            new ZColumnDefinition(EventsTable.Col.JOB_REF,
                                    JDBCPluginDataType.INT,
                                    0,
                                    0,
                                    NullableType.NO,
                                    "Reference of the job that the event belongs to"),
            new ZColumnDefinition(EventsTable.Col.CONTENT_VARIANT_REF,
                                    JDBCPluginDataType.INT,
                                    0,
                                    0,
                                    NullableType.NO,
                                    "Vector position of the content variant in MailJob.mContentVariants, -1 for upcoming"),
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
                                    39,
                                    0,
                                    NullableType.NO,
                                    "The IP-address of the client that triggered the event"),
            new ZColumnDefinition(EventsTable.Col.EVENT_TYPE,
                                    JDBCPluginDataType.POSITIVE_BYTE,
                                    0,
                                    0,
                                    NullableType.NO,
                                    "Event type: open-up (0), click (1) or action (2)"),
            new ZColumnDefinition(EventsTable.Col.FORWARD_LEVEL,
                                    JDBCPluginDataType.INT,
                                    0,
                                    0,
                                    NullableType.AS_NULL,
                                    "Forward-to-Friend level (null/0 = not forwarded)"),
            new ZColumnDefinition(EventsTable.Col.PROFILE_ID,
                                    JDBCPluginDataType.STRING,
                                    100,
                                    0,
                                    NullableType.NO,
                                    "ID of the profile that triggered the event"),
            new ZColumnDefinition(EventsTable.Col.DEVICE_TYPE,
                                    JDBCPluginDataType.POSITIVE_BYTE,
                                    0,
                                    0,
                                    NullableType.NO,
                                    "Device type: other (0), mobile (1)")
        };
        // Index names use the table suffix 3 and the positions covered, e.g. LUI_EVENTS_3_0_3_4 is
        // columns 0, 3, 4 (job, URL, recipient) and LUI_EVENTS_3_8_0_9_6_11 is event type, job,
        // forward level, event time, device type. The first two entries also pass a second name in
        // the LUI_EVENTS_30_ form used by EventsTableDefV4; the rest pass one name. Every entry
        // passes false last.
        ZIndexDefinition[] indexes = {
            new ZIndexDefinition("LUI_EVENTS_3_0_3_4",
                    "LUI_EVENTS_30_3_4",
                    new ZColumnDefinition[] { columns[0], columns[3], columns[4]}, false),
            new ZIndexDefinition("LUI_EVENTS_3_0_2",
                    "LUI_EVENTS_30_2",
                    new ZColumnDefinition[] { columns[0], columns[2]}, false),
            new ZIndexDefinition("LUI_EVENTS_3_6_5",
                    new ZColumnDefinition[] { columns[6], columns[5]}, false),
            new ZIndexDefinition("LUI_EVENTS_3_0",
                    new ZColumnDefinition[] { columns[0] }, false),
            new ZIndexDefinition("LUI_EVENTS_3_8_0_9_6_11",
                    new ZColumnDefinition[] { columns[8], columns[0], columns[9], columns[6], columns[11]}, false),
            new ZIndexDefinition("LUI_EVENTS_3_0_8_4",
                    new ZColumnDefinition[] { columns[0], columns[8], columns[4]}, false),
            new ZIndexDefinition("LUI_EVENTS_3_10_0_3_8_9_6",
                    new ZColumnDefinition[] { columns[10],columns[0],columns[3],columns[8],columns[9],columns[6]}, false)
        };
        // Assigned only after both arrays are filled, because the index entries hold references to
        // elements of columns.
        INSTANCE = new EventsTableDefV10(TABLE_NAME, columns, indexes, "LUI events table");
    }
}
