/*
 * Deletes the user held in the session with the details chosen on the delete form, inside the
 * gatekeeper and under the identity list lock. A user without a group is deleted directly. A group
 * member is first checked against the group having shrunk since the form was shown; when the
 * chosen details clear scope settings, the validator is told the group is gone. Either kind of
 * user is refused while its migration is active.
 */
package com.mitevik.hub.adminui;

import com.mitevik.hub.AccountValidatorServer;
import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;

import java.io.IOException;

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
 * Deletes the user kept in the session, as chosen in the delete form.
 */
public class DeleteUserAction extends ExceptionAwareAction {

	public DeleteUserAction() {
	}

	@Override
	public ActionForward performAction(
		final ActionMapping aActionMapping, 
		final ActionForm aActionForm,
		final HttpServletRequest aRequest, 
		final HttpServletResponse aResponse)
	throws IOException, ServletException, ActionUserInputException, ActionException, InternalServerException, InvalidUsageException {

		if (isCancelled(aRequest))	{
			return aActionMapping.findForward("back");
		}

		try {
			// Every exit, including early returns and uncaught exceptions, passes through the
			// finally block that calls exit.
			RegistryHub.GATEKEEPER.enter();
			
			// Same monitor as DeleteGroupAction.deleteGroup, so deleting a user does not
			// interleave with deleting a group.
			synchronized (RegistryHub.getIdentityList())	{
				final UserList userList = RegistryHub.getUserList();
	
				HttpSession session = aRequest.getSession();
				ConfigLevel.cleanup(session);
	
				Administrator admin = (Administrator)session.getAttribute(Administrator.LOGGED_IN_ADMINISTRATOR_SESSION_KEY);
				User user = (User)session.getAttribute(User.SESSION_KEY);
				if (user == null) {
					throw new InternalServerException("User not found in session");
				}
	
				DeleteScopeForm frm = (DeleteScopeForm)aActionForm;
	
				boolean migrationActive = user.isMigrationActive();
				
				if (user.getmGroup() == null || user.getmGroup().isEmpty()) {
					// peer delete
					if (migrationActive) {
						// ActionException is not caught below, so it reaches
						// ExceptionAwareAction.perform, which offers userlist as the page to
						// continue to.
						throw new ActionException(new ActionError("user.err.userMigrationInProgress", user.getmUserName()), aActionMapping.findForward("userlist"));
					}
	
					userList.deleteUser(user.getmSeqNo(), frm.getmDeleteUserDetails(), false, admin);
				}
				else {
					// group user delete
					if (migrationActive) {
						throw new ActionException(new ActionError("user.err.groupMigrationInProgress", user.getmGroupName()), aActionMapping.findForward("userlist"));
					}
					
					// Guards against the group shrinking after the form was shown. If the form
					// said more users remained but the count is now 1, this user is the last one
					// and the chosen details no longer fit, so the input page is shown again with
					// an error.
					if (userList.getGroupUsersCount(user.getmGroup()) < 2 && frm.ismMoreGroupUsers()) {
						saveErrorInRequest("deleteUser.err.peerAccountDeletedExternally", aRequest);
						return new ActionForward(aActionMapping.getInput());
					}
	
					userList.deleteUser(user.getmSeqNo(), frm.getmDeleteUserDetails(), false, admin);
					// The flag is true for the GROUP_AND_LAST_USER and SINGLE_USER variants and
					// false for the GROUP_USER ones.
					if (frm.getmDeleteUserDetails().mDeleteSettingsOfScope) {
						AccountValidatorServer.getValidator().groupWasDeleted(user.getmGroup());
					}
				}
			}
		}
		catch (InternalServerException iex) {
			saveErrorInRequest("user.err.internalSystemError", aRequest);
			return new ActionForward(aActionMapping.getInput());
		}
		finally {
			RegistryHub.GATEKEEPER.exit();
		}
		
		return aActionMapping.findForward("success");
	}
	
	/**
	 * Builds the delete header, the given message and the footer, the same layout the other delete
	 * actions use.
	 */
	private void saveErrorInRequest(String messageKey, final HttpServletRequest aRequest) {
		ActionErrors errors = new ActionErrors();
		errors.add("header", new ActionError("user.err.headerDelete"));
		errors.add("errors", new ActionError(messageKey));
		errors.add("footer", new ActionError("user.err.footer"));
		
		saveErrors(aRequest, errors);
	}

}
