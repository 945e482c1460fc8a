/*
 * Resolves a schema version number to the table definitions in effect for that version, and caches
 * per-version objects and column positions derived from them. getTableList loads a class named for
 * the version by reflection. It relies on that class putting its instance into sTableLists. If no
 * such class exists, it falls back to the nearest lower version that has one. Every other lookup
 * goes through getTableList. The static maps are shared state, guarded by the class lock only in
 * the synchronized methods.
 */
package com.mitevik.lui.db.tableLists;

import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTable;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Vector;

public abstract class TableList
{
    /**
     * Table objects keyed by version and then by table ID, built on first request by getTables and
     * reused afterwards.
     */
    protected static HashMap< Integer, EnumMap< TableID, StandardBackupTable > > sTables = new HashMap<>();

    protected static HashMap< Integer, TableList > sTableLists = new HashMap<>();

    /**
     * Memo of 1-based column positions by version, table ID and column name, filled lazily by
     * getJDBCIndex.
     */
    private static HashMap< Integer, EnumMap< TableID, HashMap< String, Integer > > > sJDBCIndexes = new HashMap<>();

    /**
     * Per-instance definitions for each table of one version, which the version-specific
     * subclasses are expected to fill.
     */
    protected EnumMap< TableID, ZTableWithIndexes > mTableDefs = new EnumMap<>( TableID.class );

    /**
     * Returns the live map itself, so changes made by a caller alter the definitions every lookup
     * for this version sees.
     */
    public EnumMap< TableID, ZTableWithIndexes> getTableDefs()
    {
        return mTableDefs;
    }

    public synchronized static TableList getTableList( int inVersionNumber )
    {
        // The 0 to 52 range is enforced only when assertions are enabled.
        assert inVersionNumber >= 0;
        assert inVersionNumber <= 52;

        if( !( sTableLists.containsKey( inVersionNumber ) ) )
        {
            // Example: if only TableListV5 exists among 5 to 7, a request for 7 recurses to 6 and
            // then 5, storing V5's instance under 6 and 7.
            try
            {
                // Load the class responsible for the given version number if it hasn't
                // already been loaded.
                Class.forName( "com.mitevik.lui.db.tableLists.TableListV" + inVersionNumber );
            }
            catch( ClassNotFoundException e )
            {
                // If we can't find the class responsible for the given version number,
                // use the class responsible for the previous version number.  Not every
                // version number has its own TableList class, so we use whatever
                // definition was last in effect.
                sTableLists.put( inVersionNumber,
                                 getTableList( inVersionNumber - 1 ) );
            }
        }

        // After a successful load, this returns null unless the loaded class registered itself
        // under this version.
        return sTableLists.get( inVersionNumber );
    }

    public synchronized static EnumMap< TableID, StandardBackupTable > getTables( int version )
    {
        EnumMap< TableID, StandardBackupTable > retval = sTables.get( version );
        // On the first call for a version, one table object is created per defined TableID through
        // createInstance. Later calls return that same map.
        if( retval == null )
        {
            retval = new EnumMap<>( TableID.class );
            sTables.put( version, retval );

            EnumMap< TableID, ZTableWithIndexes> tableDefs = getTableList( version ).mTableDefs;

            for( TableID tableID : tableDefs.keySet() )
            {
                retval.put( tableID, tableID.createInstance( tableDefs.get( tableID ) ) );
            }
        }

        return retval;
    }

    public synchronized static StandardBackupTable getTable( TableID tableID,
                                                             int version )
    {
        return getTables( version ).get( tableID );
    }

    public static String getTableName( TableID inTableID,
                                       int    inVersionNumber )
    {
        // Fails with a NullPointerException when the table has no definition in this version.
        return getTableList( inVersionNumber ).mTableDefs.get( inTableID ).mName;
    }

    public static ZColumnDefinition getColumnDefinition( TableID      inTableID,
                                                         TableColumn  inColumn,
                                                         int          inVersionNumber )
    {
        ZTable tableDef = getTableList( inVersionNumber ).mTableDefs.get( inTableID );
        String columnName = inColumn.toString();
        ZColumnDefinition retval = null;

        // Linear scan matching the enum constant's toString against column names. The retval test
        // stops it at the first match.
        for( int i = 0; i < tableDef.mColumns.length && retval == null; i++ )
        {
            if( tableDef.mColumns[ i ].mName.equals( columnName ) )
            {
                retval = tableDef.mColumns[ i ];
            }
        }

        if( retval == null )
        {
            // A column absent from this version's table is reported as an
            // IllegalArgumentException.
            throw new IllegalArgumentException();
        }

        return retval;
    }

    public static Collection< ZIndexDefinition > getIndexesForColumn( TableID     inTableID,
                                                                      TableColumn inColumn,
                                                                      int         inVersionNumber )
    {
        // Stays null when no index covers the column, so callers get null rather than an empty
        // collection.
        Vector< ZIndexDefinition > retval = null;
        ZColumnDefinition columnDef = getColumnDefinition( inTableID,
                                                           inColumn,
                                                           inVersionNumber );
        ZTableWithIndexes tableDef = getTableList( inVersionNumber ).mTableDefs.get( inTableID );
        for( ZIndexDefinition indexDef : tableDef.mIndexes )
        {
            for( ZColumnDefinition column : indexDef.mIndexColumns )
            {
                // Columns are matched by name, not by object identity.
                if( column.mName.equals( columnDef.mName ) )
                {
                    if( retval == null )
                    {
                        retval = new Vector<>();
                    }
                    retval.add( indexDef );
                    // Leaves the inner loop so an index is added once even if it lists the column
                    // twice.
                    break;
                }
            }
        }

        if( retval == null )
        {
            return null;
        }
        else
        {
            return Collections.unmodifiableCollection( retval );
        }
    }

    public synchronized static int getJDBCIndex( TableID inTableID,
                                    TableColumn inColumn,
                                    int inVersionNumber )
    {
        String columnName = inColumn.toString();
        Integer index = null;
        EnumMap< TableID, HashMap< String, Integer > > specialColumns = sJDBCIndexes.get( inVersionNumber );
        if( specialColumns == null )
        {
            specialColumns = new EnumMap<>( TableID.class );
            sJDBCIndexes.put( inVersionNumber, specialColumns );
        }
        // Creates the per-table name map on the first lookup for that table in this version.
        HashMap< String, Integer > columnIndexes = specialColumns.computeIfAbsent( inTableID, k -> new HashMap< String, Integer >() );

        index = columnIndexes.get( columnName );
        if( index == null )
        {
            // We need to find the index of the column.
            ZTable tableDef = getTableList( inVersionNumber ).mTableDefs.get( inTableID );
            // Example: a column at array position 2 is cached and returned as 3.
            for( int i = 0; i < tableDef.mColumns.length && index == null; i++ )
            {
                if( tableDef.mColumns[ i ].mName.equals( columnName ) )
                {
                    // Set the index to one more than the index of the column since
                    // JDBC columns, unlike Java columns start with 1.
                    index = i + 1;
                    columnIndexes.put( columnName, index );
                    break;
                }
            }

            assert index != null;
        }

        // If the column was not found and assertions are off, index is still null and unboxing
        // throws a NullPointerException.
        return index.intValue();
    }

}
