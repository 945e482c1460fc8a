/*
 * Defines the layout of LUI_JOB_DLV_STATS_1 in the only delivery statistics class here not marked
 * deprecated. It inserts CONTENT_VARIANT_REF at position 1, which moves every later column up by
 * one and renumbers the index suffixes. For example, JOB_ID with LUI_PR_ID is "_0_5" here, while
 * JobDeliveryStatsTableDefV3 names it "_0_4". The static initializer builds the columns, then the
 * indexes by position, then INSTANCE.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.JobDeliveryStatsTable;

public class JobDeliveryStatsTableDefV4
	extends ZTableWithIndexes
{
	private static final String TABLE_NAME = "LUI_JOB_DLV_STATS_1";
	/**
	 * Index prefix; each suffix lists column positions, so "_0_1_8" gives LUI_JDLS_1_0_1_8 over
	 * JOB_ID, CONTENT_VARIANT_REF and UEMAIL.
	 */
	private static final String TABLE_SHORT_NAME = "LUI_JDLS_1";

	public static final JobDeliveryStatsTableDefV4 INSTANCE;

	static
	{
		// CONTENT_VARIANT_REF uses NullableType.NO, so every row needs a value, with -1 meaning
		// the newest variant per its description. Because it sits at position 1, each later column
		// is one place higher than in the nine- and ten-column layouts, and the indexes below use
		// these shifted numbers.
		ZColumnDefinition[] columnDefinitions =
		{
			// 0
			new ZColumnDefinition(JobDeliveryStatsTable.Col.JOB_ID, JDBCPluginDataType.STRING, 20, 0, NullableType.NO, "ID of the job (no prefix)"),
			// 1
			new ZColumnDefinition(JobDeliveryStatsTable.Col.CONTENT_VARIANT_REF, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "Vector position of the content variant in MailJob.mContentVariants, -1 for newest"),
			// 2
			new ZColumnDefinition(JobDeliveryStatsTable.Col.CONTAINER_SEQ_NO, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "The seq-no of the container"),
			// 3
			new ZColumnDefinition(JobDeliveryStatsTable.Col.LIST_SEQ_NO, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "The seq-no of the list"),
			// 4
			new ZColumnDefinition(JobDeliveryStatsTable.Col.SUBSCRIBER_SEQ_NO, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "seq-no of the subscriber"),
			// 5
			new ZColumnDefinition(JobDeliveryStatsTable.Col.LUI_PR_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO, "the tracking profile ID"),
			// 6
			new ZColumnDefinition(JobDeliveryStatsTable.Col.SUBSCRIBER_INDEX, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "index of the recipient in the job"),
			// 7
			new ZColumnDefinition(JobDeliveryStatsTable.Col.SEND_TIME, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "The time when the job was sent to this subscriber"),
			// 8
			new ZColumnDefinition(JobDeliveryStatsTable.Col.UEMAIL, JDBCPluginDataType.STRING, 100, 0, NullableType.AS_NULL, "Uppercase e-mail of subscriber"),
			// 9
			new ZColumnDefinition(JobDeliveryStatsTable.Col.BOUNCED, JDBCPluginDataType.BOOLEAN, 0, 0, NullableType.AS_NULL, "False, if we don't have a bounce for this address yet. True, otherwise"),
			// 10
			new ZColumnDefinition(JobDeliveryStatsTable.Col.PROF_TAB_INDEX, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "Index of the recipient profile table"),
		};

		// All twelve entries use the form without a second name string and pass the trailing false
		// flag; positions must lie in 0 to 10 or class initialization throws
		// ArrayIndexOutOfBoundsException.
		ZIndexDefinition[] indexDefinitions =
		{
			new ZIndexDefinition(TABLE_SHORT_NAME + "_0_5", new ZColumnDefinition[]{columnDefinitions[0], columnDefinitions[5]}, false),
			new ZIndexDefinition(TABLE_SHORT_NAME + "_0_6", new ZColumnDefinition[]{columnDefinitions[0], columnDefinitions[6]}, false),
			new ZIndexDefinition(TABLE_SHORT_NAME + "_2", new ZColumnDefinition[]{columnDefinitions[2]}, false),
			new ZIndexDefinition(TABLE_SHORT_NAME + "_3", new ZColumnDefinition[]{columnDefinitions[3]}, false),
			new ZIndexDefinition(TABLE_SHORT_NAME + "_4", new ZColumnDefinition[]{columnDefinitions[4]}, false),
			new ZIndexDefinition(TABLE_SHORT_NAME + "_0_4_7_8_9", new ZColumnDefinition[]{columnDefinitions[0], columnDefinitions[4], columnDefinitions[7], columnDefinitions[8], columnDefinitions[9]}, false),
			new ZIndexDefinition(TABLE_SHORT_NAME + "_2_4_7_8_9", new ZColumnDefinition[]{columnDefinitions[2], columnDefinitions[4], columnDefinitions[7], columnDefinitions[8], columnDefinitions[9]}, false),
			new ZIndexDefinition(TABLE_SHORT_NAME + "_0_8", new ZColumnDefinition[]{columnDefinitions[0], columnDefinitions[8]}, false),
			new ZIndexDefinition(TABLE_SHORT_NAME + "_0_1_8", new ZColumnDefinition[]{columnDefinitions[0], columnDefinitions[1], columnDefinitions[8]}, false),
			new ZIndexDefinition(TABLE_SHORT_NAME + "_0", new ZColumnDefinition[]{columnDefinitions[0]}, false),
			new ZIndexDefinition(TABLE_SHORT_NAME + "_0_1", new ZColumnDefinition[]{columnDefinitions[0], columnDefinitions[1]}, false),
			new ZIndexDefinition(TABLE_SHORT_NAME + "_5_10", new ZColumnDefinition[]{columnDefinitions[5], columnDefinitions[10]}, false),
		};

		// Assigned last because it needs both arrays; every caller shares this one object.
		INSTANCE =
			new JobDeliveryStatsTableDefV4(
				TABLE_NAME
				, columnDefinitions
				, indexDefinitions
				, "LUI delivery statistics table"
				);
	}

	/**
	 * Only the static initializer calls this; the superclass receives the description ahead of the
	 * index array.
	 */
	private JobDeliveryStatsTableDefV4(
		final String pTableName,
		final ZColumnDefinition[] pColumnDefinitions,
		final ZIndexDefinition[] pIndexDefinitions,
		final String pDescription)
	{
		super(pTableName, pColumnDefinitions, pDescription, pIndexDefinitions);
	}
}
