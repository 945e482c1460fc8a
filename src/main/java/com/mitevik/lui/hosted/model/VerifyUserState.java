package com.mitevik.lui.hosted.model;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.model.it030.SubscribersListSegmentFolderNodeContent;
import com.mitevik.lui.hosted.model.it030.SubscribersListSegmentTreeNodeContent;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.it019.User;

import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This class holds static methods to verify a certain state of the system with respect to a certain user.
 * If the system is in this state at the time the methods are executed,
 * then the methods will return <code>null</code>, otherwise the path of an appropriate
 * error jsp will be returned.
 **/
public class VerifyUserState {

    /**
     * Holds only static checks; the private constructor keeps the class from being instantiated.
     */
    private VerifyUserState() {
    }

    /**
     * Verifies that a certain <code>User</code> has the specified <code>right</code> to
     * handle a certain <code>ListContainer</code> at the time the method is called.
     * <p>
     * @param pUser the user whose right on the container is to be verified
     * @param pRight the right to be checked
     * @param pContainer the container on which to check the right
     *
     * @return the path of the error JSP to forward to or <code>null</code>
     *         if the state is still ok.
     **/
    public static String verifyUser(
        final User pUser,
        final ListContainerCollaboration.Right pRight,
        final ListContainer pContainer
        ) {
        try {
            boolean rightOk = false;
            // If the recipient list repository is disabled for the user, rightOk stays false and
            // the container is never asked, so the insufficient-rights page is returned.
            if (HostedUtil.isRecipientListRepositoryEnabled(pUser)) {
                rightOk = pContainer.hasRight(pUser, pRight);
            }
            if (rightOk) {
                return null;
            } else {
                // Rights and internal errors forward home; the deleted and closed cases elsewhere
                // in this class forward to the explorer instead.
                return "/JSP/errorJSP.jsp?"
                    + "errorConfirmForward=home"
                    + "&errorMessageKey=app.err.insufficientRights"
                    ;
            }
        }
        catch(InternalServerException ise) {
            // An InternalServerException during the check is logged and turned into the
            // internal-error page, so callers of this method never see it thrown.
            ise.logException(LUIMain.sLogger,"Error during verify of user state");
            return "/JSP/errorJSP.jsp?"
                + "errorConfirmForward=home"
                + "&errorMessageKey=app.err.internalServerError"
                ;
        }
    }

    /**
     * Verifies that a certain <code>User</code> has any right to
     * handle a certain <code>ListContainer</code> at the time the method is called.
     * <p>
     * @param pUser the user whose right on the container is to be verified
     * @param pContainer the container on which to check the right
     *
     * @return the path of the error JSP to forward to or <code>null</code>
     *         if the state is still ok.
     **/
    public static String verifyUserHasAnyRight(
        final User pUser,
        final ListContainer pContainer
        ) {
        try {
            boolean rightOk = false;
            // Same rule as verifyUser: a disabled repository means insufficient rights, whatever
            // the container holds.
            if (HostedUtil.isRecipientListRepositoryEnabled(pUser)) {
                rightOk = pContainer.hasAnyRight(pUser);
            }
            if (rightOk) {
                return null;
            } else {
                return "/JSP/errorJSP.jsp?"
                    + "errorConfirmForward=home"
                    + "&errorMessageKey=app.err.insufficientRights"
                    ;
            }
        }
        catch(InternalServerException ise) {
            ise.logException(LUIMain.sLogger,"Error during verify of user state");
            return "/JSP/errorJSP.jsp?"
                + "errorConfirmForward=home"
                + "&errorMessageKey=app.err.internalServerError"
                ;
        }
    }

    /**
     * Verifies that a certain <code>User</code> is a dataset admin at the time the method is called.
     * <p>
     * @param pUser the user to be validated
     * @param pSession the session holding the explorer tree view
     *
     * @return the path of the error JSP to forward to or <code>null</code>
     *         if the state is still ok.
     *
     * @throws InternalServerException if the state could not be determined
     **/
    public static String verifyUserIsDataAdmin(
        final User pUser,
        final HttpSession pSession) throws InternalServerException{

        String errorForwardURLexpl = null;
        String rval = null;

        try {
            try {
                // Both conditions are required: the repository must be enabled and the user must
                // be a dataset admin.
                if (!(HostedUtil.isRecipientListRepositoryEnabled(pUser) &&
                        HostedUtil.isDatasetAdmin(pUser))) {
                    errorForwardURLexpl = "/JSP/errorJSP.jsp?"
                        + "errorConfirmForward=home"
                        + "&errorMessageKey=app.err.insufficientRights"
                        ;
                }
            }
            catch(final InternalServerException e) {
                e.logException(LUIMain.sLogger,"Error during verify of user state");
                errorForwardURLexpl = "/JSP/errorJSP.jsp?"
                    + "errorConfirmForward=home"
                    + "&errorMessageKey=app.err.internalServerError"
                    ;
            }
            // rval is set only on this normal return. If anything throws first, rval stays null
            // and the finally block leaves the explorer tree alone. On success it is null too, so
            // the tree is adjusted only when an error path is returned.
            return rval = errorForwardURLexpl;
        }
        finally{
            adjustSelectedNodeInExplorerTreeView(pSession, rval);

        }
    }

    /**
     * Verifies that a certain <code>User</code> can access datasets at the time the method is called.
     * <p>
     * @param pUser the user to be validated
     * @param pSession the session holding the explorer tree view
     *
     * @return the path of the error JSP to forward to or <code>null</code>
     *         if the state is still ok.
     *
     * @throws InternalServerException if the state could not be determined
     **/
    public static String verifyUserCanAccessDatasets(
        final User pUser,
        final HttpSession pSession) throws InternalServerException{

        String errorForwardURLexpl = null;
        String rval = null;

        try {
            try {
                if (!HostedUtil.canAccessDatasets(pUser)) {
                    errorForwardURLexpl = "/JSP/errorJSP.jsp?"
                        + "errorConfirmForward=home"
                        + "&errorMessageKey=app.err.insufficientRights"
                        ;
                }
            }
            catch(final InternalServerException e) {
                e.logException(LUIMain.sLogger,"Error during verify of user state");
                errorForwardURLexpl = "/JSP/errorJSP.jsp?"
                    + "errorConfirmForward=home"
                    + "&errorMessageKey=app.err.internalServerError"
                    ;
            }
            // As in verifyUserIsDataAdmin, the tree is adjusted only when an error path is
            // returned normally.
            return rval = errorForwardURLexpl;
        }
        finally{
            adjustSelectedNodeInExplorerTreeView(pSession, rval);
        }
    }


    /**
     * Verifies that a certain <code>User</code> has the specified <code>right</code> to
     * handle a certain <code>ListContainer</code> at the time the method is called
     * and that the container is still contained in the <code>ListContainerCache</code>.
     * If no right is given, the user is verified to be a dataset admin.
     * <p>
     * @param pUser the user whose right on the container is to be verified
     * @param pRight the right to be checked
     * @param pContainer the container on which to check the right
     * @param pSession the session holding the explorer tree view
     *
     * @return the path of the error JSP to forward to or <code>null</code>
     *         if the state is still ok.
     *
     * @throws InternalServerException if the state could not be determined
     **/
    public static String verifyUserAndContainer(
            final User pUser
        ,   final ListContainerCollaboration.Right pRight
        ,   final ListContainer pContainer
        ,   final HttpSession pSession
    ) throws InternalServerException {

        // A null callback means only the rights and cache deletion checks run.
        return verifyUserAndContainerWithCallback(pUser, pRight, pContainer, null, pSession);
    }

    /**
     * Verifies that a certain <code>User</code> has the right to
     * open a certain <code>ListContainer</code> at the time the method is called
     * and that the container is complete.
     * <p>
     * @param pUser the user whose right on the container is to be verified
     * @param pRight the right to be checked
     * @param pContainer the container on which to check the right
     * @param pReq the request whose session holds the explorer tree view
     *
     * @return the path of the error JSP to forward to or <code>null</code>
     *         if the state is still ok.
     *
     * @throws InternalServerException if the state could not be determined
     **/
    public static String verifyUserAndContainerOpen(
            final User pUser
        ,   final ListContainerCollaboration.Right pRight
        ,   final ListContainer pContainer
        ,   final HttpServletRequest pReq
    ) throws InternalServerException {

       // The completeness check runs last, under the container read lock, and only after the
       // rights and deletion checks passed.
       return verifyUserAndContainerWithCallback(pUser, pRight, pContainer, new Supplier<String>(){
             @Override
            public String get()
                {
                    // An incompletely defined container sends the user back to the explorer rather
                    // than home.
                    if (!pContainer.isCompletelyDefined()) {
                        return "/JSP/errorJSP.jsp?"
                            + "errorConfirmForward=explorer"
                            + "&errorMessageKey=hosted.err.containerNowClosedForAdmin"
                            ;

                    }
                    else {
                        return null;
                    }
                }
        }, pReq.getSession());
    }

    /**
    * Verifies that a certain <code>User</code> has any right to
    * handle a certain <code>ListContainer</code> at the time the method is called
    * and that the container is still contained in the <code>ListContainerCache</code>.
    * <p>
    * @param pUser the user whose right on the container is to be verified
    * @param pContainer the container on which to check the right
    * @param pSession the session holding the explorer tree view
    *
    * @return the path of the error JSP to forward to or <code>null</code>
    *         if the state is still ok.
    **/
    public static String verifyUserHasAnyRightAndContainer(final User pUser, final ListContainer pContainer, final HttpSession pSession) throws InternalServerException{

        // A null callback means only the rights and cache deletion checks run.
        return verifyUserHasAnyRightAndContainerWithCallback(pUser, pContainer, null, pSession);
    }

    /**
     * Implementation of common functionality (see calling methods)
     */
    private static String verifyUserAndContainerWithCallback(
            final User pUser
        ,   final ListContainerCollaboration.Right pRight
        ,   final ListContainer pContainer
        ,   final Supplier<String> pCallback
        ,   final HttpSession pSession
    ) throws InternalServerException{

        String errorForwardURLexpl = null;
        String rval = null;

        try {
            // A null container is reported as deleted and forwards home; the any-right variant
            // reports the same input as invalid usage.
            if (pContainer == null) {
                errorForwardURLexpl = "/JSP/errorJSP.jsp?"
                        + "errorConfirmForward=home"
                        + "&errorMessageKey=hosted.err.containerHasBeenDeleted"
                        ;
            }
            else {
                // The container read lock is held across the rights check, the cache lookup and
                // the callback, so all three see one state of the container. The list callbacks
                // take the list's read lock while this one is still held.
                try (Sync.Lock readLock = Sync.getReadLock(pContainer)) {
                    if (pRight != null) {
                        errorForwardURLexpl = verifyUser(pUser, pRight, pContainer);
                    }
                    else {
                        // A null right turns the check into dataset-admin status. That call
                        // adjusts the explorer tree itself on error, and the finally below adjusts
                        // it again for the same error path.
                        errorForwardURLexpl = verifyUserIsDataAdmin(pUser, pSession);
                    }
                    // Deletion is looked up in the user's container cache only after the rights
                    // check passed; each later step runs only while no error path is set.
                    if (errorForwardURLexpl == null && LUIMain.getListContainerCache().isEntryDeleted(pUser, pContainer)) {
                        errorForwardURLexpl = "/JSP/errorJSP.jsp?"
                            + "errorConfirmForward=explorer"
                            + "&errorMessageKey=hosted.err.containerHasBeenDeleted"
                            ;
                    }
                    if (errorForwardURLexpl == null && pCallback != null) {
                        errorForwardURLexpl = pCallback.get();
                    }
                }
            }
            return rval = errorForwardURLexpl;
        }
        finally{
            adjustSelectedNodeInExplorerTreeView(pSession, rval);
        }
    }

   /**
    * Implementation of common functionality (see calling methods)
    */
   private static String verifyUserHasAnyRightAndContainerWithCallback(
           final User pUser
       ,   final ListContainer pContainer
       ,   final Supplier<String> pCallback
       ,   final HttpSession pSession
   ) throws InternalServerException {

       String errorForwardURLexpl = null;
       String rval = null;

       try {
           // Here a null container counts as invalid usage, not as a deleted container.
           if (pContainer == null) {
               errorForwardURLexpl = "/JSP/errorJSP.jsp?"
                       + "errorConfirmForward=home"
                       + "&errorMessageKey=app.err.invalidUsage"
                       ;
           }
           else {
               try (Sync.Lock readLock = Sync.getReadLock(pContainer)) {
                   errorForwardURLexpl = verifyUserHasAnyRight(pUser, pContainer);
                   if (errorForwardURLexpl == null && LUIMain.getListContainerCache().isEntryDeleted(pUser, pContainer)) {
                       errorForwardURLexpl = "/JSP/errorJSP.jsp?"
                           + "errorConfirmForward=explorer"
                           + "&errorMessageKey=hosted.err.containerHasBeenDeleted"
                           ;
                   }
                   if (errorForwardURLexpl == null && pCallback != null) {
                       errorForwardURLexpl = pCallback.get();
                   }
               }
           }
           return rval = errorForwardURLexpl;
       }
       finally{
           adjustSelectedNodeInExplorerTreeView(pSession, rval);
       }
   }

    /**
     * Verifies that a certain <code>User</code> <code>pUser</code> has the specified <code>right</code>
     * <code>pRight</code> to handle a certain <code>ListContainer</code> <code>pContainer</code> at the time the method is called
     * and that such a list is contained in the <code>RecipientList</code> composition of <code>pContainer</code>
     * thereby representing the <code>HostedList</code> <code>pHostedList</code>.
     * <p>
     * @param pUser the user whose right on the container is to be tested
     * @param pRight the right to be checked
     * @param pContainer the container containing <code>pHostedList</code>
     * @param pState the explorer (tree) view state
     * @param pHostedList the hosted list instance to be checked for validity
     * @param pCheckForListDeleted use <i>false</i> to suppress checks for
     *        the list instance specified and <i>true</i> otherwise.
     * @param pSession the session holding the explorer tree view
     *
     * @return the path of the error JSP to forward to or <code>null</code> if the state is still ok.
     *
     * @throws InternalServerException if the state could not be determined
     **/
    public static String verifyUserAndContainerAndList(
            final User pUser
        ,   final ListContainerCollaboration.Right pRight
        ,   final ListContainer pContainer
        ,   final ExplorerTreeViewState pState
        ,   final HostedListBase pHostedList
        ,   final HttpSession pSession
        ,   final boolean pCheckForListDeleted) throws InternalServerException{

        return verifyUserAndContainerAndListWithCallback(pUser, pRight, pContainer, pState, pHostedList, pSession, pCheckForListDeleted, null);
    }

    /**
    * Verifies that a certain <code>User</code> <code>pUser</code> has any right
    * to handle a certain <code>ListContainer</code> <code>pContainer</code> at the time the method is called
    * and that such a list is contained in the <code>RecipientList</code> composition of <code>pContainer</code>
    * thereby representing the <code>HostedList</code> <code>pHostedList</code>.
    * <p>
    * @param pUser the user whose right on the container is to be verified
    * @param pContainer the container containing <code>pHostedList</code>
    * @param pState the explorer (tree) view state
    * @param pHostedList the hosted list to be verified
    * @param pCheckForListDeleted use <i>false</i> to suppress checks for the list instance
    *        specified and <i>true</i> otherwise.
    * @param pSession the session holding the explorer tree view
    *
    * @return the path of the error JSP to forward to or <code>null</code> if the state is still ok.
    *
    * @throws InternalServerException if the state could not be determined
    **/
   public static String verifyUserHasAnyRightAndContainerAndList(
           final User pUser
       ,   final ListContainer pContainer
       ,   final ExplorerTreeViewState pState
       ,   final HostedListBase pHostedList
       ,   final HttpSession pSession
       ,   final boolean pCheckForListDeleted) throws InternalServerException{

       return verifyUserHasAnyRightAndContainerAndListWithCallback(pUser, pContainer, pState, pHostedList, pCheckForListDeleted, null, pSession);
   }

   private static String verifyUserHasAnyRightAndContainerAndListWithCallback(
           final User pUser
       ,   final ListContainer pContainer
       ,   final ExplorerTreeViewState pState
       ,   final HostedListBase pHostedList
       ,   final boolean pCheckForListDeleted
       ,   final Supplier<String> pCallback
       ,   final HttpSession pSession) throws InternalServerException {

       // The list checks are passed as the container callback, so they run only after the rights
       // and deletion checks passed and under the container read lock.
       return verifyUserHasAnyRightAndContainerWithCallback(pUser, pContainer, new Supplier<String>() {
           @Override
           public String get() {
               return doCallback(pContainer, pState, pHostedList, pSession, pCheckForListDeleted, pCallback);
           }
       }, pSession);
   }

   private static String verifyUserAndContainerAndListWithCallback(
           final User pUser
       ,   final ListContainerCollaboration.Right pRight
       ,   final ListContainer pContainer
       ,   final ExplorerTreeViewState pState
       ,   final HostedListBase pHostedList
       ,   final HttpSession pSession
       ,   final boolean pCheckForListDeleted
       ,   final Supplier<String> pCallback) throws InternalServerException{

       return verifyUserAndContainerWithCallback(pUser, pRight, pContainer, new Supplier<String>() {
           @Override
           public String get() {
               return doCallback(pContainer, pState, pHostedList, pSession, pCheckForListDeleted, pCallback);
           }
       }, pSession);

   }

   /**
    * Checks the list part. The list must be the one selected in the explorer tree and must still
    * be in the container; only then may the caller's callback add its own check. Runs under the
    * container read lock taken by the caller.
    */
   private static String doCallback(
           final ListContainer pContainer
       ,   final ExplorerTreeViewState pState
       ,   final HostedListBase pHostedList
       ,   final HttpSession pSession
       ,   final boolean pCheckForListDeleted
       ,   final Supplier<String> pCallback) {

       HostedListBase listToCheck = pHostedList;
       // In single-list mode the container's own single list is checked instead of pHostedList. If
       // that lookup fails, pHostedList is kept.
       if (pContainer.getMembershipAreaMode() == MembershipAreaMode.SINGLE) {
           try {
               listToCheck = pContainer.getListForSingleListMode();
           }
           catch (final InternalServerException e) {
               // ignore
           }
           catch (final ListContainer.RequiredListForSingleListModeNotFoundException e) {
               // ignore
           }
       }

       // A null list, or a tree selection that does not point at this list, is invalid usage; this
       // also keeps a null list away from the lock below.
       if (!isListSelected(listToCheck, pState)) {
           return "/JSP/errorJSP.jsp?"
                   + "errorConfirmForward=home"
                   + "&errorMessageKey=app.err.invalidUsage"
                   ;
       }

       // Locks are taken container first (held by the caller), then list.
       try (Sync.Lock readLock = Sync.getReadLock(listToCheck)) {
           String errorForwardURLexpl = null;

           boolean listHasBeenDeleted = false;


           // determine listHasBeenDeleted
           final CustomizationId listCusId = listToCheck.getCustomizationId();
           HostedListBase storedList;
           try {
               storedList = pContainer.getList(listCusId);
               if (storedList == null) {
                   // list is no longer contained in the container
                   listHasBeenDeleted = true;
                   // The stale session entry is removed even when pCheckForListDeleted is false;
                   // that flag only decides whether an error page is returned.
                   pSession.removeAttribute(listToCheck.getSessionKey());
               }
           }
           catch (final InternalServerException e1) {
               // A failed lookup leaves listHasBeenDeleted false, so this internal-error page is
               // never replaced by the list-deleted page below.
               LUIMain.sLogger.logAndNotify(pContainer
                       ,"Error during verify of user state"
                       + ": " + Util.getStackTrace(e1)
                       ,(ActivityBacklog) pSession.getAttribute(SessionActivityBacklog.SESSION_KEY)
                       );
               errorForwardURLexpl = "/JSP/errorJSP.jsp?"
                   + "errorConfirmForward=home"
                   + "&errorMessageKey=app.err.internalServerError"
                   ;
           }
           if (listHasBeenDeleted && pCheckForListDeleted) {
               errorForwardURLexpl = "/JSP/errorJSP.jsp?"
                   + "errorConfirmForward=explorer"
                   + "&errorMessageKey=hosted.err.listHasBeenDeleted"
                   ;
           }

           // The caller's extra check runs only when the list checks found nothing.
           if (errorForwardURLexpl == null && pCallback != null) {
               errorForwardURLexpl = pCallback.get();
           }

           return errorForwardURLexpl;
       }
   }

    /**
     * Tells whether the explorer selection refers to pList by comparing the node's list sequence
     * number with the list's customization id. No selection or a null list gives false.
     */
    private static boolean isListSelected(
            final HostedListBase pList
        ,   final ExplorerTreeViewState pState
            ) {

        final TreeViewState.SelectedNode selectedNodeObj = pState.getmSelectedNode();
        if (pList == null || selectedNodeObj == null) {
            return false;
        }
        final TreeViewNodeContent content = selectedNodeObj.getmNodeContent();
        if (content instanceof HostedListWarehouseTreeNodeContent) {
            return ((HostedListWarehouseTreeNodeContent)content).getListSeqNo().equals(pList.getCustomizationId().mID);
        }
        else if (content instanceof SubscribersListSegmentTreeNodeContent) {
            return ((SubscribersListSegmentTreeNodeContent) content).getListSeqNo().equals(pList.getCustomizationId().mID);
        }
        else if (content instanceof SubscribersListSegmentFolderNodeContent) {
            // Folder nodes may carry no list sequence number; such a folder matches no list.
            return ((SubscribersListSegmentFolderNodeContent) content).getListSeqNo() != null &&  ((SubscribersListSegmentFolderNodeContent) content).getListSeqNo().equals(pList.getCustomizationId().mID);
        }
        else
        // datasetTreeAnchor
        if (content instanceof DatasetTreeAnchorNodeContent) {
            // The dataset tree anchor counts as selecting any list.
            return true;
        }
        // Any other node type does not count as selecting the list.
        return false;
    }

    /**
     * Verifies that a certain <code>User</code> <code>pUser</code> can open
     * a certain <code>RecipientList</code> <code>pList</code>
     * thereby representing a <code>HostedList</code> at the time
     * the method is called.
     * <p>
     * @param pUser the user to be validated
     * @param pContainer the container on which to check the right
     * @param pState the explorer (tree) view state
     * @param pList list to be opened
     * @param pRight the right to be checked
     * @param pSession the session holding the explorer tree view
     *
     * @return the path of the error JSP to forward to or <code>null</code>
     *         if the state is still ok.
     *
     * @throws InternalServerException if the state could not be determined
     **/
    public static String verifyUserAndContainerAndListOpen(
            final User pUser
        ,   final ListContainerCollaboration.Right pRight
        ,   final ListContainer pContainer
        ,   final ExplorerTreeViewState pState
        ,   final HostedListBase pList
        ,   final HttpSession pSession) throws InternalServerException{

        // The deleted-list check is always on here, and the completeness check runs last.
        return verifyUserAndContainerAndListWithCallback(pUser, pRight, pContainer, pState, pList, pSession, true, new Supplier<String>() {
            @Override
            public String get() {
                HostedListBase listToCheck = null;
                // Unlike doCallback, a failed single-mode lookup leaves listToCheck null here. The
                // list is then reported as deleted rather than falling back to pList.
                if (pContainer.getMembershipAreaMode() == MembershipAreaMode.SINGLE) {
                    try {
                        listToCheck = pContainer.getListForSingleListMode();
                    }
                    catch (final InternalServerException e) {
                        // ignore
                    }
                    catch (final ListContainer.RequiredListForSingleListModeNotFoundException e) {
                        // ignore
                    }
                }
                else {
                    listToCheck = pList;
                }
                if (listToCheck == null) {
                    return "/JSP/errorJSP.jsp?"
                        + "errorConfirmForward=explorer"
                        + "&errorMessageKey=hosted.err.listHasBeenDeleted"
                        ;
                }
                // An incompletely defined list is closed for opening and sends the user to the
                // explorer.
                if (!listToCheck.isCompletelyDefined()) {
                    return "/JSP/errorJSP.jsp?"
                        + "errorConfirmForward=explorer"
                        + "&errorMessageKey=hosted.err.listNowClosedForAdmin"
                        ;
                 }
                 else {
                     return null;
                 }
            }
        });
    }

    /**
     * Verifies that a certain <code>User</code> <code>pUser</code> is a dataset admin
     * and that a certain <code>DBSelectionList</code> <code>pSelectionList</code>
     * still exists at the time the method is called.
     * <p>
     * @param pSession the session holding the explorer tree view
     * @param pUser the user to be validated
     * @param pSelectionList selection list to be opened
     *
     * @return the path of the error JSP to forward to or <code>null</code>
     *         if the state is still ok.
     *
     * @throws InternalServerException if the state could not be determined
     **/
    public static String verifyUserIsDataAdminAndSelectionList(
        final HttpSession pSession
        , final User pUser
        , final DBSelectionList pSelectionList
        )
    throws InternalServerException {
        // This call already adjusts the explorer tree if the user is not a dataset admin. The
        // selection list checks run only when it passed.
        String errorForwardURLexpl = verifyUserIsDataAdmin(pUser, pSession);

        if (errorForwardURLexpl == null) {
            try {
                if (pSelectionList == null) {
                    errorForwardURLexpl = "/JSP/errorJSP.jsp?"
                        + "errorConfirmForward=home"
                        + "&errorMessageKey=app.err.invalidUsage"
                        ;
                }
                else {
                    // The selection list counts as deleted when the user's selection list cache
                    // has no entry for its sequence number.
                    if (LUIMain.getSelectionListCache().getEntry(pUser, pSelectionList.getmSeqNo()) == null) {
                        errorForwardURLexpl = "/JSP/errorJSP.jsp?"
                            + "errorConfirmForward=explorer"
                            + "&errorMessageKey=hosted.err.dbSelectionListHasBeenDeleted"
                            ;
                    }
                }
            }
            finally{
                // Adjusts the tree only when one of the two checks above set an error path.
                adjustSelectedNodeInExplorerTreeView(pSession, errorForwardURLexpl);
            }
        }

        return errorForwardURLexpl;
    }

    // in case of an error, selects the nearest still existing node in the path of the
    // explorer tree, adapts the tree to external changes and prepares the node for view
    private static void adjustSelectedNodeInExplorerTreeView(
        HttpSession pSession
        ,final String pErrorForwardURLexpl
    ) throws InternalServerException {

        // Does nothing when no error path was produced.
        if (pErrorForwardURLexpl != null) {
            try {
            ExplorerTreeViewState explTreeViewState = ExplorerTreeUtil.getTreeViewFromSession(pSession);
            // The selection moves to the nearest node in the current path that still exists before
            // the tree is synced with external changes.
            String errorFreeNodeWithNearestDistance = explTreeViewState.getSeqNoOfNextExistingNodeInPath();
            explTreeViewState.selectNode(errorFreeNodeWithNearestDistance);
            // The order is select, adapt, then prepare the now-selected node. The cast below
            // requires explorer node content on that node.
            explTreeViewState.adaptExternalTreeChanges();
            ((ExplorerTree.ExplorerTreeViewNodeContent)explTreeViewState.getmSelectedNode().getmNodeContent()).prepareNodeForView(pSession);
            }
            catch (TreeViewTree.NodeNotFoundException e)  {
                // A missing node is turned into an unchecked Error, so it escapes the declared
                // InternalServerException.
                throw new Error("Not supposed to happen",e);
            }
            catch (final InvalidUsageException e) {
                // ignore
            }
        }
    }
}
