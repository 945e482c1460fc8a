/*
 * Converts the database table of a hosted container or list to a new column layout as a resumable
 * sequence of steps, with progress kept in the conversion info table and the registry.
 * restartPendingConversions scans that table, removes rows whose container or list is gone, and
 * starts a Converter for each remaining row while holding the gatekeeper and container locks. A
 * Converter reads its progress flags from the database in startConversion, applies the new model
 * and closes the object, then run walks the steps in enum order: alter, create temp table, move
 * rows in chunks, flag the rename, rename back, reopen, delete the record. cleanUpAfterDelete
 * removes registry and table traces for a deleted object.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.SyncedThread;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.DatabaseTableWithIndexes;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.ZTable;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.HostedTableConversionInfoTable;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.HostedObjectConversionStepBase;
import com.mitevik.lui.hosted.model.it019.MultiValueSelectionListSource;
import com.mitevik.lui.hosted.model.it019.PredefinedProfileFieldType;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it019.ZTableConversionInfo;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.HostedRecipientList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.LookupTableFolderTree;
import com.mitevik.lui.hosted.model.it030.LookupTableTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.ScopeLevelListservConnector;
import com.mitevik.lui.model.it019.CacheScope;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * This class takes care of converting original into temp tables as well as moving data and renaming temp tables
 * back to originals
 * 
 * Note that this is used only for legacy conversion at startup
 * 
 */
@Deprecated
public class TableConverter {

	/**
	 * Separates container and list sequence numbers in the keys built by getKey.
	 */
	private static final String KEY_SEPARATOR = "#";

	/**
	 * All members are static, so no instances are created.
	 */
	private TableConverter() {

	}

	/**
	 * Builds the key under which a converter is registered in ACTIVE_CONVERTERS. A list in
	 * container 12 with sequence number 5 gives "12#5", while container 12 itself gives just "12",
	 * so a container and its lists get different keys.
	 */
	private static String getKey(HostedObjectBase object) {
		if (object instanceof HostedListBase) {
			return object.getListContainerSeqNo() + KEY_SEPARATOR + object.getmSeqNo();
		} else {
			return object.getmSeqNo();
		}
	}

	/**
	 * The registry entry is removed first; if that fails, the database row is left untouched and
	 * the method throws before reaching the second block.
	 */
	public static void cleanUpAfterDelete(HostedObjectBase oldObject) throws InternalServerException {
		try {
			if (oldObject instanceof ListContainer) {
				// A container's conversion info sits directly under its own subkey, while a list's
				// sits one level deeper under container then list.
				LUIMain.getRegistry().delete(LUIReg.Key.DEFAULT.subkey(oldObject.getmSeqNo()), LUIReg.Entry.CONVERSION_INFO);
			} else {
				LUIMain.getRegistry().delete(LUIReg.Key.DEFAULT.subkey(oldObject.getListContainerSeqNo()).subkey(oldObject.getmSeqNo()),
						LUIReg.Entry.CONVERSION_INFO);
			}
		} catch (ZXObjectStoreException e1) {
			throw new InternalServerException("Error when cleaning up traces of table conversion", e1);
		}
		try (Connection connection = LUIMain.getMainDBConnection()) {
			if (oldObject instanceof ListContainer) {
				// Passing null for the list targets only the container-level row (list_seq_no is
				// null), so rows for the container's lists stay in place.
				deleteConversionTableEntry(connection, oldObject.getmSeqNo(), null);
			} else {
				deleteConversionTableEntry(connection, oldObject.getListContainerSeqNo(), oldObject.getmSeqNo());
			}
		} catch (SQLException ex) {
			throw new InternalServerException("Error when cleaning up traces of table conversion", ex);
		}
	}

	/**
	 * A null listSeqNo selects the container-level row, and any other value selects one list row.
	 * Both numbers are parsed with Integer.parseInt, so a non-numeric sequence number throws
	 * NumberFormatException before any SQL runs. The delete is committed right away on the given
	 * connection.
	 */
	private static void deleteConversionTableEntry(Connection connection, String containerSeqNo, String listSeqNo) throws SQLException {
		String sql;
		if (listSeqNo == null) {
			sql = "delete from " + HostedTableConversionInfoTable.name() + " where container_seq_no=? and list_seq_no is null";
		} else {
			sql = "delete from " + HostedTableConversionInfoTable.name() + " where container_seq_no=? and list_seq_no=?";
		}

		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setInt(1, Integer.parseInt(containerSeqNo));
			if (listSeqNo != null) {
				statement.setInt(2, Integer.parseInt(listSeqNo));
			}
			statement.executeUpdate();
			connection.commit();
		}
	}

	
	/**
	 * Restarts the conversions still recorded in the conversion info table and removes entries whose container or list
	 * no longer exists
	 * 
	 * @throws SQLException
	 * @throws InternalServerException
	 */
	public static void restartPendingConversions() throws SQLException, InternalServerException {
		// Missing containers and lists are collected while the scan's result set is open, and
		// their rows are deleted only after the scan's statement has been closed.
		try (Connection connection = LUIMain.getMainDBConnection()) {
			Vector<ZDeletedObject> deletedObjects = new Vector<>();
			try (Statement statement = connection.createStatement()) {
				ResultSet resultSet = statement.executeQuery("select container_seq_no, list_seq_no from " + HostedTableConversionInfoTable.name());
				while (resultSet.next()) {
					// Sequence numbers are stored as integers but the caches are keyed by strings,
					// so the column is converted here.
					String containerSeqNo = String.valueOf(resultSet.getInt(1));
					ListContainer container = LUIMain.getListContainerCache().getEntry(null, containerSeqNo);
					if (container == null) {
						deletedObjects.add(new ZDeletedObject(containerSeqNo));
					} else {
						// getInt returns 0 for a SQL null, so listSeqNo reads "0" for a
						// container-level row; the wasNull check below, which refers to this read,
						// is what tells the two cases apart.
						String listSeqNo = String.valueOf(resultSet.getInt(2));
						// The gatekeeper, the owner's multi-container lock and the container write
						// lock are held only while startConversion runs. With runNow false, the
						// conversion itself continues on a separate thread after these locks are
						// released.
						try (Gatekeeper blah = LUIMain.GATEKEEPER.enter();
								Sync.Lock lock1 = Sync.getLock(ListContainerCache.MULTI_CONTAINER_LOCK, container.getmOwner());
								Sync.Lock lock2 = Sync.getWriteLock(container)) {
							// A null list_seq_no marks a conversion of the container itself rather
							// than of one of its lists.
							if (resultSet.wasNull()) {
								LUIMain.sLogger.log(container, "Found legacy pending table conversion for container, restarting now...");
								ZTableConversionInfo conversionInfo = (ZTableConversionInfo) LUIMain.getRegistry().get(
										LUIReg.Key.DEFAULT.subkey(container.getmSeqNo()), LUIReg.Entry.CONVERSION_INFO);
								Converter converter = new Converter(container, conversionInfo);
								// runNow is false, so the converter runs on its own thread and the
								// scan moves on to the next row. There is no session because this
								// runs at startup.
								converter.startConversion(connection, false, null);
							} else {
								HostedListBase list = container.getHostedList(listSeqNo);
								if (list != null) {
									LUIMain.sLogger.log(list, "Found legacy pending table conversion for list, restarting now...");
									ZTableConversionInfo conversionInfo = (ZTableConversionInfo) LUIMain.getRegistry().get(
											LUIReg.Key.DEFAULT.subkey(container.getmSeqNo()).subkey(list.getmSeqNo()), LUIReg.Entry.CONVERSION_INFO);
									Converter converter = new Converter(list, conversionInfo);
									converter.startConversion(connection, false, null);
								} else {
									// The container exists but the list does not, so only this
									// list's row is queued for removal.
									deletedObjects.add(new ZDeletedObject(containerSeqNo, listSeqNo));
								}
							}
						} catch (ZXObjectStoreException e) {
							throw new InternalServerException(e);
						}
					}
				}
			}
			if (!deletedObjects.isEmpty()) {
				// With no list condition, this base statement removes every row of the container,
				// including rows for its lists. That is the wanted result when the container
				// itself is gone.
				String sql = "delete from " + HostedTableConversionInfoTable.name() + " where container_seq_no=?";
				for (ZDeletedObject deletedObject : deletedObjects) {
					String thisSql = sql;
					if (deletedObject.mListSeqNo == null) {
						LUIMain.sLogger.log("Found pending legacy table conversion for container " + deletedObject.mContainerSeqNo
								+ " but container not found");
					} else {
						LUIMain.sLogger.log("Found pending legacy table conversion for list " + deletedObject.mListSeqNo + " in container "
								+ deletedObject.mContainerSeqNo + " but list not found");
						// For a missing list the extra condition limits the delete to that list's
						// row.
						thisSql += " and list_seq_no=?";
					}
					try (PreparedStatement statement = connection.prepareStatement(thisSql)) {
						statement.setInt(1, deletedObject.mContainerSeqNo);
						if (deletedObject.mListSeqNo != null) {
							statement.setInt(2, deletedObject.mListSeqNo);
						}
						statement.execute();
					}
				}
				// All queued deletions are committed together once the loop has finished.
				connection.commit();
			}
		}
	}

	/**
	 * Holds a conversion row whose container or list no longer exists. A null mListSeqNo means the
	 * whole container is missing.
	 */
	private static class ZDeletedObject {

		private final Integer mContainerSeqNo;
		private final Integer mListSeqNo;

		/**
		 * @param containerSeqNo
		 *            Container no (no list seq no)
		 */
		private ZDeletedObject(String containerSeqNo) {
			// Integer.valueOf throws NumberFormatException on a non-numeric string, though the
			// values here come from getInt and are always numeric.
			mContainerSeqNo = Integer.valueOf(containerSeqNo);
			mListSeqNo = null;
		}

		/**
		 * @param containerSeqNo
		 *            Container no
		 * @param listSeqNo
		 *            list no
		 */
		private ZDeletedObject(String containerSeqNo, String listSeqNo) {
			mContainerSeqNo = Integer.valueOf(containerSeqNo);
			mListSeqNo = Integer.valueOf(listSeqNo);
		}
	}

	/**
	 * Runs one conversion as a thread. Use startConversion, never start, since the overridden
	 * start throws. The progress flags below are read from the database and tables in
	 * startConversion and are updated after each step, so getCurrentStep can choose the next step.
	 * This lets a conversion broken off mid-way resume from the right place.
	 */
	public static class Converter extends SyncedThread {

		/**
		 * Listed in the order in which run checks and executes the steps.
		 */
		private enum ConversionStep {
			CLOSE_OBJECT_AND_APPLY, ALTER_TABLE, CREATE_NEW_TABLE, MOVE_DATA_AND_DROP_ORI_TABLE, SET_RENAME_FLAG, RENAME_NEW_TABLE, DELETE_REGISTRY_INFO_AND_OPEN_OBJECT, DELETE_CONVERSION_ENTRY
		}

		/**
		 * Set by the constructors after delegation; for a list conversion it is the list's
		 * container.
		 */
		protected ListContainer mContainer;
		/**
		 * Stays null for a container conversion. Every SQL branch and store call uses that null to
		 * pick the container-level path.
		 */
		protected HostedListBase mList;
		/**
		 * The object in its pre-conversion form, taken from the conversion steps; it is the new
		 * object itself when no old object was recorded.
		 */
		private final HostedObjectBase mOldObject;
		private final HostedObjectBase mNewObject;
		private final ZTableConversionInfo mConversionInfo;
		/**
		 * System columns of the old table layout, captured in initOldObject and used by moveData
		 * to read old rows.
		 */
		private ZColumnDefinition[] mOldSystemColumns;
		private boolean mObjectIsClosed;
		/**
		 * Mirrors the rename_step column, which is set in the database before the temp table is
		 * renamed, so a restart after that point goes straight to the rename.
		 */
		private boolean mRenameStepReached;
		private boolean mOriTableExists;
		private boolean mNewTableExists;
		private DatabaseTable mOriDatabaseTable;
		private DatabaseTableWithIndexes mTempTableDuringConversion;
		private String mNewTableName;
		private String mOriSeqNoColumnName;
		/**
		 * Fixed at construction, whereas mAlterTablePending is cleared in run once the alter step
		 * has been passed.
		 */
		private final boolean mAlterTableRequired;
		private boolean mAlterTablePending;
		private boolean mApplyNewColumnsPending;
		private final String mKey;
		/**
		 * Set by abort and checked before each row in moveData.
		 */
		private boolean mAbort;

		/**
		 * Appended to the original table name to name the temporary table, so a table named X gets
		 * a temp table named XT.
		 */
		public static final String TEMP_NAME_SUFFIX = "T";
		/**
		 * Shared monitor for all converters: abort waits on it and run notifies it when any
		 * conversion finishes.
		 */
		private static final Object ABORT_SYNC = new Object();

		// keep track of active instances by their key
		private static final Hashtable<String, Converter> ACTIVE_CONVERTERS = new Hashtable<>();

		/**
		 * 
		 * @param container
		 * @param conversionInfo
		 * @throws InternalServerException
		 */
		private Converter(ListContainer container, ZTableConversionInfo conversionInfo) throws InternalServerException {
			// Delegates first, then records the container; mList stays null.
			this((HostedObjectBase) container, conversionInfo);
			mContainer = container;
		}

		/**
		 * 
		 * @param list
		 * @param conversionInfo
		 * @throws InternalServerException
		 */
		private Converter(HostedListBase list, ZTableConversionInfo conversionInfo) throws InternalServerException {
			this((HostedObjectBase) list, conversionInfo);
			mContainer = list.getListContainer();
			mList = list;
		}

		/**
		 * The thread is named after the object's sequence number so it can be told apart in logs.
		 */
		private Converter(HostedObjectBase newObject, ZTableConversionInfo conversionInfo) throws InternalServerException {
			super("TableConverterThread-" + newObject.getmSeqNo());

			mConversionInfo = conversionInfo;
			mNewObject = newObject;
			
			// The conversion steps may supply the old object; otherwise old and new object are the
			// same instance.
			HostedObjectBase oldList = (mConversionInfo != null) ? mConversionInfo.mConversionSteps.getOldHostedObject() : null;
			if (oldList != null) {
				mOldObject = oldList;
			} else {
				mOldObject = newObject;
			}

			mKey = getKey(mNewObject);
			// Needs mConversionInfo and mOldObject to be assigned, which is why it follows those
			// assignments.
			initOldObject(newObject.getListContainer());

			mAlterTableRequired = conversionInfo != null && conversionInfo.mConversionSteps.isAlterTableRequired();
			mAlterTablePending = conversionInfo != null && conversionInfo.mConversionSteps.isAlterTablePending();
			// Starts as true but is recomputed in startConversion from whether the object is
			// already closed.
			mApplyNewColumnsPending = true;
		}

		/**
		 * Does nothing without conversion info. A list old object is first initialised after load
		 * and bound to the container. Then the wrapper is set up with the container's sequence
		 * number and user columns, so the system columns and full user columns captured here match
		 * the old layout.
		 */
		private void initOldObject(ListContainer container) throws InternalServerException {
			if (mConversionInfo != null) {
				if (mOldObject instanceof HostedListBase) {
					mOldObject.initAfterLoad();
					((HostedListBase) mOldObject).initListAfterLoad(container);
				}
				mOldObject.getmTableWrapper().initWrapper(container.getSeqNo(), container.getmUserColumns());
				mOldSystemColumns = mOldObject.getmTableWrapper().getSystemColumns();
				mConversionInfo.setFullUserColumns(mOldObject);
			}
		}

		/**
		 * Start the conversion, closing the object and applying the new model first if that step is still due
		 * 
		 * @param connection
		 * @param runNow
		 *            True if thread is to be run in current (calling) thread
		 * @param session
		 * @throws InternalServerException
		 */
		public synchronized void startConversion(Connection connection, boolean runNow, HttpSession session) throws InternalServerException {
			try {
				// An object already closed for conversion means the apply-and-close step ran in an
				// earlier attempt, so the new columns are not applied again.
				mObjectIsClosed = mNewObject.ismClosedForConversion();
				mApplyNewColumnsPending = !mObjectIsClosed;

				mOriSeqNoColumnName = mNewObject.getSeqNoColumnName();
				mOriDatabaseTable = mNewObject.getmTableWrapper().getmDatabaseTable();
				// Table names are computed before any step runs so that the table existence checks
				// below can use them.
				mNewTableName = mOriDatabaseTable.getName() + TEMP_NAME_SUFFIX;

				String sql;
				if (mList == null) {
					sql = "select rename_step from " + HostedTableConversionInfoTable.name() + " where container_seq_no=? and list_seq_no is null";
				} else {
					sql = "select rename_step from " + HostedTableConversionInfoTable.name() + " where container_seq_no=? and list_seq_no=?";
				}
				// If the conversion row is missing, the method logs, notifies and returns without
				// starting a thread, so run never executes for this object.
				try (PreparedStatement statement = connection.prepareStatement(sql)) {
					statement.setInt(1, Integer.parseInt(mContainer.getmSeqNo()));
					if (mList != null) {
						statement.setInt(2, Integer.parseInt(mList.getmSeqNo()));
					}
					ResultSet resultSet = statement.executeQuery();
					if (resultSet.next()) {
						mRenameStepReached = resultSet.getBoolean(1);
						// The original table counts as existing only if the object says its table
						// was created and the database confirms it. For example, after a crash
						// between dropping the original and setting the rename flag, this reads
						// false and the new table reads true, which leads to SET_RENAME_FLAG.
						mOriTableExists = mNewObject.ismTableCreated() && DBUtil.checkTableExists(mOriDatabaseTable.getName(), connection);
						mNewTableExists = DBUtil.checkTableExists(mNewTableName, connection);
					} else {
						LUIMain.sLogger
								.logAndNotify(mNewObject,
										"Table converter could not find a conversion info entry for this object - aborting conversion");
						return;
					}
				}

				// Applying the model and closing the object happen in the calling thread before
				// run starts, so the object is closed by the time the table work begins.
				if (getCurrentStep() == ConversionStep.CLOSE_OBJECT_AND_APPLY) {
					LUIMain.sLogger.log(mNewObject, "Conversion step: Updating object model");
					mConversionInfo.mConversionSteps.applyToModel(mNewObject, session);
					// Cleared before closing so getCurrentStep no longer asks for this step once
					// mObjectIsClosed is true.
					mApplyNewColumnsPending = false;
					mNewObject.closeForConversion();
					if (mList == null) {
						mContainer.store(mNewObject.getmOwner());
					} else {
						// A list is stored with its container's sequence number and user columns,
						// while a container stores itself for the owner.
						mList.store(mList.getmOwner(), mContainer.getmSeqNo(), mContainer.getmUserColumns());
						if (mList instanceof HostedListservList) {
							try {
								((HostedListservList) mList).getAndSyncHeaderWithLISTSERV(ScopeLevelListservConnector.getConnector(mList.getmOwner()),
										HostedListservList.HeaderSyncMode.TRANSFER_CHANGES);
							} catch (Exception e) {
								// A failed header sync is only logged, and the conversion goes on
								// because the model has already been stored.
								LUIMain.sLogger
										.log(mNewObject,
												"Conversion step: Object model updated, but unable to update LISTSERV list header, will try again upon next list access");
							}
						}
					}
					mObjectIsClosed = true;
				}

				// With runNow true, the whole conversion runs synchronously in the caller, still
				// inside this synchronized method.
				if (runNow) {
					run();
				} else {
					// Calls Thread.start directly, because this class's start override throws.
					super.start();
				}
			} catch (SQLException e) {
				throw new InternalServerException("Unable to start conversion", e);
			}
		}

		@Override
		public synchronized void start() {
			throw new UnsupportedOperationException("Call startConversion instead");
		}

		@Override
		public void run() {
			// The connection is closed by try-with-resources when run ends, whether or not it
			// succeeds.
			try (Gatekeeper blah = LUIMain.GATEKEEPER.enterByForce(); Connection connection = LUIMain.getMainDBConnection()) {
				// Registered before any step, so abort can find the running converter by its key;
				// it is removed in the finally block.
				ACTIVE_CONVERTERS.put(mKey, this);
				notifyEnter();
				SystemDatabasePlugin dbPlugin = LUIMain.getMainDBPlugin();

				// create DTO for temp table
				if (mConversionInfo != null && mConversionInfo.mConversionSteps.isTableAndSubscriberValueConversionRequired()) {
					ZTable oriTableDef = mNewObject.getmTableWrapper().getmDatabaseTable().getTableDefinition();
					ZIndexDefinition[] indexDefs = mNewObject.getmTableWrapper().getIndexDefinitions();
					ZTableWithIndexes newTableDefinition = new ZTableWithIndexes(mNewTableName, oriTableDef.mColumns, oriTableDef.mDescription
							+ " (temporary table for conversion)", indexDefs);
					mTempTableDuringConversion = new DatabaseTableWithIndexes(newTableDefinition);
				}

				// alter table
				if (mConversionInfo != null) {
					// Runs whenever conversion info exists, even if the alter step is skipped on a
					// resumed run, so subscriber data is prepared before any column change.
					mConversionInfo.mConversionSteps.prepareSubscriberDataForAlterTable(connection, mNewObject);
				}
				if (getCurrentStep() == ConversionStep.ALTER_TABLE) {
					LUIMain.sLogger.log(mNewObject, "Conversion step: Modifying original table columns and indexes (if necessary)");
					// The list's sequence number is passed only for list conversions; containers
					// pass null.
					mConversionInfo.mConversionSteps.alterTable(mNewObject, mContainer.getListContainerSeqNo(),
							(mNewObject instanceof HostedListBase) ? mNewObject.getmSeqNo() : null, mConversionInfo);
				}
				// Cleared whether or not the alter step ran. Every later step in getCurrentStep
				// requires !mAlterTablePending, so without this the sequence would stop here.
				mAlterTablePending = false;
				if (mConversionInfo != null) {
					mConversionInfo.mConversionSteps.convertSubscriberDataAfterAlterTable(connection, mNewObject);
				}

				// create new table
				if (getCurrentStep() == ConversionStep.CREATE_NEW_TABLE) {
					if (mConversionInfo.mConversionSteps.isTableAndSubscriberValueConversionRequired()) {
						LUIMain.sLogger.log(mNewObject, "Conversion step: Creating new table(s)");

						// create multi value mapping tables first
						UserColumns newUserColumns = mNewObject.getmUserColumns();
						// Mapping tables for multi-value suggestion columns are created before the
						// temp table that refers to them.
						for (int i = 0; i < newUserColumns.sizeOfAll(); i++) {
							UserColumnDefinition userColumnDefinition = newUserColumns.getFromAll(i);
							if (userColumnDefinition.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
								((MultiValueSelectionListSource)userColumnDefinition.getmSelectionListSource()).createMappingTable(connection);
							}
						}

						mTempTableDuringConversion.checkIfTableExistsAndInitIfNecessary(connection, true);
					} else {
						LUIMain.sLogger.log(mNewObject, "Conversion step: New table not necessary");
					}
					// Set even when no new table was created, so getCurrentStep moves on to
					// MOVE_DATA_AND_DROP_ORI_TABLE, which then logs that no move is needed.
					mNewTableExists = true;
				}

				CacheScope ownerScope = mNewObject.getmOwner();

				// move data and drop original table
				if (getCurrentStep() == ConversionStep.MOVE_DATA_AND_DROP_ORI_TABLE) {
					if (mConversionInfo.mConversionSteps.isTableAndSubscriberValueConversionRequired()) {
						LUIMain.sLogger.log(mNewObject, "Conversion step: Moving data");

						// re-init wrappers of old and new object
						try (Sync.Lock lock = Sync.getReadLock(mContainer)) {
							initOldObject(mContainer);
							mNewObject.getmTableWrapper().initWrapper(mNewObject.getListContainerSeqNo(), mNewObject.getListContainer().getmUserColumns());
							mOriDatabaseTable = mNewObject.getmTableWrapper().getmDatabaseTable();
						}
						// If moveData throws, the original table is not dropped and the flags are
						// left unchanged, so a restart returns to this step. Rows already moved
						// have been deleted from the original and committed.
						moveData(connection);

						// if we've made it to this step, then move of data was successful
						LUIMain.sLogger.log(mNewObject, "Conversion step: Dropping original table(s)");

						// old columns are needed to delete multi value mapping tables no longer used by the new columns
						UserColumns newUserColumns = mNewObject.getmUserColumns();
						UserColumns mappingOldUserColumns = mConversionInfo.mOldUserColumns;
						// An old multi-value mapping table is dropped only if no multi-value
						// column in the new layout uses a mapping table with the same name.
						for (int i = 0; i < mappingOldUserColumns.sizeOfAll(); i++) {
							UserColumnDefinition userColumn = mappingOldUserColumns.getFromAll(i);
							if (userColumn.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
								MultiValueSelectionListSource source = (MultiValueSelectionListSource)userColumn.getmSelectionListSource();
								MultiValueSelectionListSource.MappingTable mappingTable = source.getmMappingTable();
								boolean tableStillNeeded = false;
								for (int j = 0; j < newUserColumns.sizeOfMulti(); j++) {
									UserColumnDefinition newUserColumn = newUserColumns.getFromMulti(j);
									MultiValueSelectionListSource newSource = (MultiValueSelectionListSource)newUserColumn.getmSelectionListSource();
									MultiValueSelectionListSource.MappingTable newMappingTable = newSource.getmMappingTable();
									if (newMappingTable.getName().equals(mappingTable.getName())) {
										tableStillNeeded = true;
										break;
									}
								}
								if (!tableStillNeeded) {
									dbPlugin.dropTable(mappingTable.getName(), connection);
								}
							}
						}

						// after mapping tables, delete lookup tables of predefined fields no longer used
						for (int i = 0; i < mConversionInfo.mOldUserColumns.sizeOfAll(); i++) {
							UserColumnDefinition userColumn = mConversionInfo.mOldUserColumns.getFromAll(i);
							PredefinedProfileFieldType predefinedType = userColumn.getmPredefinedType();
							if (userColumn.getmSelectionListSource() != null && predefinedType != null) {
								boolean tableStillNeeded = false;
								for (int j = 0; j < newUserColumns.sizeOfAll(); j++) {
									UserColumnDefinition newUserColumn = newUserColumns.getFromAll(j);
									PredefinedProfileFieldType newPredefinedType = newUserColumn.getmPredefinedType();
									if (newPredefinedType == predefinedType) {
										tableStillNeeded = true;
										break;
									}
								}
								if (!tableStillNeeded) {
									SelectionListCache selectionListCache = LUIMain.getSelectionListCache();
									String listSeqNo = userColumn.getmSelectionListSource().getmSelectionListSeqNo();
									DBSelectionList dbList = selectionListCache.getEntry(mNewObject.getmOwner(), listSeqNo);
									if (dbList != null && dbList.getmColumnReferencesCount() < 1) {
										LookupTableFolderTree folderTree = (LookupTableFolderTree)ScopeSharedTreeType.LOOKUP_TABLES.get(mNewObject.getmOwner());
										String key = folderTree.getNodeSeqNoByContent(new LookupTableTreeNodeContent(dbList));
										try {
											// The lookup list is deleted through its folder tree
											// node, and the tree is saved for the owner. If the
											// node is missing, the list is removed from the cache
											// instead.
											folderTree.deleteNode(key, null);
											folderTree.getTreeType().saveForUser(mNewObject.getmOwner(), folderTree);
										} catch (TreeViewTree.NodeNotFoundException ex) {
											// node not in tree, delete the list from the cache directly
											selectionListCache.deleteEntry(mNewObject.getmOwner(), userColumn.getmSelectionListSource().getmSelectionListSeqNo(), true, false);
										}
									}
								}
							}
						}

						// finally drop ori table
						dbPlugin.dropTable(mOriDatabaseTable, connection);
					} else {
						LUIMain.sLogger.log(mNewObject, "Conversion step: Move data not necessary");
						LUIMain.sLogger.log(mNewObject, "Conversion step: Dropping of original table(s) not necessary");
					}
					// Set in both branches; with the original table gone, the next step is
					// SET_RENAME_FLAG.
					mOriTableExists = false;
				}

				// update conversion entry with flag that rename step (after data has been moved from ORI to temp table) has been reached
				if (getCurrentStep() == ConversionStep.SET_RENAME_FLAG) {
					LUIMain.sLogger.log(mNewObject, "Conversion step: Renaming step reached");
					String sql;
					if (mList == null) {
						sql = "update " + HostedTableConversionInfoTable.name() + " set rename_step=? where container_seq_no=? and list_seq_no is null";
					} else {
						sql = "update " + HostedTableConversionInfoTable.name() + " set rename_step=? where container_seq_no=? and list_seq_no=?";
					}
					try (PreparedStatement statement = connection.prepareStatement(sql)) {
						statement.setBoolean(1, true);
						statement.setInt(2, Integer.parseInt(mContainer.getmSeqNo()));
						if (mList != null) {
							statement.setInt(3, Integer.parseInt(mList.getmSeqNo()));
						}
						statement.executeUpdate();
						connection.commit();
					}
					mRenameStepReached = true;
				}

				// rename new table back to original name
				if (getCurrentStep() == ConversionStep.RENAME_NEW_TABLE) {
					if (mConversionInfo.mConversionSteps.isTableAndSubscriberValueConversionRequired()) {
						LUIMain.sLogger.log(mNewObject, "Conversion step: Renaming new table to original name");
						dbPlugin.renameTable(mNewTableName, mOriDatabaseTable.getName(), connection, LUIMain.sLogger);
					} else {
						LUIMain.sLogger.log(mNewObject, "Conversion step: Table rename not necessary");
					}
					// After the rename the original name exists again and the temp name no longer
					// does, which leads to the reopen step.
					mOriTableExists = true;
					mNewTableExists = false;
				}

				// delete registry entry for conversion and open object
				if (getCurrentStep() == ConversionStep.DELETE_REGISTRY_INFO_AND_OPEN_OBJECT) {
					LUIMain.sLogger.log(mNewObject, "Conversion step: Deleting conversion information");
					// The registry entry is deleted before reopening, so a later restart has no
					// conversion info for this object, while the database row still exists until
					// the final step.
					if (mList == null) {
						LUIMain.getRegistry().delete(LUIReg.Key.DEFAULT.subkey(mContainer.getmSeqNo()), LUIReg.Entry.CONVERSION_INFO);
					} else {
						LUIMain.getRegistry().delete(LUIReg.Key.DEFAULT.subkey(mContainer.getmSeqNo()).subkey(mList.getmSeqNo()),
								LUIReg.Entry.CONVERSION_INFO);
					}
					LUIMain.sLogger.log(mNewObject, "Conversion step: Re-opening object after conversion");
					mNewObject.openAfterConversion(connection);
					if (mList == null) {
						mContainer.store(ownerScope);
					} else {
						// re-init the list against its container under a read lock, then store the list only
						try (Sync.Lock lock1 = Sync.getReadLock(mContainer)) {
							mList.initListAfterLoad(mContainer);
							mList.store(mList.getmOwner(), mContainer.getmSeqNo(), mContainer.getmUserColumns());
						}
					}
					// Marks the object open, which with the rename flag set and no temp table
					// makes DELETE_CONVERSION_ENTRY the last step.
					mObjectIsClosed = false;
				}

				// delete entry from table
				if (getCurrentStep() == ConversionStep.DELETE_CONVERSION_ENTRY) {
					LUIMain.sLogger.log(mNewObject, "Conversion step: Deleting conversion record from DB");
					if (mList == null) {
						deleteConversionTableEntry(connection, mContainer.getmSeqNo(), null);
					} else {
						deleteConversionTableEntry(connection, mContainer.getmSeqNo(), mList.getmSeqNo());
					}
				}

				LUIMain.sLogger.log(mNewObject, "Conversion completed successfully");
				// Reached only when every step has run without an exception.
				LUIMain.sChangeLogger.logSaveHostedObject(mNewObject, true);
			} catch (AbortException e) {
				// On abort the conversion row and registry entry remain, so
				// restartPendingConversions can resume from the committed progress later.
				LUIMain.sLogger.log(mNewObject, "Conversion was aborted");
			} catch (TreeViewNode.InnerContentException | TreeViewNode.NodeCannotBeDeletedException | ZXObjectStoreException | SQLException
					| InternalServerException | Error | RuntimeException e) {
				LUIMain.sLogger.logAndNotify(mNewObject, "Error during legacy table conversion after startup: " + Util.getStackTrace(e));
			} finally {
				// notify all threads waiting for abort that this conversion is complete
				synchronized (ABORT_SYNC) {
					ACTIVE_CONVERTERS.remove(mKey);
					ABORT_SYNC.notifyAll();
				}
			}
		}

		/**
		 * Derives the next step from the progress flags, and the first matching rule wins. For a
		 * fresh conversion without alter: open, no rename, no temp table gives
		 * CLOSE_OBJECT_AND_APPLY. Then closed with the original present and no temp table gives
		 * CREATE_NEW_TABLE, then MOVE_DATA_AND_DROP_ORI_TABLE, SET_RENAME_FLAG, RENAME_NEW_TABLE,
		 * DELETE_REGISTRY_INFO_AND_OPEN_OBJECT and DELETE_CONVERSION_ENTRY, as each step updates
		 * its flag.
		 */
		private ConversionStep getCurrentStep() {
			// With alter required, the object is closed while the alter or the new columns are
			// still pending. Without alter, the object is closed only when neither the rename flag
			// nor the temp table shows that the conversion has advanced.
			if (!mObjectIsClosed && (mAlterTableRequired && (mAlterTablePending || mApplyNewColumnsPending) || !mAlterTableRequired && !mRenameStepReached && !mNewTableExists)) {
				return ConversionStep.CLOSE_OBJECT_AND_APPLY;
			}
			if (mObjectIsClosed && mAlterTableRequired && mAlterTablePending) {
				return ConversionStep.ALTER_TABLE;
			}
			if (mObjectIsClosed && !mAlterTablePending && !mRenameStepReached && mOriTableExists && !mNewTableExists) {
				return ConversionStep.CREATE_NEW_TABLE;
			}
			if (mObjectIsClosed && !mAlterTablePending && !mRenameStepReached && mOriTableExists && mNewTableExists) {
				return ConversionStep.MOVE_DATA_AND_DROP_ORI_TABLE;
			}
			if (mObjectIsClosed && !mAlterTablePending && !mRenameStepReached && !mOriTableExists) {
				return ConversionStep.SET_RENAME_FLAG;
			}
			if (mObjectIsClosed && !mAlterTablePending && mRenameStepReached && !mOriTableExists && mNewTableExists) {
				return ConversionStep.RENAME_NEW_TABLE;
			}
			if (mObjectIsClosed && !mAlterTablePending && mRenameStepReached && !mNewTableExists) {
				return ConversionStep.DELETE_REGISTRY_INFO_AND_OPEN_OBJECT;
			}
			if (!mObjectIsClosed && !mAlterTablePending && mRenameStepReached && !mNewTableExists) {
				return ConversionStep.DELETE_CONVERSION_ENTRY;
			}
			// Thrown when no rule matches the flags; run catches it as an Error and logs it.
			throw new Error(); // should never happen
		}

		/**
		 * Move data from original to new table in chunks, converting values and deleting moved rows from the original table
		 * 
		 * @param connection
		 *            The current db connection
		 * @throws SQLException
		 * @throws InternalServerException
		 */
		private void moveData(Connection connection) throws SQLException, InternalServerException, AbortException {
			boolean ok = false;

			// Rows are written with the new object's actual database user columns, which also fix
			// the insert column list below.
			UserColumns newOrTempUserColumns = mNewObject.getmTableWrapper().getmActualDatabaseUserColumns();
			boolean batchInsertSupported = LUIMain.getMainDBPlugin().isBatchInsertSupported(connection);
			String charset = mContainer.getmCharset();

			// Reading uses a second connection put into streaming mode, while inserts, deletes and
			// commits go through the caller's connection.
			try (Connection allowStreamingConnection = LUIMain.getMainDBConnection()) {

				// set connection that executes the select to streaming mode
				LUIMain.getMainDBPlugin().prepareConnectionForStreamingAccess(allowStreamingConnection);

				// read data from original table
				String selectAllSQL = mOriDatabaseTable.getTableDefinition().getSelectSQL() + " order by " + mOriSeqNoColumnName;
				HostedObjectConversionStepBase.ZValues values = new HostedObjectConversionStepBase.ZValues();
				// For a list, the parameter count is the container's user column count; for a
				// container, it is the size of all new user columns.
				HostedObjectConversionStepBase.ZParameters parameters = new HostedObjectConversionStepBase.ZParameters(mList == null,
						(mList != null) ? mContainer.getUserColumnCount() : newOrTempUserColumns.sizeOfAll());
				// Counts the columns placed before the old object's own columns in the select. It
				// stays 0 unless the join below adds container user columns. With 3 container user
				// columns it becomes 3, shifting the seq no and system column reads by 3.
				int columnIndex = 0;
				UserColumns oldJoinedAllUserColumns = mConversionInfo.getOldFullUserColumns();
				ZColumnDefinition[] oldSystemColumns = mOldSystemColumns;

				// A HostedRecipientList becoming a HostedListservList reads a join of container
				// and list. Columns are selected in four phases: container user columns, list user
				// columns, container system columns, then list system columns.
				if (mOldObject instanceof HostedRecipientList && mNewObject instanceof HostedListservList) {
					HostedListBase oldList = (HostedListBase)mOldObject;
					ListContainer container = oldList.getListContainer();
					StringBuilder sb = new StringBuilder();

					// container user columns
					Iterator<UserColumnDefinition> it = container.getmUserColumns().iteratorSingle();
					while (it.hasNext()) {
						UserColumnDefinition item = it.next();
						if (sb.length() > 0) {
							sb.append(',');
						}
						columnIndex++;
						sb.append(container.getTableAlias()).append('.').append(item.getmName());
					}
					LUIMain.sLogger.log(mNewObject, "Legacy conversion, HRL to HLL conversion. Columns to select (phase 1) are: " + sb.toString());

					// list user columns
					it = oldList.getmUserColumns().iteratorSingle();
					while (it.hasNext()) {
						UserColumnDefinition item = it.next();
						if (sb.length() > 0) {
							sb.append(',');
						}
						sb.append(oldList.getTableAlias()).append('.').append(item.getmName());
					}

					LUIMain.sLogger.log(mNewObject, "Legacy conversion, HRL to HLL conversion. Columns to select (phase 2) are: " + sb.toString());

					oldJoinedAllUserColumns = HostedUtil.joinUserColumns(oldList);

					// container system columns
					ZColumnDefinition[] listSystemColumns = container.getmTableWrapper().getSystemColumns();
					// The offset tells the conversion steps how many container system columns come
					// before the list's own system columns.
					parameters = parameters.addOldListSystemColumnsOffset(listSystemColumns.length);
					for (ZColumnDefinition systemColumn : listSystemColumns) {
						if (sb.length() > 0) {
							sb.append(',');
						}
						sb.append(container.getTableAlias()).append('.').append(systemColumn.mName);
					}
					LUIMain.sLogger.log(mNewObject, "Legacy conversion, HRL to HLL conversion. Columns to select (phase 3) are: " + sb.toString());

					// list system columns
					ZColumnDefinition[] listColumns = oldList.getmTableWrapper().getSystemColumns();
					for (ZColumnDefinition listColumn : listColumns) {
						if (sb.length() > 0) {
							sb.append(',');
						}
						sb.append(oldList.getTableAlias()).append('.').append(listColumn.mName);
					}
					LUIMain.sLogger.log(mNewObject, "Legacy conversion, HRL to HLL conversion. Columns to select (phase 4) are: " + sb.toString());

					// The combined system column array follows the same order as phases 3 and 4 of
					// the select, so values are read by position.
					oldSystemColumns = new ZColumnDefinition[listSystemColumns.length + listColumns.length];
					System.arraycopy(listSystemColumns, 0, oldSystemColumns, 0, listSystemColumns.length);
					System.arraycopy(listColumns, 0, oldSystemColumns, listSystemColumns.length, listColumns.length);

					// join data from list and container
					selectAllSQL = mOldObject.getSubscriberAccessSQL(sb.toString(), null) + " order by " + mOldObject.getTableAlias() + "." + mOriSeqNoColumnName;

				} else if (mOldObject instanceof HostedListservList && mNewObject instanceof HostedRecipientList) {
					selectAllSQL = mOldObject.getmTableWrapper().getmDatabaseTable().getTableDefinition().getSelectSQL() + " order by " + mOriSeqNoColumnName;
					LUIMain.sLogger.log(mNewObject, "Legacy conversion, HLL to HRL conversion. Using SQL to read from table with HLL structure");
					parameters = parameters.addOldListUserColumnsOffset(mOldObject.getColumnIndex(ColumnDescriptionType.FIRST_LIST_USER_COL));
				}

				// build sql to write records into the temp table
				StringBuilder sb = new StringBuilder();
				StringBuilder parameterSb = new StringBuilder();
				// The insert lists single user columns first, then system columns, each with one
				// placeholder. User columns A and B plus system column X give "insert into XT
				// (A,B,X) values (?,?,?)".
				for (int i = 0; i < newOrTempUserColumns.sizeOfSingle(); i++) {
					if (sb.length() > 0) {
						sb.append(',');
						parameterSb.append(',');
					}
					sb.append(newOrTempUserColumns.getFromSingle(i).getmName());
					parameterSb.append('?');
				}
				for (ZColumnDefinition systemColumn : mNewObject.getmTableWrapper().getSystemColumns()) {
					if (sb.length() > 0) {
						sb.append(',');
						parameterSb.append(',');
					}
					sb.append(systemColumn.mName);
					parameterSb.append('?');
				}
				String insertSQL = "insert into " + mTempTableDuringConversion.getName() + " (" + sb.toString() + ") values (" + parameterSb.toString()
						+ ")";

				LUIMain.sLogger.log(mNewObject, "Legacy conversion, moveData part: Reading data from original table with SQL: " + selectAllSQL);
				LUIMain.sLogger.log(mNewObject, "Legacy conversion, moveData part: Writing data into new table with SQL: " + insertSQL);

				// open prepared statements for reading rows
				try (PreparedStatement selectStatement = allowStreamingConnection.prepareStatement(LUIMain.getMainDBPlugin().optimizeSQLForLimitedResultRows(
						selectAllSQL, 1000)); PreparedStatement deleteStatement = connection.prepareStatement("delete from "
						+ mOriDatabaseTable.getName() + " where " + mOriSeqNoColumnName + "<=?"); PreparedStatement insertStatement = connection
						.prepareStatement(insertSQL)) {

					// Loops until a pass ends with fewer than 1000 rows. If the last pass reads
					// exactly 1000, one more pass finds no rows and sets ok.
					while (!ok) {

						// read rows step by step
						ResultSet resultSet = selectStatement.executeQuery();
						// Stays -1 when a pass reads no rows, so that pass's delete only matches
						// sequence numbers of -1 or less.
						long lastSeqNo = -1;
						int batchSize = 0;
						for (int i = 0; i < 1000; i++) {
							// The abort flag is checked before each row. Rows of the current pass
							// that were inserted but not yet deleted or committed are left to the
							// open transaction.
							if (mAbort) {
								throw new AbortException();
							} else if (!resultSet.next()) {
								ok = true;
								break;
							}

							// The seq no column is located by adding the join offset to its index
							// in the old table.
							long seqNo = resultSet.getLong(columnIndex + mConversionInfo.mOldSeqNoIndexInTable);
							lastSeqNo = seqNo;

							values.mSystemValues = HostedUtil.getSystemValuesFromResultSet(resultSet, oldSystemColumns, columnIndex
									+ mConversionInfo.mOldSysColStartIndexInTable, charset);
							values.mUserValues = HostedUtil.getUserColumnAllInternalValues(seqNo, resultSet, oldJoinedAllUserColumns,
									mNewObject instanceof HostedListservList, 1, charset, mNewObject.getmOwner(), connection);

							// Values are converted from the old layout to the new one before the
							// insert, using the offsets held in parameters.
							mConversionInfo.mConversionSteps.convertValuesForSubscriberDuringMoveData(seqNo, values, parameters, connection);

							// insert values to db
							mNewObject.getmTableWrapper().setStatementValuesForInsertSubscriberTableRow(insertStatement, charset, newOrTempUserColumns,
									values.mUserValues, 0, values.mSystemValues);

							// batch insert if supported by DB plugin
							if (batchInsertSupported) {
								insertStatement.addBatch();
								// Batches are flushed every 100 rows. With 250 rows in a pass,
								// batches run at 100 and 200, and the remaining 50 are flushed
								// after the loop.
								if (++batchSize == 100) { // use fixed batch size
									insertStatement.executeBatch();
									insertStatement.clearBatch();
									batchSize = 0;
								}
							} else {
								insertStatement.executeUpdate();
							}
						}
						if (batchInsertSupported && batchSize > 0) {
							insertStatement.executeBatch();
							insertStatement.clearBatch();
						}

						resultSet.close();

						// now that data has been re-inserted, delete original rows up to the last moved seq no
						deleteStatement.setLong(1, lastSeqNo);
						deleteStatement.executeUpdate();
						// make sure transaction is committed before continuing to next set of records
						connection.commit();
						allowStreamingConnection.commit();
					}
				}
			}
		}

		/**
		 * If a converter is registered under this key, sets the abort flag and blocks until a
		 * converter notifies ABORT_SYNC on finishing. If none is registered, it returns at once.
		 * An interrupt ends the wait silently.
		 */
		public void abort() {
			synchronized (ABORT_SYNC) {
				Converter thread = ACTIVE_CONVERTERS.get(mKey);
				if (thread != null) {
					mAbort = true;
					// wait until the running conversion has finished
					try {
						ABORT_SYNC.wait();
					} catch (InterruptedException e) {
						// ok to ignore
					}
				}
			}
		}

	}

	/**
	 * Thrown by moveData when the abort flag is set and caught in run, which only logs it.
	 */
	private static class AbortException extends Exception {

	}

}
