/*
 * Defines the LUI_JOB_DLV_STATS_1 table with a tenth column, PROF_TAB_INDEX, appended after
 * BOUNCED. Positions 0 to 8 and the indexes over them stay as in the nine-column layout. Two
 * indexes are added, one on JOB_ID alone and one on LUI_PR_ID with PROF_TAB_INDEX. The static
 * initializer builds the columns, then the indexes by column position, then the single INSTANCE
 * passed to ZTableWithIndexes.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.JobDeliveryStatsTable;

@Deprecated
public class JobDeliveryStatsTableDefV3
	extends ZTableWithIndexes
{
	private static final String TABLE_NAME = "LUI_JOB_DLV_STATS_1";
	/**
	 * Index name prefix; suffixes are column positions, so "_4_9" becomes LUI_JDLS_1_4_9, covering
	 * LUI_PR_ID and PROF_TAB_INDEX.
	 */
	private static final String TABLE_SHORT_NAME = "LUI_JDLS_1";

	public static final JobDeliveryStatsTableDefV3 INSTANCE;

	static
	{
		// Appending keeps every earlier position valid; PROF_TAB_INDEX uses NullableType.AS_NULL
		// like CONTAINER_SEQ_NO, LIST_SEQ_NO, UEMAIL and BOUNCED, while the other five columns use
		// NullableType.NO.
		ZColumnDefinition[] columnDefinitions =
		{
			// 0
			new ZColumnDefinition(JobDeliveryStatsTable.Col.JOB_ID, JDBCPluginDataType.STRING, 20, 0, NullableType.NO, "ID of the job (no prefix)"),
			// 1
			new ZColumnDefinition(JobDeliveryStatsTable.Col.CONTAINER_SEQ_NO, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "The seq-no of the container"),
			// 2
			new ZColumnDefinition(JobDeliveryStatsTable.Col.LIST_SEQ_NO, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "The seq-no of the list"),
			// 3
			new ZColumnDefinition(JobDeliveryStatsTable.Col.SUBSCRIBER_SEQ_NO, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "seq-no of the subscriber"),
			// 4
			new ZColumnDefinition(JobDeliveryStatsTable.Col.LUI_PR_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO, "the tracking profile ID"),
			// 5
			new ZColumnDefinition(JobDeliveryStatsTable.Col.SUBSCRIBER_INDEX, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "index of the recipient in the job"),
			// 6
			new ZColumnDefinition(JobDeliveryStatsTable.Col.SEND_TIME, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "The time when the job was sent to this subscriber"),
			// 7
			new ZColumnDefinition(JobDeliveryStatsTable.Col.UEMAIL, JDBCPluginDataType.STRING, 100, 0, NullableType.AS_NULL, "Uppercase e-mail of subscriber"),
			// 8
			new ZColumnDefinition(JobDeliveryStatsTable.Col.BOUNCED, JDBCPluginDataType.BOOLEAN, 0, 0, NullableType.AS_NULL, "False, if we don't have a bounce for this address yet. True, otherwise"),
			// 9
			new ZColumnDefinition(JobDeliveryStatsTable.Col.PROF_TAB_INDEX, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "Index of the recipient profile table"),
		};

		// Each column array holds entries from columnDefinitions, so this array has to be built
		// second; a position outside 0 to 9 throws ArrayIndexOutOfBoundsException during class
		// initialization, while a wrong position inside that range quietly indexes the wrong
		// column.
		ZIndexDefinition[] indexDefinitions =
		{
			new ZIndexDefinition(TABLE_SHORT_NAME + "_0_4", "LUI_HDL_2_0_4", new ZColumnDefinition[]{columnDefinitions[0], columnDefinitions[4]}, false),
			new ZIndexDefinition(TABLE_SHORT_NAME + "_0_5", "LUI_HDL_2_0_5", new ZColumnDefinition[]{columnDefinitions[0], columnDefinitions[5]}, false),
			new ZIndexDefinition(TABLE_SHORT_NAME + "_1", "LUI_HDL_2_1", new ZColumnDefinition[]{columnDefinitions[1]}, false),
			new ZIndexDefinition(TABLE_SHORT_NAME + "_2", "LUI_HDL_2_2", new ZColumnDefinition[]{columnDefinitions[2]}, false),
			new ZIndexDefinition(TABLE_SHORT_NAME + "_3", "LUI_HDL_2_3", new ZColumnDefinition[]{columnDefinitions[3]}, false),
			new ZIndexDefinition(TABLE_SHORT_NAME + "_0_3_6_7_8", "LUI_HDL_2_0_3_6_7_8",  new ZColumnDefinition[]{columnDefinitions[0], columnDefinitions[3], columnDefinitions[6], columnDefinitions[7], columnDefinitions[8]}, false),
			new ZIndexDefinition(TABLE_SHORT_NAME + "_1_3_6_7_8", "LUI_HDL_2_1_3_6_7_8", new ZColumnDefinition[]{columnDefinitions[1], columnDefinitions[3], columnDefinitions[6], columnDefinitions[7], columnDefinitions[8]}, false),
			new ZIndexDefinition(TABLE_SHORT_NAME + "_0_7", new ZColumnDefinition[]{columnDefinitions[0], columnDefinitions[7]}, false),
			new ZIndexDefinition(TABLE_SHORT_NAME + "_0", new ZColumnDefinition[]{columnDefinitions[0]}, false),
			new ZIndexDefinition(TABLE_SHORT_NAME + "_4_9", new ZColumnDefinition[]{columnDefinitions[4], columnDefinitions[9]}, false),
		};

		// Needs both arrays complete; if any step above throws, class initialization fails and
		// INSTANCE is never set.
		INSTANCE =
			new JobDeliveryStatsTableDefV3(
				TABLE_NAME
				, columnDefinitions
				, indexDefinitions
				, "LUI delivery statistics table"
				);
	}

	/**
	 * The private constructor keeps INSTANCE the only object and forwards to the superclass with
	 * the description placed before the index array.
	 */
	private JobDeliveryStatsTableDefV3(
		final String pTableName,
		final ZColumnDefinition[] pColumnDefinitions,
		final ZIndexDefinition[] pIndexDefinitions,
		final String pDescription)
	{
		super(pTableName, pColumnDefinitions, pDescription, pIndexDefinitions);
	}
}
