/*
 * Defines, once at class load, a seven-column table that maps the original container and list seq
 * nos of migrated hosted objects to the seq nos assigned on import, along with the owning LUI id.
 * The static block builds the columns, then two lookup indexes that pick columns by array
 * position, then passes both to the private constructor to create INSTANCE. The two list seq-no
 * columns are the only ones declared AS_NULL; every other column uses NullableType.NO.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.HostedObjectSeqNoMappingTable;

/**
 * Maps the original seq nos of migrated hosted containers and lists
 * to the seq nos they received after import to this system.
 *
 */
@Deprecated
public class HostedObjectSeqNoMappingTableDefV1 extends ZTableWithIndexes {

	private static final String TABLE_NAME = "LUI_HOSTMAPPING_1";

	
	public static final HostedObjectSeqNoMappingTableDefV1 INSTANCE;
	
	static {
		// The indexes below address this array by position. Columns 0 to 2 form the original-side
		// key and columns 3 to 4 the imported-side key, so reordering entries changes what is
		// indexed.
		ZColumnDefinition[] columns =
			new ZColumnDefinition[] {
				new ZColumnDefinition(
					HostedObjectSeqNoMappingTable.Col.INSTANCE_ID,
					JDBCPluginDataType.STRING, 100, 0, NullableType.NO,
					"ID of the system that the hosted object was originally created on"
				),
				new ZColumnDefinition(
					HostedObjectSeqNoMappingTable.Col.ORI_CO_SEQ_NO,
					JDBCPluginDataType.INT, 0, 0, NullableType.NO,
					"Original seq no of migrated list container"
				),
				new ZColumnDefinition(
					HostedObjectSeqNoMappingTable.Col.ORI_LI_SEQ_NO,
					JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL,
					"Original seq no of migrated list"
				),
				new ZColumnDefinition(
					HostedObjectSeqNoMappingTable.Col.CONTAINER_SEQ_NO,
					JDBCPluginDataType.INT, 0, 0, NullableType.NO,
					"Seq no of list container after import to this system"
				),
				new ZColumnDefinition(
					HostedObjectSeqNoMappingTable.Col.LIST_SEQ_NO,
					JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL,
					"Seq no of list after import to this system"
				),
				new ZColumnDefinition(
					HostedObjectSeqNoMappingTable.Col.LUI_ID,
					JDBCPluginDataType.STRING, 50, 0, NullableType.NO,
					"Account seqNo or account group that is the owner of the container after import"
				),
				new ZColumnDefinition(
					HostedObjectSeqNoMappingTable.Col.LUI_ID_TYPE,
					JDBCPluginDataType.CHAR, 0, 0, NullableType.NO,
					"'N' if LUI_ID contains the account seqNo, 'G' if LUI_ID contains the account group"
				)
			};

		// Index names are written out as literals rather than built from TABLE_NAME, so renaming
		// the table leaves them unchanged. Both indexes pass false as the final flag.
		ZIndexDefinition[] indexes =
			new ZIndexDefinition[] {
					new ZIndexDefinition(
						"LUI_HOSTMAPPING_1_0",
						"LUI_HOSTMAPPING_10",
						new ZColumnDefinition[]{columns[0], columns[1], columns[2]},
						false
					),
					new ZIndexDefinition(
						"LUI_HOSTMAPPING_1_1",
						"LUI_HOSTMAPPING_11",
						new ZColumnDefinition[]{columns[3], columns[4]},
						false
					),
			};

		INSTANCE = new HostedObjectSeqNoMappingTableDefV1(
			TABLE_NAME,
			columns,
			indexes,
			"LUI mapping table of migrated hosted objects"
		);
	}

	
	private HostedObjectSeqNoMappingTableDefV1(
		String tableName,
		ZColumnDefinition[] columns,
		ZIndexDefinition[] indexes,
		String description
	) {
		super(tableName, columns, description, indexes);
	}

}
