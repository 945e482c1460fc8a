package com.mitevik.hub.adminui;

import com.mitevik.lib.util.Util;

import org.apache.struts.action.ActionForm;

/**
 * Application-specific class.
 * Form used deleting group/user.
 */
public class DeleteScopeForm extends ActionForm {
	
	public static final String NAME = "deleteScopeForm";
	
	/**
	 * Set when the form is shown. DeleteUserAction compares it with the current group size to
	 * notice users removed in the meantime.
	 */
	private boolean mMoreGroupUsers;

	private DeleteUserDetails mDeleteUserDetails;

	/**
	 * @return true, if the group was expected to have further users when the deletion was confirmed
	 */
	public boolean ismMoreGroupUsers() {
		return mMoreGroupUsers;
	}

	public void setmMoreGroupUsers(boolean mMoreGroupUsers) {
		this.mMoreGroupUsers = mMoreGroupUsers;
	}

	public DeleteUserDetails getmDeleteUserDetails() {
		return mDeleteUserDetails;
	}

	public void setmDeleteUserDetails(DeleteUserDetails lDeleteUserDetails) {
		this.mDeleteUserDetails = lDeleteUserDetails;
	}
	
	/**
	 * Throws NullPointerException while no details are set.
	 */
	public String getmDeleteUserDetails_String() {
		return mDeleteUserDetails.toString();
	}

	/**
	 * This string pair lets the form post an enum constant name instead of the enum itself.
	 */
	public void setmDeleteUserDetails_String(String lDeleteUserDetails) {
		this.mDeleteUserDetails = Util.safeValueOf(DeleteUserDetails.class, lDeleteUserDetails);
	}

}
