/*
 * Copies one table's rows between a database and a text form, or between two databases, following
 * the column list of a table definition. Backup writes each accepted row as one line of quoted,
 * comma-separated values into a zip entry. Restore reads such an entry back line by line, splits
 * each line, converts every field by the column's data type and hands the rows to a batch
 * processor that runs a prepared insert. The two transfer methods copy rows straight from a select
 * on one connection to an insert on another, batching and committing at fixed row counts. Every
 * read and write goes by column position, so the definition's column order must match the order in
 * the table and in the backup lines.
 */
package com.mitevik.lui.db;

import com.mitevik.lib.backup.BackupMaster;
import com.mitevik.lib.backup.BackupRestorer;
import com.mitevik.lib.io.TextFileLineIterator;
import com.mitevik.lib.jdbc.BatchProcessor;
import com.mitevik.lib.jdbc.ExceptionAwareIteratorBatchProcessor;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.ZTable;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
   Database table, independent of database type, may be hold and manipulated across databases

   Uses data type definitions from SystemDatabasePlugin
   Knows how to check if the required table exists
*/
public class DatabaseTable {

    /**
     * Column definitions and table name that drive every method here; the protected no-argument
     * constructor leaves this null, and every method here dereferences it.
     */
    protected ZTable mTableDefinition;

	//separator used in CSV export/import of table data
	public static final char CSV_EXPORT_SEPARATOR = ',';

	//quote used in CSV export/import of table data
	public static final char CSV_EXPORT_QUOTE = '"';

	/**
	 * Version value kept alongside the escaping threshold below; restore itself compares only
	 * against that threshold.
	 */
	public static final BackupRestorer.ZVersionNumber CURRENT_BACKUP_VERSION = new BackupRestorer.ZVersionNumber( "11.0-19" );

	//backups from this version on have escaped linebreaks
	public static final BackupRestorer.ZVersionNumber FIRST_BACKUP_VERSION_WITH_ESCAPED_LINEBREAKS = new BackupRestorer.ZVersionNumber("6.0-12");
	
	//during longer calculations (backup write, backup read), log message every so many rows, if desired
	public static final int ROWS_UNTIL_LOG_MESSAGE = 100000;
	
	public DatabaseTable( ZTable tableDefinition )
	{
		mTableDefinition = tableDefinition;
	}

	protected DatabaseTable()
	{		
	}

	public boolean isTableThatMustExist()
	{
		return true;
	}

	/**
		erzeugt aus allen Linebreak-Zeichen zwei Zeichen:
	    Linebreak => "\n"
	    CR => "\r"
	    Backslash-Zeichen => "\\"
	*/
	public static String escapeLinebreaks( String s )
	{
		// Scans first so a string without a backslash, CR or LF is returned as the same object
		// without building a copy.
		final int laenge = s.length();
		for( int i=0; i<laenge; i++ )
		{
			char c = s.charAt(i);
			if (c=='\\' || c=='\n' || c=='\r')
			{
				StringBuilder sb = new StringBuilder(s);
				// Backslashes are doubled before CR and LF are replaced, otherwise the backslash
				// added by those replacements would be doubled too; text a, LF, b becomes the four
				// characters a, backslash, n, b.
				Util.replaceStringBuilder(sb, "\\", "\\\\");	//erst diesen Fall behandeln!
				Util.replaceStringBuilder(sb, "\r", "\\r");
				Util.replaceStringBuilder(sb, "\n", "\\n");
				return sb.toString();
			}
		}
		
		//wenn wir bis hier kommen: keine Zeichen zu ersetzen: gleiches Objekt zurueckgeben
		return s;
	}

	/**
		macht aus zwei Zeichen ein Linebreak/CR/Backslash:
		"\n" => Linebreak
		"\r" => CR
		"\\" => Backslash
		
		@see escapeLinebreaks
	*/
	public static String unescapeLinebreaks( String s )
	{
		final int laenge = s.length();
		for( int i=0; i<laenge; i++ )
		{
			char c = s.charAt(i);
			if (c=='\\')
			{
				StringBuilder sb = new StringBuilder(s);
				// A NUL character serves as a placeholder for an escaped backslash while the other
				// two sequences are resolved.
				final String ersatz = String.valueOf((char) 0);
				// Example: the literal text backslash-n is stored as backslash, backslash, n;
				// parking the doubled backslash as NUL first keeps the following replacement from
				// reading it as an escaped LF, and the final step turns the NUL back into one
				// backslash.
				Util.replaceStringBuilder(sb, "\\\\", ersatz);	//zuerst diesen anderen Fall, sonst Probleme
				Util.replaceStringBuilder(sb, "\\r", "\r");
				Util.replaceStringBuilder(sb, "\\n", "\n");
				Util.replaceStringBuilder(sb, ersatz, "\\");	//und nachher wieder ersetzen, sonst Probleme
				return sb.toString();
			}
		}

		//wenn wir bis hier kommen: keine Zeichen zu ersetzen: gleiches Objekt zurueckgeben
		return s;
	}

	/**
		schreibt die Tabelle aus dem ResultSet als Eintrag <tabellenname>.txt in den uebergebenen Zip-Stream;
		der Stream wird hier NICHT geschlossen, nur der Eintrag
	*/
	public int writeToBackup( ResultSet rs, ZipOutputStream fileTable, String codepage, StringFromResultSetGetter stringGetter, TableRowFilter rowFilter )
		throws IOException, SQLException, InternalServerException
	{
	    // Each table gets its own entry named after the table, so the caller can put several
	    // tables into one zip stream.
	    ZipEntry ze = new ZipEntry(mTableDefinition.mName+".txt");
	    fileTable.putNextEntry(ze);

	    // The writer is flushed but never closed, because closing it would also close the shared
	    // zip stream that later tables still write to.
	    PrintWriter writer = new PrintWriter(new OutputStreamWriter(fileTable, codepage));

	    // Flushing before closeEntry is needed so that characters still buffered in the writer
	    // land inside this entry rather than the next one.
	    int retVal = writeToPrintWriter(rs, writer, stringGetter, rowFilter);
		writer.flush();

	    fileTable.closeEntry();
	    return retVal;
	}
   
	/**
	 * Same output as the four-argument form with no filter, so every row of the result set is
	 * written.
	 */
	public int writeToPrintWriter( ResultSet rs, PrintWriter out, StringFromResultSetGetter stringGetter )
		throws SQLException, InternalServerException
	{
		return writeToPrintWriter(rs, out, stringGetter, null);
	}

    /**
     * Consumes the result set to its end and returns the count of rows written, which excludes
     * rows the filter rejected; with a null filter all rows count.
     */
    public int writeToPrintWriter( ResultSet rs, PrintWriter out, StringFromResultSetGetter stringGetter, TableRowFilter rowFilter )
		throws SQLException, InternalServerException
	{
		int anzahlZeilen = 0;
		while( rs.next() )
		{
			boolean bWriteRow = true;
			if (rowFilter!=null)
			{
				bWriteRow = rowFilter.isRowAccepted(rs);
			}
			
			if (bWriteRow)
			{
				anzahlZeilen++;
				// Every field is wrapped in quotes, and a SQL NULL leaves the quotes empty, so a
				// line for three columns with a null middle value reads "1","","x"; restore treats
				// that empty field as null or empty string by column rules.
				for( int i=0; i<mTableDefinition.mColumns.length; i++ )
				{
					if( i>0 )
					{
						out.print(CSV_EXPORT_SEPARATOR);
					}

					out.print(CSV_EXPORT_QUOTE);
					JDBCPluginDataType type = mTableDefinition.mColumns[i].mDatatype;

					if( type==JDBCPluginDataType.STRING )
					{
						// Result-set columns are read by position, so the select must return the
						// columns in definition order.
						String stringAusRS = stringGetter.getStringFromResultSet(rs, i+1);	//RS indizes start with 1
						if (stringAusRS!=null)
						{
							// Only STRING values get linebreak escaping, which keeps the whole row
							// on one line so restore can read it back with a line iterator; quote
							// escaping is applied after it.
							String zuSchreiben = Util.escapeCSVQuote(escapeLinebreaks(stringAusRS), CSV_EXPORT_QUOTE);
							out.print(zuSchreiben);
						}
					}
					else if( type==JDBCPluginDataType.POSITIVE_BYTE )
					{
						// For primitive getters, wasNull is the only way to tell NULL apart from a
						// stored 0 or false.
						byte b = rs.getByte(i+1);

						if( !rs.wasNull() )
						{   
							out.print(b);
						}
					}
					else if( type==JDBCPluginDataType.INT )
					{
						int x = rs.getInt(i+1);

						if( !rs.wasNull() )
						{
							out.print(x);
						}
					}
					else if( type==JDBCPluginDataType.LONG )
					{   
						long x = rs.getLong(i+1);

						if( !rs.wasNull() )
						{
							out.print(x);
						}
					}
					else if( type==JDBCPluginDataType.BOOLEAN ) {   

						boolean x = rs.getBoolean(i+1);

						if( !rs.wasNull() )
						{
							out.print(x);
						}
					}
					else if( type==JDBCPluginDataType.SHORT )
					{   
						short x = rs.getShort(i+1);

						if( !rs.wasNull() )
						{
							out.print(x);
						}
					}
					else if( type==JDBCPluginDataType.FLOAT )
					{   
						float x = rs.getFloat(i+1);

						if( !rs.wasNull() )
							out.print(x);
					}
					else if( type==JDBCPluginDataType.DOUBLE )
					{   
						double x = rs.getDouble(i+1);

						if( !rs.wasNull() )
						{
							out.print(x);
						}
					}
					else if( type==JDBCPluginDataType.CHAR )
					{
						String stringAusRS = stringGetter.getStringFromResultSet(rs, i+1);	//RS indizes start with 1
						if (stringAusRS!=null)
						{
							String zuSchreiben = Util.escapeCSVQuote(stringAusRS, CSV_EXPORT_QUOTE);
							out.print(zuSchreiben);
						}
					}
					else if( type==JDBCPluginDataType.DECIMAL )
					{   
						BigDecimal x = rs.getBigDecimal(i+1);
						// Trailing zeros are stripped and toPlainString avoids exponent notation,
						// so 12.500 is written as 12.5 and a value such as 1E+3 as 1000.
						x = Util.zeroAwareStripTrailingZeros(x);
						if( x!=null )
						{
							out.print(x.toPlainString());	//ohne E-Format
						}
					}
					else
					{   assert false: "should not happen";
					}
					out.print(CSV_EXPORT_QUOTE);
				}
				out.println();
			}
		}

		return anzahlZeilen;
	}
	
	/**
	    baut aus dem Eintrag <tabellenname>.txt in <categoryname>.zip die Tabelle auf (lt. Definition von mTableDefinition)
	*/
	public void restoreFromBackup( File backupDir, String categoryname, String codepage, Connection conn, StringInStatementSetter stringSetter, CSVFileRowDataTransformer csvTransformer, BackupRestorer.ZVersionNumber sourceVersionNumber )
	throws IOException, SQLException, BatchProcessor.WorkerException, ExceptionAwareIterator.IteratorException, InternalServerException
	{
		// Opens the zip named after the category in the backup directory and closes it in the
		// finally block even when restoring fails.
		final ZipFile zipFile = new ZipFile(new File(backupDir, categoryname+".zip")); 			
		try
		{
			restoreFromZipFile(zipFile, mTableDefinition.mName+".txt", codepage, conn, stringSetter, csvTransformer, sourceVersionNumber);
		}
		finally
		{
			zipFile.close();
		}
	}

	/**
	 * Reads the named entry as text in the given codepage and inserts each line as one row through
	 * a batch processor; the entry must hold exactly one line per row in definition column order.
	 */
	public void restoreFromZipFile( ZipFile zipFile, String txtFileNameInZip, String codepage, Connection conn, StringInStatementSetter stringSetter, CSVFileRowDataTransformer csvTransformer, BackupRestorer.ZVersionNumber sourceVersionNumber )
	throws IOException, SQLException, BatchProcessor.WorkerException, ExceptionAwareIterator.IteratorException
	{
		LUIMain.getSystemDatabaseMonitor().setAndLogCurrentActivityStep("Restoring table "+mTableDefinition.mName+" from entry "+txtFileNameInZip+" in zip file "+zipFile.getName()+" ...");

		ZipEntry ze = zipFile.getEntry(txtFileNameInZip);

		BufferedReader reader = new BufferedReader(new InputStreamReader(zipFile.getInputStream(ze), codepage));

		// Builds one placeholder per column, so three columns give insert into NAME values (?,?,?)
		// with no column list, relying on the table's own column order.
		StringBuilder insertLineSql = new StringBuilder("insert into ").append(mTableDefinition.mName).append(" values (");
		for (int i=0; i<mTableDefinition.mColumns.length; i++)
		{
			if( i>0 )
			{
				insertLineSql.append(",?");
			}
			else 
			{
				insertLineSql.append('?');
			}
		}
		insertLineSql.append(')');

		ExceptionAwareIteratorBatchProcessor eib;
		final PreparedStatement st;
		//Zeilen sind escaped, wenn das Backup ab Version 6.0-12 geschrieben wurde
		final boolean fEscaped = (sourceVersionNumber!=null) && sourceVersionNumber.isGreaterOrEqual(FIRST_BACKUP_VERSION_WITH_ESCAPED_LINEBREAKS);

		try( PreparedStatement s = conn.prepareStatement(insertLineSql.toString()) )
		{
			// The worker lambda sets its parameters on st, the same statement the processor
			// receives in the array below.
			st = s;	//for DrivingIteratorWorker

			// Per line, the worker returns true to accept the row it has just bound, returns false
			// to skip the line, and wraps any other failure in a WorkerException that stops the
			// restore.
			final ExceptionAwareIteratorBatchProcessor.DrivingIteratorWorker worker = reason ->
			{
				String line = (String)reason;

				try 
				{	
					if( fEscaped )
					{	line = unescapeLinebreaks(line);	//das rueckgaengig machen, was beim Backup-Anlegen mit jeder Zeile gemacht wurde
					}
					
					Vector<String> rowData = Util.splitQuoted(line, CSV_EXPORT_QUOTE, CSV_EXPORT_SEPARATOR);

					if( csvTransformer!=null )
					{
						// The transformer may drop rows, which are skipped like invalid rows but
						// without a log message.
						if( !csvTransformer.isRowAccepted(rowData) )
						{
							return false;
						}
					}

					// The field count after transformation must equal the column count; a mismatch
					// raises an IOException that is wrapped below and aborts the whole restore
					// rather than skipping the line.
					final int anzahlZuSchreibendeCols = (csvTransformer==null? rowData.size(): csvTransformer.getTransformedSize(rowData));
					if (anzahlZuSchreibendeCols!=mTableDefinition.mColumns.length)
					{
						throw new IOException("Table backup file "+mTableDefinition.mName+".zip does not contain table of right format");
					}

					setValuesInRestoreStatement(rowData, st, stringSetter, csvTransformer);
				}
				catch( ZInvalidRowInBackupException e ) 
				{	
					// An empty or overlong value in a column that cannot take it costs only this
					// one row, which is logged with its raw line.
					LUIMain.sLogger.log("Invalid value for column "+e.mColumnName+", row skipped: "+line);
					return false;
				}
				catch( IOException | ParseException | InternalServerException | RuntimeException | Error e)
				{   throw new BatchProcessor.WorkerException(e);
				}
				
				return true;
			};

			eib = new ExceptionAwareIteratorBatchProcessor(conn, LUIMain.sLogger);
			eib.setupForNewBatch(
				new TextFileLineIterator(reader), 
				worker, 
				100, 
				1000, 
				new PreparedStatement[]{st} 
			);
			eib.process();
			
			LUIMain.sLogger.log("Restored table "+mTableDefinition.mName);
		}
	}	

	protected void setValuesInRestoreStatement( Vector<String> rowData, PreparedStatement st, StringInStatementSetter stringSetter, CSVFileRowDataTransformer csvTransformer ) 
		throws InternalServerException, SQLException, ZInvalidRowInBackupException
	{
		// The main database plugin supplies the SQL type used for setNull, so restored NULLs match
		// that database rather than the source of the backup.
		final SystemDatabasePlugin plugin = LUIMain.getMainDBPlugin();
		for( int i=0; i<rowData.size(); i++ ) 
		{
			// With a transformer, each value is taken by index from the transformer rather than
			// straight from the split fields.
			String wert = (csvTransformer==null ? rowData.elementAt(i) : csvTransformer.getTransformedValue(rowData, i) );

			setStatementValueForColumn(st, plugin, i, stringSetter, wert);
		}
	}	

	//overridable
	protected void setStatementValueForColumn( PreparedStatement st, SystemDatabasePlugin plugin, int i, StringInStatementSetter stringSetter, String wert )
		throws SQLException, InternalServerException, ZInvalidRowInBackupException
	{
		int insertType;

		// The field index doubles as the column index, so field i is bound to parameter i+1 of the
		// insert.
		ZColumnDefinition columnDefinition = mTableDefinition.mColumns[i];

		JDBCPluginDataType type = columnDefinition.mDatatype;
		// Looked up once per field; only the branches that write NULL use it.
		insertType = plugin.getTypeForSetNull(type);	//zum Schreiben von NULL: Datentyp abhaengig vom Spaltentyp

		if( type==JDBCPluginDataType.STRING )
		{
			// An empty field stands for a value that was NULL when written, since writing leaves
			// the quotes empty.
			if( !wert.isEmpty() )
			{
				//Wert laenger als die Spalte: Zeile ist ungueltig
				if( columnDefinition.mSize>-1 && wert.length()>columnDefinition.mSize ) 
				{
					throw new ZInvalidRowInBackupException(columnDefinition.mName);
				}

				stringSetter.setStringInStatement(st, i+1, wert);
			}
			else if( columnDefinition.mNullableType==NullableType.AS_EMPTY_STRING )
			{	stringSetter.setStringInStatement(st, i+1, "");
			}
			else if( columnDefinition.mNullableType==NullableType.AS_NULL )
			{	st.setNull(i+1, insertType);
			}
			else
			{	//leerer Wert in nicht-nullable Spalte
				throw new ZInvalidRowInBackupException(columnDefinition.mName);
			}
		}	
		else if( type==JDBCPluginDataType.POSITIVE_BYTE )
		{
			if( !wert.isEmpty() )
			{	st.setByte(i+1, (byte)Integer.parseInt(wert) );
			}
			else 
			{	st.setNull(i+1, insertType);
			}
		}
		else if( type==JDBCPluginDataType.INT )
		{
			if( !wert.isEmpty() )
			{	st.setInt(i+1, Integer.parseInt(wert) );
			}
			else 
			{	st.setNull(i+1, insertType);
			}
		}
		else if( type==JDBCPluginDataType.LONG )
		{
			if( !wert.isEmpty() )
			{	st.setLong(i+1, Long.parseLong(wert));
			}
			else 
			{	st.setNull(i+1, insertType);
			}
		}
		else if( type==JDBCPluginDataType.BOOLEAN )
		{
			if( !wert.isEmpty() )
			{	st.setBoolean(i+1, "true".equals(wert));
			}
			else 
			{	st.setNull(i+1, insertType);
			}
		}
		else if( type==JDBCPluginDataType.SHORT )
		{
			if( !wert.isEmpty() )
			{	st.setShort(i+1, Short.parseShort(wert));
			}
			else 
			{	st.setNull(i+1, insertType);
			}
		}
		else if( type==JDBCPluginDataType.FLOAT )
		{
			if( !wert.isEmpty() )
			{	st.setFloat(i+1, Float.parseFloat(wert));
			}
			else 
			{	st.setNull(i+1, insertType);
			}
		}
		else if( type==JDBCPluginDataType.DOUBLE )
		{
			if( !wert.isEmpty() )
			{	st.setDouble(i+1, Double.parseDouble(wert));
			}
			else 
			{	st.setNull(i+1, insertType);
			}
		}
		else if( type==JDBCPluginDataType.CHAR )
		{
			if( !wert.isEmpty() )
			{	stringSetter.setStringInStatement(st, i+1, wert.substring(0,1));	//nur das erste Zeichen
			}
			else if( columnDefinition.mNullableType==NullableType.AS_EMPTY_STRING )
			{	stringSetter.setStringInStatement(st, i+1, "");
			}
			else if( columnDefinition.mNullableType==NullableType.AS_NULL )
			{	st.setNull(i+1, insertType);
			}
			else
			{	throw new ZInvalidRowInBackupException(columnDefinition.mName);
			}
		}
		else if( type==JDBCPluginDataType.DECIMAL )
		{
			if( !wert.isEmpty() )
			{	st.setBigDecimal(i+1, new BigDecimal(wert) );
			}
			else
			{
				st.setNull(i+1, insertType);
			}
		}
		else
		{   assert false: "should not happen";
		}
	}

	/**
	 * Copies rows from a select on fromConn to an insert on toConn with the same column layout;
	 * both statements are closed in the finally block even on failure.
	 */
	public void transferTableData( Connection fromConn, Connection toConn, StringFromResultSetGetter stringGetter, StringInStatementSetter stringSetter, 
		SystemDatabasePlugin plugin, TableRowFilter rowFilter )
	   	throws SQLException, InternalServerException
	{
		PreparedStatement insert = null;
		PreparedStatement select = null;

		try
		{
			//gleiche Metadaten in beiden DB, deshalb das gleiche Statement
			insert = toConn.prepareStatement(mTableDefinition.getInsertSQL());
			select = getStatementForTableData(fromConn);
			// Returns with nothing copied when isDatabaseTableRequired says no table is needed,
			// since then there is no select.
			if( select == null ) return;

			ResultSet rs = select.executeQuery();
			int nextspeichern = 0;
			int batchsize = 0;
			// Decides once per call whether rows go through addBatch or through one executeUpdate
			// per row.
			boolean supportsBatchUpdates = plugin.isBatchInsertSupported(toConn);
			while ( rs.next() )
			{   
				boolean bWriteRow = true;
				if (rowFilter!=null)
				{
					bWriteRow = rowFilter.isRowAccepted(rs);
				}
				
				if (bWriteRow)
				{
					//jede Spalte einzeln an das insert-Statement haengen
					for (int i=1; i<=mTableDefinition.mColumns.length; i++)
					{   
						JDBCPluginDataType type = mTableDefinition.mColumns[i-1].mDatatype;
	
						if( type==JDBCPluginDataType.STRING )
						{   stringSetter.setStringInStatement(insert, i, stringGetter.getStringFromResultSet(rs, i));
						}
						else if( type==JDBCPluginDataType.POSITIVE_BYTE )
						{   byte x = rs.getByte(i);
	
							if( !rs.wasNull() )
							{   insert.setByte(i, x);
							}
							else 
							{	insert.setNull(i, plugin.getTypeForSetNull(JDBCPluginDataType.POSITIVE_BYTE) );
							}
						}
						else if( type==JDBCPluginDataType.INT )
						{   int x = rs.getInt(i);
	
							if( !rs.wasNull() )
							{   insert.setInt(i, x);
							}
							else 
							{	insert.setNull(i, plugin.getTypeForSetNull(JDBCPluginDataType.INT) );
							}
						}
						else if( type==JDBCPluginDataType.LONG )
						{   long x = rs.getLong(i);
	
							if( !rs.wasNull() )
							{   insert.setLong(i, x);
							}
							else 
							{	insert.setNull(i, plugin.getTypeForSetNull(JDBCPluginDataType.LONG) );
							}
						}
						else if( type==JDBCPluginDataType.BOOLEAN ) 
						{   
							boolean x = rs.getBoolean(i);
	
							if( !rs.wasNull() )
							{   insert.setBoolean(i, x);
							}
							else 
							{	insert.setNull(i, plugin.getTypeForSetNull(JDBCPluginDataType.BOOLEAN) );
							}
						}
						else if( type==JDBCPluginDataType.SHORT )
						{   
							short x = rs.getShort(i);
	
							if( !rs.wasNull() )
							{   insert.setShort(i, x);
							}
							else 
							{	insert.setNull(i, plugin.getTypeForSetNull(JDBCPluginDataType.SHORT) );	
							}
						}
						else if( type==JDBCPluginDataType.FLOAT ) 
						{   
							float x = rs.getFloat(i);
	
							if( !rs.wasNull() )
							{   insert.setFloat(i, x);
							}
							else 
							{	insert.setNull(i, plugin.getTypeForSetNull(JDBCPluginDataType.FLOAT) );	
							}
						}
						else if( type==JDBCPluginDataType.DOUBLE )
						{   
							double x = rs.getDouble(i);
	
							if( !rs.wasNull() )
							{	insert.setDouble(i, x);
							}
							else 
							{	insert.setNull(i, plugin.getTypeForSetNull(JDBCPluginDataType.DOUBLE) );	
							}
						}
						else if( type==JDBCPluginDataType.CHAR )
						{   stringSetter.setStringInStatement(insert, i, stringGetter.getStringFromResultSet(rs, i));
						}
						else if( type==JDBCPluginDataType.DECIMAL )
						{   
							BigDecimal x = rs.getBigDecimal(i);
	
							if( x!=null ) {
								insert.setBigDecimal(i, x);
							}
							else {
								insert.setNull(i, plugin.getTypeForSetNull(JDBCPluginDataType.DECIMAL) );	
							}
						}
						else
						{   assert false: "should not happen";
						}
					}
	
					if( supportsBatchUpdates ) {
						insert.addBatch();
	
						batchsize++;
						// Batches of 100 are executed as they fill; because 1000 is a multiple of
						// 100, each commit below comes right after a batch was executed, so no
						// bound rows wait outside it.
						if( batchsize>=100 )
						{   
							insert.executeBatch();
							insert.clearBatch();
							batchsize = 0;
						}
					}
					else {
						insert.executeUpdate();
					}
	
					// Counts only accepted rows; commits every 1000 and logs every 10000, so 2500
					// rows with batching commit at 1000 and 2000 and once more after the loop.
					nextspeichern++;
					if( (nextspeichern%1000)==0 )
					{   
						toConn.commit();
	
						if( (nextspeichern%10000)==0 ) {
							LUIMain.sLogger.log("Transferred "+nextspeichern+" lines into table "+mTableDefinition.mName+". More lines to process, please wait.");
						}
					} 
				} //des if, ob row akzeptiert
			} //des while
			
			// Flushes the last partial batch, for example the 50 rows left after 2350, before the
			// final commit.
			if( supportsBatchUpdates && batchsize>0 ) {
				insert.executeBatch();
				insert.clearBatch();
			}
			toConn.commit();

			LUIMain.sLogger.log("Transferred "+nextspeichern+" lines into table "+mTableDefinition.mName);
		}
		finally
		{
			try { insert.close(); } catch( Exception e ) {}
			try { select.close(); } catch( Exception e ) {}
		}
	}	

	/**
	 * Fills this table from another table by column name rather than by position, so the two
	 * layouts may differ.
	 */
	public void getDataFromOtherTable( DatabaseTable otherTable, Connection toConn, Connection fromConn)
	throws SQLException
	{
		LUIMain.sLogger.log( mTableDefinition.mName+": "+"reading data from table "+otherTable.getName() );
		
		PreparedStatement insert = null;
		Statement select = null;
		try
		{	
			insert = toConn.prepareStatement(mTableDefinition.getInsertSQL());
			select = fromConn.createStatement();
			// The other table's own select is used, so its columns need not appear in this table's
			// order.
			ResultSet rs = select.executeQuery(otherTable.getTableDefinition().getSelectSQL());

			int nextspeichern = 0;
			int batchsize = 0;
			boolean supportsBatchUpdates = LUIMain.getMainDBPlugin().isBatchInsertSupported(toConn);
			
			while (rs.next())
			{
				for (int i=1; i<=mTableDefinition.mColumns.length; i++)
				{
					JDBCPluginDataType type = mTableDefinition.mColumns[i-1].mDatatype;
					String colname = mTableDefinition.mColumns[i-1].mName;
					//Spalten, die in der anderen Tabelle fehlen, werden NULL
					int index = -1;
					try
					{
						// findColumn throws when the name is missing; the exception is swallowed
						// and the index stays -1.
						index = rs.findColumn(colname);
					}
					catch (SQLException e) {}
					// Columns missing from the other table are written as NULL, while extra
					// columns of the other table are never read.
					if (index == -1)
					{
						insert.setNull(i, LUIMain.getMainDBPlugin().getTypeForSetNull(type) );
						continue;
					}
					if( type==JDBCPluginDataType.STRING )
					{   insert.setString(i, rs.getString(index));
					}
					else if( type==JDBCPluginDataType.POSITIVE_BYTE )
					{   insert.setByte(i, rs.getByte(index));
					}
					else if( type==JDBCPluginDataType.INT )
					{   insert.setInt(i, rs.getInt(index));
					}
					else if( type==JDBCPluginDataType.LONG )
					{   insert.setLong(i, rs.getLong(index));
					}
					else if( type==JDBCPluginDataType.BOOLEAN ) 
					{
						insert.setBoolean(i, rs.getBoolean(index));
					}
					else if( type==JDBCPluginDataType.SHORT )
					{   insert.setShort(i, rs.getShort(index));
					}
					else if( type==JDBCPluginDataType.FLOAT ) 
					{   insert.setFloat(i, rs.getFloat(index));
					}
					else if( type==JDBCPluginDataType.DOUBLE )
					{   insert.setDouble(i, rs.getDouble(index));
					}
					else if( type==JDBCPluginDataType.CHAR )
					{   insert.setString(i, rs.getString(index));
					}
					else if( type==JDBCPluginDataType.DECIMAL )
					{   insert.setBigDecimal(i, rs.getBigDecimal(index));
					}
					else
					{   assert false: "should not happen";
					}
				} //for columns
				
				if( supportsBatchUpdates )
				{
					insert.addBatch();
				
					batchsize++;
					if( batchsize>=100 )
					{   insert.executeBatch();
						insert.clearBatch();
						batchsize = 0;
					}
				}
				else
				{	insert.executeUpdate();
				}

				nextspeichern++;
				// Commits and logs every 1000 rows; batches of 100 are executed first at those
				// counts, as in transferTableData.
				if( (nextspeichern%1000)==0 )
				{   toConn.commit();
					LUIMain.sLogger.log( mTableDefinition.mName+": "+"read "+nextspeichern+" rows from table "+otherTable.getName() );
				}
			} //while rows do

			if( supportsBatchUpdates && batchsize>0 )
			{   insert.executeBatch();
				insert.clearBatch();
			}

			toConn.commit();
			// Rolling back fromConn ends the read transaction on the source after the target has
			// committed.
			fromConn.rollback();
			LUIMain.sLogger.log(mTableDefinition.mName+": "+"read "+nextspeichern+" rows from table "+otherTable.getName());
		} finally {
			if (insert != null) try {	insert.close(); } catch( Exception e ) {}
			if (select != null) try { select.close(); } catch( Exception e ) {}					
		}
	}

	public ZColumnDefinition[] getColumns()
	{
		return mTableDefinition.mColumns;
	}
	public String getName()
	{
		return mTableDefinition.mName;
	}
	
	public ZTable getTableDefinition()
	{
		return mTableDefinition;
	}

	/** ruft DBUtil.checkTableExists mit eigenem table name ab
	*/
	public boolean existsTable( Connection tocConn ) throws SQLException
	{	return DBUtil.checkTableExists(mTableDefinition.mName, tocConn);
	}

	/**
	 * Defaults to true; when an override returns false, getStatementForTableData yields null and
	 * transferTableData copies nothing.
	 */
	public boolean isDatabaseTableRequired() throws SQLException
	{
		return true;
	}

    /**
     * Returns a statement the caller must close, or null when no table is required.
     */
    public PreparedStatement getStatementForTableData( Connection fromConn ) throws SQLException
    {
    	if ( isDatabaseTableRequired() == true )
    	{
			return fromConn.prepareStatement(mTableDefinition.getSelectSQL());
    	}
    	else
    	{
    		return null;
    	}
    }

    // no row filter by default
	public TableRowFilter getRowFilter(BackupMaster.BackupType backupType, TreeSet<String> fwdRequiredTablesAndViews, TreeSet<Integer> excludedFunctionalities)
	{
		// Null means both writing and transferring accept every row.
		return null;
	}

	/**
	 * Signals that one field cannot be stored in its column; the restore worker catches it, logs
	 * the column name and skips the row.
	 */
	protected static class ZInvalidRowInBackupException extends Exception
	{
		public final String mColumnName;
		
		public ZInvalidRowInBackupException(String columnName)
		{
			mColumnName = columnName;
		}
	}
	
	/**
	 * Called once per row with the result set on the current row; it should read columns, not move
	 * the cursor.
	 */
	public interface TableRowFilter
	{   
		/** gibt true zurueck, wenn Zeile geschrieben werden soll, false sonst
		*/
		public boolean isRowAccepted(ResultSet rs) throws SQLException;
	}

	/**
	 * Contract for checking a table's existence and creating or replacing it on a given engine
	 * connection.
	 */
	public interface TableCreator
	{
		public boolean checkIfTableExistsAndInitIfNecessary(Connection engineConn, SystemDatabasePlugin plugin, boolean bComesFromSetupWizzard, boolean bForce) throws SQLException, InternalServerException;

		public boolean checkIfTableExistsAndInitIfNecessary(Connection engineConn, boolean bComesFromSetupWizzard) throws SQLException, InternalServerException;

		public void initOrReplaceTable(Connection engineConn, boolean bComesFromSetupWizzard)	throws SQLException, InternalServerException;

	}
}
