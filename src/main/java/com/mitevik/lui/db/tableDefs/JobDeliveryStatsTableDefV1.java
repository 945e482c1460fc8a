/*
 * Declares the column layout and index set of the delivery statistics table LUI_JOB_DLV_STATS_1
 * and exposes it as one shared definition object. A static initializer builds nine column
 * definitions. It then builds index definitions that point at those columns by array position.
 * Both arrays and a description go to the ZTableWithIndexes superclass through a private
 * constructor, so INSTANCE is the only way to reach the definition.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.JobDeliveryStatsTable;

@Deprecated
public class JobDeliveryStatsTableDefV1
	extends ZTableWithIndexes
{
	private static final String TABLE_NAME = "LUI_JOB_DLV_STATS_1";
	/**
	 * Prefix for every index name below; each suffix lists the array positions of the indexed
	 * columns, so "_0_3_6_7_8" yields LUI_JDLS_1_0_3_6_7_8 over JOB_ID, SUBSCRIBER_SEQ_NO,
	 * SEND_TIME, UEMAIL and BOUNCED.
	 */
	private static final String TABLE_SHORT_NAME = "LUI_JDLS_1";

	public static final JobDeliveryStatsTableDefV1 INSTANCE;

	static
	{
		// Position matters: the index array and the index name suffixes refer to columns by these
		// positions, so inserting or reordering an entry silently changes which columns every
		// index covers.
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
		};

		// Each entry passes two name strings, a column array and a trailing false flag; the column
		// arrays hold elements of columnDefinitions, which is why this array must be built after
		// it.
		ZIndexDefinition[] indexDefinitions =
		{
			new ZIndexDefinition(TABLE_SHORT_NAME + "_0_4", "LUI_HDL_2_0_4", new ZColumnDefinition[]{columnDefinitions[0], columnDefinitions[4]}, false),
			new ZIndexDefinition(TABLE_SHORT_NAME + "_0_5", "LUI_HDL_2_0_5", new ZColumnDefinition[]{columnDefinitions[0], columnDefinitions[5]}, false),
			new ZIndexDefinition(TABLE_SHORT_NAME + "_1", "LUI_HDL_2_1", new ZColumnDefinition[]{columnDefinitions[1]}, false),
			new ZIndexDefinition(TABLE_SHORT_NAME + "_2", "LUI_HDL_2_2", new ZColumnDefinition[]{columnDefinitions[2]}, false),
			new ZIndexDefinition(TABLE_SHORT_NAME + "_3", "LUI_HDL_2_3", new ZColumnDefinition[]{columnDefinitions[3]}, false),
			new ZIndexDefinition(TABLE_SHORT_NAME + "_0_3_6_7_8", "LUI_HDL_2_0_3_6_7_8",  new ZColumnDefinition[]{columnDefinitions[0], columnDefinitions[3], columnDefinitions[6], columnDefinitions[7], columnDefinitions[8]}, false),
			new ZIndexDefinition(TABLE_SHORT_NAME + "_1_3_6_7_8", "LUI_HDL_2_1_3_6_7_8", new ZColumnDefinition[]{columnDefinitions[1], columnDefinitions[3], columnDefinitions[6], columnDefinitions[7], columnDefinitions[8]}, false),
		};

		INSTANCE =
			new JobDeliveryStatsTableDefV1(
				TABLE_NAME
				, columnDefinitions
				, indexDefinitions
				, "LUI delivery statistics table"
				);
	}

	/**
	 * Private so that INSTANCE stays the only object; the superclass takes the description before
	 * the index array, the reverse of this parameter order.
	 */
	private JobDeliveryStatsTableDefV1(
		final String pTableName,
		final ZColumnDefinition[] pColumnDefinitions,
		final ZIndexDefinition[] pIndexDefinitions,
		final String pDescription)
	{
		super(pTableName, pColumnDefinitions, pDescription, pIndexDefinitions);
	}
}
