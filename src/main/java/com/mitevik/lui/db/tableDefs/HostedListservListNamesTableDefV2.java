package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.HostedListservListNamesTable;

/**
 * Used to store the LISTSERV list names (per listserv instance) that are registered for
 * use in LUI. To allow faster access three indexes are provided
 *
 */
public class HostedListservListNamesTableDefV2 extends ZTableWithIndexes {

	private static final String TABLE_NAME = "LUI_LSVLISTNAMES_2";

	/**
	 * Prefix for both names of every index below.
	 */
	private static final String TABLE_SHORT_NAME = "LUI_LSVLISTS_2";

	
	public static final HostedListservListNamesTableDefV2 INSTANCE;
	
	static {
		// Indexes refer to columns by array position. TENTATIVE sits last at position 6 and is in
		// no index.
		ZColumnDefinition[] cols =
			new ZColumnDefinition[] {
				new ZColumnDefinition(
					HostedListservListNamesTable.Col.LSV_INSTANCE,
					JDBCPluginDataType.STRING, 100, 0, NullableType.NO,
					"The LISTSERV host"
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
				new ZColumnDefinition(
					HostedListservListNamesTable.Col.TENTATIVE,
					JDBCPluginDataType.BOOLEAN, 0, 0, NullableType.NO,
					"Flag, if the entry is tentative or not"
				),
			};

		// Each index gets two names built from TABLE_SHORT_NAME, e.g. "LUI_LSVLISTS_2_0" and
		// "LUI_LSVLISTS_20". Unlike V1, the instance/name index is not unique, so one list name
		// may appear several times per instance; uniqueness lies on the seqno pair instead. In the
		// LUI id index, LIST_NAME comes after LUI_ID and LUI_ID_TYPE.
		ZIndexDefinition[] indexes =
			new ZIndexDefinition[] {
					// look up entries by LISTSERV instance and list name
					new ZIndexDefinition(
						TABLE_SHORT_NAME + "_0",
						TABLE_SHORT_NAME + "0",
						new ZColumnDefinition[] { cols[0], cols[1] },
						false
					),
					// make sure that a list seqno / container seqno pair is registered only once
					new ZIndexDefinition(
						TABLE_SHORT_NAME + "_1",
						TABLE_SHORT_NAME + "1",
						new ZColumnDefinition[] { cols[2], cols[3] },
						true
					),
					// get all (or the first) lists that are associated with a lui id
					// IMPORTANT: Make sure that you ONLY QUERY with a full lui id (group or seqno) --> no partial ids allowed!!!!
					// otherwise the full table will be retrieved!!!!
					new ZIndexDefinition(
						TABLE_SHORT_NAME + "_2",
						TABLE_SHORT_NAME + "2",
						new ZColumnDefinition[] { cols[4], cols[5], cols[1] },
						false
					),
			};

		INSTANCE =
			new HostedListservListNamesTableDefV2(
				TABLE_NAME, cols, indexes,
				"LUI registerd LISTSERV list names table"
			);
	}

	
	/**
	 * Private so INSTANCE stays the only definition. The superclass takes the description before
	 * the indexes.
	 */
	private HostedListservListNamesTableDefV2(String tableName, ZColumnDefinition[] cols, ZIndexDefinition[] indexes, String description) {
		super(tableName, cols, description, indexes);
	}

}
