package com.mitevik.hub.adminui;

/**
 * Defines what the user wants to delete while deleting a single account or an account in the group (scope).
 */
public enum DeleteUserDetails {
	
	/**
	 * Delete the user, keep the owned objects.
	 */
	SINGLE_USER__KEEP_DATA(false, false, true),
	
	/**
	 * Delete the user and the objects owned by the account and the scope.
	 */
	SINGLE_USER__DELETE_DATA(true, true, true),

	//
	// for group
	//
	
	/**
	 * Delete the user, keep the owned objects.
	 */
	GROUP_USER__KEEP_DATA(false, false, false),
	
	/**
	 * Delete the user and the objects owned by the account.
	 */
	GROUP_USER__DELETE_DATA(true, false, false),

	//
	// for last user of group
	//

	/**
	 * Delete the user, keep the owned objects.
	 */
	GROUP_AND_LAST_USER__KEEP_DATA(false, false, true),
	
	/**
	 * Delete the user and the objects owned by the account and the scope.
	 */
	GROUP_AND_LAST_USER__DELETE_DATA(true, true, true);

	/**
	 * mDeleteSettingsOfAccount is always true. Account settings are removed for every constant.
	 */
	public final boolean mDeleteObjectsOwnedByAccount;
	public final boolean mDeleteObjectsOwnedByScope;

	public final boolean mDeleteSettingsOfAccount;
	public final boolean mDeleteSettingsOfScope;

	/**
	 * The third argument is the scope-settings flag. Even GROUP_AND_LAST_USER__KEEP_DATA removes
	 * the scope settings. The SINGLE_USER__ constants carry the same flags as the
	 * GROUP_AND_LAST_USER__ ones.
	 */
	private DeleteUserDetails(boolean deleteObjectsOwnedByAccount, boolean deleteObjectsOwnedByScope, final boolean lDeleteSettingsOfScope) {
		this.mDeleteObjectsOwnedByAccount = deleteObjectsOwnedByAccount;
		mDeleteObjectsOwnedByScope = deleteObjectsOwnedByScope;
		this.mDeleteSettingsOfAccount = true;
		mDeleteSettingsOfScope = lDeleteSettingsOfScope;
	}
}
