package com.mitevik.lui.hosted.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.hosted.model.CompletionVerification;
import com.mitevik.lui.hosted.model.ConversionVerification;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration;
import com.mitevik.lui.hosted.model.it030.HostedListActionErrorType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;

import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This is the base class for all actions that are specific to the hosted list feature.
 */
public abstract class HostedListActionBase
    extends ExceptionAwareAction
{
    public static final String PARAM_MANAGE_MEMBER_LIST_SUBSCRIPTIONS = "manageMemberListSubscriptions";

    /**
     * Returns the session user only if the recipient list repository is enabled for that user and,
     * when pRightToCheck is non-null, pController grants that right. Otherwise it throws
     * ActionException with "app.err.insufficientRights".
     */
    public static User verifyUserHasRight(HttpSession pSession, final ListContainerCollaboration.Right pRightToCheck, ListContainer pController)
        throws InvalidUsageException, ActionException, InternalServerException
    {
        final User  user = (User)LUIMain.getFromSessionSafely(pSession, User.SESSION_KEY);

        boolean valid = false;
        if (HostedUtil.isRecipientListRepositoryEnabled(user))
            {
            // With a null right, hasRight is never called, so pController may then be null. The
            // wizard base classes call it with both arguments null.
            valid = ((pRightToCheck == null) || pController.hasRight(user, pRightToCheck));
            }

        if (valid)
            {
            return user;
            }
        else
            throw new ActionException(new ActionError("app.err.insufficientRights"));
    }

    /**
     * Checks whether we have any right for a list container
     * @param pSession http session
     * @param pController container
     * @return true if the user has any right.
     * @throws InvalidUsageException
     * @throws InternalServerException
     */
    public static boolean checkUserHasAnyRightForContainer(HttpSession pSession, ListContainer pController)
        throws InvalidUsageException, InternalServerException
    {
        final User  user = (User)LUIMain.getFromSessionSafely(pSession, User.SESSION_KEY);

        boolean valid = false;
        // When the repository is disabled, this returns false without consulting pController.
        if (HostedUtil.isRecipientListRepositoryEnabled(user))
            {
            valid = pController.hasAnyRight(user);
            }

        return valid;
    }

    /**
     * Verifies that the ListContainer still exists (has not been deleted) and handles two exceptions that can
     * be triggered during the verification. This method is used to avoid duplication of code in several action
     * classes, so it is the centralized location that translates exception concepts into user feedback.
     *
     * @param pController
     * @param pVerifyCompletion
     * @param pConversionVerification
     * @param pUser
     * @param pMapping
     * @throws HostedListActionBase.HostedListActionException
     * @throws InternalServerException
     */
    public static void verifyExistsAndHandleExceptions(
        ListContainer pController, final CompletionVerification pVerifyCompletion,
        ConversionVerification pConversionVerification,
        CacheScope pUser, final ActionMapping pMapping
        )
    throws HostedListActionException, InternalServerException
    {
        // Both exceptions become a HostedListActionException. A deleted container keeps the
        // forward chosen by verifyExists, which is explorer or home.
        try
            {
            verifyExists(pController, pVerifyCompletion, pConversionVerification, pUser, pMapping);
            }
        catch(HostedListActionBase.ListContainerHasBeenDeletedException exc)
            {
            throw new HostedListActionException(HostedListActionErrorType.CONTAINER_DELETED, exc.mForward);
            }
        catch(HostedListActionBase.ListContainerNowClosedForAdminException exc)
            {
            // The closed-for-admin case always routes to "explorer". The exception itself carries
            // no forward.
            throw new HostedListActionException(HostedListActionErrorType.CONTAINER_CLOSED_FOR_ADMIN, pMapping.findForward("explorer"));
            }
        }

    /**
     * Verifies that the ListContainer still exists (has not been deleted) and handles two exceptions that can
     * be triggered during the verification. This method is used to avoid duplication of code in several action
     * classes, so it is the centralized location that translates exception concepts into user feedback.
     *
     * @param pController
     * @param pVerifyCompletion
     * @param pConversionVerification
     * @param pUser
     */
    public static void verifyExistsAndHandleExceptions(
        ListContainer pController, final CompletionVerification pVerifyCompletion,
        ConversionVerification pConversionVerification,
        CacheScope pUser
        )
    throws HostedListActionException, InternalServerException
    {
        // Without a mapping, both error cases end with a null forward, so the caller has to pick
        // its own target.
        try
            {
            verifyExists(pController, pVerifyCompletion, pConversionVerification, pUser);
            }
        catch(HostedListActionBase.ListContainerHasBeenDeletedException exc)
            {
            // exc.mForward is always null here, because the four-argument verifyExists throws with
            // null.
            throw new HostedListActionException(HostedListActionErrorType.CONTAINER_DELETED, exc.mForward);
            }
        catch(HostedListActionBase.ListContainerNowClosedForAdminException exc)
            {
            throw new HostedListActionException(HostedListActionErrorType.CONTAINER_CLOSED_FOR_ADMIN, null);
            }
        }


    /**
     * Verifies that the ListContainer still exists (has not been deleted). If it has been deleted, the thrown
     * exception carries the forward to the explorer or to the home page.
     *
     * @param pController
     * @param pVerifyCompletion
     * @param pConversionVerification
     * @param pUser
     * @param pMapping
     * @throws InternalServerException
     * @throws HostedListActionBase.ListContainerHasBeenDeletedException
     * @throws HostedListActionBase.ListContainerNowClosedForAdminException
     */
    public static void verifyExists(ListContainer pController, final CompletionVerification pVerifyCompletion,
                               ConversionVerification pConversionVerification,
                               CacheScope pUser, final ActionMapping pMapping)
        throws InternalServerException, ListContainerHasBeenDeletedException, ListContainerNowClosedForAdminException
    {
        try
            {
            verifyExists(pController, pVerifyCompletion, pConversionVerification, pUser);
            }
        catch(final HostedListActionBase.ListContainerHasBeenDeletedException exc)
            {
            // Only the deleted case is rethrown, as a new exception that now carries a forward.
            // ListContainerNowClosedForAdminException passes through unchanged. A CacheScope that
            // is not a User always gets "home".
            ActionForward forward;
            // Verify that the list repository is generally available to this user (not for a
            // particular object type):
            if ((pUser instanceof User) && HostedUtil.isRecipientListRepositoryEnabled((User)pUser))
                forward = pMapping.findForward("explorer");
            else
                forward = pMapping.findForward("home");
            throw new HostedListActionBase.ListContainerHasBeenDeletedException(forward);
            }
        }


    /**
     * Verifies that the ListContainer still exists (has not been deleted)
     *
     * @param pController
     * @param pVerifyCompletion
     * @param pConversionVerification
     * @param pUser
     * @throws InternalServerException
     * @throws HostedListActionBase.ListContainerHasBeenDeletedException
     * @throws HostedListActionBase.ListContainerNowClosedForAdminException
     */
    public static void verifyExists(
        ListContainer pController, final CompletionVerification pVerifyCompletion,
        ConversionVerification pConversionVerification,
        CacheScope pUser
        )
    throws InternalServerException, ListContainerHasBeenDeletedException, ListContainerNowClosedForAdminException
        {
        // Deletion is checked first, so a deleted container is never reported as closed for
        // administration.
        if (LUIMain.getListContainerCache().isEntryDeleted(pUser, pController))
            throw new ListContainerHasBeenDeletedException(null);
        else
            {
            // Completion is checked only for YES. NONE checks conversion of the container or its
            // lists, and LIST_ONLY checks only noAccessBecauseOfConversion. Any other value, such
            // as IGNORE, skips the conversion check.
            if (
                ((pVerifyCompletion == CompletionVerification.YES) && (!pController.isCompletelyDefined()))
                ||
                (
                 (pConversionVerification == ConversionVerification.NONE) &&
                 (pController.noAccessBecauseOfConversionOfContainerOrList())
                )
                ||
                (
                 (pConversionVerification == ConversionVerification.LIST_ONLY) &&
                 (pController.noAccessBecauseOfConversion())
                )
               )
                throw new ListContainerNowClosedForAdminException();
            }
        }

    /**
     * Resets the page block content of all list containers that are referenced by the selection list.
     *
     * @param pUser
     * @param pList
     * @throws InternalServerException
     */
    public static void resetContentBuffers(final User pUser, final DBSelectionList pList)
        throws InternalServerException
    {
        // Callers must not hold pList's monitor. This is checked only when assertions are enabled.
        assert !Thread.holdsLock(pList) : "You must not hold the list monitor here!";

        // A null iterator means there are no references, so nothing is reset.
        final Iterator iter = pList.getReferenceDescriptions();
        if (iter != null)
            {
            // Containers that have already been reset as a whole:
            final Vector resetContainers = new Vector();
            while (iter.hasNext())
                {
                final DBSelectionList.ZObjectReferenceDescription desc = (DBSelectionList.ZObjectReferenceDescription)iter.next();
                // A null mListSeqNo marks a reference to a whole container. After one such reset,
                // later whole-container references to the same container are skipped. References
                // that carry a list number always reset again. Example: (C1,null), (C1,null),
                // (C1,L5) resets on the first entry, skips the second and resets on the third.
                if ((desc.mListSeqNo == null) && resetContainers.contains(desc.mContainerSeqNo))
                    continue;

                final ListContainer container = LUIMain.getListContainerCache().getEntry(pUser, desc.mContainerSeqNo);
                // A container missing from the cache is not recorded, so a later reference to it
                // is looked up again.
                if (container != null)
                    {
                    container.resetPageBlockContent();
                    if (desc.mListSeqNo == null)
                        resetContainers.add(desc.mContainerSeqNo);
                    }
                }
            }
    }

    /**
     * Verifies that the DBSelectionList still exists (has not been deleted).
     *
     * @param pSelectionListCacheScoper
     * @param pSettingsList
     * @param pMapping
     * @throws ActionException
     * @throws InternalServerException
     */
    public static void verifyDBSelectionListStillExists(User pSelectionListCacheScoper,
    	DBSelectionList pSettingsList,
    	final ActionMapping pMapping)
        throws ActionException, InternalServerException
        {
        // A deleted selection list ends the request with an ActionException. It forwards to
        // "explorer" if the repository is enabled for the user, and to "home" otherwise.
        if (LUIMain.getSelectionListCache().isEntryDeleted(pSelectionListCacheScoper, pSettingsList))
            {
            ActionForward forward;
            // Verify that the list repository is generally available to this user (not for a
            // particular object type):
            if (HostedUtil.isRecipientListRepositoryEnabled(pSelectionListCacheScoper))
                forward = pMapping.findForward("explorer");
            else
                forward = pMapping.findForward("home");
            throw new ActionException(new ActionError("hosted.err.dbSelectionListHasBeenDeleted"), forward);
            }
        }

    /**
     * Kinds of interruptions that result when we encounter (1) a deleted list container, (2) a list container
     * that is now closed for administration because its completion has been invalidated, (3) a deleted list, (4)
     * a list that is closed for administration, or (5) an invalid list.
     */
    public static class HostedListActionException extends Exception
    {
        public final HostedListActionErrorType  mErrorType;
        /**
         * This may be null when the exception comes from an overload called without an
         * ActionMapping.
         */
        public final ActionForward  mErrorForward;

        public HostedListActionException(HostedListActionErrorType pErrorType, ActionForward pErrorForward)
        {
            mErrorType = pErrorType;
            mErrorForward = pErrorForward;
        }
    }

    // Base of ListContainerHasBeenDeletedException and ListHasBeenDeletedException:
    private static class HostedObjectHasBeenDeletedException extends Exception
    {
        /**
         * This is null when thrown by the verifyExists overloads that take no ActionMapping.
         */
        public final ActionForward  mForward;

        private HostedObjectHasBeenDeletedException(ActionForward pForward)
        {
            mForward = pForward;
        }
    }

    public static class ListContainerHasBeenDeletedException extends HostedListActionBase.HostedObjectHasBeenDeletedException
    {
        public ListContainerHasBeenDeletedException(ActionForward pForward)
        {
            super(pForward);
        }
    }

    public static class ListContainerNowClosedForAdminException extends Exception
    { //TODO: Include name of list container
    }

    public static class ListHasBeenDeletedException extends HostedListActionBase.HostedObjectHasBeenDeletedException
    {
        public ListHasBeenDeletedException(ActionForward pForward)
        {
            super(pForward);
        }
    }

    public static class ListNowClosedForAdminException extends Exception
    { //TODO: Include name of list
    }

    public static class ListNowInvalidException extends Exception
    { //TODO: Include name of list
    }

    // Methods that validate the list and handle exceptions:
    public static void verifyExistsAndHandleExceptions(
		    final HostedListBase pList, final CompletionVerification pVerifyCompletion,
		    ConversionVerification pConversionVerification,
		    final ActionMapping pMapping
		    )
	    throws HostedListActionBase.HostedListActionException, InternalServerException
    {
        // All three list cases get a forward here. A deleted list takes the "explorer" forward set
        // by verifyExists, and the closed and invalid cases also use "explorer".
        try
        {
            verifyExists(pList, pVerifyCompletion, pConversionVerification, pMapping);
        }
            catch (HostedListActionBase.ListHasBeenDeletedException exc)
        {
            throw new HostedListActionBase.HostedListActionException(HostedListActionErrorType.LIST_DELETED, exc.mForward);
        }
        catch (HostedListActionBase.ListNowClosedForAdminException exc)
        {
            throw new HostedListActionBase.HostedListActionException(HostedListActionErrorType.LIST_CLOSED_FOR_ADMIN, pMapping.findForward("explorer"));
        }
        catch (HostedListActionBase.ListNowInvalidException exc)
        {
            throw new HostedListActionBase.HostedListActionException(HostedListActionErrorType.LIST_INVALID, pMapping.findForward("explorer"));
        }
    }

    public static void verifyExistsAndHandleExceptions(
        final HostedListBase pList, final CompletionVerification pVerifyCompletion,
        ConversionVerification pConversionVerification)
    throws HostedListActionBase.HostedListActionException, InternalServerException
    {
        // Without a mapping, every resulting HostedListActionException carries a null forward.
        try
            {
            verifyExists(pList, pVerifyCompletion, pConversionVerification);
            }
        catch(HostedListActionBase.ListHasBeenDeletedException exc)
            {
            throw new HostedListActionBase.HostedListActionException(HostedListActionErrorType.LIST_DELETED, exc.mForward);
            }
        catch(HostedListActionBase.ListNowClosedForAdminException exc)
            {
            throw new HostedListActionBase.HostedListActionException(HostedListActionErrorType.LIST_CLOSED_FOR_ADMIN, null);
            }
        catch(HostedListActionBase.ListNowInvalidException exc)
            {
            throw new HostedListActionBase.HostedListActionException(HostedListActionErrorType.LIST_INVALID, null);
            }
        }

    /**
     * Verifies that the list still exists (has not been deleted), is not invalid, and is not closed for administration.
     * @param pList The list to verify.
     * @param pVerifyCompletion Whether to check that the list is completely defined.
     * @param pConversionVerification Whether to check that the list is not closed because of a conversion.
     * @param pMapping
     * @throws InternalServerException
     * @throws HostedListActionBase.ListHasBeenDeletedException
     * @throws HostedListActionBase.ListNowClosedForAdminException
     * @throws HostedListActionBase.ListNowInvalidException*/
    public static void verifyExists(final HostedListBase pList, final CompletionVerification pVerifyCompletion,
			ConversionVerification pConversionVerification,
            final ActionMapping pMapping)
            throws InternalServerException, HostedListActionBase.ListHasBeenDeletedException,
        HostedListActionBase.ListNowClosedForAdminException,
        HostedListActionBase.ListNowInvalidException
    {
		// Only the deleted case is rewritten with the "explorer" forward. The closed and invalid
		// exceptions propagate unchanged.
		try {
			verifyExists(pList, pVerifyCompletion, pConversionVerification);
		} catch (final HostedListActionBase.ListHasBeenDeletedException exc) {
			throw new HostedListActionBase.ListHasBeenDeletedException(pMapping.findForward("explorer"));
		}
	}

    public static void verifyExists(final HostedListBase pList, final CompletionVerification pVerifyCompletion,
			ConversionVerification pConversionVerification)
    throws InternalServerException, HostedListActionBase.ListHasBeenDeletedException,
        HostedListActionBase.ListNowClosedForAdminException,
        HostedListActionBase.ListNowInvalidException
    {
        // The caller must hold the Sync lock on pList. This is checked only with assertions
        // enabled.
        assert Sync.hasLock(pList);
        // With assertions disabled, LIST_ONLY behaves like IGNORE here, because only NONE triggers
        // the conversion check below.
        assert pConversionVerification != ConversionVerification.LIST_ONLY; //Not applicable here.

        // A null list counts as invalid, not deleted. The checks run in order: invalid, then
        // removed from its container (looked up by customization id), then closed for
        // administration.
        if (pList == null || pList.isInvalid())
            throw new HostedListActionBase.ListNowInvalidException();
        else if (pList.getListContainer().getList(pList.getCustomizationId()) == null)
            throw new HostedListActionBase.ListHasBeenDeletedException(null);
        //If the verification for completion is to be performed and the list is not completely defined, then the list is
        //closed.
        else if (
        	((pVerifyCompletion == CompletionVerification.YES) && !pList.isCompletelyDefined()) ||
                (
                 (pConversionVerification == ConversionVerification.NONE) &&
                 (pList.noAccessBecauseOfConversion())
                )
	                )
            throw new HostedListActionBase.ListNowClosedForAdminException();
        }
}
