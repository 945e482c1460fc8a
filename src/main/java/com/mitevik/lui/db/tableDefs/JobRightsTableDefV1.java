/*
 * Defines the three-column job rights table LUI_JOBRIGHTS_1, linking a user reference and a job ID
 * to a right, and publishes it as one INSTANCE. The static initializer builds it and passes it to
 * ZTableWithIndexes. Its single index covers USER_REF and JOB_ID with the trailing flag set to
 * true, unlike every delivery statistics index.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.JobRightsTable;

@Deprecated
public class JobRightsTableDefV1
	extends ZTableWithIndexes
{
	private static final String TABLE_NAME = "LUI_JOBRIGHTS_1";

	public static final JobRightsTableDefV1 INSTANCE;

	static
	{
		// All three columns, the two INT ones included, use NullableType.AS_EMPTY_STRING; JOB_ID
		// is a STRING with 10 as its third argument.
		ZColumnDefinition[] columnDefinitions =
		{
			// 0
			new ZColumnDefinition(JobRightsTable.Col.USER_REF, JDBCPluginDataType.INT, 0, 0, NullableType.AS_EMPTY_STRING, "The reference number of the user that owns this right"),
			// 1
			new ZColumnDefinition(JobRightsTable.Col.JOB_ID, JDBCPluginDataType.STRING, 10, 0, NullableType.AS_EMPTY_STRING, "ID of the job the rights are owned for"),
			// 2
			new ZColumnDefinition(JobRightsTable.Col.JOB_RIGHT, JDBCPluginDataType.INT, 0, 0, NullableType.AS_EMPTY_STRING, "The right that the user has for the job"),
		};

		ZIndexDefinition[] indexDefinitions =
		{
			new ZIndexDefinition("LUI_JOBRIGHTS_10_1", new ZColumnDefinition[]{columnDefinitions[0], columnDefinitions[1]}, true),
		};

		INSTANCE =
			new JobRightsTableDefV1(
				TABLE_NAME
				, columnDefinitions
				, indexDefinitions
				, "LUI job rights table"
				);
	}

	private JobRightsTableDefV1(
		final String pTableName,
		final ZColumnDefinition[] pColumnDefinitions,
		final ZIndexDefinition[] pIndexDefinitions,
		final String pDescription)
	{
		super(pTableName, pColumnDefinitions, pDescription, pIndexDefinitions);
	}
}
