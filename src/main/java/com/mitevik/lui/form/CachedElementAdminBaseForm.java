package com.mitevik.lui.form;

import com.mitevik.lui.model.it019.CacheScope;

import org.apache.struts.action.ActionForm;

/**
 * Showing or initializing this form is about the specified standard dropdown of other users or groups.
 * This form is steered by the owner key.
 * This key is of the form "G&lt;group name&gt;" or "N&lt;user ref&gt;".
 *
 */
public class CachedElementAdminBaseForm extends ActionForm { //CHK_COMPONENTS_OK - only data class
	/**
	 * IDs use "G" or "N" prefixes without an underscore, unlike the keys in CacheScopeFilterForm.
	 */
	protected String mUserID;
	protected String mOwnerName;
	protected boolean mOwnerIsGroup;

	protected boolean mOwnerScopeDisabled;
	protected String mOriginalUserID;

	/**
	 * With a null scope, every field stays null or false.
	 */
	public CachedElementAdminBaseForm(CacheScope cs) {
		super();

		if (cs != null) {
			if (cs.isGroupScope()) {
				mUserID = "G" + cs.getmGroup();
				mOwnerName = cs.getGroupNameOfGroupScope();
				mOwnerIsGroup = true;
			} else {
				mUserID = "N" + cs.getmRef();
				mOwnerName = cs.getUserNameOfSingleUserScope();
				mOwnerIsGroup = false;
			}

			// Keeps the ID from construction, so a later setmUserID change can be detected by
			// comparing the two.
			mOriginalUserID = mUserID;
			mOwnerScopeDisabled = cs.isScopeDisabled();
		}
	}

	public CachedElementAdminBaseForm(String pUserID, String pOwnerName, boolean pOwnerIsGroup, boolean pOwnerScopeDisabled) {
		super();

		mUserID = pUserID;
		mOwnerName = pOwnerName;
		mOwnerIsGroup = pOwnerIsGroup;

		mOriginalUserID = mUserID;

		mOwnerScopeDisabled = pOwnerScopeDisabled;
	}

	public boolean ismOwnerScopeDisabled() {
		return mOwnerScopeDisabled;
	}

	public String getmUserID() {
		return mUserID;
	}

	public void setmUserID(String pUserID) {
		mUserID = pUserID;
	}

	public String getmOwnerName() {
		return mOwnerName;
	}

	public boolean ismOwnerIsGroup() {
		return mOwnerIsGroup;
	}

	public String getmOriginalUserID() {
		return mOriginalUserID;
	}
}
