/*
 * Alters a hosted object's database table to match a changed set of user columns, in phases.
 * apply() captures the subscriber selection SQL under the old model, but only when the table
 * exists. It then installs the new columns into the model.
 * prepareSubscriberDataForAlterTableInternal uses that captured SQL to fill defaults into columns
 * that became mandatory, so it does nothing unless apply ran first. alterTable drops, renames,
 * adds and modifies columns, shrinking the pending-work vectors and storing the conversion info
 * after each operation. convertSubscriberValuesAfterAlterTableInternal then defaults newly added
 * multi-select columns and recalculates derived fields in committed batches of 1000 subscribers.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.SerializablePair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.hosted.model.SubscriberValuesRecalculationThread;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpSession;

@Deprecated
public class HostedObjectConversionStepAlterTable extends HostedObjectConversionStepBase {
	private static final long serialVersionUID = -326744004144021138L;

	/**
	 * Pairs the new definition of a changed column with whether the old column was NOT NULL in the
	 * database, so updateColumn can be told the previous nullability.
	 */
	public static class ZModifyColumnInformation implements Serializable {
		private static final long serialVersionUID = 6354622998466485247L;
		
		private final UserColumnDefinition mNewColumnDefinition;
		private final boolean mOldColumnWasNotNullInDatabase;

		public ZModifyColumnInformation(UserColumnDefinition aNewColumnDefinition, UserColumnDefinition aOldColumnDefinition) {
			mNewColumnDefinition = aNewColumnDefinition;
			// The old column counts as NOT NULL when it was a single-select suggestion list or its
			// input type was REQUIRED; any other old definition yields false.
			mOldColumnWasNotNullInDatabase = (
					(aOldColumnDefinition.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) || 
					(aOldColumnDefinition.getmInputType() == UserColumnInputType.REQUIRED));
		}
	}

    
    protected UserColumns mOldUserFullColumns;
    protected UserColumns mNewColumnsToApplyToModel;
    /**
     * Mapping between old and new user columns; it is not read by any method here.
     */
    protected PetrifiableVector<MappedUserColumnInfo> mColumnMapping;
    protected Vector<UserColumnDefinition> mColumnsToAdd = new Vector<UserColumnDefinition>();
    protected Vector<ZModifyColumnInformation> mColumnsToModify = new Vector<ZModifyColumnInformation>();
    /**
     * Database column names to drop; alterTable drops them all in one plugin call and then clears
     * the vector.
     */
    protected Vector<String> mNamesOfDeletedColumns = new Vector<String>();
    /**
     * Mapping tables of removed multi-select columns; alterTable drops each one that still exists.
     */
    protected Vector<String> mNamesOfMultiSelectMappingTablesToDrop = new Vector<String>();
    /**
     * Rename steps, where mFirst is the column name currently in the database and mSecond is the
     * name of the target column definition in the table wrapper.
     */
    protected Vector<SerializablePair<String, String>> mColumnRenameSteps = new Vector<SerializablePair<String, String>>();
    /**
     * Added multi-select columns whose mapping tables get the default selection for every
     * subscriber after the table has been altered.
     */
    protected Vector<UserColumnDefinition> mAddedMultiColumnsForAfterAlterTableDefaulting = new Vector<UserColumnDefinition>();
    /**
     * Non-boolean columns that became mandatory; existing null rows must receive the default
     * before the NOT NULL change can be applied.
     */
    protected Vector<UserColumnDefinition> mColumnsToPrepareForNotNull = new Vector<UserColumnDefinition>();
    /**
     * When set, every subscriber's derived fields are recalculated after the alter table phase.
     */
    protected boolean mMustReCalculateForDerivedFields;
    /**
     * Null when the table had not been created at apply time;
     * prepareSubscriberDataForAlterTableInternal is then skipped.
     */
    private String mSubscriberAccessSQLBeforeApplyToModel;

    /**
     * Nothing is converted per subscriber here; the data work happens in the prepare and
     * after-alter phases.
     */
    @Override
    protected void convertSubscriberValues(long aSubscriberId, ZValues aValues, ZParameters aParameters, Connection aConnection) {
        // nop
    }

    @Override
    protected void apply(HostedObjectBase aObject, HttpSession aHttpSession) throws InternalServerException {
    	// Containers are queried under the alias "cont" and lists under "list"; the alias
    	// qualifies the sequence-number column selected by the access SQL.
    	String alias = aObject instanceof ListContainer ? "cont" : "list";
        // This must run before convertObjectNewUserColumns, so that the query still describes the
        // old model that matches the unaltered table.
        mSubscriberAccessSQLBeforeApplyToModel = (!aObject.ismTableCreated()) ?
            null : aObject.getSubscriberAccessSQL(alias + "." + aObject.getSeqNoColumnName(), null);
    
        if (aObject instanceof HostedListBase) {
            // For lists, the model change happens under the container's write lock.
            try (Sync.Lock l = Sync.getWriteLock(aObject.getListContainer())) {
                aObject.convertObjectNewUserColumns(mNewColumnsToApplyToModel);
            }
        } else {
            aObject.convertObjectNewUserColumns(mNewColumnsToApplyToModel);
        }
    }

    @Override
    protected boolean checkIfAlterTableRequired() {
        // Every alter step requires an alter table run, even when all work vectors are empty.
        return true;
    }
    
    @Override
    protected boolean checkIfAlterTablePending() {
        // Only the structural vectors count as pending work here; mColumnsToPrepareForNotNull and
        // mAddedMultiColumnsForAfterAlterTableDefaulting belong to the phases before and after.
        return !mColumnRenameSteps.isEmpty() || 
                !mColumnsToModify.isEmpty() || 
                !mColumnsToAdd.isEmpty() || 
                !mNamesOfDeletedColumns.isEmpty() ||
                !mNamesOfMultiSelectMappingTablesToDrop.isEmpty();
    }

    
    @Override
    protected boolean checkIfConvertSubscriberValuesAfterAlterTable() {
        // The after-alter phase is needed either to default new multi-select columns or to
        // recalculate derived fields.
        return !mAddedMultiColumnsForAfterAlterTableDefaulting.isEmpty() || mMustReCalculateForDerivedFields;
    }

    @Override
    protected boolean checkIfPrepareSubscriberValuesBeforeAlterTable() {
        return !mColumnsToPrepareForNotNull.isEmpty();
    }

    @Override
    protected boolean checkRequireTableAndSubscriberValueConversion() {
        return false;
    }

    @Override
    protected void prepareSubscriberDataForAlterTableInternal(Connection aConnection, HostedObjectBase aObject) throws InternalServerException {
        // Skipped when the table did not exist at apply time, since there are then no subscriber
        // rows to prepare.
        if (mSubscriberAccessSQLBeforeApplyToModel != null && !mColumnsToPrepareForNotNull.isEmpty()) {
            ListContainer container = aObject.getListContainer();
            String defaultCharset = container.getmCharset();
            
            if (!mColumnsToPrepareForNotNull.isEmpty()) {
                LUIMain.sLogger.log(aObject, "Conversion step: Setting previous null values to default for fields that were changed to mandatory...");
            }
            
            // The select runs on the streaming read connection when one is returned, and on
            // aConnection otherwise. Every update in this method goes through aConnection.
            try(Connection cconnection = DBUtil.getStreamingReadConnectionIfNecessary();
                    PreparedStatement ps = (cconnection != null ? cconnection : aConnection).prepareStatement(mSubscriberAccessSQLBeforeApplyToModel)) {
                ResultSet rs = ps.executeQuery();
                int processedSubscribers = 0;
                // The outer loop advances only through the inner loop, which calls rs.next(). Each
                // pass takes the container read lock and the database write lock, handles up to
                // 1000 rows and commits. For example, 2500 subscribers give batches of 1000, 1000
                // and 500 with three commits, and the locks are released between batches.
                for(boolean rsNextAvailable = rs.next(); rsNextAvailable;) {
                    try (Sync.Lock lock = Sync.getReadLock(container); Sync.Lock wlock2 = container.getDatabaseWriteLock()) {
                        try {
                            for (int i = 0; (i < 1000) && rsNextAvailable; i++, rsNextAvailable = rs.next()) {
                                // for each subscriber, set default value (if value is currently null),
                                // for each field that was changed to non-null in update(recalculation for derived fields does not apply here)
                                
                                long seqno = rs.getLong(1);
                                
                                for(UserColumnDefinition userColumn : mColumnsToPrepareForNotNull) {
                                    // Boolean columns must not reach this list; the assert checks
                                    // this only when assertions are enabled.
                                    assert !userColumn.getmType().isBoolean() : "boolean-type columns not supported here";

                                    // Scalar columns are fixed with an UPDATE on the subscriber's
                                    // row. Multi-select columns are fixed through their mapping
                                    // table in the else branch.
                                    if (userColumn.getmType() != UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
                                        String defaultVal = userColumn.getDefaultValueAsUserColumnString();
                                        
                                        // single select lists also get the default where the stored value is -1
                                        final String updateStr = "update " + aObject.getmTableWrapper().getmDatabaseTable().getName() +
                                                        " set " + userColumn.getmName() + " = ? where " 
                                                        + aObject.getSeqNoColumnName() + " = ? and (" + userColumn.getmName() + " is null or "
                                                        + userColumn.getmName() + "  = ?)";

                                        PreparedStatement updateStatement;
                                        // Single-select columns use the statement with a third
                                        // parameter, so rows holding -1 are overwritten as well as
                                        // null rows.
                                        if (userColumn.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
                                            updateStatement = aConnection.prepareStatement(updateStr);
                                        } else {
                                            // Other scalar types are updated only where the value
                                            // is null.
                                            updateStatement = aConnection.prepareStatement("update " + aObject.getmTableWrapper().getmDatabaseTable().getName() +
                                                    " set " + userColumn.getmName() + " = ? where " 
                                                    + aObject.getSeqNoColumnName() + " = ? and " + userColumn.getmName() + " is null");
                                        }
                                        
                                        
                                        try {
                                        // LONG and single-select defaults are parsed as long, so a
                                        // null or non-numeric default string throws
                                        // NumberFormatException, which the SQLException handler
                                        // below does not catch.
                                        if (userColumn.getmType() == UserColumnDataType.LONG) {
                                            updateStatement.setLong(1, Long.parseLong(defaultVal));
                                        } else {
                                            if (userColumn.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
                                                updateStatement.setLong(1, Long.parseLong(defaultVal));
                                            } else {
                                                // String defaults are bound through the
                                                // charset-aware setter using the container's
                                                // charset.
                                                DBUtil.setStringCharsetSafe(updateStatement, 1, defaultVal, defaultCharset);
                                            }
                                        }
                                        
                                        updateStatement.setLong(2, seqno);
                                        if (userColumn.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
                                            // The third parameter supplies -1, the value that
                                            // counts as unset for single-select columns.
                                            updateStatement.setLong(3, -1L);
                                        }
                                        updateStatement.executeUpdate();
                                        } finally {
                                            // A statement is prepared for each subscriber and
                                            // column, so it is closed straight after use.
                                            updateStatement.close();
                                        }
                                    } else {
                                        // for mulit-select lists, check how many selections there are, and if list is zero-sized,
                                        // apply default value by inserting default values into mapping table
                                        long[] defVal = (long[])userColumn.getDefaultValue();
                                        // A missing default becomes the single placeholder
                                        // selection -1.
                                        if (defVal == null) {
                                            defVal = new long[] {-1};
                                        }
                                        MultiValueSelectionListSource.MappingTable mt = ((MultiValueSelectionListSource)userColumn.getmSelectionListSource()).getmMappingTable();
                                        long[] current = mt.getSelectionsOfSubscriber(seqno, aConnection);
                                        // The default replaces the selections only when the
                                        // subscriber has none or only the -1 placeholder. For
                                        // example, {} or {-1} is replaced by the default, while
                                        // {3} or {-1, 3} is left unchanged.
                                        if (current.length == 0 || (current.length == 1 && current[0] == -1)) {
                                            mt.replaceSelectionsOfSubscriber(seqno, defVal, aConnection);
                                        }
                                    }
                                }
                                
                                processedSubscribers++;
                                // Logs progress every 10000 subscribers, for example after 10000
                                // and 20000.
                                if ((processedSubscribers % 10000) == 0) {
                                    LUIMain.sLogger.log(aObject, "Conversion step: " + processedSubscribers + " subscribers processed, please wait...");
                                }
                            }
                        } finally {
                            // commit after each batch
                            aConnection.commit();
                        }
                    }
                    
                }
                
                LUIMain.sLogger.log(aObject, "Conversion step: " + processedSubscribers + " subscribers processed, done");

                
            } catch (SQLException e) {
                // SQL failures from the select, the updates or the batch commits are reported as
                // one server error.
                throw new InternalServerException("Unable to prepare subscriber data for subsequent alter table call", e);
            }
        }
    }

    @Override
    public void alterTable(HostedObjectBase aObject, String aVersionUuid, String aStepUuid, ZTableConversionInfo aConversionInfo) throws InternalServerException {
        try {
            String defaultCharset = aObject.getListContainer().getmCharset();
            // With no table yet, the structural work is discarded and only the emptied vectors are
            // stored. mColumnsToPrepareForNotNull is left as it is.
            if (!aObject.ismTableCreated()) {
                // table not created yet, only store the changes to the registry
                mColumnRenameSteps.clear();
                mColumnsToModify.clear();
                mColumnsToAdd.clear();
                mNamesOfDeletedColumns.clear();
                mNamesOfMultiSelectMappingTablesToDrop.clear();
                mAddedMultiColumnsForAfterAlterTableDefaulting.clear();
                try {
                    storeChangesInRegistry(aVersionUuid, aStepUuid, aConversionInfo);
                } catch (ZXObjectStoreException e) {
                    throw new InternalServerException("Unable to store changes in registry", e);
                }
                return;
            }
            
            SystemDatabasePlugin plugin = LUIMain.getMainDBPlugin();
            
            DatabaseTable dbt = aObject.getmTableWrapper().getmDatabaseTable();
            ZIndexDefinition[] definitions = aObject.getmTableWrapper().getIndexDefinitions();

            // delete and rename columns first, then creates and updates, reorganize later
            Vector deletedColumns = (Vector<String>)mNamesOfDeletedColumns.clone();
            Vector renamedColumns = (Vector<SerializablePair<String, String>>)mColumnRenameSteps.clone();
            Vector columnsToAdd = (Vector<UserColumnDefinition>)mColumnsToAdd.clone();
            Vector columnsToModify = (Vector<ZModifyColumnInformation>)mColumnsToModify.clone();
            
            try (Connection connection = LUIMain.getMainDBConnection()) {
                // Stays true until the first operation on this connection completes. After a
                // failed earlier run, the first pending operation may already be applied in the
                // database, so only that operation checks the real column state.
                boolean firstCall = true;

                try {
                    if (!deletedColumns.isEmpty()) {
                        // All deletions go in one call, so the vector is cleared and stored only
                        // after the whole drop succeeds.
                        plugin.dropColumns(dbt.getName(), deletedColumns, connection, LUIMain.sLogger);
                        mNamesOfDeletedColumns.clear();
                        storeChangesInRegistry(aVersionUuid, aStepUuid, aConversionInfo);
                        firstCall = false;
                    }
                    
                    // will be empty after each call
                    for(String tableName : (Vector<String>)mNamesOfMultiSelectMappingTablesToDrop.clone()) {
                        // Tables that are already gone are skipped, so a rerun after a partial
                        // drop does not fail.
                        if (DBUtil.checkTableExists(tableName, connection)) {
                            plugin.dropTable(tableName, connection);
                        }
                        // Removing index 0 matches the snapshot's iteration order, so the head of
                        // the live vector is always the table just handled.
                        mNamesOfMultiSelectMappingTablesToDrop.remove(0);
                        storeChangesInRegistry(aVersionUuid, aStepUuid, aConversionInfo);
                        firstCall = false;
                    }
                    
                    
                    @SuppressWarnings("rawtypes")
                    Iterator i = renamedColumns.iterator();
                    while (i.hasNext()) {
                        @SuppressWarnings("unchecked")
                        SerializablePair<String, String> columnToRename = (SerializablePair<String, String>)i.next();
                        
                        // if first time we try operations with connection, check for column presence
                        // else it is expected(because of failed previous alter table run) that some of the columns 
                        // will be missing
                        if (!firstCall || DBUtil.isColumnPresentInDatabaseTable(connection, dbt.getName(), columnToRename.mFirst)) {
                            // Looks up the target definition by the new name among the table
                            // wrapper's columns. If no column matches, nothing is renamed, but the
                            // step is still removed below.
                            for(ZColumnDefinition column : dbt.getColumns()) {
                                if (Util.areObjectsEqual(column.mName, columnToRename.mSecond)) {
                                    // Indexes are looked up under the new name, because the
                                    // definitions already describe the target structure.
                                    plugin.renameColumn(dbt.getName(), columnToRename.mFirst, column, connection, LUIMain.sLogger, findIndexesOnThisColumn(definitions, columnToRename.mSecond));
                                    break;
                                }
                            }
                        }
                        
                        // The rename step is dropped and stored even when the presence check
                        // skipped it, because a skipped first step is taken to be done already.
                        mColumnRenameSteps.remove(0);
                        storeChangesInRegistry(aVersionUuid, aStepUuid, aConversionInfo);
                        firstCall = false;
                    }
                    
                    // Reorganizes between the two groups only when drops or renames happened and
                    // adds or modifications are still pending. The check uses the live add and
                    // modify vectors, which are not processed yet at this point.
                    if ( (!deletedColumns.isEmpty() || !renamedColumns.isEmpty()) &&
                            (!mColumnsToAdd.isEmpty() || !mColumnsToModify.isEmpty())) {
                        // reorganize before columns are added or modified
                        plugin.reorganizeTableAfterStructureChange(dbt.getName(), connection, LUIMain.sLogger);
                    }
                    
                    // multi-value columns are mapped to a relation table
                    i = columnsToAdd.iterator();
                    while (i.hasNext()) {
                        UserColumnDefinition column = (UserColumnDefinition)i.next();
                        // A multi-select column has no column in the subscriber table; its values
                        // live in a separate mapping table, which is created here if it is
                        // missing.
                        if (column.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
                            // initialize the mapping table definition if it is missing
                            MultiValueSelectionListSource slt = (MultiValueSelectionListSource)column.getmSelectionListSource();
                            // Columns that lack a mapping-table definition get one before the
                            // table check.
                            if (slt.getmMappingTable() == null) {
                                // no table - init it
                                slt.initMappingTableDefinition();
                            }
                            
                            
                            MultiValueSelectionListSource.MappingTable mt = slt.getmMappingTable();
                            mt.checkIfTableExistsAndInitIfNecessary(connection, true);
                        } else {
                            ZColumnDefinition column2 = column.getColumnDetails(false, 100);

                            // if first time we try operations with connection, check for column presence
                            // else it is expected(because of failed previous alter table run) that some of the columns 
                            // will be missing
                            if (!firstCall || !DBUtil.isColumnPresentInDatabaseTable(connection, dbt.getName(), column2.mName)) {
                                String defaultValue = column.getDefaultValueAsUserColumnString();
                                // A single-select column with a null or empty default gets "-1" as
                                // its database default, the unset marker.
                                if (column.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST &&
                                    (defaultValue == null || defaultValue.isEmpty())) {
                                    defaultValue = String.valueOf(-1L);
                                }
                                plugin.addNewColumn(dbt.getName(), column2, connection, LUIMain.sLogger, defaultValue, defaultCharset);
                                
                                // add index if necessary
                                indexLoop:
                                for (ZIndexDefinition indexDefinition : definitions) {
                                    ZColumnDefinition[] columns = indexDefinition.mIndexColumns;
                                    for (ZColumnDefinition column3 : columns) {
                                        if (column3.mName.equals(column2.mName)) {
                                            plugin.createIndex(dbt.getName(), indexDefinition, connection, LUIMain.sLogger);
                                            break indexLoop;
                                        }
                                    }
                                }
                            }
                        }
                        
                        // The added column is removed from the head of the live vector, and the
                        // shortened vector is stored before the next column.
                        mColumnsToAdd.remove(0);
                        storeChangesInRegistry(aVersionUuid, aStepUuid, aConversionInfo);
                        firstCall = false;
                    }
                
                    i = columnsToModify.iterator();
                    while (i.hasNext()) {
                        ZModifyColumnInformation tuple = (ZModifyColumnInformation)i.next();
                        // Multi-select modifications change no column in the subscriber table, but
                        // the entry is still removed and stored.
                        if (tuple.mNewColumnDefinition.getmType() != UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
                            ZColumnDefinition column = tuple.mNewColumnDefinition.getColumnDetails(false, 100);

                            // Passes the old NOT NULL flag along with the new default and charset,
                            // plus the first index on the column or null when there is none.
                            plugin.updateColumn(dbt.getName(), column, tuple.mOldColumnWasNotNullInDatabase, connection, LUIMain.sLogger, tuple.mNewColumnDefinition.getDefaultValueAsUserColumnString(),
                                    defaultCharset, findIndexesOnThisColumn(definitions, column.mName));
                        }
                        
                        mColumnsToModify.remove(0);
                        storeChangesInRegistry(aVersionUuid, aStepUuid, aConversionInfo);
                    }
                    
                } finally {
                    // Runs even when an operation threw, so the table is reorganized whenever any
                    // snapshot held structural work.
                    if (!deletedColumns.isEmpty() || !renamedColumns.isEmpty() || !columnsToAdd.isEmpty() || !columnsToModify.isEmpty()) {
                        // reorganize actual table any way, if any table-changing operation was performed
                        plugin.reorganizeTableAfterStructureChange(dbt.getName(), connection, LUIMain.sLogger);
                    }
                }
            } catch (ZXObjectStoreException | SQLException | UnsupportedEncodingException e) {
                throw new InternalServerException("Unable to alter hosted object database table structure", e);
            }
        } catch (RuntimeException re) {
            throw re;
        } catch (Error e) {
            throw e;
        }
    }

    @Override
    public void convertSubscriberValuesAfterAlterTableInternal(Connection aConnection, HostedObjectBase aObject) throws InternalServerException {
        // Does nothing unless new multi-select columns need defaults or derived fields need
        // recalculation.
        if (!mAddedMultiColumnsForAfterAlterTableDefaulting.isEmpty() || mMustReCalculateForDerivedFields) {
            if (!mAddedMultiColumnsForAfterAlterTableDefaulting.isEmpty()) {
                LUIMain.sLogger.log(aObject, "Conversion step: Applying default values to existing subscribers...");
            }

            if (mMustReCalculateForDerivedFields) {
                LUIMain.sLogger.log(aObject, "Conversion step: Re-calculating derived fields for existing subscribers...");
            }

            ListContainer container = aObject.getListContainer();

    		String alias = aObject instanceof ListContainer ? "cont" : "list";
            // Unlike the prepare phase, the select is built from the model after apply and runs on
            // aConnection.
            String selectStr = aObject.getSubscriberAccessSQL(alias + "." + aObject.getSeqNoColumnName(), null);

            // One timestamp taken here is passed to every recalculation in this run.
            long curTime = System.currentTimeMillis();

            try(PreparedStatement ps = aConnection.prepareStatement(selectStr)) {
                ResultSet rs = ps.executeQuery();
                int processedSubscribers = 0;
                // Uses the same batching as the prepare phase: up to 1000 rows per pass under the
                // container read lock and database write lock, then a commit.
                for(boolean rsNextAvailable = rs.next(); rsNextAvailable;) {
                    try (Sync.Lock lock = Sync.getReadLock(container); Sync.Lock lock2 = container.getDatabaseWriteLock()) {
                        try {
                            for (int i = 0; (i < 1000) && rsNextAvailable; i++, rsNextAvailable = rs.next()) {
                                // for each subscriber, set default value for field
                                long seqno = rs.getLong(1);

                                if (!mAddedMultiColumnsForAfterAlterTableDefaulting.isEmpty()) {
                                    // Each added multi-select column gets the default selections
                                    // for the subscriber, overwriting whatever is there. A missing
                                    // default becomes the single placeholder -1.
                                    for(UserColumnDefinition column : mAddedMultiColumnsForAfterAlterTableDefaulting) {
                                        long[] defVal = (long[])column.getDefaultValue();
                                        if (defVal == null) {
                                            defVal = new long[] {-1};
                                        }
                                        ((MultiValueSelectionListSource)column.getmSelectionListSource()).getmMappingTable().replaceSelectionsOfSubscriber(seqno, defVal, aConnection);
                                    }
                                }
                                
                                if (mMustReCalculateForDerivedFields) {
                                    // re-calculate for derived fields (list and container)
                                    if (aObject instanceof ListContainer) {
                                        SubscriberValuesRecalculationThread.updateContainerValuesForDerivedFields(curTime, aConnection, (ListContainer)aObject, seqno);
                                    } else {
                                        SubscriberValuesRecalculationThread.updateListValuesForDerivedFields(curTime, aConnection, (HostedListBase)aObject, seqno);
                                    }
                                }
                                
                                processedSubscribers++;
                                if ((processedSubscribers % 10000) == 0) {
                                    LUIMain.sLogger.log(aObject, "Conversion step: " + processedSubscribers + " subscribers processed, please wait...");
                                }
                            }
                        } finally {
                            // commit after each batch
                        	aConnection.commit();
                        }
                    }
                    
                    // Yields the thread between batches, after the locks are released.
                    Thread.yield();
                }
                
                aConnection.commit();
                
                LUIMain.sLogger.log(aObject, "Conversion step: " + processedSubscribers + " subscribers processed, done");
            } catch (SQLException | ZXObjectStoreException e) {
                throw new InternalServerException("Unable to modify subscriber data after altering table", e);
            }
        } 
    }
   
    
    /**
     * Returns a one-element array holding the first index whose columns include aColumnName, or
     * null when no index covers it. For example, with indexes A(x) and B(y, z), "z" yields [B] and
     * "w" yields null.
     */
    protected ZIndexDefinition[] findIndexesOnThisColumn(ZIndexDefinition[] aIndexes, String aColumnName) {
        ZIndexDefinition[] result = null;
        for(ZIndexDefinition definition : aIndexes) {
            ZColumnDefinition[] indexedColumns = definition.mIndexColumns;
            for(ZColumnDefinition column : indexedColumns) {
                if (column.mName.equals(aColumnName)) {
                    result = new ZIndexDefinition[] {definition};
                    return result;
                }
            }
        }
        return result;
    }
    
    /**
     * Writes aConversionInfo under the version key, extended by the step key when aStepUuid is not
     * null. alterTable calls this after each completed operation, so the stored info follows the
     * shrinking work vectors.
     */
    private void storeChangesInRegistry(String aVersionUuid, String aStepUuid, ZTableConversionInfo aConversionInfo) throws ZXObjectStoreException {
        if (aStepUuid != null) {
            LUIMain.getRegistry().put(LUIReg.Key.DEFAULT.subkey(aVersionUuid).subkey(aStepUuid), LUIReg.Entry.CONVERSION_INFO, aConversionInfo);
        } else {
            LUIMain.getRegistry().put(LUIReg.Key.DEFAULT.subkey(aVersionUuid), LUIReg.Entry.CONVERSION_INFO, aConversionInfo);
        }
    }
}
