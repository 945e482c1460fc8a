package com.mitevik.lui.recipients.model;

import com.mitevik.lib.io.PLOCreator;
import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.CompletionReporter;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.form.DuplicateRecipientsCreatorForm;
import com.mitevik.lui.form.FormWithListHeaders;
import com.mitevik.lui.recipients.model.it019.DuplicateHandlingType;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.ListHeaders;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.NoSuchElementException;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Splits the final list of recipients into unique and duplicate recipients, using a temporary database table
 * that is read back sorted by the unique columns.
 */
public class DuplicateRecipientsSplitter {

    //==========================================================================
    //	Class Data Members
    //==========================================================================

    /**
     * Simple progress reporter that allows for delayed setting of the total count; if it has been set to -1 upon
     * construction, the {@link #getProgress()}, {@link #nextUnit()} and {@link #isInternalComplete()} methods
     * block until the first call to {@link #setTotalUnits(long)} is made.
     * 
     */
    public static class WriteableProgressReporter extends CompletionReporter {

        /**
         * The total number of units. This value will not change once non-(-1).
         */
        private long mTotalUnits;

        /**
         * The current number of units; if == mTotalUnits, process is finished.
         */
        private long mCurrentUnits;

        /**
         * Constructor.
         * 
         * @param aTotalUnits total units; may be -1.
         */
        public WriteableProgressReporter(
            final long aTotalUnits, 
            final String aInternalComplete_MessageKey) {
            super(aInternalComplete_MessageKey, false);
            mTotalUnits = aTotalUnits;
        }

        /**
         * Sets the value of total units. Once ready, this method MUST be called to set the final number of units.
         * 
         * @param aTotalUnits new value; this MUST be a number >= 0.
         */
        public synchronized void setTotalUnits(final long aTotalUnits) {
            assert aTotalUnits >= 0 : "Illegal value for total units, must be >= 0"; 

            // Only the first call takes effect: once the total is known it never changes, and
            // notifyAll wakes every thread blocked in nextUnit, getProgress or isInternalComplete.
            if (mTotalUnits < 0) {
                mTotalUnits = aTotalUnits;
                notifyAll();
            }
            else {
                assert false : "should never happen";
            }
        }

        /**
         * Should be called once per iteration (i.e. per recipient).
         * @throws ProgressCancelledException if the operation has been cancelled
         */
        public synchronized void nextUnit() throws ProgressCancelledException {
            // Cancellation is checked before waiting, so a cancelled job stops even if the total
            // was never set.
            if (isCancelled()) {
                throw new ProgressCancelledException("Operation cancelled upon user request");
            }

            // Blocks until setTotalUnits publishes the total; wait releases the monitor so
            // setTotalUnits can enter. An interrupt is swallowed and counting continues.
            if (mTotalUnits < 0) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // ignore
                }
            }

            mCurrentUnits++;
        }

        @Override
        public synchronized double getProgress() {
            if (mTotalUnits < 0) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // ignore
                }
            }

            // A zero total reports 1.0 instead of dividing by zero; otherwise e.g. 600 of 2400
            // units gives 0.25.
            return (mTotalUnits == 0 ? 1.0 : ((double) mCurrentUnits / (double) mTotalUnits));
        }

        /**
         * Override method from {@link CompletionReporter} to ensure we've been notified about total count.
         * {@inheritDoc}
         */
        @Override
        public synchronized boolean isInternalComplete() {
            if (mTotalUnits < 0) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // ignore
                }
            }

            // Reached only after the wait above, so completion is never reported before the total
            // is known.
            return super.isInternalComplete();
        }
    }

    /**
     * Exception to indicate that the progress is cancelled.
     * 
     */
    public static class ProgressCancelledException extends Exception {
        /**
         * Constructor.
         * 
         * @param aMessage message passed to super()
         */
        public ProgressCancelledException(final String aMessage) {
            super(aMessage);
        }
    }
    
    /**
     * Joins the unique and duplicate recipients together.
     * 
     */
    private class JoiningIterator implements ExceptionAwareIterator<ParsedRecipientRow> {
        
        private ParsedRecipientsRowIterator mUniqueRecipientsIterator;
        private ParsedRecipientsRowIterator mDuplicateRecipientsIterator;
        /**
         * Row fetched by hasNext but not yet returned by next; null when nothing is buffered. This
         * look-ahead lets hasNext be called repeatedly without skipping rows.
         */
        private ParsedRecipientRow mCurrent;

        /**
         * Constructor.
         * 
         * @param aUniqueRecipientsStream
         * @param aDuplicateRecipientsStream
         */
        private JoiningIterator(
            final DataInputStream aUniqueRecipientsStream, 
            final DataInputStream aDuplicateRecipientsStream) {
            mUniqueRecipientsIterator = new ParsedRecipientsRowIterator(aUniqueRecipientsStream);
            mDuplicateRecipientsIterator = new ParsedRecipientsRowIterator(aDuplicateRecipientsStream);
        }

        @Override
        public synchronized ParsedRecipientRow next() throws IteratorException {
            // hasNext fills mCurrent, so next simply hands out the buffered row.
            if (mCurrent == null && !hasNext()) {
                throw new NoSuchElementException();
            }

            ParsedRecipientRow result = mCurrent;
            mCurrent = null;

            try {
                // One unit per row returned; with the total set in split's NONE branch, the units
                // add up to final plus duplicate rows.
                mProgressReporter.nextUnit();
            } catch (ProgressCancelledException e) {
                // here we can't throw checked exception which is proper here
                return null;
            }

            return result;
        }

        @Override
        public synchronized boolean hasNext() throws IteratorException {
            // All final recipients are returned before any duplicate recipient.
            if (mCurrent == null) {
                if (mUniqueRecipientsIterator.hasNext()) {
                    mCurrent = mUniqueRecipientsIterator.next();
                } 
                else if (mDuplicateRecipientsIterator.hasNext()) {
                    mCurrent = mDuplicateRecipientsIterator.next();
                }
            }

            return mCurrent != null;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }


    //==========================================================================
    //	Class Methods
    //==========================================================================

    /**
     * Prepares the temporary table for duplicate elimination; the table will contain the following columns:
     * <ul>
     * <li>the original CSV row, see {@link ParsedRecipientRow#mRow}, in a column named A (or AA, AAA, ... if
     *      that name is already taken by a header)
     * <li>one column per unique column, named after the corresponding header
     * </ul>
     * 
     * @param aConnection connection to be used; this is assumed to be connection to the main database owned
     *      by the caller and NOT shared with other threads for duration of processing.
     * @param aTableName name of table to create
     * @param aFinalRecipients final list of recipients
     * @param aDuplicateRecipients duplicate recipients; may be null when there are no duplicates
     * @param aProgressReporter progress reporter, used for canceling possible long-lasting copying should the
     *      user decide to cancel the operation; its total units are set by this method.
     * @param aHeaders headers, which are used to retrieve the column names
     * @param aUniqueColumns field indexes of those columns that should be used for duplicate elimination
     * @param aCountBothPassesInProgressReport if true, the progress reported units will be doubled to reflect
     *      the fact that we're going to iterate through all input rows twice.
     * @return prepared SELECT statement (for further usage by {@link #split()}), or null if the operation
     *      was cancelled
     * @throws IteratorException because it reads first using iterator before INSERTing it into database
     * @throws InternalServerException if anything wrong goes <i>with the database</i>
     */
    public static PreparedStatement prepareTempTableDataForDuplicateElimination(
        final Connection aConnection,
        final String aTableName,
        final PersistentLargeObject aFinalRecipients,
        final PersistentLargeObject aDuplicateRecipients,
        final WriteableProgressReporter aProgressReporter,
        final Headers aHeaders,
        final int[] aUniqueColumns,
        final boolean aCountBothPassesInProgressReport) throws ExceptionAwareIterator.IteratorException, InternalServerException {

        assert aUniqueColumns != null : "The unique columns may not be null here";

        PreparedStatement result = null;
        PreparedStatement insertStatement = null;

        try {
            // Total units are final plus duplicate rows, doubled when the read-back pass is
            // counted too: 1000 final and 200 duplicates give 1200, or 2400 when doubled. This has
            // to precede the first nextUnit below, since nextUnit blocks until the total is set,
            // and setTotalUnits takes effect only once.
            long finalSize = aFinalRecipients.getNestedSize();
            if (aDuplicateRecipients != null) {
                finalSize += aDuplicateRecipients.getNestedSize();
            }
            if (aCountBothPassesInProgressReport) {
                finalSize *= 2;
            }
            aProgressReporter.setTotalUnits(finalSize);

            SystemDatabasePlugin plugin = LUIMain.getMainDBPlugin();

            // Each generated header name is added to this set, so later headers cannot get a name
            // already in use.
            TreeSet nameSpace = plugin.getReservedWords();

            // One slot per header plus one for the raw-row column.
            Vector headerDefs = new Vector(aHeaders.getCountOfAllFields() + 1);
            for (String mergeFieldName : aHeaders.getHeaderFields().getMergeFieldNames()) {
                String name = LUIMain.makeDBSafeColumnHeader(mergeFieldName, aConnection.getMetaData(), nameSpace);
                headerDefs.addElement(name);

                // Add created name to the ones which are already used
                nameSpace.add(name);
            }

            // Create a name for the column holding the original row
            String rowNameCandidate = "A";
            // The raw-row column name must differ from every header column: with headers A and AA
            // the row column becomes AAA.
            while(headerDefs.contains(rowNameCandidate)) {
                rowNameCandidate += 'A';
            }
            // The row column is inserted at index 0, so header field k sits at index k + 1; hence
            // the "+ 1" wherever aUniqueColumns is used.
            headerDefs.add(0, rowNameCandidate);

            // Column 0 holds the raw row; columns 1..n hold the unique columns in aUniqueColumns
            // order.
            ZColumnDefinition[] columns = new ZColumnDefinition[1 + aUniqueColumns.length];
            columns[0] = new ZColumnDefinition(
                                (String) headerDefs.elementAt(0), 
                                JDBCPluginDataType.STRING,
                                -1,     // precision not used 
                                0, 
                                NullableType.AS_EMPTY_STRING, 
                                "");

            for (int i = 0; i < aUniqueColumns.length; i++) {
                columns[i + 1] = new ZColumnDefinition(
                                        (String) headerDefs.elementAt(aUniqueColumns[i] + 1), 
                                        JDBCPluginDataType.STRING,
                                        -1,     // precision not used 
                                        0, 
                                        NullableType.AS_EMPTY_STRING, 
                                        "");
            }

            // One single-column index per unique column, named <table>_0, <table>_1, ...; the
            // raw-row column gets none.
            ZIndexDefinition[] indexes = new ZIndexDefinition[columns.length - 1];
                
            for (int i = 0; i < indexes.length; i++) {
                indexes[i] = new ZIndexDefinition(aTableName + "_" + i, new ZColumnDefinition[] {columns[i + 1]}, false);
            }

            plugin.createTable(new ZTableWithIndexes(aTableName, columns, "", indexes), aConnection, LUIMain.sLogger, true);

            LUIMain.sLogger.log("Duplicate Elimination Table " + aTableName + " created");

            StringBuilder sqlText = new StringBuilder();

            // Parameter 1 is the raw row and parameter j + 2 the j-th unique column; with two
            // unique columns X and Y this builds "INSERT INTO T (A, X, Y) VALUES (?, ?, ?)".
            sqlText.append("INSERT INTO ").append(aTableName);
            sqlText.append(" (");
            sqlText.append((String) headerDefs.elementAt(0));
            sqlText.append(", ");
            for (int i = 0; i < aUniqueColumns.length; i++) {
                sqlText.append((String) headerDefs.elementAt(aUniqueColumns[i] + 1));
                if (i < aUniqueColumns.length - 1) {
                    sqlText.append(", ");
                }
            }
            sqlText.append(") VALUES (");
            // One placeholder per unique column plus one for the raw row, with a comma after all
            // but the last.
            for (int i = 0; i < aUniqueColumns.length + 1; i++) {
                sqlText.append('?');
                if (i < aUniqueColumns.length) {
                    sqlText.append(", ");
                }
            }
            sqlText.append(')');

            insertStatement = aConnection.prepareStatement(sqlText.toString());

            int countSinceCommit = 0;
            int batchCount = 0;
            int totalProcessedCount = 0;

            // Because 1000 is a multiple of 100, each commit in the first pass comes right after a
            // batch flush.
            final int BATCH_SIZE = 100;
            final int COMMIT_SIZE = 1000;

            // Without batch support every row is executed on its own.
            final boolean batchMode = plugin.isBatchInsertSupported(aConnection);

            int mailheaderindex = aHeaders.getmEMailHeaderIndex();

            // 1) Go through the final recipients first
            DataInputStream stream = null;
            try {
                stream = new DataInputStream(aFinalRecipients.getInputStream());
    
                for (ParsedRecipientsRowIterator i = new ParsedRecipientsRowIterator(stream); i.hasNext(); ) {
                    try {
                        // Cancellation ends the copy and returns null, the documented cancelled
                        // result.
                        aProgressReporter.nextUnit();
                    } catch (ProgressCancelledException e) {
                        return null;
                    }
            
                    // Now write it along with the unique columns
                    totalProcessedCount++;
                    ParsedRecipientRow current = i.next();
                    insertStatement.setString(1, current.mRow);
        
                    for (int j = 0; j < aUniqueColumns.length; j++) {
                        String value = current.mSplittedRow.elementAt(aUniqueColumns[j]);
                        if (value != null) {
                            value = value.toUpperCase();
                            // Trim the eMail field
                            if (aUniqueColumns[j] == mailheaderindex) {
                                value = value.trim();
                            }
                        }
    
                        insertStatement.setString(j + 2, value);
                    }
    
                    if (batchMode) {
                        insertStatement.addBatch();
                        batchCount++;
                        if (batchCount >= BATCH_SIZE) {
                            insertStatement.executeBatch();
                            insertStatement.clearBatch();
                            batchCount = 0;
                        }
                    }
                    else {
                        insertStatement.execute();
                    }
        
        
                    countSinceCommit++;
                    if (countSinceCommit >= COMMIT_SIZE) {
                        countSinceCommit = 0;
                        aConnection.commit();
        
                        LUIMain.sLogger.log(totalProcessedCount + " recipients...");
                    }
                }
            }
            finally {
                try {
                    stream.close();
                } catch (Exception e) {
                    // ignore
                }
            }

            // 2) Then put in the duplicate recipients
            if (aDuplicateRecipients != null) {
                stream = null;
    
                try {
                    stream = new DataInputStream(aDuplicateRecipients.getInputStream());
                    // Only the commit counter restarts; batchCount carries over, so a partial
                    // batch left from the first pass is flushed together with duplicate rows.
                    countSinceCommit = 0;

                    for (ParsedRecipientsRowIterator i = new ParsedRecipientsRowIterator(stream); i.hasNext(); ) {
                        try {
                            aProgressReporter.nextUnit();
                        } catch (ProgressCancelledException e) {
                            return null;
                        }
                        
                        // Now write it along with the unique columns
                        totalProcessedCount++;
                        ParsedRecipientRow current = i.next();
                        insertStatement.setString(1, current.mRow);
                        
                        for (int j = 0; j < aUniqueColumns.length; j++) {
                            String value = current.mSplittedRow.elementAt(aUniqueColumns[j]);
                            if (value != null) {
                                value = value.toUpperCase();
                                // Trim the eMail field
                                if (aUniqueColumns[j] == mailheaderindex) {
                                    value = value.trim();
                                }
                            }

                            insertStatement.setString(j + 2, value);
                        }

                        if (batchMode) {
                            insertStatement.addBatch();
                            batchCount++;
                            if (batchCount >= BATCH_SIZE) {
                                insertStatement.executeBatch();
                                insertStatement.clearBatch();
                                batchCount = 0;
                            }
                        }
                        else {
                            insertStatement.execute();
                        }


                        countSinceCommit++;
                        if (countSinceCommit >= COMMIT_SIZE) {
                            countSinceCommit = 0;
                            aConnection.commit();

                            LUIMain.sLogger.log(totalProcessedCount + " recipients...");
                        }
                    }
                }
                finally {
                    try {
                        stream.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }

            // Flushes the last partial batch: 1250 rows leave 50 queued after the last full batch.
            if (batchMode && batchCount > 0) {
                insertStatement.executeBatch();
            }
            
            // Commits every row before the SELECT that reads them back.
            aConnection.commit();

            // Runs after all inserts are committed and before the SELECT is prepared.
            plugin.prepareConnectionForStreamingAccess(aConnection);


            StringBuilder qualifier = new StringBuilder();

            // Sorting by the unique columns, in the same order, makes rows with equal keys
            // adjacent, which lets processResultSet compare each row only with the previous one.
            // SELECT * returns the raw-row column first. Rows with equal keys come in no order set
            // by this query.
            qualifier.append("SELECT * FROM ").append(aTableName).append(" ORDER BY ");
            for (int i = 0; i < aUniqueColumns.length; i++) {
                qualifier.append((String) headerDefs.elementAt(aUniqueColumns[i] + 1));
                if (i < aUniqueColumns.length - 1) {
                    qualifier.append(", ");
                }
            }

            // The caller owns this statement; processResultSet closes it as mSelectStatement.
            result = aConnection.prepareStatement(qualifier.toString());
        }
        catch (SQLException | ZXObjectStoreException e) {
            /*
             * SQLException			- error communicating with the database
             * 
             * ZXObjectStoreException	- could not read the input data
             */
            throw new InternalServerException("Unable to prepare temporary table for duplicate elimination", e);
        }
        finally {
            try {
                // The insert statement is closed on every path, including cancellation.
                insertStatement.close();
            } catch (Exception e) {
                // ignore
            }
        }

        return result;
    }


    //==========================================================================
    //	Instance Data Members
    //==========================================================================

    /**
     * The main database connection; obtained by {@link #split()}.
     */
    private Connection mConnection;

    /**
     * Associated form - the authoritative source of the details on how recipients are to be handled.
     */
    private DuplicateRecipientsCreatorForm mForm;

    /**
     * The name of the temporary table used for duplicate elimination.
     */
    private String mTable;

    /**
     * Select statement; created by {@link #split()}.
     */
    private PreparedStatement mSelectStatement;

    /**
     * Result set, created by {@link #split()}.
     */
    private ResultSet mResultSet;

    /**
     * Previous recipient; set and used by {@link #processResultSet(int)};
     */
    private ParsedRecipientRow mPreviousRecipient;

    /**
     * Column indexes, which are used for duplicate elimination;
     */
    private int[] mUniqueColumns;

    /**
     * Persistent large object that contains the unique recipients; this is the <b>true result</b> of the method
     * {@link #split()}.
     */
    private PersistentLargeObject mUniqueRecipients;

    /**
     * Persistent large object that contains the (non-first-in-subset) duplicate recipients; this is the <b>true
     * result</b> of the method {@link #split()}.
     */
    private PersistentLargeObject mDuplicateRecipients;

    /**
     * Progress reporter that is owned by this object; user may use it for monitoring.
     */
    private WriteableProgressReporter mProgressReporter;


    //==========================================================================
    //	Instance Methods
    //==========================================================================

    /**
     * Constructor.
     * 
     * @param aForm the associated form bean; asserted to be not null.
     */
    public DuplicateRecipientsSplitter(
        final DuplicateRecipientsCreatorForm aForm) {

        super();

        mForm = aForm;
        // Each instance gets its own temporary table name.
        mTable = LUIMain.getTempTableName();

        assert mForm != null : "Form bean may not be null";

        // Total -1: progress readers block until split sets the total.
        mProgressReporter = new WriteableProgressReporter(-1, "progress.msg.eliminateDuplicates");
    }

    /**
     * Returns the progress reporter.
     * 
     * @return progress reporter
     */
    public CompletionReporter getProgressReporter() {
        return mProgressReporter;
    }

    /**
     * Splits the recipients.
     * 
     * @throws SQLException when things go wrong talking to database
     * @throws IOException if things go wrong
     * @throws IteratorException if things go wrong reading unique or duplicate recipients
     * @throws InternalServerException if anything goes wrong with the database
     * @throws ZXObjectStoreException if things go wrong reading large object data
     */
    public synchronized void split() 
    throws SQLException,
           IOException, 
           ExceptionAwareIterator.IteratorException, 
           InternalServerException, 
           ZXObjectStoreException {

        PreparedStatement statement = null;

        try {
            DuplicateHandlingType duplicateHandling = mForm.getmDuplicateEliminationDetails().getmDuplicateHandling();

            mUniqueColumns = mForm.getmDuplicateEliminationDetails().getmUniqueColumns();

            PersistentLargeObject plo = mForm.getmFinalRecipients();
            PersistentLargeObject duplicatesPlo = mForm.getmDuplicateRecipients();
    
            // NONE skips the database: each row is passed through once, so the total is simply
            // final plus duplicate rows.
            if (duplicateHandling == DuplicateHandlingType.NONE) {
                long count = plo.getNestedSize();
                if (duplicatesPlo != null) {
                    count += duplicatesPlo.getNestedSize();
                }
                mProgressReporter.setTotalUnits(count);

                if (duplicatesPlo != null) {
                    try (DataInputStream stream1 = new DataInputStream(plo.getInputStream());
                            DataInputStream stream2 = new DataInputStream(duplicatesPlo.getInputStream())) {
                        // Final rows come first, then the former duplicates. Both streams are
                        // closed when the PLO constructor returns.
                        mUniqueRecipients = new PersistentLargeObject(new JoiningIterator(stream1, stream2));
                    }
                }
                else {
                    // use the input PLO
                    mUniqueRecipients = plo;
                }
                // This mode never produces a duplicates output.
                mDuplicateRecipients = null;
                // make sure we are marked as successfully finished
                mProgressReporter.setInternalComplete();
            }
            else {
                // Make sure we got a ListHeader object
                ListHeaders headers = ((FormWithListHeaders) mForm).getmListHeaders();
    
                // EMAIL mode replaces the form's unique columns with just the e-mail column, and
                // only when an e-mail header exists; otherwise the form's columns stay in use.
                if (duplicateHandling == DuplicateHandlingType.EMAIL && headers.getmEMailHeaderIndex() > -1) {
                    mUniqueColumns = new int[] {headers.getmEMailHeaderIndex()};
                }

                // Prepare the statement
                mConnection = LUIMain.getMainDBConnection();
                mSelectStatement = 
                    prepareTempTableDataForDuplicateElimination(
                        mConnection,
                        mTable,
                        plo,
                        duplicatesPlo,
                        mProgressReporter,
                        headers,
                        mUniqueColumns,
                        true);
    
                // Each pass calls nextUnit per row, hence the doubled total requested above.
    
                processResultSet(headers.getmEMailHeaderIndex());
            } 
        }
        catch (ExceptionAwareIterator.IteratorException e) {
            /*
             * IteratorException			- error iterating or writing
             * 
             * InternalServerException		- if something went wrong communicating with the database
             * 
             * RuntimeException				- don't care
             */
            mProgressReporter.setAttribute(
            		ProgressReporter.FAILURE_LOG_MESSAGE, 
            		"Error during preparation for duplicate elimination");
            mProgressReporter.setAttribute(
            		ProgressReporter.FAILURE_EXCEPTION_KEY, 
            		e);
            // The failure is recorded on the reporter before the connection is released and the
            // exception rethrown. mConnection is still null if the failure came before it was
            // obtained; errors from the release are swallowed.
            mProgressReporter.fail();
            // Get rid of the prepareStatement
            try { statement.close(); } catch (Exception e1) { /* ignore */ }
            try { LUIMain.releaseMainDBConnection(mConnection); } catch (Exception e1) { /* ignore */ }
            throw e;
        }
        catch (InternalServerException e) {
            mProgressReporter.setAttribute(
            		ProgressReporter.FAILURE_LOG_MESSAGE, 
            		"Error during preparation for duplicate elimination");
            mProgressReporter.setAttribute(
            		ProgressReporter.FAILURE_EXCEPTION_KEY, 
            		e);
            mProgressReporter.fail();
            try { statement.close(); } catch (Exception e1) { /* ignore */ }
            try { LUIMain.releaseMainDBConnection(mConnection); } catch (Exception e1) { /* ignore */ }
            throw e;
        }
        catch (RuntimeException e) {
            mProgressReporter.setAttribute(
            		ProgressReporter.FAILURE_LOG_MESSAGE, 
            		"Error during preparation for duplicate elimination");
            mProgressReporter.setAttribute(
            		ProgressReporter.FAILURE_EXCEPTION_KEY, 
            		e);
            mProgressReporter.fail();
            try { statement.close(); } catch (Exception e1) { /* ignore */ }
            try { LUIMain.releaseMainDBConnection(mConnection); } catch (Exception e1) { /* ignore */ }
            throw e;
        }
    }

    /**
     * Reads the sorted rows from the temporary table and splits them into unique and duplicate recipients;
     * afterwards drops the temporary table and releases the connection.
     * 
     * @param mailheaderindex index of the e-mail column, whose value is trimmed before comparing
     * @throws ZXObjectStoreException
     * 
     */
    private void processResultSet(int mailheaderindex) throws ZXObjectStoreException {
        try {
            // A null statement means the copy was cancelled; the finally block still cleans up.
            if (mSelectStatement == null) {
                return;
            }
            mResultSet = mSelectStatement.executeQuery();

            try (PLOCreator uniqueRecipients = new PLOCreator(false);
                    PLOCreator duplicateRecipients = new PLOCreator(false);) {

                // Iterate through the result set; extract the unique/duplicate columns, and write the rest into the
                // resulting dataset
                while (mResultSet.next()) {
                    try {
                        // On cancellation neither output is set, but the finally block still drops
                        // the table and releases the connection.
                        mProgressReporter.nextUnit();
                    } catch (ProgressCancelledException e) {
                        return;
                    }
    
                    // Column 1 is the raw-row column, created first.
                    String currentRow = mResultSet.getString(1);
    
                    Vector currentValues;
                    // The row is split again from the raw text, so outputs keep their original
                    // case: simple split when unquoted, splitQuoted when the quoting is guessable,
                    // splitQuotedSmart otherwise.
                    if (!mForm.ismQuoted()) {
                        currentValues = Util.splitSimple(currentRow, mForm.getmSeparator());
                    }
                    else if (mForm.ismGuessable()) {
                        currentValues = Util.splitQuoted(currentRow, mForm.getmQuote(), mForm.getmSeparator());
                    }
                    else {
                        currentValues = Util.splitQuotedSmart(currentRow, mForm.getmQuote(), mForm.getmSeparator());
                    }
    
                    // Always trim the e-mail field before processing further
                    if (mailheaderindex > -1) {
                        currentValues.set (
                            mailheaderindex,
                            ((String) currentValues.get(mailheaderindex)).trim()
                        );
                    }
    
                    ParsedRecipientRow current = new ParsedRecipientRow(currentRow, currentValues, true);
    
                    // DB returned this data already sorted according to our filter
                    boolean match = 
                        (mPreviousRecipient != null && ParsedRecipientRow.isDuplicate(current, mPreviousRecipient, mUniqueColumns));
    
                    // Updated for duplicates too, so a run of three equal rows yields one unique
                    // and two duplicates.
                    mPreviousRecipient = current;
    
                    if (match) {
                        duplicateRecipients.write(current);
                    }
                    else {
                        uniqueRecipients.write(current);
                    }
                }
    
    
                // Outputs are published only when the whole result set has been read.
                mDuplicateRecipients = duplicateRecipients.getPLO();
                mUniqueRecipients = uniqueRecipients.getPLO();
    
                // Indicate through the progress reporter that we just finished
                mProgressReporter.setInternalComplete();
            }
        }
        catch (SQLException | ParseException | IOException e) {
            /*
             * SQLException		- error communicating with database
             * 
             * ParseException	- problems parsing a row
             * 
             * IOException		- error writing the resulting data
             */
            mProgressReporter.setAttribute(
                    ProgressReporter.FAILURE_LOG_MESSAGE, 
                    "Unable to eliminate duplicate recipients");
            mProgressReporter.setAttribute(
                    ProgressReporter.FAILURE_EXCEPTION_KEY, 
                    e);
            mProgressReporter.fail();
        }
        finally {
            // The result set and statement are closed before the table is dropped.
            try { mResultSet.close(); } catch (Exception e) { /* ignore */ }
            try { mSelectStatement.close(); } catch (Exception e) { /* ignore */ }

            Statement statement = null;
            try {
                mProgressReporter.setInternalComplete();
                StringBuilder qualifier = new StringBuilder();
    
                // The table is dropped on every path, including cancellation and failure; a
                // failing drop is logged and notified, not thrown.
                qualifier.append("DROP TABLE " + mTable);
    
                LUIMain.sLogger.log("Dropping temporary table " + mTable);
    
                mResultSet = null;
    
                statement = mConnection.createStatement();
                statement.executeUpdate(qualifier.toString());
                statement.close();
    
                mConnection.commit();
            }
            catch (SQLException e) {
                LUIMain.sLogger.logAndNotify("Error dropping table " + mTable + ": " + Util.getStackTrace(e));
            }
            finally {
                try {
                    statement.close();
                } catch (Exception e) {
                    // ignore
                }
            }

            try {
                // The connection is released last, after the drop has been committed.
                LUIMain.releaseMainDBConnection(mConnection);
            } catch (Exception e) {
                // ignore this one too
            }
        }
    }

    /**
     * Returns the unique recipients. Byte stream of this PLO <b>does not contain any headers</b>.
     *
     * @return result values; null if this method was called before {@link #split()}  
     */
    public PersistentLargeObject getmUniqueRecipients() {
        return mUniqueRecipients;
    }

    /**
     * Returns the duplicate recipients. Byte stream of this PLO <b>does not contain any headers</b>.
     *
     * @return result values; null if this method was called before {@link #split()}, or if there were no
     *      duplicates
     */
    public PersistentLargeObject getmDuplicateRecipients() {
        return mDuplicateRecipients;
    }
}
