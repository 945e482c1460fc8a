/*
 * Defines, once at class load, a six-column table of LISTSERV list registrations, with one index
 * over its instance and list-name columns. The static block builds the column array first. It then
 * builds an index that picks columns by array position. Last, it hands both to the private
 * constructor to create INSTANCE, the only object of this class.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.HostedListservListNamesTable;

/**
 * Used to store the LISTSERV list names (per listserv instance) that are registered for
 * use in LUI.
 *
 */
@Deprecated
public class HostedListservListNamesTableDefV1 extends ZTableWithIndexes {

	private static final String TABLE_NAME = "LUI_LSVLISTNAMES_1";

	/**
	 * Used only as the prefix for index names, so the single index below is named
	 * "LUI_LSVLISTS_10".
	 */
	private static final String TABLE_SHORT_NAME = "LUI_LSVLISTS_1";

	
	public static final HostedListservListNamesTableDefV1 INSTANCE;
	
	static {
		// Array order matters because the index refers to columns by position: cols[0] is
		// LSV_INSTANCE and cols[1] is LIST_NAME. Inserting or reordering entries would silently
		// change which columns are indexed.
		ZColumnDefinition[] cols =
			new ZColumnDefinition[] {
				new ZColumnDefinition(
					HostedListservListNamesTable.Col.LSV_INSTANCE,
					JDBCPluginDataType.STRING, 100, 0, NullableType.NO,
					"The LISTSERV host and TCPGUI port"
				),
				new ZColumnDefinition(
					HostedListservListNamesTable.Col.LIST_NAME,
					JDBCPluginDataType.STRING, 100, 0, NullableType.NO,
					"The LISTSERV list name"
				),
				new ZColumnDefinition(
					HostedListservListNamesTable.Col.LIST_SEQ_NO,
					JDBCPluginDataType.INT, 0, 0, NullableType.NO,
					"The LISTSERV list seqno"
				),
				new ZColumnDefinition(
					HostedListservListNamesTable.Col.CONT_SEQ_NO,
					JDBCPluginDataType.INT, 0, 0, NullableType.NO,
					"The container seqno"
				),
				new ZColumnDefinition(
					HostedListservListNamesTable.Col.LUI_ID,
					JDBCPluginDataType.STRING, 50, 0, NullableType.NO,
					"Account seqNo or account group that is allowed to use this LUI table"
				),
				new ZColumnDefinition(
					HostedListservListNamesTable.Col.LUI_ID_TYPE,
					JDBCPluginDataType.CHAR, 0, 0, NullableType.NO,
					"'N' if LUI_ID contains the account seqNo, 'G' if LUI_ID contains the account group"
				),
			};

		// Uses the three-argument form with a single name, unlike
		// HostedListservListNamesTableDefV2, which passes a second name as well. The final flag is
		// true.
		ZIndexDefinition[] indexes =
			new ZIndexDefinition[] {
					new ZIndexDefinition(
						TABLE_SHORT_NAME + "0",
						new ZColumnDefinition[] { cols[0], cols[1] },
						true
					),
			};

		INSTANCE =
			new HostedListservListNamesTableDefV1(
				TABLE_NAME, cols, indexes,
				"LUI registerd LISTSERV list names table"
			);
	}

	
	/**
	 * Reorders its arguments for the superclass, which takes the description before the indexes.
	 */
	private HostedListservListNamesTableDefV1(String tableName, ZColumnDefinition[] cols, ZIndexDefinition[] indexes, String description) {
		super(tableName, cols, description, indexes);
	}

}
