package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DatabaseTableWithIndexes;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.hosted.model.HostedUtil;

import java.sql.SQLException;

/**
 * wrapper of the subscribers table of a list container
 */
@Deprecated
public class ListContainerTableWrapper extends HostedObjectTableWrapper {

    private static final long serialVersionUID = 32330678569614275L;

    /**
	 * Sequence number of related list container owning user data.<br>
	 * Not persistent since given to initWrapper!
	 */
	private transient String mContainerSeqNo;

	/**
	 * init wrapper for list container with fContainerSeqNo as sequence number
	 * @param fContainerSeqNo sequence number of list container this wrapper is for
	 * @throws SQLException if database operation failed
	 */
	@Override
	public synchronized void initWrapper(String fContainerSeqNo, UserColumns fUserColumns)
	    throws SQLException
	{
		// Checked only when assertions are enabled; without them a null seq no would give the
		// table name "LUI_LCSUBSnull".
		assert(fContainerSeqNo!=null):"Seq-No must be assigned first (in store method)"; //$NON-NLS-1$
		ExConnection fConn = null;

		//store sequence number for later use
		mContainerSeqNo = fContainerSeqNo;

		try
		{
			// getTableName reads mContainerSeqNo, so it must be assigned first, as it is above.
			String fTableName = getTableName();

			fConn = LUIMain.getMainDBConnection();
			mActualDatabaseUserColumns = fUserColumns;
			// System column names and types come from the it030 definitions, not from
			// ListContainer in this package.
			mSystemColumns = defineSystemColumns(getSystemColumnNames(com.mitevik.lui.hosted.model.it030.ListContainerTableWrapper.SUBSCRIBERS_TABLE_SYSTEM_COLS));
			ZColumnDefinition[] fColumns = HostedUtil.getColumnDefinitions(mActualDatabaseUserColumns, 0, mSystemColumns);
			// add indexes
			ZIndexDefinition[] fIndexes = new ZIndexDefinition[mActualDatabaseUserColumns.sizeOfSingle() + 4];
			// The first user column (email) gets a unique index, the other single user columns non-unique ones.
			fIndexes[0] = new ZIndexDefinition(fTableName + "_0", new ZColumnDefinition[] {fColumns[0]}, true); //$NON-NLS-1$
			// Starts at 1 because column 0 (email) already has the unique index. The code expects
			// fColumns to hold the single user columns first and then the system columns in
			// SYS_*_INDEX order.
			for (int i = 1; i < mActualDatabaseUserColumns.sizeOfSingle(); i++)
			{
				fIndexes[i] = new ZIndexDefinition(fTableName + "_" + i, new ZColumnDefinition[] {fColumns[i]}, false); //$NON-NLS-1$
			}
			// With 3 single user columns the 7 indexes are _0.._2, then _3 (seq no), _4 (email),
			// _7 (subscribe time) and _9_8 (upload id, changed manually).
			int fSizeOfSingle = mActualDatabaseUserColumns.sizeOfSingle();
			int fNextIdx = fSizeOfSingle;
			// unique indexes on the first two system columns
			fIndexes[fNextIdx++] = new ZIndexDefinition(fTableName + "_" + (fSizeOfSingle + 0), new ZColumnDefinition[] {fColumns[fSizeOfSingle + 0]}, true); //$NON-NLS-1$
			fIndexes[fNextIdx++] = new ZIndexDefinition(fTableName + "_" + (fSizeOfSingle + 1), new ZColumnDefinition[] {fColumns[fSizeOfSingle + 1]}, true); //$NON-NLS-1$
			// index on the fifth system column
			fIndexes[fNextIdx++] = new ZIndexDefinition(fTableName + "_" + (fSizeOfSingle + 4), new ZColumnDefinition[] {fColumns[fSizeOfSingle + 4]}, false); //$NON-NLS-1$
			// combined index on the seventh and sixth system columns
			fIndexes[fNextIdx] = new ZIndexDefinition(fTableName + "_" + (fSizeOfSingle + 6) + "_" + (fSizeOfSingle + 5), new ZColumnDefinition[] {fColumns[fSizeOfSingle + 6], fColumns[fSizeOfSingle + 5]}, false); //$NON-NLS-1$ //$NON-NLS-2$

			ZTableWithIndexes fTable = new ZTableWithIndexes(fTableName, fColumns, "ListContainer subscribers table", fIndexes);
			mDatabaseTable = new DatabaseTableWithIndexes(fTable);
		}
		finally
		{
			try
			{
				// Release failures are swallowed; failures while building the table still
				// propagate.
				LUIMain.releaseMainDBConnection(fConn);
			}
			catch (Exception e)
			{
				//do nothing
			}
		}
	}

	/**
	 * @param fSysColNames names of the system columns
	 * @return array of definitions of the system columns
	 */
	@Override
	public ZColumnDefinition[] defineSystemColumns(String[] fSysColNames)
	{
		// Length comes from the it030 definitions, so fSysColNames needs at least that many
		// entries.
		ZColumnDefinition[] fColumns = new ZColumnDefinition[com.mitevik.lui.hosted.model.it030.ListContainerTableWrapper.SUBSCRIBERS_TABLE_SYSTEM_COLS.length];
		for(int i=0; i<fColumns.length; i++)
		{
			@SuppressWarnings("nls")
			ZColumnDefinition fTempCol = new ZColumnDefinition(fSysColNames[i], com.mitevik.lui.hosted.model.it030.ListContainerTableWrapper.SUBSCRIBERS_TABLE_SYSTEM_COLS[i]);
			fColumns[i] = fTempCol;
		}
		return fColumns;
	}

	/**
	 * get name of database table, which is wrapped by this object
	 * @return name of database table associated with this object
	 * @see com.mitevik.lui.hosted.model.it019.HostedObjectTableWrapper#getTableName()
	 */
	@Override
	@SuppressWarnings("nls")
	public String getTableName()
	{
		// With seq no "42" this gives "LUI_LCSUBS42".
		return ListContainer.SUBSCRIBER_TABLE_PREFIX + mContainerSeqNo;
	}
}
