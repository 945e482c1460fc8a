/*
 * Keeps the JDBC or LDAP source that supplies a mail job's list recipients, and the connection
 * values last used to read from it. At delivery, a just-in-time source is queried first: under
 * read locks the method copies what it needs, then without any job lock it runs the query and
 * splits the rows into good and bad persistent objects. It optionally removes duplicates from
 * those objects, then stores the result under write locks before the superclass builds the
 * delivery iterator. The two deprecated fields are read only by convertToV42, which moves their
 * content into the current fields and clears them.
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.io.LDAPAuthenticationChecker;
import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lib.util.function.RunnableXA;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.dataConversion.ToV42Converter;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.StreamingConnectionWrapper;
import com.mitevik.lui.db.plugin.JDBCPlugin;
import com.mitevik.lui.model.DatabaseConnectionSettingsCache;
import com.mitevik.lui.model.HostAndPortNotOnUserDatabaseWhiteListException;
import com.mitevik.lui.model.LoginStatusProcessor;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.DatabaseConnectionSettings;
import com.mitevik.lui.model.it019.DatabaseConnectionValuesJDBC;
import com.mitevik.lui.model.it019.DatabaseSource;
import com.mitevik.lui.model.it019.DatabaseSourceJDBC;
import com.mitevik.lui.model.it019.DatabaseSourceLDAP;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZErrorInfo;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.recipients.form.DuplicateHandlingForm;
import com.mitevik.lui.recipients.model.DuplicateRecipientsSplitter;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;
import com.mitevik.lui.recipients.model.LDAPSearchResultIterator;
import com.mitevik.lui.recipients.model.ListRecipientsSplitter;
import com.mitevik.lui.recipients.model.SQLSourceToParsedRecipientRowIterator;
import com.mitevik.lui.recipients.model.SendableRecipientIterator;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Date;

import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;

/**
 * Name like "DBListRecipients" is unfortunately, it is not only used for DB lists, but also LDAP lists
 */
public class DBListRecipients extends ListRecipients {

	private static final long serialVersionUID = 2151367360118879672L;

	/* JDBC or LDAP source of the recipients */
	private volatile DatabaseSource mDatabaseSource = new DatabaseSourceJDBC();

	/* connection values most recently used to retrieve the recipients */
	private volatile DatabaseConnectionSettings.Values mMostRecentlyUsedConnectionValues;

	/**
	 * Legacy source fields; convertToV42 turns them into mDatabaseSource and
	 * mMostRecentlyUsedConnectionValues and then sets them to null.
	 */
	@Deprecated
	private volatile SQLSourceDBList mSQLSourceDBList;
	@Deprecated
	private volatile LDAPSource mLDAPSource;


	public DBListRecipients(MailJob pJob) {
		super(pJob);
	}


	/**
	 * Connection values are converted first because the second converter takes them as input. Both
	 * fields are assigned directly rather than through the setters, so no write-lock assertion and
	 * no petrify call happens here.
	 */
	public void convertToV42(@Nullable CacheScope pThreadCache,
			@Nullable RunnableXA pStore) throws InternalServerException {
		/* convert legacy sources to connection values */
		mMostRecentlyUsedConnectionValues = ToV42Converter.convertDatabaseConnectionValues(
				mSQLSourceDBList, mLDAPSource);
		
		/* convert to database connection */
		mDatabaseSource = ToV42Converter.convertDatabaseConnection(
				pThreadCache, null, mSQLSourceDBList,
				mLDAPSource, mMostRecentlyUsedConnectionValues);
		// Clearing the legacy fields leaves the converted fields as the only holders of these
		// settings.
		mSQLSourceDBList = null;
		mLDAPSource = null;
		
		// A null pStore leaves persisting the converted object to the caller.
		if (pStore != null) {
			pStore.run();
		}
	}


	@Override
	public RecipientsSource getmSource() {
		return mDatabaseSource;
	}
	
	@Override
	public RecipientsSource getSource() {
		return getmSource();
	}
	
	@Override
	public void validateAndPrepareBeforeSending() throws InternalServerException {
		// mDatabaseSource is declared as DatabaseSource, so this test fails only when the source
		// is null.
		if(getmSource() instanceof DatabaseSource) {
			/* mark incomplete if the connection no longer exists */
			DatabaseSource db = (DatabaseSource)getmSource();
			// The settings cache is keyed by job owner and connection sequence number; a missing
			// entry means the connection was removed, so the list is marked incomplete rather than
			// failing here.
			if (LUIMain.getDatabaseConnectionSettingsCache().getEntry(mMyJob.getmOwner(), db.getDatabaseConnectionSeqNo()) == null) {
				setmComplete(false);
			}
		}
	}
	
	
	/**
	 * Left empty, in line with getSourceJobIDs reporting no source jobs.
	 */
	@Override
	public void replaceSourceJob(String pOldJobID, MailJob pNewJob,
			CacheScope pCache) {
	}
	
	
	@Override
	@Nullable
	public Collection<String> getSourceJobIDs(
			@Nullable CacheScope pThreadCache)
			throws SQLException, InternalServerException {
		// Returns null, not an empty collection, so callers must check for null.
		return null;
	}


	/**
	 * Must be called with this object's write lock held; a non-null source is petrified before it
	 * is published, while null is stored as is.
	 */
	private void setmDatabaseSource(DatabaseSource mDatabaseSource) {
		assert(Sync.hasWriteLock(this));
		if (mDatabaseSource != null) {
			mDatabaseSource.petrify();
		}
		this.mDatabaseSource = mDatabaseSource;
	}


	public DatabaseSource getmDatabaseSource() {
		return mDatabaseSource;
	}


	public DatabaseConnectionSettings.Values getmMostRecentlyUsedConnectionValues() {
		return mMostRecentlyUsedConnectionValues;
	}


	private void setmMostRecentlyUsedConnectionValues(
			DatabaseConnectionSettings.Values mMostRecentlyUsedConnectionValues) {
		assert(Sync.hasWriteLock(this));
		this.mMostRecentlyUsedConnectionValues = mMostRecentlyUsedConnectionValues;
	}


	/**
	 * Delegates to the source, so this fails if mDatabaseSource is null; the timestamp is set by
	 * createFinalRecipientsJustInTime after each split.
	 */
	public Date getmExecuteTimestamp() {
		return mDatabaseSource.getExecuteTimestamp();
	}


	/**
	 * Database and LDAP lists report OK_UNCHANGED with no error info, whatever user or action
	 * triggers the check.
	 */
	@Override
	public Pair<ExternalResourceVerificationResult, ZErrorInfo> validateAndPrepareForSending(
			User pUser, boolean pIsUserAction) {
		/* nothing to do for database */
		return new Pair<>(ExternalResourceVerificationResult.OK_UNCHANGED, null);
	}


	@Override
	public SendableRecipientIterator<? extends SendableRecipient> getRecipientsForDelivery(
		User pUser, StreamingConnectionWrapper pConnection)
		throws MessageForUserException, InternalServerException,
			ValidZeroRecipientsDuringExtendedDeliveryException{
		
		/* just-in-time lists create their final recipients before sending */
		ListRecipientsPLOContainer recipientsContainer = null;
		String emailHeader;
		ListHeaders listHeaders;
		DuplicateEliminationDetails duplicateEliminationDetails;
		// Phase one copies the job state, log prefix, list headers and duplicate settings under
		// read locks, so phase two can use them without holding locks.
		try (Sync.Lock lockJob = Sync.getReadLock(getmMyJob());
				Sync.Lock lockSelf = Sync.getReadLock(this)
				) {
			StateType jobState = mMyJob.getmState();
			if (mDatabaseSource.isJustInTime()) {
				// Because && binds tighter than ||, this reads BEING_PROCESSED or (HANDLED_OK and
				// active auto-repeat); for example a HANDLED_OK job whose auto-repeat is inactive
				// gets no container and keeps its stored recipients.
				if (jobState == StateType.BEING_PROCESSED
						|| jobState == StateType.HANDLED_OK && mMyJob.isActiveAutoRepeatDelivery()) {
					/* top level jobs are "being processed"; subsequent ones (for repeated delivery) are "handled ok"*/
					recipientsContainer = new ListRecipientsPLOContainer(getmRecipients());
				}
			}
			// The notify logger's message for this object, with an empty text, becomes the prefix
			// for every log line of the just-in-time run.
			emailHeader = EMailNotifyLogger.getMessage(this, "");
			listHeaders = getmListHeaders();
			duplicateEliminationDetails = getmDuplicateEliminationDetails();
		}
	
		/* handle just-in-time recipients. Do this WITHOUT holding locks on Job or RecipientsBase! */
		assert pUser != null || recipientsContainer == null;
		if (recipientsContainer != null) {
			/* we need to create final recipients from just in time recipients */
			assert(!Sync.hasLock(getmMyJob()));
			try {
				// pUser is passed as the cache scope; the flag is true only for EXTENDED repeat,
				// which turns an empty database result into
				// ValidZeroRecipientsDuringExtendedDeliveryException.
				createFinalRecipientsJustInTime(pUser, recipientsContainer, mDatabaseSource, listHeaders, emailHeader, 
						mMyJob.getmScheduleInfo().getmRepeatType() == DeliveryRepeatType.EXTENDED);
				LoginStatusProcessor.ZStandardServerStatus standardServerStatus = pUser.getStandardServerStatus();
				assert standardServerStatus != null;
				// Duplicate elimination runs only when the user's standard server status reports
				// background distribution support; otherwise the split results are used
				// unfiltered.
				if (standardServerStatus.mBackgroundDistributeSupported)  {
					/* eliminate duplicates when background distribution is supported */
					eliminateDuplicatesJustInTime(recipientsContainer, duplicateEliminationDetails, listHeaders);
				}
			} catch (Throwable t) {
				// Any failure drops the transient reference taken when the container was built and
				// rethrows the original exception, so phase three and the store are skipped.
				recipientsContainer.releaseTransientRef();
				throw t;
			}
		}
	
		/* STORE EVEN IF DELIVERY FAILS (THIS IS A JUST-IN-TIME LIST AND WE PAID THE PRICE!) */
		try (Sync.Lock lockJob = Sync.getWriteLock(mMyJob);
			Sync.Lock lockOuter = Sync.getWriteLock(mMyJob.getmOuterRecipients());
			Sync.Lock lockSelf = Sync.getWriteLock(this)) {
			// The container is installed on this object before its transient reference is
			// released.
			if (recipientsContainer != null) {
				/* we were busy cooking just in time recipients, do some house keeping */
				setmRecipients(recipientsContainer);
				recipientsContainer.releaseTransientRef();
				/* remember the connection values used for these recipients */
				setmMostRecentlyUsedConnectionValues(LUIMain.getDatabaseConnectionSettingsCache().getConnectionValues(pUser, mDatabaseSource.getDatabaseConnectionSeqNo()));
				try {
					mIsModified = true;
					RecipientsBase recipientsBase = mMyJob.getmOuterRecipients();
					// When this list is nested inside other outer recipients, the outer object is
					// marked modified and stored; otherwise this object is stored under the job's
					// ID.
					if (this != recipientsBase) {
						recipientsBase.setModified();
						recipientsBase.storeWithLogging(pUser);
					} else {
						store(mMyJob.getmID());
					}
				} catch (ZXObjectStoreException e) {
					throw new InternalServerException("Error storing DB recipients after determining just-in-time recipients", e);
				}
			}
		
			/* create an iterator */
			return super.getRecipientsForDelivery(pUser, pConnection);
		}
	}


	/**
	 * Create the final List recipients on the fly.
	 * Only supports database and LDAP. The container will be modified by this method.
	 * @param pThreadCacheScope
	 * scope used to look up the connection values.
	 * @param recipientsContainer
	 * Just-in-time reference to the List recipients to work on. After execution, the final recipients are obtained from this.
	 * @param databaseSource
	 * the database or LDAP source to create final recipients from; its execute timestamp is set.
	 * @param listHeaders
	 * Headers to use to find the e-mail address. It depends on the plugin implementation if other headers are also used.
	 * @param loggerMessagePrefix
	 * prefix for log messages.
	 * @param pIsExtendedDelivery
	 * whether zero database recipients are valid for an extended delivery.
	 */
	public static void createFinalRecipientsJustInTime(
			@NotNull CacheScope pThreadCacheScope,
			ListRecipientsPLOContainer recipientsContainer, DatabaseSource databaseSource,
			ListHeaders listHeaders, String loggerMessagePrefix, boolean pIsExtendedDelivery)
	throws InternalServerException, MessageForUserException, ValidZeroRecipientsDuringExtendedDeliveryException {
		// The outer try turns a deleted connection, from either branch, into a user message.
		try {
			DatabaseConnectionSettingsCache connectionCache = LUIMain.getDatabaseConnectionSettingsCache();
		
			if (databaseSource instanceof DatabaseSourceJDBC) {
				
				DatabaseSourceJDBC db = (DatabaseSourceJDBC)databaseSource;
				DatabaseConnectionValuesJDBC connectionValues = connectionCache.getJDBCConnectionValues(
						pThreadCacheScope, db.getDatabaseConnectionSeqNo());
			
				// These checks run only with assertions enabled; without them a missing header or
				// plugin class fails later.
				assert databaseSource.isJustInTime() : "Final recipients can only be created for just in time recipients here";
				assert listHeaders != null;
				assert listHeaders.getmEMailHeader() != null && !listHeaders.getmEMailHeader().isEmpty();
				assert !connectionValues.getmDatabasePluginClass().isEmpty() : "No plugin selected";
				
				/* open connection to read all records */
				JDBCPlugin dbPlugin = LUIMain.instantiateDBPlugin(connectionValues.getmDatabasePluginClass());
				// Stays false until the split results are handed to the container; while false,
				// the finally block deletes whatever good and bad objects the splitter made.
				boolean isPlobsCreatedSuccessfully = false;
				ListRecipientsSplitter f = null;
				String statement = db.getQuery();
				try {
					// The statement is checked before any connection is opened; a rejected
					// statement becomes the same user message as a failed query.
					DBUtil.validateAllowedSelectStatement(statement);
				} catch (SQLException e) {
					throw new MessageForUserException("app.err.sendExceptionErrorRetrievingJustInTimeDB", new String[] { Util.getStackTrace(e)});
				}
				// Closing the Statement also closes its ResultSet under JDBC rules, so the result
				// set needs no resource entry of its own.
				try (Connection sqlC = connectionValues.openConnection(dbPlugin, pThreadCacheScope);
						Statement sqlS = sqlC.createStatement();) {
					LUIMain.sLogger.log(loggerMessagePrefix + "Executing database query to retrieve recipients just-in-time");
					ResultSet sqlResultSet = sqlS.executeQuery(statement);
					SQLSourceToParsedRecipientRowIterator rowsAsIterator =
							new SQLSourceToParsedRecipientRowIterator(sqlResultSet, null, pThreadCacheScope);
					LUIMain.sLogger.log(loggerMessagePrefix + "Database query executed, begin processing recipients");
					// Comma separator and double-quote quote character match the settings
					// eliminateDuplicatesJustInTime gives its splitter.
					f = new ListRecipientsSplitter(
							rowsAsIterator,
							listHeaders/* only header is used when splitting records; applying postscript, filters and sorting is done later on group basis */,
							',', '"');
					f.splitWithMaxPLOSize();
					// The timestamp is set before the empty check, so a query that yields no good
					// recipients still updates it.
					databaseSource.setExecuteTimestamp(new Date(System.currentTimeMillis()));
					// Example: five rows that all fail parsing give a good count of 0; the
					// exception is thrown before the flag is set, so the finally block deletes the
					// empty good and the five bad entries.
					if (f.getGoodCount()==0L) {
						if (pIsExtendedDelivery) {
							throw new ValidZeroRecipientsDuringExtendedDeliveryException();
						} else {
							throw new InvalidZeroRecipientsException("recipients.err.noDBListRecipientsFound");
						}
					}
					isPlobsCreatedSuccessfully = true;
					recipientsContainer.setmFinalRecipients(f.getGood());
					recipientsContainer.setmBadRecipients(f.getBad());
				} catch (SizeLimitExceededException e) {
					throw new Error("not supposed to happen");
				} catch (SQLException e) {
					throw new MessageForUserException("app.err.sendExceptionErrorRetrievingJustInTimeDB", new String[] { Util.getStackTrace(e)});
				} catch(IOException | ExceptionAwareIterator.IteratorException | ZXObjectStoreException e) {
					throw new InternalServerException("Error determining just-in-time DB recipients",e );
				} catch (PersistentLargeObject.MaxSizeExceededException e) {
					// The nested size from the exception is passed as the message argument.
					throw new MessageForUserException ("recipients.err.freeDiskSpaceTooSmallToCountJustInTimeRecipientsFromSQL",  new String[] { String.valueOf(e.mNestedSize)});
				} catch (HostAndPortNotOnUserDatabaseWhiteListException e) {
					throw new MessageForUserException("recipients.err.userDatabaseHostNotOnWhiteList", new String[]{e.mHostAndPort});
				} finally {
					/* discard partially created recipient objects */
					if (!isPlobsCreatedSuccessfully && f != null) {
						if (f.getGood() != null) {
							try {
								f.getGood().deleteFromStore();
							} catch (ZXObjectStoreException e) {}
						}
						if (f.getBad() != null) {
							try {
								f.getBad().deleteFromStore();
							} catch (ZXObjectStoreException e) {}
						}
					}
				}
			} else {

				assert databaseSource.isJustInTime() : "Final recipients can only be created for just in time recipients here";
				assert listHeaders != null;
				assert listHeaders.getmEMailHeader() != null && !listHeaders.getmEMailHeader().isEmpty();
				
				ListRecipientsSplitter f = null;
				boolean isPlobsCreatedSuccessfully = false;
				try {
					// Any source that is not JDBC is cast to the LDAP type here; another subtype
					// would fail this cast.
					DatabaseSourceLDAP db = (DatabaseSourceLDAP)databaseSource;
					
					LUIMain.sLogger.log(loggerMessagePrefix + "Executing LDAP query to retrieve recipients just-in-time");
					// The directory search uses the list headers and the LDAP connection values
					// for the source's sequence number within the given scope.
					LDAPSearchResultIterator iterator = db.search(listHeaders, null,
							connectionCache.getLDAPConnectionValues(pThreadCacheScope, db.getDatabaseConnectionSeqNo()), 
							pThreadCacheScope);
					LUIMain.sLogger.log(loggerMessagePrefix + "LDAP query executed, begin processing recipients");
					f = new ListRecipientsSplitter(iterator, listHeaders/* only header is used when splitting records; applying postscript, filters and sorting is done later on group basis */,
							',', '"');
					f.splitWithMaxPLOSize();
					databaseSource.setExecuteTimestamp(new Date(System.currentTimeMillis()));
					// Unlike the JDBC branch, an empty LDAP result is always an
					// InvalidZeroRecipientsException, even for extended delivery.
					if (f.getGoodCount()==0L) {
						throw new InvalidZeroRecipientsException("recipients.err.noLdapRecipientsFound");
					}
					isPlobsCreatedSuccessfully = true;
					recipientsContainer.setmFinalRecipients(f.getGood());
					recipientsContainer.setmBadRecipients(f.getBad());
				} catch(IOException | ExceptionAwareIterator.IteratorException | ZXObjectStoreException e) {
					throw new InternalServerException("Error determining just-in-time DB recipients",e );
				} catch (PersistentLargeObject.MaxSizeExceededException e) {
					throw new MessageForUserException ("recipients.err.freeDiskSpaceTooSmallToCountJustInTimeRecipientsFromSQL",  new String[] { String.valueOf(e.mNestedSize)});
				} catch (HostAndPortNotOnUserDatabaseWhiteListException e) {
					throw new MessageForUserException("recipients.err.userDatabaseHostNotOnWhiteList", new String[]{e.mHostAndPort});
				} catch (NamingException e) {
					// A naming error is reported with the preview message key and the exception's
					// own message.
					throw new MessageForUserException("recipients.err.unableToCreatePreviewFromLDAP", new String[] { e.getMessage() });
				} catch (LDAPAuthenticationChecker.ZXLDAPAuthenticationException e) {
					e.mErrorInfo.throwAsUserMessage();
				} finally {
					/* discard partially created recipient objects */
					if (!isPlobsCreatedSuccessfully && f != null) {
						if (f.getGood() != null) {
							try {
								f.getGood().deleteFromStore();
							} catch (ZXObjectStoreException e) {
							}
						}
						if (f.getBad() != null) {
							try {
								f.getBad().deleteFromStore();
							} catch (ZXObjectStoreException e) {
							}
						}
					}
				}
			
			}
		} catch (DatabaseConnectionSettingsCache.ConnectionDeletedException e) {
			// The message carries no arguments; the deleted connection is not named.
			throw new MessageForUserException("app.err.sendExceptionDirectoryConnectionDeleted");
		}
	}


	/**
	 * eliminate duplicates from just-in-time recipients.
	 */
	public static void eliminateDuplicatesJustInTime(ListRecipientsPLOContainer recipientsContainer,
			DuplicateEliminationDetails duplicateEliminationDetails, ListHeaders listHeaders) throws InternalServerException {
		try {
			// Earlier duplicates are cleared first, so a failed split leaves no stale duplicate
			// set in the container.
			recipientsContainer.setmDuplicateRecipients(null);
			
			// The form only carries the inputs for DuplicateRecipientsSplitter: details, headers,
			// the container and the CSV settings.
			DuplicateHandlingForm form = new DuplicateHandlingForm();
			form.setmDuplicateEliminationDetails(duplicateEliminationDetails);
			form.setmListHeaders(listHeaders);
			form.setmRecipients(recipientsContainer);	
			
			/* for database and LDAP, always quoted and with quote char as quote */
			form.setmQuoted(true);
			form.setmQuote('"');
			form.setmSeparator(',');
			
			// The splitter divides the container's recipients into a unique set and a duplicate
			// set.
			DuplicateRecipientsSplitter splitter = new DuplicateRecipientsSplitter(form);
			splitter.split();
			
			PersistentLargeObject uniqueRecipients = splitter.getmUniqueRecipients();
			// The unique set becomes the final recipients and the source for the sample
			// recipients; all three results are then copied back into the container.
			form.getmRecipients().setmFinalRecipients(uniqueRecipients);
			form.getmRecipients().createSampleRecipients(uniqueRecipients);
			recipientsContainer.setmFinalRecipients(form.getmRecipients().getmFinalRecipients());
			recipientsContainer.setmDuplicateRecipients(splitter.getmDuplicateRecipients());
			recipientsContainer.setmSampleRecipients(form.getmRecipients().getmSampleRecipients());
		} catch (IOException | SQLException | ExceptionAwareIterator.IteratorException | ZXObjectStoreException e) {
			// Any I/O, SQL, iterator or store failure is wrapped, leaving the container with its
			// duplicates cleared.
			throw new InternalServerException("Unable to eliminate duplicates",e );
		}
			
	}

}
