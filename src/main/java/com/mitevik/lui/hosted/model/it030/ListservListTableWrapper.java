/*
 * Builds the database table layout for a listserv list's subscriber table. initWrapper reads the
 * stored database version and the list's name column indexes to choose the system columns. It then
 * calls initWrapperWithSystemColumns, which merges the user columns, turns each system column into
 * a nullable definition and creates the DatabaseTable from getTableDefinition. getTableDefinition
 * and getIndexDefinitions both derive their column definitions from the merged user columns and
 * the system column fields, so those fields must be filled first. Both init methods are
 * synchronized and dereference mMyList.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.HostedObjectSystemColumn;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.UserColumns;

import java.sql.Connection;
import java.sql.SQLException;

public class ListservListTableWrapper
	extends
		HostedListTableWrapper
{
	private static final long serialVersionUID = 4920983177640257988L;

	/**
	 * Current system column order, with the change-source column last; initWrapper uses it for
	 * database versions above 24, sometimes with the full-name column appended.
	 */
	public static final HostedObjectSystemColumn[] DB_TABLE_SYSTEM_COLS = new HostedObjectSystemColumn[]
	{
		HostedObjectSystemColumn.SEQ_NO,
		HostedObjectSystemColumn.UEMAIL,
		HostedObjectSystemColumn.SUBSCRIPTION_OPTIONS,
		HostedObjectSystemColumn.SUBSCRIBE_TIME, 
		HostedObjectSystemColumn.SYSTEM_PASSWORD,
		HostedObjectSystemColumn.CHANGED_MANUALLY,
		HostedObjectSystemColumn.UPLOAD_ID,
		HostedObjectSystemColumn.SUBSCRIPTION_CHANGE_SOURCE
	};

	/**
	 * Appended as the last system column for database versions above 50, and for older versions
	 * when the list has a compound name.
	 */
	public static final HostedObjectSystemColumn DB_TABLE_FULL_NAME_SYSTEM_COL = HostedObjectSystemColumn.FULL_NAME;

	//
	//	old systemcolumns without 'change source' 
	//

	public static final HostedObjectSystemColumn[] DB_TABLE_SYSTEM_COLS_V24 = new HostedObjectSystemColumn[]
	{
		HostedObjectSystemColumn.SEQ_NO,
		HostedObjectSystemColumn.UEMAIL,
		HostedObjectSystemColumn.SUBSCRIPTION_OPTIONS,
		HostedObjectSystemColumn.SUBSCRIBE_TIME, 
		HostedObjectSystemColumn.SYSTEM_PASSWORD,
		HostedObjectSystemColumn.CHANGED_MANUALLY,
		HostedObjectSystemColumn.UPLOAD_ID
		
	};
		
	/**
	 * The list is assigned straight to the field after construction instead of through the
	 * constructor; initWrapper is what later fills the column fields, and it reads mMyList, so the
	 * assignment has to happen before that call.
	 */
	public static Object createFromOld(
		HostedListservList pMyList
		)
	{
		final HostedListTableWrapper wrap = new ListservListTableWrapper(null); //list is a dummy as we don't need it here, but only in initWrapper

		wrap.mMyList = pMyList;

		return wrap;
	}

	public ListservListTableWrapper(
		HostedListBase pMyList
		)
	{
		super(pMyList);
	}

	public synchronized void initWrapper(
		String pTableName,
		UserColumns pInitialUserCols
		) throws InternalServerException
	{
		// The connection is closed by try-with-resources only after initWrapperWithSystemColumns
		// has used it to define the system columns.
		try(Connection con = LUIMain.getMainDBConnection()){
			
			final Integer dbVersion
				= (Integer) LUIMain.getStore().get(
					"LUIMain.Version"
					);
			
			HostedObjectSystemColumn[] systemColumnsToUse;
			
			// Above version 50 the full-name column is appended whatever the name columns are,
			// giving 9 entries.
			if (dbVersion.intValue() > 50)
			{
				systemColumnsToUse = new HostedObjectSystemColumn[DB_TABLE_SYSTEM_COLS.length + 1];
				System.arraycopy(DB_TABLE_SYSTEM_COLS, 0, systemColumnsToUse, 0, DB_TABLE_SYSTEM_COLS.length);
				systemColumnsToUse[systemColumnsToUse.length - 1] = DB_TABLE_FULL_NAME_SYSTEM_COL;
			}
			else if(dbVersion.intValue() > 24) {
				// Only a list with exactly one name column index leaves out the full-name column;
				// a null array or one with several entries counts as compound. Example: version 30
				// with indexes {2} yields the 8 base columns, and with {2,3} it yields 9.
				if (
					this.mMyList.getmNameColumnIndexes() != null
					&&
					this.mMyList.getmNameColumnIndexes().length == 1
				)
				{
					systemColumnsToUse = DB_TABLE_SYSTEM_COLS;
				}
				else	// we have a compound name ...
				{
					systemColumnsToUse = new HostedObjectSystemColumn[DB_TABLE_SYSTEM_COLS.length + 1];
					System.arraycopy(DB_TABLE_SYSTEM_COLS, 0, systemColumnsToUse, 0, DB_TABLE_SYSTEM_COLS.length);
					systemColumnsToUse[systemColumnsToUse.length - 1] = DB_TABLE_FULL_NAME_SYSTEM_COL;
				}
			}
			else 
			{
				// Versions 24 and below use the list without the change-source column: 7 columns
				// for a single name column, or 8 once the full-name column is appended.
				if (
					this.mMyList.getmNameColumnIndexes() != null
					&&
					this.mMyList.getmNameColumnIndexes().length == 1
				)
				{
					systemColumnsToUse = DB_TABLE_SYSTEM_COLS_V24;
				}
				else	// we have a compound name ...
				{
					systemColumnsToUse = new HostedObjectSystemColumn[DB_TABLE_SYSTEM_COLS_V24.length + 1];
					System.arraycopy(DB_TABLE_SYSTEM_COLS_V24, 0, systemColumnsToUse, 0, DB_TABLE_SYSTEM_COLS_V24.length);
					systemColumnsToUse[systemColumnsToUse.length - 1] = DB_TABLE_FULL_NAME_SYSTEM_COL;
				}
				
			}

			initWrapperWithSystemColumns(
				pInitialUserCols,
				systemColumnsToUse,
				con
				);
		} catch (SQLException | ZXObjectStoreException e){
			// SQL and object store failures both surface as a single InternalServerException.
			throw new InternalServerException(
					"Unable to initialize table", 
					e
			);
		}
	}

	/**
	 * The counts and merged columns must be set before the DatabaseTable is built, because
	 * getTableDefinition reads mActualDatabaseUserColumns and mSystemColumns.
	 */
	public synchronized void initWrapperWithSystemColumns(
		UserColumns						pInitialUserCols,
		HostedObjectSystemColumn[]		pSystemCols,
		Connection						pConnection
		) throws SQLException
	{
		this.mContainerUserColumnCountOfAll = pInitialUserCols.sizeOfAll();
		this.mContainerUserColumnCountOfSingle = pInitialUserCols.sizeOfSingle();

		// The database user columns are the initial columns followed by the list's own user
		// columns.
		this.mActualDatabaseUserColumns = new UserColumns();
		this.mActualDatabaseUserColumns.addAll(pInitialUserCols);
		this.mActualDatabaseUserColumns.addAll(this.mMyList.getmUserColumns());
		this.mActualDatabaseUserColumns.petrify();

		ZColumnDefinition[] systemColumnDefs = defineSystemColumns(
			pSystemCols,
			pConnection
			);

		this.mSystemColumns = new ZColumnDefinition[systemColumnDefs.length];

		for (int i = 0; i < this.mSystemColumns.length; i++)
		{
			ZColumnDefinition currentSysCol = systemColumnDefs[i];

			// Each system column definition is copied with NullableType.AS_NULL, so every system
			// column in the table is declared nullable.
			this.mSystemColumns[i]
				= new ZColumnDefinition(
					currentSysCol,
					NullableType.AS_NULL
					);
		}

		// This runs last because getTableDefinition depends on every field set above.
		mDatabaseTable = new DatabaseTable(
			getTableDefinition()
			);
	}

	public ZTableWithIndexes getTableDefinition()
	{
		// The list must already have its sequence number; with assertions enabled, calling this
		// earlier fails here.
		assert (this.mMyList.getmSeqNo() != null) : 
			"List Seq-No must be assigned first (in store method)";

		ZColumnDefinition[] colDefinitions = HostedUtil.getColumnDefinitions(
			this.mActualDatabaseUserColumns,
			0,
			this.mSystemColumns
			);

		return new ZTableWithIndexes(
			this.getTableName(),
			colDefinitions,
			"HostedListservList table",
			getIndexDefinitions()
			);
	}

	public ZIndexDefinition[] getIndexDefinitions()
	{
		ZColumnDefinition[] colDefinitions = HostedUtil.getColumnDefinitions(
			this.mActualDatabaseUserColumns,
			0,
			this.mSystemColumns
			);

		ZIndexDefinition[] allIndexDefinitions;
		int	i = 0;

		// The size is sizeOfSingle() plus 5. Example: with sizeOfSingle() 3, slot 0 holds the
		// first index, slots 1 and 2 come from the loop, and slots 3 to 7 hold the five
		// system-column indexes.
		allIndexDefinitions = new ZIndexDefinition[this.mActualDatabaseUserColumns.sizeOfSingle() + 5];

		// index - SeqNo

		allIndexDefinitions[i++] = new ZIndexDefinition(
			getIndexNameForNewIndexToCreate(), // one is always needed
			new ZColumnDefinition[]
			{
				colDefinitions[0], // !SeqNo!
			},
			true
			);

		// indexes - [all user comment columns], SeqNo

		for (int iIndex = 1; iIndex < this.mActualDatabaseUserColumns.sizeOfSingle(); ++iIndex)
		{
			allIndexDefinitions[i++] = new ZIndexDefinition(
				getIndexNameForNewIndexToCreate(),
				new ZColumnDefinition[]
				{
					colDefinitions[iIndex], // next comment column
					colDefinitions[0], // !SeqNo!
				},
				true
				);
		}
		// i is reset to sizeOfSingle(), which is the slot right after the loop's last entry when
		// sizeOfSingle() is at least 1.
		final int startSystemIndex = this.mActualDatabaseUserColumns.sizeOfSingle();
		i = startSystemIndex;

		// index - UEMAIL

		allIndexDefinitions[i++] = new ZIndexDefinition(
			getIndexNameForNewIndexToCreate(), // one is always needed
			new ZColumnDefinition[]
			{
				colDefinitions[startSystemIndex + 0], // !UEMAIL!
			},
			true
			);

		// index - SUBSCRIBE_TIME

		allIndexDefinitions[i++] = new ZIndexDefinition(
			getIndexNameForNewIndexToCreate(), // one is always needed
			new ZColumnDefinition[]
			{
				colDefinitions[startSystemIndex + 1], // !SUBSCRIBE_TIME!
			},
			true
			);

		// index - SYSTEM_PASSWORD

		allIndexDefinitions[i++] = new ZIndexDefinition(
			getIndexNameForNewIndexToCreate(), // one is always needed
			new ZColumnDefinition[]
			{
				colDefinitions[startSystemIndex + 2], // !SYSTEM_PASSWORD!
			},
			false
			);

		// index - CHANGED_MANUALLY / SeqNo

		allIndexDefinitions[i++] = new ZIndexDefinition(
			getIndexNameForNewIndexToCreate(), // one is always needed
			new ZColumnDefinition[]
			{
				colDefinitions[startSystemIndex + 3], // !CHANGED_MANUALLY!
				colDefinitions[0], // !SEQ_NO!
			},
			true
			);
		// index -  UPLOAD_ID

		allIndexDefinitions[i++] = new ZIndexDefinition(
			getIndexNameForNewIndexToCreate(), // one is always needed
			new ZColumnDefinition[]
			{
				colDefinitions[startSystemIndex + 6], // !UPLOAD_ID!
				colDefinitions[startSystemIndex + 5],
			},
			false
			);

		return allIndexDefinitions;
	}

	/**
	 * Returns true whatever connection and table name are passed; neither argument is read.
	 */
	protected boolean isTableUsedBySubscriberRecords(
			Connection	pCon,
			String		pTableName
			)
	throws
		SQLException
	{
		// the list's table always holds subscriber records
		
		return true;
	}
		
}
