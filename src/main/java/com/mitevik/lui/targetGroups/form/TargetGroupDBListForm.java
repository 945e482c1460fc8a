/*
 * Form bean behind a wizard that builds a target group from an external database query, run either
 * as SQL over JDBC or as an LDAP search. It keeps the chosen connection sequence number and keeps
 * the target group's source and parameter list of the same kind as the chosen connection. It
 * builds a preview whose rows fill the header field beans. It checks that some email-typed column
 * holds a valid address: first in the preview rows, then across the full result on a background
 * thread that reports back through a ProgressReporter. verifySource marks which wizard page must
 * be re-entered after external references are checked, and doAfterModelToBean copies the source's
 * state back into the form fields.
 */
package com.mitevik.lui.targetGroups.form;

import com.mitevik.lib.io.LDAPAuthenticationChecker;
import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.struts.ActivityReporter;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.ProgressReporterContainer;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.plugin.JDBCPlugin;
import com.mitevik.lui.form.FormWithDuplicateEliminationDetails;
import com.mitevik.lui.hosted.model.ListOrGroupFieldsNowIncompatibleException;
import com.mitevik.lui.model.DatabaseConnectionSettingsCache;
import com.mitevik.lui.model.HostAndPortNotOnUserDatabaseWhiteListException;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.DatabaseConnectionSettings;
import com.mitevik.lui.model.it019.DatabaseConnectionValuesJDBC;
import com.mitevik.lui.model.it019.DatabaseConnectionValuesLDAP;
import com.mitevik.lui.model.it019.DatabaseSource;
import com.mitevik.lui.model.it019.DatabaseSourceJDBC;
import com.mitevik.lui.model.it019.DatabaseSourceLDAP;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.form.HeaderFieldType;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;
import com.mitevik.lui.recipients.model.LDAPSearchResultIterator;
import com.mitevik.lui.recipients.model.ParsedRecipientRow;
import com.mitevik.lui.recipients.model.SQLSourceToParsedRecipientRowIterator;
import com.mitevik.lui.recipients.model.it019.DuplicateEliminationDetails;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.targetGroups.action.DBList.TargetGroupDBListWizardAction;
import com.mitevik.lui.targetGroups.model.it019.ExpressionParameterList;
import com.mitevik.lui.targetGroups.model.it019.LDAPSourceParameterList;
import com.mitevik.lui.targetGroups.model.it019.SQLSourceDBListParameterList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDBList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupWithParameters;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.naming.NamingException;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;

/**
 * Every source-related getter casts the wrapped target group to TargetGroupDBList, so only that
 * kind of group may be set on this form.
 */
public class TargetGroupDBListForm
    extends TargetGroupWithParameterListForm implements FormWithDuplicateEliminationDetails
{
    /**
     * Returned as the form name and passed as the form name when selection links are built in
     * prepareTextWithSelectionLinks.
     */
    public static final String NAME = "targetGroupDBListForm";
    
    /**
     * Snapshot of the source's just-in-time flag, taken whenever a target group is set or the
     * model is copied into the bean; callers can read or overwrite it through the accessors at the
     * end.
     */
    private boolean mPreviousJustInTime;
    /**
     * Never null and starts empty; it changes only through the setter, which dirties the form, or
     * through doAfterModelToBean, which does not.
     */
    @NotNull private String mDatabaseConnectionSeqNo = "";

    public TargetGroupDBListForm(
        final User aCurrentUser
        )
        throws InternalServerException
    {
        // The parent constructor runs first, so the fresh TargetGroupDBList goes through this
        // class's setmTargetGroup override and the just-in-time snapshot is taken at once.
        super(aCurrentUser);
        
        setmTargetGroup(new TargetGroupDBList());
    }

    @Override
    public String getFormName()
    {
        return NAME;
    }
    
    /**
     * The result starts as FULL_RESET_REQUIRED, so if verifyExternalReferences throws, the finally
     * block still flags the recipients details page for re-entry before the exception propagates.
     * OK_CHANGED flags only the finish page, and any other result flags no page.
     */
    @Override
    public void verifySource(
        final HttpSession aSession
	    )
		throws InternalServerException, ListOrGroupFieldsNowIncompatibleException
	{
    	ExternalResourceVerificationResult verificationResult = ExternalResourceVerificationResult.FULL_RESET_REQUIRED;
    	
		try
		{
			verificationResult = 
				getmTargetGroup().verifyExternalReferences(
			   		aSession, 
			   		false
			   		);
		}
		finally
		{
            if(verificationResult == ExternalResourceVerificationResult.FULL_RESET_REQUIRED)
            {
                this.setEnterFromLeftCallNeededByPage(
                    TargetGroupDBListWizardAction.RECIPIENTS_DETAILS_PAGE,
                    true
                    );
            }
            else if(verificationResult == ExternalResourceVerificationResult.OK_CHANGED)
            {
                this.setEnterFromLeftCallNeededByPage(
                    TargetGroupDBListWizardAction.FINISH_PAGE,
                    true
                    );
            }
		}
	 }
    
    /**
     * Sets the group through the parent, then records its source's just-in-time flag; the group
     * must have a non-null source, or the second call fails.
     */
    @Override
    public void setmTargetGroup(
        TargetGroup aTargetGroup
        )
        throws InternalServerException
    {
        super.setmTargetGroup(aTargetGroup);
        mPreviousJustInTime = aTargetGroup.getSource().isJustInTime();
    }

    /**
     * Throws ClassCastException if the wrapped group is not a TargetGroupDBList.
     */
    @SuppressWarnings({"WeakerAccess"})
    public DatabaseSource getmDatabaseSource()
    {
        return ((TargetGroupDBList)getmTargetGroup()).getmDatabaseSource();
    }

    @SuppressWarnings({"WeakerAccess"})
    @NotNull
    public String getDatabaseConnectionSeqNo()
    {
        return mDatabaseConnectionSeqNo;
    }

    /**
     * Writes the value and marks the form changed only when it differs from the current one, so
     * posting the same sequence number again leaves the form clean.
     */
    public void setDatabaseConnectionSeqNo(
        @NotNull final String aDatabaseConnectionSeqNo
        )
    {
        if(!mDatabaseConnectionSeqNo.equals(aDatabaseConnectionSeqNo))
        {
            mDatabaseConnectionSeqNo = aDatabaseConnectionSeqNo;
            setChanged(true);
        }
    }

    @Override
    @SuppressWarnings({"WeakerAccess", "UnusedDeclaration"})
    public DuplicateEliminationDetails getmDuplicateEliminationDetails()
    {
        return ((TargetGroupDBList)getmTargetGroup()).getmDuplicateEliminationDetails();
    }
    
    /**
     * Reads both fields straight from the source and bypasses the setter, so loading the model
     * does not mark the form changed.
     */
    public void doAfterModelToBean()
    {
    	mPreviousJustInTime = getmDatabaseSource().isJustInTime();
    	mDatabaseConnectionSeqNo = getmDatabaseSource().getDatabaseConnectionSeqNo();
    }

    /**
     * Stores the new sequence number and looks up its connection values in the cache for the given
     * scope. If the connection kind no longer matches the source, the source and its parameter
     * list are replaced with empty ones of the matching kind. For example, picking an LDAP
     * connection while a JDBC source is set installs a new DatabaseSourceLDAP with an
     * LDAPSourceParameterList, and the old query and parameters are dropped.
     */
    public void applyDatabaseConnectionSeqNoChange(
        @NotNull final CacheScope aCurrentScope,
        @NotNull final String aDatabaseConnectionSeqNo
        )
        throws InternalServerException
    {
        setDatabaseConnectionSeqNo(aDatabaseConnectionSeqNo);

        DatabaseConnectionSettings.Values tValues =
            LUIMain.getDatabaseConnectionSettingsCache().getConnectionValues(aCurrentScope, mDatabaseConnectionSeqNo);

        final TargetGroupDBList tTargetGroup = ((TargetGroupDBList)getmTargetGroup());
        if(
            tValues instanceof DatabaseConnectionValuesJDBC
            &&
            !(
                tTargetGroup.getmDatabaseSource() instanceof DatabaseSourceJDBC
                )
            )
        {
            //set up a new compatible source
            tTargetGroup.setmDatabaseSource(new DatabaseSourceJDBC());
            tTargetGroup.setmParameterSettings(new SQLSourceDBListParameterList());
        }
        else if(
            tValues instanceof DatabaseConnectionValuesLDAP
            &&
            !(
                tTargetGroup.getmDatabaseSource() instanceof DatabaseSourceLDAP
                )
            )
        {
            //set up a new compatible source
            tTargetGroup.setmDatabaseSource(new DatabaseSourceLDAP());
            tTargetGroup.setmParameterSettings(new LDAPSourceParameterList());
        }

        // When the cache returns no values, neither branch above ran and the source keeps its
        // type, but its sequence number is cleared. This re-reads getmDatabaseSource after any
        // replacement, so the number lands on the new source.
        if(tValues == null)
        {
            getmDatabaseSource().setDatabaseConnectionSeqNo("");
        }
        else
        {
            getmDatabaseSource().setDatabaseConnectionSeqNo(mDatabaseConnectionSeqNo);
        }
    }

    /**
     * Delegates to the source's completeness check with a null argument.
     */
    @Override
    public boolean isSourceComplete()
    {
        return getmDatabaseSource().isComplete(null);
    }

    
	/**
	 * Takes the source's raw query and substitutes placeholders with attribute values from the
	 * parameter list. The parameter settings must be an ExpressionParameterList, or the cast
	 * fails. Both background validation threads call this when they run, so they see the
	 * parameters as they are at that moment.
	 */
	public String getQuery()
	{
		return
			((ExpressionParameterList)((TargetGroupWithParameters)getmTargetGroup()).getmParameterSettings())
				.substitutePlaceholdersWithAttributeValues(
					getmDatabaseSource().getQuery()
					);
	}
	
	/**
	 * Returns null when preview rows were found and stored. Otherwise it returns the ActionErrors
	 * to show. The work runs while holding this form's monitor, and notifyAll in finally wakes any
	 * thread waiting on the form, whichever way the block exits.
	 */
	public ActionErrors createPreview(
		@NotNull final CacheScope aCurrentScope
		)
		throws InternalServerException
	{
		DatabaseSource tSource = getmDatabaseSource();
		ListHeaders tListHeaders = (ListHeaders)getmTargetGroup().getmHeaders();
		Vector tPreviewRecipients;
        DatabaseConnectionSettingsCache tDatabaseConnectionSettingsCache =
            LUIMain.getDatabaseConnectionSettingsCache();
        ActionErrors tErrors = new ActionErrors();

		synchronized(this)
		{
			try
			{
				// Connection values are looked up by the source's own sequence number and must
				// pass the cache's verification; the query passed in is the substituted one from
				// getQuery.
				tPreviewRecipients =
					tSource.createPreview(
						tListHeaders,
						null,
						getQuery(),
						tDatabaseConnectionSettingsCache
                            .getVerifiedConnectionValues(
                                aCurrentScope,
                                tSource.getDatabaseConnectionSeqNo()
                                ),
						"UTF-8",
						aCurrentScope
						);
					
				// A null or empty preview counts as failure; the message key depends on the source
				// type, with the LDAP text for any source that is not JDBC.
				if(tPreviewRecipients == null || tPreviewRecipients.isEmpty())
				{
					tErrors.add(
						"errors",
						new ActionError(
							(tSource instanceof DatabaseSourceJDBC) ?
								"targetGroups/DBList/source.err.noPreviewRecipientsFound" :
								"targetGroups/DBList/source.err.noPreviewRecipientsFoundInLDAP"
						)
					);

                    return tErrors;
				}
				else
				{
					// The preview rows must be stored on the headers first, because the header
					// field beans are rebuilt from them.
					tListHeaders.setmPreviewRecipients(tPreviewRecipients);
					
					mHeaderFields = tListHeaders.getHeaderFieldBeans();
				}
            }
            catch(HostAndPortNotOnUserDatabaseWhiteListException | DatabaseConnectionSettingsCache.ConnectionDeletedException e)
            {
                // Both exceptions share one handler; a deleted connection gives a plain message,
                // and a host not on the whitelist reports the offending host and port.
                if(e instanceof DatabaseConnectionSettingsCache.ConnectionDeletedException)
                {
                    tErrors.add(
                        "errors",
                            new ActionError(
                                "recipients.err.recipientsDatabaseConnectionDeleted"
                            )
                    );
                }
                else
                {
                    tErrors.add(
                        "errors",
                        new ActionError(
                            "recipients.err.userDatabaseHostNotOnWhiteList",
                            ((HostAndPortNotOnUserDatabaseWhiteListException)e).mHostAndPort
                            )
                        );
                }

                return tErrors;
            }
            catch(LDAPAuthenticationChecker.ZXLDAPAuthenticationException ex)
            {
                // The authentication failure adds its own error and input-field markers to the
                // list.
                ex.mErrorInfo.addErrorAndInputFieldMarkers(tErrors);
                return tErrors;
            }
			catch(NamingException e)
			{
				// Looks two levels down: the root cause, then that cause's own cause. If that
				// inner message mentions the Kerberos server lookup, that message is shown; in
				// every other case the NamingException's own message is used.
				Throwable tThrowable = e.getRootCause();
				if(tThrowable != null)
				{
					tThrowable = tThrowable.getCause();
				}

				tErrors.add(
					"errors",
					(
					    tThrowable != null && tThrowable.getMessage().contains(
					        "Server not found in Kerberos database"
					        )
					    ) ?
						new ActionError(
							"targetGroups/DBList/source.err.unableToCreatePreviewFromLDAP",
							tThrowable.getMessage()
							)
						:
						new ActionError(
							"targetGroups/DBList/source.err.unableToCreatePreviewFromLDAP",
							e.getMessage()
							)
					);

				return tErrors;
			}
			catch(IllegalArgumentException|SQLException e)
			{
				// The error shows the raw source query, not the substituted one, with the driver
				// or argument message. The form is marked changed as well.
				tErrors.add(
					"errors",
					new ActionError(
						"targetGroups/DBList/source.err.unableToCreatePreviewFromSQL",
						tSource.getQuery(),
						e.getMessage()
						)
					);
				
				setChanged(true);

				return tErrors;
			}
			finally
			{
				notifyAll();
			}
		}

		// Reached only when preview rows were stored, because every failure path returns its
		// errors earlier.
		return null;
	}
	
    /**
     * Returns null when a valid address is found in the preview rows, or when a JDBC connection
     * names no plugin class. Otherwise it returns a reporter that a background thread completes.
     * The result is written to the target group's email-header flag, which is true once any row
     * has a valid address in an email-typed column.
     */
    public ProgressReporter validateEMailAddressSelection(
        @NotNull final CacheScope aCurrentScope,
        final ActionForward aFailureForward
        )
    	throws InternalServerException
    {
    	ListHeaders tHeaders = (ListHeaders)getmHeaders();
    	Vector tPreviewRecipients = tHeaders.getmPreviewRecipients();
    	TargetGroupDBList tTargetGroup = (TargetGroupDBList)getmTargetGroup();
    	
    	int i;
    	int j;
    	int tCountOfHeaderFields;
    	Vector tSplittedRow;
    	
    	if(tPreviewRecipients != null && !tPreviewRecipients.isEmpty())
    	{
    		for(i = 0; i < tPreviewRecipients.size(); i++)
        	{
        		tSplittedRow = (Vector)tPreviewRecipients.elementAt(i);
        		// Row cells are cast to String by header index, so every row must have at least as
        		// many cells as there are header fields.
        		tCountOfHeaderFields = tHeaders.getCountOfAllFields();
        		
        		for(j = 0; j < tCountOfHeaderFields; j++)
        		{
        			if(
        				tHeaders.getHeaderFieldType(j) == HeaderFieldType.EMAIL &&
        				MailUtil.isValidMailAddress(((String)tSplittedRow.elementAt(j)).trim())
        				)
        			{
        				tTargetGroup.setmEMailHeaderIndexOK(true);
        				
        				return
        					null;
        			}
        		}
        	}
    	}
    	
    	DatabaseSource tSource = getmDatabaseSource();
        DatabaseConnectionSettingsCache tDatabaseConnectionSettingsCache =
            LUIMain.getDatabaseConnectionSettingsCache();

    	// The SQL reporter also carries the failure forward. The LDAP reporter is a container
    	// whose inner reporter is swapped for an activity reporter, and the LDAP search later
    	// receives it cast back to ProgressReporterContainer.
    	final ProgressReporter tReporter;
    	if(tSource instanceof DatabaseSourceJDBC)
    	{
    		tReporter =
    			new SQLSourceToParsedRecipientRowIterator.SQLSourceActivityReporter(
    				"progress.msg.validatingEMailAddressSelection",
    				"progress.msg.recipients"
    				);
    		
    		tReporter.setAttribute(ProgressReporter.FAILURE_FORWARD_KEY, aFailureForward);
    	}
    	else
    	{
    		tReporter = 
    			new ProgressReporterContainer(
    				"progress.msg.connectingToLDAP",
    				false
    				);
    		
    		((ProgressReporterContainer)tReporter).replaceProgressReporter(
    			new ActivityReporter(
    				"progress.msg.connectingToLDAP",
                    true
                    )
    			);
    	}
    	
    	try
    	{
			if(tSource instanceof DatabaseSourceJDBC)
	    	{
                // Connection values are fetched on the calling thread, so a deleted connection is
                // caught by the outer handler before any thread starts.
                final DatabaseConnectionValuesJDBC tConnectionValuesJDBC =
                    tDatabaseConnectionSettingsCache.getJDBCConnectionValues(
                        aCurrentScope,
                        tSource.getDatabaseConnectionSeqNo()
                        );

                String tPluginClass = tConnectionValuesJDBC.getmDatabasePluginClass();
                // With an empty plugin class no scan runs; the method returns null and leaves the
                // email flag as it was.
                if(!tPluginClass.isEmpty())
                {
                    final JDBCPlugin tPlugin = LUIMain.instantiateDBPlugin(tPluginClass);

                    (
                        new Thread(
                            "TargetGroupDBValidateEMailSelection"
                            )
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // The query is built and checked against the allowed select
                                    // statements before any connection is opened.
                                    String query = getQuery();
                                    DBUtil.validateAllowedSelectStatement(query);

                                    ParsedRecipientRow tParsedRecipientRow;

                                    try
                                    {
                                        // try-with-resources closes the statement and the
                                        // connection on every exit, including the early return
                                        // after a match.
                                        try(Connection tConnectionJDBC = tConnectionValuesJDBC.openConnection(tPlugin, aCurrentScope))
                                        {
                                            try(Statement statement = tConnectionJDBC.createStatement())
                                            {
                                                SQLSourceToParsedRecipientRowIterator tIterator = new SQLSourceToParsedRecipientRowIterator(
                                                    statement.executeQuery(query),
                                                    tReporter,
                                                    mCurrentUser
                                                    );

                                                while(tIterator.hasNext())
                                                {
                                                    tParsedRecipientRow = tIterator.next();

                                                    int tCountOfHeaderFields = tHeaders.getCountOfAllFields();

                                                    for(int j = 0; j < tCountOfHeaderFields; j++)
                                                    {
                                                        // Checks each email-typed column of each streamed
                                                        // row and stops at the first valid address; streamed
                                                        // cells are not trimmed.
                                                        if(
                                                            tHeaders.getHeaderFieldType(j) == HeaderFieldType.EMAIL &&
                                                            MailUtil.isValidMailAddress(
                                                                tParsedRecipientRow.mSplittedRow.elementAt(j)
                                                                )
                                                            )
                                                        {
                                                            tTargetGroup.setmEMailHeaderIndexOK(true);

                                                            try
                                                            {
                                                                // The match is already recorded, so a failure while
                                                                // stopping the iterator is ignored.
                                                                tIterator.stopWork();
                                                            }
                                                            catch(Exception e)
                                                            {
                                                                //Empty
                                                            }

                                                            return;
                                                        }
                                                    }
                                                }

                                                //if we are still here
                                                tTargetGroup.setmEMailHeaderIndexOK(false);
                                            }
                                        }
                                    }
                                    catch (ExceptionAwareIterator.IteratorException e)
                                    {
                                        //unwrap the SQL failure reported by the iterator
                                        throw (SQLException)e.getCause();
                                    }
                                }
                                catch(HostAndPortNotOnUserDatabaseWhiteListException e)
                                {
                                    // Each failure handler sets the same state: errors or an
                                    // exception are attached to the reporter, the reporter is
                                    // failed, the form is marked changed, and the email flag is
                                    // cleared.
                                    ActionErrors tErrors = new ActionErrors();

                                    tErrors.add(
                                        "header",
                                        new ActionError("recipients.err.header")
                                        );

                                    tErrors.add(
                                        "errors",
                                        new ActionError(
                                            "recipients.err.userDatabaseHostNotOnWhiteList",
                                            e.mHostAndPort
                                            )
                                       );

                                    tErrors.add(
                                        "footer",
                                        new ActionError("recipients.err.footer")
                                        );

                                    tReporter.setAttribute(ProgressReporter.FAILURE_ERRORS_KEY, tErrors);
                                    tReporter.fail();
                                    setChanged(true);
                                    tTargetGroup.setmEMailHeaderIndexOK(false);
                                }
                                catch(SQLException|InternalServerException e)
                                {
                                    // The database message is HTML-encoded before it goes into the
                                    // error shown to the user.
                                    LUIMain.sLogger.log("Error during validateEMailAddressSelection: " + e);

                                    ActionErrors tErrors = new ActionErrors();

                                    tErrors.add(
                                        "header",
                                        new ActionError("targetGroups/DBList/source.err.header")
                                        );

                                    tErrors.add(
                                        "errors",
                                        new ActionError(
                                            "targetGroups/DBList/source.err.unableToCreateFinalRecipients",
                                            Util.encodeHTMLString(e.getMessage())
                                            )
                                       );

                                    tErrors.add(
                                        "footer",
                                        new ActionError("targetGroups/DBList/source.err.footer")
                                        );

                                    tReporter.setAttribute(ProgressReporter.FAILURE_ERRORS_KEY, tErrors);
                                    tReporter.fail();
                                    setChanged(true);
                                    tTargetGroup.setmEMailHeaderIndexOK(false);
                                }
                                catch(RuntimeException|java.lang.Error e)
                                {
                                	// Unexpected runtime failures and errors attach the exception
                                	// itself rather than user-facing messages.
                                	LUIMain.sLogger.log("Error during validateEMailAddressSelection: " + e);
                                	tReporter.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, e);
                                	tReporter.fail();
                                	setChanged(true);
                                	tTargetGroup.setmEMailHeaderIndexOK(false);
                                }
                                finally
                                {
                                    // Runs on every exit, success, match or failure, so whoever
                                    // waits on the reporter always sees it finish externally.
                                    tReporter.setExternalComplete();
                                }
                            }
                        }
                        ).start();

                        return
                            tReporter;
                }

                return null;
	    	}
	    	else
	    	{
		    	// As on the JDBC path, the values are resolved before the thread starts, so a
		    	// deleted connection surfaces in the outer handler.
		    	final DatabaseConnectionValuesLDAP tConnectionValuesLDAP =
                    tDatabaseConnectionSettingsCache.getLDAPConnectionValues(
                        aCurrentScope,
                        tSource.getDatabaseConnectionSeqNo()
                        );
                
                (new
                    Thread(
                        "TargetGroupDBValidateEMailSelection"
                        )
                    {
                        @Override
                        public void run()
                        {
                            DatabaseSourceLDAP databaseSourceLDAP = (DatabaseSourceLDAP)tSource;
							
							int j;
							int tCountOfHeaderFields;

							try
							{
								// The search streams rows shaped by the list headers; it uses the
								// substituted query and reports progress through the container
								// built above.
								LDAPSearchResultIterator tSearchResultIterator =
									databaseSourceLDAP.search(
										tHeaders,
										getQuery(),
										(ProgressReporterContainer)tReporter,
										tConnectionValuesLDAP,
										aCurrentScope
									);

								Vector<String> tSplittedRow;

								while(tSearchResultIterator.hasNext())
								{
									tSplittedRow = tSearchResultIterator.next().mSplittedRow;
									
									tCountOfHeaderFields = tHeaders.getCountOfAllFields();
									
									for(j = 0; j < tCountOfHeaderFields; j++)
									{
										if(
											tHeaders.getHeaderFieldType(j) == HeaderFieldType.EMAIL &&
											MailUtil.isValidMailAddress(tSplittedRow.elementAt(j))
											)
										{
											tTargetGroup.setmEMailHeaderIndexOK(true);
											
											try
											{
												// The flag is already set, so a failure while
												// closing the search is ignored.
												tSearchResultIterator.close();
											}
											catch(Exception e)
											{
												//Empty
											}
											
											return;
										}
									}

                                }

                                // Cleared once no row matched, an empty result included.
                                tTargetGroup.setmEMailHeaderIndexOK(false);
                            }
                            catch(LDAPAuthenticationChecker.ZXLDAPAuthenticationException ex)
                            {
                                ActionErrors tErrors = new ActionErrors();

                                tErrors.add(
                                    "header",
                                    new ActionError("targetGroups/DBList/source.err.header")
                                );

                                ex.mErrorInfo.addErrorAndInputFieldMarkers(tErrors);

                                tErrors.add(
                                    "footer",
                                    new ActionError("targetGroups/DBList/source.err.footer")
                                );

                                tReporter.setAttribute(ProgressReporter.FAILURE_ERRORS_KEY, tErrors);
                                tReporter.fail();
                            }
                            catch(NamingException e)
                            {
                                ActionErrors tActionErrors = new ActionErrors();

                                tActionErrors.add(
                                    "header",
                                    new ActionError("targetGroups/DBList/source.err.header")
                                    );

                                // Same two-level cause lookup as in createPreview: the Kerberos
                                // server-lookup message is shown when present, and the
                                // NamingException's own message otherwise.
                                Throwable tThrowable = e.getRootCause();
                                if(tThrowable != null)
                                {
                                    tThrowable = tThrowable.getCause();
                                }

                                tActionErrors.add(
                                    "errors",
                                    (
                                        tThrowable != null && tThrowable.getMessage().contains(
                                            "Server not found in Kerberos database"
                                            )
                                        ) ?
                                        new ActionError(
                                            "targetGroups/DBList/source.err.unableToCreatePreviewFromLDAP",
                                            tThrowable.getMessage()
                                            )
                                        :
                                        new ActionError(
                                            "targetGroups/DBList/source.err.unableToCreatePreviewFromLDAP",
                                            e.getMessage()
                                            )
                                   );

                                tActionErrors.add(
                                    "footer",
                                    new ActionError("targetGroups/DBList/source.err.footer")
                                    );

                                tReporter.setAttribute(ProgressReporter.FAILURE_ERRORS_KEY, tActionErrors);
                                tReporter.fail();
                            }
							catch(HostAndPortNotOnUserDatabaseWhiteListException e)
							{
								ActionErrors tErrors = new ActionErrors();

								tErrors.add(
									"header",
									new ActionError("targetGroups/DBList/source.err.header")
									);

								tErrors.add(
									"errors",
									new ActionError(
										"recipients.err.userDatabaseHostNotOnWhiteList",
										e.mHostAndPort
										)
									);

								tErrors.add(
									"footer",
									new ActionError("targetGroups/DBList/source.err.footer")
									);

								tReporter.setAttribute(ProgressReporter.FAILURE_ERRORS_KEY, tErrors);
								tReporter.fail();
							}
							catch(ExceptionAwareIterator.IteratorException|InternalServerException|RuntimeException|java.lang.Error e)
							{
								tReporter.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Error creating final DB recipients");
								tReporter.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, e);
								tReporter.fail();
							}
							finally
							{
								// The LDAP container is marked complete both internally and
								// externally on every exit.
								tReporter.setInternalComplete();
								tReporter.setExternalComplete();
							}
						}
					}
                    ).start();

                return
                    tReporter;
			}
    	}
        catch (DatabaseConnectionSettingsCache.ConnectionDeletedException e)
        {
            // A deleted connection still yields a reporter, already failed and complete, so the
            // caller handles it like a failure from a background thread.
            ActionErrors tErrors = new ActionErrors();

            tErrors.add(
                "header",
                new ActionError("recipients.err.header")
                );

            tErrors.add(
                "errors",
                new ActionError(
                    "recipients.err.recipientsDatabaseConnectionDeleted"
                )
            );

            tErrors.add(
                "footer",
                new ActionError("recipients.err.footer")
                );

            tReporter.setAttribute(ProgressReporter.FAILURE_ERRORS_KEY, tErrors);
            tReporter.fail();
            // Matches the thread paths: only the LDAP container is also marked internally
            // complete.
            if(!(tSource instanceof DatabaseSourceJDBC))
            {
                tReporter.setInternalComplete();
            }
            tReporter.setExternalComplete();

            return tReporter;
        }
    }

    /**
     * Throws ClassCastException unless the headers are ListHeaders.
     */
    @Override
    public ListHeaders getmListHeaders()
    {
        return (ListHeaders)getmHeaders();
    }


	/**
	 * Uses the raw query with placeholders intact, not the substituted text, and tags the links
	 * with this form's name.
	 */
	public String prepareTextWithSelectionLinks()
	{
		final DatabaseSource dbSource = this.getmDatabaseSource();
		
		return
			this.getmParameterListForm().prepareExpressionWithSelectionLinks(
				dbSource.getQuery(),
				TargetGroupDBListForm.NAME
				);
	}

    public boolean ismPreviousJustInTime()
    {
        return mPreviousJustInTime;
    }

    /**
     * Lets callers overwrite the just-in-time snapshot without marking the form changed.
     */
    public void setmPreviousJustInTime(boolean mPreviousJustInTime)
    {
        this.mPreviousJustInTime = mPreviousJustInTime;
    }

}
