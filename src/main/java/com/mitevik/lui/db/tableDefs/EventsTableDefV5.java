/*
 * Describes the LUI_EVENTS_3 table as ten columns and six non-unique indexes, built once in the
 * static initializer and shared through INSTANCE. The column array is filled first. The index
 * array then picks columns out of it by array position. The private constructor runs last and
 * hands everything to ZTableWithIndexes. Because each index name spells out those positions, the
 * order of the column array is part of the schema.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.EventsTable;

@Deprecated
public class EventsTableDefV5 extends ZTableWithIndexes {

	/**
	 * Private here, so only this class sees the name, which reaches the superclass through the
	 * constructor call at the end of the static block.
	 */
	private static final String TABLE_NAME = "LUI_EVENTS_3";

	/**
	 * Assigned exactly once, at the end of the static block, and the private constructor rules out
	 * any other instance.
	 */
	public static final EventsTableDefV5 INSTANCE;

	static {
		// Positions matter because the indexes below refer to entries by number, so inserting or
		// moving a column silently changes what every index covers. For example, index 3_6_5 pairs
		// EVENT_TIME (6) with BODY_TYPE (5).
		ZColumnDefinition[] columns = {
				new ZColumnDefinition(EventsTable.Col.JOB_REF, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "Reference of the job that the event belongs to"), // 0

				new ZColumnDefinition(EventsTable.Col.RANDOM_ID, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "A random number used to sub-divide large delete batches"), // 1

				new ZColumnDefinition(EventsTable.Col.URL_REF, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "Reference of the URL that the event belongs to"), // 2

				new ZColumnDefinition(EventsTable.Col.RECIPIENT_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO, "ID of the recipient that triggered the event"), // 3

				new ZColumnDefinition(EventsTable.Col.USER_AGENT_REF, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "Reference of the user agent that the event belongs to"), // 4

				new ZColumnDefinition(EventsTable.Col.BODY_TYPE, JDBCPluginDataType.POSITIVE_BYTE, 0, 0, NullableType.AS_NULL, "Body part that the clicked URL was in"), // 5

				new ZColumnDefinition(EventsTable.Col.EVENT_TIME, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "Time when the click event was triggered"), // 6

				new ZColumnDefinition(EventsTable.Col.CLIENT_ADDRESS, JDBCPluginDataType.STRING, 15, 0, NullableType.NO, "The IP-address of the client that triggered the event"), // 7

				new ZColumnDefinition(EventsTable.Col.EVENT_TYPE, JDBCPluginDataType.STRING, 10, 0, NullableType.NO, "Event type: open-up or click"), // 8

				new ZColumnDefinition(EventsTable.Col.FORWARD_LEVEL, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "Forward-to-Friend level (null/0 = not forwarded)") // 9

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
				new ZIndexDefinition("LUI_EVENTS_3_6_5", "LUI_EVENTS_36_5", new ZColumnDefinition[] {
						columns[6],
						columns[5]
				}, false),
				new ZIndexDefinition("LUI_EVENTS_3_0", new ZColumnDefinition[] {
						columns[0]
				}, false),
				new ZIndexDefinition("LUI_EVENTS_3_8_0_9_6", new ZColumnDefinition[] {
						columns[8],
						columns[0],
						columns[9],
						columns[6]
				}, false),
				new ZIndexDefinition("LUI_EVENTS_3_0_8_3", new ZColumnDefinition[] {
						columns[0],
						columns[8],
						columns[3]
				}, false)

		};

		// Must come after both arrays exist, since each index holds the very column objects taken
		// from the columns array.
		INSTANCE = new EventsTableDefV5(TABLE_NAME, columns, indexes, "LUI events table");
	}

	private EventsTableDefV5(String tableName, ZColumnDefinition[] columns, ZIndexDefinition[] indexes, String description) {
		// The superclass takes the description before the indexes, the reverse of this
		// constructor's parameter order.
		super(tableName, columns, description, indexes);
	}

}
