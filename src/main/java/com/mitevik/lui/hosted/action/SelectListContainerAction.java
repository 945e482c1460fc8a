/*
 * Dispatches a request to one of four handlers, chosen by which request parameter is present:
 * start a new list, edit the selected list container's settings, edit its team collaboration, or
 * pick a details tab. Handlers read the selected ListContainer and list from the session, check
 * the user's rights through verifyUserHasRight, store a prepared form or selection in the session
 * and return a named forward. The static prepareSessionForListContainerPage makes a container, and
 * optionally one of its lists, the current selection in the session and in the explorer tree.
 * SELECTED_TAB is a session key shared by handleSelectTab and prepareSessionForListContainerPage.
 */
package com.mitevik.lui.hosted.action;

import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.SelectedObjectNotFoundException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.form.ContainerCollaborationForm;
import com.mitevik.lui.hosted.form.HostedListForm;
import com.mitevik.lui.hosted.form.HostedRecipientListForm;
import com.mitevik.lui.hosted.form.ListContainerForm;
import com.mitevik.lui.hosted.model.CompletionVerification;
import com.mitevik.lui.hosted.model.ConversionVerification;
import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectTab;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.res.LUIResources;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SelectListContainerAction extends HostedListActionBase
{
    /**
     * performAction tests these parameters in declaration order and the first one present wins, so
     * a request carrying both newListContainerType and edit is handled as a new list.
     */
    public static final String PARAM_NEW_LIST_CONTAINER_TYPE = "newListContainerType";
    public static final String PARAM_EDIT = "edit";
    public static final String PARAM_TEAM_COLLABORATION = "collaboration";
    public static final String PARAM_SELECT_TAB = "selectTab";

    /**
     * Session key for the HostedObjectTab shown in the details pane; it evaluates to
     * "SelectListContainerAction.selectedTab".
     */
    public static final String SELECTED_TAB = SelectListContainerAction.class.getSimpleName() + ".selectedTab";

    /**
     * Looks under the list key first, so when both a list and a container are in the session the
     * list is returned; throws InvalidUsageException when neither is present.
     */
    public static HostedObjectBase getHostedObjectFromSession(HttpSession session) throws InvalidUsageException
    {
        HostedObjectBase ho;
        ho = (HostedObjectBase) session.getAttribute( HostedListBase.SESSION_KEY);
        if (ho == null) {
            ho = (HostedObjectBase) session.getAttribute( ListContainer.SESSION_KEY);
        }
        if (ho == null) {
            throw new InvalidUsageException();
        }
        return ho;
    }
    
    public ActionForward performAction(
        ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response
        )
    throws
        IOException, ServletException,
        ActionException, ActionUserInputException,
        InvalidUsageException, InternalServerException, SelectedObjectNotFoundException, ZXObjectStoreException, ZXRemoteException
    {
        String paramName = request.getParameter(PARAM_NEW_LIST_CONTAINER_TYPE);
        if (paramName != null) {
            return handleNewList(paramName, mapping, request);
        }

        // For edit and collaboration only the presence of the parameter matters; its value is
        // never read.
        paramName = request.getParameter(PARAM_EDIT);
        if (paramName != null) {
            return handleEditListContainer(mapping, request);
        }

        paramName = request.getParameter(PARAM_TEAM_COLLABORATION);
        if (paramName != null) {
            return handleEditTeamCollaboration(mapping, request);
        }

        paramName = request.getParameter(PARAM_SELECT_TAB);
        if (paramName != null) {
            return handleSelectTab(request, mapping);
        }

        // No recognised parameter was present.
        throw new InvalidUsageException();
    }

    private ActionForward handleSelectTab(HttpServletRequest request, ActionMapping mapping) throws InternalServerException, ActionException, InvalidUsageException
    {
        // A null result from safeValueOf is rejected as invalid usage, so only a parsed
        // HostedObjectTab is stored in the session.
        HostedObjectTab selectedTab = Util.safeValueOf(HostedObjectTab.class, request.getParameter(PARAM_SELECT_TAB));
        if (selectedTab == null) {
            throw new InvalidUsageException();
        }

        HttpSession session = request.getSession();
        ListContainer listContainer = (ListContainer) LUIMain.getFromSessionSafely(session, ListContainer.SESSION_KEY);
        // The BROWSE right on the selected container is required before the tab choice is saved.
        verifyUserHasRight(session, ListContainerCollaboration.Right.BROWSE, listContainer);
        session.setAttribute(SELECTED_TAB, selectedTab);

        // With a list selected the list pane is shown, otherwise the dataset pane, because
        // getHostedObjectFromSession checks the list key before the container key.
        return mapping.findForward(getHostedObjectFromSession(session) instanceof HostedListBase ? "listDetailsPane" : "datasetDetailsPane");
    }

    private ActionForward handleNewList(
            String paramName,
            ActionMapping mapping, HttpServletRequest request
    )
        throws ActionException, InvalidUsageException, InternalServerException
    {
        final HostedListForm.ListContainerType containerType = Util.safeValueOf(HostedListForm.ListContainerType.class, paramName);
        if (containerType == null) {
            throw new InvalidUsageException();
        }
        HttpSession session = request.getSession();
        User user = (User) session.getAttribute( User.SESSION_KEY );
        // Called with no right and no container, so only the general check applies to creating a
        // list.
        verifyUserHasRight(session, null, null);
        HostedRecipientListForm rlf = new HostedRecipientListForm( false, user, session );
        LUIResources res = LUIMain.getBundle(session);
        session.removeAttribute( HostedListBase.SESSION_KEY );
        rlf.setListForSingleListContainer(false);
        rlf.setListContainerType(containerType);
        // EXISTING adds the list to the container already in the session: the form takes that
        // container's columns and name-column indexes, hides column creation by file upload and
        // starts the list's own columns empty. Any other type drops the selected container and
        // starts with empty container columns, column definition by import and the default columns
        // from the user's resource bundle.
        if (containerType == HostedListForm.ListContainerType.EXISTING) {
            ListContainer listContainer = (ListContainer) LUIMain.getFromSessionSafely(session, ListContainer.SESSION_KEY);
            rlf.setmContainerUserColumns( listContainer.getmUserColumns() );
            rlf.setmContainerNameColumnIndexes( listContainer.getmNameColumnIndexes() );
            rlf.setShowCreateColumnsViaFileUploadOption(false);
            rlf.initializeNewUserColumnsAndDependingSettings(new UserColumns());
        } else {
            session.removeAttribute( ListContainer.SESSION_KEY );
            rlf.setmContainerUserColumns( new UserColumns() );
            rlf.setmDefineColumnsByImport(true);
            rlf.setShowCreateColumnsViaFileUploadOption(true);
            rlf.initializeNewUserColumnsAndDependingSettings(UserColumns.getDefault(res));
        }
        rlf.resetUserColumnEditIndex();
        // The new form replaces any earlier one, and forms left over from listserv list editing
        // and from the demographics report are removed so they cannot be mixed with this one.
        session.setAttribute( "hostedRecipientListForm", rlf );
        session.removeAttribute( "hostedListservListForm" );
        session.removeAttribute( HostedListBase.SESSION_KEY );
        session.removeAttribute( "selectDemographicsReportResultBarsForm" );
        rlf.refreshAvailableSelectionLists( user );
	      rlf.initSelectedTabIDs();
        // The activity is logged against the user, since no list or container exists yet for the
        // new list.
        LUIMain.sLogger.logSessionActivity( session, user, "Begin editing new subscriber list" );

        return mapping.findForward( "recipientListDetails" );
    }

	private ActionForward handleEditListContainer(
        ActionMapping mapping,
        HttpServletRequest request
    )
    throws ActionException, InvalidUsageException, InternalServerException
    {
        HttpSession session = request.getSession();
        // Only the general right is checked here; the container-specific check happens inside
        // verifyExistsAndHandleExceptions, which receives the user.
        User user = verifyUserHasRight(session, null, null);
        ListContainer listContainer = (ListContainer) LUIMain.getFromSessionSafely( session, ListContainer.SESSION_KEY );
        ActionForward af;
        // The read lock stays held while the model is copied into the form and its settings bean,
        // so the form reflects one consistent state of the container.
        try (Sync.Lock lock = Sync.getReadLock(listContainer)) {
            try {
	            // Completion is ignored, so settings of a container that is not yet complete can
	            // still be edited.
	            verifyExistsAndHandleExceptions(listContainer, CompletionVerification.IGNORE, ConversionVerification.NONE, user, mapping);
	            ListContainerForm form = new ListContainerForm(listContainer, session);
	            listContainer.modelToBean(form);
	            listContainer.modelToBean(form.getContainerSettings());
	            form.initializeNewUserColumnsAndDependingSettings(listContainer.getmUserColumns());
                form.resetUserColumnEditIndex();
	            // The form is put in the session before the validation and refresh calls, which
	            // then work on the stored instance.
	            session.setAttribute("listContainerForm", form);
	            form.validateInputValidationSettings(user);
	            form.refreshAvailableSelectionLists(user);
	            form.cleanupDerivationRulesWithSecondaryColumns();
				form.initSelectedTabIDs();
				// the finish page stores the container even when nothing was changed, as the list's edit does
				form.setLeaveToRightCallNeededByPage(com.mitevik.lui.hosted.action.listContainer.ListContainerWizardAction.SUMMARY_PAGE, true);
				form.setEnterFromLeftCallNeededByPage(com.mitevik.lui.hosted.action.listContainer.ListContainerWizardAction.FINISH_PAGE, true);
	            LUIMain.sLogger.logSessionActivity(session, listContainer, "Begin editing settings");
	            af = mapping.findForward("editListContainer");
            } catch (HostedListActionException e) {
	            // Model errors become an ActionException that carries the error key and the
	            // forward named by the exception.
	            throw new ActionException(new ActionError(e.mErrorType.mErrorKey), e.mErrorForward);
            }
        }

        return af;
    }

    /**
     * Looks the container up by ID in the user's container cache and returns null when it is
     * absent. With any right on it, it becomes the selected container, the area is set to DATASET,
     * the selected list is cleared and the tab defaults to SUBSCRIBERS only when none is stored,
     * so an earlier tab choice carries over. Without rights the session selection is left
     * unchanged, but the container is still returned when no list ID is given.
     */
    public static ListContainer prepareSessionForListContainerPage(HttpSession session, String selectedContainerID, String selectedListID) throws InvalidUsageException, InternalServerException, ActionException
    {
        User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);

        ListContainer selectedContainer = LUIMain.getListContainerCache().getEntry(user, selectedContainerID);
        if (selectedContainer == null) {
            return null;
        }

        boolean hasRightToSelectedContainer = checkUserHasAnyRightForContainer(session, selectedContainer);
        if (hasRightToSelectedContainer) {
            session.setAttribute( ListContainer.SESSION_KEY, selectedContainer );
            ApplicationArea.set(session, ApplicationArea.DATASET);
            session.removeAttribute( HostedListBase.SESSION_KEY );
            if (session.getAttribute(SELECTED_TAB) == null) {
                session.setAttribute(SELECTED_TAB, HostedObjectTab.SUBSCRIBERS);
            }
        }
        // The demographics report form is removed whether or not the user has rights.
        session.removeAttribute( "selectDemographicsReportResultBarsForm" );

        if (selectedListID != null) {
            if (!hasRightToSelectedContainer) {
                // A list may only be selected inside a container the user has rights to.
                throw new ActionException(new ActionError("app.err.insufficientRights"));
            }
            HostedListBase selectedList = selectedContainer.getHostedList(selectedListID);
            session.setAttribute( HostedListBase.SESSION_KEY, selectedList );
            ExplorerTreeViewState tvs = ExplorerTreeUtil.getTreeViewFromSession(session);
            String nodeID = tvs.getmTree().getNodeSeqNoByContent(new HostedListWarehouseTreeNodeContent(selectedList));
            if (nodeID == null) {
                // The list remains stored in the session even when no tree node shows it; only the
                // tree selection is skipped and null is returned.
                return null;
            }
            try {
                tvs.selectNode(nodeID);
            } catch (TreeViewTree.NodeNotFoundException e) {
                // The node ID was just taken from this same tree, so a missing node is treated as
                // an internal error.
                throw new Error("not supposed to happen", e);
            }
        }

        return selectedContainer;
    }

    private ActionForward handleEditTeamCollaboration(ActionMapping mapping, HttpServletRequest request) throws ActionException, InvalidUsageException, InternalServerException, ZXObjectStoreException, ZXRemoteException
    {
        HttpSession session = request.getSession();
        User user = verifyUserHasRight(session, null, null);
        ListContainer listContainer = (ListContainer) LUIMain.getFromSessionSafely( session, ListContainer.SESSION_KEY );

        // An existing form is reused; prepareCollaboration refills it from the container's current
        // collaboration on every call.
        ContainerCollaborationForm tcf = (ContainerCollaborationForm) session.getAttribute( "containerCollaborationForm" );
        if ( tcf == null ) {
            tcf = new ContainerCollaborationForm();
            session.setAttribute( "containerCollaborationForm", tcf );
        }
        tcf.prepareCollaboration(user, listContainer.getmCollaboration());
        LUIMain.sLogger.logSessionActivity( session, listContainer, "Begin editing team collaboration" );

        return mapping.findForward( "teamCollaboration" );
    }
}
