/*
 * Describes the LUI_EVENTS_3 table as ten columns and six non-unique indexes, built once in the
 * static initializer and shared through INSTANCE. Columns come first, and the indexes then select
 * them by array position, which each index name spells out. The private constructor passes the
 * result to ZTableWithIndexes. PROFILE_ID, at position 9, is declared as a column but is not part
 * of any index.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.EventsTable;

@Deprecated
public class EventsTableDefV7 extends ZTableWithIndexes {

	/**
	 * Public, so callers can name the table without touching INSTANCE.
	 */
	public static final String TABLE_NAME = "LUI_EVENTS_3";

	/**
	 * Assigned once at the end of the static block, and the private constructor keeps it the only
	 * instance.
	 */
	public static final EventsTableDefV7 INSTANCE;

	static {
		// Indexes below pick entries by position, so PROFILE_ID sits last where it shifts none of
		// positions 0 to 8. For example, index 3_0_7_3 covers JOB_REF (0), EVENT_TYPE (7) and
		// RECIPIENT_ID (3), and moving any column would leave that name describing different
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
				new ZColumnDefinition(EventsTable.Col.FORWARD_LEVEL, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "Forward-to-Friend level (null/0 = not forwarded)"), // 8
				new ZColumnDefinition(EventsTable.Col.PROFILE_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO, "ID of the profile that triggered the event") // 9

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

		// Has to follow both arrays, since every index refers to the same column objects created
		// above.
		INSTANCE = new EventsTableDefV7(TABLE_NAME, columns, indexes, "LUI events table");
	}

	private EventsTableDefV7(String tableName, ZColumnDefinition[] columns, ZIndexDefinition[] indexes, String description) {
		// The superclass expects the description ahead of the indexes, the reverse of this
		// constructor's parameter order.
		super(tableName, columns, description, indexes);
	}

}
