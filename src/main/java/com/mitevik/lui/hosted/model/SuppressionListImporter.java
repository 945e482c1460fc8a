/*
 * Runs one import into a suppression list on its own thread, reading addresses either from an
 * uploaded file or from the first column of a query against a user database, as the view data's
 * settings choose. Both paths hold the gatekeeper and a main database connection. If the update
 * type is REPLACE, they empty the list first, then delete or add each address and keep counts for
 * added, invalid, already-present and deleted entries. After the loop, commitAndCleanup commits
 * and tidies every owner list gathered from the adds. The counts go back into the view data in a
 * finally block, and failures are reported through the reporter instead of being thrown.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.SimpleCountingActivityReporter;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.hosted.actions2.SuppressionListImportViewData;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SuppressionListImportSettings;
import com.mitevik.lui.hosted.model.it030.SuppressionListUpdateType;
import com.mitevik.lui.model.DatabaseConnectionSettingsCache;
import com.mitevik.lui.model.HostAndPortNotOnUserDatabaseWhiteListException;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.DatabaseConnectionValuesJDBC;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.TreeMap;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Thread that performs and reports on the execution of an import job.
 */

public class SuppressionListImporter extends Thread
	{


	/*
	 **********************************************************************************
	 INSTANCE VARIABLES
	 **********************************************************************************
	  */

	private final SuppressionList mSuppressionList;
	/**
	 * Supplies the settings and scope for the import and receives the four counts when either
	 * import path ends.
	 */
	private final SuppressionListImportViewData mViewData;
	/**
	 * Gets nextUnit once per processed address, then setInternalComplete on success, or fail with
	 * failure attributes on error.
	 */
	private final SimpleCountingActivityReporter mReporter;

	
	
	
	
	/*
	 **********************************************************************************
	 CONSTRUCTORS
	 **********************************************************************************
	  */

	public SuppressionListImporter(SuppressionList suppressionList, SuppressionListImportViewData viewData, SimpleCountingActivityReporter reporter)
		{
		mSuppressionList = suppressionList;
		mViewData = viewData;
		mReporter = reporter;
		}


	
	
	
	/*
	 **********************************************************************************
	 PUBLIC METHODS
	 **********************************************************************************
	  */

	@Override
	public void run()
		{
		// Any import source other than UPLOAD is handled as a database import.
		if (mViewData.getSettings().getImportSource() == SuppressionListImportSettings.ImportSource.UPLOAD)
			{
			importFromUploadedFile();
			}
		else
			{
			importFromDatabase();
			}
		}
	
	
	
	
	
	
	/*
	 **********************************************************************************
	 PRIVATE METHODS
	 **********************************************************************************
	  */

	private void importFromDatabase()
		{
		final SuppressionListImportSettings importSettings = mViewData.getSettings();
		int addedCount = 0;
		int invalidAddressCount = 0;
		int alreadyOnSuppressionListCount = 0;
		int deletedCount = 0;


		// Clears a message left from an earlier launch, so the launch error page only shows an
		// SQLException from this run.
		importSettings.setSQLMessageDuringLaunch(null);

		String address;
		// Merges the owner-list maps returned by successful adds; it stays null until the first
		// add, so commitAndCleanup can skip cleanup when nothing was added.
		TreeMap<String, ListContainer> allOwnerLists = null;
		try	(Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter();
					Connection mainDBConnection = LUIMain.getMainDBConnection())
			{
			final CacheScope scope = mViewData.getScope();
			final DatabaseConnectionValuesJDBC connectionToUserDatabase = LUIMain.getDatabaseConnectionSettingsCache().getJDBCConnectionValues(scope, importSettings.getDatabaseSource().getDatabaseConnectionSeqNo());
			// The query is checked before the REPLACE deletion below and before the user database
			// is opened.
			DBUtil.validateAllowedSelectStatement(importSettings.getDatabaseSource().getQuery());
			if (importSettings.getUpdateType() == SuppressionListUpdateType.REPLACE)
				{
				// REPLACE removes every existing entry on the same main connection the adds use,
				// and the number removed is counted as deleted.
				deletedCount += LUIMain.getSuppressionListCache().deleteAllFromSuppressionList(mSuppressionList, mainDBConnection);
				}
			try (	Connection sourceDatabase = connectionToUserDatabase.openConnection(LUIMain.instantiateDBPlugin(connectionToUserDatabase.getmDatabasePluginClass()), scope);
						Statement statement = sourceDatabase.createStatement())
				{
				final ResultSet result = statement.executeQuery(importSettings.getDatabaseSource().getQuery());
				// A row whose first column is SQL NULL is skipped entirely: it is neither counted
				// nor reported as progress.
				while (result.next())
					{
					address = result.getString(1);
					if (!result.wasNull())
						{
						address = address.trim();

						// DELETE removes the trimmed address without checking its format, and the
						// count returned by each call is summed.
						if (importSettings.getUpdateType() == SuppressionListUpdateType.DELETE)
							{
							deletedCount += mSuppressionList.deleteAddress(address, mainDBConnection);
							}
						else if (MailUtil.isValidMailAddress(address))
							{
							// A null result is counted as already on the list; otherwise the
							// returned owner lists are merged, and a key seen in several adds
							// keeps only its latest value.
							final TreeMap<String, ListContainer> ownerLists = mSuppressionList.addAddress(address, mainDBConnection);
							if (ownerLists != null)
								{
								addedCount++;
								if (allOwnerLists == null)
									{
									// The first returned map becomes the accumulator itself, so
									// later putAll calls write into that map.
									allOwnerLists = ownerLists;
									}
								else
									{
									allOwnerLists.putAll(ownerLists);
									}
								}
							else
								{
								alreadyOnSuppressionListCount++;
								}
							}
						else
							{
							invalidAddressCount++;
							}
						mReporter.nextUnit();
						}
					}
				// Commit and owner-list cleanup run once, after all rows; only then is the
				// reporter marked complete.
				commitAndCleanup(mainDBConnection, allOwnerLists);
				mReporter.setInternalComplete();
				}
			}
		catch (SQLException exception)
			{
			// An SQL failure is not treated as a job failure: the message is kept in the settings
			// and the success URL is redirected to the launch-errors page, so the user sees the
			// database's message.
			importSettings.setSQLMessageDuringLaunch(exception.getMessage());
			mReporter.setAttribute(ProgressReporter.SUCCESS_URL_KEY, "/hosted/suppressionList/listImportEntries_showLaunchErrors.action");
			mReporter.setInternalComplete();
			}
		catch (InternalServerException | RuntimeException | Error exception)
			{
			// Any other unexpected failure is logged with its exception and the job is marked
			// failed.
			mReporter.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Error importing to suppression list");
			mReporter.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, exception);
			mReporter.fail();
			}
		catch	(	HostAndPortNotOnUserDatabaseWhiteListException
					| 	DatabaseConnectionSettingsCache
							.ConnectionDeletedException exception)
			{
			// A whitelist or deleted-connection problem becomes Struts ActionErrors with a header,
			// one specific message and a footer, shown instead of an exception.
			final ActionErrors errors = new ActionErrors();
			errors.add("header", new ActionError("hosted/suppressionList/listImportEntries_launchInput.err.header"));
			if (exception instanceof DatabaseConnectionSettingsCache.ConnectionDeletedException)
				{
				errors.add("errors",new ActionError("recipients.err.recipientsDatabaseConnectionDeleted"));
				}
			else
				{
				errors.add("errors",new ActionError("recipients.err.userDatabaseHostNotOnWhiteList", ((HostAndPortNotOnUserDatabaseWhiteListException)exception).mHostAndPort));
				}
			errors.add("footer", new ActionError("hosted/suppressionList/listImportEntries_launchInput.err.footer"));
			mReporter.setAttribute(ProgressReporter.FAILURE_ERRORS_KEY, errors);
			mReporter.fail();
			}
		finally
			{
			// Written in finally, so partial counts survive a mid-import failure; for example,
			// three adds before an exception still show 3 added.
			mViewData.setAddedCount(addedCount);
			mViewData.setDeletedCount(deletedCount);
			mViewData.setInvalidAddressCount(invalidAddressCount);
			mViewData.setAlreadyOnSuppressionListCount(alreadyOnSuppressionListCount);
			}
		}





	private void importFromUploadedFile()
		{
		int addedCount = 0;
		int invalidAddressCount = 0;
		int alreadyOnSuppressionListCount = 0;
		int deletedCount = 0;


		String address;
		TreeMap<String, ListContainer> allOwnerLists = null;
		// The gatekeeper wraps the inner try, so it is released only after the inner finally has
		// cleared the upload and stored the counts.
		try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter())
			{
			try (Connection mainDBConnection = LUIMain.getMainDBConnection();
						BufferedReader reader = new BufferedReader(new InputStreamReader(mViewData.getSettings().getUploadedAddresses().getInputStream())))
				{

			
				if (mViewData.getSettings().getUpdateType() == SuppressionListUpdateType.REPLACE)
					{
					deletedCount += LUIMain.getSuppressionListCache().deleteAllFromSuppressionList(mSuppressionList, mainDBConnection);
					}

				// Unlike the database path, every line, including a blank one, is processed and
				// advances the reporter.
				while ((address = reader.readLine()) != null)
					{
					address = address.trim();

					if (mViewData.getSettings().getUpdateType() == SuppressionListUpdateType.DELETE)
						{
						deletedCount += mSuppressionList.deleteAddress(address, mainDBConnection);
						}
					else
						{
						// An address must pass both the MailUtil check and an InternetAddress
						// parse, or it is counted as invalid.
						boolean valid = MailUtil.isValidMailAddress(address);
						if (valid)
							{
							try
								{
								// The parsed object is discarded; only whether the constructor
								// throws AddressException matters.
								new InternetAddress(address);
								}
							catch (AddressException exception)
								{
								valid = false;
								}
							}

						if (valid)
							{
							final TreeMap<String,ListContainer> ownerLists = mSuppressionList.addAddress(address, mainDBConnection);
							if (ownerLists != null)
								{
								addedCount++;
								if (allOwnerLists == null)
									{
									allOwnerLists = ownerLists;
									}
								else
									{
									allOwnerLists.putAll(ownerLists);
									}
								}
							else
								{
								alreadyOnSuppressionListCount++;
								}
							}
						else
							{
							invalidAddressCount++;
							}
						}
					mReporter.nextUnit();
					}
				commitAndCleanup(mainDBConnection, allOwnerLists);
				mReporter.setInternalComplete();
				}
			catch (IOException | InternalServerException | SQLException | RuntimeException | Error | ZXObjectStoreException exception)
				{
				mReporter.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Error importing to suppression list");
				mReporter.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, exception);
				mReporter.fail();
				}
			finally
				{
				try
					{
					// The upload is released whatever happened, and any exception from that is
					// swallowed so the counts below are still stored.
					mViewData.getSettings().setUploadedAddresses(null);
					}
				catch (Exception exception)
					{
					// ignored
					}
				mViewData.setAddedCount(addedCount);
				mViewData.setDeletedCount(deletedCount);
				mViewData.setInvalidAddressCount(invalidAddressCount);
				mViewData.setAlreadyOnSuppressionListCount(alreadyOnSuppressionListCount);
				mViewData.getSettings().setUploadedFileName(null);
				}
			}
		}




	/**
	 * Commits the imported changes first, then for each owner list takes its read lock and
	 * database write lock, runs cleanupAfterDelete and commits again, so each list's cleanup is
	 * committed before the next list starts and both locks are released at the end of every
	 * iteration.
	 */
	private void commitAndCleanup(Connection mainDBConnection, TreeMap<String, ListContainer> allOwnerLists) throws SQLException, InternalServerException
		{
		mainDBConnection.commit();
		if (allOwnerLists != null && !allOwnerLists.isEmpty())
			{
			for (ListContainer ownerList : allOwnerLists.values())
				{
				try (Sync.Lock readLock = Sync.getReadLock(ownerList);
							Sync.Lock databaseWriteLock = ownerList.getDatabaseWriteLock())
					{
					ownerList.cleanupAfterDelete(mainDBConnection);
					mainDBConnection.commit();
					}
				}
			}
		}



	}
