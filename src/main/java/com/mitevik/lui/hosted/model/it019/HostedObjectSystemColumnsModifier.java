package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.SerializablePair;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.v01.HostedObjectSystemColumn;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.hosted.model.TableConverterV2;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

/**
 * 
 * Helps a table conversion with the system column related modification tasks:
 * adding missing system columns, renaming system columns, adding their indexes
 * and dropping obsolete system columns.
 */
public class HostedObjectSystemColumnsModifier implements Serializable
{
	
/**
 * The persisted form depends on this value, so changing it makes previously serialized instances
 * unreadable.
 */
private static final long serialVersionUID = 3777156704036296812L;
	
   
    //system columns present in database entry that are to be dropped
    private final EnumMap<HostedObjectSystemColumn, String> mObsoleteSystemColumns;
    //whole new system columns to be added
    private final Vector<ZColumnDefinition> mColumnsToAdd;
    //when we have to rename system colums, we use this for the storage of staged steps
    //want to save work in case of database error
    private final Vector<SerializablePair<String, String>> mColumnRenameSteps;
    
    //system columns' indexes that are to be added
    private final Vector<ZIndexDefinition> mIndexesToAdd = new Vector<ZIndexDefinition>();
    
    /**
     * True when the table wrapper is a ListservListTableWrapper. mNewListHLL does the same for the
     * new wrapper.
     */
    private final boolean mCurrentListHLL;
    private final boolean mNewListHLL;
    
    /**
     * Holds renames deferred because the target name is also taken by a user column rename. It is
     * null until alterSystemColumns runs, so performPendingRenameSteps must come after it.
     */
    private Vector<SerializablePair<String, String>> mPendingSystemColumnRenameSteps;
    
    /**
     * All three change lists are computed once here by matching mSystemColumnType, never by name.
     * For example, current {SEQ_NO "a", SUBSCRIBE_TIME "b"} and new {SEQ_NO "x", NO_MAIL "c"} give
     * add {NO_MAIL}, rename {("a","x")} and obsolete {SUBSCRIBE_TIME → "b"}.
     */
    public HostedObjectSystemColumnsModifier(
    		com.mitevik.lui.hosted.model.it030.HostedObjectTableWrapper aCurrentListWrapper, 
    		com.mitevik.lui.hosted.model.it030.HostedObjectTableWrapper aNewListWrapper)
    {
    	mObsoleteSystemColumns = getObsoleteSystemColumns(aCurrentListWrapper, aNewListWrapper);
    	mColumnsToAdd = getColumnsToAdd(aCurrentListWrapper, aNewListWrapper);
    	mColumnRenameSteps = getColumnRenameSteps(aCurrentListWrapper, aNewListWrapper);
    	
    	mCurrentListHLL = (aCurrentListWrapper instanceof com.mitevik.lui.hosted.model.it030.ListservListTableWrapper);
    	mNewListHLL = (aNewListWrapper instanceof com.mitevik.lui.hosted.model.it030.ListservListTableWrapper);
    }
    
	/**
	 * Returns the new wrapper's system columns whose type has no match in the current wrapper, in
	 * the new wrapper's order.
	 */
	private Vector<ZColumnDefinition> getColumnsToAdd(
			com.mitevik.lui.hosted.model.it030.HostedObjectTableWrapper aCurrentListWrapper,
			com.mitevik.lui.hosted.model.it030.HostedObjectTableWrapper aNewListWrapper) 
	{
		Vector<ZColumnDefinition> columnsToAdd = new Vector<ZColumnDefinition>();
		
		ZColumnDefinition[] newListSystemColumns = aNewListWrapper.getmSystemColumns();
		ZColumnDefinition[] currentListSystemColumns = aCurrentListWrapper.getmSystemColumns();
		
		for(ZColumnDefinition newSysColumn : newListSystemColumns)
		{
			boolean insufficientColumn = true;
			
			for(ZColumnDefinition currentSysColumn : currentListSystemColumns)
			{
				if(currentSysColumn.mSystemColumnType == newSysColumn.mSystemColumnType)
				{
					insufficientColumn = false;
					break;
				}
			}
			
			if(insufficientColumn)
			{
				columnsToAdd.add(newSysColumn);
			}
		}
		
		return columnsToAdd;
	}
	
	/**
	 * Returns (current name, new name) pairs for types present in both wrappers under different
	 * names. Types with the same name produce no step.
	 */
	private Vector<SerializablePair<String, String>> getColumnRenameSteps(com.mitevik.lui.hosted.model.it030.HostedObjectTableWrapper aCurrentListWrapper,
			com.mitevik.lui.hosted.model.it030.HostedObjectTableWrapper aNewListWrapper) 
	{
		Vector<SerializablePair<String, String>> steps = new Vector<SerializablePair<String,String>>();
		
		ZColumnDefinition[] newListSystemColumns = aNewListWrapper.getmSystemColumns();
		ZColumnDefinition[] currentListSystemColumns = aCurrentListWrapper.getmSystemColumns();
		
		for(ZColumnDefinition newSysColumn : newListSystemColumns)
		{
			for(ZColumnDefinition currentSysColumn : currentListSystemColumns)
			{
				if(currentSysColumn.mSystemColumnType == newSysColumn.mSystemColumnType)
				{
					if(!Util.areObjectsEqual(currentSysColumn.mName, newSysColumn.mName))
					{
						steps.add(new SerializablePair<String, String>(currentSysColumn.mName, newSysColumn.mName));
					}
					// Only the first current column of a matching type is compared.
					break;
				}
			}
		}
		
		return steps;
	}
	
	/**
	 * Collects the system columns of the current table that the new table no longer has.
	 * 
	 * @param aCurrentListWrapper
	 * @param aNewListWrapper
	 */
	@NotNull
	private EnumMap<HostedObjectSystemColumn, String> getObsoleteSystemColumns(
			com.mitevik.lui.hosted.model.it030.HostedObjectTableWrapper aCurrentListWrapper,
			com.mitevik.lui.hosted.model.it030.HostedObjectTableWrapper aNewListWrapper)
	{
		EnumMap<HostedObjectSystemColumn, String> obsolete = new EnumMap<HostedObjectSystemColumn, String>(HostedObjectSystemColumn.class);
		
		ZColumnDefinition[] currentListSystemColumns = aCurrentListWrapper.getmSystemColumns();
		ZColumnDefinition[] newListSystemColumns = aNewListWrapper.getmSystemColumns();
		
		for(ZColumnDefinition currentSysColumn : currentListSystemColumns)
		{
			boolean actualColumn = false;
			
			for(ZColumnDefinition newSysColumn : newListSystemColumns)
			{
				if(currentSysColumn.mSystemColumnType == newSysColumn.mSystemColumnType)
				{
					actualColumn = true;
					break;
				}
			}
			
			if(!actualColumn)
			{
				// The map is keyed by type, so if a type repeats in the current columns, the last
				// name wins.
				obsolete.put(currentSysColumn.mSystemColumnType, currentSysColumn.mName);
			}
		}
		
		return obsolete;
	}
	
	public HostedObjectSystemColumn getConflictingSystemColumnByName(String aColumnName)
	{
		for(Map.Entry<HostedObjectSystemColumn, String> obsoleteColumnsEntry : mObsoleteSystemColumns.entrySet())
		{
			// Matching is exact and case-sensitive. The result is null when no obsolete column
			// carries the name.
			if(obsoleteColumnsEntry.getValue().equals(aColumnName))
			{
				return obsoleteColumnsEntry.getKey();
			}
		}
		
		return null;
	}
	
	/**
	 * Only updates a type that is already obsolete. An unknown type is ignored, so this can never
	 * add a column to the drop set.
	 */
	public void renameObsoleteColumn(HostedObjectSystemColumn aSystemColumnType, String aNewColumnName)
	{
		if(mObsoleteSystemColumns.containsKey(aSystemColumnType))
		{
			mObsoleteSystemColumns.put(aSystemColumnType, aNewColumnName);
		}
	}
	
	public String getNameOfObsoleteSystemColumn(HostedObjectSystemColumn aSystemColumnType)
	{
		return mObsoleteSystemColumns.get(aSystemColumnType);
	}
	
	public boolean isCurrentListHLL()
	{
		return mCurrentListHLL;
	}
	
	public boolean isNewListHLL()
	{
		return mNewListHLL;
	}

	/**
	 * Pending renames do not count here. Only columns to add or drop make this true.
	 */
	public boolean isAlterSystemColumnsPending()
	{
		return !mColumnsToAdd.isEmpty() || !mObsoleteSystemColumns.isEmpty(); 
	}
	
	/**
	 * Adds the system columns that are missing and/or renames those columns that are of different name.
	 * 
	 * @param aListDbEntry
	 * @param aConversion
	 * @param aDatabaseConnection
	 * @param aConverter 
	 * @param aNewEntryColumns 
	 * @param aColumnsToRename 
	 * 
	 * @throws AbortException 
	 * @throws InternalServerException 
	 */
	@SuppressWarnings("unchecked")
	public void alterSystemColumns(com.mitevik.lui.hosted.model.it030.HostedObjectBase aListDbEntry, HostedObjectTableConversion aConversion, Connection aDatabaseConnection, TableConverterV2.Converter aConverter, EnumMap<HostedObjectSystemColumn, ZColumnDefinition> aNewEntryColumns, Vector<SerializablePair<String,ZColumnDefinition>> aColumnsToRename) throws InternalServerException, TableConverterV2.AbortException
	{
		// Created on the first call, so deferred renames from an earlier call are kept.
		if(mPendingSystemColumnRenameSteps == null)
		{
			mPendingSystemColumnRenameSteps = new Vector<SerializablePair<String,String>>();
		}
		
		try
		{
			SystemDatabasePlugin mainDBPlugin = LUIMain.getMainDBPlugin();
			
			com.mitevik.lui.hosted.model.it030.HostedObjectTableWrapper tableWrapper = aListDbEntry.getmTableWrapper();
			DatabaseTable newDBTable = tableWrapper.getmDatabaseTable();
			ZIndexDefinition[] newDBIndexDefs = tableWrapper.getIndexDefinitions();
			
			// Iterates a copy while the original loses its head after each column. A stored
			// conversion then resumes with only the columns still to do.
			for(ZColumnDefinition sysColumnToAdd : (Vector<ZColumnDefinition>) mColumnsToAdd.clone())
			{
				ZColumnDefinition newEntryColumn = aNewEntryColumns.get(sysColumnToAdd.mSystemColumnType);
				
				// Once the flag is set, later columns skip the database check. A column already
				// present, for example after an interrupted run, is not added again but is still
				// removed from the list.
				if(aConversion.isColumnPresenceCheckedOnce() || !DBUtil.isColumnPresentInDatabaseTable(aDatabaseConnection, newDBTable.getName(), newEntryColumn.mName))
				{
					aConversion.setColumnPresenceCheckedOnce(true);
					// NOT NULL columns get "0" so that existing rows receive a value.
					String defaultValue = (newEntryColumn.mNullableType == NullableType.NO) ? "0" : null;
					mainDBPlugin.addNewColumn(newDBTable.getName(), newEntryColumn, aDatabaseConnection, LUIMain.sLogger, defaultValue, aListDbEntry.getListContainer().getmCharset());
					
					//only the first index containing the new column is added
					indexSearch:
					for(ZIndexDefinition newIndexDef : newDBIndexDefs)
					{
						for(ZColumnDefinition indexColumn : newIndexDef.mIndexColumns)
						{
							if(indexColumn.mName.equals(newEntryColumn.mName))
							{
								mIndexesToAdd.add(newIndexDef);
								break indexSearch;
							}
						}
					}
				}
				
				// The column is removed only after it has been added and its index recorded.
				mColumnsToAdd.remove(0);
				aConversion.store(aListDbEntry.getmOwner());
				// Progress is stored before the abort check, so an abort keeps the finished steps.
				aConverter.notAborted();
			}
			
			//if there are some name deplacements, than these are performed - but we should take into account, that we also have to rename some user columns
			//in order to not interfere.
			//build a set of all possible new names
			TreeSet<String> possibleNewNames = new TreeSet<String>();
			// Holds both the old and the new name of every user column rename.
			for(SerializablePair<String, ZColumnDefinition> rename : aColumnsToRename)
			{
				possibleNewNames.add(rename.mFirst);
				possibleNewNames.add(rename.mSecond.mName);
			}
			
			for(SerializablePair<String, String> renameStep : (Vector<SerializablePair<String, String>>) mColumnRenameSteps.clone())
			{
				// A step is removed from the list when a system column with the step's target name
				// is found, or when its old name is gone because the rename ran before an interruption.
				if(aConversion.isColumnPresenceCheckedOnce() || DBUtil.isColumnPresentInDatabaseTable(aDatabaseConnection, newDBTable.getName(), renameStep.mFirst))
				{
					aConversion.setColumnPresenceCheckedOnce(true);
					
					for(ZColumnDefinition newSysColumn : tableWrapper.getSystemColumns())
					{
						if(Util.areObjectsEqual(newSysColumn.mName, renameStep.mSecond))
						{
							//is this going to be renamed by a user as well?? If so, we have to rename it into column's new header
							boolean renamingDone = false;
							// There are three cases. If the target name is free of user renames,
							// rename directly. If only the target is claimed, defer the whole
							// step. If both names are claimed, move the column to a temporary name
							// now and defer the move to the target.
							if(possibleNewNames.contains(renameStep.mSecond))
							{
								if(possibleNewNames.contains(renameStep.mFirst))
								{
									//both names are taken by user renames, so move the column to a DB safe temporary name first
									String newName = LUIMain.makeDBSafeColumnHeader(newSysColumn.mName, aDatabaseConnection.getMetaData(), possibleNewNames);
									final String oldName;
									{
										oldName = newSysColumn.mName;
										// The renamed definition carries the temporary name, while
										// oldName keeps the target for the deferred step.
										newSysColumn = new ZColumnDefinition(newName, newSysColumn.mSystemColumnType);
									}
									
									mainDBPlugin.renameColumn(newDBTable.getName(), renameStep.mFirst, newSysColumn, aDatabaseConnection, LUIMain.sLogger, HostedObjectTableConversion.findIndexesOnThisColumn(newDBIndexDefs, renameStep.mSecond));
									
									//if this is a new header, than in this point, we put it as a pending rename step
									mPendingSystemColumnRenameSteps.add(new SerializablePair<String, String>(newName, oldName));
								}
								else
								{
									// The column keeps its old name until
									// performPendingRenameSteps runs.
									mPendingSystemColumnRenameSteps.add(renameStep);
								}
								
								renamingDone = true;
							}
							
							if(!renamingDone)
							{
								//no user will rename this columns back into this name, so we can safely shift the system column
								mainDBPlugin.renameColumn(newDBTable.getName(), renameStep.mFirst, newSysColumn, aDatabaseConnection, LUIMain.sLogger, HostedObjectTableConversion.findIndexesOnThisColumn(newDBIndexDefs, renameStep.mSecond));
							}
							
							mColumnRenameSteps.remove(0);
							aConversion.store(aListDbEntry.getmOwner());
							break;
						}
					}
				}
				else
				{
					mColumnRenameSteps.remove(0);
					aConversion.store(aListDbEntry.getmOwner());
				}
				aConverter.notAborted();
			}
		}
		catch (SQLException e)
		{
			throw new InternalServerException("Unable to modify system columns", e);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new InternalServerException("Unable to modify system columns", e);
		}
	}
	
	/**
	 * Replays the deferred renames, removing each one and storing progress as it goes. An abort
	 * here is rethrown as InternalServerException rather than AbortException.
	 */
	@SuppressWarnings("unchecked")
	public void performPendingRenameSteps(com.mitevik.lui.hosted.model.it030.HostedObjectBase aListDbEntry, HostedObjectTableConversion aConversion, Connection aDatabaseConnection, TableConverterV2.Converter aConverter) throws InternalServerException
	{
		try
		{
			SystemDatabasePlugin mainDBPlugin = LUIMain.getMainDBPlugin();
			
			com.mitevik.lui.hosted.model.it030.HostedObjectTableWrapper tableWrapper = aListDbEntry.getmTableWrapper();
			DatabaseTable newDBTable = tableWrapper.getmDatabaseTable();
			ZIndexDefinition[] newDBIndexDefs = tableWrapper.getIndexDefinitions();
			
			for(SerializablePair<String, String> renameStep : (Vector<SerializablePair<String, String>>) mPendingSystemColumnRenameSteps.clone())
			{
				if(aConversion.isColumnPresenceCheckedOnce() || DBUtil.isColumnPresentInDatabaseTable(aDatabaseConnection, newDBTable.getName(), renameStep.mFirst))
				{
					aConversion.setColumnPresenceCheckedOnce(true);
					
					for(ZColumnDefinition newSysColumn : tableWrapper.getSystemColumns())
					{
						if(Util.areObjectsEqual(newSysColumn.mName, renameStep.mSecond))
						{
							mainDBPlugin.renameColumn(newDBTable.getName(), renameStep.mFirst, newSysColumn, aDatabaseConnection, LUIMain.sLogger, HostedObjectTableConversion.findIndexesOnThisColumn(newDBIndexDefs, renameStep.mSecond));
							mPendingSystemColumnRenameSteps.remove(0);
							aConversion.store(aListDbEntry.getmOwner());
							break;
						}
					}
				}
				else
				{
					mPendingSystemColumnRenameSteps.remove(0);
					aConversion.store(aListDbEntry.getmOwner());
				}
				aConverter.notAborted();
			}
		}
		catch (SQLException e)
		{
			throw new InternalServerException("Unable to modify system columns", e);
		}
		catch (TableConverterV2.AbortException e)
		{
			throw new InternalServerException("Unable to modify system columns", e);
		}
	}

	/**
	 * Creates the indexes recorded while adding columns. The list is empty when no column was
	 * added.
	 */
	@SuppressWarnings("unchecked")
	public void addIndexes(com.mitevik.lui.hosted.model.it030.HostedObjectBase aListDbEntry, HostedObjectTableConversion aConversion, Connection aDatabaseConnection, TableConverterV2.Converter aConverter) throws InternalServerException, TableConverterV2.AbortException
	{
		try
		{
			SystemDatabasePlugin mainDBPlugin = LUIMain.getMainDBPlugin();
			
			com.mitevik.lui.hosted.model.it030.HostedObjectTableWrapper tableWrapper = aListDbEntry.getmTableWrapper();
			DatabaseTable newDBTable = tableWrapper.getmDatabaseTable();
			
			// Each created index is removed and stored before the next one, so a restart skips the
			// indexes already created.
			for(ZIndexDefinition newIndexToAdd : (Vector<ZIndexDefinition>) mIndexesToAdd.clone())
			{
				mainDBPlugin.createIndex(newDBTable.getName(), newIndexToAdd, aDatabaseConnection, LUIMain.sLogger);
				mIndexesToAdd.remove(0);
				aConversion.store(aListDbEntry.getmOwner());
				aConverter.notAborted();
			}
		}
		catch (SQLException e)
		{
			throw new InternalServerException("Unable to modify system columns", e);
		}
	}

	/**
	 * Drops all obsolete columns in a single call. The TreeSet removes duplicate names and sorts
	 * them.
	 */
	public void dropObsoleteSystemColumns(
			com.mitevik.lui.hosted.model.it030.HostedObjectBase aListDbEntry, 
			HostedObjectTableConversion aConversion,
			Connection aDatabaseConnection) throws InternalServerException
	{
		try
		{
			SystemDatabasePlugin mainDBPlugin = LUIMain.getMainDBPlugin();
			
			com.mitevik.lui.hosted.model.it030.HostedObjectTableWrapper tableWrapper = aListDbEntry.getmTableWrapper();
			DatabaseTable newDBTable = tableWrapper.getmDatabaseTable();
			
			TreeSet<String> columnsToDrop = new TreeSet<String>(mObsoleteSystemColumns.values());
			if(!columnsToDrop.isEmpty()) //there are obsolete system columns to drop, lets do this
			{
				mainDBPlugin.dropColumns(newDBTable.getName(), columnsToDrop, aDatabaseConnection, LUIMain.sLogger);
				
				//clear them from our registry
				mObsoleteSystemColumns.clear();
				
				//and store the progress as well
				aConversion.store(aListDbEntry.getmOwner());
			}
		}
		catch (SQLException e)
		{
			throw new InternalServerException("Unable to modify system columns", e);
		}
	}
}
