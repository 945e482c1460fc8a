package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.PLORefLocker;
import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.db.tables.HostedListservListNamesTable;
import com.mitevik.lui.hosted.form.ListservListMigrationForm;
import com.mitevik.lui.hosted.model.DatasetTreeAnchorNodeContent;
import com.mitevik.lui.hosted.model.DatasetsTree;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.ListservListFullDetailsParser;
import com.mitevik.lui.hosted.model.ListservListHeaderParser;
import com.mitevik.lui.hosted.model.ListservListSubscriptionsIterator;
import com.mitevik.lui.hosted.model.ZXConflictingListFoundException;
import com.mitevik.lui.hosted.model.ZXListNotFoundAtLISTSERVException;
import com.mitevik.lui.hosted.model.it019.ListservListImportPhase;
import com.mitevik.lui.model.CacheScopeHubSettings;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.PendingClassicListservListsConversionTask;
import com.mitevik.lui.model.ScopeLevelListservConnector;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZListservListNameAndTitle;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.res.LUIResources;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;

/**
 *  An automatically detected set of classic LISTSERV lists at the scope's LISTSERV hub that can be converted into Hosted LISTSERV Lists.
 */
public class ClassicListservListConversionSet implements Serializable {

	private static final long serialVersionUID = -5108016881583890483L;

	public static final String SESSION_KEY = ClassicListservListConversionSet.class.getSimpleName() + ".sessionKey";
	public static final String SESSION_KEY_FINISHED_ALERT_SHOWN = ClassicListservListConversionSet.class.getSimpleName() + ".finishAlertShown";

	/**
	 * Lifecycle of one list's conversion. The flags drive the overview: mActiveStep marks a step
	 * in progress, mCreationPending means work remains, and mCreationFailed means the user must
	 * resolve a problem. Only PENDING and the four active steps are pending. DONE, DONE_IN_SESSION
	 * and ALREADY_IMPORTED are neither pending nor failed.
	 */
	public static enum ConversionState {
		PENDING("hosted/listservList/listConversionsOverview.msg.pending", false, true, false),
		PREPARING("hosted/listservList/listConversionsOverview.msg.preparing", true, true, false),
		BUFFER_SUBSCRIBERS("hosted/listservList/listConversionsOverview.msg.bufferingSubscribers", true, true, false),
		CREATE_LIST("hosted/listservList/listConversionsOverview.msg.creatingList", true, true, false),
		ADD_SUBSCRIBERS("hosted/listservList/listConversionsOverview.msg.addingSubscribers", true, true, false),
		UNABLE_TO_IMPORT("hosted/listservList/listConversionsOverview.msg.unableToImport", false, false, true),
		UNABLE_TO_CREATE("hosted/listservList/listConversionsOverview.msg.unableToCreate", false, false, true),
		LIST_DELETED("hosted/listservList/listConversionsOverview.msg.listDeleted", false, false, true),
		UNAVAILABLE_FOR_IMPORT("hosted/listservList/listConversionsOverview.msg.unavailableForImport", false, false, true),
		DONE("hosted/listservList/listConversionsOverview.msg.done", false, false, false),
		DONE_IN_SESSION("hosted/listservList/listConversionsOverview.msg.doneInSession", false, false, false),
		ABORTED("hosted/listservList/listConversionsOverview.msg.aborted", false, false, true),
		ALREADY_IMPORTED("hosted/listservList/listConversionsOverview.msg.alreadyImported", false, false, false),
		;

		/** Key for a status message for this state. */
		public final String mStatusMessageKey;
		/** true if there's something going on for this list at the moment */
		public final boolean mActiveStep;
		/** true if there's something still to be done for the import of this list */
		public final boolean mCreationPending;
		/** true if the import has failed and/or the problem has to be resolved by the user */
		public final boolean mCreationFailed;

		private ConversionState(final String statusMessageKey, final boolean activeStep, final boolean creationPending,
				final boolean creationFailed) {
			mStatusMessageKey = statusMessageKey;
			mActiveStep = activeStep;
			mCreationPending = creationPending;
			mCreationFailed = creationFailed;
		}

		public String getStatusMessage(final ResourceBundle resources, final Object... mergeValues) {
			return Util.format(resources, mStatusMessageKey, mergeValues);
		}

	}

	private static class ZConversionInfo implements Serializable {
		private static final long serialVersionUID = 8508530334317484786L;

		private final ConversionState mConversionState;

		/**
		 * Second merge value of the status message, after the list's name-and-title object.
		 * Depending on the state it holds a link, an error text, a formatted subscriber count or a
		 * folder name. It may be null.
		 */
		private final String mAdditionalMergeValue;

		private ZConversionInfo(final ConversionState conversionState) {
			this(conversionState, null);
		}

		private ZConversionInfo(final ConversionState conversionState, final String additionalMergeValue) {
			mConversionState = conversionState;
			mAdditionalMergeValue = additionalMergeValue;
		}
	}

	public static record ConversionInfoPage(String listName, String listTitle, ConversionState conversionState, String statusMessage) { }

	private final User mListOwner;

	/** key := LISTSERV List name and title (the owner and access level info is the same for all lists anyway) */
	private final HashMap<ZListservListNameAndTitle, ZConversionInfo> mConversionStates = new HashMap<ZListservListNameAndTitle, ZConversionInfo>();

	private final Locale mScopeLocale;

	/** true if the conversion process has already been started */
	private transient boolean mStarted;

	/** true if the conversion process completed successfully during the current session */
	private transient boolean mSetSucceeded;

	/**
	 * Transient and only set by startConversions. createList formats the subscriber count with it,
	 * so createList must not run on a deserialized set before startConversions.
	 */
	private transient NumberFormat mNumberFormat;

	/**
	 *  Creates a new classic LISTSERV lists conversion set based on the given lists.
	 *  
	 *  @param listNamesAndTitles
	 *    Names and titles of all classic LISTSERV lists the listOwner administrates at the scope's LISTSERV hub.
	 *    
	 *  @param listOwner
	 *    The user who owns the LISTSERV lists and (predetermined, same for all lists) who should be the owner of the to be created Hosted LISTSERV Lists.
	 *    
	 *  @param scopeLocale
	 *    The locale of the scope.
	 */
	public ClassicListservListConversionSet(final TreeSet<ZListservListNameAndTitle> listNamesAndTitles, final User listOwner, final Locale scopeLocale) {
		mListOwner = listOwner;
		// Checked only when assertions are enabled.
		assert HostedUtil.isDatasetAdmin(mListOwner);
		for (final ZListservListNameAndTitle nameAndTitle : listNamesAndTitles) {
			// Every list starts as PENDING. Duplicates are already collapsed by the TreeSet.
			mConversionStates.put(nameAndTitle, new ZConversionInfo(ConversionState.PENDING));
		}
		mScopeLocale = scopeLocale;
	}

	public Vector<ConversionInfoPage> getConversionInfo(final ResourceBundle resources) {
		final Vector<ConversionInfoPage> result = new Vector<ConversionInfoPage>();

		// Iterates over a snapshot, so a conversion running in another request can keep replacing
		// entries meanwhile. The order of the result is the HashMap's and is unspecified.
		for (final Map.Entry<ZListservListNameAndTitle, ZConversionInfo> entry : new HashMap<ZListservListNameAndTitle, ZConversionInfo>(mConversionStates).entrySet()) {
			final ZListservListNameAndTitle nameAndTitle = entry.getKey();
			final ZConversionInfo conversionInfo = entry.getValue();

			final ConversionState state = conversionInfo.mConversionState;
			// Merge value 0 is the name-and-title object and merge value 1 is the state's
			// additional value.
			result.add(new ConversionInfoPage(nameAndTitle.mName, nameAndTitle.mTitle, state, conversionInfo.mConversionState.getStatusMessage(resources, nameAndTitle, conversionInfo.mAdditionalMergeValue)));
		}

		return result;
	}

	/**
	 *  Executes the stored conversion plan.
	 */
	public void startConversions(final HttpSession session)
	throws InternalServerException
	{
		final LUIResources resources = LUIMain.getBundle(mScopeLocale);
		// Stays true if the run ends with an exception; the finally block below resets it only
		// after success.
		mStarted = true;

		mNumberFormat = LUIMain.getNumberFormatter(PreferencesUser.getPreferences(mListOwner), mScopeLocale);

		/*
		 *  Find a folder to import all these lists into.
		 */
		final ListContainer parentFolder = findParentContainer(resources);

		try {
			// Cleared by the errors that abort the whole set. Remaining lists are then skipped and
			// keep their current state, but the loop still visits them and still stores the set
			// each time.
			boolean firstListConversionRound = true;

			try {
				// A snapshot of the keys; the loop body replaces map entries while iterating.
				for (final ZListservListNameAndTitle listNameAndTitle : (new Vector<ZListservListNameAndTitle>(mConversionStates.keySet()))) {
					try {
						try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
							if (firstListConversionRound) {
								/*
								 *  Make sure that each list is only processed once. The lists are iterated over a copy of the
								 *  HashMap's keys (see previous statement), so there is no reason to expect any modification.
								 *  Therefore, we can proceed without further synchronization at this time.
								 */
								final ZConversionInfo conversionInfo = mConversionStates.get(listNameAndTitle);
								// Finished lists are skipped on a rerun. Every other state,
								// including failures and ALREADY_IMPORTED, is attempted again.
								if ((conversionInfo.mConversionState == ConversionState.DONE)
									|| (conversionInfo.mConversionState == ConversionState.DONE_IN_SESSION)) {
									continue;
								}

								/*
								 *  Override the default form settings with appropriate values for the to be created list.
								 */
								final ListservListMigrationForm form = new ListservListMigrationForm();
								try {
									// Each state change is visible at once through
									// getConversionInfo, which shows progress to the user.
									mConversionStates.put(listNameAndTitle,  new ZConversionInfo(ConversionState.PREPARING));
									form.prepareForImportIntoExistingContainer(parentFolder, resources, mListOwner);
									form.setmOriginalNameOfImportedList(listNameAndTitle.mName);
									form.setNameOfNewList(listNameAndTitle.mName);
									// An empty suffix keeps the new list's name equal to the
									// classic list's name.
									form.setmListnameSuffix("");

									/*
									 *  Gather information about the list to be imported from LISTSERV
									 */
									mConversionStates.put(listNameAndTitle,  new ZConversionInfo(ConversionState.BUFFER_SUBSCRIBERS));
									readListSettingsAndSubscriberData(parentFolder, form);

									/*
									 *  Now create the list
									 */
									mConversionStates.put(listNameAndTitle, new ZConversionInfo(ConversionState.CREATE_LIST));
									final HostedListWarehouseTreeNodeContent newTreeViewNodeContent = createList(parentFolder, form, mListOwner, listNameAndTitle);
									try {
										final ExplorerTreeViewState explorerState = (session == null) ? null :
													ExplorerTreeUtil.getTreeViewFromSession(session);
										final TreeViewTree explorerTree = (explorerState == null) ? null :
														explorerState.getmTree();
										if (explorerTree != null) {
											final String selectCreatedListURL =
														LUIMain.getServerProtocolAndHost(mListOwner)
														+ LUIMain.getContext().getContextPath()
														+ "/explorerNavigation_selectNode.action;jsessionid=" + session.getId() + "?nodeSeqNo="
														+ explorerTree.getNodeSeqNoByContent(newTreeViewNodeContent);

											// The link selects the new list's node in this
											// session's explorer tree. It becomes the status
											// message's second merge value.
											mConversionStates.put(listNameAndTitle, new ZConversionInfo(ConversionState.DONE_IN_SESSION, selectCreatedListURL));
										} else {
											mConversionStates.put(listNameAndTitle, new ZConversionInfo(ConversionState.DONE));
										}
									} catch (IllegalStateException e) {
										mConversionStates.put(listNameAndTitle, new ZConversionInfo(ConversionState.DONE));
									}
								} catch (final ListservListHeaderParser.ZXIncompatibleListHeaderException e) {
									final StringBuilder messageText = new StringBuilder();
									final Iterator<ListservListHeaderParser.ZImportMessage> i = e.getMessages();
									// A null message iterator yields a generic "no further
									// information" text instead of an empty one.
									if (i != null) {
										while (i.hasNext()) {
											final ListservListHeaderParser.ZImportMessage message = i.next();

											// Messages are joined with ", ".
											if (!messageText.isEmpty()) {
												messageText.append(", ");
											}

											// Only messages with zero, one or two merge values are
											// rendered. A message with more adds nothing to the
											// text.
											if (message.mMergeValues.length == 0) {
												messageText.append(resources.getString(message.mResourceKey));
											} else if (message.mMergeValues.length == 1) {
												messageText.append(Util.format(resources, message.mResourceKey, new Object[] { message.mMergeValues[0] }));
											} else if (message.mMergeValues.length == 2) {
												messageText.append(Util.format(resources, message.mResourceKey, new Object[] { message.mMergeValues[0], message.mMergeValues[1] }));
											}
										}

										mConversionStates.put(listNameAndTitle, new ZConversionInfo(ConversionState.UNABLE_TO_IMPORT, messageText.toString()));
									} else {
										mConversionStates.put(listNameAndTitle, new ZConversionInfo(ConversionState.UNABLE_TO_IMPORT,
												resources.getString("hosted/listservList/listConversionsOverview.msg.noFurtherInformation")));
									}
								} catch (final ListservListFullDetailsParser.LISTSERVListNotAllowedForConversionException e) {
									mConversionStates.put(listNameAndTitle, new ZConversionInfo(ConversionState.UNAVAILABLE_FOR_IMPORT));
								} catch (final ZXListNotFoundAtLISTSERVException e) {
									mConversionStates.put(listNameAndTitle, new ZConversionInfo(ConversionState.LIST_DELETED));
								} catch (final HostedListservList.ZXListHeaderNotAcceptedByLISTSERVException e) {
									mConversionStates.put(listNameAndTitle, new ZConversionInfo(ConversionState.UNABLE_TO_CREATE, e.getMessage()));
								} catch (final ZXConflictingListFoundException e) {
									mConversionStates.put(listNameAndTitle, new ZConversionInfo(ConversionState.UNABLE_TO_CREATE,
											resources.getString("hosted/listservList.err.listAlreadyExistsAtLISTSERV")));
								} catch (final ListservListFullDetailsParser.LISTSERVListAlreadyInThisListContainerException e) {
									mConversionStates.put(listNameAndTitle, new ZConversionInfo(ConversionState.ALREADY_IMPORTED,
											parentFolder.getmName()));
								} catch (final ActionException e) {
									/*
									 *  This shouldn't happen but never mind.
									 */
									final ActionError firstError = e.getmSingleError();
									final Object[] mergeValues = firstError.getValues();

									String detailMessage;
									// Null, empty or more than two merge values all fall back to
									// the unformatted resource text.
									if ((mergeValues == null) || (mergeValues.length == 0) || (mergeValues.length > 2)) {
										detailMessage = resources.getString(firstError.getKey());
									} else if (mergeValues.length == 1) {
										detailMessage = Util.format(resources, firstError.getKey(), new Object[] { mergeValues[0] });
									} else {
										detailMessage = Util.format(resources, firstError.getKey(), new Object[] { mergeValues[0], mergeValues[1] });
									}

									mConversionStates.put(listNameAndTitle, new ZConversionInfo(ConversionState.ABORTED, detailMessage));

									/*
									 *  Stop processing the rest of the lists
									 */
									firstListConversionRound = false;
								} catch (final HostedListservList.ZXListservCommunicationException e) {
									mConversionStates.put(listNameAndTitle, new ZConversionInfo(ConversionState.ABORTED,
											resources.getString(e.getMessageKey())));
									LUIMain.sLogger.log(mListOwner, "Error while trying to convert classic LISTSERV lists: " + Util.getStackTrace(e));

									/*
									 *  Stop processing the rest of the lists
									 */
									firstListConversionRound = false;
								} catch (final ListservConnection.LISTSERVCommunicationFailedException e) {
									mConversionStates.put(listNameAndTitle, new ZConversionInfo(ConversionState.ABORTED,
											e.getMessage()));
									LUIMain.sLogger.log(mListOwner, "Error while trying to convert classic LISTSERV lists: " + Util.getStackTrace(e));

									/*
									 *  Stop processing the rest of the lists
									 */
									firstListConversionRound = false;
								} catch (final HostedListservList.ZXMaximumNumberOfLISTSERVListsReachedException e) {
									mConversionStates.put(listNameAndTitle, new ZConversionInfo(ConversionState.ABORTED,
											resources.getString("app.err.listHeaderNotAcceptedByLISTSERVBecauseLimitReached")));

									/*
									 *  Stop processing the rest of the lists
									 */
									firstListConversionRound = false;
								} catch (final Throwable e) {
									// The stack trace becomes HTML status text. The rethrow leaves
									// the loop: checked types are wrapped below, others propagate.
									// In both cases mSetSucceeded stays false, so the stored set
									// is kept.
									final String errorDetailsHTML =
											"<span class='plaintext'>"
											+ Util.makeWhitespaceViewable(Util.getStackTrace(e))
											+ "</span>";
									mConversionStates.put(listNameAndTitle, new ZConversionInfo(ConversionState.ABORTED, errorDetailsHTML));
									throw e;
								}
							}
						}
					} finally {
						/*
						 *  Store the current state of the conversion set after each list.
						 */
						try (@SuppressWarnings("hiding")
						final Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()) {
							LUIMain.getRegistry().put(LUIReg.Key.CLASSIC_LISTS_TO_CONVERT.subkeyForSingleOrGroup(mListOwner),
									LUIReg.Entry.make(mListOwner), this);
						} catch (final ZXObjectStoreException e) {
							LUIMain.sLogger.logAndNotify("Unable to perform automatic LISTSERV list conversion. Error was: " + Util.getStackTrace(e));
						}
					}
				}

				// Reached whenever the loop completes without an exception escaping. This includes
				// lists that ended in a failure state and rounds cut short by an abort.
				mSetSucceeded = true;

				if (session != null) {
					try {
						final PreferencesUser props = PreferencesUser.getFromSession(session);
						// Hides the notice about importable classic lists. The conversion has run,
						// so there is nothing left to advertise.
						props.putDefaultEntry(PreferencesUser.Key.HIDDEN__INFO_ABOUT_IMPORTABLE_CLASSIC_LISTS_HIDDEN, Boolean.TRUE);
					} catch (IllegalStateException e) {
						/*
						 *  Ignore -- it's not a problem if the preference cannot be stored for now.
						 */
					}
				}
			} catch (final ExceptionAwareIterator.IteratorException e) {
				// Wraps the cause, not the wrapper exception.
				throw new InternalServerException(e.getCause());
			} catch (final HostedListBase.ZXCreateHostedListException e) {
				throw new InternalServerException(e.getCause());
			} catch (final ZXObjectStoreException e) {
				throw new InternalServerException(e);
			} catch (final SQLException e) {
				throw new InternalServerException(e);
			} catch (final InvalidUsageException e) {
				throw new InternalServerException(e);
			} finally {
				// After success the stored conversion set of this owner is deleted and mStarted
				// reset. Otherwise both remain, and isStarted keeps returning true.
				if (mSetSucceeded) {
					mStarted = false;
					try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
						PendingClassicListservListsConversionTask.getInstance().deleteConversionSetOfScope(mListOwner);
					}
				}
			}
		} catch (final ZXObjectStoreException e) {
			// Also catches a store failure from deleteConversionSetOfScope in the finally block
			// above.
			throw new InternalServerException(e);
		}
	}

	public boolean isStarted() {
		return mStarted;
	}

	/**
	 *  Connects to the LISTSERV hub that hosts the classic LISTSERV list to be converted and reads all relevant information for the import of it
	 *  (list settings and all subscriber data).
	 *  
	 *  @param parentFolder
	 *    List container into which the list will be created.
	 *    
	 *  @param form
	 *    The LISTSERV List form object to fill with the data.
	 */
	private void readListSettingsAndSubscriberData(final ListContainer parentFolder, final ListservListMigrationForm form)
	throws InternalServerException, ZXListNotFoundAtLISTSERVException, ListservConnection.ListservIOException, ListservConnection.NoListservDefinedException,
	ListservListFullDetailsParser.LISTSERVListNotAllowedForConversionException, ListservListHeaderParser.ZXIncompatibleListHeaderException,
	ListservListFullDetailsParser.LISTSERVListAlreadyInThisListContainerException {
		/*
		 *  Clear previously read list header details before reading them again.
		 */
		form.resetBeforeReadingListHeaderDetails();

		// The command includes the client password and is sent as ISO-8859-1 bytes.
		final ScopeLevelListservConnector listServerConnector = ScopeLevelListservConnector.getConnector(mListOwner);
		final ListservConnection listAdminConnection = listServerConnector.getmListAdminConnection();

		final ListservConnection.TCPGUIResponseReader[] tcpGUIResponseReader = new ListservConnection.TCPGUIResponseReader[1];

		try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
			final ListservListFullDetailsParser detailParser;
			// The parser is built inside this try, and the socket and reader close before
			// form.readFullListDetails runs. So anything it needs from the stream must be read in
			// its constructor.
			try (ListservConnection.ListservSocket listSocket = listAdminConnection.getTCPGUISocket((""
			+ "GET "
			+ form.getmOriginalNameOfImportedList()
			+ " "
			+ "(DBMS"
			+ " "
			+ "NOLOCK"
			+ " "
			+ "MSG"
			+ " "
			+ "PW=" + listAdminConnection.getmConnectionInfo().mClientPassword).getBytes("ISO8859_1"), false, 0);
					ListservConnection.TCPGUIResponseReader twoCharSet = new ListservConnection.TCPGUIResponseReader(new ListservConnection.TCPGUISocketInputStreamReader(listSocket.getInputStream()))) {
				tcpGUIResponseReader[0] = twoCharSet;

				// The parent folder's sequence number lets the parser detect that the list was
				// already imported into this container.
				detailParser = new ListservListFullDetailsParser(parentFolder.getSeqNo(),
						tcpGUIResponseReader[0], form.getmOriginalNameOfImportedList(), mListOwner, new CacheScopeHubSettings(mListOwner));
			}

			form.readFullListDetails(detailParser);
		} catch (final ZXObjectStoreException e) {
			throw new InternalServerException(e);
		} catch (final IOException e) {
			throw new InternalServerException(e);
		} catch (final ExceptionAwareIterator.IteratorException e) {
			throw new InternalServerException(e.getCause());
		}
	}

	/**
	 *  Creates a Hosted LISTSERV List using the given list migration form and imports the subscribers buffered in the form.
	 *  
	 *  @param parentContainer
	 *    The list container to put the new list into.
	 *    
	 *  @param form
	 *    Migration settings to read the values from.
	 *    
	 *  @param adminUser
	 *    The user to act as the list owner and to use for database updates.
	 *    
	 *  @param originalListNameAndTitle
	 *    Name and title of the classic LISTSERV list, used to report the conversion state.
	 * 
	 *  @return  The explorer tree node content of the new Hosted LISTSERV List.
	 * 
	 *  @throws  ZXListservCommunicationException
	 *  @throws  MissingPostmasterPrivilegeException
	 *  @throws  NoListservDefinedException
	 *  @throws  ZXCreateHostedListException
	 */
	private HostedListWarehouseTreeNodeContent createList(final ListContainer parentContainer, final ListservListMigrationForm form,
	final User adminUser, final ZListservListNameAndTitle originalListNameAndTitle)
	throws InternalServerException, HostedListservList.ZXListservCommunicationException, ListservConnection.NoListservDefinedException, ZXConflictingListFoundException,
		ExceptionAwareIterator.IteratorException, SQLException, HostedListservList.ZXListHeaderNotAcceptedByLISTSERVException,
		HostedListBase.ZXCreateHostedListException, ZXObjectStoreException, ListservConnection.ListservIOException,
		ListservConnection.MissingPostmasterPrivilegeException, HostedListservList.ZXMaximumNumberOfLISTSERVListsReachedException, ListservConnection.BadListservCommandException,
		ListservConnection.BadListservPasswordException, ListservConnection.MissingListservPasswordException, ListservListHeaderParser.ZXIncompatibleListHeaderException {
		final HostedListWarehouseTreeNodeContent treeViewNodeContent;
		final int subscriberNameColumn = form.getmNameColumnIndex();

		try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
			final HostedListservList newList;
			// Lock order is the container first, then the new list. The second write-lock pair
			// further down keeps the same order.
			try (Sync.Lock lock = Sync.getWriteLock(parentContainer)) {
				LUIMain.sLogger.log(parentContainer, "Trying to create new hosted LISTSERV list '" + form.getmName() + "'");

				/*
				 *  Create a new empty list in the parent container.
				 */
				newList = new HostedListservList(parentContainer);
				try (Sync.Lock lock2 = Sync.getWriteLock(newList)) {
					// The list is stored with this phase, so a list whose subscribers have not
					// been imported yet can be told apart in stored data.
					newList.markImportPhase(ListservListImportPhase.HEADER_IMPORTED_SUBSCRIBERS_PENDING);

					/*
					 *  Initialize the empty new list with the (user-changeable) information of the form.
					 */
					newList.initFromMigrationForm(form, parentContainer.getmUserColumns(), parentContainer.getSeqNo(), adminUser);

					/*
					 *  Insert the new list into the database.
					 */
					parentContainer.addHostedList(newList);
					// The tree node is created before the container is stored. Any tree
					// preparation failure aborts before anything is persisted.
					treeViewNodeContent = prepareExplorerTree(parentContainer, newList);
					parentContainer.store(adminUser);
					LUIMain.sLogger.log(newList, "LISTSERV list created successfully");
				}
			}

			/*
			 *  Register the new list name for the scope's LISTSERV host in the list names table.
			 */
			final ScopeLevelListservConnector scopeLevelListservConnector = ScopeLevelListservConnector.getConnector(mListOwner);
			// The name is registered in its own connection and committed at once, outside the
			// container lock. The delete-on-failure cleanup below does not cover this step.
			final String host = scopeLevelListservConnector.getmScopeHubSettings().getListAdminConnection().mHost;
			final String listNameAtHost = HostedListservList.getLISTSERVListName(newList.getmName(), newList.getmListnameSuffix());
			try (Connection mainDBConnection = LUIMain.getMainDBConnection()) {
				HostedListservListNamesTable.get().registerListName(host, listNameAtHost, newList.getmSeqNo(), newList.getListContainerSeqNo(),
					false, mListOwner, mainDBConnection);
				mainDBConnection.commit();
			}

			LUIMain.sLogger.log(newList, "Created new hosted LISTSERV list '" + form.getNameOfNewList() + "' from import of LISTSERV list '"
				+ form.getmOriginalNameOfImportedList() + "'");

			/*
			 *  Import all subscriber data buffered in the form into the new list just created.
			 */
			final PersistentLargeObject subscribers = form.getSubscribers();
			final long numberOfSubscribers = subscribers.getNestedSize();
			// The count is shown with the owner's number format, for example 12345 as "12,345"
			// under an English locale.
			mConversionStates.put(originalListNameAndTitle, new ZConversionInfo(ConversionState.ADD_SUBSCRIBERS, mNumberFormat.format(numberOfSubscribers)));
			
			final ListContainer newListContainer = newList.getListContainer();
			// Keeps the subscriber buffer referenced while its stream is read.
			try (PLORefLocker l = new PLORefLocker(subscribers, LUIMain.sLogger);
				Connection c = LUIMain.getMainDBConnection()) {
				if (subscribers.getNestedSize() > 0) {
					LUIMain.sLogger.log(newList, "Importing " + numberOfSubscribers + " subscribers of non-hosted list at "
						+ scopeLevelListservConnector.getmListAdminConnection().getmConnectionInfo().mHost);

					final ListservListSubscriptionsIterator i = new ListservListSubscriptionsIterator(new DataInputStream(subscribers.getInputStream()), null);

					int subscribersImported = 0;
					while (i.hasNext()) {
						// Locks are taken again for each batch, so other work on the container and
						// list can run between batches.
						try (Sync.Lock lock3 = Sync.getReadLock(newListContainer);
							Sync.Lock lock4 = newListContainer.getDatabaseWriteLock();
							Sync.Lock lock5 = Sync.getReadLock(newList)) {
							/*
							 *  Import in batches of 1000, committing after each batch.
							 */
							for (int j=0; (j < 1000) && i.hasNext(); j++) {
								final var nextSubscriber = i.next();
								ListservListMigrationForm.importSubscriber(form, subscriberNameColumn, newList, newListContainer, c,
										nextSubscriber);

								subscribersImported++;

								if ((subscribersImported % 10000) == 0) {
									LUIMain.sLogger.log(newList, subscribersImported + " of " + numberOfSubscribers + " subscribers imported, still working...");
								}
							}
						} finally {
							// Runs in finally, so the rows of a batch that failed midway are
							// committed too. The cleanup below then deletes the whole list.
							c.commit();
						}
					}

					LUIMain.sLogger.log(newList, "Success: " + numberOfSubscribers + " subscribers imported");
				} else {
					LUIMain.sLogger.log(newList, "Importing non-hosted list at " + scopeLevelListservConnector.getmListAdminConnection().getmConnectionInfo().mHost
							+ " (no subscribers to import)");
				}

				/*
				 *  Mark the subscribers as imported and synchronize the list header with LISTSERV.
				 */
				try (Sync.Lock lock2 = Sync.getWriteLock(newListContainer);
					Sync.Lock writeLock = Sync.getWriteLock(newList)) {
					/*
					 * TODO:  This is another case of holding two write locks at the same time. Please check if we can fix this
					 */
					newList.markImportPhase(ListservListImportPhase.SUBSCRIBERS_IMPORTED_HEADER_PUT_PENDING);

					newList.store(adminUser, newListContainer.getmSeqNo(), newListContainer.getmUserColumns());
					newList.getAndSyncHeaderWithLISTSERV(scopeLevelListservConnector, HostedListservList.HeaderSyncMode.TRANSFER_CHANGES);

					/*
					 *  Now mark the import as finished.
					 */
					newList.markImportPhase(null);
					newList.store(adminUser, newListContainer.getmSeqNo(), newListContainer.getmUserColumns());

					LUIMain.sLogger.log(newList, "Non-hosted LISTSERV list and all its subscribers migrated successfully to Hosted LISTSERV List");
				}
			} catch (final HostedUtil.ZXSeqNoNotInContainer | HostedUtil.ZXSubscriberSeqNoChanged e) {
				throw new Error("Can not happen", e);
			} catch (HostedListservList.ZXMaximumNumberOfLISTSERVListsReachedException | ZXConflictingListFoundException | ListservConnection.ListservIOException |
				ListservConnection.BadListservCommandException | HostedListservList.ZXListHeaderNotAcceptedByLISTSERVException |
				ListservConnection.MissingPostmasterPrivilegeException | ListservConnection.MissingListservPasswordException |
				ListservConnection.BadListservPasswordException | ListservConnection.NoListservDefinedException |
				HostedListBase.ZXCreateHostedListException | InternalServerException | ExceptionAwareIterator.IteratorException | SQLException | ZXObjectStoreException | RuntimeException | Error | ListservListHeaderParser.ZXIncompatibleListHeaderException e) {
				LUIMain.sLogger.log(newList, "Deleting list to clean up a failed import, list remains unchanged at LISTSERV and can be re-imported.");

				try (Gatekeeper g2 = LUIMain.GATEKEEPER.enter();
					Sync.Lock lock2 = Sync.getWriteLock(newListContainer)) {
					newListContainer.checkIfHostedListExistsAndDelete(newList.getmSeqNo(), true, true);
				} catch (Throwable e2) {
					LUIMain.sLogger.logAndNotify(newList, "Unable to delete list when trying to clean up a failed import (will try again at restart): " + Util.getStackTrace(e)
							+ " Deletion error was: " + Util.getStackTrace(e2), null);
				}

				throw e;
			}
		}
		return treeViewNodeContent;
	}

	/**
	 *  Prepares the explorer tree to contain the given hosted list. If necessary, a node for the list's folder is created.
	 *  
	 *  @param parentFolder
	 *    The parent folder of the new list.
	 *    
	 *  @param newList
	 *    The new list to add.
	 *    
	 *  @return The newly created hosted list tree node.
	 *  
	 *  @throws  InternalServerException
	 */
	private HostedListWarehouseTreeNodeContent prepareExplorerTree(final ListContainer parentFolder, final @NotNull HostedListBase newList)
	throws InternalServerException {
		final DatasetsTree explorerTree = DatasetsTree.getForScope(mListOwner);

		try {
			// A fresh anchor for the folder, used only as a lookup key. The node's real content is
			// fetched by sequence number and updated.
			final DatasetTreeAnchorNodeContent listContainerDummyContent = new DatasetTreeAnchorNodeContent(parentFolder);
			explorerTree.prepareOrCreateTreeForDataset(parentFolder);

			final String datasetSeqNo = explorerTree.getNodeSeqNoByContent(listContainerDummyContent);
			final DatasetTreeAnchorNodeContent realContent = (DatasetTreeAnchorNodeContent) explorerTree.getNodeContent(datasetSeqNo);
			realContent.update(parentFolder);

			final HostedListWarehouseTreeNodeContent listNodeContent = new HostedListWarehouseTreeNodeContent(newList);
			explorerTree.createNode(datasetSeqNo, listNodeContent);
			return listNodeContent;
		} catch (final TreeViewTree.NodeNotFoundException e) {
			// prepareOrCreateTreeForDataset has just made the folder node available, so these
			// exceptions are treated as impossible.
			throw new Error("Not supposed to happen", e);
		} catch (final TreeViewNode.AddChildNotSupportedException e) {
			throw new Error("Not supposed to happen", e);
		} catch (final TreeViewNode.ChildInvalidInParentException e) {
			throw new Error("Not supposed to happen", e);
		}
	}

	/**
	 *  Obtains a parent list container for the new lists: the first default list group found for the scope, or a newly
	 *  created default list group if there is none.
	 */
	private @NotNull ListContainer findParentContainer(final ResourceBundle resources) throws InternalServerException {
		final ListContainerCache cache = LUIMain.getListContainerCache();

		// Returns the first default list group in the cache's order and skips entries that come
		// back null.
		final Iterator<String> i = cache.getEntrySeqNosOrdered(mListOwner);
		while (i.hasNext()) {
			final ListContainer metaContainer = cache.getEntry(mListOwner, i.next());

			if ((metaContainer != null) && metaContainer.isDefaultListGroup()) {
				return metaContainer;
			}
		}

		/*
		 *  There is no default group yet. Create one for the user.
		 */
		try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
			// Only reached when the scope has no default list group. The new group is stored
			// before it is returned.
			return ListContainer.createDefault(mListOwner, resources).store(mListOwner);
		}
	}

}
