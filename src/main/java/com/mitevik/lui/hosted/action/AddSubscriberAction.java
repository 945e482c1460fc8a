package com.mitevik.lui.hosted.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.ListGuardTable;
import com.mitevik.lui.hosted.form.AddSubscriberForm;
import com.mitevik.lui.hosted.form.SubscriberBaseForm;
import com.mitevik.lui.hosted.model.CompletionVerification;
import com.mitevik.lui.hosted.model.ConversionVerification;
import com.mitevik.lui.hosted.model.DependentSelectionLists;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SubscriberValuesType;
import com.mitevik.lui.hosted.model.ZProfileChangeSourceDetails;
import com.mitevik.lui.hosted.model.ZSubscriptionChangeSourceDetails;
import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.CacheScope;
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
 * LUI action class for adding a new member to a {@link HostedListBase}.
 * <P>
 *
 * Attached to: <BR>
 * '/addSubscriberInputEMail.do' <BR>
 * '/addSubscriberInputValues.do' <BR>
 * '/addMemberToList.do' <BR>
 * '/addMemberToListOneStep.do' <BR>
 */
public class AddSubscriberAction extends HostedListActionBase {
  public static final String OK = "ok";

  // *******************************************************************************************
  // Requests the user to input the subscriber's E-Mail address.
  public static final String ACTION_NAME_INPUT_EMAIL = "addSubscriberInputEMail.do";
  // *******************************************************************************************
  // Requests the user to input the dataset values for the subscriber.
  public static final String ACTION_NAME_INPUT_VALUES = "addSubscriberInputValues.do";
  // *******************************************************************************************
  // Adds the subscriber to the list.
  public static final String ACTION_NAME_ADD_MEMBER_TO_LIST = "addMemberToList.do";
  // *******************************************************************************************
  // Adds the subscriber to the list in a single step.
  public static final String ACTION_NAME_ADD_MEMBER_TO_LIST_ONE_STEP = "addMemberToListOneStep.do";

  // ****************************************************************************************************
  public AddSubscriberAction() {
  }

  // ****************************************************************************************************
  @Override
  public ActionForward performAction(
      ActionMapping inMapping, ActionForm inForm, HttpServletRequest inRequest, HttpServletResponse inResponse)
      throws IOException, ServletException, ActionException, ActionUserInputException,
      InvalidUsageException, InternalServerException {
    // The session holds the form, the list container and the hosted list between the steps of the
    // add dialog.
    HttpSession theSession = inRequest.getSession();
    // A cancel drops the session form so the next add starts with empty fields.
    if (isCancelled(inRequest)) {
      // cancelled, so reset the form and redirect back to the subscribers list page.
      theSession.removeAttribute("addSubscriberForm");
      return inMapping.findForward("cancel");
    }

    // The container is taken from the session and is locked below before any rights or existence
    // checks.
    ListContainer theContainer = (ListContainer)LUIMain.getFromSessionSafely(
        theSession, ListContainer.SESSION_KEY);

    // Resources close in reverse order: the database write lock first, then the container read
    // lock, then the gatekeeper.
    try (Gatekeeper theGatekeeper = LUIMain.GATEKEEPER.enter();
        Sync.Lock theLock1 = Sync.getReadLock(theContainer);
        Sync.Lock theDBLock = theContainer.getDatabaseWriteLock()) {
      User theUser = verifyUserHasRight(theSession, ListContainerCollaboration.Right.ADD_REMOVE, theContainer);
      verifyExistsAndHandleExceptions(theContainer, CompletionVerification.IGNORE,
          ConversionVerification.IGNORE, theUser, inMapping);

      // The one-step path is refused before any form handling when the container does not support
      // a single-step admin add.
      if (inRequest.getServletPath().endsWith(ACTION_NAME_ADD_MEMBER_TO_LIST_ONE_STEP)
          && !theContainer.isOneStepAdminAddSupported()) {
        // the container does not support adding a member in a single step
        throw new ActionException(
            "hosted/addSubscriber.err", new ActionError("hosted/addSubscriber.err.profileFieldsChanged"),
            inMapping.findForward("explorer"));
      }

      // deal with any unexpected dependent subset field value changed
      int theSubsetFieldIndex = DependentSelectionLists.getSourceIndexFromSubsetUpdateParam(inRequest);
      // A value of -1 means no dependent subset field changed. Otherwise the browser is redirected
      // back to the input page, e.g. index 2 gives "<input>?subsetUpdate2".
      if (theSubsetFieldIndex > -1) {
        return new ActionForward(inMapping.getInput() + "?subsetUpdate" + theSubsetFieldIndex, true);
      }

      // The list is only read and locked after the subset redirect, so that redirect needs no list
      // in the session.
      HostedListBase theList = (HostedListBase)LUIMain.getFromSessionSafely(
          theSession, HostedListBase.SESSION_KEY);

      try (Sync.Lock theLock2 = Sync.getReadLock(theList)) {
        // The list must be complete here, while the container above was checked with completion
        // ignored.
        verifyExistsAndHandleExceptions(
            theList, CompletionVerification.YES, ConversionVerification.NONE, inMapping);

        AddSubscriberForm theForm = (AddSubscriberForm)inForm;

        // Dispatch is by servlet path suffix. A path matching none of the four names ends in
        // InvalidUsageException below.
        if (inRequest.getServletPath().endsWith(ACTION_NAME_INPUT_EMAIL)) {
          return handleInputEMail(inMapping, theForm, theList);
        } else if (inRequest.getServletPath().endsWith(ACTION_NAME_INPUT_VALUES) ||
            inRequest.getServletPath().endsWith(ACTION_NAME_ADD_MEMBER_TO_LIST) ||
            inRequest.getServletPath().endsWith(ACTION_NAME_ADD_MEMBER_TO_LIST_ONE_STEP)) {
          return handleInputValues(inMapping, theForm, theList, inRequest);
        }
      }
    } catch (HostedListActionException e) {
      // The error key and forward carried by the action exception become the Struts error.
      throw new ActionException(new ActionError(e.mErrorType.mErrorKey), e.mErrorForward);
    }

    throw new InvalidUsageException();
  }

  // ****************************************************************************************************
  /**
   * Handles the input of the E-Mail address.
   *
   * @param inMapping the Struts action mapping to use for forwards
   * @param inForm    the form from which to get the e-mail address
   * @param inList the list to which to add the member
   * @return ActionForward the forward to go to
   * @throws ActionUserInputException in case user input is required
   * @throws InternalServerException in case of a database error
   * @throws ActionException in case of another error
   */
  private ActionForward handleInputEMail(
      ActionMapping inMapping, AddSubscriberForm inForm, HostedListBase inList)
      throws ActionUserInputException, InternalServerException, ActionException {
    // Column 0 of the form holds the e-mail address for the rest of this step.
    inForm.verifyExternalListChanges(inList, "hosted/addSubscriber.err", inMapping);
    try (Connection theDBConnection = LUIMain.getMainDBConnection()) {
      String theAddress = (String)inForm.getmUserColumnValue(0);

      // check whether the address is in the bounce list or unsubscribe list
      ListContainer theContainer = inList.getListContainer();
      ListGuardTable.Reason theReason = ListGuardTable.getReasonForAddress(
          theContainer.getmOwner(), inList, theAddress, theDBConnection);
      // A bounce takes precedence, so at most one of the two guard flags is ever set here.
      if (theReason == ListGuardTable.Reason.BOUNCE) {
        inForm.setmBouncedAddress(true);
        inForm.setmPreviouslyUnsubscribedAddressInProtectedList(false);
      } else {
        inForm.setmBouncedAddress(false);
        inForm.setmPreviouslyUnsubscribedAddressInProtectedList(theReason == ListGuardTable.Reason.UNSUBSCRIBE);
      }

      // A seq no of -1 means the address is not in the container. It is stored in the form so the
      // values step can tell a new subscriber from an existing one.
      ListContainer.ZMemberInfo theMember = theContainer.getMemberInfo(theAddress, theDBConnection);
      inForm.setmSubscriberSeqNo(theMember.getSeqNo());

      if (theMember.getSeqNo() > -1) {
        // An address already on the list is rejected, with the marker placed on the address input
        // field.
        if (inList.isSubscribed(theMember.getSeqNo(), DummyConnection.GET_INTERNAL_CONNECTION)) {
          ActionErrors theErrors = new ActionErrors();
          if (theMember.mConfirmed) {
            theErrors.add("errors",
                new ActionError("hosted/addSubscriber.err.alreadySubscribedAndConfirmed"));
          } else {
            theErrors.add("errors",
                new ActionError("hosted/addSubscriber.err.alreadySubscribedButUnconfirmed"));
          }
          theErrors.add(
              "mUserColumnValue_String[0]", new ActionError("app.err.fieldMarker"));
          throw new ActionUserInputException("hosted/addSubscriber.err", theErrors);
        }

        // This overwrites the form with the stored values of the existing member, including column
        // 0.
        transferContainerValuesToForm(
            inList, theMember.getSeqNo(), inForm, theDBConnection);

        if (!theMember.mConfirmed) {
          // For an unconfirmed member the reloaded column 0 is checked. Either the entered address
          // goes back into the field or it is kept aside as the new unconfirmed address.
          if (inForm.getmUserColumnValue_String(0).charAt(0) == '.') {
            // put the entered address back into the form
            inForm.setmUserColumnValue_String(0, theAddress);
          } else {
            // remember the entered address as a new unconfirmed address
            inForm.setmNewUnconfirmedAddress(theAddress);
          }
        }
      }
    } catch (SQLException e) {
      throw new InternalServerException(
          "Error entering address of new subscriber of list " + inList.getmSeqNo(), e);
    }

    return inMapping.findForward("success");
  }

  // ****************************************************************************************************
  /**
   * Handles the input of the member's values found in the given form.
   *
   * @param inMapping the Struts action mapping to use for forwards
   * @param inForm    the form from which to get the member's values
   * @param inList the list to which to add the member
   * @param inRequest the HTTP request with which this action was called
   * @return ActionForward the forward to go to
   * @throws ActionException in case of another error
   * @throws ActionUserInputException in case user input is required
   * @throws InternalServerException in case of a database error
   * @throws InvalidUsageException in case of an invalid usage
   */
  private static ActionForward handleInputValues(
      ActionMapping inMapping, AddSubscriberForm inForm, HostedListBase inList,
      HttpServletRequest inRequest)
      throws ActionException, ActionUserInputException, InternalServerException, InvalidUsageException {
    // Changes made to the list since the form was filled are checked before anything is validated
    // or written.
    inForm.verifyExternalListChanges(inList, "hosted/addSubscriber.err", inMapping);
    ListContainer theContainer = inList.getListContainer();
    try (Connection theDBConnection = LUIMain.getMainDBConnection();
        Sync.Lock theLock = Sync.getReadLock(theContainer);
        Sync.Lock theDBLock = theContainer.getDatabaseWriteLock()) {

      // All field validation happens before any write, so invalid input never reaches the guard
      // table or the container.
      ActionErrors theErrors = inForm.validateUserColumnValues(
          inForm.getmUserColumns(), theContainer, theDBConnection,
          SubscriberBaseForm.AddressFieldValidation.EMAIL_PRESENT_YES_VALIDATE).getActionErrors();
      if (!theErrors.empty()) {
        throw new ActionUserInputException("hosted/addSubscriber.err", theErrors);
      }

      // New versus existing is decided by the seq no saved in the form during the e-mail step. The
      // member info is re-read because the container may have changed since then.
      boolean theNewSubscriber = inForm.getmSubscriberSeqNo() == -1;
      String theAddress = (String)inForm.getmUserColumnValue(0);
      // retrieve the member info for the address
      ListContainer.ZMemberInfo theMember = theContainer.getMemberInfo(theAddress, theDBConnection);

      // check to see if the address is in the bounce or opt-out list
      ActionErrors theReasonErrors = verifyWithListGuardTable(
          inForm, inList, theDBConnection, theContainer, theAddress, theContainer.getmOwner());
      // The guard check may already have deleted a guard entry on this connection before the add
      // is attempted. The commit below makes both permanent together.
      if (!theReasonErrors.empty()) {
        throw new ActionUserInputException("hosted/addSubscriber.err", theReasonErrors);
      }

      if (theNewSubscriber) {
        // no subscriber selected, or none selected anymore.
        try {
          // Each exception below means another change happened since editing began. The form is
          // updated so the user can resubmit.
          theContainer.addMemberAndAddToList(inList, inForm.getCalculatedSubscriberValues(), theMember,
              inForm.getmAdditionalUserValues(),
              ZProfileChangeSourceDetails.MANUAL_CHANGE_ADMIN,
              ZSubscriptionChangeSourceDetails.ADMIN_ADD, theDBConnection);
        } catch (HostedUtil.ZXAddressOnSuppressionListException e) {
          throw new ActionUserInputException(new ActionError("hosted/addSubscriber.err.addressOnSuppressionList"));
        } catch (HostedUtil.ZXAddressAlreadyInContainer e) {
          // The form switches to the existing seq no, so a resubmit takes the existing-member
          // path.
          inForm.setmSubscriberSeqNo(e.mSubscriberSeqNo);
          try {
            transferContainerValuesToForm(inList, e.mSubscriberSeqNo, inForm, theDBConnection);
          } catch (SQLException sqle) {
            throw new InternalServerException(
                "Error entering values of new subscriber of list " + inList.getmSeqNo(), sqle);
          }
          throw new ActionUserInputException(new ActionError(
              "hosted/addSubscriber.err.addressInContainerSinceEditingBegan",
              inForm.getmUserColumnValue(0), Util.encodeHTMLString(inList.getDisplayName())));
        } catch (HostedUtil.ZXAddressAlreadyPendingForConfirmation e) {
          inForm.setmSubscriberSeqNo(e.mSubscriberSeqNo);
          try {
            transferContainerValuesToForm(inList, e.mSubscriberSeqNo, inForm, theDBConnection);
          } catch (SQLException sqle) {
            throw new InternalServerException(
                "Error entering values of new subscriber of list " + inList.getmSeqNo(), sqle);
          }
          // The address the pending entry was registered under replaces the typed one.
          inForm.setmUserColumnValue(0, e.mAddress);
          throw new ActionUserInputException(new ActionError(
              "hosted/addSubscriber.err.addressAlreadyPendingSinceEditingBegan",
              inForm.getmUserColumnValue(0), Util.encodeHTMLString(inList.getDisplayName())));
        } catch (HostedUtil.ZXAlreadySubscribedToList e) {
          // If the same address is already subscribed, the field is cleared and the user goes back
          // to the e-mail step. If a different address is subscribed, the typed value is kept.
          if (e.mAddress.equals(inForm.getmUserColumnValue(0))) {
            // clear the address so that the e-mail input field is empty again
            inForm.setmUserColumnValue(0, "");
            throw new ActionUserInputException(new ActionError(
                "hosted/addSubscriber.err.alreadySubscribedSinceEditingBegan", e.mAddress),
                inMapping.findForward("addSubscriberInputEMail"));
          } else {
            throw new ActionUserInputException(new ActionError(
                "hosted/addSubscriber.err.alreadySubscribedWithDifferentAddressSinceEditingBegan",
                e.mAddress, inForm.getmUserColumnValue(0)), inMapping.findForward("addSubscriberInputEMail"));
          }
        }
      } else {
        // In all other cases (candidate or existing subscriber), just try to add
        // the subscriber to the list.
        boolean theRetry;
        // Only a changed seq no repeats the add. Every other outcome either succeeds or throws.
        do {
          try {
            theContainer.addExistingMemberOrCandidateToList(inList, theMember,
                inForm.getCalculatedSubscriberValues(), inForm.getmAdditionalUserValues(),
                ZProfileChangeSourceDetails.MANUAL_CHANGE_ADMIN,
                ZSubscriptionChangeSourceDetails.ADMIN_ADD, theDBConnection, null);
            theRetry = false;
          } catch (HostedUtil.ZXSubscriberSeqNoChanged e) {
            // the seq no of the subscriber has changed; retry with the new seq no.
            inForm.setmSubscriberSeqNo(e.mSubscriberSeqNo);
            theMember = theContainer.getMemberInfo(theAddress, theDBConnection);
            theRetry = true;
          } catch (HostedUtil.ZXSeqNoNotInContainer e) {
            // The subscriber has been removed from the container since editing began;
            // reset the form values but keep the entered address.
            inForm.setmSubscriberSeqNo(-1);
            // The reset clears the address too, so it is saved first and restored afterwards.
            Object theOldAddress = inForm.getmUserColumnValue(0);
            inForm.resetContainerValues();
            inForm.setmUserColumnValue(0, theOldAddress);
            throw new ActionUserInputException(new ActionError(
                "hosted/addSubscriber.err.addressRemovedFromContainerSinceEditingBegan",
                theOldAddress, Util.encodeHTMLString(inList.getDisplayName())));
          } catch (HostedUtil.ZXAlreadySubscribedToList e) {
            // the subscriber for the selected seqNo already is subscribed
            if (e.mAddress.equals(inForm.getmUserColumnValue(0))) {
              throw new ActionUserInputException(new ActionError(
                  "hosted/addSubscriber.err.alreadySubscribedSinceEditingBegan", e.mAddress),
                  inMapping.findForward("addSubscriberInputEMail"));
            } else {
              throw new ActionUserInputException(new ActionError(
                  "hosted/addSubscriber.err.alreadySubscribedWithDifferentAddressSinceEditingBegan",
                  e.mAddress, inForm.getmUserColumnValue(0)), inMapping.findForward("addSubscriberInputEMail"));
            }
          }
        } while (theRetry);
      }

      // Guard table deletions and the member add become permanent only here, after every check has
      // passed.
      theDBConnection.commit();

      // Only the two-step final add drops the list from the session. The one-step path keeps it.
      if (inRequest.getServletPath().endsWith(ACTION_NAME_ADD_MEMBER_TO_LIST)) {
        // remove the hosted list from the session.
        inRequest.getSession().removeAttribute(HostedListBase.SESSION_KEY);
      }

      return inMapping.findForward("success");
    } catch (HostedListBase.ZXCreateHostedListException e) {
      // A message key goes to the explorer page. Otherwise a wrapped ActionException is rethrown
      // as is, and anything else becomes a server error.
      if (e.mMessageKey != null) {
        throw new ActionException(new ActionError(e.mMessageKey), inMapping.findForward("explorer"));
      } else {
        if (e.getCause() instanceof ActionException) {
          throw (ActionException)e.getCause();
        }
        throw new InternalServerException(
            "Error creating hosted list " + inList.getmSeqNo() + " for subscriber", e);
      }
    } catch (ZXObjectStoreException | SQLException e) {
      throw new InternalServerException(
          "Error entering values of new subscriber of list " + inList.getmSeqNo(), e);
    }
  }

  // ****************************************************************************************************
  /**
   * Verifies the address present in the given <code>AddSubscriberForm inForm</code>
   * against possible entries in the {@link ListGuardTable}.
   * <p>
   *
   * @param inForm the form against which to verify the user column value
   *               <code>at index 0</code>
   * @param inList the hosted list to which the address is to be added
   * @param inDBConnection the connection to use
   * @param inContainer the container of this list
   * @param inAddress the address to check
   * @param inScope the scope in which to check this address
   *
   * @return ActionErrors
   *
   * @throws InternalServerException in case of a database error
   */
  public static ActionErrors verifyWithListGuardTable(
      AddSubscriberForm inForm, HostedListBase inList, Connection inDBConnection,
      ListContainer inContainer, String inAddress, CacheScope inScope)
      throws InternalServerException {
    // This returns an empty error set when nothing blocks the address. Deletions use the caller's
    // connection and are left for the caller to commit.
    ListGuardTable.Reason theReason = ListGuardTable.getReasonForAddress(
        inContainer.getmOwner(), inList, inAddress, inDBConnection);
    ActionErrors theErrors = new ActionErrors();
    if (theReason == ListGuardTable.Reason.BOUNCE) {
      // Without the override box the address is flagged, and the flag stays set in the form.
      if (!inForm.ismOverrideBouncedAddressProtection()) {
        // address is on the bounce list
        inForm.setmBouncedAddress(true);
        theErrors.add("errors",
            new ActionError("hosted/addSubscriber.err.bouncedAddress"));
        theErrors.add(
            "mUserColumnValue_String[0]", new ActionError("app.err.fieldMarker"));
      }

      // the override box was checked. Remove the address from the bounce list now.
      if (inForm.ismBouncedAddress() && inForm.ismOverrideBouncedAddressProtection()) {
        // Bounce entries are removed by the given scope, while unsubscribe entries below are
        // removed per list.
        ListGuardTable.deleteBouncedEmailAddress(inScope, inAddress, inDBConnection);
      }
    } else { // not in bounce list, but may be in unsubscribes
      if (!inForm.ismOverrideUnsubscribedAddressProtection() && theReason == ListGuardTable.Reason.UNSUBSCRIBE) {
        // address is on unsubscribe list.
        inForm.setmPreviouslyUnsubscribedAddressInProtectedList(true);
        theErrors.add("errors", new ActionError(
            "hosted/addSubscriber.err.addressPreviouslyUnsubscribed"));
        theErrors.add(
            "mUserColumnValue_String[0]", new ActionError("app.err.fieldMarker"));
      }
      // the override box was checked. Remove the address from the unsubscribe list now.
      if (inForm.ismPreviouslyUnsubscribedAddressInProtectedList()
          && inForm.ismOverrideUnsubscribedAddressProtection()) {
        ListGuardTable.deleteUnsubscribedEmailAddress(inList, inAddress, inDBConnection);
      }
    }
    return theErrors;
  }


  // ****************************************************************************************************
  /**
   * Transfers the values of the given <CODE>inSubscriberSeqNo</CODE> from the container of <CODE>inList</CODE>
   * into the given <CODE>inForm</CODE>.
   *
   * @param inList the {@link HostedListBase} which gives access to its {@link ListContainer}
   * @param inSubscriberSeqNo the seq no in the container to get values for
   * @param inForm the form to which the values are to be transferred
   * @throws SQLException in case of a database error while reading the values
   * @param inDBConnection the connection to use
   * @throws InternalServerException if no values exist for the subscriber seq no
   */
  public static void transferContainerValuesToForm(
      HostedListBase inList, long inSubscriberSeqNo,
      AddSubscriberForm inForm, Connection inDBConnection)
      throws SQLException, InternalServerException {
    Object[] theValues = inList.getListContainer().getSubscriberValues(
        inSubscriberSeqNo, SubscriberValuesType.USER_ALL, inDBConnection);
    // A null result means no values exist for the seq no. The form is left unchanged in that case.
    if (theValues == null) {
      throw new InternalServerException(
          "Error getting container values of new subscriber of list " + inList.getmSeqNo());
    }
    // The reload replaces the form's container values with those of the stored subscriber.
    inForm.reloadContainerValues(theValues);
  }
}
