/*
 * Handles submission of the rename form for a hosted listserv list. It checks the session user,
 * the user's right and the name's syntax. Under the gatekeeper and write locks on the container
 * and then the list, it rechecks that both exist and looks for name clashes in the container, the
 * names table and the LISTSERV server. Inside a block synchronized on the names table it applies
 * the form to the model, refreshes the name registration, commits, updates the form timestamp and
 * explorer tree, and pushes the header to LISTSERV when the list is completely defined. Each
 * failure is translated into a user input, action or internal server exception.
 */
package com.mitevik.lui.hosted.action.listservList;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExplorerTreeViewAction;
import com.mitevik.lui.db.tables.HostedListservListNamesTable;
import com.mitevik.lui.hosted.action.HostedListActionBase;
import com.mitevik.lui.hosted.form.RenameHostedListservListForm;
import com.mitevik.lui.hosted.model.CompletionVerification;
import com.mitevik.lui.hosted.model.ConversionVerification;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListservListHeaderParser;
import com.mitevik.lui.hosted.model.ZXConflictingListFoundException;
import com.mitevik.lui.hosted.model.ZXRenameOfRevertableHLLRequiresConfirmationException;
import com.mitevik.lui.hosted.model.ZXUnableToRenameWhileSubscribersExistException;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.UserLevelListservConnector;
import com.mitevik.lui.model.it019.User;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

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
 * Supports the renaming of a hosted listserv list.
 *
 */
public class RenameHostedListservListAction extends HostedListActionBase
{

    /**
     * Returns the "cancel" forward when the form was cancelled, and otherwise the "success"
     * forward once the rename has been committed; every failure path throws instead of returning.
     */
    public ActionForward performAction(
        ActionMapping inMapping,
        ActionForm inForm,
        HttpServletRequest inRequest,
        HttpServletResponse inResponse)
        throws InternalServerException, IOException, ServletException, ActionUserInputException, 
               ActionException, InvalidUsageException
    {
        if (isCancelled(inRequest))
        {
            return inMapping.findForward("cancel");
        }
 
        HttpSession session = inRequest.getSession();
        User user = (User)session.getAttribute(User.SESSION_KEY);
        if (user == null)
        {
        	// Should have a user at this point (we are maintaining a session)
        	throw new InvalidUsageException();
        }
               
        verifyUserHasRight(session, null, null);
        
        // The form comes from the session attribute rather than from the inForm parameter.
        RenameHostedListservListForm form = (RenameHostedListservListForm)
        	session.getAttribute("renameHostedListservListForm");
        String name = form.getmName();
        
        String providerSuffix = form.getmListnameSuffix();
        
        // The name is judged together with the provider suffix; on failure the "mName" entry marks
        // the field and the "errors" entry carries the message with the HTML-encoded name.
        if (HostedListservList.isInvalidLISTSERVListName(name, providerSuffix))
        {
        	// Bail
    		ActionErrors errors = new ActionErrors();

    		errors.add(
    			"mName",
    			new ActionError("hosted/listservList/renameHostedListservList.err.fieldMarker"));
            errors.add(
                "errors",
                new ActionError(
                	"hosted/listservList/renameHostedListservList.err.invalidListservListName", 
                	Util.encodeHTMLString(name)));
            
            throw new ActionUserInputException("hosted/listservList/renameHostedListservList.err", errors);
        }
        // The combined LISTSERV name is what every later conflict check, registration and error
        // message uses.
        String listName = HostedListservList.getLISTSERVListName(name, providerSuffix);
        
        HostedListservList list = (HostedListservList)LUIMain.getFromSessionSafely(session, 
                                                                                   HostedListBase.SESSION_KEY);
        ListContainer container = list.getListContainer();

        // The gatekeeper is entered before the container lock, and the list lock is nested inside
        // it, so the container is always locked before the list; try-with-resources releases them
        // in reverse order on every exit, including thrown user errors.
        try (Gatekeeper gate = LUIMain.GATEKEEPER.enter();
             Sync.Lock writeLockContainer = Sync.getWriteLock(container)) {

            // Verify existence of the container.
            verifyExistsAndHandleExceptions(container, CompletionVerification.IGNORE, ConversionVerification.IGNORE, user, inMapping);
            // The container is verified before the list lock is taken, and the list only after it.
            try (Sync.Lock writeLockList = Sync.getWriteLock(list)) {
                // Verify existence after write lock of the object.
                verifyExistsAndHandleExceptions(list, CompletionVerification.IGNORE, ConversionVerification.IGNORE, inMapping);

                /*
                 * Verify that name does not conflict with an existing hosted listserv list in the same container.
                 */
                try {
                    container.validateHostedListName(listName, list);
                } catch (ListContainer.HostedListNameAlreadyExistsInThisContainerException e) {
                    // A clash within the same container becomes a user error that sends the user
                    // to the "general" forward.
                    throw new ActionUserInputException("hosted.err",
                            new ActionError("hosted.err.listNameInUse"),
                            inMapping.findForward("general"));
                }
                // The connection is closed automatically; database changes persist only through
                // the commit below.
                try (Connection conn = LUIMain.getMainDBConnection()) {
                    UserLevelListservConnector connector = UserLevelListservConnector.getConnector(user);

                    // The host of the user's send connection, paired with the list name, is the
                    // key for the names table lookup.
                    String hostName = connector.getmUserHubSettings().getSendConnection().mHost;
                    HostedListservListNamesTable listNamesTable = HostedListservListNamesTable.get();

                    // Threads that synchronize on this same table object cannot interleave between
                    // the conflict check and the registration refresh, so two renames to one name
                    // cannot both pass the check.
                    synchronized (listNamesTable) {
                        // A conflict is either a names table entry for this host and name (given
                        // the list's own sequence number) or an existing list of that name
                        // reported by the LISTSERV server; both end in the conflict handler below.
                        if (listNamesTable.isListFoundInTable(hostName, listName,
                                list.getmSeqNo(), conn) || connector.getmListAdminConnection().
                                getListservListDetails(listName) != null) {
                            throw new ZXConflictingListFoundException();
                        }

                        try {
                            // Applies the form, including the new name, to the list model; the two
                            // refusals caught here become user errors that name the list.
                            list.beanToModel(
                                    form, container.getmUserColumns(), container.getmSeqNo(),
                                    user, false, false, null, false);
                        } catch (ZXUnableToRenameWhileSubscribersExistException e) {
                            ActionErrors errors = new ActionErrors();
                            errors.add("errors",
                                    new ActionError("hosted/listservList.err.unableToRenameWhileSubscribersExist",
                                            Util.encodeHTMLString(listName)));
                            throw new ActionUserInputException("hosted/listservList/renameHostedListservList.err", errors);
                        } catch (ZXRenameOfRevertableHLLRequiresConfirmationException e) {
                            ActionErrors errors = new ActionErrors();
                            errors.add("errors",
                                    new ActionError("hosted/listservList.err.renameOfImportedHLLRequiresConfirmation",
                                            Util.encodeHTMLString(listName)));
                            throw new ActionUserInputException("hosted/listservList/renameHostedListservList.err", errors);
                        }

                        // The registration is refreshed only after beanToModel succeeds, so a
                        // refused rename leaves the table unchanged, and the commit right after
                        // persists it.
                        listNamesTable.refreshListNameRegistration(
                                listName, list.getmSeqNo(), container.getmSeqNo(), conn);
                        conn.commit();

                        /*
                         * Reflect the new modification time stamp
                         * into the form
                         */
                        form.setmModificationTimestamp(list.getmModificationTimestamp());
                        // The explorer's selected node, the renamed list, shows the new name.
                        ExplorerTreeViewAction.handleListChanges(ExplorerTreeUtil.getTreeViewFromSession(session), list);

                        // Lists that are not yet completely defined skip the LISTSERV header
                        // transfer and are renamed only in the model and the names table.
                        if (list.isCompletelyDefined()) {
                            list.getAndSyncHeaderWithLISTSERV(
                                    connector, HostedListservList.HeaderSyncMode.TRANSFER_CHANGES);
                        }
                    }
                } catch (HostedListBase.ZXRequiredDataMissingException e) {
                    assert false
                            : "This will not be thrown because the required data are not on this web page";
                } catch (ActionFormModelBase.ModelExternallyModifiedException e) {
                    // External modification and, below, an ongoing backup are both reported as
                    // user errors using the exception's own message key.
                    throw new ActionUserInputException(
                            "hosted.err", new ActionError(e.getMessageKey())
                    );
                } catch (HostedObjectBase.HostedObjectIsBeingBackedUpException e) {
                    throw new ActionUserInputException(
                            "hosted.err", new ActionError(e.getMessageKey())
                    );
                } catch (HostedUtil.ZXHostedObjectNotEditable e) {
                    assert false : "Not supposed to happen here";
                } catch (ZXConflictingListFoundException e) {
                    // Raised by the names table or LISTSERV conflict check above.
                    ActionErrors errors = new ActionErrors();

                    /*
                     * Add an entry for the name property; doing this
                     * will cause the name field to be marked as
                     * having an error.
                     */
                    errors.add(
                            "mName",
                            new ActionError("hosted/listservList/renameHostedListservList.err.fieldMarker"));


                    errors.add(
                            "errors",
                            new ActionError(
                                    "hosted/listservList/renameHostedListservList.err.nameConflictsWithExistingList",
                                    listName));

                    throw new ActionUserInputException("hosted/listservList/renameHostedListservList.err", errors);
                } catch (ListservConnection.NoListservDefinedException e) {
                    // The exception supplies its own ActionException.
                    throw e.getActionException();
                } catch (ListservConnection.ListservIOException |
                        ListservConnection.BadListservCommandException |
                        HostedListservList.ZXListservCommunicationException e) {
                    // Each LISTSERV failure from here on is logged against the session and list
                    // with its stack trace, then reported as an ActionException; the handlers
                    // differ only in the message key.
                    LUIMain.sLogger.logSessionActivity(
                            session,
                            list,
                            "Unable to rename hosted listserv list: "
                                    + Util.getStackTrace(e));

                    throw new ActionException(
                            "hosted.err",
                            new ActionError("app.err.unableToTalkToLISTSERV"));
                } catch (ListservConnection.MissingListservPasswordException e) {
                    LUIMain.sLogger.logSessionActivity(
                            session,
                            list,
                            "Unable to rename hosted listserv list: "
                                    + Util.getStackTrace(e));

                    throw new ActionException(
                            "hosted.err",
                            new ActionError("app.err.noLISTSERVPassword"));
                } catch (ListservConnection.MissingPostmasterPrivilegeException e) {
                    LUIMain.sLogger.logSessionActivity(
                            session,
                            list,
                            "Unable to rename hosted listserv list: "
                                    + Util.getStackTrace(e));

                    throw new ActionException(
                            "hosted.err",
                            new ActionError("app.err.missingPostmasterPrivilege"));
                } catch (ListservConnection.BadListservPasswordException e) {
                    LUIMain.sLogger.logSessionActivity(
                            session,
                            list,
                            "Unable to rename hosted listserv list: "
                                    + Util.getStackTrace(e));

                    throw new ActionException(
                            "hosted.err",
                            new ActionError("app.err.incorrectLISTSERVPassword"));
                } catch (HostedListservList.ZXListHeaderNotAcceptedByLISTSERVException e) {
                    LUIMain.sLogger.logSessionActivity(
                            session,
                            list,
                            "Unable to rename hosted listserv list: "
                                    + Util.getStackTrace(e));

                    throw new ActionException(
                            "hosted.err",
                            new ActionError("app.err.listHeaderNotAcceptedByLISTSERV"));
                } catch (HostedListservList.ZXMaximumNumberOfLISTSERVListsReachedException e) {
                    LUIMain.sLogger.logSessionActivity(
                            session,
                            list,
                            "Unable to rename hosted listserv list: "
                                    + Util.getStackTrace(e));

                    throw new ActionException(
                            "hosted.err",
                            new ActionError("app.err.listHeaderNotAcceptedByLISTSERVBecauseLimitReached"));
                } catch (SQLException e) {
                    // SQL failures, including one from the commit, become an internal server
                    // error.
                    throw new InternalServerException(
                            "Error renaming conflicting LISTSERV list", e);
                } catch (ListservListHeaderParser.ZXIncompatibleListHeaderException e) {
                }
            }
        } catch (HostedListActionException e) {
            // The caught exception carries both the error key and the forward, and the rethrow
            // passes them through unchanged.
            throw new ActionException(new ActionError(e.mErrorType.mErrorKey), e.mErrorForward);
        }
        
        return inMapping.findForward("success");
    }

}
