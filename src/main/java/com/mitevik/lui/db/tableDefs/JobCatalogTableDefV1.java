/*
 * Defines, once at class load, a two-column table mapping a job id to the index of the LUI table
 * that holds its profiles, with one index on the job id. The static block builds the columns, then
 * the index, then INSTANCE through the private constructor.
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
public class JobCatalogTableDefV1 extends ZTableWithIndexes {

	private static final String TABLE_NAME = "LUI_JOBCAT_1";

	
	public static final JobCatalogTableDefV1 INSTANCE;
	
	static {
		// The index below takes columns[0], JOB_ID, by position.
		ZColumnDefinition[] columns =
			new ZColumnDefinition[] {
				new ZColumnDefinition(
					JobCatalogTable.Col.JOB_ID,
					JDBCPluginDataType.STRING, 100, 0, NullableType.AS_EMPTY_STRING,
					"ID of the job"
				),
				new ZColumnDefinition(
					JobCatalogTable.Col.TABLE_INDEX,
					JDBCPluginDataType.INT, 0, 0, NullableType.AS_EMPTY_STRING,
					"Index of the LUI table where the profiles for this job are stored"
				),
			};

		// Three-argument form: one literal name "LUI_JOBCAT_10", the job-id column alone, and true
		// as the final flag.
		ZIndexDefinition[] indexes =
			new ZIndexDefinition[] {
				new ZIndexDefinition("LUI_JOBCAT_10", new ZColumnDefinition[]{columns[0]}, true),
			};

		INSTANCE = new JobCatalogTableDefV1(
			TABLE_NAME,
			columns,
			indexes,
			"LUI job catalog table"
		);
	}

	
	private JobCatalogTableDefV1(
		String tableName,
		ZColumnDefinition[] columns,
		ZIndexDefinition[] indexes,
		String description
	) {
		super(tableName, columns, description, indexes);
	}

}
