package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.plugin.ZTable;
import com.mitevik.lui.db.plugin.v01.HostedObjectSystemColumn;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.UserColumns;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This class represents the subscriber table of a list container, containing
 * all subscribers for all lists.
 */
public class ListContainerTableWrapper extends HostedObjectTableWrapper {

	private static final long serialVersionUID = 32330678569614275L;

	/**
	 * Transient, so after deserialization it is null until initWrapper runs again. Until then the
	 * table name reads "LUI_LCSUBSnull".
	 */
	private transient String mContainerSeqNo;

	/**
	 * The current system column definition for newly created tables.
	 */
	public static final HostedObjectSystemColumn[] SUBSCRIBERS_TABLE_SYSTEM_COLS;

	/**
	 * The system column definition used for store version 24 or before.
	 */
	public static final HostedObjectSystemColumn[] SUBSCRIBERS_TABLE_SYSTEM_COLS_V24;

	static {
		// getIndexDefinitions addresses system columns by their position in this array. Reordering
		// entries changes which columns get indexed.
		SUBSCRIBERS_TABLE_SYSTEM_COLS = new HostedObjectSystemColumn[8];
		SUBSCRIBERS_TABLE_SYSTEM_COLS[0] = HostedObjectSystemColumn.SEQ_NO;
		SUBSCRIBERS_TABLE_SYSTEM_COLS[1] = HostedObjectSystemColumn.UEMAIL;
		SUBSCRIBERS_TABLE_SYSTEM_COLS[2] = HostedObjectSystemColumn.USER_PASSWORD;
		SUBSCRIBERS_TABLE_SYSTEM_COLS[3] = HostedObjectSystemColumn.SYSTEM_PASSWORD;
		SUBSCRIBERS_TABLE_SYSTEM_COLS[4] = HostedObjectSystemColumn.SUBSCRIBE_TIME;
		SUBSCRIBERS_TABLE_SYSTEM_COLS[5] = HostedObjectSystemColumn.CHANGED_MANUALLY;
		SUBSCRIBERS_TABLE_SYSTEM_COLS[6] = HostedObjectSystemColumn.UPLOAD_ID;
		SUBSCRIBERS_TABLE_SYSTEM_COLS[7] = HostedObjectSystemColumn.SUBSCRIPTION_CHANGE_SOURCE;

		// Same as SUBSCRIBERS_TABLE_SYSTEM_COLS without SUBSCRIPTION_CHANGE_SOURCE. The first
		// seven positions match, so the index offsets up to +6 fit both.
		SUBSCRIBERS_TABLE_SYSTEM_COLS_V24 = new HostedObjectSystemColumn[7];
		SUBSCRIBERS_TABLE_SYSTEM_COLS_V24[0] = HostedObjectSystemColumn.SEQ_NO;
		SUBSCRIBERS_TABLE_SYSTEM_COLS_V24[1] = HostedObjectSystemColumn.UEMAIL;
		SUBSCRIBERS_TABLE_SYSTEM_COLS_V24[2] = HostedObjectSystemColumn.USER_PASSWORD;
		SUBSCRIBERS_TABLE_SYSTEM_COLS_V24[3] = HostedObjectSystemColumn.SYSTEM_PASSWORD;
		SUBSCRIBERS_TABLE_SYSTEM_COLS_V24[4] = HostedObjectSystemColumn.SUBSCRIBE_TIME;
		SUBSCRIBERS_TABLE_SYSTEM_COLS_V24[5] = HostedObjectSystemColumn.CHANGED_MANUALLY;
		SUBSCRIBERS_TABLE_SYSTEM_COLS_V24[6] = HostedObjectSystemColumn.UPLOAD_ID;
	}

	public ListContainerTableWrapper() {

	}

	@Override
	public synchronized void initWrapper(final String containerSeqNo,
										 final UserColumns userColumnNameDefinition) throws InternalServerException {
		// The assert only runs with assertions enabled. Otherwise a null seq-no yields the table
		// name "LUI_LCSUBSnull".
		assert containerSeqNo != null : "Seq-No must be assigned first (in store method)";

		mContainerSeqNo = containerSeqNo;
		try (final Connection mainDBConnection = LUIMain.getMainDBConnection()) {
			mActualDatabaseUserColumns = userColumnNameDefinition;

			// stores up to version 24 use the system columns without the
			// subscription change source
			final HostedObjectSystemColumn[] systemColDefForNewTables;
			// The stored value must be an Integer. A missing entry throws NullPointerException on
			// unboxing. Version 25 and later get the eight-column definition.
			if ((Integer) LUIMain.getStore().get("LUIMain.Version") > 24) {
				systemColDefForNewTables = SUBSCRIBERS_TABLE_SYSTEM_COLS;
			} else {
				systemColDefForNewTables = SUBSCRIBERS_TABLE_SYSTEM_COLS_V24;
			}
			// Must run before getTableDefinition, which reads mSystemColumns.
			mSystemColumns = defineSystemColumns(systemColDefForNewTables,
					mainDBConnection);

			final ZTable tableDefinition = getTableDefinition();
			mDatabaseTable = new DatabaseTable(tableDefinition);
		} catch (SQLException | ZXObjectStoreException e) {
			throw new InternalServerException("Unable to initialize table", e);
		}
	}

	protected ZTable getTableDefinition() {
		final ZColumnDefinition[] columns = HostedUtil.getColumnDefinitions(
				mActualDatabaseUserColumns,
				0,
				mSystemColumns
				);

		final ZTable tableDefinition = new ZTable(getTableName(), columns, "ListContainer subscribers table");

		return tableDefinition;
	}

	@Override
	public ZIndexDefinition[] getIndexDefinitions() {
		// Built the same way as in getTableDefinition, so positions here match the table's
		// columns.
		final ZColumnDefinition[] columns = HostedUtil.getColumnDefinitions(mActualDatabaseUserColumns,
				0,
				mSystemColumns
				);

		// one index per single user column plus four indices on system columns
		final ZIndexDefinition[] result = new ZIndexDefinition[
				mActualDatabaseUserColumns.sizeOfSingle() + 4];

		// unique index on the first column
		result[0] = new ZIndexDefinition(this.getIndexNameForNewIndexToCreate(), new ZColumnDefinition[]{columns[0]}, true);

		// unique index for each further single user column, combined with the first column
		for (int i = 1; i < mActualDatabaseUserColumns.sizeOfSingle(); i++) {
			result[i] = new ZIndexDefinition(this.getIndexNameForNewIndexToCreate(),
					new ZColumnDefinition[]{columns[i], columns[0]}, true);
		}

		// unique index on the first system column
		final int sizeOfSingle = mActualDatabaseUserColumns.sizeOfSingle();
		// With three single user columns, result has 7 slots. Slots 3 to 6 hold the system
		// indices, and the system columns start at columns[3].
		int i = sizeOfSingle;
		result[i++] = new ZIndexDefinition(this.getIndexNameForNewIndexToCreate(),
				new ZColumnDefinition[]{columns[sizeOfSingle + 0]}, true);

		// unique index on the second system column
		result[i++] = new ZIndexDefinition(this.getIndexNameForNewIndexToCreate(),
				new ZColumnDefinition[]{columns[sizeOfSingle + 1]}, true);

		// unique composite index of the fifth system column and the first column
		result[i++] = new ZIndexDefinition(this.getIndexNameForNewIndexToCreate(),
				new ZColumnDefinition[]{
						columns[sizeOfSingle + 4],
						columns[0]
				}, true);

		// non-unique composite index of the seventh and sixth system columns
		result[i] = new ZIndexDefinition(this.getIndexNameForNewIndexToCreate(),
				new ZColumnDefinition[]{
						columns[sizeOfSingle + 6],
						columns[sizeOfSingle + 5]
				}, false);

		return result;
	}

	@Override
	public String getTableName() {
		// Seq-no "12" gives "LUI_LCSUBS12", and index names share the prefix "LUI_LC12".
		return "LUI_LCSUBS" + mContainerSeqNo;
	}

	@Override
	public String getIndexNamePrefix() {
		return "LUI_LC" + mContainerSeqNo;
	}
}
