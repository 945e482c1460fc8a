/*
 * Describes the LUI_FOLLOWUP_JOBS_1 table, which links a job ID to a follow-up job ID. It has two
 * string columns and a single unique index over both, so each pair can be stored at most once.
 * Everything is built in the static initializer and shared through INSTANCE.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.FollowUpJobsTable;

@Deprecated
public class FollowUpJobsTableDefV1 extends ZTableWithIndexes {

	/**
	 * Private, so only this class reads the name, which it passes to the constructor below.
	 */
	private static final String TABLE_NAME = "LUI_FOLLOWUP_JOBS_1";

	/**
	 * Set once at the end of the static block, and the private constructor prevents other
	 * instances.
	 */
	public static final FollowUpJobsTableDefV1 INSTANCE;

	static {
		ZColumnDefinition[] columns = {
				new ZColumnDefinition(FollowUpJobsTable.Col.JOB_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO, "ID of the job"),
				new ZColumnDefinition(FollowUpJobsTable.Col.FOLLOWUP_JOB_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO, "ID of the follow-up job")

		};

		// Because the index spans both columns, one job can have many follow-up jobs, but
		// repeating the same job and follow-up pair violates the index.
		ZIndexDefinition[] indexes = {
				// Unique over job and follow-up job
				new ZIndexDefinition("LUI_FOLLOWUP_JOBS_1_0", new ZColumnDefinition[] {
						columns[0],
						columns[1]
				}, true)

		};

		// Runs after both arrays exist, since the index holds the same column objects as the
		// columns array.
		INSTANCE = new FollowUpJobsTableDefV1(TABLE_NAME, columns, indexes, "LUI follow-up jobs table");
	}

	private FollowUpJobsTableDefV1(String tableName, ZColumnDefinition[] columns, ZIndexDefinition[] indexes, String description) {
		super(tableName, columns, description, indexes);
	}

}
