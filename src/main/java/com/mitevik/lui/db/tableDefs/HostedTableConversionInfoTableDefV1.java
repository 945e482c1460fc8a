/*
 * Defines, once at class load, a three-column table keyed by container and list seq no that
 * records conversion progress, with RENAME_STEP flagging the final rename step. The static block
 * builds the columns, then one index over the first two by array position, then INSTANCE through
 * the private constructor.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.HostedTableConversionInfoTable;

/**
 * The table that stores the current conversion info
 *
 */
public class HostedTableConversionInfoTableDefV1 extends ZTableWithIndexes {

	private static final String TABLE_NAME = "LUI_TABLE_CONV_1";

	/**
	 * Only prefixes the index name, giving "LUI_TCONV_1_0_1" for the container/list index.
	 */
	private static final String TABLE_SHORT_NAME = "LUI_TCONV_1";

	
	public static final HostedTableConversionInfoTableDefV1 INSTANCE;
	
	static {
		// LIST_SEQ_NO and RENAME_STEP are declared AS_NULL while CONTAINER_SEQ_NO is NO. The index
		// below reads cols[0] and cols[1] by position, so keep this order.
		ZColumnDefinition[] cols =
			new ZColumnDefinition[] {
				new ZColumnDefinition(
					HostedTableConversionInfoTable.Col.CONTAINER_SEQ_NO,
					JDBCPluginDataType.INT, 0, 0, NullableType.NO,
					"The seq-no of the container"
				),
				new ZColumnDefinition(
					HostedTableConversionInfoTable.Col.LIST_SEQ_NO,
					JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL,
					"The seq-no of the list"
				),
				new ZColumnDefinition(
					HostedTableConversionInfoTable.Col.RENAME_STEP,
					JDBCPluginDataType.BOOLEAN, 0, 0, NullableType.AS_NULL,
					"Flag that we have reached the final rename step"
				),
			};

		ZIndexDefinition[] indexes =
			new ZIndexDefinition[] {
				new ZIndexDefinition(
					TABLE_SHORT_NAME + "_0_1",
					new ZColumnDefinition[] {cols[0], cols[1]},
					true
				),
			};

		INSTANCE =
			new HostedTableConversionInfoTableDefV1(
				TABLE_NAME, cols, indexes,
				"Hosted table conversion info table"
			);
	}

	
	private HostedTableConversionInfoTableDefV1(String tableName, ZColumnDefinition[] cols, ZIndexDefinition[] indexes, String description) {
		super(tableName, cols, description, indexes);
	}

}
