/*
 * Defines the job rights table LUI_JOBRIGHTS_2 with the same three columns as JobRightsTableDefV1
 * but NullableType.NO on each, and exposes it as one INSTANCE built in a static initializer. Its
 * single index covers USER_REF and JOB_ID with the trailing flag true.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.JobRightsTable;

@Deprecated
public class JobRightsTableDefV2
	extends ZTableWithIndexes
{
	private static final String TABLE_NAME = "LUI_JOBRIGHTS_2";

	public static final JobRightsTableDefV2 INSTANCE;

	static
	{
		ZColumnDefinition[] columnDefinitions =
		{
			// 0
			new ZColumnDefinition(JobRightsTable.Col.USER_REF, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "The reference number of the user that owns this right"),
			// 1
			new ZColumnDefinition(JobRightsTable.Col.JOB_ID, JDBCPluginDataType.STRING, 10, 0, NullableType.NO, "ID of the job the rights are owned for"),
			// 2
			new ZColumnDefinition(JobRightsTable.Col.JOB_RIGHT, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "The right that the user has for the job"),
		};

		// The index name is derived from TABLE_NAME, giving LUI_JOBRIGHTS_2_0_1, where 0 and 1 are
		// the positions of USER_REF and JOB_ID; renaming the table renames the index.
		ZIndexDefinition[] indexDefinitions =
		{
			new ZIndexDefinition(TABLE_NAME + "_0_1", "LUI_JOBRIGHTS_20_1", new ZColumnDefinition[]{columnDefinitions[0], columnDefinitions[1]}, true),
		};

		INSTANCE =
			new JobRightsTableDefV2(
				TABLE_NAME
				, columnDefinitions
				, indexDefinitions
				, "LUI job rights table"
				);
	}

	private JobRightsTableDefV2(
		final String pTableName,
		final ZColumnDefinition[] pColumnDefinitions,
		final ZIndexDefinition[] pIndexDefinitions,
		final String pDescription)
	{
		super(pTableName, pColumnDefinitions, pDescription, pIndexDefinitions);
	}
}
