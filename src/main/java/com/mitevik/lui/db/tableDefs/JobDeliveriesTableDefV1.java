package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.JobDeliveriesTable;

/**
 * Used to store the job deliveries of all (ANY) LUI user stored in one of the LUI tables of LUI. 
 * For each job the LUI id of the owner is stored together with a timestamp and the number
 * of recipients. 
 *
 */
@Deprecated
public class JobDeliveriesTableDefV1 extends ZTableWithIndexes {

	/**
	 * Also the prefix of both index names, "LUI_JOBDLV_1_0" and "LUI_JOBDLV_1_1".
	 */
	private static final String TABLE_NAME = "LUI_JOBDLV_1";

	
	public static final JobDeliveriesTableDefV1 INSTANCE;
	
	static {
		// Indexes pick columns by array position, so LUI_ID, LUI_ID_TYPE and SEND_DATE must stay
		// at positions 0 to 2.
		ZColumnDefinition[] columns =
			new ZColumnDefinition[] {
				new ZColumnDefinition(
					JobDeliveriesTable.Col.LUI_ID,
					JDBCPluginDataType.STRING, 50, 0, NullableType.NO,
					"Account seqNo or account group that is allowed to use this LUI table"
				),
				new ZColumnDefinition(
					JobDeliveriesTable.Col.LUI_ID_TYPE,
					JDBCPluginDataType.CHAR, 0, 0, NullableType.NO,
					"'N' if LUI_ID contains the account seqNo, 'G' if LUI_ID contains the account group"
				),
				new ZColumnDefinition(
					JobDeliveriesTable.Col.SEND_DATE,
					JDBCPluginDataType.LONG, 0, 0, NullableType.NO,
					"The time when the job was sent"
				),
				new ZColumnDefinition(
					JobDeliveriesTable.Col.RECIPIENTS_COUNT,
					JDBCPluginDataType.INT, 0, 0, NullableType.NO,
					"The number of recipients of the job"
				),
				new ZColumnDefinition(
					JobDeliveriesTable.Col.BYTE_SIZE,
					JDBCPluginDataType.LONG, 0, 0, NullableType.NO,
					"The size of the mail job content in bytes"
				),
				new ZColumnDefinition(
					JobDeliveriesTable.Col.FULL_JOB_ID,
					JDBCPluginDataType.STRING, 100, 0, NullableType.NO,
					"The full job ID including the user defined prefix (if any)"
				),
				new ZColumnDefinition(
					JobDeliveriesTable.Col.TITLE,
					JDBCPluginDataType.STRING, -1, 0, NullableType.NO,
					"The job title"
				),
			};

		// Both indexes are non-unique, so one owner may have several jobs with the same send date.
		// The first leads with the full LUI id, so a date range is searched within one owner. The
		// second covers date queries across all owners.
		ZIndexDefinition[] indexes =
			new ZIndexDefinition[] {
					// allows fast retrieval of all jobs send (and their titles) in a specific date range for a specific luiID
					new ZIndexDefinition(
						TABLE_NAME + "_0", 
						new ZColumnDefinition[] { columns[0], columns[1], columns[2] },
						false
					),
                    // allow fast retrieval of all jobs send since a specified date
                    new ZIndexDefinition(
                    	TABLE_NAME + "_1", 
                    	new ZColumnDefinition[] { columns[2] },
                    	false
                    ),
			};

		INSTANCE = new JobDeliveriesTableDefV1(
			TABLE_NAME,
			columns,
			indexes,
			"LUI job deliveries table"
		);
	}

	
	/**
	 * Private so INSTANCE stays the only definition. The superclass takes the description before
	 * the indexes.
	 */
	private JobDeliveriesTableDefV1(String tableName, ZColumnDefinition[] columns, ZIndexDefinition[] indexes, String description) {
		super(tableName, columns, description, indexes);
	}

}
