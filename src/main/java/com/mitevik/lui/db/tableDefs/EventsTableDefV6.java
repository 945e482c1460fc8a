/*
 * Describes the LUI_EVENTS_3 table as nine columns and six non-unique indexes, built once in the
 * static initializer and shared through INSTANCE. Columns are created first, and the indexes
 * select them by array position, which their names encode. Only then is the private constructor
 * called, which forwards to ZTableWithIndexes. EVENT_TYPE is a POSITIVE_BYTE holding the numeric
 * codes named in its description.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.EventsTable;

@Deprecated
public class EventsTableDefV6 extends ZTableWithIndexes {

	/**
	 * Public, so other code can refer to the table name without going through INSTANCE.
	 */
	public static final String TABLE_NAME = "LUI_EVENTS_3";

	/**
	 * Set once at the end of the static block, and the private constructor prevents further
	 * instances.
	 */
	public static final EventsTableDefV6 INSTANCE;

	static {
		// Index definitions below address these entries by position. Index 3_5_4 pairs EVENT_TIME
		// (5) with BODY_TYPE (4), and 3_7_0_8_5 runs EVENT_TYPE, JOB_REF, FORWARD_LEVEL,
		// EVENT_TIME. Reordering this array would break that match between index names and
		// contents.
		ZColumnDefinition[] columns = {
				new ZColumnDefinition(EventsTable.Col.JOB_REF, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "Reference of the job that the event belongs to"), // 0
				new ZColumnDefinition(EventsTable.Col.RANDOM_ID, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "A random number used to sub-divide large delete batches"), // 1
				new ZColumnDefinition(EventsTable.Col.URL_REF, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "Reference of the URL that the event belongs to"), // 2
				new ZColumnDefinition(EventsTable.Col.RECIPIENT_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO, "ID of the recipient that triggered the event"), // 3
				new ZColumnDefinition(EventsTable.Col.BODY_TYPE, JDBCPluginDataType.POSITIVE_BYTE, 0, 0, NullableType.AS_NULL, "Body part that the clicked URL was in"), // 4
				new ZColumnDefinition(EventsTable.Col.EVENT_TIME, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "Time when the click event was triggered"), // 5
				new ZColumnDefinition(EventsTable.Col.CLIENT_ADDRESS, JDBCPluginDataType.STRING, 39, 0, NullableType.NO, "The IP-address of the client that triggered the event"), // 6
				new ZColumnDefinition(EventsTable.Col.EVENT_TYPE, JDBCPluginDataType.POSITIVE_BYTE, 0, 0, NullableType.NO, "Event type: open-up (0), click (1) or action (2)"), // 7
				new ZColumnDefinition(EventsTable.Col.FORWARD_LEVEL, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "Forward-to-Friend level (null/0 = not forwarded)") // 8

		};

		// Index names encode the positions of their columns in the array above
		ZIndexDefinition[] indexes = {
				new ZIndexDefinition("LUI_EVENTS_3_0_2_3", "LUI_EVENTS_30_2_3", new ZColumnDefinition[] {
						columns[0],
						columns[2],
						columns[3]
				}, false),
				new ZIndexDefinition("LUI_EVENTS_3_0_1", "LUI_EVENTS_30_1", new ZColumnDefinition[] {
						columns[0],
						columns[1]
				}, false),
				new ZIndexDefinition("LUI_EVENTS_3_5_4", new ZColumnDefinition[] {
						columns[5],
						columns[4]
				}, false),
				new ZIndexDefinition("LUI_EVENTS_3_0", new ZColumnDefinition[] {
						columns[0]
				}, false),
				new ZIndexDefinition("LUI_EVENTS_3_7_0_8_5", new ZColumnDefinition[] {
						columns[7],
						columns[0],
						columns[8],
						columns[5]
				}, false),
				new ZIndexDefinition("LUI_EVENTS_3_0_7_3", new ZColumnDefinition[] {
						columns[0],
						columns[7],
						columns[3]
				}, false)

		};

		// Runs last because the index array holds references to the column objects created above.
		INSTANCE = new EventsTableDefV6(TABLE_NAME, columns, indexes, "LUI events table");
	}

	private EventsTableDefV6(String tableName, ZColumnDefinition[] columns, ZIndexDefinition[] indexes, String description) {
		// The description is passed before the indexes, swapping this constructor's own parameter
		// order.
		super(tableName, columns, description, indexes);
	}

}
