/*
 * Defines the two-column table LUI_EVENTS_ID_1, which records the file-ID and event-ID parts of
 * the maximum committed event, as a single INSTANCE built in a static initializer; no index
 * definitions are supplied.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.tables.EventsIDTable;

public class EventsIDTableDefV1 extends ZTableWithIndexes {

    private EventsIDTableDefV1(
        final String tableName,
        final ZColumnDefinition columns[],
        final String description) {
        // Passes null for indexes, so this table is defined by its two columns alone.
        super(tableName, columns, description, null);
    }

    private static final String TABLE_NAME = "LUI_EVENTS_ID_1";
    public static final EventsIDTableDefV1 INSTANCE;

    static {
        // Both columns are NullableType.NO; the file-ID part is a LONG and the event-ID part a
        // SHORT.
        ZColumnDefinition[] columns = {
            new ZColumnDefinition(EventsIDTable.Col.FILE_ID,
                                    JDBCPluginDataType.LONG,
                                    0,
                                    0,
                                    NullableType.NO,
                                    "Maximum committed event: file-ID part"),
            new ZColumnDefinition(EventsIDTable.Col.EVENT_ID,
                                    JDBCPluginDataType.SHORT,
                                    0,
                                    0,
                                    NullableType.NO,
                                    "Maximum committed event: event-ID part")
        };
        INSTANCE = new EventsIDTableDefV1(TABLE_NAME, columns, "LUI events ID table");
    }
}
