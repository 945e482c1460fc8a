/*
 * Handles one user action on a data importer that belongs either to the hosted list in the session
 * or, when no list is there, to the list container itself. performAction checks the BROWSE right,
 * takes the gatekeeper and read locks on the container and the target object, looks up the
 * importer from the seqNo parameter and dispatches on the UserAction parameter to one handler.
 * Most handlers check the ADD_REMOVE right, reject a missing importer with the importerDeleted
 * error and synchronize on the importer before reading or changing it. Changes are persisted
 * through importer.store with the container seqNo, the optional list seqNo and the owner. Handlers
 * return the importer list, the launch history page, an upload page or the edit wizard.
 */
package com.mitevik.lui.hosted.action.upload;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.servlet.ServletUtil;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.SelectedObjectNotFoundException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.hosted.action.HostedListActionBase;
import com.mitevik.lui.hosted.form.UploadSubscribersForm;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ImportTargetType;
import com.mitevik.lui.hosted.model.ImportType;
import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedDataImportLaunchHistory;
import com.mitevik.lui.hosted.model.it030.HostedDataImporter;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ImportSourceType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.TriggerableAction;
import com.mitevik.lui.model.it019.User;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class HostedDataImporterAction
extends ExceptionAwareAction
{

    /**
     * Request values that choose which handler performAction calls; the constant's name arrives in
     * the request parameter named by USER_ACTION.
     */
    public enum UserAction {
        SELECT_FOR_EDIT,
        ENABLE,
        DISABLE,
        LAUNCH,
        DELETE,
        VIEW_HISTORY,
        CUT_HISTORY_HERE,
        CREATE_NEW_TOKEN;
    }

    /**
     * The parameter name is the enum's simple name, so requests send it as UserAction=LAUNCH and
     * so on.
     */
    public static final String USER_ACTION = UserAction.class.getSimpleName();

    /**
     * Carries the importer's sequence number in the request, and is appended again to the forward
     * for the history page.
     */
    public static final String SEQ_NO_PARAM = "seqNo";

    /**
     * Used only by CUT_HISTORY_HERE; the value must parse as a long.
     */
    public static final String LAUNCH_TIME_PARAM = "launchTime";

    public HostedDataImporterAction() {
    }

    @Override
    public ActionForward performAction(
            ActionMapping mapping,
            ActionForm actionForm,
            HttpServletRequest request,
            HttpServletResponse response)
        throws InternalServerException, IOException, ServletException,
            ActionUserInputException, ActionException, InvalidUsageException,
            SelectedObjectNotFoundException, ZXObjectStoreException
    {
        // Cancel goes back to the importer list before any session lookup or rights check.
        if (isCancelled(request)) {
            return mapping.findForward("hostedDataImporters");
        }
        HttpSession httpSession = request.getSession();
        ListContainer listContainer = (ListContainer)LUIMain.getFromSessionSafely(
            httpSession,
            ListContainer.SESSION_KEY
        );
        // BROWSE is checked for every action; each handler except view-history also requires
        // ADD_REMOVE.
        HostedListActionBase.verifyUserHasRight(httpSession, ListContainerCollaboration.Right.BROWSE, listContainer);
        HostedListBase hostedListBase = (HostedListBase)httpSession.getAttribute(HostedListBase.SESSION_KEY);
        // A hosted list in the session takes precedence: its importers import subscribers. Without
        // one, the container's own importers are used and import members.
        HostedObjectBase hostedObject = hostedListBase != null ? hostedListBase : listContainer;
        ImportType importType = (hostedListBase != null) ? ImportType.SUBSCRIBERS_IMPORTER : ImportType.MEMBERS_IMPORTER;
        // Resources close in reverse order, so the object lock is released first, then the
        // container lock, then the gatekeeper. These are read locks only; changes to an importer
        // are guarded by synchronizing on the importer itself.
        try (
            Gatekeeper ltk = LUIMain.GATEKEEPER.enter();
            Sync.Lock containerLock = Sync.getReadLock(listContainer);
            Sync.Lock objectLock = Sync.getReadLock(hostedObject);
        ) {
            String importerSeqNo = LUIMain.getFromRequestSafely(request, SEQ_NO_PARAM);
            // The importer can be null, for example when the seqNo names an importer that no
            // longer exists; each handler decides how to treat that.
            HostedDataImporter importer = hostedObject.getImporter(importerSeqNo);
            UserAction userAction = ServletUtil.getRequestEnum(UserAction.class, USER_ACTION, request);
            switch (userAction) {
                case ENABLE :
                    return handleEnable(importer, listContainer, hostedObject, httpSession, mapping);
                case DISABLE:
                    return handleDisable(importer, listContainer, hostedObject, httpSession, mapping);
                case LAUNCH:
                    return handleLaunch(importer, listContainer, hostedObject, importType, httpSession, mapping);
                case VIEW_HISTORY:
                    return handleViewHistory(importer, importerSeqNo, mapping, httpSession);
                case CUT_HISTORY_HERE:
                    return handleCutHistory(importer, listContainer, hostedObject, importerSeqNo, request, httpSession, mapping);
                case CREATE_NEW_TOKEN:
                    return handleCreateNewToken(importer, listContainer, hostedObject, httpSession, mapping);
                case DELETE:
                    return handleDelete(importer, listContainer, hostedObject, httpSession, mapping);
                case SELECT_FOR_EDIT:
                    return handleSelectForEdit(importer, listContainer, hostedListBase, importType, httpSession, mapping);
                // Reached only for a constant that has no case above.
                default:
                    throw new InvalidUsageException();
            }
        } catch (ListContainer.RequiredListForSingleListModeNotFoundException e) {
            // handleSelectForEdit declares this exception, and here it is reported to the user as
            // invalid usage.
            throw new InvalidUsageException();
        }
    }

    /**
     * Importers with a DB source or a just-in-time CSV file start at once on a launch thread. For
     * any other importer the user must upload a file first, so they are sent to an upload form
     * prefilled from the importer's settings.
     */
    private ActionForward handleLaunch(
        HostedDataImporter importer,
        ListContainer listContainer,
        HostedObjectBase hostedObject,
        ImportType importType,
        HttpSession httpSession,
        ActionMapping mapping
    ) throws InvalidUsageException, ActionException, InternalServerException, ActionUserInputException {
        User user = (User)LUIMain.getFromSessionSafely(httpSession, User.SESSION_KEY);
        HostedListActionBase.verifyUserHasRight(httpSession, ListContainerCollaboration.Right.ADD_REMOVE, listContainer);
        if (importer == null) {
            throw new ActionException(
                "hosted/upload/importers.err",
                new ActionError("hosted/upload/importers.err.importerDeleted"),
                mapping.findForward("hostedDataImporters")
            );
        }
        // Holding the importer's monitor makes the running and enabled checks and the thread start
        // one step with respect to the other handlers that lock the same importer.
        synchronized (importer) {
            // When the source is DB, the || short-circuits and getmCSVFile is not evaluated.
            if (importer.getmImportSourceType() == ImportSourceType.DB
                    || importer.getmCSVFile().isJustInTime()) {
                // An existing reporter that is not complete marks a running import. A null
                // reporter means no launch has been recorded, so launching is allowed.
                if (importer.getProgressReporter() != null
                        && !importer.getProgressReporter().isComplete()) {
                    throw new ActionException(
                            "hosted/upload/importers.err",
                            new ActionError("hosted/upload/importers.err.unableToLaunchRunningImporter"),
                            mapping.findForward("hostedDataImporters"));
                }
                // Disabled importers cannot be launched by hand, but they can still be edited or
                // deleted.
                if (!importer.ismEnabled()) {
                    throw new ActionException(
                            "hosted/upload/importers.err",
                            new ActionError("hosted/upload/importers.err.unableToLaunchDisabledImporter"),
                            mapping.findForward("hostedDataImporters"));
                }
                try {
                    importer.startLaunchThread(
                            hostedObject,
                            httpSession,
                            mapping,
                            user,
                            null,
                            null,
                            null,
                            null);
                } catch (TriggerableAction.ActionNotExecutableException e) {
                    // shouldn't happen
                    throw new Error("not supposed to happen");
                }
                // The launch continues on its own thread, so the user returns to the list at once.
                return mapping.findForward("hostedDataImporters");
            }
            try {
                UploadSubscribersForm uploadSubscribersForm;
                String mapping2Forward;
                // The cast in the else branch holds because SUBSCRIBERS_IMPORTER is chosen only
                // when a hosted list is in the session, and hostedObject is then that list.
                if (importType == ImportType.MEMBERS_IMPORTER) {
                    // uploading into list container
                    uploadSubscribersForm = new UploadSubscribersForm(
                        listContainer,
                        importType,
                        true);
                    mapping2Forward = "uploadContainerCSVForLaunch";
                } else {
                    // uploading into hosted list
                    uploadSubscribersForm = new UploadSubscribersForm(
                        (HostedListBase)hostedObject,
                        importType,
                        true);
                    mapping2Forward = "uploadListCSVForLaunch";
                }
                // Copies the importer's settings into the form and into its default-values
                // subform, so the upload page starts from the saved configuration.
                importer.modelToBean(uploadSubscribersForm);
                importer.modelToBean(uploadSubscribersForm.getmDefaultValuesForm());
                // The edit wizard uses the same session key, so preparing a launch replaces any
                // form the wizard had there.
                httpSession.setAttribute(
                    "uploadSubscribersForm",
                     uploadSubscribersForm);
                return mapping.findForward(mapping2Forward);

            } catch (ListContainer.RequiredListForSingleListModeNotFoundException e) {
                // The container was already resolved in performAction, so this exception here is
                // treated as a server fault, not as bad input.
                throw new InternalServerException("Unexpected ListContainer state", e);
            }
        }
    }

    /**
     * Removes launch history entries up to a given launch time, persists the importer, then shows
     * the trimmed history.
     */
    private ActionForward handleCutHistory(
        HostedDataImporter importer,
        ListContainer listContainer,
        HostedObjectBase hostedObject,
        String importerSeqNo,
        HttpServletRequest request,
        HttpSession httpSession,
        ActionMapping mapping
    ) throws InvalidUsageException, ActionException, InternalServerException {
        HostedListActionBase.verifyUserHasRight(httpSession, ListContainerCollaboration.Right.ADD_REMOVE, listContainer);
        if (importer == null) {
            throw new ActionException(
                "hosted/upload/importers.err",
                new ActionError("hosted/upload/importers.err.importerDeleted"),
                mapping.findForward("hostedDataImporters")
            );
        }
        // Store arguments are gathered before locking. The list seqNo stays null for an importer
        // that belongs to the container.
        CacheScope owner = hostedObject.getmOwner();
        String containerSeqNo = hostedObject.getListContainerSeqNo();
        String hostedListSeqNo = null;
        if (hostedObject instanceof HostedListBase) {
            hostedListSeqNo = hostedObject.getmSeqNo();
        }
        synchronized (importer) {
            // The history is not trimmed while an import is running.
            if (importer.getProgressReporter() != null
                    && !importer.getProgressReporter().isComplete()) {
                throw new ActionException(
                    "hosted/upload/importers.err",
                    new ActionError("hosted/upload/importers.err.unableToEditRunningImporter"),
                    mapping.findForward("hostedDataImporters"));
            }
            String launchTimeStr = request.getParameter(LAUNCH_TIME_PARAM);
            // A missing or non-numeric launchTime, such as "abc", ends in the same
            // InvalidUsageException.
            if (launchTimeStr == null) {
                throw new InvalidUsageException();
            }
            long launchTime;
            try {
                launchTime = Long.parseLong(launchTimeStr);
            } catch (NumberFormatException e) {
                throw new InvalidUsageException();
            }
            // The history is trimmed on the live importer before store, so the persisted importer
            // includes the cut.
            importer.getmLaunchHistory().removeEntriesAtOrOlderThan(launchTime);
            importer.store(containerSeqNo, hostedListSeqNo, owner);
            // The session gets the result of clone(), not the live history object the importer
            // keeps using.
            httpSession.setAttribute(
                HostedDataImportLaunchHistory.VIEW_HISTORY_CLONE_SESSION_KEY,
                importer.getmLaunchHistory().clone());
            // Appends the seqNo query to the configured path: a path "/history.do" with seqNo 7
            // gives "/history.do?seqNo=7". The seqNo is concatenated as received.
            return
                    new ActionForward(
                            mapping.findForward("hostedDataImporterLaunchHistory").getPath() + "?"
                                    + SEQ_NO_PARAM + "=" + importerSeqNo);
        }
    }

    /**
     * Replaces the importer's security token and persists it. Unlike delete, edit and cut-history,
     * this does not check whether an import is running.
     */
    private ActionForward handleCreateNewToken(
        HostedDataImporter importer,
        ListContainer listContainer,
        HostedObjectBase hostedObject,
        HttpSession httpSession,
        ActionMapping mapping
    ) throws InvalidUsageException, ActionException, InternalServerException, ZXObjectStoreException {
        HostedListActionBase.verifyUserHasRight(httpSession, ListContainerCollaboration.Right.ADD_REMOVE, listContainer);
        if (importer == null) {
            throw new ActionException(
                "hosted/upload/importers.err",
                new ActionError("hosted/upload/importers.err.importerDeleted"),
                mapping.findForward("hostedDataImporters")
            );
        }
        CacheScope owner = hostedObject.getmOwner();
        String containerSeqNo = hostedObject.getListContainerSeqNo();
        String hostedListSeqNo = null;
        if (hostedObject instanceof HostedListBase) {
            hostedListSeqNo = hostedObject.getmSeqNo();
        }
        synchronized (importer) {
            importer.createNewSecurityToken();
            importer.store(containerSeqNo, hostedListSeqNo, owner);
            return
                    mapping.findForward("hostedDataImporters");
        }
    }

    private ActionForward handleViewHistory(
        HostedDataImporter importer,
        String importerSeqNo,
        ActionMapping mapping,
        HttpSession httpSession
    ) throws ActionException {
        // Only a missing importer is rejected here; a running import does not block viewing.
        if (importer == null) {
            throw new ActionException(
                "hosted/upload/importers.err",
                new ActionError("hosted/upload/importers.err.importerDeleted"),
                mapping.findForward("hostedDataImporters")
            );
        }
        // Read-only, so no ADD_REMOVE check and no importer lock. An importer never launched has no
        // history yet; the page shows an empty one as not launched.
        httpSession.setAttribute(
            HostedDataImportLaunchHistory.VIEW_HISTORY_CLONE_SESSION_KEY,
            importer.getmLaunchHistory() == null ? new HostedDataImportLaunchHistory() : importer.getmLaunchHistory().clone());
        // Builds the same history URL as handleCutHistory, so both actions land on one page.
        return
            new ActionForward(
                mapping.findForward("hostedDataImporterLaunchHistory").getPath() + "?"
                    + SEQ_NO_PARAM + "=" + importerSeqNo);
    }

    /**
     * Fills the edit wizard's form from the importer and brings its column mapping up to date with
     * the target's current columns.
     */
    private ActionForward handleSelectForEdit(
        HostedDataImporter importer,
        ListContainer listContainer,
        HostedListBase hostedListBase,
        ImportType importType,
        HttpSession httpSession,
        ActionMapping mapping
    ) throws InvalidUsageException, ActionException,
        InternalServerException,
        ListContainer.RequiredListForSingleListModeNotFoundException
    {
        User user = (User)LUIMain.getFromSessionSafely(httpSession, User.SESSION_KEY);
        HostedListActionBase.verifyUserHasRight(httpSession, ListContainerCollaboration.Right.ADD_REMOVE, listContainer);
        if (importer == null) {
            throw new ActionException(
                "hosted/upload/importers.err",
                new ActionError("hosted/upload/importers.err.importerDeleted"),
                mapping.findForward("hostedDataImporters")
            );
        }
        synchronized (importer) {
            if (importer.getProgressReporter() != null
                    && !importer.getProgressReporter().isComplete()) {
                throw new ActionException(
                    "hosted/upload/importers.err",
                    new ActionError("hosted/upload/importers.err.unableToEditRunningImporter"),
                    mapping.findForward("hostedDataImporters"));
            }
            // For a container importer the list argument is null, so the form targets the
            // container; the charset always comes from the container.
            UploadSubscribersForm uploadSubscribersForm =
                    new UploadSubscribersForm(
                            listContainer,
                            importType.mImportTargetType == ImportTargetType.CONTAINER
                                    ? null
                                    : hostedListBase,
                            listContainer.getmCharset(),
                            false);
            // The form goes into the session before it is filled, so if a later step throws, the
            // partly filled form remains there.
            httpSession.setAttribute(
                    "uploadSubscribersForm",
                    uploadSubscribersForm);
            // Starts false and becomes true only when the column comparison below finds a
            // difference.
            uploadSubscribersForm.setmHostedObjectChanged(false);
            try {
                importer.modelToBean(uploadSubscribersForm);
                importer.modelToBean(uploadSubscribersForm.getmDefaultValuesForm());
                uploadSubscribersForm.setmImportType(importType);
                uploadSubscribersForm.doAfterModelToBean();
                // Clears the changed flag after loading, so copying the saved settings does not
                // count as an edit by the user.
                uploadSubscribersForm.setChanged(false);
                // Gets the target's current columns: the container's own, or
                // HostedUtil.joinUserColumns for a hosted list.
                UserColumns userColumns =
                        importType.mImportTargetType == ImportTargetType.CONTAINER
                                ? listContainer.getmUserColumns()
                                : HostedUtil.joinUserColumns(hostedListBase);
                // When these differ from the columns saved in the importer's configuration, the
                // mapping is rebuilt for the new columns and the flag tells the wizard that the
                // target has changed.
                if (!Util.areObjectsEqual(
                        userColumns,
                        uploadSubscribersForm.getAllUserColumns())
                ) {
                    uploadSubscribersForm
                            .refreshImportMappingForNewHostedObjectColumns(
                                    userColumns);
                    uploadSubscribersForm.setmHostedObjectChanged(true);
                }
                // Selection list values for default fields are loaded for the current user.
                uploadSubscribersForm
                        .getmDefaultValuesForm()
                        .initSelectionListValues(user);
            } catch (SQLException e) {
                // A database error while preparing the form becomes an internal server error.
                throw new InternalServerException("Unable to prepare importer", e);
            }
            // The wizard reads the importer from the session along with the form.
            httpSession.setAttribute(HostedDataImporter.SESSION_KEY, importer);
            return
                    mapping.findForward("editWizard");
        }
    }

    /**
     * Clears the enabled flag and persists it under the importer lock; there is no running-import
     * check, so an import that is already running is not stopped here.
     */
    private ActionForward handleDisable(
        HostedDataImporter importer,
        ListContainer listContainer,
        HostedObjectBase hostedObject,
        HttpSession httpSession,
        ActionMapping mapping
    ) throws InvalidUsageException, ActionException, InternalServerException {
        HostedListActionBase.verifyUserHasRight(httpSession, ListContainerCollaboration.Right.ADD_REMOVE, listContainer);
        if (importer == null) {
            throw new ActionException(
                "hosted/upload/importers.err",
                new ActionError("hosted/upload/importers.err.importerDeleted"),
                mapping.findForward("hostedDataImporters")
            );
        }
        // Same store arguments as the other modifying handlers; the list seqNo stays null for a
        // container-level importer.
        CacheScope owner = hostedObject.getmOwner();
        String containerSeqNo = hostedObject.getListContainerSeqNo();
        String hostedListSeqNo = null;
        if (hostedObject instanceof HostedListBase) {
            hostedListSeqNo = hostedObject.getmSeqNo();
        }
        synchronized (importer) {
            importer.setmEnabled(false);
            importer.store(containerSeqNo, hostedListSeqNo, owner);
        }
        return mapping.findForward("hostedDataImporters");
    }

    /**
     * Sets the enabled flag and persists it, mirroring handleDisable; this is the flag
     * handleLaunch checks before launching a DB or just-in-time importer.
     */
    private ActionForward handleEnable(
        HostedDataImporter importer,
        ListContainer listContainer,
        HostedObjectBase hostedObject,
        HttpSession httpSession,
        ActionMapping mapping
    ) throws InvalidUsageException, ActionException, InternalServerException {
        HostedListActionBase.verifyUserHasRight(httpSession, ListContainerCollaboration.Right.ADD_REMOVE, listContainer);
        if (importer == null) {
            throw new ActionException(
                "hosted/upload/importers.err",
                new ActionError("hosted/upload/importers.err.importerDeleted"),
                mapping.findForward("hostedDataImporters")
            );
        }
        CacheScope owner = hostedObject.getmOwner();
        String containerSeqNo = hostedObject.getListContainerSeqNo();
        String hostedListSeqNo = null;
        if (hostedObject instanceof HostedListBase) {
            hostedListSeqNo = hostedObject.getmSeqNo();
        }
        synchronized (importer) {
            importer.setmEnabled(true);
            importer.store(containerSeqNo, hostedListSeqNo, owner);
        }
        return mapping.findForward("hostedDataImporters");
    }

    /**
     * A null importer counts as already deleted, so the user returns to the list without the
     * importerDeleted error the other handlers raise.
     */
    private ActionForward handleDelete(
        HostedDataImporter importer,
        ListContainer listContainer,
        HostedObjectBase hostedObject,
        HttpSession httpSession,
        ActionMapping mapping
    ) throws InvalidUsageException, ActionException, InternalServerException {
        HostedListActionBase.verifyUserHasRight(httpSession, ListContainerCollaboration.Right.ADD_REMOVE, listContainer);
        if (importer != null) {
            synchronized (importer) {
                // A running importer cannot be deleted; the user gets an error and returns to the
                // list.
                if (importer.getProgressReporter() != null && !importer.getProgressReporter().isComplete()) {
                    throw new ActionException(
                        "hosted/upload/importers.err",
                        new ActionError("hosted/upload/importers.err.unableToDeleteRunningImporter"),
                        mapping.findForward("hostedDataImporters")
                    );
                }
                // Removal goes through the owning list or container by the importer's own seqNo,
                // while only a read lock on that object is held.
                hostedObject.deleteImporter(importer.getmImporterSeqNo());
            }
        }
        return mapping.findForward("hostedDataImporters");
    }
}
