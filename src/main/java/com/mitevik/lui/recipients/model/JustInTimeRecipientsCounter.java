package com.mitevik.lui.recipients.model;

import com.mitevik.lib.io.LDAPAuthenticationChecker;
import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActivityReporter;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.ProgressReporterContainer;
import com.mitevik.lib.struts.SimpleCompletionReporter;
import com.mitevik.lib.struts.SimpleCountingActivityReporter;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.plugin.JDBCPlugin;
import com.mitevik.lui.hosted.model.SuppressionList;
import com.mitevik.lui.model.CSVFileParser;
import com.mitevik.lui.model.DatabaseConnectionSettingsCache;
import com.mitevik.lui.model.ExternalDataAccessException;
import com.mitevik.lui.model.HostAndPortNotOnUserDatabaseWhiteListException;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.DatabaseConnectionSettings;
import com.mitevik.lui.model.it019.DatabaseConnectionValuesJDBC;
import com.mitevik.lui.model.it019.DatabaseConnectionValuesLDAP;
import com.mitevik.lui.model.it019.DatabaseSource;
import com.mitevik.lui.model.it019.DatabaseSourceLDAP;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.DuplicateHandlingType;
import com.mitevik.lui.recipients.model.it019.ListHeaders;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

import javax.naming.NamingException;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class JustInTimeRecipientsCounter {
    private DuplicateHandlingType mDuplicateHandlingType;
    private String mTable;
    private ParsedRecipientRow mPreviousRecipient;


    /**
     * Column indexes used for duplicate elimination.
     */
    private int[] mUniqueColumns;

    private long mUniqueRecipientsCount;
    private long mDuplicateRecipientsCount;
    private long mBadRecipientsCount;

    private Vector<Vector<String>> mSampleRecipients;


    private ProgressReporterContainer mProgressReporter;

    private boolean mQuoted;
    private char mSeparator;
    private boolean mGuessable;
    private char mQuote;

    public JustInTimeRecipientsCounter(
        DuplicateHandlingType type
        , int[] uniqueColumns
        , ListHeaders recipientsHeaders
    )
    {
        mDuplicateHandlingType = type;

        if(mDuplicateHandlingType == DuplicateHandlingType.EMAIL && recipientsHeaders.getmEMailHeaderIndex() > -1)
            uniqueColumns = new int[]{recipientsHeaders.getmEMailHeaderIndex()};

        mUniqueColumns = uniqueColumns;

        mTable = LUIMain.getTempTableName();
        mProgressReporter = new ProgressReporterContainer("progress.msg.countingRecipients");
        mProgressReporter.replaceProgressReporter(
            new DuplicateRecipientsSplitter.WriteableProgressReporter(
                -1
                , "progress.msg.preparingForDuplicateElimination"
            )
        );

    }

    public ProgressReporter getProgressReporter()
    {
        return mProgressReporter;
    }

    public long getmUniqueRecipientsCount()
    {
        return mUniqueRecipientsCount;
    }

    public long getmDuplicateRecipientsCount()
    {
        return mDuplicateRecipientsCount;
    }

    public long getmBadRecipientsCount()
    {
        return mBadRecipientsCount;
    }

    public Vector<Vector<String>> getmSampleRecipients()
    {
        return mSampleRecipients;
    }

    public void refreshCount(
        ListHeaders recipientsHeaders,
        CSVFile mRecipients,
        @NotNull User user) throws CountingCancelledException
    {
        mQuoted = mRecipients.ismQuoted();
        mQuote = mRecipients.getmQuote();
        mSeparator = mRecipients.getmSeparator();
        mGuessable = mRecipients.ismGuessable();

        count(
            recipientsHeaders
            , null
            , mRecipients
            , user
        );
    }

    public void refreshCount(
        @NotNull User user,
        ListHeaders recipientsHeaders,
        DatabaseSource recipientsDBList) throws CountingCancelledException
    {
        mQuoted = true;
        mQuote = '\"';
        mSeparator = ',';
        mGuessable = true;

        count(
            recipientsHeaders
            , recipientsDBList
            , null
            , user
        );
    }

    private void count(
        ListHeaders recipientsHeaders,
        DatabaseSource source,
        CSVFile file,
        @NotNull User user
    ) throws CountingCancelledException
    {
        Connection conn = null;
        PreparedStatement psSelect = null;
        DuplicateRecipientsSplitter.WriteableProgressReporter splitterProgressReporter = (DuplicateRecipientsSplitter.WriteableProgressReporter) ((ProgressReporterContainer)getProgressReporter()).getWrappedReporter();

        PersistentLargeObject recipients = null;

        try
        {
            try
            {
                try
                {
                    //create initial recipients PLO
                    if(source != null)
                    {
                        recipients = createFinalRecipients(source, recipientsHeaders, user);
                    }
                    else if (file != null)
                    {
                        recipients = createFinalRecipients(file, recipientsHeaders, user);
                    }

                }
                catch (HostAndPortNotOnUserDatabaseWhiteListException e) {
                    ActionErrors errors = new ActionErrors();
                    errors.add("header", new ActionError("recipients.err.header"));
                    errors
                        .add(
                            "errors"
                            , new ActionError(
                            "recipients.err.userDatabaseHostNotOnWhiteList"
                            , e.mHostAndPort
                        )
                        );
                    errors.add("footer", new ActionError("recipients.err.footer"));
                    mProgressReporter
                        .setAttribute(
                            ProgressReporter.FAILURE_ERRORS_KEY,
                            errors);

                    mProgressReporter.fail();
                    splitterProgressReporter.fail();

                }
                catch(SQLException e)
                {
                    ActionErrors errors = new ActionErrors();
                    errors.add("header", new ActionError("recipients.err.header"));
                    errors.add("errors", new ActionError("recipients.err.unableToCountJustInTimeRecipientsFromSQL", e.getMessage()));
                    errors.add("footer", new ActionError("recipients.err.footer"));

                    mProgressReporter
                        .setAttribute(
                            ProgressReporter.FAILURE_ERRORS_KEY,
                            errors);
                    mProgressReporter.fail();
                    splitterProgressReporter.fail();
                }
                catch (LDAPAuthenticationChecker.ZXLDAPAuthenticationException e)
                {

                    ActionErrors errors = new ActionErrors();
                    errors.add(
                        "header",
                        new ActionError("recipients/DBList/source.err.header")
                    );

                    e.mErrorInfo.addErrorAndInputFieldMarkers(errors);

                    errors.add(
                        "footer",
                        new ActionError("recipients/DBList/source.err.footer")
                    );

                    mProgressReporter.setAttribute(
                            ProgressReporter.FAILURE_ERRORS_KEY
                            , errors
                        );
                    mProgressReporter.fail();
                    splitterProgressReporter.fail();

                }
                catch (NamingException e)
                {
                    ActionErrors errors = new ActionErrors();
                    errors.add("header", new ActionError("recipients.err.header"));
                    errors.add("errors", new ActionError("recipients.err.unableToCountJustInTimeRecipientsFromLdap", e.getMessage()));
                    errors.add("footer", new ActionError("recipients.err.footer"));

                    mProgressReporter
                        .setAttribute(
                            ProgressReporter.FAILURE_ERRORS_KEY,
                            errors);

                    mProgressReporter.fail();
                    splitterProgressReporter.fail();
                }
                catch(DatabaseConnectionSettingsCache.ConnectionDeletedException e)
                {
                    ActionErrors errors = new ActionErrors();
                    errors.add("header", new ActionError("recipients.err.header"));
                    errors.add("errors", new ActionError("recipients.err.recipientsDatabaseConnectionDeleted"));
                    errors.add("footer", new ActionError("recipients.err.footer"));

                    mProgressReporter
                        .setAttribute(
                            ProgressReporter.FAILURE_ERRORS_KEY,
                            errors);
                    mProgressReporter.fail();
                    splitterProgressReporter.fail();
                }

                mSampleRecipients = new Vector<Vector<String>>();
                SuppressionList uss = LUIMain.getSuppressionListCache().getListForScope(user);

                conn = LUIMain.getMainDBConnection();


                if(recipients != null)
                {

                    SimpleCompletionReporter splitReporter = new SimpleCompletionReporter(
                        "progress.msg.checkingForSuppressedAddresses"
                        , recipients.getNestedSize()
                        , true);
                    mProgressReporter.replaceProgressReporter(splitReporter);

                    mProgressReporter.finish();

                    if (mDuplicateHandlingType == DuplicateHandlingType.NONE)
                    {
                        long count = 0;
                        {
                            try(InputStream recipientsIS = recipients.getInputStream())
                            {
                                DataInputStream recipientsDIS = new DataInputStream(recipientsIS);
                                ParsedRecipientsRowIterator pri = new ParsedRecipientsRowIterator(recipientsDIS);
                                while(pri.hasNext())
                                {
                                    splitReporter.setmCurrentStep(count);
                                    ParsedRecipientRow prr = pri.next();

                                    if(!uss.isAddressSuppressed(prr.mSplittedRow.elementAt(recipientsHeaders.getmEMailHeaderIndex()), conn))
                                    {
                                        if (mSampleRecipients.size() < 10)
                                            mSampleRecipients.add(prr.mSplittedRow);
                                        count++;
                                    }

                                }
                            }
                        }

                        splitterProgressReporter.setTotalUnits(count);

                        mUniqueRecipientsCount = count;
                        mDuplicateRecipientsCount = 0;

                    }
                    else
                    {
                        SimpleCountingActivityReporter countReporter = new SimpleCountingActivityReporter("progress.msg.eliminateDuplicates", "progress.msg.recipients");

                        mProgressReporter.replaceProgressReporter(countReporter);

                        try (Connection dbConn2 = LUIMain.getMainDBConnection())
                        {
                            psSelect =
                                DuplicateRecipientsSplitter.prepareTempTableDataForDuplicateElimination(
                                    dbConn2
                                    , mTable
                                    , recipients
                                    , null
                                    , splitterProgressReporter
                                    , recipientsHeaders
                                    , mUniqueColumns
                                    , false
                                );



                            if (psSelect != null)
                            {
                                try(ResultSet rs = psSelect.executeQuery())
                                {
                                    while (rs.next())
                                    {
                                        countReporter.nextUnit();
                                        String row = rs.getString(1);
                                        Vector<String> split = null;
                                        if (!mQuoted)
                                        {
                                            split = Util.splitSimple(row, mSeparator);
                                        }
                                        else
                                        {
                                            if (mGuessable)
                                                split = Util.splitQuoted(row, mQuote, mSeparator);
                                            else
                                                split = Util.splitQuotedSmart(row, mQuote, mSeparator);

                                        }
                                        ParsedRecipientRow currentRecipient = new ParsedRecipientRow(
                                            row, split, true);

                                        if(!uss.isAddressSuppressed(currentRecipient.mSplittedRow.elementAt(recipientsHeaders.getmEMailHeaderIndex()), conn))
                                        {
                                            // rows come sorted, so a duplicate always follows its original
                                            boolean duplicate = false;
                                            if (mPreviousRecipient != null)
                                                duplicate = ParsedRecipientRow.isDuplicate(
                                                    currentRecipient,
                                                    mPreviousRecipient, mUniqueColumns);

                                            mPreviousRecipient = currentRecipient;
                                            if (duplicate)
                                                mDuplicateRecipientsCount++;
                                            else
                                            {
                                                if (mUniqueRecipientsCount < 10)
                                                    mSampleRecipients.add(split);
                                                mUniqueRecipientsCount++;
                                            }
                                        }
                                    }
                                }
                                catch (ParseException | SQLException | RuntimeException e)
                                {
                                    failProgressReporter(
                                        countReporter
                                        , e
                                        , "Error counting just-in-time recipients"
                                    );
                                }
                            }
                        }
                    }
                }

                mProgressReporter.getWrappedReporter().setInternalComplete();
            }
            catch (ExternalDataAccessException e)
            {
                mUniqueRecipientsCount = 0;
                mDuplicateRecipientsCount = 0;
                mBadRecipientsCount = 0;
                splitterProgressReporter.setTotalUnits(0);

                ActionErrors errors = new ActionErrors();
                errors.add("header", new ActionError("recipients.err.header.countJustInTimeRecipients"));
                errors.add("errors", e.getActionError("recipients.err.countJustInTimeRecipients"));
                errors.add("footer", new ActionError("recipients.err.footer"));

                mProgressReporter
                    .setAttribute(
                        ProgressReporter.FAILURE_ERRORS_KEY,
                        errors);

                mProgressReporter.fail();
                splitterProgressReporter.fail();
            }
            catch (SQLException e)
            {
                ActionErrors errors = new ActionErrors();
                errors.add("header", new ActionError("recipients.err.header"));
                errors.add("errors", new ActionError("recipients.err.unableToCountJustInTimeRecipientsFromSQL", e.getMessage()));
                errors.add("footer", new ActionError("recipients.err.footer"));

                mProgressReporter
                    .setAttribute(
                        ProgressReporter.FAILURE_ERRORS_KEY,
                        errors);
                mProgressReporter.fail();
                splitterProgressReporter.fail();
            }
            catch (PersistentLargeObject.MaxSizeExceededException e)
            {
                ActionErrors errors = new ActionErrors();
                errors.add(
                    "header",
                    new ActionError("recipients.err.header.freeDiskSpaceTooSmallToCountJustInTimeRecipientsFromSQL")
                );
                errors.add(
                    "errors",
                    new ActionError("recipients.err.freeDiskSpaceTooSmallToCountJustInTimeRecipientsFromSQL", e.mNestedSize)
                );
                errors.add("footer", new ActionError("recipients.err.footer"));

                mProgressReporter.setAttribute(
                        ProgressReporter.FAILURE_ERRORS_KEY
                        , errors
                    );
                mProgressReporter.fail();
                splitterProgressReporter.fail();
            }
            catch(ExceptionAwareIterator.IteratorException |
                InternalServerException |
                RuntimeException |
                IOException |
                ZXObjectStoreException e)
            {
                failProgressReporter(
                    mProgressReporter
                    , e
                    , "Error during preparation for just-in-time recipients count"
                );
                failProgressReporter(
                    splitterProgressReporter
                    , e
                    , "Error during preparation for just-in-time recipients count"
                );
            }
        }
        finally
        {
            mProgressReporter.finish();

            try
            {
                if(conn != null && DBUtil.checkTableExists(
                    mTable
                    , conn
                ))
                {
                    LUIMain.sLogger.log("Dropping temporary table " + mTable);
                    try (Statement st = conn.createStatement())
                    {
                        st.executeUpdate("DROP TABLE " + mTable);

                        conn.commit();
                    }
                }
            }
            catch (SQLException e)
            {
                splitterProgressReporter.setInternalComplete();
                LUIMain.sLogger
                    .logAndNotify(
                        "Error dropping table " + mTable
                            + ": "
                            + Util.getStackTrace(
                            e));
            }

            if (psSelect != null)
            {
                try
                {
                    psSelect.close();
                }
                catch (Exception e)
                {
                    // ignore
                }
            }

            try
            {
                LUIMain.releaseMainDBConnection(conn);
            }
            catch (Exception e)
            {
                // ignore
            }

            if(recipients != null)
            {
                try
                {
                    recipients.deleteFromStore();
                }
                catch (Exception e)
                {
                    // ignore
                }
            }
        }
    }

    private void failProgressReporter(
        ProgressReporter reporter
        , Exception e
        , String message
    )
    {
        if(reporter != null)
        {
            reporter.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, message);
            reporter.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, e);
            reporter.fail();
        }
    }

    private static void deleteQuietly(PersistentLargeObject plo)
    {
        if(plo == null)
            return;
        try
        {
            plo.deleteFromStore();
        }
        catch (Exception e)
        {
            // ignore
        }
    }

    public static class CountingCancelledException extends Exception
    {

    }

    private PersistentLargeObject createFinalRecipients(
        CSVFile mRecipients,
        ListHeaders recipientsHeaders,
        User user
    ) throws ExternalDataAccessException, InternalServerException
    {
        assert mRecipients.isJustInTime() : "Final recipients can only be created for just in time recipients here";
        assert mRecipients.getmFilename() != null;
        assert !mRecipients.getmFilename().isEmpty();

        assert recipientsHeaders != null;
        assert recipientsHeaders.getmEMailHeader() != null;
        assert !recipientsHeaders.getmEMailHeader().isEmpty();
        assert user != null : "user may not be null bere";

        try (Gatekeeper gr = LUIMain.GATEKEEPER.enter())
        {
            CSVFileParser parser = new CSVFileParser(mRecipients, user, "progress.msg.recipients");
            mProgressReporter.replaceProgressReporter(parser.getmProgressReporter());
            ListRecipientsSplitter splitter = new ListRecipientsSplitter(
                parser,
                recipientsHeaders,
                mRecipients.getmSeparator(),
                (mRecipients.ismQuoted() ? mRecipients.getmQuote() : null)
            );
            splitter.split();

            PersistentLargeObject recipients = splitter.getGood();


            if(recipients == null || recipients.getNestedSize() <= 0)
            {
                mBadRecipientsCount = 0L;
                deleteQuietly(recipients);
                deleteQuietly(splitter.getBad());
                return null;
            }

            PersistentLargeObject bad = splitter.getBad();

            mBadRecipientsCount = bad == null ? 0L : bad.getNestedSize();
            deleteQuietly(bad);

            return recipients;
        }
        catch (ExternalDataAccessException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new InternalServerException("Unable to create the final recipients", e);
        }
    }

    private PersistentLargeObject createFinalRecipients(
        DatabaseSource source,
        ListHeaders recipientsHeaders,
        @NotNull CacheScope user
    ) throws
        InternalServerException,
        SQLException,
        IOException,
        ExceptionAwareIterator.IteratorException,
        PersistentLargeObject.MaxSizeExceededException,
        CountingCancelledException,
        DatabaseConnectionSettingsCache.ConnectionDeletedException,
        LDAPAuthenticationChecker.ZXLDAPAuthenticationException,
        NamingException,
        HostAndPortNotOnUserDatabaseWhiteListException,
        ZXObjectStoreException
    {

        DatabaseConnectionSettings.Values values = LUIMain.getDatabaseConnectionSettingsCache().getConnectionValues(user, source.getDatabaseConnectionSeqNo());

        assert source.isJustInTime() : "Final recipients can only be created for just in time recipients here";

        assert recipientsHeaders != null;
        assert recipientsHeaders.getmEMailHeader() != null;
        assert !recipientsHeaders.getmEMailHeader().isEmpty();

        if (values instanceof DatabaseConnectionValuesJDBC)
        {
            DatabaseConnectionValuesJDBC conValues = (DatabaseConnectionValuesJDBC) values;

            assert !conValues.getmDatabasePluginClass()
                .isEmpty() : "No plugin selected";

            JDBCPlugin plugin =
                LUIMain.instantiateDBPlugin(
                    conValues.getmDatabasePluginClass());

            String selectQuery = source.getQuery();

            ListRecipientsSplitter splitter = null;
            boolean success = false;
            try (Connection dbList = conValues.openConnection(plugin, user);
                 Statement st = dbList.createStatement())
            {
                SQLSourceToParsedRecipientRowIterator.SQLSourceActivityReporter reporter =
                    new SQLSourceToParsedRecipientRowIterator.SQLSourceActivityReporter("progress.msg.readingRecipientsFromDB", "progress.msg.recipients");

                mProgressReporter.replaceProgressReporter(reporter);

                SQLSourceToParsedRecipientRowIterator iter = new SQLSourceToParsedRecipientRowIterator(st.executeQuery(selectQuery), reporter, user);
                splitter = new ListRecipientsSplitter(iter, recipientsHeaders, ',', '\"');

                splitter.splitWithMaxPLOSize();

                if(reporter.isCancelled())
                {
                    throw new CountingCancelledException();
                }

                source.setExecuteTimestamp(new Date(System.currentTimeMillis()));

                mBadRecipientsCount = splitter.getBadCount();

                if (splitter.getGoodCount() <= 0)
                    return null;
                success = true;
                return splitter.getGood();
            }
            finally
            {
                if(splitter != null)
                {
                    try
                    {
                        splitter.getBad().deleteFromStore();
                    }
                    catch (Exception e)
                    {
                        // ignore
                    }
                    if(!success)
                    {
                        try
                        {
                            splitter.getGood().deleteFromStore();
                        }
                        catch (Exception e)
                        {
                            // ignore
                        }
                    }
                }
            }
        }
        else if(values instanceof DatabaseConnectionValuesLDAP)
        {
            DatabaseConnectionValuesLDAP conValues = (DatabaseConnectionValuesLDAP)values;


            assert source.isJustInTime() : "Final recipients can only be created for just in time recipients here";

            assert recipientsHeaders.getmEMailHeader() != null;
            assert !recipientsHeaders.getmEMailHeader().isEmpty();

            ListRecipientsSplitter splitter = null;
            boolean success = false;
            try
            {
                mProgressReporter.replaceProgressReporter(new ActivityReporter("progress.msg.connectingToLDAP", false));


                LDAPSearchResultIterator iterator =
                    ((DatabaseSourceLDAP)source).search(
                        recipientsHeaders,
                        mProgressReporter,
                        conValues
                        , user
                    );

                splitter = new ListRecipientsSplitter(iterator, recipientsHeaders, ',', '\"');
                splitter.splitWithMaxPLOSize();

                if(mProgressReporter.isCancelled())
                {
                    throw new CountingCancelledException();
                }

                source.setExecuteTimestamp(new Date(System.currentTimeMillis()));

                mBadRecipientsCount = splitter.getBadCount();

                if (splitter.getGoodCount() <= 0)
                    return null;
                success = true;
                return splitter.getGood();
            }
            finally
            {
                if(splitter != null)
                {
                    try
                    {
                        splitter.getBad().deleteFromStore();
                    }
                    catch (Exception e)
                    {
                        // ignore
                    }
                    if(!success)
                    {
                        try
                        {
                            splitter.getGood().deleteFromStore();
                        }
                        catch (Exception e)
                        {
                            // ignore
                        }
                    }
                }
            }
        }
        else
        {
            throw new DatabaseConnectionSettingsCache.ConnectionDeletedException();
        }
    }
}
