/*
 * Defines, once at class load, a two-column table mapping a job id to the LUI table index holding
 * its profiles. Its one index on the job id is built by array position before INSTANCE is created
 * through the private constructor.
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
public class JobCatalogTableDefV3 extends ZTableWithIndexes {

	/**
	 * This is the same string JobCatalogTableDefV2 uses, so both definitions yield table
	 * "LUI_JOBCAT_2" and index names "LUI_JOBCAT_2_0" and "LUI_JOBCAT_20". They differ only in the
	 * JOB_ID size argument, 20 here against 100 there.
	 */
	private static final String TABLE_NAME = "LUI_JOBCAT_2";

	
	public static final JobCatalogTableDefV3 INSTANCE;
	
	static {
		ZColumnDefinition[] columns =
			new ZColumnDefinition[] {
				new ZColumnDefinition(
					JobCatalogTable.Col.JOB_ID,
					JDBCPluginDataType.STRING, 20, 0, NullableType.NO,
					"ID of the job"
				),
				new ZColumnDefinition(
					JobCatalogTable.Col.TABLE_INDEX,
					JDBCPluginDataType.INT, 0, 0, NullableType.NO,
					"Index of the LUI table where the profiles for this job are stored"
				),
			};

		ZIndexDefinition[] indexes =
			new ZIndexDefinition[] {
				new ZIndexDefinition(TABLE_NAME + "_0", "LUI_JOBCAT_20", new ZColumnDefinition[]{columns[0]}, true),
			};

		INSTANCE = new JobCatalogTableDefV3(
			TABLE_NAME,
			columns,
			indexes,
			"LUI job catalog table"
		);
	}

	
	private JobCatalogTableDefV3(
		String tableName,
		ZColumnDefinition[] columns,
		ZIndexDefinition[] indexes,
		String description
	) {
		super(tableName, columns, description, indexes);
	}

}
