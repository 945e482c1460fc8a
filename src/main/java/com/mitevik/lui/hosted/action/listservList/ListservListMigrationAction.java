/*
 * Migrates a list that lives at LISTSERV into a hosted list over several requests. performAction
 * picks one step by which request parameter is present: prepare a fresh migration form, read the
 * list's full details and subscribers in a background thread, build the hosted list editor form
 * for refinement, or finish by creating the list and importing its subscribers in a second
 * background thread. The steps share state through session attributes: the migration form, the
 * editor form, the current list container and hosted list, and a progress reporter that the
 * progress page polls. The finish step builds the editor form itself when the refine step was
 * skipped, and on failure it deletes the partly created list or its single-list container.
 */
package com.mitevik.lui.hosted.action.listservList;

import com.mitevik.lib.io.PLORefLocker;
import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.CompletionReporter;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.SimpleCompletionReporter;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.action.DeleteListContainerAction;
import com.mitevik.lui.hosted.action.HostedListActionBase;
import com.mitevik.lui.hosted.action.UserColumnsDefaultValuesEditor;
import com.mitevik.lui.hosted.form.HostedListForm;
import com.mitevik.lui.hosted.form.HostedListservListForm;
import com.mitevik.lui.hosted.form.ListservListImportSettingsForm;
import com.mitevik.lui.hosted.form.ListservListMigrationForm;
import com.mitevik.lui.hosted.model.CompletionVerification;
import com.mitevik.lui.hosted.model.ConversionVerification;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListservListFullDetailsParser;
import com.mitevik.lui.hosted.model.ListservListHeaderParser;
import com.mitevik.lui.hosted.model.ListservListSubscriptionsIterator;
import com.mitevik.lui.hosted.model.ZXConflictingListFoundException;
import com.mitevik.lui.hosted.model.ZXListNotFoundAtLISTSERVException;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;
import com.mitevik.lui.hosted.model.it019.ListservListImportPhase;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputValidatorFullName;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.model.CacheScopeHubSettings;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.ScopeLevelListservConnector;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 
 * Imports list header and details as well as subscribers of a list at LISTSERV
 * and converts it to a hosted list; see {@link ListservListMigrationForm}
 * 
 */
public class ListservListMigrationAction extends HostedListActionBase {

	/**
	 * Request parameter whose presence starts a new migration; its value must name a
	 * HostedListForm.ListContainerType constant.
	 */
	public static final String PARAM_NEW_LIST_CONTAINER_TYPE =
		"newListContainerType";
	
	/**
	 * Presence of this parameter starts the background read of the list header, details and
	 * subscribers from LISTSERV.
	 */
	public static final String PARAM_IMPORT_LIST_AND_SUBSCRIPTIONS =
		"importListAndSubscriptions";
	public static final String PARAM_REFINE_SETTINGS =
		"refineSettings";
	public static final String PARAM_FINISH_MIGRATION = "finishMigration";
	
	/**
	 * One static editor serves every request that carries none of the named parameters, so it is
	 * shared across requests and threads.
	 */
	private static UserColumnsDefaultValuesEditor sDefaultValuesEditor =
		new UserColumnsDefaultValuesEditor();


	/**
	 * Parameters are tested in a fixed order and the first one present wins; a request carrying
	 * both importListAndSubscriptions and finishMigration only reads. The catches cover only
	 * LISTSERV failures thrown on the request thread, because the background steps report their
	 * failures through the progress reporter instead.
	 */
	@Override
	public ActionForward performAction(ActionMapping pMapping,
			ActionForm pForm, HttpServletRequest pRequest,
			HttpServletResponse pResponse) throws InternalServerException,
			IOException, ServletException, ActionUserInputException,
			ActionException, InvalidUsageException {
		HttpSession session = pRequest.getSession();
		// Cancel is handled before the user is looked up and before the gatekeeper is entered.
		if (isCancelled(pRequest))
			return handleCancel(session, pMapping);
		// The user is read outside the try block so that the catch blocks can pass it to the
		// logger.
		User user = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
		// The gatekeeper is released when this block ends, even when a handler throws. The worker
		// threads started by the handlers enter their own gatekeeper, since this one closes as
		// soon as the progress forward is returned.
		try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
			ListservListMigrationForm form = (ListservListMigrationForm)pForm;
			if (pRequest.getParameter(PARAM_NEW_LIST_CONTAINER_TYPE) != null)
				return handlePrepareForImport(
						pRequest.getParameter(PARAM_NEW_LIST_CONTAINER_TYPE),
						pRequest.getSession(), user, pMapping);
			else if (pRequest.getParameter(PARAM_IMPORT_LIST_AND_SUBSCRIPTIONS) !=
				null)
				return handleReadListAndSubscribersFromLISTSERV(session, user,
						form, pMapping);
			else if (pRequest.getParameter(PARAM_REFINE_SETTINGS) != null)
				return handleRefineSettings(session, user, form, pMapping);
			else if (pRequest.getParameter(PARAM_FINISH_MIGRATION) != null)
				return handleFinish(session, user, form, pMapping);
			else
				return sDefaultValuesEditor.processRequest(pRequest,
					form.getmDefaultValuesForm(), pMapping.findForward(
						"migrate"));
		} catch (ListservConnection.NoListservDefinedException ex) {
			// A missing LISTSERV definition is not logged; its exception supplies its own
			// ActionException.
			throw ex.getActionException();
		} catch (ListservConnection.MissingListservPasswordException ex) {
			// The other three connection failures are logged and notified with a stack trace and
			// the session's activity backlog, then mapped to a message key for the user.
			LUIMain.sLogger.logAndNotify(user, "Error while working on "
					+ "migration of LISTSERV list: " +
					Util.getStackTrace(ex), (ActivityBacklog)session.getAttribute(
							SessionActivityBacklog.SESSION_KEY));
			throw new ActionException(new ActionError(
					"app.err.noLISTSERVPassword"));
		} catch (ListservConnection.BadListservPasswordException ex) {
			LUIMain.sLogger.logAndNotify(user, "Error while working on "
					+ "migration of LISTSERV list: " +
					Util.getStackTrace(ex), (ActivityBacklog)session.getAttribute(
							SessionActivityBacklog.SESSION_KEY));
			throw new ActionException(new ActionError(
					"app.err.incorrectLISTSERVPassword"));
		} catch (ListservConnection.ListservIOException ex) {
			LUIMain.sLogger.logAndNotify(user, "Error while working on "
					+ "migration of LISTSERV list: " +
					Util.getStackTrace(ex), (ActivityBacklog)session.getAttribute(
							SessionActivityBacklog.SESSION_KEY));
			throw new ActionException(new ActionError(
					"app.err.unableToTalkToLISTSERV"));
		}
	}

	/**
	 * Prepares the LISTSERV list migration form for importing a LISTSERV list
	 * by creating a new container for it or by adding it to an existing
	 * container
	 * @param pContainerTypeName String
	 * 		Must be one of the valid {@link HostedListForm.ListContainerType} values
	 * @param pSession {@link HttpSession}
	 * @param pUser {@link User}
	 * @param pMapping {@link ActionMapping}
	 * @return {@link ActionForward}
	 * @throws InternalServerException 
	 * @throws ListservIOException 
	 * @throws BadListservPasswordException 
	 * @throws ActionException 
	 * @throws MissingListservPasswordException 
	 * @throws NoListservDefinedException 
	 * @throws InvalidUsageException 
	 */
	private ActionForward handlePrepareForImport(
			@NotNull String pContainerTypeName, @NotNull HttpSession pSession,
			@NotNull User pUser, @NotNull ActionMapping pMapping)
			throws ListservConnection.ListservIOException,
			ListservConnection.BadListservPasswordException,
			InternalServerException, ActionException,
			ListservConnection.MissingListservPasswordException,
			ListservConnection.NoListservDefinedException, InvalidUsageException {
		// When safeValueOf yields null for the given name, the request is rejected as invalid
		// usage, so the switch below only sees real constants.
		HostedListForm.ListContainerType lct = Util.safeValueOf(
				HostedListForm.ListContainerType.class, pContainerTypeName);
		if (lct == null)
			throw new InvalidUsageException();
		// A non-null forward means hosted lists are not allowed for this user, and that page is
		// shown instead of the migration page.
		ActionForward fwd = ListContainer.verifyIfHLLsAllowed(pMapping, pUser,
				pSession);
		if (fwd != null)
			return fwd;
		// prepare the migration form
		ListservListMigrationForm form = new ListservListMigrationForm();
		// Both new-container types take the same path; EXISTING instead targets the container
		// currently held in the session.
		switch (lct) {
		case NEW_DEFAULT:
		case NEW_STANDARD:
			form.prepareForImportIntoNewContainer(lct,
					LUIMain.getBundle(pSession), pUser);
			break;
		case EXISTING:
			// EXISTING requires a ListContainer stored under ListContainer.SESSION_KEY, fetched
			// through getFromSessionSafely.
			form.prepareForImportIntoExistingContainer(
					(ListContainer)LUIMain.getFromSessionSafely(pSession,
							ListContainer.SESSION_KEY),
					LUIMain.getBundle(pSession), pUser);
			break;
		default:
			break; // cannot happen, see lct non-null-assertion above
		}
		// A fresh form replaces any earlier one under this key, so nothing from a previous
		// migration carries over; handleCancel and a successful finish remove the same key.
		pSession.setAttribute("listservListMigrationForm", form);
		// As at the start of a new list (SelectListContainerAction): the list form of another editing flow is removed,
		// so the finish uses the one that the refine step makes, or makes its own
		pSession.removeAttribute("hostedListservListForm");
		return pMapping.findForward("migrate");
	}
	
	
	/**
	 * Opens a TCP GUI connection to the LISTSERV mail address specified by
	 * the user, tries to parse the header and all subscriber addresses and
	 * shows an error message on failure; on success, displays the
	 * settings contained in the header so that the user can adjust and
	 * modify them
	 * 
	 * @param pSession
	 * @param pUser
	 * @param pForm
	 * @param pMapping
	 * @return
	 * @throws InternalServerException
	 */
	private ActionForward handleReadListAndSubscribersFromLISTSERV(
			final HttpSession pSession, final User pUser,
			final ListservListMigrationForm pForm, final ActionMapping pMapping)
			throws InternalServerException {
		// Cleared first so that results and messages from an earlier read do not mix with this
		// one.
		pForm.resetBeforeReadingListHeaderDetails();
		// The connection is obtained on the request thread and captured by the worker thread
		// below.
		final ListservConnection conn =
			ScopeLevelListservConnector.getConnector(pUser).getmListAdminConnection();
		// A one-element array lets both the lambda and the anonymous reporter share the reader,
		// which exists only after the worker thread opens the socket; captured locals must be
		// effectively final.
		final ListservConnection.TCPGUIResponseReader[] reader =
			new ListservConnection.TCPGUIResponseReader[1];
		// Progress is 0 until the reader is published, then bytes read over the maximum expected;
		// 250000 of 1000000 bytes gives 0.25.
		CompletionReporter rep = new CompletionReporter(
				"hosted/listservList/migrate.msg.importingSubscriberAddresses",
				true) {
			@SuppressWarnings("synthetic-access")
			@Override
			public double getProgress() {
				if (reader[0] == null)
					return 0.;
				else
					return reader[0].getBytesRead() /
						(double)reader[0].getMaxBytesToExpect();
			}
		};
		// Success and failure both return to the migration page, which then shows either the read
		// settings or the errors.
		rep.setAttribute(ProgressReporter.SUCCESS_FORWARD_KEY,
				pMapping.findForward("migrate"));
		rep.setAttribute(ProgressReporter.FAILURE_FORWARD_KEY,
				pMapping.findForward("migrate"));
		// The progress page looks up the reporter under this key; any earlier reporter in the
		// session is replaced.
		pSession.setAttribute(ProgressReporter.SESSION_KEY, rep);
		
		// read the list in a separate thread; the progress page polls the
		// reporter until it completes or fails
		final CompletionReporter fRep = rep;
		// The worker thread enters its own gatekeeper for the whole read.
		new Thread(() -> {
			try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
				LUIMain.sLogger.logSessionActivity(pSession, "Reading full details of "
						+ "non-hosted LISTSERV list " + pForm.getmOriginalNameOfImportedList());
				// The LISTSERV GET command carries the list name, the options shown and the client
				// password, encoded as ISO-8859-1 bytes.
				byte listCommand[] = ("GET " + pForm.getmOriginalNameOfImportedList() +
						" (DBMS NOLOCK MSG PW=" + conn.getmConnectionInfo().mClientPassword).
						getBytes("ISO8859_1");
				ListservListFullDetailsParser fdParser;
				// Socket and reader are closed when this block ends, so the parser must consume
				// everything it needs from the response inside the block.
				try (ListservConnection.ListservSocket socket = conn.getTCPGUISocket(listCommand, false, 0);
						ListservConnection.TCPGUIResponseReader r = new ListservConnection.TCPGUIResponseReader(
								new ListservConnection.TCPGUISocketInputStreamReader(socket.getInputStream()));) {
					// Publishing the reader lets getProgress start reporting real progress.
					reader[0] = r;
					// No container is in the session when importing into a new container; the
					// parser then gets a null sequence number.
					ListContainer container = (ListContainer)pSession.getAttribute(
							ListContainer.SESSION_KEY);
					String containerSeqNo = container == null ? null :
						container.getSeqNo();
					fdParser = new ListservListFullDetailsParser(containerSeqNo,
							reader[0], pForm.getmOriginalNameOfImportedList(),
							pUser, new CacheScopeHubSettings(pUser));
				} catch (ZXListNotFoundAtLISTSERVException ex) {
					// The list was deleted at LISTSERV: the chosen name is cleared, the selectable
					// lists are refreshed, and the condition is rethrown as a header exception so
					// the outer catch turns it into form errors.
					Vector<ListservListHeaderParser.ZImportMessage> umesVector = 
						new Vector<>();
					umesVector.add(new ListservListHeaderParser.ZImportMessage(
							"hosted/listservList/migrate.msg.selectedListHasBeenDeleted",
							pForm.getmOriginalNameOfImportedList()));
					pForm.setmOriginalNameOfImportedList(null);
					pForm.refreshAvailableLists(pUser);
					throw new ListservListHeaderParser.ZXIncompatibleListHeaderException(
							umesVector);
				} catch (ListservListFullDetailsParser.LISTSERVListAlreadyInThisListContainerException ex) {
					// The list is already in this container: the selectable lists are refreshed
					// but the chosen name is kept, so the message can name it.
					Vector<ListservListHeaderParser.ZImportMessage> umesVector = 
						new Vector<>();
					umesVector.add(new ListservListHeaderParser.ZImportMessage(
							"hosted/listservList/migrate.msg.selectedListAlreadyImported",
							pForm.getmOriginalNameOfImportedList()));
					pForm.refreshAvailableLists(pUser);
					throw new ListservListHeaderParser.ZXIncompatibleListHeaderException(
							umesVector);
				}
				
				// fill the form from the parsed details and add messages
				// about subscribers with invalid or missing names
				pForm.readFullListDetails(fdParser);
				// A positive count adds a message with the count and list name; 3 invalid names on
				// list X gives a message merged with "3" and "X". The message vector from the
				// parser may be null and is then created on demand.
				boolean usiNamesMet = fdParser.getmSubscribersWithInvalidName() > 0;
			    Vector<ListservListHeaderParser.ZImportMessage> umVector =
					fdParser.getmImportMessages();
			    if (usiNamesMet) {
					if (umVector == null)
						umVector = new Vector<>();
				   	umVector.add(new ListservListHeaderParser.ZImportMessage(
				   			"hosted/listservList/migrate.msg.subscribersWithInvalidName",
				   			String.valueOf(fdParser.getmSubscribersWithInvalidName()),
				   			pForm.getmOriginalNameOfImportedList()));
			    }
			    // The flag is set even when false, so a true value from an earlier read is
			    // cleared.
			    pForm.setmSubscribersWithInvalidNameFound(usiNamesMet);
			    boolean emptyNamesMet = fdParser.getmSubscribersWithoutName() > 0;
			    if (emptyNamesMet) {
					if (umVector == null)
						umVector = new Vector<>();
				   	umVector.add(new ListservListHeaderParser.ZImportMessage(
				   			"hosted/listservList/migrate.msg.subscribersWithoutName",
				   			String.valueOf(fdParser.getmSubscribersWithoutName()),
				   			pForm.getmOriginalNameOfImportedList()));
			    }
			    // Same treatment as the invalid-name flag, for subscribers with no name at all.
			    pForm.setmSubscribersWithoutNameFound(emptyNamesMet);
			   	
				// Stays null when the parser returned no messages and every subscriber had a valid
				// name.
				pForm.setmImportMessages(umVector);
				// Completion is signalled only after the form is filled, so the forward to the
				// migration page finds the parsed data.
				fRep.setInternalComplete();
				// Returning here keeps the success path clear of the failure catches that follow.
				return;
			// the next set of catches is for user input errors during header
			// parsing and conversion as well as for possible misconfiguration
			// errors (in case of LNDEFs)
			} catch (ListservListHeaderParser.ZXIncompatibleListHeaderException ex) {
				// report LISTSERV header parser problems
	    		ActionErrors actionErrors = new ActionErrors();
	   			// Each message becomes an ActionError under "errors", with its merge values passed
	   			// as replacement arguments; zero, one and two values are handled.
	   			Iterator<ListservListHeaderParser.ZImportMessage> iter =
	   				ex.getMessages();
	   			while (iter.hasNext()) {
	   				ListservListHeaderParser.ZImportMessage mes =
	   					iter.next();
					if (mes.mMergeValues.length == 0)
						actionErrors.add("errors", new ActionError(
								mes.mResourceKey));
					else if (mes.mMergeValues.length == 1)
						actionErrors.add("errors", new ActionError(
								mes.mResourceKey, mes.mMergeValues[0]));
					else if (mes.mMergeValues.length == 2)
						actionErrors.add("errors", new ActionError(
								mes.mResourceKey, mes.mMergeValues[0],
								mes.mMergeValues[1]));
	   			}
	    		// The list name is registered with the form as unable to import before the
	    		// reporter fails.
	    		pForm.registerListUnableToImport(
	    				pForm.getmOriginalNameOfImportedList());
				// The failure exception must be set before fail() so the progress page can show
				// it.
				fRep.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY,
						new ActionUserInputException(
								"hosted/listservList/migrate.errUnableToImport",
	    						actionErrors));
				fRep.fail();
	    	} catch (ListservListFullDetailsParser.LISTSERVListNotAllowedForConversionException ex) {
				// report a list that the LISTSERV header marks as not importable
	    		ActionErrors actionErrors = new ActionErrors();
    			// A general error plus a field marker that highlights the list selection field.
    			actionErrors.add("errors", new ActionError(
    					"hosted/listservList/migrate.err.listNotAvailableForImport"));
	    		actionErrors.add("mOriginalNameOfImportedList",
					new ActionError("app.err.fieldMarker"));
	    		// As with header errors, the list is registered as unable to import.
	    		pForm.registerListUnableToImport(
	    				pForm.getmOriginalNameOfImportedList());
				fRep.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY,
						new ActionUserInputException(actionErrors,
	    						pMapping.findForward("migrate")));
				fRep.fail();
			} catch (ListservConnection.NoListservDefinedException ex) {
				// The exception's own ActionException is passed through unchanged.
				fRep.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY,
						ex.getActionException());
				fRep.fail();
			} catch (ListservConnection.ListservIOException ex) {
				// The user sees a generic message, while the stack trace goes to the log and
				// notification.
				fRep.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY,
						new ActionException(new ActionError(
								"app.err.unableToTalkToLISTSERV")));
				LUIMain.sLogger.logAndNotify(pUser, Util.getStackTrace(ex),
						(ActivityBacklog)pSession.getAttribute(SessionActivityBacklog.SESSION_KEY));
				fRep.fail();
			} catch (Throwable ex) {
				// Catching Throwable means an unexpected failure still ends the reporter in a
				// failed state instead of leaving the progress page polling.
				fRep.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE,
						"Error importing subscriber addresses");
				fRep.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, ex);
				fRep.fail();
			}
		}).start();
		// The request returns at once with the progress page while the worker thread keeps
		// running.
		return pMapping.findForward("progress");
	}
	
	/**
	 * Builds the editor form from the migration form and sends the user to the hosted list details
	 * editor; handleFinish later picks up the stored editor form.
	 */
	private ActionForward handleRefineSettings(HttpSession pSession,
			User pUser, ListservListMigrationForm pForm, ActionMapping pMapping)
			throws InternalServerException, InvalidUsageException {
		HostedListservListForm edForm = prepareHostedListservListForm(pSession,
				pUser, pForm);
		pSession.setAttribute("hostedListservListForm", edForm);
		// Make sure all list/list container session objects from this app are removed,
		// as some might remain over from accessing them via the explorer while this
		// list migration editor is active (a new list/list container
		// will be auto-created with the FinishPage)
		pSession.removeAttribute(HostedListBase.SESSION_KEY);
		// The session container is removed only for a new container or standalone list; when
		// importing into an existing container it stays as the target.
		if (edForm.isListInNewContainerOrStandaloneList())
			pSession.removeAttribute(ListContainer.SESSION_KEY);
		return pMapping.findForward("listservListDetails");
	}

    /**
     * Builds the hosted LISTSERV list editor form from the settings read
     * by the migration form.
     */
	public static HostedListservListForm prepareHostedListservListForm(
			HttpSession pSession, CacheScope pScope,
			ListservListMigrationForm pMigrationForm)
			throws InternalServerException, InvalidUsageException {
		HostedListservListForm ret = new HostedListservListForm(
			false, pSession, pScope);
		// Display defaults use the session container for EXISTING and no container otherwise.
		if (pMigrationForm
				.getListContainerType() == HostedListForm.ListContainerType.EXISTING)
			ret.initInputControlDisplayDefaults(pSession,
				(ListContainer)LUIMain.getFromSessionSafely(pSession,
					ListContainer.SESSION_KEY));
		else
			ret.initInputControlDisplayDefaults(pSession, null);
		// Set here for all types; for new containers it is replaced below with a clone.
		ret.setmContainerUserColumns(pMigrationForm.getmContainerUserColumns());
		ret.resetUserColumnEditIndex();
		ret.refreshAvailableSelectionLists(pScope);
		ret.initSelectedTabIDs();
		ret.setmPublicDescription(pMigrationForm
				.getmPublicDescriptionOfImportedList());
		// pre-set imported list column definitions
		UserColumns listUserColumns;
		if (pMigrationForm
				.getListContainerType() == HostedListForm.ListContainerType.EXISTING)
			listUserColumns = pMigrationForm.getmListUserColumns();
		else {
			listUserColumns =
				(UserColumns)pMigrationForm.getmContainerUserColumns().clone();
			listUserColumns.addAll(pMigrationForm.getmListUserColumns());
			ret.setmContainerUserColumns((UserColumns)pMigrationForm
					.getmContainerUserColumns().clone());
		}
		ret.initializeNewUserColumnsAndDependingSettings(listUserColumns);
		ListservListImportSettingsForm srImportForm = ret
				.getmImportSettingsForm();
		srImportForm.setmImportedList(true);
		srImportForm.setmOriginalNameOfImportedList(pMigrationForm
				.getmOriginalNameOfImportedList());
		// The hosted list keeps the LISTSERV name with an empty suffix.
		ret.setmName(pMigrationForm.getmOriginalNameOfImportedList());
		ret.setmListnameSuffix("");
		ret.setmSubscribersWithInvalidNameFound(pMigrationForm
				.ismSubscribersWithInvalidNameFound());
		ret.setmSubscribersWithoutNameFound(pMigrationForm
				.ismSubscribersWithoutNameFound());
		ret.setmUseContainerNameFieldIndexes(pMigrationForm
				.ismUseContainerNameFieldIndexes());
		// An index of -1 means no name column and gives null; otherwise it is wrapped in a
		// one-element array, so 4 becomes {4}.
		if (pMigrationForm.getmNameColumnIndex() > -1)
			ret.setmNameColumnIndexes(new int[] {
					pMigrationForm.getmNameColumnIndex()});
		else
			ret.setmNameColumnIndexes(null);
		ret.getmImportSettingsForm().setSubscribersWithInvalidNameFound(
				pMigrationForm.ismSubscribersWithInvalidNameFound());
		// The list is always placed in a list container, never as a single-list form.
		ret.setListForSingleListContainer(false); // always use list containers
		ret.setListContainerType(pMigrationForm.getListContainerType());
        // The editor gets a clone of the imported header settings, not the migration form's own
        // object.
        ret.setmListservListHeader((ListservListHeaderWrapper)pMigrationForm
        		.getImportedSettings().clone());
		return ret;
	}
	
	/**
	 * Creates the new list or reuses a list container for the new list
	 *
	 * Just like {@link #prepareHostedListservListForm} needs it, the HLL
	 * editor form is set up by this method and used with
	 * {@link FinishPage#createList}; if any bean-to-form settings are added/removed
	 * or modified in here, make sure to touch HLL editors the same way
	 * 
	 * @param session
	 * @param user
	 * @param form
	 * @param mapping
	 * @return {@link ActionForward} of the progress page
	 * @throws ActionException
	 * @throws InvalidUsageException 
	 * @throws InternalServerException 
	 * @throws ActionUserInputException 
	 */
	private ActionForward handleFinish(final HttpSession session,
			final User user, final ListservListMigrationForm form, ActionMapping mapping)
			throws ActionException, InternalServerException, InvalidUsageException, ActionUserInputException {
		// Uses the editor form left by the refine step if present, else builds one. Name,
		// description, columns and header are then set again from the migration form, so those
		// values come from the migration form whichever path was taken.
		HostedListservListForm hllForm = (HostedListservListForm)session.getAttribute(
				"hostedListservListForm");
		if (hllForm == null)
			hllForm = prepareHostedListservListForm(session, user, form);
		// Indexes the combined columns, container columns first and list columns after; -1 means
		// no forced name column.
		int forcedNameColIndex = form.getmNameColumnIndex();

		// handle list creation
		HostedListservList hLL;
		// List creation runs on the request thread inside the gatekeeper; only the subscriber
		// import runs in the background.
		try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
			try {
				hllForm.setmName(form.getmOriginalNameOfImportedList());
				hllForm.setmListnameSuffix("");
				hllForm.setmPublicDescription(
						form.getmPublicDescriptionOfImportedList());
				hllForm.setmContainerUserColumns(form.getmContainerUserColumns());
				hllForm.setmUserColumns_Bean2Bean(form.getmListUserColumns());
				hllForm.setmListservListHeader(
		                (ListservListHeaderWrapper)form.getImportedSettings().clone());
				if (forcedNameColIndex > -1) {
					hllForm.setmNameColumnIndexes(new int[] { forcedNameColIndex });
					// if necessary, upgrade UCs input validators to FULL name input validators
					int containerUCsSize = hllForm.getmContainerUserColumns().sizeOfAll();
					// An index at or past the container column count points into the list columns;
					// with 2 container columns, index 3 selects list column 1, which gets a
					// full-name validator only if it has none.
					if (forcedNameColIndex >= containerUCsSize) {
						UserColumnDefinition ucDefinition = hllForm.getmUserColumns().
							getFromAll(forcedNameColIndex - containerUCsSize);
						if (ucDefinition.getmInputValidator() == null)
							ucDefinition.setmInputValidator(new UserColumnInputValidatorFullName());
					}
				} else
					hllForm.setmNameColumnIndexes(null);
				hllForm.setmOriginalUnparsedHeader(form.getmOriginalUnparsedHeader());
				// The list exists from here on, before any subscriber is imported, so every
				// failure in the worker thread below must remove it again.
				hLL = FinishPage.createList(hllForm, user, session, mapping, true);
				LUIMain.sLogger.logSessionActivity(session, hLL,
						"Created new hosted LISTSERV list '" +
						form.getNameOfNewList() +	"' from import of LISTSERV list '" +
						form.getmOriginalNameOfImportedList() + "'");
				session.setAttribute(HostedListBase.SESSION_KEY, hLL);
			} catch (ListContainer.HostedListNameAlreadyExistsInThisContainerException ex) {
				// A name clash sends the user to the explorer with a message; nothing was created.
				throw new ActionException("hosted.err", new ActionError(
						"hosted/listservList/migrate.err.listNameInUse"),
						mapping.findForward("explorer"));
			}
		}
		ScopeLevelListservConnector connector = ScopeLevelListservConnector.getConnector(user);
		// The subscribers read earlier are held in a persistent large object; its nested size is
		// the expected count and the reporter's total.
		PersistentLargeObject subObj = form.getSubscribers();
		final long subscribersExpected = subObj.getNestedSize();
		SimpleCompletionReporter rep = new SimpleCompletionReporter(
				"hosted/listservList/migrate.msg.addingSubscribers",
				subscribersExpected, true, true);
		// Success goes to the explorer, where the new list is visible; failure returns to the
		// migration page.
		rep.setAttribute(ProgressReporter.SUCCESS_FORWARD_KEY,
				mapping.findForward("explorer"));
		rep.setAttribute(ProgressReporter.FAILURE_FORWARD_KEY,
				mapping.findForward("migrate"));
		session.setAttribute(ProgressReporter.SESSION_KEY, rep);
		
		// import the subscribers in a separate thread; the progress page
		// polls the reporter until it completes or fails
		final SimpleCompletionReporter fRep = rep;
		final PersistentLargeObject sObject = subObj;
		final HostedListservList fHLL = hLL;
		// The container is captured once; later steps check that it still exists instead of
		// fetching it again.
		final ListContainer fContainer = hLL.getListContainer();
		new Thread(() -> {
			// Gatekeeper, subscriber object locker and database connection are closed in reverse
			// order when the thread's work ends.
			try (Gatekeeper g = LUIMain.GATEKEEPER.enter();
					PLORefLocker subscribersLocker =
						new PLORefLocker(sObject, LUIMain.sLogger);
					Connection conn = LUIMain.getMainDBConnection()) {
				// With no subscribers the loop is skipped, but the list is still stored and its
				// header synced below.
				if (sObject.getNestedSize() > 0) {
					LUIMain.sLogger.logSessionActivity(session, fHLL,
							"Importing " + subscribersExpected +" subscribers of non-hosted list at " +
							connector.getmListAdminConnection().getmConnectionInfo().mHost);
					// The iterator reads subscriber records from the large object's stream and is
					// also given the reporter.
					ListservListSubscriptionsIterator iter =
						new ListservListSubscriptionsIterator(
							new DataInputStream(sObject.getInputStream()), fRep);
					long imported = 0;
					// Subscribers are imported in batches of up to 1000, each holding read locks
					// on container and list and the container's database write lock, with a commit
					// after every batch; 2500 subscribers make batches of 1000, 1000 and 500 and
					// three commits.
					while (iter.hasNext()) {
						try (Sync.Lock listContListLock = Sync.getReadLock(fContainer);
								Sync.Lock listContDBLock = fContainer.
										getDatabaseWriteLock();
								Sync.Lock hllListLock = Sync.getReadLock(fHLL)) {
							for (int i = 0; i < 1000 && iter.hasNext(); i++) {
								// container and list may have been changed or deleted
								// meanwhile, so verify them before each subscriber
								verifyExistsAndHandleExceptions(fContainer, CompletionVerification.YES,
									ConversionVerification.LIST_ONLY, user, mapping);
								verifyExistsAndHandleExceptions(fHLL, CompletionVerification.YES,
									ConversionVerification.NONE, mapping);
								UserColumns createdHLLUserColumns = fHLL.getmUserColumns();

								// if the columns of the list container have been changed
								// since the HLL editor page was saved, require the user
								// to start over
								if (!fContainer.getmUserColumns().equalsIgnoreAttributes(
										form.getmContainerUserColumns(),
										UserColumnDefinition.Attribute.INPUT_VALIDATION))
									throw new ActionException(new ActionError(
											"hosted/listservList/migrate." +
											"err.listContainerColumnsChanged"),
											mapping.findForward("explorer"));
								// Checked only when assertions are enabled; single-list containers
								// are exempt from the column comparison.
								assert fContainer.getMembershipAreaMode() ==
									MembershipAreaMode.SINGLE ||
									createdHLLUserColumns.equalsIgnoreAttributes(
									form.getmListUserColumns(), UserColumnDefinition.
										Attribute.INPUT_VALIDATION) : "Can not happen because "
											+ "the list does not yet have a tree node";
								// Each subscriber is written through the migration form's static
								// helper on the shared connection and committed with its batch.
								ListservListMigrationForm.importSubscriber(form, forcedNameColIndex, fHLL, fContainer,
									conn, iter.next());
								imported++;
								// A progress line is logged at every multiple of 10000, so 25000
								// subscribers give lines at 10000 and 20000.
								if ((imported % 10000) == 0)
									LUIMain.sLogger.logSessionActivity(session, fHLL, imported +
											" of " + subscribersExpected + " subscribers imported, still working...");
							}
						} finally {
							// Because the commit is in finally, the subscribers of a batch that
							// throws are committed before the failure handling deletes the list.
							conn.commit();
						}
						// give other threads a chance between batches, as the
						// locks on list and container are held while importing
						Thread.yield();
					}
					// The logged count is the expected total, not the counter.
					LUIMain.sLogger.logSessionActivity(session, fHLL,
							"Success: " + subscribersExpected +
							" subscribers imported");
				} else {
					LUIMain.sLogger.logSessionActivity(session, fHLL,
							"Importing non-hosted list at " + connector.getmListAdminConnection().
							getmConnectionInfo().mHost + " (no subscribers to import)");
				}
				
				// mark the pending header put before syncing with LISTSERV so
				// that a failure can be handled at program restart
				try (Sync.Lock listContListLock = Sync.getWriteLock(fContainer)) {
					// The container is checked again under its write lock before the final store.
					verifyExistsAndHandleExceptions(fContainer, CompletionVerification.YES,
						ConversionVerification.LIST_ONLY, user, mapping);

					// double-check that the UCs have not been changed meanwhile,
					// otherwise refuse to store the list
					if (!fContainer.getmUserColumns().equalsIgnoreAttributes(
							form.getmContainerUserColumns(),
							UserColumnDefinition.Attribute.INPUT_VALIDATION))
						throw new ActionException(new ActionError(
								"hosted/listservList/migrate.err.listContainerColumnsChanged"),
								mapping.findForward("explorer"));

					// The list's write lock is nested inside the container's write lock, so both
					// are held across storing and header sync.
					try (Sync.Lock hllHeaderWriteLock = Sync.getWriteLock(fHLL)) {
						verifyExistsAndHandleExceptions(fHLL,
							CompletionVerification.YES, ConversionVerification.NONE,
							mapping);
						// Order is mark, store, sync, clear, store; if the sync fails, the stored
						// phase still reads as header put pending.
						fHLL.markImportPhase(ListservListImportPhase.
							SUBSCRIBERS_IMPORTED_HEADER_PUT_PENDING);
						fHLL.store(user, fContainer.getmSeqNo(), fContainer.getmUserColumns());
						fHLL.getAndSyncHeaderWithLISTSERV(connector,
							HostedListservList.HeaderSyncMode.TRANSFER_CHANGES);
						fHLL.markImportPhase(null);
						fHLL.store(user, fContainer.getmSeqNo(), fContainer.getmUserColumns());
						LUIMain.sLogger.logSessionActivity(session, fHLL,
								"Non-hosted LISTSERV list and all its subscribers "
								+ "migrated successfully to Hosted LISTSERV List");
						// The reporter completes before the migration form is removed, inside both
						// write locks.
						fRep.setInternalComplete();

						// finally, clean up
						session.removeAttribute(
							"listservListMigrationForm");
					}
				}
			} catch (HostedUtil.ZXSeqNoNotInContainer ex2) {
				// This Error propagates out of the thread's run method; the sibling catch clauses
				// below do not catch it, so the reporter is not failed here.
				throw new Error("Can not happen", ex2);
			} catch (HostedUtil.ZXSubscriberSeqNoChanged ex2) {
				throw new Error("Can not happen", ex2);
			} catch (HostedListActionBase.HostedListActionException ex2) {
				// Cleanup takes its own gatekeeper and the container write lock; if it fails, the
				// failure is logged with the original exception's stack trace and the original
				// exception is still reported.
				try (Gatekeeper g = LUIMain.GATEKEEPER.enter();
						Sync.Lock listContListLock = Sync.getWriteLock(fContainer)) {
					cleanupAfterError(session, fHLL, fContainer);
				} catch (Throwable ex3) {
					LUIMain.sLogger.logAndNotify(fHLL, "Unable to delete list when " +
							"trying to clean up failed import (will try again at " +
							"restart): " + Util.getStackTrace(ex2), (ActivityBacklog)
							session.getAttribute(SessionActivityBacklog.SESSION_KEY));
    			}
    			// The failed import is reported with the original exception, not with any cleanup
    			// error.
    			fRep.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY,
                        ex2);
    			fRep.fail();
			} catch (ActionException ex2) {
				// Same cleanup and reporting as for HostedListActionException.
				try (Gatekeeper g = LUIMain.GATEKEEPER.enter();
						Sync.Lock listContListLock = Sync.getWriteLock(fContainer)) {
					cleanupAfterError(session, fHLL, fContainer);
				} catch (Throwable ex3) {
					LUIMain.sLogger.logAndNotify(fHLL,
							"Unable to delete list when trying to clean "
							+ "up failed import (will try again at restart): "
							+ Util.getStackTrace(ex2),
							(ActivityBacklog)session.getAttribute(SessionActivityBacklog.SESSION_KEY));
				}
			    fRep.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, ex2);
				fRep.fail();
			} catch (HostedListservList.ZXMaximumNumberOfLISTSERVListsReachedException |
					ZXConflictingListFoundException | ListservConnection.ListservIOException |
					ListservConnection.BadListservCommandException |
					HostedListservList.ZXListHeaderNotAcceptedByLISTSERVException |
					ListservConnection.MissingPostmasterPrivilegeException |
					ListservConnection.MissingListservPasswordException |
					ListservConnection.BadListservPasswordException |
					ListservConnection.NoListservDefinedException |
					HostedListBase.ZXCreateHostedListException |
					InternalServerException | ExceptionAwareIterator.IteratorException |
					SQLException | ZXObjectStoreException | RuntimeException |
					Error | ListservListHeaderParser.ZXIncompatibleListHeaderException ex2) {
				// in these cases, delete the list and display an error message
				LUIMain.sLogger.logSessionActivity(session, fHLL,
						"Deleting list to clean up a failed import, list remains "
						+ "unchanged at LISTSERV and can be re-imported.");
				// Cleanup for every other listed failure, including runtime exceptions and Errors
				// raised inside the try, plus a log line and a failure message for the progress
				// page.
				try (Gatekeeper g = LUIMain.GATEKEEPER.enter();
						Sync.Lock listContListLock = Sync.getWriteLock(fContainer)) {
					cleanupAfterError(session, fHLL, fContainer);
				} catch (Throwable ex3) {
					LUIMain.sLogger.logAndNotify(fHLL,
							"Unable to delete list when trying to clean "
							+ "up a failed import (will try again at restart): "
							+ Util.getStackTrace(ex2),
							(ActivityBacklog)session.getAttribute(SessionActivityBacklog.SESSION_KEY));
				}
			    // Unlike the two catches above, this path also sets a log message on the reporter.
			    fRep.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE,
			    		"Error when importing subscribers from non-hosted LISTSERV list");
			    fRep.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, ex2);
				fRep.fail();
			}
		}).start();
		// The created list is already in the session; the progress page tracks the subscriber
		// import.
		return mapping.findForward("progress");
	}

	/**
	 * A container in single membership mode is deleted whole; otherwise the list is removed from
	 * the session and deleted from its container. Callers hold the gatekeeper and the container's
	 * write lock.
	 */
	private void cleanupAfterError(HttpSession session, HostedListservList fHLL,
			ListContainer fContainer) throws InternalServerException, InvalidUsageException {
		// a) delete the container if the conversion created a single-list container, or
		// b) remove the list object from the session so that the user
		//    cannot try to re-edit it, and delete the list from its container
		if (fContainer.getMembershipAreaMode() == MembershipAreaMode.SINGLE)
			DeleteListContainerAction.deleteContainer(fContainer,
					(User)session.getAttribute(
					User.SESSION_KEY), session);
		else {
			session.removeAttribute(HostedListBase.SESSION_KEY);
			fContainer.checkIfHostedListExistsAndDelete(fHLL.getmSeqNo(), true, true);
		}
	}
	
	/**
	 * Cancel removes only the migration form; the editor form stays until the next migration is
	 * prepared.
	 */
	private ActionForward handleCancel(HttpSession pSession,
			ActionMapping pMapping) {
		pSession.removeAttribute("listservListMigrationForm");
		return pMapping.findForward("explorer");
	}
	
}
