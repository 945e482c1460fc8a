/*
 * Deletes a group from the admin UI. performAction reads the group name and the administrator from
 * the session, refuses while a group migration is active, and otherwise calls deleteGroup inside
 * the gatekeeper. deleteGroup can also be called on its own. It locks the identity list and
 * deletes each member user with details chosen by position and the scope flag, or deletes the bare
 * group when it has no users. It then removes the ownerless scope objects, tells the validator and
 * drops the group's migration registry entry.
 */
package com.mitevik.hub.adminui;

import com.mitevik.hub.AccountValidatorServer;
import com.mitevik.hub.OwnerlessObjectsInfo;
import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;

import java.util.TreeSet;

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
 * Deletes a group.
 */
public class DeleteGroupAction extends ExceptionAwareAction {
	
	public DeleteGroupAction() {
	}

	/**
	 * Deletes the group selected in the session, executed within the gatekeeper.
	 */
	@Override
	public ActionForward performAction(
		final ActionMapping aActionMapping, 
		final ActionForm aActionForm,
		final HttpServletRequest aRequest, 
		final HttpServletResponse aResponse)
	throws ServletException, ActionUserInputException, ActionException, InternalServerException, InvalidUsageException	{

		// A cancelled form leaves before any session state or stored data is touched.
		if (isCancelled(aRequest))	{
			return aActionMapping.findForward("back");
		}

		final DeleteScopeForm deleteScopeForm = (DeleteScopeForm)aActionForm;

		HttpSession session = aRequest.getSession();
		ConfigLevel.cleanup(session);
		String groupName = (String)session.getAttribute(SelectGroupAction.SESSION_KEY_GROUP);
		final Administrator administrator = (Administrator)session.getAttribute(Administrator.LOGGED_IN_ADMINISTRATOR_SESSION_KEY);

		// The gatekeeper is closed by try-with-resources, so it is released on the migration error
		// and on the store failures caught below.
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			GroupInfo group = RegistryHub.getUserList().getGroup(groupName);
			
			if (User.isGroupMigrationActive(group)) {
				ActionErrors errors = new ActionErrors();
				errors.add("header", new ActionError("user.err.headerDelete"));
				errors.add("errors", new ActionError("user.err.groupMigrationInProgress", groupName));
				errors.add("footer", new ActionError("user.err.footer"));
				// This ActionException is not caught here; ExceptionAwareAction.perform turns it
				// into the error page.
				throw new ActionException(errors);
			}
			// Only the scope flag of the form's details is used, because deleteGroup picks the
			// details for each user itself; dryrun is false, so the deletion is real.
			deleteGroup(group, deleteScopeForm.getmDeleteUserDetails().mDeleteObjectsOwnedByScope, false, administrator);
		}
		catch(InternalServerException | ZXObjectStoreException iex) {
			ActionErrors errors = new ActionErrors();
			errors.add("header", new ActionError("user.err.headerDelete"));
			errors.add("errors", new ActionError("user.err.internalSystemError"));
			errors.add("footer", new ActionError("user.err.footer"));
			saveErrors(aRequest, errors);
			return new ActionForward(aActionMapping.getInput());
		}

		return aActionMapping.findForward("success");
	}

	/**
	 * Low-level, deletes the passed group and its users, if no users - deletes it as well; if passed group is <code>null</code>, silent return.
	 */
	public static void deleteGroup(GroupIdSupplier groupIdSupplier, boolean deleteOwnedByScope, boolean dryrun, Administrator admin)
	throws InternalServerException, ZXObjectStoreException {
		// Locks the same monitor that DeleteUserAction holds, so user deletions and group
		// deletions do not interleave.
		synchronized (RegistryHub.getIdentityList()) {
			final UserList lUserList = RegistryHub.getUserList();
			// The group is looked up again by id, so a null supplier or a group that no longer
			// exists gives null and a silent return.
			GroupInfo group = groupIdSupplier == null ? null : lUserList.getGroup(groupIdSupplier.getUniqueGroupId());
			
			if (group == null) {
				return;
			}
			
			AccountValidatorServer validator = AccountValidatorServer.getValidator();
			// Ownerless objects are requested before any user is deleted and are removed only
			// after all users are processed; the value is null when scope data is kept.
			OwnerlessObjectsInfo ownerless = deleteOwnedByScope ? validator.getOwnerlessObjectsOfGroup(groupIdSupplier.getUniqueGroupId()) : null;
			TreeSet<User> users = lUserList.getUsersInGroup(groupIdSupplier);
			int userCount = users.size();
			
			if (userCount == 0) {
				lUserList.deleteGroup(groupIdSupplier, admin);
			}
			else {
				// i tracks the position in the set's iteration order, so the user at i ==
				// userCount - 1 gets the GROUP_AND_LAST variant. For example, with three users and
				// deleteOwnedByScope true, users 0 and 1 get GROUP_USER__DELETE_DATA and user 2
				// gets GROUP_AND_LAST_USER__DELETE_DATA, whose flags also cover the scope's
				// objects and settings.
				int i=0;
				for (User user : users) {
					DeleteUserDetails deleteUserDetails;
					if (deleteOwnedByScope)	{
						if (i == userCount - 1) {
							deleteUserDetails = DeleteUserDetails.GROUP_AND_LAST_USER__DELETE_DATA;
						}
						else {
							deleteUserDetails = DeleteUserDetails.GROUP_USER__DELETE_DATA;
						}
					}
					else {
						if (i == userCount - 1) {
							deleteUserDetails = DeleteUserDetails.GROUP_AND_LAST_USER__KEEP_DATA;
						}
						else {
							deleteUserDetails = DeleteUserDetails.GROUP_USER__KEEP_DATA;
						}
					}
					lUserList.deleteUser(user.getmSeqNo(), deleteUserDetails, dryrun, admin);
					i++;
				}
			}
			
			if (ownerless != null) {
				validator.deleteOwnerlessObjectsOfGroup(ownerless, dryrun);
			}
			// The validator is told and the migration entry is removed whether or not the group
			// had users.
			validator.groupWasDeleted(group.getUniqueGroupId());
			RegistryHub.getAccountRegistry().delete("migration.group", group.getName());
		}
	}

}
