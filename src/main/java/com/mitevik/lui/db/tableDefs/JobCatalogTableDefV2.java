/*
 * Defines, once at class load, a two-column table mapping a job id to the LUI table index holding
 * its profiles, with both columns declared NullableType.NO. The static block builds the columns,
 * then one index on the job id, then INSTANCE through the private constructor.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.JobCatalogTable;

/**
 * All jobs that are involved in a mailing process are received the same
 * LUI table index that is also stored in this table.
 *
 */
@Deprecated
public class JobCatalogTableDefV2 extends ZTableWithIndexes {

	private static final String TABLE_NAME = "LUI_JOBCAT_2";

	
	public static final JobCatalogTableDefV2 INSTANCE;
	
	static {
		ZColumnDefinition[] columns =
			new ZColumnDefinition[] {
				new ZColumnDefinition(
					JobCatalogTable.Col.JOB_ID,
					JDBCPluginDataType.STRING, 100, 0, NullableType.NO,
					"ID of the job"
				),
				new ZColumnDefinition(
					JobCatalogTable.Col.TABLE_INDEX,
					JDBCPluginDataType.INT, 0, 0, NullableType.NO,
					"Index of the LUI table where the profiles for this job are stored"
				),
			};

		// The two names resolve to "LUI_JOBCAT_2_0" and "LUI_JOBCAT_20". The index covers JOB_ID
		// alone, taken by array position, with true as the final flag.
		ZIndexDefinition[] indexes =
			new ZIndexDefinition[] {
				new ZIndexDefinition(TABLE_NAME + "_0", "LUI_JOBCAT_20", new ZColumnDefinition[]{columns[0]}, true),
			};

		INSTANCE = new JobCatalogTableDefV2(
			TABLE_NAME,
			columns,
			indexes,
			"LUI job catalog table"
		);
	}

	
	private JobCatalogTableDefV2(
		String tableName,
		ZColumnDefinition[] columns,
		ZIndexDefinition[] indexes,
		String description
	) {
		super(tableName, columns, description, indexes);
	}

}
