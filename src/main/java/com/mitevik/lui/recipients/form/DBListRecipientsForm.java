/*
 * Holds the state of a recipients wizard whose recipients come from a database source: a JDBC
 * query or an LDAP search. From that source it builds preview recipients, final recipients or
 * just-in-time counts. Previews, final recipients and asynchronous counts each run on a new
 * thread, and the ProgressReporter is returned at once for the caller to poll. A failure is
 * reported by attaching ActionErrors or an exception to the reporter and calling fail();
 * setExternalComplete() then ends the run. The selected connection lives both in mDatabaseSource
 * and in the mirror field mDatabaseConnectionSeqNo, and it is checked against the settings cache
 * before work starts. Preview workers and waitForPreviewRecipients coordinate through the form's
 * own monitor.
 */
package com.mitevik.lui.recipients.form;

import com.mitevik.lib.io.LDAPAuthenticationChecker;
import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActivityReporter;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.ProgressReporterContainer;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.plugin.JDBCPlugin;
import com.mitevik.lui.model.DatabaseConnectionSettingsCache;
import com.mitevik.lui.model.HostAndPortNotOnUserDatabaseWhiteListException;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.DatabaseConnectionSettings;
import com.mitevik.lui.model.it019.DatabaseConnectionValuesJDBC;
import com.mitevik.lui.model.it019.DatabaseConnectionValuesLDAP;
import com.mitevik.lui.model.it019.DatabaseSource;
import com.mitevik.lui.model.it019.DatabaseSourceJDBC;
import com.mitevik.lui.model.it019.DatabaseSourceLDAP;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.action.DBList.DBListRecipientsWizardAction;
import com.mitevik.lui.recipients.model.JustInTimeRecipientsCounter;
import com.mitevik.lui.recipients.model.LDAPSearchResultIterator;
import com.mitevik.lui.recipients.model.ListRecipientsSplitter;
import com.mitevik.lui.recipients.model.SQLSourceToParsedRecipientRowIterator;
import com.mitevik.lui.recipients.model.it019.DuplicateHandlingType;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.recipients.model.it019.ListRecipientsPLOContainer;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.recipients.model.it019.ZJustInTimeRecipientsCount;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Wizard form for database-sourced list recipients. It reads and updates the base form's
 * mListHeaders, mRecipients, mDuplicateEliminationDetails and mHeaderFields, and sets the base
 * class's page-navigation flags to force wizard pages to be entered or left through their actions
 * again.
 */
public class DBListRecipientsForm extends ListRecipientsForm
{
    /**
     * Form name returned by getFormName.
     */
    public static final String      NAME                      = "dbListRecipientsForm";

    /** Flag that indicates that the entered database parameters are valid.
     */
    private boolean                                     mDatabaseParametersValid;

    /**
     * Starts as a JDBC source, so isChanged, setChanged, resetKeepSourceData and the creation
     * methods find a source on a fresh form. setmDatabaseSource also falls back to a new JDBC
     * source when given null.
     */
    private DatabaseSource                              mDatabaseSource = new DatabaseSourceJDBC();

    /** Part of mDatabaseSource but copied here for easy manipulation by the database connection popup.
     * Non-null but can be empty.
     */
    @NotNull private String                             mDatabaseConnectionSeqNo  = "";

    /** Connection values most recently used to create preview or final recipients.
     */
    private DatabaseConnectionSettings.Values                           mMostRecentlyUsedConnectionValues;

    /**
     * Set in doAfterModelToBean from the source's just-in-time flag as loaded from the model, so
     * the loaded choice stays available after the user changes the live flag on the source.
     */
    private boolean                                     mPreviousJustInTime;

    /** True while a preview worker started by createPreviewAsynchronously() is running.
     */
    private volatile boolean                            mPreviewInProgress;


    /**
     * Only passes the user on to the base form; the database source is already created by the
     * field initializer.
     */
    public DBListRecipientsForm( User aCurrentUser )
    {
        super( aCurrentUser );
    }

    /* (non-Javadoc)
     * @see com.mitevik.lui.recipients.form.ListRecipientsForm#doAfterModelToBean()
     */
    @Override
    public void doAfterModelToBean() throws InternalServerException
    {
        // A null source counts as not just-in-time.
        mPreviousJustInTime = ( mDatabaseSource != null && mDatabaseSource.isJustInTime() );

        // Rebuilds the editable header field beans from mListHeaders so that they match the
        // headers just loaded from the model.
        mHeaderFields = mListHeaders.getHeaderFieldBeans();
    }


    /**
     * @return Returns the Seq No of the selected database connection
     */
    @NotNull
    public String getDatabaseConnectionSeqNo()
    {
        // Never null; an empty string means no connection is selected.
        return mDatabaseConnectionSeqNo;
    }


    /**
     * Set the Seq. No of the selected database connection. This method is used by struts to set the field automatically.
     * Use {@link #applyDirectoryConnectionSeqNoChange(CacheScope, String)} to also update the database source.
     */
    public void setDatabaseConnectionSeqNo( @NotNull String aDatabaseConnectionSeqNo )
    {
        // Only the mirror field changes here; mDatabaseSource keeps its old seq no until
        // applyDirectoryConnectionSeqNoChange or setmDatabaseSource syncs them.
        mDatabaseConnectionSeqNo = aDatabaseConnectionSeqNo;
    }


    /**
     * Sets the seq no and replaces the database source if the type of the selected connection
     * doesn't match the current database source.
     *
     * @throws InternalServerException
     */
    public void applyDirectoryConnectionSeqNoChange( @NotNull CacheScope aCacheScope,
                                                     @NotNull String aDatabaseConnectionSeqNo ) throws InternalServerException
    {
        // The mirror field is updated first because the cache lookup and the final copy into the
        // source both read it.
        mDatabaseConnectionSeqNo = aDatabaseConnectionSeqNo;

        // find out what connection type the user selected and replace the database source if needed.
        // In case the connection doesn't exist, keep whichever database source instance exists.
        DatabaseConnectionSettings.Values values = LUIMain.getDatabaseConnectionSettingsCache().
                                              getConnectionValues( aCacheScope, mDatabaseConnectionSeqNo );
        // A source is replaced only on a type mismatch, so picking another JDBC connection while a
        // JDBC source is active keeps its query and other settings. If the cache returns values of
        // neither type, neither branch runs and the existing source stays.
        if ( values instanceof DatabaseConnectionValuesJDBC && !( mDatabaseSource instanceof DatabaseSourceJDBC ) )
        {
            // create a new database source
            mDatabaseSource = new DatabaseSourceJDBC();
        }
        else if ( values instanceof DatabaseConnectionValuesLDAP && !( mDatabaseSource instanceof DatabaseSourceLDAP ) )
        {
            // A fresh LDAP source replaces the JDBC one, so no JDBC query or setting carries over.
            mDatabaseSource = new DatabaseSourceLDAP();
        }

        // Copies the seq no into the source so that source and mirror field agree. The creation
        // methods read the seq no from the source, not from the mirror.
        if ( mDatabaseSource != null )
        {
            // set the seq no
            mDatabaseSource.setDatabaseConnectionSeqNo( mDatabaseConnectionSeqNo );
        }
    }


    /**
     * Clears earlier results, checks that the connection still exists, then builds the preview on
     * a worker thread and returns the reporter before the worker finishes. A deleted connection
     * yields an already failed reporter and starts no thread. When the worker succeeds, it stores
     * the preview and flags the details page to be left through its action. Every worker failure
     * clears the preview, flags the details page to be entered again and wakes threads in
     * waitForPreviewRecipients.
     */
    public ProgressReporter createPreviewAsynchronously( @NotNull final CacheScope aCacheScope ) throws InternalServerException
    {
        // Clears the previous preview and final data but keeps the source and its just-in-time
        // flag. This way a stale preview never sits beside the new run, and the user's query
        // survives.
        resetKeepSourceData();

        // The branches below choose a reporter type from the source type; the worker fills it and
        // the caller polls it.
        ProgressReporter progressReporter;

        // depending on the selected database source, create an appropriate progress reporter
        if ( mDatabaseSource instanceof DatabaseSourceJDBC )
        {
            // JDBC reporter that shows progress while rows are read from the query result.
            progressReporter = new SQLSourceToParsedRecipientRowIterator.SQLSourceActivityReporter( "progress.msg.creatingPreviewRecipientsFromDB",
                                                                                                    "progress.msg.recipients" );
        }
        else if ( mDatabaseSource instanceof DatabaseSourceLDAP )
        {
            // LDAP uses a container whose inner reporter can be swapped. It starts with an
            // activity reporter for the connecting stage, and createPreview receives the
            // container.
            progressReporter = new ProgressReporterContainer( "progress.msg.connectingToLDAP", false );
            ((ProgressReporterContainer) progressReporter).replaceProgressReporter(
                    new ActivityReporter( "progress.msg.connectingToLDAP", true ) );
        }
        else
        {
            // An Error, not a checked exception: a null source or a source of any other type means
            // the method was called out of order.
            throw new Error( "Missing or invalid database source, invalid method call" );
        }

        // The connection is looked up again here because it may have been deleted since it was
        // selected.
        DatabaseConnectionSettingsCache cache = LUIMain.getDatabaseConnectionSettingsCache();

        // check that the database connection selected still exists
        final DatabaseConnectionSettings.Values connectionValues;
        try
        {
            // Throws ConnectionDeletedException when the source's seq no no longer names a
            // connection in this cache scope.
            connectionValues = cache.getVerifiedConnectionValues( aCacheScope, mDatabaseSource.getDatabaseConnectionSeqNo() );
        }
        catch ( DatabaseConnectionSettingsCache.ConnectionDeletedException e )
        {
            // This failure happens before any thread starts, so it is logged here and reported
            // through the returned reporter.
            LUIMain.sLogger.log( Util.getStackTrace( e ) );

            ActionErrors errors = new ActionErrors();
            errors.add( "header", new ActionError( "recipients.err.header" ) );
            errors.add( "errors", new ActionError( "recipients.err.recipientsDatabaseConnectionDeleted" ) );
            errors.add( "footer", new ActionError( "recipients.err.footer" ) );
            // The errors are attached before fail() so that a poller seeing the failure also finds
            // the messages.
            progressReporter.setAttribute( ProgressReporter.FAILURE_ERRORS_KEY, errors );

            // the details page must be prepared again
            setEnterFromLeftCallNeededByPage( DBListRecipientsWizardAction.RECIPIENTS_DETAILS_PAGE, true );

            // Marks the reporter failed; no worker exists for this call, so the caller gets a
            // finished, failed reporter.
            progressReporter.fail();

            // Leaves no preview, so hasNonEmptyPreviewRecipients returns false.
            setmPreviewRecipients( null );
            return progressReporter;
        }

        // Recorded before the thread starts, so getmMostRecentlyUsedConnectionValues reports this
        // run's connection while it is running.
        mMostRecentlyUsedConnectionValues = connectionValues;
        // Set before start() so that a waitForPreviewRecipients call made right after return waits
        // instead of returning early. It is cleared in the worker's finally block.
        mPreviewInProgress = true;

        // create the preview asynchronously
        new Thread( "DBRecipsFormCreatePreviewAsync" )
        {
            public void run()
            {
                // The worker holds the form's monitor for the whole preview, so the synchronized
                // methods waitForPreviewRecipients and hasNonEmptyPreviewRecipients block until it
                // ends. The nested synchronized blocks below re-enter the same monitor, which Java
                // permits.
                synchronized (DBListRecipientsForm.this)
                {
                    try
                    {
                        // createPreview receives the headers, the shared reporter, the source's
                        // query, the values captured before the thread started, a UTF-8 encoding
                        // and the cache scope.
                        Vector previewRecipients =
                            mDatabaseSource.createPreview( mListHeaders, progressReporter, mDatabaseSource.getQuery(),
                                                           connectionValues, "UTF-8", aCacheScope );
                        // A null result is handled like an empty one. The message key depends on
                        // whether the source is JDBC or LDAP.
                        if ( previewRecipients == null || previewRecipients.isEmpty() )
                        {
                            // Header, detail and footer messages are added under separate keys so
                            // the page can lay them out in that order.
                            ActionErrors errors = new ActionErrors();
                            errors.add( "header", new ActionError( "recipients/DBList/source.err.header" ) );
                            errors.add( "errors", new ActionError( mDatabaseSource instanceof DatabaseSourceJDBC ?
                                                                   "recipients/DBList/source.err.noPreviewRecipientsFound" :
                                                                   "recipients/DBList/source.err.noPreviewRecipientsFoundInLDAP" ) );
                            errors.add( "footer", new ActionError( "recipients/DBList/source.err.footer" ) );
                            progressReporter.setAttribute( ProgressReporter.FAILURE_ERRORS_KEY, errors );

                            // the details page must be prepared again
                            setEnterFromLeftCallNeededByPage( DBListRecipientsWizardAction.RECIPIENTS_DETAILS_PAGE, true );

                            // fail() comes after the errors are attached; the finally block still
                            // runs after the return below and completes the reporter.
                            progressReporter.fail();

                            synchronized (DBListRecipientsForm.this)
                            {
                                setmPreviewRecipients( null );
                                DBListRecipientsForm.this.notifyAll();
                            }

                            return;
                        }

                        // On success, headers, preview and navigation flag are all updated while
                        // the monitor is held, so a woken waiter sees all three at once.
                        synchronized (DBListRecipientsForm.this)
                        {
                            // recreate the header field beans from the headers used by the preview
                            mHeaderFields = mListHeaders.getHeaderFieldBeans();

                            // successful completion, make sure that the details page is left through the action
                            setmPreviewRecipients( previewRecipients );
                            // Forces the details page to be left through its action, which is the
                            // step that continues from the preview.
                            setLeaveToRightCallNeededByPage( DBListRecipientsWizardAction.RECIPIENTS_DETAILS_PAGE, true );

                            // Wakes any thread blocked in waitForPreviewRecipients.
                            DBListRecipientsForm.this.notifyAll();
                        }
                    }
                    catch ( LDAPAuthenticationChecker.ZXLDAPAuthenticationException z )
                    {
                        ActionErrors errors = new ActionErrors();
                        errors.add( "header", new ActionError( "recipients/DBList/source.err.header" ) );
                        // The exception's error info inserts its own messages and input-field
                        // markers between the header and the footer.
                        z.mErrorInfo.addErrorAndInputFieldMarkers( errors );
                        errors.add( "footer", new ActionError( "recipients/DBList/source.err.footer" ) );
                        progressReporter.setAttribute( ProgressReporter.FAILURE_ERRORS_KEY, errors );

                        // the details page must be prepared again
                        setEnterFromLeftCallNeededByPage( DBListRecipientsWizardAction.RECIPIENTS_DETAILS_PAGE, true );

                        progressReporter.fail();

                        synchronized (DBListRecipientsForm.this)
                        {
                            setmPreviewRecipients( null );
                            DBListRecipientsForm.this.notifyAll();
                        }
                    }
                    catch ( NamingException e )
                    {
                        ActionErrors errors = new ActionErrors();
                        // The root cause may itself wrap the exception that holds the useful
                        // message.
                        Throwable rootCause = e.getRootCause();

                        // unwrap the root cause to check what the exception is really about
                        if ( rootCause != null )
                        {
                            // Looks two levels down: the cause of the root cause. For example, a
                            // NamingException with root cause A, where A wraps B with message
                            // "Server not found in Kerberos database", shows B's message. In every
                            // other case the NamingException's own message is shown.
                            rootCause = rootCause.getCause();
                        }

                        errors.add( "header", new ActionError( "recipients/DBList/source.err.header" ) );
                        // The same message key is used in both cases; only the merged text
                        // differs.
                        errors.add( "errors", rootCause != null && rootCause.getMessage() != null
                                              && rootCause.getMessage().contains( "Server not found in Kerberos database" ) ?
                                              new ActionError( "recipients/DBList/source.err.unableToCreatePreviewFromLDAP",
                                                               rootCause.getMessage() ) :
                                              new ActionError( "recipients/DBList/source.err.unableToCreatePreviewFromLDAP",
                                                               e.getMessage() ) );
                        errors.add( "footer", new ActionError( "recipients/DBList/source.err.footer" ) );
                        progressReporter.setAttribute( ProgressReporter.FAILURE_ERRORS_KEY, errors );

                        // the details page must be prepared again
                        setEnterFromLeftCallNeededByPage( DBListRecipientsWizardAction.RECIPIENTS_DETAILS_PAGE, true );

                        progressReporter.fail();

                        synchronized (DBListRecipientsForm.this)
                        {
                            setmPreviewRecipients( null );
                            DBListRecipientsForm.this.notifyAll();
                        }
                    }
                    catch ( SQLException sq )
                    {
                        ActionErrors errors = new ActionErrors();
                        errors.add( "header", new ActionError( "recipients/DBList/source.err.header" ) );
                        // The driver's SQL message is merged into the error text.
                        errors.add( "errors", new ActionError( "recipients/DBList/source.err.unableToCreatePreviewFromSQL",
                                                               sq.getMessage() ) );
                        errors.add( "footer", new ActionError( "recipients/DBList/source.err.footer" ) );
                        progressReporter.setAttribute( ProgressReporter.FAILURE_ERRORS_KEY, errors );

                        // the details page must be prepared again
                        setEnterFromLeftCallNeededByPage( DBListRecipientsWizardAction.RECIPIENTS_DETAILS_PAGE, true );

                        progressReporter.fail();

                        synchronized (DBListRecipientsForm.this)
                        {
                            setmPreviewRecipients( null );
                            DBListRecipientsForm.this.notifyAll();
                        }
                    }
                    catch ( HostAndPortNotOnUserDatabaseWhiteListException h )
                    {
                        ActionErrors errors = new ActionErrors();
                        errors.add( "header", new ActionError( "recipients/DBList/source.err.header" ) );
                        // The rejected host and port from the exception are merged into the
                        // message.
                        errors.add( "errors", new ActionError( "recipients.err.userDatabaseHostNotOnWhiteList", h.mHostAndPort ) );
                        errors.add( "footer", new ActionError( "recipients/DBList/source.err.footer" ) );
                        progressReporter.setAttribute( ProgressReporter.FAILURE_ERRORS_KEY, errors );

                        // the details page must be prepared again
                        setEnterFromLeftCallNeededByPage( DBListRecipientsWizardAction.RECIPIENTS_DETAILS_PAGE, true );

                        progressReporter.fail();

                        synchronized (DBListRecipientsForm.this)
                        {
                            setmPreviewRecipients( null );
                            DBListRecipientsForm.this.notifyAll();
                        }
                    }
                    catch ( RuntimeException | Error | InternalServerException e )
                    {
                        // Unexpected failures are logged with a full stack trace. fail(e) hands
                        // the exception to the reporter instead of user-facing ActionErrors.
                        LUIMain.sLogger.log( Util.getStackTrace( e ) );

                        // the details page must be prepared again
                        setEnterFromLeftCallNeededByPage( DBListRecipientsWizardAction.RECIPIENTS_DETAILS_PAGE, true );

                        // Unlike the other handlers, no ActionErrors are attached here, so the
                        // poller receives only the exception.
                        progressReporter.fail( e );

                        synchronized (DBListRecipientsForm.this)
                        {
                            setmPreviewRecipients( null );
                            DBListRecipientsForm.this.notifyAll();
                        }

                    }
                    finally
                    {
                        // Runs on every path, including the early return for an empty preview. It
                        // completes the reporter for pollers, clears the in-progress flag and
                        // wakes waiters while the monitor is still held.
                        progressReporter.setExternalComplete();
                        mPreviewInProgress = false;
                        DBListRecipientsForm.this.notifyAll();
                    }

                }
            }
        }.start();

        // Returned while the worker may still be running; worker and caller share this reporter.
        return progressReporter;
    }


  /**
   * Create the final recipients from a database.
   */
  public static ProgressReporter createFinalRecipientsFromDatabase( final ListRecipientsPLOContainer aRecipientsContainer,
                                                                    final ListHeaders       aListHeaders,
                                                                    final DatabaseSource    aDatabaseSource,
                                                                    @NotNull final CacheScope aCacheScope )
      throws InternalServerException
  {
      // A JDBC source runs the query; any other source is treated as LDAP and cast to
      // DatabaseSourceLDAP in the worker. This method is static, so it works only on the given
      // container, headers and source.
      if ( aDatabaseSource instanceof DatabaseSourceJDBC )
      {
          // Reporter that shows row-reading progress for the JDBC query; it is shared with the
          // worker thread.
          final SQLSourceToParsedRecipientRowIterator.SQLSourceActivityReporter progressReporter =
              new SQLSourceToParsedRecipientRowIterator.SQLSourceActivityReporter( "progress.msg.readingRecipientsFromDB",
                                                                                   "progress.msg.recipients" );
    
          // check that the database connection still exists
          final DatabaseConnectionValuesJDBC connectionValues;
          try
          {
              // Throws ConnectionDeletedException if the seq no no longer names a JDBC connection.
              connectionValues = LUIMain.getDatabaseConnectionSettingsCache().getJDBCConnectionValues( aCacheScope, aDatabaseSource.getDatabaseConnectionSeqNo() );
          }
          catch ( DatabaseConnectionSettingsCache.ConnectionDeletedException e )
          {
              ActionErrors errors = new ActionErrors();
              errors.add( "header", new ActionError( "recipients.err.header" ) );
              errors.add( "errors", new ActionError( "recipients.err.recipientsDatabaseConnectionDeleted" ) );
              errors.add( "footer", new ActionError( "recipients.err.footer" ) );
              progressReporter.setAttribute( ProgressReporter.FAILURE_ERRORS_KEY, errors );
              progressReporter.fail();
    
              // Returns a failed reporter without starting a thread; the container is left
              // untouched.
              return progressReporter;
          }
  
          // only start if a database plugin class is configured
          if ( connectionValues.getmDatabasePluginClass().length() != 0 )
          {
              // The plugin is instantiated on the calling thread, so instantiation errors reach
              // the caller rather than the reporter.
              final JDBCPlugin databasePlugin =
                  LUIMain.instantiateDBPlugin( connectionValues.getmDatabasePluginClass() );
    
              // start this in a thread and return the progress reporter already to
              // avoid hanging the client browser; also because the progress reporter will
              // be polled for state to know when to continue; we can't know ahead of time
              // how long it will take; potentially a lot.
              new Thread( "DBRecipsFormCreateFinal" )
              {
                  // A new thread is used so the caller gets the reporter back before the query and
                  // splitting finish.
                  public void run()
                  {
                      // the recipient list splitter is used to split the recipients into good and bad recipients
                      ListRecipientsSplitter recipientsSplitter = null;
    
                      // Becomes true once the good and bad objects are handed to the container;
                      // the finally block deletes them only while it is false.
                      boolean savedOK = false;
                      // Enters the gatekeeper before opening the connection. Try-with-resources
                      // closes them in reverse order on every path: connection first, then
                      // gatekeeper.
                      try ( Gatekeeper gk = LUIMain.GATEKEEPER.enter(); Connection connection = connectionValues.openConnection( databasePlugin, aCacheScope ) )
                      {
                          // validate that the query is an allowed select statement
                          DBUtil.validateAllowedSelectStatement( aDatabaseSource.getQuery() );
    
                          // Closing the statement at the end of this block also closes its result
                          // set under JDBC rules.
                          try ( Statement statement = connection.createStatement() )
                          {
                              // Wraps the result set so that each row is parsed into a recipient
                              // row and progress is reported.
                              final SQLSourceToParsedRecipientRowIterator sqlSourceRecipientsIterator =
                                  new SQLSourceToParsedRecipientRowIterator( statement.executeQuery( aDatabaseSource.getQuery() ), progressReporter, aCacheScope );
    
                              // create the recipient list splitter
                              // iterate the recipients to create the bad and good recipients
                              // NOTE: comma and double quote delimiters are hardcoded for now
                              recipientsSplitter = new ListRecipientsSplitter( sqlSourceRecipientsIterator, aListHeaders, ',', '"' );
                              // Reads the whole result and writes good and bad rows into
                              // persistent large objects. It can throw MaxSizeExceededException
                              // when a size limit is hit.
                              recipientsSplitter.splitWithMaxPLOSize();
    
                              // clear out the current recipient list data
                              aRecipientsContainer.reset();
    
                              // if the splitting was cancelled, don't bother doing anything else
                              if ( progressReporter.isCancelled() )
                              {
                                  // On cancel the container has already been reset and savedOK is
                                  // false, so the finally block deletes the splitter's output. The
                                  // reporter is not failed, only completed.
                                  return;
                              }
    
                              // fail if the good recipients list is empty - no point in continuing this wizard
                              if ( recipientsSplitter.getGoodCount() == 0 )
                              {
                                  // No good rows: the wizard cannot continue, so the run fails,
                                  // and the finally block deletes the splitter's objects.
                                  ActionErrors errors = new ActionErrors();
                                  errors.add( "header", new ActionError( "recipients.err.header" ) );
                                  errors.add( "errors", new ActionError( "recipients.err.noGoodRecipientsFound" ) );
                                  errors.add( "footer", new ActionError( "recipients.err.footer" ) );
                                  progressReporter.setAttribute( ProgressReporter.FAILURE_ERRORS_KEY, errors );
    
                                  progressReporter.fail();
    
                                  return;
                              }
    
                              // Set before the hand-over, so that if a later step throws, the
                              // finally block does not delete objects the container already
                              // references.
                              savedOK = true;
                              final PersistentLargeObject goodRecipients = recipientsSplitter.getGood();
                              // Storing the final recipients and calling notifyAll under the
                              // container's monitor wakes any thread waiting on the container for
                              // them.
                              synchronized ( aRecipientsContainer )
                              {
                                  aRecipientsContainer.setmFinalRecipients( goodRecipients );
                                  aRecipientsContainer.notifyAll();
                              }
                              // The bad recipients are set outside the monitor, after waiters have
                              // already been woken by the good list.
                              aRecipientsContainer.setmBadRecipients( recipientsSplitter.getBad() );
    
                              // create the sample rows from the good recipients
                              aRecipientsContainer.createSampleRecipients( goodRecipients );
    
                              // Internal completion is signalled only after the samples exist;
                              // external completion follows in the finally block.
                              progressReporter.setInternalComplete();
                          }
                      }
                      catch ( SizeLimitExceededException m )
                      {
                          // Each handler first clears the final recipients. Any throwable from
                          // that is swallowed so the error report still reaches the reporter.
                          try
                          {
                              aRecipientsContainer.setmFinalRecipients( null );
                          }
                          catch ( Throwable ignore )
                          {
                          }
    
                          ActionErrors errors = new ActionErrors();
                          errors.add( "header", new ActionError( "recipients.err.header" ) );
                          // SizeLimitExceededException is a javax.naming exception, and it is
                          // reported with the LDAP message key.
                          errors.add( "errors", new ActionError( "recipients.err.unableToCreateFinalDBRecipientsFromLDAP", m.getMessage() ) );
                          errors.add( "footer", new ActionError( "recipients.err.footer" ) );
                          progressReporter.setAttribute( ProgressReporter.FAILURE_ERRORS_KEY, errors );
    
                          progressReporter.fail();
                      }
                      catch ( SQLException sq )
                      {
                          try
                          {
                              aRecipientsContainer.setmFinalRecipients( null );
                          }
                          catch ( Throwable ignore )
                          {
                          }
    
                          ActionErrors errors = new ActionErrors();
                          errors.add( "header", new ActionError( "recipients.err.header" ) );
                          // The driver's message is merged into the final-recipients SQL error
                          // text.
                          errors.add( "errors", new ActionError( "recipients.err.unableToCreateFinalDBRecipientsFromSQL", sq.getMessage() ) );
                          errors.add( "footer", new ActionError( "recipients.err.footer" ) );
                          progressReporter.setAttribute( ProgressReporter.FAILURE_ERRORS_KEY, errors );
    
                          progressReporter.fail();
                      }
                      catch ( PersistentLargeObject.MaxSizeExceededException m )
                      {
                          try
                          {
                              aRecipientsContainer.setmFinalRecipients( null );
                          }
                          catch ( Throwable ignore )
                          {
                          }
    
                          ActionErrors errors = new ActionErrors();
                          errors.add( "header", new ActionError( "recipients.err.header" ) );
                          // The exception's mNestedSize value is merged into the message.
                          errors.add( "errors", new ActionError( "recipients.err.freeDiskSpaceTooSmallToCountJustInTimeRecipientsFromSQL", m.mNestedSize ) );
                          errors.add( "footer", new ActionError( "recipients.err.footer" ) );
                          progressReporter.setAttribute( ProgressReporter.FAILURE_ERRORS_KEY, errors );
    
                          progressReporter.fail();
                      }
                      catch ( HostAndPortNotOnUserDatabaseWhiteListException h )
                      {
                          try
                          {
                              aRecipientsContainer.setmFinalRecipients( null );
                          }
                          catch ( Throwable ignore )
                          {
                          }
    
                          ActionErrors errors = new ActionErrors();
                          errors.add( "header", new ActionError( "recipients.err.header" ) );
                          // Same whitelist message as the preview, with the rejected host and port
                          // merged in.
                          errors.add( "errors", new ActionError( "recipients.err.userDatabaseHostNotOnWhiteList", h.mHostAndPort ) );
                          errors.add( "footer", new ActionError( "recipients.err.footer" ) );
                          progressReporter.setAttribute( ProgressReporter.FAILURE_ERRORS_KEY, errors );
    
                          progressReporter.fail();
                      }
                      catch ( RuntimeException | Error | IOException | InternalServerException | ExceptionAwareIterator.IteratorException | ZXObjectStoreException e )
                      {
                          // rollback the container because the creation of the final recipients failed and can't be recovered from
                          try
                          {
                              aRecipientsContainer.setmFinalRecipients( null );
                          }
                          catch ( Throwable ignore )
                          {
                          }
    
                          // For unexpected exceptions, a log message and the exception are stored
                          // instead of ActionErrors.
                          progressReporter.setAttribute( ProgressReporter.FAILURE_LOG_MESSAGE, "Error creating final DB recipients" );
                          progressReporter.setAttribute( ProgressReporter.FAILURE_EXCEPTION_KEY, e );
    
                          // register the failure with the progress reporter
                          progressReporter.fail();
                      }
                      finally
                      {
                          // Deletes splitter output that was never handed to the container,
                          // whether from cancel, no good rows or an exception. Each deletion has
                          // its own guard, so a failure deleting the good list still lets the bad
                          // list be deleted.
                          if ( !savedOK && recipientsSplitter != null )
                          {
                              try
                              {
                                  recipientsSplitter.getGood().deleteFromStore();
                              }
                              catch ( Exception ignore )
                              {
                              }
    
                              try
                              {
                                  recipientsSplitter.getBad().deleteFromStore();
                              }
                              catch ( Exception ignore )
                              {
                              }
                          }
    
                          // Always completes the reporter so that pollers stop waiting, whatever
                          // the outcome.
                          progressReporter.setExternalComplete();
                      }
                  }
              }.start();

              // Returned while the worker may still be running.
              return progressReporter;
          }
    
          // Reached only when no plugin class is configured.
          return null;
      }
      else
      {
          // LDAP branch: the container starts with an activity reporter, and the search receives
          // the container.
          final ProgressReporterContainer progressReporterContainer = new ProgressReporterContainer( "progress.msg.connectingToLDAP", false );
          progressReporterContainer.replaceProgressReporter(
                  new ActivityReporter( "progress.msg.connectingToLDAP", true ) );

          DatabaseConnectionValuesLDAP connectionValues;
          // check that the database connection still exists
          try
          {
              // Throws ConnectionDeletedException if the seq no no longer names an LDAP
              // connection.
              connectionValues = LUIMain.getDatabaseConnectionSettingsCache().getLDAPConnectionValues( aCacheScope, aDatabaseSource.getDatabaseConnectionSeqNo() );
          }
          catch ( DatabaseConnectionSettingsCache.ConnectionDeletedException e )
          {
              ActionErrors errors = new ActionErrors();
              errors.add( "header", new ActionError( "recipients.err.header" ) );
              errors.add( "errors", new ActionError( "recipients.err.recipientsDatabaseConnectionDeleted" ) );
              errors.add( "footer", new ActionError( "recipients.err.footer" ) );
              progressReporterContainer.setAttribute( ProgressReporter.FAILURE_ERRORS_KEY, errors );
              progressReporterContainer.fail();

              // Returns a failed reporter without starting a thread.
              return progressReporterContainer;
          }

          // start this in a thread and return the progress reporter already to
          // avoid hanging the client browser; also because the progress reporter will
          // be polled for state to know when to continue; we can't know ahead of time
          // how long it will take; potentially a lot.
          new Thread( "DBRecipsFormCreateFinal" )
          {
              public void run()
              {
                  // the recipient list splitter is used to split the recipients into good and bad recipients
                  ListRecipientsSplitter recipientsSplitter = null;

                  boolean savedOK = false;
                  // Only the gatekeeper is held here; connecting happens inside the search.
                  try ( Gatekeeper gk = LUIMain.GATEKEEPER.enter() )
                  {
                      try
                      {
                          // Casts without a check, relying on the earlier JDBC test to send every
                          // non-JDBC source to this branch.
                          final LDAPSearchResultIterator ldapSearchResultIterator =
                                  ((DatabaseSourceLDAP) aDatabaseSource).search( aListHeaders, progressReporterContainer, connectionValues, aCacheScope );

                          // create the recipient list splitter
                          // iterate the recipients to create the bad and good recipients
                          // NOTE: comma and double quote delimiters are hardcoded for now
                          recipientsSplitter = new ListRecipientsSplitter( ldapSearchResultIterator, aListHeaders, ',', '"' );
                          // Reading LDAP results through the iterator may raise IteratorException;
                          // the handler just below unwraps it.
                          recipientsSplitter.splitWithMaxPLOSize();

                          // clear out the current recipient list data
                          aRecipientsContainer.reset();

                          // if the splitting was cancelled, don't bother doing anything else
                          if ( progressReporterContainer.isCancelled() )
                          {
                              // Cancel after splitting: the finally block deletes the splitter
                              // output and only completes the reporter.
                              return;
                          }

                          // fail if the good recipients list is empty - no point in continuing this wizard
                          if ( recipientsSplitter.getGoodCount() == 0 )
                          {
                              // No good rows: fail; the splitter's objects are deleted in the
                              // finally block.
                              ActionErrors errors = new ActionErrors();
                              errors.add( "header", new ActionError( "recipients.err.header" ) );
                              errors.add( "errors", new ActionError( "recipients.err.noGoodRecipientsFound" ) );
                              errors.add( "footer", new ActionError( "recipients.err.footer" ) );
                              progressReporterContainer.setAttribute( ProgressReporter.FAILURE_ERRORS_KEY, errors );

                              progressReporterContainer.fail();

                              return;
                          }

                          // Marks the hand-over, so the finally block leaves these objects alone
                          // from here on.
                          savedOK = true;
                          final PersistentLargeObject goodRecipients = recipientsSplitter.getGood();
                          // Same hand-over as the JDBC branch: the good list is stored and waiters
                          // on the container are woken together.
                          synchronized ( aRecipientsContainer )
                          {
                              aRecipientsContainer.setmFinalRecipients( goodRecipients );
                              aRecipientsContainer.notifyAll();
                          }
                          aRecipientsContainer.setmBadRecipients( recipientsSplitter.getBad() );

                          // create the sample rows from the good recipients
                          aRecipientsContainer.createSampleRecipients( goodRecipients );

                          // Signalled after samples are created; external completion follows in
                          // the finally block.
                          progressReporterContainer.setInternalComplete();
                      }
                      catch ( ExceptionAwareIterator.IteratorException e )
                      {
                          // When the iterator wraps a NamingException, it is rethrown as such so
                          // the NamingException handler reports it with the LDAP message key. Any
                          // other cause goes to the generic handler.
                          if ( e.getCause() instanceof NamingException )
                          {
                              throw(NamingException)e.getCause();
                          }
                          else
                          {
                            // The original IteratorException is rethrown so the generic handler
                            // below records it.
                            throw e;
                          }
                      }
                  }
                  catch ( LDAPAuthenticationChecker.ZXLDAPAuthenticationException z )
                  {
                      try
                      {
                          aRecipientsContainer.setmFinalRecipients( null );
                      }
                      catch ( Throwable ignore )
                      {
                      }

                      ActionErrors errors = new ActionErrors();
                      // LDAP authentication errors use the source-page header and footer keys,
                      // unlike the other final-recipient errors.
                      errors.add( "header", new ActionError( "recipients/DBList/source.err.header" ) );
                      z.mErrorInfo.addErrorAndInputFieldMarkers( errors );
                      errors.add( "footer", new ActionError( "recipients/DBList/source.err.footer" ) );
                      progressReporterContainer.setAttribute( ProgressReporter.FAILURE_ERRORS_KEY, errors );

                      progressReporterContainer.fail();
                  }
                  catch ( NamingException e )
                  {
                      try
                      {
                          aRecipientsContainer.setmFinalRecipients( null );
                      }
                      catch ( Throwable ignore )
                      {
                      }

                      ActionErrors errors = new ActionErrors();
                      errors.add( "header", new ActionError( "recipients.err.header" ) );
                      // The NamingException's message is merged into the LDAP error text.
                      errors.add( "errors", new ActionError( "recipients.err.unableToCreateFinalDBRecipientsFromLDAP", e.getMessage() ) );
                      errors.add( "footer", new ActionError( "recipients.err.footer" ) );
                      progressReporterContainer.setAttribute( ProgressReporter.FAILURE_ERRORS_KEY, errors );

                      progressReporterContainer.fail();
                  }
                  catch ( PersistentLargeObject.MaxSizeExceededException m )
                  {
                      try
                      {
                          aRecipientsContainer.setmFinalRecipients( null );
                      }
                      catch ( Throwable ignore )
                      {
                      }

                      ActionErrors errors = new ActionErrors();
                      errors.add( "header", new ActionError( "recipients.err.header" ) );
                      // The exception's mNestedSize value is merged into the message.
                      errors.add( "errors", new ActionError( "recipients.err.freeDiskSpaceTooSmallToCountJustInTimeRecipientsFromSQL", m.mNestedSize ) );
                      errors.add( "footer", new ActionError( "recipients.err.footer" ) );
                      progressReporterContainer.setAttribute( ProgressReporter.FAILURE_ERRORS_KEY, errors );

                      progressReporterContainer.fail();
                  }
                  catch ( HostAndPortNotOnUserDatabaseWhiteListException h )
                  {
                      try
                      {
                          aRecipientsContainer.setmFinalRecipients( null );
                      }
                      catch ( Throwable ignore )
                      {
                      }

                      ActionErrors errors = new ActionErrors();
                      errors.add( "header", new ActionError( "recipients.err.header" ) );
                      // The rejected host and port from the exception are merged into the message.
                      errors.add( "errors", new ActionError( "recipients.err.userDatabaseHostNotOnWhiteList", h.mHostAndPort ) );
                      errors.add( "footer", new ActionError( "recipients.err.footer" ) );
                      progressReporterContainer.setAttribute( ProgressReporter.FAILURE_ERRORS_KEY, errors );

                      progressReporterContainer.fail();
                  }
                  catch ( IOException | ExceptionAwareIterator.IteratorException | InternalServerException | RuntimeException | Error | ZXObjectStoreException e )
                  {
                      // rollback the container because the creation of the final recipients failed and can't be recovered from
                      try
                      {
                          aRecipientsContainer.setmFinalRecipients( null );
                      }
                      catch ( Throwable ignore )
                      {
                      }

                      // For unexpected exceptions, a log message and the exception are stored
                      // instead of ActionErrors.
                      progressReporterContainer.setAttribute( ProgressReporter.FAILURE_LOG_MESSAGE, "Error creating final DB recipients" );
                      progressReporterContainer.setAttribute( ProgressReporter.FAILURE_EXCEPTION_KEY, e );

                      // register the failure with the progress reporter
                      progressReporterContainer.fail();
                  }
                  finally
                  {
                      // Same clean-up as the JDBC branch: output never handed over is deleted, and
                      // each deletion is guarded on its own.
                      if ( !savedOK && recipientsSplitter != null )
                      {
                          try
                          {
                              recipientsSplitter.getGood().deleteFromStore();
                          }
                          catch ( Exception ignore )
                          {
                          }

                          try
                          {
                              recipientsSplitter.getBad().deleteFromStore();
                          }
                          catch ( Exception ignore )
                          {
                          }
                      }

                      // Always completes the container so that pollers stop.
                      progressReporterContainer.setExternalComplete();
                  }
              }
          }.start();

          // Returned while the LDAP worker may still be running.
          return progressReporterContainer;
      }
    }


    /**
     * Returns the fixed NAME constant.
     */
    public String getFormName()
    {
        return NAME;
    }


  /* (non-Javadoc)
   *
   * @see com.mitevik.lui.recipients.form.ListRecipientsForm#isChanged()
   */
  public boolean isChanged()
  {
      // Reports a change if either the base form or the source has changed; it reads
      // mDatabaseSource without a null check.
      return super.isChanged() || mDatabaseSource.isChanged();
  }


  /* (non-Javadoc)
   *
   * @see com.mitevik.lui.recipients.form.ListRecipientsForm#setChanged(boolean)
   */
  public void setChanged( boolean aIsChanged )
  {
      // The flag is passed to both parts, so clearing it here clears the source's flag as well.
      super.setChanged( aIsChanged );
      mDatabaseSource.setChanged( aIsChanged );
  }


  /**
   * Resets this instance.
   */
  public void reset() throws InternalServerException
  {

    // Clears the mirror field only; this method itself does not touch the seq no stored in
    // mDatabaseSource.
    mDatabaseConnectionSeqNo = "";

    super.reset();
    }


    /**
     * Similar to {@code reset()} but this method keeps the database source data so this part
     * of the form is not reset. Used to keep "last known" just in time recipients information.
     *
     * @see #reset()
     */
    public void resetKeepSourceData() throws InternalServerException
    {
        // keep the database source, only reset the execute done timestamp
        mDatabaseSource.setExecuteTimestamp( null );

        // Captured before super.reset() and written back afterwards, so the just-in-time flag
        // survives whatever the base reset does. The execute timestamp has already been cleared.
        boolean justInTimeRecipients = mDatabaseSource.isJustInTime();
        super.reset();
        mDatabaseSource.setJustInTime( justInTimeRecipients );
    }


    /**
     * This method checks whether external references are valid and if not resets just the parts of
     * the form that affect validity of later parts of the wizard. This method is meant to be used
     * by actions that need to check validity of external references (such as database connection
     * seq numbers) before continuing.
     *
     * @throws InternalServerException
     */
    public void verifyExternalReferences( HttpSession aSession ) throws InternalServerException
    {
        try
        {
          // Fetching the user from the session can throw InvalidUsageException, which is turned
          // into an InternalServerException at the end.
          User user = (User) LUIMain.getFromSessionSafely( aSession, User.SESSION_KEY );
      
          try
          {
            // With no source there is nothing to verify, and the form is left unchanged.
            if ( mDatabaseSource != null )
            {
                // check that the database connection still exists
                DatabaseConnectionSettingsCache cache = LUIMain.getDatabaseConnectionSettingsCache();
                // Throws ConnectionDeletedException when the source's connection is gone; the
                // deleted-connection handler below rewinds the wizard.
                DatabaseConnectionSettings.Values connectionValues = cache.getVerifiedConnectionValues( user, mDatabaseSource.getDatabaseConnectionSeqNo() );

                // Just-in-time sources keep no stored final recipients, so the connection and
                // query are checked through verify. Its SQL, naming, authentication and whitelist
                // errors land in the handlers below.
                if ( mDatabaseSource.isJustInTime() )
                {
                    // The source, its query and the user are all passed, so verify can check them
                    // against this connection's values.
                    connectionValues.verify( mDatabaseSource, mDatabaseSource.getQuery(), user );

                  // NOTE: don't reset the just in time recipient count here because it might have been already set
                  // by some other request.

              }
              else if ( getmFinalRecipients() == null )
              {
                  // no final recipients yet, so the details page must be processed again
                  setEnterFromLeftCallNeededByPage( DBListRecipientsWizardAction.RECIPIENTS_DETAILS_PAGE, true );
                  // A non-just-in-time source without final recipients must pass through the
                  // details page's enter and leave actions again to build them.
                  setLeaveToRightCallNeededByPage( DBListRecipientsWizardAction.RECIPIENTS_DETAILS_PAGE, true );
              }
            }
          }
          catch ( LDAPAuthenticationChecker.ZXLDAPAuthenticationException |
                  NamingException |
                  HostAndPortNotOnUserDatabaseWhiteListException e )
          {
              // the details page must be prepared again so the connection problem is reported there
              setEnterFromLeftCallNeededByPage( DBListRecipientsWizardAction.RECIPIENTS_DETAILS_PAGE, true );
          }
          catch ( SQLException | DatabaseConnectionSettingsCache.ConnectionDeletedException s )
          {
              // SQL failures are only logged with the query. A deleted connection also clears the
              // seq no in both places so that no stale reference remains.
              if ( s instanceof SQLException )
              {
                  // log the exception for convenience
                  LUIMain.sLogger.logSessionActivity( aSession, (MailJob)aSession.getAttribute( MailJob.SESSION_KEY ),
                                                      "Unable to execute just-in-time database SQL statement" + "\r\n" +
                                                      mDatabaseSource.getQuery() + "\r\n Problem was: " + s );
              }
              else
              {
                  // connection deleted
                  LUIMain.sLogger.logSessionActivity( aSession, (MailJob)aSession.getAttribute( MailJob.SESSION_KEY ),
                                                      "Database connection was deleted" );

                  // the connection was deleted, set the connection seq no to ""
                  mDatabaseConnectionSeqNo = "";
                  // Keeps the source's seq no in step with the cleared mirror field.
                  if ( mDatabaseSource != null )
                  {
                      mDatabaseSource.setDatabaseConnectionSeqNo( "" );
                  }
              }

              // rewind all the way to the source page and force the user to reconfigure all settings
              setLeaveToRightCallNeededByPage( DBListRecipientsWizardAction.SOURCE_PAGE, true );
              // Both kinds of failure rewind to the source page and force the details page to be
              // re-entered. Headers, duplicate handling and recipients are reset below because
              // they depend on the old source.
              setEnterFromLeftCallNeededByPage( DBListRecipientsWizardAction.RECIPIENTS_DETAILS_PAGE, true );

              // this invalidates what the user selected on the columns page so force the user to reconfigure this data completely
              mListHeaders.reset();

              // invalidates what the user selected for duplicates elimination as well
              mDuplicateEliminationDetails.reset();

              // Clears stored recipients and counts built from the old source.
              mRecipients.reset();
          }

        }
        catch ( InvalidUsageException i )
        {
          // A failed session lookup is reported as a server error carrying the cause.
          throw new InternalServerException( "Unable to verify external references", i );
        }
    }


    /**
     * Wait until the preview recipients are created.
     */
    public synchronized void waitForPreviewRecipients()
    {
        // Waits at most once and returns after the first notify or interrupt without rechecking.
        // The caller then learns the outcome from hasNonEmptyPreviewRecipients or the reporter.
        if ( mPreviewInProgress && getmPreviewRecipients() == null )
        {
            try
            {
                // wait() releases the monitor. If this thread gets the monitor before the worker
                // does, the worker can then run and later calls notifyAll. If the worker gets it
                // first, this method cannot enter until the worker's finally block has cleared
                // mPreviewInProgress, so no wait happens.
                wait();
            }
            catch ( InterruptedException ignore )
            {
            }
        }
    }


    /**
     * Synchronized, so a call made while a preview worker holds the monitor blocks until that
     * worker finishes.
     */
    public synchronized boolean hasNonEmptyPreviewRecipients()
    {
        return getmPreviewRecipients() != null && !getmPreviewRecipients().isEmpty();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mitevik.lui.recipients.form.ListRecipientsForm#isJustInTimeRecipientsCountSupported()
     */
    public boolean isJustInTimeRecipientsCountSupported()
    {
        // the count is supported only for just-in-time recipients
        return getSource().isJustInTime();
    }


    /*
     * (non-Javadoc)
     *
     * @see com.mitevik.lui.recipients.form.ListRecipientsForm#getJustInTimeRecipientsCount()
     */
    public ZJustInTimeRecipientsCount getJustInTimeRecipientsCount()
    {
      // Returns whatever countRecipients last stored in mRecipients; this may be null before any
      // count.
      return mRecipients.getmJustInTimeRecipientsCount();
    }


    /*
     * (non-Javadoc)
     *
     * @see com.mitevik.lui.recipients.form.ListRecipientsForm#getJustInTimeRecipientsCountErrorKey()
     */
    public String getJustInTimeRecipientsCountErrorKey()
    {
      // This form never records a counting error key, so null is returned.
      return null;
    }


    /*
     * (non-Javadoc)
     *
     * @see com.mitevik.lui.recipients.form.ListRecipientsForm#getJustInTimeRecipientsCountErrorMergeValue()
     */
    public String getJustInTimeRecipientsCountErrorMergeValue()
    {
      // No error merge value exists for this form, so null is returned.
      return null;
    }


    /*
     * (non-Javadoc)
     *
     * @see com.mitevik.lui.recipients.form.ListRecipientsForm#resetJustInTimeRecipientsCountError()
     */
    public void resetJustInTimeRecipientsCountError()
    {
    }


    /*
     * (non-Javadoc)
     *
     * @see com.mitevik.lui.recipients.form.ListRecipientsForm#countJustInTimeRecipients()
     */
    public void countJustInTimeRecipients( @NotNull final User aUser, @NotNull final HttpSession aSession ) throws InvalidUsageException
    {
        // The gatekeeper is held for the whole synchronous count and released by
        // try-with-resources.
        try ( Gatekeeper gk = LUIMain.GATEKEEPER.enter() )
        {
            // When the server status shows no background distribution support, duplicates are
            // handled by EMAIL whatever the user chose. Otherwise the user's duplicate handling
            // and unique columns are used.
            countRecipients( new JustInTimeRecipientsCounter(
                    !User.getStandardServerStatus( aSession ).mBackgroundDistributeSupported ?
                    DuplicateHandlingType.EMAIL :
                    mDuplicateEliminationDetails.getmDuplicateHandling(),
                    mDuplicateEliminationDetails.getmUniqueColumns(), mListHeaders ),
                aUser );
        }
        catch ( JustInTimeRecipientsCounter.CountingCancelledException e )
        {
            // cancelled counting is treated as a normal return
        }
    }


    /**
     * Asynchronously count just-in-time recipients.
     */
    public ProgressReporter countJustInTimeRecipientsAsynchronously( @NotNull final User aUser,
                                                                     @NotNull final HttpSession aSession ) throws InvalidUsageException
    {
        // Built on the calling thread, so the session is read here and not from the worker.
        final JustInTimeRecipientsCounter counter =
            new JustInTimeRecipientsCounter(
                    !User.getStandardServerStatus( aSession ).mBackgroundDistributeSupported ?
                    DuplicateHandlingType.EMAIL :
                    mDuplicateEliminationDetails.getmDuplicateHandling(),
                    mDuplicateEliminationDetails.getmUniqueColumns(), mListHeaders );
        // The counter owns this reporter, so counting progress and the failure below both appear
        // in it.
        final ProgressReporter reporter = counter.getProgressReporter();

        new Thread( "DBListRecipientsForm.countJustInTime" )
        {
            public void run()
            {
                // The gatekeeper is entered inside the try, so exit in the finally block runs even
                // if enter throws.
                try
                {
                    // GATEKEEPER for this thread also
                    LUIMain.GATEKEEPER.enter();
                    // Runs on the worker; results are stored in mRecipients by countRecipients.
                    countRecipients( counter, aUser );
                }
                catch ( Throwable t )
                {
                    // report any failure through the progress reporter
                    reporter.setAttribute( ProgressReporter.FAILURE_LOG_MESSAGE, "Error counting just-in-time recipients" );
                    reporter.setAttribute( ProgressReporter.FAILURE_EXCEPTION_KEY, t );
                    // Any throwable, including CountingCancelledException, fails the reporter; the
                    // synchronous method treats cancellation as a normal return instead.
                    reporter.fail();
                }
                finally
                {
                    // Balances the enter call for this thread.
                    LUIMain.GATEKEEPER.exit();
                }
            }
        }.start();

        return reporter;
    }

    /**
     * Refreshes the counter from the current headers and source, then stores its results. If
     * counting is cancelled, the exception propagates before anything is stored, so earlier
     * results stay.
     */
    private void countRecipients( final JustInTimeRecipientsCounter aCounter,
                                  @NotNull final User aUser )
    throws JustInTimeRecipientsCounter.CountingCancelledException
    {
        aCounter.refreshCount( aUser, mListHeaders, mDatabaseSource );
        // Stored as unique, duplicate and bad counts, in that order. For example, 90 unique, 7
        // duplicate and 3 bad are kept as (90, 7, 3).
        mRecipients.setmJustInTimeRecipientsCount( new ZJustInTimeRecipientsCount(
                                           aCounter.getmUniqueRecipientsCount(),
                                           aCounter.getmDuplicateRecipientsCount(),
                                           aCounter.getmBadRecipientsCount() ) );
        // Sample rows from the same counting run are stored next to the counts.
        mRecipients.setmSampleRecipients( aCounter.getmSampleRecipients() );
    }


    /**
     * Records when execution happened and which connection was used, then hands off to the static
     * creation method using this form's container, headers and source.
     */
    public ProgressReporter createFinalRecipients( @NotNull final CacheScope aCacheScope ) throws InternalServerException
    {
        // Checked only when assertions are enabled; just-in-time sources are counted, not
        // materialized.
        assert !mDatabaseSource.isJustInTime() : "Just in time recipients are not allowed to create final recipients here";
        // record the execute timestamp
        mDatabaseSource.setExecuteTimestamp( new Date( System.currentTimeMillis() ) );

        // Uses the unverified lookup; a deleted connection is caught later by
        // createFinalRecipientsFromDatabase, which returns a failed reporter.
        mMostRecentlyUsedConnectionValues =
                LUIMain.getDatabaseConnectionSettingsCache().getConnectionValues( aCacheScope, mDatabaseSource.getDatabaseConnectionSeqNo() );

        // May return null when the JDBC connection has no plugin class configured.
        return createFinalRecipientsFromDatabase( mRecipients, getmListHeaders(),
                                                  mDatabaseSource, aCacheScope );
    }


    /**
     * @return Returns the mDatabaseSource.
     */
    public DatabaseSource getmDatabaseSource()
    {
        // Returns the live source, so changes made through it affect this form.
        return mDatabaseSource;
    }


    /**
     * @param aDatabaseSource The mDatabaseSource to set.  This copies the given database source to make sure that the storage is not shared.
     */
    public void setmDatabaseSource( DatabaseSource aDatabaseSource )
    {
        if ( aDatabaseSource != null )
        {
            // Cloning keeps later form edits away from the caller's object.
            this.mDatabaseSource = (DatabaseSource)aDatabaseSource.clone();
        }
        else
        {
            // Null is replaced with a new JDBC source, so mDatabaseSource never ends up null
            // through this setter.
            this.mDatabaseSource = new DatabaseSourceJDBC();
        }

        // set the fast access field
        mDatabaseConnectionSeqNo = mDatabaseSource.getDatabaseConnectionSeqNo();
    }


    /**
     * @return Returns the mMostRecentlyUsedConnectionValues.
     */
    public DatabaseConnectionSettings.Values getmMostRecentlyUsedConnectionValues()
    {
        // Set by the preview and final-recipient creation methods, or directly through the setter.
        return mMostRecentlyUsedConnectionValues;
    }


    /**
     * @param aMostRecentlyUsedConnectionValues The mMostRecentlyUsedConnectionValues to set.
     */
    public void setmMostRecentlyUsedConnectionValues( DatabaseConnectionSettings.Values aMostRecentlyUsedConnectionValues )
    {
        // Stored by reference; no copy is made.
        mMostRecentlyUsedConnectionValues = aMostRecentlyUsedConnectionValues;
    }


    /**
     * @return Returns the mDatabaseParametersValid.
     */
    public boolean ismDatabaseParametersValid()
    {
        // Only stored here; other code reads and writes the flag.
        return mDatabaseParametersValid;
    }


    /**
     * @param aDatabaseParametersValid The mDatabaseParametersValid to set.
     */
    public void setmDatabaseParametersValid( boolean aDatabaseParametersValid )
    {
        // Only stored here; this form never computes the flag itself.
        mDatabaseParametersValid = aDatabaseParametersValid;
    }


    /**
     * @return Returns the mPreviousJustInTime.
     */
    public boolean ismPreviousJustInTime()
    {
        // Holds the value captured by doAfterModelToBean unless the setter has replaced it.
        return mPreviousJustInTime;
    }


    /**
     * @param aPreviousJustInTime The mPreviousJustInTime to set.
     */
    public void setmPreviousJustInTime( boolean aPreviousJustInTime )
    {
        // Overrides the value captured by doAfterModelToBean.
        mPreviousJustInTime = aPreviousJustInTime;
    }


    /*
     * (non-Javadoc)
     *
     * @see com.mitevik.lui.recipients.form.ListRecipientsForm#getSource()
     */
    public RecipientsSource getSource()
    {
        // The database source doubles as the generic recipients source for the base form.
        return mDatabaseSource;
    }


    /**
     * Returns true if the recipients selection is completed.
     */
    public boolean ismComplete() throws InternalServerException
    {
        // recipients are complete if the source and the source details are complete and the final count of good recipients is
        // not-zero or we have just-in-time recipients
        return isSourceComplete( null ) && isSourceDetailsComplete() && ( mDatabaseSource.isJustInTime() ||
                                                                             getmFinalRecipientsCount() > 0 );
    }
}
