/*
 * Builds the shared layout of a tables catalog and publishes it as INSTANCE. Each row describes a
 * LUI table by its index, the account name or group allowed to use it, its profile data headers in
 * two forms, the column holding the recipient ID, and a personal-profile flag. The static block
 * builds the columns, then one index over TABLE_INDEX, then the instance.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.TablesCatalogTable;

@Deprecated
public class TablesCatalogTableDefV1 extends ZTableWithIndexes {
    /**
     * TABLE_NAME is public here, unlike the private name constants of the other definitions, so
     * other code can refer to it directly.
     */
    public static final String TABLE_NAME = "LUI_TABCAT_1";

	public static final TablesCatalogTableDefV1 INSTANCE;
	
	private TablesCatalogTableDefV1(String tableName, ZColumnDefinition[] cols, ZIndexDefinition[] indexes, String comment) {
		super(tableName, cols, comment, indexes);
	}
	
	static {
		// Every column, including the INT, CHAR and BOOLEAN ones, uses
		// NullableType.AS_EMPTY_STRING rather than NO or AS_NULL. LUI_ID passes a size of 50,
		// while the other three STRING columns pass -1.
		ZColumnDefinition[] cols = new ZColumnDefinition[] {
			new ZColumnDefinition(TablesCatalogTable.Col.TABLE_INDEX, JDBCPluginDataType.INT, 0, 0, NullableType.AS_EMPTY_STRING, "Index of the LUI table"),
			new ZColumnDefinition(TablesCatalogTable.Col.LUI_ID, JDBCPluginDataType.STRING, 50, 0, NullableType.AS_EMPTY_STRING, "Account name or account group that is allowed to use this LUI table"),
			new ZColumnDefinition(TablesCatalogTable.Col.LUI_ID_TYPE, JDBCPluginDataType.CHAR, 0, 0, NullableType.AS_EMPTY_STRING, "'N' if LUI_ID contains the account name, 'G' if LUI_ID contains the account group"),
			new ZColumnDefinition(TablesCatalogTable.Col.DB_NAMES, JDBCPluginDataType.STRING, -1, 0, NullableType.AS_EMPTY_STRING, "Unique database conform headers of the profile data in the LUI table (separated by '';'')"),
			new ZColumnDefinition(TablesCatalogTable.Col.USER_NAMES, JDBCPluginDataType.STRING, -1, 0, NullableType.AS_EMPTY_STRING, "Original, probably not database conform, headers of the profile data in the LUI table (separated by '';'')"),
			new ZColumnDefinition(TablesCatalogTable.Col.RECIP_ID_COLUMN, JDBCPluginDataType.STRING, -1, 0, NullableType.AS_EMPTY_STRING, "The column in the LUI table where the recipient ID is found"),
			new ZColumnDefinition(TablesCatalogTable.Col.PERSONAL_PROFILE, JDBCPluginDataType.BOOLEAN, 0, 0, NullableType.AS_EMPTY_STRING, "True if the table is a personal profile, false otherwise")
		};

		// The index name "LUI_TABCAT_10" is TABLE_NAME followed by "0", the position of
		// TABLE_INDEX in cols. The index is created with the flag true, so TABLE_INDEX has to stay
		// first in the array.
		ZIndexDefinition[] indexes = new ZIndexDefinition[] {
			new ZIndexDefinition("LUI_TABCAT_10", new ZColumnDefinition[] {cols[0]}, true)
		};

		INSTANCE = new TablesCatalogTableDefV1(TABLE_NAME, cols, indexes, "LUI tables catalog table");
	}
	
}
