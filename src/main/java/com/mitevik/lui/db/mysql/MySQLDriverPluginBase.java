/*
 * Supplies MySQL dialect pieces shared by the driver plugins: reserved words, LIKE escaping, SQL
 * fragments for concatenation, bit tests, distinct counts, row limits and varchar resizing. It
 * also computes the database size from SHOW TABLE STATUS and creates and names indexes for
 * dropping. Connection setup and getDatatype come from elsewhere in the hierarchy.
 * getChangeVarcharSizeString calls getDatatype, so its result depends on the subclass's type
 * mapping. Index names are treated as per-table, and index renaming is reported as unsupported.
 */
package com.mitevik.lui.db.mysql;

import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.TreeSet;

public abstract class MySQLDriverPluginBase extends SystemDatabasePlugin
{
    /**
     * Starts from the superclass's metadata-based list and extends it.
     */
    protected TreeSet<String> determineReservedWords( DatabaseMetaData databaseMetaData ) throws SQLException {
        final TreeSet<String> result = super.determineReservedWords( databaseMetaData );

        // Add a reserved word not reported by the database meta data.
        result.add( "CHANGE" );

        return result;
    }


    /**
     * MySQL index names are scoped to their table, which is why getIndexNameForDrop appends the
     * table name.
     */
    public boolean hasGlobalIndexNames() {
        return false;
    }


    public boolean isIndexRenamingSupported() {
        return false;
    }


    /**
     * Never supported, consistent with isIndexRenamingSupported returning false.
     */
    public void renameGlobalIndex( final String originalName, final String newName, final Connection connection, final EMailNotifyLogger logger ) throws SQLException {
        throw new UnsupportedOperationException();
    }


    public boolean isFullTransactionsSupported() {
        return true;
    }


    public String getEscapeWithBackslashStringForLIKE() {
        return "";
    }


    /**
     * Escape all that apply.
     */
    public String escapeSearchPatternString( final String originalValue, final boolean escapeWildcards ) {
        final StringBuilder newValue = new StringBuilder( originalValue );

        final String escape = "\\";

        // Backslashes are doubled before the wildcards are escaped; in the reverse order, the
        // backslashes added for % and _ would be doubled too. Example: "a\b%" with escapeWildcards
        // gives "a\\b\%".
        Util.replaceStringBuilder( newValue, escape, escape + escape );

        if( escapeWildcards ){
            Util.replaceStringBuilder( newValue, "%", escape + '%' );
            Util.replaceStringBuilder( newValue, "_", escape + '_' );
        }

        return newValue.toString();
    }


    /**
     * Example: column flags with mask "4" gives "flags&4", a bitwise AND that is nonzero when the
     * bit is set.
     */
    public String getBitTestString( final String columnName, final String bitMaskString ) {
        return columnName + "&" + bitMaskString;
    }


    public String getConcatString( final String arg1, final String arg2 ) {
        return "CONCAT(" + arg1 + "," + arg2 + ")";
    }


    public String getCountDistinctString( String [] columns, boolean [] columnsSortAscending ) {
        final StringBuilder query = new StringBuilder( "count(distinct " );
        // Example: columns a and b give "count(distinct a,b)"; the sort directions do not affect
        // the result.
        for( int colI = 0; colI < columns.length; colI++ ){
            if( colI > 0 ){
                query.append( ',' );
            }
            query.append( columns[ colI ] );
        }
        query.append( ')' );

        return query.toString();
    }


    public String getChangeVarcharSizeString( final String tableName, final String columnName, final int newSize, final boolean isNullable ) throws SQLException {
        // Uses the subclass's getDatatype, so with the Connector/J plugin, table t, column c, size
        // 300 and not nullable give "alter table t modify c TEXT BINARY NOT NULL".
        return   "alter table "
                + tableName
                + " modify "
                + columnName
                + " "
                + getDatatype( JDBCPluginDataType.STRING, newSize, 0 )
                + ( isNullable ? "" : " NOT NULL" );

    }


    public String optimizeSQLForLimitedResultRows( final String statement, final int rowsLimit ) {
        final String trimmedStatement = DBUtil.trimSQLStatement( statement );
        // Only select statements get a LIMIT clause.
        if( trimmedStatement.toLowerCase().startsWith( "select" ) ){
            return trimmedStatement + " LIMIT " + rowsLimit;
        }
        else{
            return trimmedStatement;
        }
    }


    /**
     * Implement super.getDBSize()
     */
    public long getDBSize( final Connection connection ) throws SQLException, UnsupportedOperationException {
        // Servers older than 3.23 are rejected with UnsupportedOperationException before any query
        // runs.
        if( connection.getMetaData().getDatabaseMajorVersion() < 3
                || (connection.getMetaData().getDatabaseMajorVersion() == 3 && connection.getMetaData().getDatabaseMinorVersion() < 23) ){
            throw new UnsupportedOperationException();
        }

        long result = 0;
        try (final Statement stmt = connection.createStatement() ) {
            final ResultSet rs = stmt.executeQuery( "SHOW TABLE STATUS" );
            // An empty result, such as a database with no tables, raises an SQLException instead
            // of returning 0.
            if( rs.next() ){
                do{
                    // Each table contributes its data and index bytes. Example: tables of 16384+0
                    // and 32768+16384 give 65536.
                    result += rs.getLong( 7 ); // Data_length
                    result += rs.getLong( 9 ); // Index_length
                }while( rs.next() );
            }
            else{
                throw new SQLException( "Unable to determine database size." );
            }
        }
        return result;
    }


    /**
     * Implement super.createIndex()
     */
    public void createIndexInternal( final String tableName, final ZIndexDefinition indexDefinition, final Connection connection, final EMailNotifyLogger logger ) throws SQLException {
        // Prepare statement
        final StringBuilder indexStatement = new StringBuilder( "CREATE " );
        if( indexDefinition.mUnique ){
            indexStatement.append( "UNIQUE " );
        }

        indexStatement.append( "INDEX " );
        indexStatement.append( indexDefinition.mName );
        indexStatement.append( " ON " );
        indexStatement.append( tableName );
        indexStatement.append( " (" );

        // Append columns. For non-unique indexes, long character columns are indexed by a 191 character prefix.
        for( int colI = 0; colI < indexDefinition.mIndexColumns.length; colI++ ){
            if( colI > 0 ){
                indexStatement.append( ',' );
            }
            ZColumnDefinition theIndexColumn = indexDefinition.mIndexColumns[ colI ];
            indexStatement.append( theIndexColumn.mName );
            // Unique indexes never get a prefix, so every character of their columns is indexed.
            if( !indexDefinition.mUnique && (theIndexColumn.mDatatype == JDBCPluginDataType.CHAR || theIndexColumn.mDatatype == JDBCPluginDataType.STRING) ){
                // Size -1 or anything above 191 is indexed by its first 191 characters. Example: a
                // non-unique index ix on a (size -1) and b (INT) gives "CREATE INDEX ix ON t (a
                // (191),b)".
                if( theIndexColumn.mSize == -1 || theIndexColumn.mSize > 191 ) {
                    indexStatement.append( " (191)" );
                }
            }
        }
        indexStatement.append( ')' );


        logWithPrefix(logger,indexStatement );
        try (final Statement createStatement = connection.createStatement()) {

            createStatement.executeUpdate( indexStatement.toString() );
        }
        catch( SQLException se ){
            logWithPrefix(logger,"Error creating index: " + Util.getStackTrace( se ) );

            // Rethrow
            throw se;
        }
    }

    @Override
    protected String getIndexNameForDrop( String tableName, String indexName ) {
        // Example: table t and index ix give "ix on t", the form MySQL needs after DROP INDEX,
        // since index names are per table.
        return indexName + " on " + tableName;
    }

}
