/*
 * Drives the account-preparation wizard: showConfirm and cancel only return result names, while
 * save resets the preferences of the account held in the session. Save runs its work through the
 * inherited execute helper while holding the hub gatekeeper, which try-with-resources releases on
 * every exit. An account whose migration is active is refused with an error that sends the user
 * back to the user list, worded for group members or standalone users.
 */
package com.mitevik.hub.adminui.actions2;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.User;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForward;

public class PrepareAccountForNewOwnerAction extends HUBStruts2ActionBase {

	/*
	 *  Wizard actions
	 */
	public String showConfirm() {
        return "confirm";
	}

	public String cancel() {
		return "success";
	}

	public String save() {
		return
		    execute(
		        () -> {
		            // The gatekeeper is entered before the user is read and held until the reset
		            // completes or an exception leaves the block.
		            try(final Gatekeeper gatekeeper = RegistryHub.GATEKEEPER.enter()){
		                final UserList userList = RegistryHub.getUserList();

		                final User user =
		                    (User) mRequest
		                        .getSession()
		                        .getAttribute(User.SESSION_KEY);
		                // An earlier step must have put the user in the session under
		                // User.SESSION_KEY; without it save fails with InternalServerException.
		                if(user == null) {
		                    throw new InternalServerException("User not found in session");
		                }

		                final boolean isLockedForMigration = user.isMigrationActive();

		                // A non-null, non-empty group marks a group member, whose error names the
		                // group; otherwise the error names the user.
		                if(user.getmGroup() != null && !user.getmGroup().isEmpty()){
		                    // user with group
		                    if(isLockedForMigration){
		                        throw
		                            new ActionException(
		                                new ActionError("user.err.groupMigrationInProgress", user.getmGroupName()),
		                                new ActionForward("/JSP/userList.jsp")
		                            );
		                    }
		                }else{
		                    // standalone user
		                    if(isLockedForMigration) {
		                        throw
		                            new ActionException(
		                                new ActionError("user.err.userMigrationInProgress",user.getmUserName()),
		                                new ActionForward("/JSP/userList.jsp")
		                            );
		                    }
		                }

		                // Reached only when no migration is active; the reset is keyed by the
		                // account's sequence number.
		                userList.resetPreferencesForAccount(
		                    user.getmSeqNo()
		                );

		            }
		            return "success";
		        }
		    );
	}
}
