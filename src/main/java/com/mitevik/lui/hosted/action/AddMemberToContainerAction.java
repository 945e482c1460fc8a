/*
 * Handles an administrator's request to add one member to a list container held in the HTTP
 * session. A cancel request only drops the session form and returns. Otherwise the rest runs
 * inside the application gatekeeper while holding the container's write lock: it checks the user's
 * ADD_REMOVE right and the container's state, answers dependent-list refresh requests, validates
 * the form, and rejects duplicates and bounced addresses. It then adds the member on the main
 * database connection and commits. User-fixable problems surface as ActionUserInputException or
 * ActionException; storage and SQL failures become InternalServerException.
 */
package com.mitevik.lui.hosted.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.ListGuardTable;
import com.mitevik.lui.hosted.form.AddContainerMemberForm;
import com.mitevik.lui.hosted.form.SubscriberBaseForm;
import com.mitevik.lui.hosted.model.CompletionVerification;
import com.mitevik.lui.hosted.model.ConversionVerification;
import com.mitevik.lui.hosted.model.DependentSelectionLists;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ZProfileChangeSourceDetails;
import com.mitevik.lui.hosted.model.ZSubscriptionChangeSourceDetails;
import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration;
import com.mitevik.lui.hosted.model.it030.HostedListActionErrorType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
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
 * Add a member to a container.
 *
 */
public class AddMemberToContainerAction extends HostedListActionBase {
	public static final String OK = "ok";

	/**
	 * Add a member to the container
	 */
	@Override
	public ActionForward performAction(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, ActionException, ActionUserInputException, InvalidUsageException, InternalServerException {

		// Fetched before the cancel check because the cancel path needs the session to remove the
		// form.
		HttpSession h_session = request.getSession();

		// cancel
		if (isCancelled(request)) {
			// remove local (non shared) session forms
			h_session.removeAttribute("addSubscriberForm");
			// Returns before the gatekeeper, the lock or any database access, so cancelling never
			// touches the container.
			return mapping.findForward("cancel");
		}

		// Assigned from the form validation result, and every later error is added to that same
		// collection.
		ActionErrors label_actionErrors = null;

		// get reference to container
		ListContainer label_container = (ListContainer) LUIMain.getFromSessionSafely(h_session, ListContainer.SESSION_KEY);

		// enter the gatekeeper and lock the container
		try (Gatekeeper label_allowedToEnter = LUIMain.GATEKEEPER.enter();
		     Sync.Lock label_containerLock = Sync.getWriteLock(label_container)) {
			// check user for editing
			User label_user = verifyUserHasRight(h_session, ListContainerCollaboration.Right.ADD_REMOVE, label_container);
			try {
				// Requires a completed container and allows only list-only conversion; failures
				// come back as HostedListActionException.
				verifyExistsAndHandleExceptions(label_container, CompletionVerification.YES, ConversionVerification.LIST_ONLY, label_user, mapping);
			} catch(HostedListActionBase.HostedListActionException l_exception) {
				// Turns the failure into an ActionException that carries the error type's message
				// key and the forward chosen by the verification.
				throw new ActionException(new ActionError(l_exception.mErrorType.mErrorKey), l_exception.mErrorForward);
			}

			// handle subsetUpdate
			final int label_sourceColumnIndex = DependentSelectionLists.getSourceIndexFromSubsetUpdateParam(request);
			// A non-negative index means a dependent selection column asked for a refresh. For
			// index 2 this redirects to the input page with "?subsetUpdate2" appended, and no
			// member is added.
			if (label_sourceColumnIndex > -1) {
				return new ActionForward(mapping.getInput() + "?subsetUpdate" +
										 label_sourceColumnIndex,
										 true);
			}

			// get form
			AddContainerMemberForm label_adminForm = (AddContainerMemberForm) actionForm;

			// get address
			final String label_address = (String) label_adminForm.getmUserColumnValue(0);

			// create standard error prefix
			final String label_errorPrefix = label_container.getMembershipAreaMode() ==
			                                 MembershipAreaMode.SINGLE ?
			                                 "hosted/addSubscriberToStandaloneList" :
			                                 "hosted/addMemberToContainer";

			// get jdbc connection & proceed
			try (Connection label_connection = LUIMain.getMainDBConnection()) {
				// check for external changes to the container
				label_adminForm.verifyExternalContainerChanges(label_container, label_errorPrefix + ".err", mapping);

				// final form validation
				label_actionErrors = label_adminForm.validateUserColumnValues(label_adminForm.getmUserColumns(), label_container, label_connection, SubscriberBaseForm.AddressFieldValidation.EMAIL_PRESENT_YES_VALIDATE).getActionErrors();

				// check for existing member
				ListContainer.ZMemberInfo label_memberInfo = label_container.getMemberInfo(label_address, label_connection);

				// error exists?
				if (label_container.ismTableCreated() &&
				    // true member, no pending status?
				    label_memberInfo.getSeqNo() > -1) {
					// Runs only when the member table exists and the sequence number is above -1,
					// which the code treats as a real member rather than a pending one. The
					// confirmed flag picks the message, for example
					// "hosted/addMemberToContainer.err.alreadySubscribedAndConfirmed" in
					// multi-list mode.
					if (label_memberInfo.mConfirmed) {
						label_actionErrors.add("errors", new ActionError(label_errorPrefix + ".err.alreadySubscribedAndConfirmed"));
					} else {
						label_actionErrors.add("errors", new ActionError(label_errorPrefix + ".err.alreadySubscribedButUnconfirmed"));
					}
					// Marks the address field, column value 0, so the form highlights it next to
					// the general error.
					label_actionErrors.add("mUserColumnValue_String[0]", new ActionError("app.err.fieldMarker"));
				}

				// Without the override, an address the guard table lists with reason BOUNCE is
				// rejected. The form is flagged so that the redisplayed page knows the address
				// bounced.
				if (!label_adminForm.ismOverrideBouncedAddressProtection()) {
					if (ListGuardTable.getReasonForAddress(label_user,
									       null,
									       label_address,
									       label_connection) ==
					    ListGuardTable.Reason.BOUNCE) {
						// This flag is what the override branch below checks on the next submit.
						label_adminForm.setmBouncedAddress(true);
						label_actionErrors.add("errors", new ActionError(label_errorPrefix + ".err.bouncedAddress"));
						label_actionErrors.add("mUserColumnValue_String[0]", new ActionError("app.err.fieldMarker"));
					}
				} else if(label_adminForm.ismBouncedAddress()) {
					// Runs only when the admin has overridden the protection for an address
					// already flagged as bounced. It removes the guard entry on the same
					// connection that is used for the add.
					ListGuardTable.deleteBouncedEmailAddress(label_user,
										 label_address,
										 label_connection);
				}

				// finally handle form errors
				if (!label_actionErrors.empty()) {
					// Thrown only after every check has run, so the user sees all problems at once
					// and no member has been added yet.
					throw new ActionUserInputException(label_errorPrefix + ".err", label_actionErrors);
				}

				// add user: differentiate single and multi list mode
				if (label_container.getMembershipAreaMode() == MembershipAreaMode.SINGLE) {
					// add user and add to the list
					label_container.addMemberAndAddToList(label_container.getListForSingleListMode(),
					                                      label_adminForm.getCalculatedSubscriberValues(),
					                                      label_memberInfo,
					                                      null,
					                                      ZProfileChangeSourceDetails.MANUAL_CHANGE_ADMIN,
					                                      ZSubscriptionChangeSourceDetails.ADMIN_ADD,
					                                      label_connection);
				} else {
					// add user
					label_container.addMember(label_adminForm.getCalculatedSubscriberValues(),
					                          label_memberInfo,
					                          HostedUtil.createRandomToken(),
					                          ZProfileChangeSourceDetails.MANUAL_CHANGE_ADMIN,
					                          label_connection, System.currentTimeMillis());
				}

				// commit transaction
				label_connection.commit();
			} catch (HostedUtil.ZXAlreadySubscribedToList | HostedUtil.ZXAddressAlreadyInContainer | HostedUtil.ZXAddressAlreadyPendingForConfirmation | SQLException | ZXObjectStoreException e) {
				// These duplicate and store or SQL failures from the add itself are reported as
				// internal server errors, not as form errors.
				throw new InternalServerException("Error adding member to container", e);
			} catch (HostedUtil.ZXAddressOnSuppressionListException e) {
				// An address on the suppression list is shown to the user as an input error under
				// the mode-specific prefix.
				throw new ActionUserInputException(new ActionError(label_errorPrefix + ".err.addressOnSuppressionList"));
			} catch (ListContainer.RequiredListForSingleListModeNotFoundException e) {
				// In single-list mode the container's list could not be found, so the user is sent
				// to the "explorer" forward with the list-deleted error.
				throw new ActionException(new ActionError(HostedListActionErrorType.LIST_DELETED.mErrorKey), mapping.findForward("explorer"));
			} catch (HostedListBase.ZXCreateHostedListException e) {
				Throwable label_cause = e.getCause();
				// An InternalServerException that is the cause is rethrown unchanged. Any other
				// cause is wrapped below.
				if (label_cause instanceof InternalServerException) {
					throw (InternalServerException) label_cause;
				}
				throw new InternalServerException("Error adding member to container", e);
			}
		}

		// go to the success forward
		return mapping.findForward("success");
	}
}
