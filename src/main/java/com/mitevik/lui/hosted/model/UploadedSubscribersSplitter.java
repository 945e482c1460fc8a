/*
 * Imports parsed recipient rows into a hosted list or into its container, in one of several modes:
 * remove, read-only verify, update, insert, synchronize or full synchronize. The constructor fixes
 * the target from the upload form. split() may first create new user columns and lookup tables,
 * then reads the source iterator in batches under locks and commits after each batch. Each row
 * becomes typed, validated values through prepareUserValues and is then passed to a per-mode
 * insert, update or remove method. Row and field failures are counted in the shared results object
 * and written to PLO files. A full synchronize ends by deleting confirmed entries whose upload ID
 * differs from this run's ID.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.PLOCreator;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.ProgressReporterContainer;
import com.mitevik.lib.struts.SimpleCompletionReporter;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.ListGuardTable;
import com.mitevik.lui.hosted.action.HostedListActionBase;
import com.mitevik.lui.hosted.action.upload.UserColumnDataTypeGuesser;
import com.mitevik.lui.hosted.form.UploadSubscribersForm;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.PredefinedProfileFieldType;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.BooleanValueMapping;
import com.mitevik.lui.hosted.model.it030.HostedListActionErrorType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedRecipientList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.LookupTableFolderTree;
import com.mitevik.lui.hosted.model.it030.LookupTableTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.model.it030.ModificationType;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.hosted.model.it030.SubscriberImportCompatiblityErrorType;
import com.mitevik.lui.hosted.model.it030.SubscriberImportDetailType;
import com.mitevik.lui.hosted.model.it030.SubscriberImportRowErrorType;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.recipients.model.ParsedRecipientRow;
import com.mitevik.lui.res.LUIResources;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionMapping;

/**
 * One instance serves one import run. The constructor only fixes the target and the results
 * object; mChangeSourceDetails and mCurrentTimeMillis are filled in by split() before any row is
 * processed. The per-row methods read that state, and processNextRow is synchronized on the
 * instance.
 */
public class UploadedSubscribersSplitter {

	// Variables set on create.

	private final SubscriberUploadResults mSubscriberUploadResults;

	/**
	 * True when the form's target type was LIST at construction time. It selects the list or
	 * container branch in verifyHostedObjectCompatibility, processNextRow and
	 * handleManuallyChangedSubscriberRow.
	 */
	private final boolean mUploadToList;

	/**
	 * Set by split() just before the row loop, and the row methods read
	 * mChangeSource.getUploadID() from it. For FULL_SYNCHRONIZE it carries a fresh upload ID,
	 * which is later used to find rows absent from the file. For every other mode it carries a
	 * null upload ID.
	 */
	private ZProfileChangeSourceDetails mChangeSourceDetails;

	/**
	 * Consumed once by split(). Each next() supplies the raw split cells of one source row.
	 */
	private final ExceptionAwareIterator<ParsedRecipientRow> mSourceIterator;

	/**
	 * Optional. split() swaps it into the progress container only when both the container and this
	 * reporter are non-null.
	 */
	private final ProgressReporter mSourceIteratorProgressReporter;
	/**
	 * Nullable. When present, each existence check uses the overload of
	 * verifyExistsAndHandleExceptions that also takes the mapping.
	 */
	private final ActionMapping mMapping;

	/**
	 * Null for container imports. For list imports it is the list passed in, or the one the
	 * container supplies in SINGLE membership mode.
	 */
	private final HostedListBase mList;
	/**
	 * For a list import this is taken from the list itself, so the container argument then only
	 * serves the single-list lookup.
	 */
	private final ListContainer mContainer;

	/**
	 * Scope passed to verification, lookup table creation, caching and store calls.
	 */
	private final CacheScope mUser;

	/**
	 * Source of the column mapping, modification type, default values, column types, separators
	 * and permission flags that every row consults.
	 */
	private final UploadSubscribersForm mUploadForm;

	// Variables set on launch.

	private Long mCurrentTimeMillis;

	// PLO's
	private final SubscriberImportPLOContainer mSplitFailurePLOs = new SubscriberImportPLOContainer();

	/**
	 * Returned for an empty multi-select cell without a default. verifyAllMandatoryColumnsNotEmpty
	 * treats an array of at most one element whose first value is -1 as empty.
	 */
	private static final long[] MULTI_SELECT_NO_CHOICE = { -1L };

	/**
	 * The string "-1", used as the no-choice value of single-select columns. The mandatory check
	 * compares against it with equals, and the gender fallback String.valueOf(-1L) yields the same
	 * text.
	 */
	private static final String SINGLE_SELECT_NO_CHOICE = String.valueOf(-1L);

	/**
	 * Selects the index range and mapped-column filter of verifyAllMandatoryColumnsNotEmpty. The
	 * ALL and MAPPED pairs cover the whole array from 0, the CONTAINER pair covers 0 up to the
	 * container column count, and the LIST pair covers the container column count up to the end.
	 * The variants without MAPPED also check unmapped columns.
	 */
	private enum EmptyColumnVerifyType {
		ALL,
		MAPPED_ONLY,
		ALL_CONTAINER,
		MAPPED_CONTAINER_ONLY,
		ALL_LIST,
		MAPPED_LIST_ONLY;
	}

	/**
	 * Resolves the import target before anything else reads it. In SINGLE membership mode the list
	 * comes from the container and overrides pList; if that lookup throws
	 * RequiredListForSingleListModeNotFoundException, pList stays as passed. The form's target
	 * type then decides between list and container, and the results object is built from the same
	 * form values.
	 */
	public UploadedSubscribersSplitter(
		@NotNull ExceptionAwareIterator<ParsedRecipientRow> pSourceRecipientIterator,
		@Nullable ActionMapping pMapping,
		@NotNull UploadSubscribersForm pUploadForm,
		@NotNull CacheScope pUser,
		@Nullable HostedListBase pList,
		@Nullable ListContainer pContainer,
		@Nullable ProgressReporter pSourceIteratorProgressReporter
	) throws InternalServerException {
		mSourceIterator = pSourceRecipientIterator;
		mSourceIteratorProgressReporter = pSourceIteratorProgressReporter;
		mMapping = pMapping;
		mUploadForm = pUploadForm;
		mUser = pUser;

		try {
			// getMembershipAreaMode is only reached for a non-null container, so a container-less
			// list import skips this lookup.
			if (pContainer != null && pContainer.getMembershipAreaMode() == MembershipAreaMode.SINGLE) {
				// Set target for single list mode (obtain list from Hosted)
				pList = pContainer.getListForSingleListMode();
			}
		}
		catch (ListContainer.RequiredListForSingleListModeNotFoundException e){
		}


		// Determine import type (list or container) and set corresponding target Hosted objects (list or container)
		if (mUploadForm.getmImportType(false).mImportTargetType == ImportTargetType.LIST) {
			// When assertions are disabled, a null list fails on the getListContainer call below
			// instead.
			assert pList != null;

			mUploadToList = true;
			mList = pList;
			// The container is always taken from the list here, so list and container stay
			// consistent for the lock order used in split().
			mContainer = mList.getListContainer();
		}
		else {
			// Container imports leave mList null, and split() therefore logs against the
			// container.
			assert pContainer != null;

			mUploadToList = false;
			mList = null;
			mContainer = pContainer;
		}

		// Built at construction so getmSubscriberUploadResult can return it at any time. Its
		// counters are only filled while split() runs.
		mSubscriberUploadResults = new SubscriberUploadResults(
			mUploadForm.getmImportColumnMappings(),
			mUploadForm.getmImportType(false).mImportTargetType,
			mUploadForm.getmModificationType()
		);

	}

	/**
	 * Split.
	 *
	 * @param pProgressReporterContainer Container for showing of the progress.
	 * @param pSession Http session.
	 * @param pSessionKeySuffix Suffix for the session attribute name with PLO.
	 * @throws SplitException Errors.
	 */
	public void split(
		@Nullable ProgressReporterContainer pProgressReporterContainer,
		@Nullable HttpSession pSession,
		@Nullable String pSessionKeySuffix
	) throws SplitException {
		// log
		if (mUploadForm.getmImportSourceTypeForPage() == UploadSubscribersForm.ImportSourceTypeForPage.CSV_UPLOADED_FILE) {
			// The log target is the list when one exists, otherwise the container. The
			// uploaded-file branch also reports the raw upload size in bytes.
			LUIMain.sLogger.log(
				(mList != null) ? mList : mContainer,
				"Launching " + mUploadForm.getmModificationType() + " - upload (" + mUploadForm.getmUploadedCSVFile().getmRawData().getSize() + " bytes)"
			);
		}
		else if (mUploadForm.getmImportSourceTypeForPage() == UploadSubscribersForm.ImportSourceTypeForPage.CSV_JUST_IN_TIME) {
			LUIMain.sLogger.log(
				(mList != null) ? mList : mContainer,
				"Launching " + mUploadForm.getmModificationType() + " - import"
			);
		}
		else {
			LUIMain.sLogger.log(
				(mList != null) ? mList : mContainer,
				"Launching " + mUploadForm.getmModificationType() + " - upload from db"
			);
		}

		// Declared outside the try so the finally block can mark it complete whether the
		// synchronize phase succeeds or throws.
		SubscriberModifyDetails.WriteableProgressReporter lvSynchronizeReporter = null;

		// Every failure leaves through the catches below as a SplitException. Iterator failures
		// are unwrapped to their cause, and every other Throwable is wrapped as it is, including
		// LaunchIncompatibilityException thrown by the checks here.
		try {

			// First look for an incompatibility and stop if an incompatibility is found.
			Vector<Integer> lvNewLookupTableNeeded = null;
			// Only one pre-check runs. When the upload defines new columns, creating them replaces
			// the compatibility check and yields the indices of columns whose lookup tables take
			// entries from row values. Otherwise the list or the container is checked under read
			// locks.
			if (mUploadForm.isCreateNewUserColumnsByUpload()) {
				// Try to create new columns and handle errors.

				lvNewLookupTableNeeded = createUserColumnsAndLookupTables(pProgressReporterContainer, pSession);
			}
			else if (mUploadForm.getmImportType(false).mImportTargetType == ImportTargetType.LIST) {
				// List import.

				try (
					Sync.Lock lvContainerReadLock = Sync.getReadLock(mContainer);
					Sync.Lock lvListReadLock = Sync.getReadLock(mList)
				) {
					// Both read locks are held, so completeness and column definitions are checked
					// against a stable state.
					assert mList != null;
					// An incomplete list stops the import before the database connection is
					// opened.
					if (!mList.isCompletelyDefined())
						throw new LaunchIncompatibilityException(SubscriberImportCompatiblityErrorType.LIST_INCOMPLETE);
					// Detects column definitions that changed since the form was prepared.
					// Importing would otherwise place values under the wrong columns.
					if (mUploadForm.isUserColumnDefinitionChanged(mContainer, mList))
						throw new LaunchIncompatibilityException(SubscriberImportCompatiblityErrorType.LIST_INCOMPATIBLE);
				}
			}
			else {
				// Container import.

				try (Sync.Lock lvContainerReadLock = Sync.getReadLock(mContainer)) {
					// Same two checks as for lists, using the container-specific error types.
					if (!mContainer.isCompletelyDefined())
						throw new LaunchIncompatibilityException(SubscriberImportCompatiblityErrorType.CONTAINER_INCOMPLETE);
					if (mUploadForm.isUserColumnDefinitionChanged(mContainer, mList))
						throw new LaunchIncompatibilityException(SubscriberImportCompatiblityErrorType.CONTAINER_INCOMPATIBLE);
				}
			}

			// One connection serves every row and the synchronize phase. The code commits it
			// explicitly after each batch and again after the post-processing steps below.
			try (Connection lvConnection = LUIMain.getMainDBConnection()) {

				// Manual changes may be overwritten only when the form offers the option and the
				// user chose it; either flag alone is not enough.
				boolean lvOverwriteManualChanges = (mUploadForm.isOverwriteManualChangesAllowedOptionAvailable() && mUploadForm.ismOverwriteManualChangesAllowed());

				// A full synchronize draws a new upload ID from the list or the container, and
				// every row it touches records that ID. The later delete of rows with a different
				// upload ID then removes only entries missing from this file.
				if (mUploadForm.getmModificationType() == ModificationType.FULL_SYNCHRONIZE) {
					int lvUploadID;
					if (mList != null) {
						lvUploadID = mList.determineUploadID(lvConnection);
					}
					else {
						lvUploadID = mContainer.determineUploadID(lvConnection);
					}
					mChangeSourceDetails = new ZProfileChangeSourceDetails(
						new ProfileChangeSource(
							lvUploadID,
							lvOverwriteManualChanges
						)
					);
				}
				else {
					// Without an upload ID, overwriting is allowed whenever the mode does not
					// update data (mUpdatesData false) or the user allowed it. For example, REMOVE
					// with overwrite off still passes true when its mUpdatesData is false.
					mChangeSourceDetails = new ZProfileChangeSourceDetails(
						new ProfileChangeSource(
							null,
							(!mUploadForm.getmModificationType().mUpdatesData) || lvOverwriteManualChanges
						)
					);
				}

				// Fixed once so every derived-value calculation of this run uses the same moment.
				mCurrentTimeMillis = System.currentTimeMillis();

				if (pProgressReporterContainer != null && mSourceIteratorProgressReporter != null)
					pProgressReporterContainer.replaceProgressReporter(mSourceIteratorProgressReporter);

				// PLO writers are created lazily, one per row error type and one per file column
				// name, on the first failure of that kind. The EnumMap keeps row error types in
				// enum order.
				EnumMap<SubscriberImportRowErrorType, PLOCreator> lvRowPLOCreators = new EnumMap<>(SubscriberImportRowErrorType.class);
				Hashtable<String, PLOCreator> lvColumnsPLOCreators = new Hashtable<>();
				// The finally below closes every writer even if the loop throws, so the PLOs can
				// be collected or discarded.
				try {
					// Counts every attempted row, failed ones included, because it is incremented
					// in the inner finally.
					int lvProcessedRows = 0;
					// Each pass of the outer loop takes the locks anew and releases them after at
					// most 1000 rows, so other threads can run between batches.
					while (mSourceIterator.hasNext()) {
						// Locks are taken in the order container read, list read, then database
						// write. The synchronize and cleanup blocks below use the same order.
						try (
							Sync.Lock lvContainerReadLock = Sync.getReadLock(mContainer);
							Sync.Lock lvListReadLock = Sync.getReadLock(mList);
							Sync.Lock lvWriteLock = mContainer.getDatabaseWriteLock()
						) {
							// Rechecked at the start of every batch, because definitions can
							// change while the locks are released. An exception here ends the
							// import; batches committed earlier stay committed.
							verifyHostedObjectCompatibility();

							try {
								// Process up to 1000 rows per lock.
								for (int i = 0; i < 1000 && mSourceIterator.hasNext(); ++i) {
									// Declared before the try so both catch blocks can write the
									// failing row to its PLO.
									ParsedRecipientRow lvParsedRecipientRow = null;
									try {
										lvParsedRecipientRow = mSourceIterator.next();
										// After a successful row, imports that collect recipients
										// for a hosted list append the row to that recipients PLO.
										processNextRow(lvParsedRecipientRow, lvNewLookupTableNeeded, lvConnection);
										if (mUploadForm.getImportedHostedListRecipients() != null) {
											mUploadForm.getImportedHostedListRecipients().addRecipientRowToPLO();
										}
									}
									catch (ImportRowErrorException e) {
										// No personalization for row errors.

										PLOCreator lvPLOCreator = lvRowPLOCreators.get(e.mRowErrorType);
										// First failure of this error type: open its PLO writer.
										if (lvPLOCreator == null) {
											lvPLOCreator = new PLOCreator(false);
											lvRowPLOCreators.put(e.mRowErrorType, lvPLOCreator);
										}
										// The parsed row is written as it came from the source, so
										// the failure file mirrors the input.
										lvPLOCreator.write(lvParsedRecipientRow);

										mSubscriberUploadResults.getRowErrorCounter(e.mRowErrorType).increase();

										// continue still runs the finally below, so failed rows
										// are counted in lvProcessedRows.
										continue;
									}
									catch (ImportFieldErrorException e) {
										// Personalization is possible for column errors.

										PLOCreator lvPLOCreator = lvColumnsPLOCreators.get(e.mFieldName);
										// Keyed by file column name. Several failing columns of
										// different rows each get their own file.
										if (lvPLOCreator == null) {
											lvPLOCreator = new PLOCreator(false);
											lvColumnsPLOCreators.put(e.mFieldName, lvPLOCreator);
										}
										lvPLOCreator.write(lvParsedRecipientRow);

										mSubscriberUploadResults.getFieldErrorCounter(e.mFieldName).increase();

										continue;

									} finally {
										// Logs progress every 10000 attempted rows, for example
										// after rows 10000 and 20000, against the list or the
										// container.
										if(++lvProcessedRows % 10000 == 0) {
											if(mUploadToList)
												LUIMain.sLogger.log(mList, "Processed " + lvProcessedRows + " records during import, more to process. Please be patient...");
											else
												LUIMain.sLogger.log(mContainer, "Processed " + lvProcessedRows + " records during import, more to process. Please be patient...");
										}


									}

								}
							}
							finally {
								// Commits in a finally, so a batch is committed even when a row
								// throws an exception not caught above; that exception then
								// continues outward.
								lvConnection.commit();
							}

						}

						// Runs after the locks are released, giving waiting threads a chance
						// before the next batch locks again.
						Thread.yield();

					}
					LUIMain.sLogger.log(
							mUploadForm.getmImportType(false).mImportTargetType == ImportTargetType.LIST ? mList : mContainer,
							"Processed " + lvProcessedRows + " records during import, done.");
				}
				finally {
					// Writers must be closed before their PLOs are read below.
					for (PLOCreator lvCreator : lvRowPLOCreators.values())
						lvCreator.close();
					for (PLOCreator lvCreator : lvColumnsPLOCreators.values())
						lvCreator.close();

					// Close the temp file of HostedListRecipientsImport
					if (mUploadForm.getImportedHostedListRecipients() != null) {
						mUploadForm.getImportedHostedListRecipients().closePLOCreator();
					}
				}
				// Only error types that occurred get a PLO. Each is stored under the enum's
				// toString name.
				for (SubscriberImportRowErrorType t : SubscriberImportRowErrorType.values()) {
					PLOCreator lvPLOCreator = lvRowPLOCreators.get(t);
					if (lvPLOCreator != null)
						mSplitFailurePLOs.getmRowErrorPLOs().setPLO(t.toString(), lvPLOCreator.getPLO());
				}
				for (String lvFieldName : lvColumnsPLOCreators.keySet()) {
					PLOCreator lvPLOCreator = lvColumnsPLOCreators.get(lvFieldName);
					if (lvPLOCreator != null)
						mSplitFailurePLOs.getmFieldErrorPLOs().setPLO(lvFieldName, lvPLOCreator.getPLO());
				}

				// The suffix lets several imports of one session keep separate entries. An
				// existing container is replaced only by one with a later import start timestamp,
				// so results of a newer import are not overwritten by an older one.
				if (pSession != null) {
					// Store PLO's in session if possible.

					try {
						String lvSessionKey = SubscriberImportPLOContainer.SESSION_KEY;
						if (pSessionKeySuffix != null)
							lvSessionKey = lvSessionKey + pSessionKeySuffix;

						SubscriberImportPLOContainer lvExistingContainer = (SubscriberImportPLOContainer)pSession.getAttribute(lvSessionKey);
						if (
							lvExistingContainer == null ||
							lvExistingContainer.getmImportStartTimestamp() < mSplitFailurePLOs.getmImportStartTimestamp()
						)
							pSession.setAttribute(lvSessionKey, mSplitFailurePLOs);
					}
					catch (IllegalStateException e) {
						// Session was invalidated, nothing to be done...
					}
				}

				// Persists everything before the synchronize delete, which is a separate step.
				lvConnection.commit();

				// Deletion runs only for FULL_SYNCHRONIZE and only when the VALID detail counter
				// is above zero, so a run with no valid rows deletes nothing.
				if (mUploadForm.getmModificationType() == ModificationType.FULL_SYNCHRONIZE && mSubscriberUploadResults.getDetailCounter(SubscriberImportDetailType.VALID).getCount() > 0) {
					if (mUploadForm.getmImportType(false).mImportTargetType == ImportTargetType.LIST) {
						assert mList != null;

						// log
						LUIMain.sLogger.log(mList, "Synchronizing after upload.");

						// The message key ends with the target type, so list and container runs
						// show different texts.
						lvSynchronizeReporter = new SubscriberModifyDetails.WriteableProgressReporter(
							"hosted/upload/launch.msg.synchronizeIsRunning." + ImportTargetType.LIST
						);
						if (pProgressReporterContainer != null)
							pProgressReporterContainer.replaceProgressReporter(lvSynchronizeReporter);

						try (
							Sync.Lock lvContainerReadLock = Sync.getReadLock(mContainer);
							Sync.Lock lvListReadLock = Sync.getReadLock(mList);
							Sync.Lock lvWriteLock = mContainer.getDatabaseWriteLock()
						) {
							// The list is fetched again by sequence number, because it may have
							// been deleted while the locks were free.
							HostedListBase lvList = mContainer.getHostedList(mList.getmSeqNo());
							if (lvList == null)
								throw new HostedListActionBase.HostedListActionException(HostedListActionErrorType.LIST_DELETED, null);

							// In MULTIPLE mode, list subscriptions are removed when the list's
							// upload ID column differs from this run's ID and the member is
							// confirmed. For example, with upload ID 42 the filter starts with
							// alias.column <> 42. The number removed is added to REMOVED.
							if (mContainer.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE) {
								String lvWhereSQL = mList.getTableAlias() + "." + mList.getUploadIDColumnName() + " <> " + mChangeSourceDetails.mChangeSource.getUploadID() + " and " +
									mContainer.getConfirmedSubscribersWhereSQL();
								mSubscriberUploadResults.getDetailCounter(
									SubscriberImportDetailType.REMOVED
								).increase(
									lvList.deleteFilteredSubscribers(
										lvWhereSQL,
										lvSynchronizeReporter,
										lvConnection,
										mContainer.getmSeqNo(),
										mContainer.getUEMailColumnName(),
										mContainer.getmCharset(),
										ZSubscriptionChangeSourceDetails.ADMIN_DELETE
									)
								);
							}
							else {
								// In the other membership modes, whole container members are
								// deleted, filtered on the container's upload ID column.
								String lvWhereSQL = mContainer.getTableAlias() + "." + mContainer.getUploadIDColumnName() + " <> " + mChangeSourceDetails.mChangeSource.getUploadID()
									+ " and " + mContainer.getConfirmedSubscribersWhereSQL();
								mSubscriberUploadResults.getDetailCounter(
									SubscriberImportDetailType.REMOVED
								).increase(
									mContainer.deleteFilteredMembers(lvWhereSQL, lvSynchronizeReporter, lvConnection)
								);
							}
						}
					}
					else {
						// log
						LUIMain.sLogger.log(mContainer, "Synchronizing after upload.");

						// Container imports always delete container members, with the same upload
						// ID and confirmed filter.
						lvSynchronizeReporter = new SubscriberModifyDetails.WriteableProgressReporter(
							"hosted/upload/launch.msg.synchronizeIsRunning." + ImportTargetType.CONTAINER
						);

						if (pProgressReporterContainer != null)
							pProgressReporterContainer.replaceProgressReporter(lvSynchronizeReporter);

						String lvWhereSQL = mContainer.getTableAlias() + "." + mContainer.getUploadIDColumnName() + " <> " + mChangeSourceDetails.mChangeSource.getUploadID() + " and " +
							mContainer.getConfirmedSubscribersWhereSQL();
						mSubscriberUploadResults.getDetailCounter(
							SubscriberImportDetailType.REMOVED
						).increase(
							mContainer.deleteFilteredMembers(lvWhereSQL, lvSynchronizeReporter, lvConnection)
						);
					}
				}

				// Runs when any removal was counted, whether by per-row REMOVE operations or by
				// the synchronize delete.
				if (mSubscriberUploadResults.getDetailCounter(SubscriberImportDetailType.REMOVED).getCount() > 0) {
					// Clean up after removed subscribers.
					try (
						Sync.Lock lvContainerReadLock = Sync.getReadLock(mContainer);
						Sync.Lock lvListReadLock = Sync.getReadLock(mList);
						Sync.Lock lvWriteLock = mContainer.getDatabaseWriteLock()
					) {
						if(mUploadForm.getmImportType(false).mImportTargetType == ImportTargetType.CONTAINER)
							mContainer.cleanupAfterDelete(DummyConnection.GET_INTERNAL_CONNECTION);
						else {
							assert mList != null;
							mList.cleanupAfterSubscriberDelete(DummyConnection.GET_INTERNAL_CONNECTION);
						}
					}
				}

				// Recipient lists get one more commit after the cleanup.
				if (mList instanceof HostedRecipientList) {
					lvConnection.commit();
				}

				// log
				LUIMain.sLogger.log(
					(mList != null) ? mList : mContainer,
					mUploadForm.getmModificationType() + " - upload completed with " + mSubscriberUploadResults.getDetailCounter(SubscriberImportDetailType.VALID).getCount() + " valid processed rows"
				);
			}
		}
		catch (ExceptionAwareIterator.IteratorException e) {
			// The iterator wraps its own failures, so the original cause is passed on instead of
			// the wrapper.
			throw new SplitException(e.getCause());
		}
		catch (Throwable e) {
			// This also wraps SplitIncompatibilityException, HostedListActionException and any
			// SplitException from column creation.
			throw new SplitException(e);
		}
		finally {
			// Marks the synchronize reporter complete on success and on failure, so progress
			// displays do not wait on it.
			if (lvSynchronizeReporter != null)
				lvSynchronizeReporter.setInternalComplete();
		}
	}

	/**
	 * Try to create new columns and handle errors.
	 *
	 * @param pProgressReporterContainer Progress.
	 * @param pSession Http session.
	 * @return Index(s) of new columns to be processed during a loop of import rows into Hosted.
	 * @throws SplitException Errors.
	 */
	private Vector<Integer> createUserColumnsAndLookupTables(
		ProgressReporterContainer pProgressReporterContainer,
		HttpSession pSession
	) throws SplitException {
		// Stays null when no column needs a lookup table filled from row values. Callers check for
		// null before calling contains.
		Vector<Integer> lvNewLookupTableNeeded = null;

		// Supplies display names for predefined types. lvFirst holds the info of the last table
		// created, and at the end it serves only as a flag that at least one table was created.
		LUIResources lvBundle = LUIMain.getBundle(pSession);
		PredefinedProfileFieldType.NewLookupTableInfo lvFirst = null;
		// The lookup tables' texts (description, no-choice entry) come from the subscriber page bundle, not from the
		// session's bundle.
		final ResourceBundle lvSubscriberPageBundle = HostedUtil.getSubscriberPageBundle(mContainer);
		// Display text of the no-choice entry in tables that are created without predefined
		// entries.
		final String lvPleaseSelect = lvSubscriberPageBundle.getString("hosted/customization.msg.pleaseSelect");

		UserColumns lvAllUserColumns = mUploadForm.getAllUserColumns();
		// The clone is edited and handed to the container. Each new table's sequence number is
		// also written into the form's original columns by name, so the form resolves the new
		// tables while rows are validated.
		UserColumns lvUserColumns = (UserColumns)lvAllUserColumns.clone();
		// Saved so the caller's reporter can be put back once the columns are prepared.
		ProgressReporter lvWrappedReporter = pProgressReporterContainer.getWrappedReporter();
		// One step plus one per single-value suggestion list column. For example, three such
		// columns give a total of 4 steps.
		long lvStepCount = 1;
		for (int i = 0; i < lvUserColumns.sizeOfAll(); i++)
			if (lvUserColumns.getFromAll(i).getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST)
				++lvStepCount;

		UserColumns lvConsentUserColumns = null;
		// The consent column is taken out of the set sent to the container and given to the list
		// on its own through convertObjectNewUserColumns.
		String lvConsentName = lvUserColumns.getConsentToTermsColumnName();
		if (lvConsentName != null) {
			// Move the consent column into its own column set.
			lvConsentUserColumns = new UserColumns();
			int lvExistingIndex = lvUserColumns.indexOfAll(lvConsentName);
			UserColumnDefinition lvConsentDerivedCopied = lvUserColumns.getFromAll(lvExistingIndex);
			lvUserColumns.deleteEntryAt(lvExistingIndex);
			lvConsentUserColumns.addElementForEdit(lvConsentDerivedCopied);
		}

		SimpleCompletionReporter lvLookupTableCreationReporter = new SimpleCompletionReporter(
			"hosted/upload/launch.msg.preparingRecipientListColumns",
			lvStepCount,
			false
		);
		pProgressReporterContainer.replaceProgressReporter(lvLookupTableCreationReporter);

		// Do it!
		long lvCurrentStep = 1;
		try {
			for (int i = 0; i < lvUserColumns.sizeOfAll(); i++) {

				UserColumnDefinition lvColumn = lvUserColumns.getFromAll(i);
				// Only single-value suggestion list columns get a new lookup table.
				if (lvColumn.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {

					DBSelectionList lvResult;
					PredefinedProfileFieldType lvType = lvColumn.getmPredefinedType();

					// Steps advance 1, 2, … once per table created.
					lvLookupTableCreationReporter.setmCurrentStep(lvCurrentStep++);

					// For a predefined type, the table is prefilled from the type for the
					// subscriber page locale. Row values must then match those entries.
					if (lvType != null) {
						lvFirst = new PredefinedProfileFieldType.NewLookupTableInfo(
							lvBundle.getString(lvType.mDisplayNameKey),
							lvColumn.getmName(),
							true,
							lvType
						);
						lvFirst.prePopulateLookupTable(
							HostedUtil.getSubscriberPageLocale(mContainer),
							mUser
						);
						lvResult = PredefinedProfileFieldType.createAndPopulateLookupTable(
							mUser,
							mContainer.getmCharset(),
							lvFirst,
							lvSubscriberPageBundle
						);
					}
					else {
						// No pre-defined type...
						if (lvNewLookupTableNeeded == null)
							lvNewLookupTableNeeded = new Vector<>();
						// Records the column index so validatedSingleSelectValue may add unknown
						// values as new entries.
						lvNewLookupTableNeeded.add(i);

						lvFirst = new PredefinedProfileFieldType.NewLookupTableInfo(
							lvColumn.getmDisplayName(),
							lvColumn.getmName(),
							false,
							null
						);

						lvResult = createLookupTable(lvFirst, mUser, mContainer.getmCharset(), lvSubscriberPageBundle, lvPleaseSelect);
					}

					// Both the clone and the form's own column definition point at the same new
					// table.
					lvColumn.getmSelectionListSource().setmSelectionListSeqNo(lvResult.getmSeqNo());
					lvAllUserColumns.getByName(lvColumn.getmName()).getmSelectionListSource().setmSelectionListSeqNo(lvResult.getmSeqNo());
				}
			}
			// Column references of all new tables are registered in one call, and only when at
			// least one table was made.
			if (lvFirst != null) {
				// Register the column references of all created lookup tables at once.
				LUIMain.getSelectionListCache().registerColumnRefs(
					mContainer.getmName(),
					mContainer.getmSeqNo(),
					null,
					null,
					lvUserColumns,
					mContainer.getmUserColumns(),
					mUser
				);
			}

			// Under the container write lock, the container takes the new columns, the consent
			// column goes to the list, the list stops defining columns by import, and both objects
			// are stored.
			try (Sync.Lock lvHostedWriteLock = Sync.getWriteLock(mContainer)) {
				mContainer.prepareForSubsequentImportWithNewColumns(lvUserColumns);

				if (lvConsentUserColumns != null)
					mList.convertObjectNewUserColumns(lvConsentUserColumns);

				mList.setmDefineColumnsByImport(false);

				mContainer.store(mUser);
				mList.store(mUser, mContainer.getSeqNo(), mContainer.getmUserColumns());
			}
		}
		catch (InternalServerException e) {
			// Table creation and storage failures surface as SplitException.
			throw new SplitException(e);
		}

		// Gives the progress container back its earlier reporter.
		pProgressReporterContainer.replaceProgressReporter(lvWrappedReporter);

		return lvNewLookupTableNeeded;
	}

	/**
	 * Verification of import target form and Hosted.
	 * @throws SplitIncompatibilityException
	 * @throws HostedListActionBase.HostedListActionException
	 * @throws InternalServerException
	 */
	private void verifyHostedObjectCompatibility() throws SplitIncompatibilityException, HostedListActionBase.HostedListActionException, InternalServerException {
		// REMOVE and READ_ONLY need no existence checks in either branch.
		ModificationType lvModificationType = mUploadForm.getmModificationType();
		// List target: UPDATE verifies only the container, ignoring completion and conversion.
		// INSERT, SYNCHRONIZE and FULL_SYNCHRONIZE also verify the list with completion required
		// and no conversion, when the form's target is LIST.
		if (mUploadToList) {
			switch (lvModificationType) {
				case REMOVE:
				case READ_ONLY:
					break;
				case UPDATE:
					if (mMapping != null) {
						HostedListActionBase.verifyExistsAndHandleExceptions(
							mContainer,
							CompletionVerification.IGNORE,
							ConversionVerification.IGNORE,
							mUser,
							mMapping
						);
					}
					else {
						HostedListActionBase.verifyExistsAndHandleExceptions(
							mContainer,
							CompletionVerification.IGNORE,
							ConversionVerification.IGNORE,
							mUser
						);
					}
					break;
				case INSERT:
				case SYNCHRONIZE:
				case FULL_SYNCHRONIZE:
					if (mMapping != null) {
						HostedListActionBase.verifyExistsAndHandleExceptions(
							mContainer,
							CompletionVerification.IGNORE,
							ConversionVerification.IGNORE,
							mUser,
							mMapping
						);
					}
					else {
						HostedListActionBase.verifyExistsAndHandleExceptions(
							mContainer,
							CompletionVerification.IGNORE,
							ConversionVerification.IGNORE,
							mUser
						);
					}
					if (mUploadForm.getmImportType(false).mImportTargetType == ImportTargetType.LIST) {
						if (mMapping != null) {
							HostedListActionBase.verifyExistsAndHandleExceptions(
								mList,
								CompletionVerification.YES,
								ConversionVerification.NONE,
								mMapping
							);
						}
						else {
							HostedListActionBase.verifyExistsAndHandleExceptions(
								mList,
								CompletionVerification.YES,
								ConversionVerification.NONE
							);
						}
					}
					break;
				default:
					// Any other modification type is rejected.
					throw new InternalServerException("Invalid ModificationType during Upload");
			}
		}
		else {
			// Container target: UPDATE, SYNCHRONIZE and FULL_SYNCHRONIZE need a completed
			// container without conversion. INSERT accepts ConversionVerification.LIST_ONLY.
			switch (lvModificationType) {
				case REMOVE:
				case READ_ONLY:
					break;
				case UPDATE:
				case SYNCHRONIZE:
				case FULL_SYNCHRONIZE:
					if (mMapping != null) {
						HostedListActionBase.verifyExistsAndHandleExceptions(
							mContainer,
							CompletionVerification.YES,
							ConversionVerification.NONE,
							mUser,
							mMapping
						);
					}
					else {
						HostedListActionBase.verifyExistsAndHandleExceptions(
							mContainer,
							CompletionVerification.YES,
							ConversionVerification.NONE,
							mUser
						);
					}
					break;
				case INSERT:
					if (mMapping != null) {
						HostedListActionBase.verifyExistsAndHandleExceptions(
							mContainer,
							CompletionVerification.YES,
							ConversionVerification.LIST_ONLY,
							mUser,
							mMapping
						);
					}
					else {
						HostedListActionBase.verifyExistsAndHandleExceptions(
							mContainer,
							CompletionVerification.YES,
							ConversionVerification.LIST_ONLY,
							mUser
						);
					}
					break;
				default:
					throw new InternalServerException("Invalid ModificationType during Upload");
			}
		}

		// Column definitions are compared against the form again on every batch, and a change
		// throws SplitIncompatibilityException.
		if (mUploadForm.getmImportType(false).mImportTargetType == ImportTargetType.LIST) {
			// List import.

			if (mUploadForm.isUserColumnDefinitionChanged(mContainer, mList))
				throw new SplitIncompatibilityException(SubscriberImportCompatiblityErrorType.LIST_INCOMPATIBLE);
		}
		else {
			// Container import.

			if (mUploadForm.isUserColumnDefinitionChanged(mContainer, mList))
				throw new SplitIncompatibilityException(SubscriberImportCompatiblityErrorType.CONTAINER_INCOMPATIBLE);
		}
	}

	/**
	 * Converts one row and sends it to the operation for the current target and mode. READ_ONLY
	 * shares UPDATE's path, and FULL_SYNCHRONIZE shares SYNCHRONIZE's. On a field error during a
	 * full synchronize, the existing member's upload ID is still refreshed so the later delete
	 * keeps it, and then the original field error is thrown.
	 */
	private synchronized void processNextRow(
		ParsedRecipientRow pRecipient,
		Vector<Integer> pNewLookupTableNeeded,
		Connection pConnection
	) throws
		SQLException, InternalServerException,
		ZXObjectStoreException, HostedUtil.ZXAlreadySubscribedToList, HostedListBase.ZXCreateHostedListException,
		HostedUtil.ZXSubscriberSeqNoChanged, HostedUtil.ZXSeqNoNotInContainer,
		HostedUtil.ZXAddressAlreadyPendingForConfirmation, HostedUtil.ZXAddressAlreadyInContainer,
		HostedUtil.ZXNotSubscribedToList, HostedListActionBase.HostedListActionException,
		ImportRowErrorException, ImportFieldErrorException {
		Object[] lvValues;
		try {
			lvValues = prepareUserValues(pRecipient, pNewLookupTableNeeded, pConnection);
		}
		catch (FullSynchronizeUserDataImportErrorException e) {
			// we must still update this so it doesn't get cleared by the clean-up ...
			ListContainer.ZMemberInfo lvMemberInfo = mContainer.getMemberInfo(e.mEMailColumnValue, pConnection, true);
			// A sequence number of -1 means the address is unknown, so there is no upload ID to
			// refresh.
			if (lvMemberInfo.getSeqNo() > -1) {
				if (mUploadToList)
					mContainer.updateUploadIdForSubscriber(mList, lvMemberInfo.getSeqNo(), mChangeSourceDetails.mChangeSource.getUploadID(), pConnection);
				else
					mContainer.updateUploadIdForMember(lvMemberInfo.getSeqNo(), mChangeSourceDetails.mChangeSource.getUploadID(), pConnection);
			}
			// Rethrows the original field error so split() counts it under its column name.
			throw e.mImportErrorException;
		}

		ModificationType lvModificationType = mUploadForm.getmModificationType();
		if (mUploadToList) {
			switch (lvModificationType) {
				case REMOVE:
					// REMOVE only fills index 0, the email address.
					removeListSubscriber((String)lvValues[0], pConnection);
					break;
				case READ_ONLY:
				case UPDATE:
					updateOrVerifyListSubscriber(lvValues, pRecipient, pConnection);
					break;
				case INSERT:
					insertListSubscriber(lvValues, pRecipient, pConnection);
					break;
				case SYNCHRONIZE:
				case FULL_SYNCHRONIZE:
					insertOrUpdateListSubscriber(lvValues, pRecipient, pConnection);
					break;
				default:
					throw new InternalServerException("Invalid ModificationType during Upload");
			}
		}
		else {
			switch (lvModificationType) {
				case REMOVE:
					removeContainerMember((String)lvValues[0], pConnection);
					break;
				case READ_ONLY:
				case UPDATE:
					updateOrVerifyContainerMember(lvValues, pConnection);
					break;
				case INSERT:
					insertContainerMember(lvValues, pConnection);
					break;
				case SYNCHRONIZE:
				case FULL_SYNCHRONIZE:
					insertOrUpdateContainerMember(lvValues, pConnection);
					break;
				default:
					throw new InternalServerException("Invalid ModificationType during Upload");
			}
		}

	}

	/**
	 * Requires a row that split correctly into exactly the form's file column count. Returns one
	 * value per user column: index 0 is the email address, container columns come first and list
	 * columns follow. Unmapped columns (mapping -1) are read as empty text, so defaults apply to
	 * them.
	 */
	private Object[] prepareUserValues(
		ParsedRecipientRow pRecipient,
		Vector<Integer> pNewLookupTableNeeded,
		Connection pConnection
	) throws
		InternalServerException,
		SQLException, ImportFieldErrorException,
		FullSynchronizeUserDataImportErrorException,
		ImportRowErrorException {
		// Example: a form expecting 5 file columns and a row split into 4 cells gives
		// SPLITTING_FAILURE.
		if (pRecipient.mSplittedRow == null || pRecipient.mSplittedRow.size() != mUploadForm.getFileColumnCount() || !pRecipient.mSplittedCorrectly)
			throw new ImportRowErrorException(SubscriberImportRowErrorType.SPLITTING_FAILURE);

		// Create and fill.

		int lvUserColumnCount = mUploadForm.getUserColumnCount();
		Object[] lvUserValues = new Object[lvUserColumnCount];
		int[] lvUserColumnToFileColumnMapping = mUploadForm.getUserColumnMapping();

		if (mUploadForm.getmModificationType() == ModificationType.REMOVE) {
			// Only the email address is needed.

			int i = 0;
			// REMOVE reads only user column 0 through its mapping; the other entries stay null.
			int lvFileColumnIndex = lvUserColumnToFileColumnMapping[i];
			lvUserValues[i] = validatedStringValue(pRecipient.mSplittedRow.elementAt(lvFileColumnIndex), i);
		}
		else {
			// Process fields.

			try {
				for (int i = 0; i < lvUserColumnCount; ++i) {

					int lvFileColumnIndex = lvUserColumnToFileColumnMapping[i]; // -1 possible

					String lvUserValueString;
					if (lvFileColumnIndex > -1)
						lvUserValueString = pRecipient.mSplittedRow.elementAt(lvFileColumnIndex);
					else
						lvUserValueString = "";

					// Each type has its own validator. An empty cell takes the column's default
					// where one exists.
					UserColumnDataType lvColumnType = mUploadForm.getUserColumnDataType(i);

					if (lvColumnType == UserColumnDataType.STRING) {
						lvUserValues[i] = validatedStringValue(lvUserValueString, i);
					}
					else if (lvColumnType == UserColumnDataType.LONG) {
						lvUserValues[i] = validatedLongValue(lvUserValueString, i);
					}
					else if (lvColumnType.isBoolean()) {
						// Boolean...

						lvUserValues[i] = validatedBooleanValue(lvUserValueString, i, lvFileColumnIndex, lvColumnType);
					}
					else if (lvColumnType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
						// Single-selection list.

						lvUserValues[i] = validatedSingleSelectValue(lvUserValueString, i, pNewLookupTableNeeded, pConnection);
					}
					else if (lvColumnType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
						// Multi-selection list.

						lvUserValues[i] = validatedMultiSelectValue(lvUserValueString, i, pConnection);
					}
					else
						throw new InternalServerException("Unsupported column type");
				}
			}
			catch (ImportFieldErrorException e) {

				// A full synchronize wraps the field error together with the raw email cell, so
				// processNextRow can still refresh the member's upload ID.
				if (mUploadForm.getmModificationType() == ModificationType.FULL_SYNCHRONIZE)
					throw new FullSynchronizeUserDataImportErrorException(
						pRecipient.mSplittedRow.elementAt(lvUserColumnToFileColumnMapping[0]),
						e
					);

				throw e;
			}

		}

		return lvUserValues;
	}

	/**
	 * Counters reflect the rows processed so far and are complete only after split() returns.
	 */
	public SubscriberUploadResults getmSubscriberUploadResult() {
		return mSubscriberUploadResults;
	}

	/**
	 * Trims the value. An empty value returns the column default or an empty string; the default
	 * is returned as it is, without the checks below. A non-empty value must fit the container
	 * charset with limit 100, must be a valid mail address at index 0, and must pass the form's
	 * input transform, whose output is returned.
	 */
	private String validatedStringValue(
		String pUserValueString,
		int pUserColumnIndex
	) throws ImportFieldErrorException {
		// Verify max length for display or compare value.

		if (!pUserValueString.isEmpty())
			pUserValueString = pUserValueString.trim();
		if (pUserValueString.isEmpty()) {
			Object lvDefaultValueObject = mUploadForm.getmDefaultValuesForm().getmDefaultValue(pUserColumnIndex);
			if (lvDefaultValueObject != null)
				return (String)lvDefaultValueObject;

			return ""; // reset
		}

		try {
			HostedUtil.validateStringForCharset(
				pUserValueString,
				mContainer.getmCharset(),
				100
			);
		}
		catch (HostedUtil.ZXValueTooLongException | HostedUtil.ZXValueNotSupportedInCharsetException e) {
			throw new ImportFieldErrorException(mUploadForm.getFileColumnName(pUserColumnIndex));
		}
		catch (UnsupportedEncodingException e) {
			assert (false);
		}

		// Extra verification of the email address.
		if (pUserColumnIndex == 0 && !MailUtil.isValidMailAddress(pUserValueString))
			throw new ImportFieldErrorException(mUploadForm.getFileColumnName(pUserColumnIndex));

		// return value if the input is valid
		try {
			pUserValueString = mUploadForm.transformAndValidateValueInput(pUserColumnIndex, pUserValueString);
		}
		catch (ZXUserColumnInputValidationException e) {
			throw new ImportFieldErrorException(mUploadForm.getFileColumnName(pUserColumnIndex));
		}

		return pUserValueString;
	}

	/**
	 * Returns the selected entry's sequence number as text. Empty cells use the default, or "-1"
	 * when there is none. Gender values map to "0" or "1". Other text is looked up by display
	 * text, and only columns listed in pNewLookupTableNeeded may add unknown text as a new entry.
	 */
	private String validatedSingleSelectValue(
		String pUserValueString,
		int pUserColumnIndex,
		Vector<Integer> pNewLookupTableNeeded,
		Connection pConnection
	) throws ImportFieldErrorException, SQLException, InternalServerException {
		if (!pUserValueString.isEmpty())
			pUserValueString = pUserValueString.trim();

		// The predefined type is read from the form's column mappings at the same user column
		// index.
		PredefinedProfileFieldType lvPredefinedType = mUploadForm.getmImportColumnMappings().getmUserColumns().getFromAll(pUserColumnIndex).getmPredefinedType();

		if (pUserValueString.isEmpty()) {
			Object lvDefaultValueObject = mUploadForm.getmDefaultValuesForm().getmDefaultValue(pUserColumnIndex);
			if (lvDefaultValueObject == null)
				return SINGLE_SELECT_NO_CHOICE; // reset

			// Gender defaults are stored as the numeric text itself, so no lookup is needed.
			if (lvPredefinedType == PredefinedProfileFieldType.GENDER) {
				// Already in numeric format
				return (String)lvDefaultValueObject;
			}

			// For a table filled from data, the default is display text and is added or reused
			// like a cell value.
			if (pNewLookupTableNeeded != null && pNewLookupTableNeeded.contains(pUserColumnIndex))
				return createNewLookupTableEntryFromValue(
					(String)lvDefaultValueObject,
					pUserColumnIndex,
					mUploadForm.getUserColumnSelectionListFromCache(pUserColumnIndex, mUser),
					pConnection
				);

			// An existing entry was selected.
			DBSelectionList.SelectionListEntryForUpdate lvListEntry = mUploadForm.getUserColumnSelectionListFromCache(pUserColumnIndex, mUser).getListEntry(
				Long.parseLong((String)lvDefaultValueObject),
				pConnection
			);
			// Otherwise the default is a sequence number, and it must still exist in the table.
			if (lvListEntry == null)
				throw new ImportFieldErrorException(mUploadForm.getFileColumnName(pUserColumnIndex));

			return (String)lvDefaultValueObject;
		}

		if (lvPredefinedType == PredefinedProfileFieldType.GENDER) {
			// Compared in lower case, so text differing only in case from a lower-case entry of
			// the value sets still matches.
			String lvLowerCaseValue = pUserValueString.toLowerCase();
			if (UserColumnDataTypeGuesser.FEMALE_VALUES.contains(lvLowerCaseValue))
				return "0";

			if (UserColumnDataTypeGuesser.MALE_VALUES.contains(lvLowerCaseValue))
				return "1";

			// Neither female nor male --> Use defaults instead
			Object lvDefaultValueObject = mUploadForm.getmDefaultValuesForm().getmDefaultValue(pUserColumnIndex);
			if (lvDefaultValueObject != null)
				return (String)lvDefaultValueObject;
			else
				return String.valueOf(-1L); // reset
		}

		// Compare value as text, create the value from the input text if a new lookup table is filled

		DBSelectionList lvSelList = mUploadForm.getUserColumnSelectionListFromCache(pUserColumnIndex, mUser);
		// An existing entry with the same display text wins, including in tables created by this
		// upload.
		DBSelectionList.SelectionListEntryForUpdate lvListEntry = lvSelList.getListEntry(pUserValueString, pConnection);
		if (lvListEntry != null)
			return String.valueOf(lvListEntry.getmSeqNo());

		// Tables not created by this upload reject unknown text as a field error.
		if (pNewLookupTableNeeded == null || !pNewLookupTableNeeded.contains(pUserColumnIndex))
			throw new ImportFieldErrorException(mUploadForm.getFileColumnName(pUserColumnIndex));

		return createNewLookupTableEntryFromValue(pUserValueString, pUserColumnIndex, lvSelList, pConnection);
	}

	/**
	 * Adds the text as a new entry and returns its sequence number. If the text is already
	 * present, the duplicate's sequence number is returned instead. For example, a default "Gold"
	 * on many empty cells adds one entry on the first row, and later rows get the same number
	 * through the duplicate exception.
	 */
	private String createNewLookupTableEntryFromValue(
		String pUserValueString,
		int pUserColumnIndex,
		DBSelectionList pSelList,
		Connection pConnection
	) throws SQLException, InternalServerException, ImportFieldErrorException {
		// The entry does not exist, add this value to the list

		DBSelectionList.SelectionListEntryForUpdate lvEntryDisplay = new DBSelectionList.SelectionListEntryForUpdate();
		lvEntryDisplay.setmDisplayText(pUserValueString);
		try {
			// addListEntry gives the entry its sequence number, which is read at the end.
			pSelList.addListEntry(lvEntryDisplay, pConnection);
		}
		catch (DBSelectionList.ZXDuplicateDisplayValueException e) {
			return String.valueOf(e.mSeqNoOfDuplicate);
		}
		catch (DBSelectionList.ZXDisplayValueEmptyException | DBSelectionList.ZXListFullException | HostedUtil.ZXValueTooLongException | HostedUtil.ZXValueNotSupportedInCharsetException e) {
			// Empty or too long text, unsupported characters and a full list all become a field
			// error for this column.
			throw new ImportFieldErrorException(mUploadForm.getFileColumnName(pUserColumnIndex));
		}
		return String.valueOf(lvEntryDisplay.getmSeqNo());
	}

	/**
	 * Returns the sequence numbers of all selected entries. Empty cells use the default array,
	 * each number checked to exist, or {-1} when there is none. Other text is split on the
	 * secondary separator and each part must match an entry's display text; one unknown part fails
	 * the whole field. Example: "Red;Blue" with separator ';' gives two lookups and two numbers.
	 */
	private long[] validatedMultiSelectValue(
		String pUserValueString,
		int pUserColumnIndex,
		Connection pConnection
	) throws ImportFieldErrorException, SQLException, InternalServerException {
		// The parsed values must represent existing lookup table entries.

		if (!pUserValueString.isEmpty())
			pUserValueString = pUserValueString.trim();
		if (pUserValueString.isEmpty()) {
			Object lvDefaultValueObject = mUploadForm.getmDefaultValuesForm().getmDefaultValue(pUserColumnIndex);
			if (lvDefaultValueObject == null)
				return MULTI_SELECT_NO_CHOICE; // reset

			long[] lvDefaultSeqNos = (long[])lvDefaultValueObject;
			DBSelectionList lvSelList = mUploadForm.getUserColumnSelectionListFromCache(pUserColumnIndex, mUser);

			for (long lvSeqNo : lvDefaultSeqNos) {
				DBSelectionList.SelectionListEntryForUpdate lvListEntry = lvSelList.getListEntry(lvSeqNo, pConnection);
				if (lvListEntry == null)
					throw new ImportFieldErrorException(mUploadForm.getFileColumnName(pUserColumnIndex));
			}

			return lvDefaultSeqNos;

		}
		DBSelectionList lvSelList = mUploadForm.getUserColumnSelectionListFromCache(pUserColumnIndex, mUser);

		try {
			// Hold a read lock on the lookup table while resolving all entries.

			long[] lvResult;
			// The table's read lock is held across all lookups of one cell, so the entries cannot
			// change between parts.
			try (Sync.Lock lvSelListGlobalReadLock = Sync.getReadLock(lvSelList)) {

				// A separator equal to Character.UNASSIGNED means the whole cell is treated as one
				// entry.
				if (mUploadForm.getmSecondarySeparator() != Character.UNASSIGNED) {
					Vector<String> lvSplitNodes;
					// With a secondary quote, quoted parts may contain the separator, and a
					// malformed quote raises the ParseException caught below.
					if (mUploadForm.ismSecondaryQuoteUsed())
						lvSplitNodes = Util.splitQuotedSmart(pUserValueString, mUploadForm.getmSecondaryQuote(), mUploadForm.getmSecondarySeparator());
					else
						lvSplitNodes = Util.splitSimple(pUserValueString, mUploadForm.getmSecondarySeparator());
					lvResult = new long[lvSplitNodes.size()];
					for (int i = 0; i < lvSplitNodes.size(); ++i) {
						String lvSplitNode = lvSplitNodes.elementAt(i);
						DBSelectionList.SelectionListEntryForUpdate lvListEntry = lvSelList.getListEntry(lvSplitNode, pConnection);
						if (lvListEntry == null)
							throw new ImportFieldErrorException(mUploadForm.getFileColumnName(pUserColumnIndex));
						lvResult[i] = lvListEntry.getmSeqNo();
					}
				}
				else {
					DBSelectionList.SelectionListEntryForUpdate lvListEntry = lvSelList.getListEntry(pUserValueString, pConnection);
					if (lvListEntry == null)
						throw new ImportFieldErrorException(mUploadForm.getFileColumnName(pUserColumnIndex));
					lvResult = new long[] { lvListEntry.getmSeqNo() };
				}
			}
			return lvResult;
		}
		catch (ParseException e) {
			throw new ImportFieldErrorException(mUploadForm.getFileColumnName(pUserColumnIndex));
		}

	}

	/**
	 * Returns text, not a Long. An empty cell returns the default, which may be null; the
	 * mandatory check treats null as missing. Otherwise the trimmed text must parse as a long,
	 * then passes the form's transform. Example: " 42 " becomes "42", while "4.2" and
	 * "9223372036854775808" are field errors.
	 */
	private String validatedLongValue(
		String pUserValueString,
		int pUserColumnIndex
	) throws ImportFieldErrorException {
		// Verify long format.

		if (!pUserValueString.isEmpty())
			pUserValueString = pUserValueString.trim();
		if (pUserValueString.isEmpty())
			return (String)mUploadForm.getmDefaultValuesForm().getmDefaultValue(pUserColumnIndex);

		try {
			// Used only as a format check; the parsed value is discarded.
			Long.valueOf(pUserValueString);
		}
		catch (NumberFormatException e) {
			throw new ImportFieldErrorException(mUploadForm.getFileColumnName(pUserColumnIndex));
		}

		try {
			pUserValueString = mUploadForm.transformAndValidateValueInput(pUserColumnIndex, pUserValueString);
		}
		catch (ZXUserColumnInputValidationException e) {
			throw new ImportFieldErrorException(mUploadForm.getFileColumnName(pUserColumnIndex));
		}

		return pUserValueString;
	}

	/**
	 * Returns "T" or "F". An unmapped column (file index below 0) or an empty cell returns the
	 * default when there is one. Otherwise the form-wide guessing is used when enabled or when the
	 * column has no mapping, else the column's own true/false mapping. Text that is neither true
	 * nor false fails under the file column's name.
	 */
	private String validatedBooleanValue(
		String pUserValueString,
		int pUserColumnIndex,
		int pFileColumnIndex, UserColumnDataType pColumnType
	) throws ImportFieldErrorException, InternalServerException {
		// Verify boolean value.

		Boolean lvDefaultValue;
		if (pFileColumnIndex < 0) {
			lvDefaultValue = getBooleanDefaultValue(pUserColumnIndex, pColumnType);
			if (lvDefaultValue != null)
				return (lvDefaultValue) ? "T" : "F";
		}

		if (!pUserValueString.isEmpty())
			pUserValueString = pUserValueString.trim();

		if (pUserValueString.isEmpty()) {
			lvDefaultValue = getBooleanDefaultValue(pUserColumnIndex, pColumnType);
			if (lvDefaultValue != null)
				return (lvDefaultValue) ? "T" : "F";
		}

		BooleanValueMapping lvValueMapping = mUploadForm.getmFileColumns(pFileColumnIndex).getmBooleanValueMapping();

		boolean lvValue;
		try {
			if (mUploadForm.ismBooleanGuessingUsed() || lvValueMapping == null)
				lvValue = mUploadForm.isTrueValueWithGuessing(pUserValueString, pUserColumnIndex);
			else
				lvValue = lvValueMapping.isTrueValue(pUserValueString);
		}
		catch (BooleanValueMapping.ValueNeitherTrueNorFalseException e) {
			throw new ImportFieldErrorException(mUploadForm.getmFileColumns(pFileColumnIndex).getmName());
		}

		return (lvValue) ? "T" : "F";
	}

	/**
	 * Returns null when the column has no default. Tracking permission defaults are not Booleans:
	 * "*" gives false and any other value gives true. Other boolean types store a Boolean
	 * directly.
	 */
	@Nullable
	private Boolean getBooleanDefaultValue(
		int pUserColumnIndex,
		UserColumnDataType pColumnType
	) {
		Object lvDefaultValue = mUploadForm.getmDefaultValuesForm().getmDefaultValue(pUserColumnIndex);
		if (lvDefaultValue == null)
			return null;

		if (pColumnType == UserColumnDataType.TRACKING_PERMISSION) // translate tracking permission value into boolean...
			return !"*".equals(lvDefaultValue);

		return (Boolean)lvDefaultValue;
	}

	/**
	 * Removes only the list subscription; the container member stays. An unknown address gives
	 * NOT_IN_CONTAINER, and a delete count of 0 means the member was not subscribed, giving
	 * NOT_IN_LIST.
	 */
	private void removeListSubscriber(
		String pUserValueEMail,
		Connection pConnection
	) throws SQLException, InternalServerException, ImportRowErrorException, HostedListActionBase.HostedListActionException {
		ListContainer.ZMemberInfo lvCurrentState = mContainer.getMemberInfo(pUserValueEMail, pConnection);
		if (lvCurrentState.getSeqNo() == -1)
			throw new ImportRowErrorException(SubscriberImportRowErrorType.NOT_IN_CONTAINER);

		// The list is fetched again from the container, so a list deleted meanwhile is reported as
		// LIST_DELETED.
		HostedListBase lvList = mContainer.getHostedList(mList.getmSeqNo());
		if (lvList == null)
			throw new HostedListActionBase.HostedListActionException(HostedListActionErrorType.LIST_DELETED, null);

		if (
			lvList.deleteSubscriber(
				lvCurrentState.getSeqNo(),
				pConnection,
				mContainer,
				ZSubscriptionChangeSourceDetails.ADMIN_DELETE
			) == 0
		)
			// not subscribed
			throw new ImportRowErrorException(SubscriberImportRowErrorType.NOT_IN_LIST);
		mSubscriberUploadResults.getDetailCounter(SubscriberImportDetailType.REMOVED).increase();
	}

	/**
	 * Handles INSERT into a list. A confirmed member is added to the list. An unknown address is
	 * added to the container and the list together, if inserts are allowed. A pending member is
	 * rejected. Guard checks reject bounced addresses and earlier unsubscribes. When the form
	 * collects recipients, the final values and sequence number are passed on.
	 */
	private void insertListSubscriber(
		Object[] pUserValues,
		ParsedRecipientRow pRecipient,
		Connection pConnection
	) throws
		InternalServerException,
		HostedListBase.ZXCreateHostedListException, HostedUtil.ZXAlreadySubscribedToList, HostedUtil.ZXSeqNoNotInContainer,
		HostedUtil.ZXSubscriberSeqNoChanged,
		HostedUtil.ZXAddressAlreadyPendingForConfirmation, HostedUtil.ZXAddressAlreadyInContainer,
		ZXObjectStoreException, SQLException,
		ImportRowErrorException, ImportFieldErrorException {
		long lvRecipientSeqNo;
		String lvUserValueEMail = (String)pUserValues[0];
		ListContainer.ZMemberInfo lvCurrentState = mContainer.getMemberInfo(lvUserValueEMail, pConnection);
		// Only a known and confirmed member takes the add-to-list path.
		if (
			(lvCurrentState.getSeqNo() != -1) &&
			lvCurrentState.mConfirmed
		) {
			// Confirmed in container.
			// Add to list.

			ListGuardTable.Reason lvBounceInfo = ListGuardTable.getReasonForAddress(mUser, mList, lvUserValueEMail, pConnection);
			// ListGuardTable reasons reject an address before any write.
			if (lvBounceInfo == ListGuardTable.Reason.BOUNCE)
				throw new ImportRowErrorException(SubscriberImportRowErrorType.BOUNCED_ADDRESS);

			// Add previously unsubscribed address to protected list?
			if (lvBounceInfo == ListGuardTable.Reason.UNSUBSCRIBE)
				throw new ImportRowErrorException(SubscriberImportRowErrorType.UNSUBSCRIBED_ADDRESS_IN_PROTECTED_LIST);

			// INSERT does not update, so an existing subscription is a row error.
			if (mList.isSubscribed(lvCurrentState.getSeqNo(), pConnection))
				throw new ImportRowErrorException(SubscriberImportRowErrorType.ALREADY_IN_LIST);

			// All list columns must have values, mapped or not, since the subscription is new.
			verifyAllMandatoryColumnsNotEmpty(pUserValues, EmptyColumnVerifyType.ALL_LIST);

			// Derived list columns are calculated from the joined container and list columns
			// before storing.
			if (mList.getmUserColumns().sizeOfDerivedColumns(false) > 0) {
				// At least 1 derived columns is defined.
				SubscriberValues lvSubVals = new SubscriberValues(
					lvCurrentState.getSeqNo(),
					pUserValues,
					HostedUtil.joinUserColumns(mList),
					mContainer.getUserColumnCount()
				);
				pUserValues = lvSubVals.getCalculatedValues(SubscriberValues.CalculationType.LIST_ALL, mCurrentTimeMillis, pConnection);
			}

			lvRecipientSeqNo = lvCurrentState.getSeqNo();
			mContainer.addExistingMemberOrCandidateToList(
				mList,
				lvCurrentState,
				pUserValues,
				null,
				mChangeSourceDetails,
				ZSubscriptionChangeSourceDetails.ADMIN_ADD,
				pConnection,
				null
			);
			mSubscriberUploadResults.getDetailCounter(SubscriberImportDetailType.INSERTED).increase();
		}
		else {
			// Not in container.
			// Add to container and to list.

			if (lvCurrentState.getSeqNo() != -1) {
				// Pending for confirmation in container.
				throw new ImportRowErrorException(SubscriberImportRowErrorType.CANT_INSERT_PENDING_INTO_LIST);
			}

			// In single-list explorer mode, container inserts do not need the separate permission.
			if (!mUploadForm.isExplorerSingleListMode()){
				if (!mUploadForm.ismContainerInsertsAllowed())
					throw new ImportRowErrorException(SubscriberImportRowErrorType.NOT_IN_CONTAINER);
			}

			ListGuardTable.Reason lvBounceInfo = ListGuardTable.getReasonForAddress(mUser, mList, lvUserValueEMail, pConnection);
			if (lvBounceInfo == ListGuardTable.Reason.BOUNCE)
				throw new ImportRowErrorException(SubscriberImportRowErrorType.BOUNCED_ADDRESS);

			// Add previously unsubscribed address to protected list?
			if (lvBounceInfo == ListGuardTable.Reason.UNSUBSCRIBE)
				throw new ImportRowErrorException(SubscriberImportRowErrorType.UNSUBSCRIBED_ADDRESS_IN_PROTECTED_LIST);

			// A new member needs every required column of container and list.
			verifyAllMandatoryColumnsNotEmpty(pUserValues, EmptyColumnVerifyType.ALL);

			UserColumns lvCompleteUserColumns = HostedUtil.joinUserColumns(mList);
			if (lvCompleteUserColumns.sizeOfDerivedColumns(false) > 0) {
				// At least 1 derived columns is defined.
				SubscriberValues lvSubVals = new SubscriberValues(
					lvCurrentState.getSeqNo(),
					pUserValues,
					lvCompleteUserColumns,
					mContainer.getUserColumnCount()
				);
				pUserValues = lvSubVals.getCalculatedValues(SubscriberValues.CalculationType.ALL, mCurrentTimeMillis, pConnection);
			}

			// Suppressed addresses become the SUPPRESSED row error.
			try {
				lvRecipientSeqNo = mContainer.addMemberAndAddToList(
					mList,
					pUserValues,
					lvCurrentState,
					null,
					mChangeSourceDetails,
					ZSubscriptionChangeSourceDetails.ADMIN_ADD,
					pConnection
				);
			}
			catch (HostedUtil.ZXAddressOnSuppressionListException e) {
				throw new ImportRowErrorException(SubscriberImportRowErrorType.SUPPRESSED);
			}
			mSubscriberUploadResults.getDetailCounter(SubscriberImportDetailType.INSERTED).increase();
		}
		// the added subscriber among the recipients of a job that imports them at delivery
		if (mUploadForm.getImportedHostedListRecipients() != null) {
			// Uses the values after derived-column calculation and the member's sequence number.
			mUploadForm.getImportedHostedListRecipients().prepareRecipientRow(lvRecipientSeqNo, pUserValues, mUploadForm.getmImportColumnMappings(), pRecipient, mList, pConnection);
		}
	}

	/**
	 * Handles UPDATE and READ_ONLY on a list. The member must be confirmed and subscribed.
	 * Container values are updated only when the container has columns besides index 0 and updates
	 * are allowed or single-list mode is on. READ_ONLY runs the same checks and merges, skips both
	 * writes, and counts the row as VALID. An update refused by the container or the list becomes
	 * a manually changed row error.
	 */
	private void updateOrVerifyListSubscriber(
		Object[] pUserValues,
		ParsedRecipientRow pRecipient,
		Connection pConnection
	) throws
		InternalServerException, HostedListActionBase.HostedListActionException, HostedUtil.ZXSeqNoNotInContainer,
		ZXObjectStoreException,
		SQLException,
		ImportRowErrorException, ImportFieldErrorException {
		try {

			if (mMapping != null) {
				HostedListActionBase.verifyExistsAndHandleExceptions(
					mContainer,
					CompletionVerification.IGNORE,
					ConversionVerification.IGNORE,
					mUser,
					mMapping
				);
			}
			else {
				HostedListActionBase.verifyExistsAndHandleExceptions(
					mContainer,
					CompletionVerification.IGNORE,
					ConversionVerification.IGNORE,
					mUser
				);
			}

			String lvUserValueEMail = (String)pUserValues[0];

			ListContainer.ZMemberInfo lvCurrentState = mContainer.getMemberInfo(lvUserValueEMail, pConnection);
			// An unconfirmed entry goes to the else branch, which tells unknown (-1) from pending.
			if (lvCurrentState.mConfirmed) {
				if (!mList.isSubscribed(lvCurrentState.getSeqNo(), pConnection))
					throw new ImportRowErrorException(SubscriberImportRowErrorType.NOT_IN_LIST);

				// Only mapped required columns are checked, because unmapped ones keep their
				// stored values.
				verifyAllMandatoryColumnsNotEmpty(pUserValues, EmptyColumnVerifyType.MAPPED_ONLY);

				// Only update modified values from the source, merge unmodified ones with existing database values.

				ListContainer.ZUpdateResult lvUpdateResult = null;
				// A count of 1 means the container holds only the email column, so there is
				// nothing to merge.
				if (mUploadForm.getmContainerUserColumnCount() > 1 && (mUploadForm.isExplorerSingleListMode() || mUploadForm.ismContainerUpdatesAllowed())) {

					mergeAndCalculateContainerUserValues(lvCurrentState.getSeqNo(), pUserValues, pConnection);

					try {
						if(mUploadForm.getmModificationType() != ModificationType.READ_ONLY) {
							lvUpdateResult = mContainer.updateMember(
								lvCurrentState,
								pUserValues,
								mChangeSourceDetails,
								false,
								pConnection
							);
						}
					}
					catch (HostedUtil.ZXAddressOnSuppressionListException e) {
						throw new ImportRowErrorException(SubscriberImportRowErrorType.SUPPRESSED);
					} catch (HostedUtil.ZXAddressAlreadyInContainer e) {
						throw new Error("Not supposed to happen");
					}
				}

				// mWasUpdated false means the container kept a manual change; the list is then
				// left alone.
				if (lvUpdateResult != null && !lvUpdateResult.mWasUpdated)
					handleManuallyChangedSubscriberRow(lvCurrentState.getSeqNo(), SubscriberImportRowErrorType.MANUALLY_CHANGED_IN_CONTAINER, pConnection);
				else {
					// Fills unmapped list columns from the database and recalculates derived ones
					// before writing.
					mergeAndCalculateListUserValues(lvCurrentState.getSeqNo(), pUserValues, pConnection);

					if (mMapping != null) {
						HostedListActionBase.verifyExistsAndHandleExceptions(
							mList,
							CompletionVerification.YES,
							ConversionVerification.NONE,
							mMapping
						);
					}
					else {
						HostedListActionBase.verifyExistsAndHandleExceptions(
							mList,
							CompletionVerification.YES,
							ConversionVerification.NONE
						);
					}
					if (mUploadForm.getmModificationType() != ModificationType.READ_ONLY) {
						ListContainer.ZUpdateResult lvListUpdateResult =
								mContainer.updateSubscriber(
										mList,
										lvCurrentState,
										pUserValues,
										null,
										mChangeSourceDetails,
										pConnection,
										null
								);
						if (lvListUpdateResult.mWasUpdated)
							mSubscriberUploadResults.getDetailCounter(SubscriberImportDetailType.UPDATED).increase();
						else
							handleManuallyChangedSubscriberRow(lvCurrentState.getSeqNo(), SubscriberImportRowErrorType.MANUALLY_CHANGED_IN_LIST, pConnection);
					}
					else
						mSubscriberUploadResults.getDetailCounter(SubscriberImportDetailType.VALID).increase();
				}
			}
			else {
				if (lvCurrentState.getSeqNo() == -1)

					throw new ImportRowErrorException(SubscriberImportRowErrorType.NOT_IN_CONTAINER);
				throw new ImportRowErrorException(SubscriberImportRowErrorType.CANT_UPDATE_PENDING);
			}
			if (mUploadForm.getImportedHostedListRecipients() != null) {
				mUploadForm.getImportedHostedListRecipients().prepareRecipientRow(lvCurrentState.getSeqNo(), pUserValues, mUploadForm.getmImportColumnMappings(), pRecipient, mList, pConnection);
			}

		}
		catch (HostedUtil.ZXNotSubscribedToList e) {
			throw new ImportRowErrorException(SubscriberImportRowErrorType.NOT_IN_LIST);
		}
		catch (HostedUtil.ZXSubscriberSeqNoChanged e) {
			throw new Error("Not supposed to happen");
		}
	}

	/**
	 * Handles SYNCHRONIZE and FULL_SYNCHRONIZE on a list. A confirmed member is updated in the
	 * container when allowed, then updated in the list if subscribed, or added to it after guard
	 * checks. An unknown address is inserted into container and list. A pending member is
	 * rejected.
	 */
	private void insertOrUpdateListSubscriber(
		Object[] pUserValues,
		ParsedRecipientRow pRecipient,
		Connection pConnection
	) throws
		InternalServerException,
		HostedUtil.ZXAddressAlreadyInContainer, HostedUtil.ZXSeqNoNotInContainer, HostedUtil.ZXNotSubscribedToList,
		HostedUtil.ZXSubscriberSeqNoChanged,
		HostedUtil.ZXAlreadySubscribedToList, HostedUtil.ZXAddressAlreadyPendingForConfirmation,
		SQLException, ZXObjectStoreException, HostedListBase.ZXCreateHostedListException,
		ImportRowErrorException, ImportFieldErrorException {
		// See if the user is alredy confirmed in the container.

		long lvRecipientSeqNo;
		String lvUserValueEMail = (String)pUserValues[0];
		ListContainer.ZMemberInfo lvCurrentState = mContainer.getMemberInfo(lvUserValueEMail, pConnection);

		if ((lvCurrentState.getSeqNo() != -1) && lvCurrentState.mConfirmed) {

			lvRecipientSeqNo = lvCurrentState.getSeqNo();
			// Confirmed in container.
			// Add possibly updated values to container and to list.

			boolean lvIsSubscibed = mList.isSubscribed(lvCurrentState.getSeqNo(), pConnection);

			// The grouping differs from updateOrVerifyListSubscriber: here single-list mode alone
			// enables container updates, even when the container holds only one column.
			boolean lvUpdateContainerValues =
					(mUploadForm.isExplorerSingleListMode() || (
							mUploadForm.getmContainerUserColumnCount() > 1 && mUploadForm.ismContainerUpdatesAllowed()));

			if (lvUpdateContainerValues)
				verifyAllMandatoryColumnsNotEmpty(pUserValues, EmptyColumnVerifyType.MAPPED_CONTAINER_ONLY);
			// An existing subscription needs only mapped required list columns, while a new
			// subscription needs all of them.
			verifyAllMandatoryColumnsNotEmpty(pUserValues, lvIsSubscibed ? EmptyColumnVerifyType.MAPPED_LIST_ONLY : EmptyColumnVerifyType.ALL_LIST);

			ListContainer.ZUpdateResult lvUpdateResult = null;
			if (lvUpdateContainerValues) {
				mergeAndCalculateContainerUserValues(lvCurrentState.getSeqNo(), pUserValues, pConnection);

				try {
					lvUpdateResult = mContainer.updateMember(
						lvCurrentState,
						pUserValues,
						mChangeSourceDetails,
						false,
						pConnection
					);
				}
				catch (HostedUtil.ZXAddressOnSuppressionListException e) {
					throw new ImportRowErrorException(SubscriberImportRowErrorType.SUPPRESSED);
				}
			}

			// A container update refused because of a manual change stops the row before the list
			// is touched.
			if (lvUpdateResult != null && !lvUpdateResult.mWasUpdated)
				handleManuallyChangedSubscriberRow(lvCurrentState.getSeqNo(), SubscriberImportRowErrorType.MANUALLY_CHANGED_IN_CONTAINER, pConnection);
			else if (lvIsSubscibed) { // already subscribed
				// Do update list values from file.

				mergeAndCalculateListUserValues(lvCurrentState.getSeqNo(), pUserValues, pConnection);

				ListContainer.ZUpdateResult lvListUpdateResult =
						mContainer.updateSubscriber(
								mList,
								lvCurrentState,
								pUserValues,
								null,
								mChangeSourceDetails,
								pConnection,
								null
						);
				if (lvListUpdateResult.mWasUpdated)
					mSubscriberUploadResults.getDetailCounter(SubscriberImportDetailType.UPDATED).increase();
				else
					handleManuallyChangedSubscriberRow(lvCurrentState.getSeqNo(), SubscriberImportRowErrorType.MANUALLY_CHANGED_IN_LIST, pConnection);
			}
			else {
				// Not subscribed to the list yet: check the list guard first.
				ListGuardTable.Reason lvBounceInfo = ListGuardTable.getReasonForAddress(mUser, mList, lvUserValueEMail, pConnection);
				if (lvBounceInfo == ListGuardTable.Reason.BOUNCE)
					throw new ImportRowErrorException(SubscriberImportRowErrorType.BOUNCED_ADDRESS);

				// Add previously unsubscribed address to protected list?
				if (lvBounceInfo == ListGuardTable.Reason.UNSUBSCRIBE)
					throw new ImportRowErrorException(SubscriberImportRowErrorType.UNSUBSCRIBED_ADDRESS_IN_PROTECTED_LIST);

				// Add this subscriber to the list.

				SubscriberValues lvSubValues = new SubscriberValues(
					lvCurrentState.getSeqNo(),
					pUserValues,
					HostedUtil.joinUserColumns(mList),
					mList.getListContainer().getUserColumnCount()
				);
				// Derived list columns are calculated before the member is added to the list.
				pUserValues = lvSubValues.getCalculatedValues(SubscriberValues.CalculationType.LIST_ALL, mCurrentTimeMillis, pConnection);

				mContainer.addExistingMemberOrCandidateToList(
					mList,
					lvCurrentState,
					pUserValues,
					null,
					mChangeSourceDetails,
					ZSubscriptionChangeSourceDetails.ADMIN_ADD,
					pConnection,
					null
				);
				mSubscriberUploadResults.getDetailCounter(SubscriberImportDetailType.INSERTED).increase();
			}
		}
		else {
			// Pending confirmation or not subscribed in container.
			// Add to container and to list.

			if (lvCurrentState.getSeqNo() != -1) {
				// Pending for confirmation.

				throw new ImportRowErrorException(SubscriberImportRowErrorType.CANT_INSERT_PENDING_INTO_LIST);
			}

			if (!mUploadForm.isExplorerSingleListMode()){
				if (!mUploadForm.ismContainerInsertsAllowed())
					throw new ImportRowErrorException(SubscriberImportRowErrorType.NOT_IN_CONTAINER);
			}

			verifyAllMandatoryColumnsNotEmpty(pUserValues, EmptyColumnVerifyType.ALL);

			SubscriberValues lvSubValues = new SubscriberValues(
				lvCurrentState.getSeqNo(),
				pUserValues,
				HostedUtil.joinUserColumns(mList),
				mList.getListContainer().getUserColumnCount()
			);
			// Derived values for container and list are calculated before the guard check and the
			// insert.
			pUserValues = lvSubValues.getCalculatedValues(SubscriberValues.CalculationType.ALL, mCurrentTimeMillis, pConnection);

			ListGuardTable.Reason lvBounceInfo = ListGuardTable.getReasonForAddress(mUser, mList, lvUserValueEMail, pConnection);
			if (lvBounceInfo == ListGuardTable.Reason.BOUNCE)
				throw new ImportRowErrorException(SubscriberImportRowErrorType.BOUNCED_ADDRESS);

			// Add previously unsubscribed address to protected list?
			if (lvBounceInfo == ListGuardTable.Reason.UNSUBSCRIBE)
				throw new ImportRowErrorException(SubscriberImportRowErrorType.UNSUBSCRIBED_ADDRESS_IN_PROTECTED_LIST);

			try {
				lvRecipientSeqNo = mContainer.addMemberAndAddToList(
					mList,
					pUserValues,
					lvCurrentState,
					null,
					mChangeSourceDetails,
					ZSubscriptionChangeSourceDetails.ADMIN_ADD,
					pConnection
				);
			}
			catch (HostedUtil.ZXAddressOnSuppressionListException e) {
				throw new ImportRowErrorException(SubscriberImportRowErrorType.SUPPRESSED);
			}
			mSubscriberUploadResults.getDetailCounter(SubscriberImportDetailType.INSERTED).increase();
		}
		if (mUploadForm.getImportedHostedListRecipients() != null) {
			mUploadForm.getImportedHostedListRecipients().prepareRecipientRow(lvRecipientSeqNo, pUserValues, mUploadForm.getmImportColumnMappings(), pRecipient, mList, pConnection);
		}
	}

	/**
	 * Deletes the container member and runs the container cleanup for each removed row; split()
	 * cleans up again afterwards because REMOVED is above zero.
	 */
	private void removeContainerMember(String pUserValueEMail, Connection pConnection) throws InternalServerException, SQLException, ImportRowErrorException {

		ListContainer.ZMemberInfo lvCurrentState = mContainer.getMemberInfo(pUserValueEMail, pConnection);

		if (lvCurrentState.getSeqNo() == -1)
			throw new ImportRowErrorException(SubscriberImportRowErrorType.NOT_IN_CONTAINER);

		ListContainerMemberModifyDetails.ZRowToModify lvRowToModify = mContainer.determineRowToDelete(lvCurrentState.getSeqNo(), pConnection);

		mContainer.deleteMember(lvRowToModify, pConnection, ZSubscriptionChangeSourceDetails.ADMIN_DELETE);
		mContainer.cleanupAfterDelete(pConnection);
		mSubscriberUploadResults.getDetailCounter(SubscriberImportDetailType.REMOVED).increase();
	}

	/**
	 * Handles INSERT into a container. An existing member is not checked for beforehand; addMember
	 * reports it, and that becomes CONFIRMED_IN_CONTAINER or PENDING_IN_CONTAINER. Only the BOUNCE
	 * guard reason is rejected here. A new random token and the current time are passed to
	 * addMember.
	 */
	private void insertContainerMember(
		Object[] pUserValues,
		Connection pConnection
	) throws InternalServerException, SQLException, ZXObjectStoreException, ImportRowErrorException, ImportFieldErrorException {
		// Add the member into the container, not in a list.

		try {
			verifyAllMandatoryColumnsNotEmpty(pUserValues, EmptyColumnVerifyType.ALL);
			// Sequence number -1 marks a new member during derived-value calculation.
			SubscriberValues lvSubValues = new SubscriberValues(
				-1,
				pUserValues,
				mContainer.getmUserColumns(),
				mContainer.getUserColumnCount()
			);
			pUserValues = lvSubValues.getCalculatedValues(SubscriberValues.CalculationType.CONTAINER_ALL, mCurrentTimeMillis, pConnection);

			// Verify that the new user is not bounced.
			ListGuardTable.Reason lvBounceInfo = ListGuardTable.getReasonForAddress(mUser, mList, (String)pUserValues[0], pConnection);
			if (lvBounceInfo == ListGuardTable.Reason.BOUNCE)
				throw new ImportRowErrorException(SubscriberImportRowErrorType.BOUNCED_ADDRESS);

			ListContainer.ZMemberInfo lvCurrentState = mContainer.getMemberInfo((String)pUserValues[0], pConnection);

			long lvCurrentTimeMillis = System.currentTimeMillis();

			mContainer.addMember(
				pUserValues,
				lvCurrentState,
				HostedUtil.createRandomToken(),
				mChangeSourceDetails,
				pConnection,
				lvCurrentTimeMillis
			);
			mSubscriberUploadResults.getDetailCounter(SubscriberImportDetailType.INSERTED).increase();
		}
		catch (HostedUtil.ZXAddressOnSuppressionListException e) {
			throw new ImportRowErrorException(SubscriberImportRowErrorType.SUPPRESSED);
		}
		catch (HostedUtil.ZXAddressAlreadyInContainer e) {
			throw new ImportRowErrorException(SubscriberImportRowErrorType.CONFIRMED_IN_CONTAINER);
		}
		catch (HostedUtil.ZXAddressAlreadyPendingForConfirmation e) {
			throw new ImportRowErrorException(SubscriberImportRowErrorType.PENDING_IN_CONTAINER);
		}
	}

	/**
	 * Handles UPDATE and READ_ONLY on a container. The member must be known and confirmed.
	 * Unmapped columns are merged from the database, then updated unless READ_ONLY, which counts
	 * the row as VALID instead. An update refused because of a manual change becomes
	 * MANUALLY_CHANGED_IN_CONTAINER.
	 */
	private void updateOrVerifyContainerMember(
		Object[] pUserValues,
		Connection pConnection
	) throws InternalServerException, HostedUtil.ZXSeqNoNotInContainer, SQLException, ZXObjectStoreException, ImportFieldErrorException, ImportRowErrorException {
		// Verify that the member to be updated exists in the container.

		ListContainer.ZMemberInfo lvCurrentState = mContainer.getMemberInfo((String)pUserValues[0], pConnection);

		if (lvCurrentState.getSeqNo() == -1)
			throw new ImportRowErrorException(SubscriberImportRowErrorType.NOT_IN_CONTAINER);
		if (!lvCurrentState.mConfirmed)
			throw new ImportRowErrorException(SubscriberImportRowErrorType.CANT_UPDATE_PENDING);

		verifyAllMandatoryColumnsNotEmpty(pUserValues, EmptyColumnVerifyType.MAPPED_ONLY);

		// Only update values changed by the source system.

		mergeAndCalculateContainerUserValues(lvCurrentState.getSeqNo(), pUserValues, pConnection);

		try {
			if(mUploadForm.getmModificationType() != ModificationType.READ_ONLY) {
				ListContainer.ZUpdateResult lvUpdateResult = mContainer.updateMember(lvCurrentState, pUserValues, mChangeSourceDetails, false, pConnection);

				if (lvUpdateResult.mWasUpdated)
					mSubscriberUploadResults.getDetailCounter(SubscriberImportDetailType.UPDATED).increase();
				else
					handleManuallyChangedSubscriberRow(lvCurrentState.getSeqNo(), SubscriberImportRowErrorType.MANUALLY_CHANGED_IN_CONTAINER, pConnection);
			}
			else
				mSubscriberUploadResults.getDetailCounter(SubscriberImportDetailType.VALID).increase();
		}
		catch (HostedUtil.ZXAddressOnSuppressionListException e) {
			throw new ImportRowErrorException(SubscriberImportRowErrorType.SUPPRESSED);
		}
		catch (HostedUtil.ZXAddressAlreadyInContainer e) {
			throw new Error("Not supposed to happen");
		}
	}

	/**
	 * Handles SYNCHRONIZE and FULL_SYNCHRONIZE on a container. A confirmed member is merged and
	 * updated. An unknown address is inserted after its derived values and the bounce guard. A
	 * pending address gives PENDING_IN_CONTAINER.
	 */
	private void insertOrUpdateContainerMember(
		Object[] pUserValues,
		Connection pConnection
	) throws
		InternalServerException,
		HostedUtil.ZXSeqNoNotInContainer, HostedUtil.ZXAddressAlreadyInContainer, HostedUtil.ZXAddressAlreadyPendingForConfirmation,
		SQLException, ZXObjectStoreException,
		ImportRowErrorException, ImportFieldErrorException {
		// Verify that the member to be inserted/updated exists in the container.

		String lvUserValueEMail = (String)pUserValues[0];
		ListContainer.ZMemberInfo lvCurrentState = mContainer.getMemberInfo(lvUserValueEMail, pConnection);

		if ((lvCurrentState.getSeqNo() != -1) && lvCurrentState.mConfirmed) {
			// Confirmed.
			// Update values if not changed elsewhere.

			verifyAllMandatoryColumnsNotEmpty(pUserValues, EmptyColumnVerifyType.MAPPED_ONLY);

			mergeAndCalculateContainerUserValues(lvCurrentState.getSeqNo(), pUserValues, pConnection);

			try {
				ListContainer.ZUpdateResult lvUpdateResult = mContainer.updateMember(
					lvCurrentState,
					pUserValues,
					mChangeSourceDetails,
					false,
					pConnection
				);

				if (lvUpdateResult.mWasUpdated)
					mSubscriberUploadResults.getDetailCounter(SubscriberImportDetailType.UPDATED).increase();
				else
					handleManuallyChangedSubscriberRow(lvCurrentState.getSeqNo(), SubscriberImportRowErrorType.MANUALLY_CHANGED_IN_CONTAINER, pConnection);
			}
			catch (HostedUtil.ZXAddressOnSuppressionListException e) {
				throw new ImportRowErrorException(SubscriberImportRowErrorType.SUPPRESSED);
			}
		}
		else {
			// Insert if not pending.

			if (lvCurrentState.getSeqNo() != -1)
				throw new ImportRowErrorException(SubscriberImportRowErrorType.PENDING_IN_CONTAINER);

			verifyAllMandatoryColumnsNotEmpty(pUserValues, EmptyColumnVerifyType.ALL);

			SubscriberValues lvSubVals = new SubscriberValues(
				lvCurrentState.getSeqNo(),
				pUserValues,
				mContainer.getmUserColumns(),
				mContainer.getUserColumnCount()
			);
			pUserValues = lvSubVals.getCalculatedValues(SubscriberValues.CalculationType.CONTAINER_ALL, mCurrentTimeMillis, pConnection);

			ListGuardTable.Reason lvBounceInfo = ListGuardTable.getReasonForAddress(mUser, mList, lvUserValueEMail, pConnection);
			if (lvBounceInfo == ListGuardTable.Reason.BOUNCE)
				throw new ImportRowErrorException(SubscriberImportRowErrorType.BOUNCED_ADDRESS);

			try {
				mContainer.addMember(
					pUserValues,
					lvCurrentState,
					HostedUtil.createRandomToken(),
					mChangeSourceDetails,
					pConnection,
					System.currentTimeMillis()
				);
				mSubscriberUploadResults.getDetailCounter(SubscriberImportDetailType.INSERTED).increase();
			}
			catch (HostedUtil.ZXAddressOnSuppressionListException e) {
				throw new ImportRowErrorException(SubscriberImportRowErrorType.SUPPRESSED);
			}
		}
	}

	/**
	 * Checks required columns in the index range chosen by pVerifyType, optionally skipping
	 * unmapped ones. Example: container count 3 and 7 values with ALL_LIST check indices 3 to 6.
	 * Emptiness depends on the type: empty text, null for longs and booleans, "-1" for single
	 * selects, and {-1} for multi selects.
	 */
	private void verifyAllMandatoryColumnsNotEmpty(
		Object[] pValues,
		EmptyColumnVerifyType pVerifyType
	) throws InternalServerException, ImportFieldErrorException {
		int lvOffset = 0;
		int lvLength = 0;
		boolean lvIncludeUnmapped = true;
		switch (pVerifyType) {
			case ALL :
			case MAPPED_ONLY :
				lvLength = pValues.length; // offset already 0
				lvIncludeUnmapped = (pVerifyType == EmptyColumnVerifyType.ALL);
				break;
			case ALL_CONTAINER :
			case MAPPED_CONTAINER_ONLY :
				lvLength = mUploadForm.getmContainerUserColumnCount(); // offset already 0
				lvIncludeUnmapped = (pVerifyType == EmptyColumnVerifyType.ALL_CONTAINER);
				break;
			case ALL_LIST :
			case MAPPED_LIST_ONLY :
				lvOffset = mUploadForm.getmContainerUserColumnCount();
				lvLength = pValues.length;
				lvIncludeUnmapped = (pVerifyType == EmptyColumnVerifyType.ALL_LIST);
				break;
		}

		// The first empty required column stops the check with a field error named after that
		// column.
		for (int i = lvOffset; i < lvLength; ++i) {
			if ((lvIncludeUnmapped || mUploadForm.isColumnMapped(i)) && mUploadForm.getUserColumnInputType(i) == UserColumnInputType.REQUIRED) {
				UserColumnDataType lvColumnType = mUploadForm.getUserColumnDataType(i);

				boolean lvHasValue;
				if (lvColumnType == UserColumnDataType.STRING)
					lvHasValue = !((String)pValues[i]).isEmpty();
				else if (lvColumnType == UserColumnDataType.LONG || lvColumnType.isBoolean())
					lvHasValue = (pValues[i] != null);
				else if (lvColumnType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST)
					lvHasValue = !SINGLE_SELECT_NO_CHOICE.equals(pValues[i]);
				else if (lvColumnType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST)
					lvHasValue = !(((long[])pValues[i]).length <= 1 && ((long[])pValues[i])[0] == -1L);
				else
					throw new InternalServerException("Unsupported column type");

				if (!lvHasValue)
					throw new ImportFieldErrorException(mUploadForm.getFileColumnName(i));
			}
		}
	}

	/**
	 * Merges stored container values into pNewValues in place. With derived columns, or when no
	 * stored values exist, the mapped new values are placed over the stored ones, derived columns
	 * are recalculated, and the first container-count positions are overwritten. Without derived
	 * columns, unmapped columns simply take their stored value. Example: mapping {0, 2, -1} keeps
	 * the stored value of column 2.
	 */
	private void mergeAndCalculateContainerUserValues(
		long pSeqNo,
		Object[] pNewValues,
		Connection pConnection
	) throws SQLException, InternalServerException {

		Object[] lvCurrentValues = mContainer.getSubscriberValues(pSeqNo, SubscriberValuesType.USER_ALL, pConnection);

		if (lvCurrentValues == null || mContainer.getmUserColumns().sizeOfDerivedColumns(false) > 0) {
			int lvUserColumnCount = mContainer.getUserColumnCount();

			Object[] lvMergedAndCalculatedValues;

			if (lvCurrentValues != null) {
				int[] lvMapping = mUploadForm.getUserColumnMapping();
				SubscriberValues lvSubVals = new SubscriberValues(pSeqNo, lvCurrentValues, mContainer.getmUserColumns(), lvUserColumnCount);
				// Iterates over the stored values' length, so the mapping and new values must have
				// at least that many entries.
				for (int i = 0; i < lvCurrentValues.length; ++i) {
					if(lvMapping[i] != -1)
						lvSubVals.setValue(i, pNewValues[i]);
				}
				lvMergedAndCalculatedValues = lvSubVals.getCalculatedValues(SubscriberValues.CalculationType.CONTAINER_MARKED, mCurrentTimeMillis, pConnection);
			}
			else {
				// Not in database yet...

				Object[] lvDataOfInsertedMember = new Object[lvUserColumnCount];
				// Copies only the container part; list values beyond lvUserColumnCount are left
				// out of the calculation.
				System.arraycopy(pNewValues, 0, lvDataOfInsertedMember, 0, lvDataOfInsertedMember.length);
				SubscriberValues lvSubVals = new SubscriberValues(pSeqNo, lvDataOfInsertedMember, mContainer.getmUserColumns(), lvUserColumnCount);
				lvMergedAndCalculatedValues = lvSubVals.getCalculatedValues(SubscriberValues.CalculationType.CONTAINER_ALL, mCurrentTimeMillis, pConnection);
			}

			System.arraycopy(lvMergedAndCalculatedValues, 0, pNewValues, 0, lvUserColumnCount);
		}
		else {
			// No derived columns: keep the current values of unmapped columns.

			int[] lvMapping = mUploadForm.getUserColumnMapping();
			for (int i = 0; i < lvCurrentValues.length; ++i) {
				if(lvMapping[i] == -1)
					pNewValues[i] = lvCurrentValues[i];
			}
		}
	}

	/**
	 * Like the container merge, but for list columns stored after the container columns. List
	 * column i sits at pNewValues[i + offset]; with container count 3, list column 1 is at index 4
	 * and is checked against mapping[4].
	 */
	private void mergeAndCalculateListUserValues(
		long pSeqNo,
		Object[] pNewValues,
		Connection pConnection
	) throws SQLException, InternalServerException {

		Object[] lvCurrentValues = mList.getSubscriberValues(pSeqNo, SubscriberValuesType.USER_ALL, mContainer.getmUserColumns(), mContainer.getmCharset(), mContainer.getmOwner(), pConnection);

		int lvOffset = mUploadForm.getmContainerUserColumnCount();

		if (lvCurrentValues == null || mList.getmUserColumns().sizeOfDerivedColumns(false) > 0) {

			Object[] lvMergedAndCalculatedValues;

			if (lvCurrentValues != null) {
				// A container column count of 0 is passed, so the calculation sees only the list's
				// own columns.
				SubscriberValues lvSubVals = new SubscriberValues(pSeqNo, lvCurrentValues, mList.getmUserColumns(), 0);
				int[] lvMapping = mUploadForm.getUserColumnMapping();
				for (int i = 0; i < lvCurrentValues.length; ++i){
					if(lvMapping[i + lvOffset] != -1)
						lvSubVals.setValue(i, pNewValues[i + lvOffset]);
				}
				lvMergedAndCalculatedValues = lvSubVals.getCalculatedValues(SubscriberValues.CalculationType.LIST_MARKED, mCurrentTimeMillis, pConnection);
			}
			else {
				// Not in database yet...

				Object[] lvDataOfInsertedMember = new Object[mList.getUserColumnCount()];
				System.arraycopy(pNewValues, lvOffset, lvDataOfInsertedMember, 0, lvDataOfInsertedMember.length);
				SubscriberValues lvSubVals = new SubscriberValues(pSeqNo, lvDataOfInsertedMember, mList.getmUserColumns(), 0);
				lvMergedAndCalculatedValues = lvSubVals.getCalculatedValues(SubscriberValues.CalculationType.LIST_ALL, mCurrentTimeMillis, pConnection);
			}

			// Writes the recalculated list values back after the container part of pNewValues.
			System.arraycopy(lvMergedAndCalculatedValues, 0, pNewValues, lvOffset, lvMergedAndCalculatedValues.length);
		}
		else {
			// No derived columns: keep the current values of unmapped columns.

			int[] lvMapping = mUploadForm.getUserColumnMapping();
			for (int i = 0; i < lvCurrentValues.length; ++i){
				if(lvMapping[i + lvOffset] == -1)
					pNewValues[i + lvOffset] = lvCurrentValues[i];
			}
		}
	}

	/**
	 * Ends every call by throwing the given manually changed row error. For a full synchronize it
	 * first writes this run's upload ID to the subscriber or member, so the synchronize delete
	 * keeps the entry even though its values were not imported.
	 */
	private void handleManuallyChangedSubscriberRow(
		long pSubscriberSeqNo,
		SubscriberImportRowErrorType pResultType,
		Connection pConnection
	) throws SQLException, InternalServerException, ImportRowErrorException {
		assert pSubscriberSeqNo > -1 : "New subscribers not allowed here";
		assert pResultType == SubscriberImportRowErrorType.MANUALLY_CHANGED_IN_LIST || pResultType == SubscriberImportRowErrorType.MANUALLY_CHANGED_IN_CONTAINER : "Unsupported result type";

		if (mUploadForm.getmModificationType() == ModificationType.FULL_SYNCHRONIZE) {
			if (mUploadToList)
				mContainer.updateUploadIdForSubscriber(mList, pSubscriberSeqNo, mChangeSourceDetails.mChangeSource.getUploadID(), pConnection);
			else
				mContainer.updateUploadIdForMember(pSubscriberSeqNo, mChangeSourceDetails.mChangeSource.getUploadID(), pConnection);
		}

		throw new ImportRowErrorException(pResultType);
	}

	/**
	 * Creates and stores a new lookup table, caches it, and adds it as a node under the root of
	 * the scope's lookup table tree. It then fills the table from pInfo, or only sets the
	 * no-choice entry text. If filling fails, the connection is rolled back and the table is
	 * removed from the cache again.
	 */
	private static DBSelectionList createLookupTable(
		PredefinedProfileFieldType.NewLookupTableInfo pInfo,
		CacheScope pUser,
		String pCharset,
		ResourceBundle pBundle,
		String pPleaseSelect
	) throws InternalServerException {
		DBSelectionList lvResult = new DBSelectionList();

		try {

			SelectionListCache lvLookupTableCache = LUIMain.getSelectionListCache();

			// Name lookup and storage happen under one lock, so two creations cannot choose the
			// same name.
			try (Sync.Lock lvWriteLock = Sync.getLock(SelectionListCache.MULTI_SELECTION_LIST_LOCK, pUser)) {
				// Tries the plain name first, then appends a counter: "Name", "Name (2)", "Name
				// (3)", up to the first unused one.
				String lvMultiNombre = pInfo.mNewLookupTableName;

				// Find an unused name by appending a counter.
				for (int i = 2; lvLookupTableCache.existsEntryWithCompareAttribute(pUser, lvMultiNombre); ++i)
					lvMultiNombre = pInfo.mNewLookupTableName + " (" + i + ")";

				lvResult.beanToModelStrict(new PredefinedProfileFieldType.MyActionForm(lvMultiNombre, pCharset, pBundle));
				lvResult.setmOrderingMode(DBSelectionList.OrderingMode.ASCENDING);

				lvResult.store(pUser);
				lvLookupTableCache.addEntryToCache(lvResult, pUser);
			}

			LookupTableTreeNodeContent lvNewContent = new LookupTableTreeNodeContent(lvResult);

			LookupTableFolderTree lvTree = (LookupTableFolderTree)ScopeSharedTreeType.LOOKUP_TABLES.get(pUser);
			try {
				lvTree.createNode(lvTree.getmRootSeqNo(), lvNewContent);
				lvTree.getTreeType().saveForUser(pUser, lvTree);
			}
			catch (TreeViewTree.NodeNotFoundException | TreeViewNode.ChildInvalidInParentException | TreeViewNode.AddChildNotSupportedException e) {
				// These tree errors are treated as impossible for a new node under the root.
				throw new Error("Not supposed to happen", e);
			}

			// Tells the finally block whether the commit was reached, so any exception before it
			// triggers the rollback.
			boolean lvCommitted = false;
			try (Connection lvConnection = LUIMain.getMainDBConnection()) {
				try {
					// Tables that allow additional entries are filled from pInfo.mEntries. The
					// others keep only the no-choice entry with sequence number -1.
					if (pInfo.mAdditionalUserdefinedEntriesSupported) {
						lvResult.populate(pInfo.mEntries, lvConnection);
					}
					else {
						// Populate with new content: only the no-choice-entry
						DBSelectionList.SelectionListEntryForUpdate lvNoChoiceEntry = lvResult.getListEntry(-1L, lvConnection);
						assert (lvNoChoiceEntry != null);
						lvNoChoiceEntry.setmDisplayText(pPleaseSelect);
						lvResult.updateListEntry(lvNoChoiceEntry, lvConnection);
					}

					lvConnection.commit();
					lvCommitted = true;
				}
				finally {
					if (!lvCommitted) {
						lvConnection.rollback();

						// Remove the lookup table from the cache again.
						lvLookupTableCache.deleteEntry(pUser, lvResult.getmSeqNo(), true, false);
					}
				}
			}
		}
		catch (DBSelectionList.ZXListFullException | HostedUtil.ZXValueNotSupportedInCharsetException | DBSelectionList.ZXPreviousDisplayValueModifiedException |
			DBSelectionList.ZXDuplicateDisplayValueException | HostedUtil.ZXValueTooLongException |
			DBSelectionList.ZXDisplayValueEmptyException | DBSelectionList.ZXEntryNotFoundException | SQLException e) {
			// Every table-level failure becomes one InternalServerException that names the table
			// creation.
			throw new InternalServerException("Unable to create lookup table", e);
		}
		return lvResult;
	}

	// Helper classes
	private static class ImportRowErrorException extends Exception {
		/**
		 * Key for the row error PLO and the row error counter in split().
		 */
		public final SubscriberImportRowErrorType mRowErrorType;
		private ImportRowErrorException(SubscriberImportRowErrorType pRowErrorType) {
			mRowErrorType = pRowErrorType;
		}
	}

	/**
	 * Carries the file column name that failed. split() uses it to key the field PLO and the field
	 * error counter.
	 */
	private static class ImportFieldErrorException extends Exception {
		public final String mFieldName;
		private ImportFieldErrorException(String pFieldName) {
			mFieldName = pFieldName;
		}
	}

	/**
	 * Launch incompatibility exception.
	 *
	 * @see SubscriberImportCompatiblityErrorType
	 */
	public static class LaunchIncompatibilityException extends Exception {

		// Variables.

		public final SubscriberImportCompatiblityErrorType mErrorType;

		// Methods.

		public LaunchIncompatibilityException(SubscriberImportCompatiblityErrorType pErrorType) {
			mErrorType = pErrorType;
		}

	}

	/**
	 * Split incompatibility exception.
	 *
	 * @see SubscriberImportCompatiblityErrorType
	 */
	public static class SplitIncompatibilityException extends Exception {

		// Variables.

		public final SubscriberImportCompatiblityErrorType mErrorType;

		// Methods.

		public SplitIncompatibilityException(SubscriberImportCompatiblityErrorType pErrorType) {
			mErrorType = pErrorType;
		}

	}

	/**
	 * Used only during a full synchronize. It carries the raw email cell together with the
	 * original field error, so processNextRow can refresh the member's upload ID and then rethrow
	 * that error.
	 */
	private static class FullSynchronizeUserDataImportErrorException extends Exception {

		// Variables.

		@NotNull
		private final String mEMailColumnValue;

		/**
		 * Rethrown unchanged by processNextRow after the upload ID update.
		 */
		@NotNull
		private final ImportFieldErrorException mImportErrorException;

		// Methods.

		private FullSynchronizeUserDataImportErrorException(
			@NotNull String pEMailColumnValue,
			@NotNull ImportFieldErrorException pImportErrorException
		) {
			mEMailColumnValue = pEMailColumnValue;
			mImportErrorException = pImportErrorException;
		}

	}

	/**
	 * The single exception type split() throws. Its cause is the underlying failure.
	 */
	public static class SplitException extends Exception {
		// stores its cause
		public SplitException(Throwable pException) {
			super(pException);
		}
	}

}
