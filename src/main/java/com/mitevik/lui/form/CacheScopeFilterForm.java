package com.mitevik.lui.form;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.JobFilterType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZCacheScopeFilterSettings;
import com.mitevik.lui.preferences.PreferencesUser;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;

/**
 * Used to reduce the (description cache - or report-) display to information involving a specific ownership scope
 * - for example the user own objects - or all objects owned by a group.
 */
public class CacheScopeFilterForm extends ActionForm { //CHK_COMPONENTS_OK - this is only a data object
	public static final String NAME = "cacheScopeFilterForm";

	public static final String KEY_NO_OWNER = "NoOwner";
	public static final String KEY_ALL = "All";
	public static final String KEY_PREFIX_GROUP = "G_";
	public static final String KEY_PREFIX_USER = "U_";

	private String mFineGrainedOwnerKey; //"All", "NoOwner" - or "G_"/"U_" + the group/user ref
	private String mCoarseGrainedOwnerKey; //"All" - or begins with "G_"
	private boolean mChanged;

	/**
	 * Private so each session keeps a single instance, obtained through get.
	 */
	private CacheScopeFilterForm(HttpSession session) {
		super();

		mFineGrainedOwnerKey = KEY_ALL;
		mCoarseGrainedOwnerKey = KEY_ALL;

		// copy old values from user preferences
		PreferencesUser preferences = PreferencesUser.getFromSession(session);
		// The fine key is restored from preferences. The coarse key follows it only for a group
		// key; a stored user key leaves the coarse key at "All".
		mFineGrainedOwnerKey = preferences.get(PreferencesUser.Key.REPORT, PreferencesUser.Entry.SCOPE_FILTER_KEY, KEY_ALL);
		if (mFineGrainedOwnerKey.startsWith(KEY_PREFIX_GROUP)) {
			mCoarseGrainedOwnerKey = mFineGrainedOwnerKey;
		}
	}

	@NotNull
	public static CacheScopeFilterForm get(HttpSession pSession) {
		CacheScopeFilterForm form = (CacheScopeFilterForm) pSession.getAttribute(NAME);

		if (form == null) {
			form = new CacheScopeFilterForm(pSession);
			pSession.setAttribute(NAME, form);
		}

		return form;
	}

	/**
	 * Maps the current fine key back to a key string. For example "U_42" gives back "U_42".
	 */
	public String getOwnerKeyFromScopeFilter() {
		ZCacheScopeFilterSettings filter = getScopeFilter();
		if ((filter == null) || (filter.mFilterType == JobFilterType.IGNORE_RIGHTS)) {
			return KEY_ALL;
		} else if (filter.mFilterType == JobFilterType.OWNER_UNKNOWN) {
			return KEY_NO_OWNER;
		} else if (filter.mFilterType == JobFilterType.USER_IS_OWNER) {
			return KEY_PREFIX_USER + filter.mUserRef;
		} else { //JobFilterType.OWNER_IS_IN_SELECTED_GROUP
			return KEY_PREFIX_GROUP + filter.mGroup;
		}
	}

	/**
	 * Anything that is not "All", "NoOwner" or "U_" is treated as a group key. "U_42" yields user
	 * ref 42, while "U_x" throws NumberFormatException.
	 */
	public ZCacheScopeFilterSettings getScopeFilter() {
		if (KEY_ALL.equals(mFineGrainedOwnerKey)) {
			return new ZCacheScopeFilterSettings(JobFilterType.IGNORE_RIGHTS);
		} else if (KEY_NO_OWNER.equals(mFineGrainedOwnerKey)) {
			return new ZCacheScopeFilterSettings(JobFilterType.OWNER_UNKNOWN);
		} else if (mFineGrainedOwnerKey.startsWith(KEY_PREFIX_USER)) {
			int ref = Integer.parseInt(mFineGrainedOwnerKey.substring(KEY_PREFIX_USER.length()));
			return new ZCacheScopeFilterSettings(ref, JobFilterType.USER_IS_OWNER);
		} else { // key begins with "G_"
			return new ZCacheScopeFilterSettings(
					mFineGrainedOwnerKey.substring(KEY_PREFIX_GROUP.length()),
					JobFilterType.OWNER_IS_IN_SELECTED_GROUP);
		}
	}

	/**
	 * For a user filter without a group, the coarse key falls back to the user key itself.
	 */
	public void setCacheScopeFilter(ZCacheScopeFilterSettings filter) {
		if (filter.mFilterType == JobFilterType.IGNORE_RIGHTS) {
			mFineGrainedOwnerKey = KEY_ALL;
			mCoarseGrainedOwnerKey = KEY_ALL;
		} else if (filter.mFilterType == JobFilterType.OWNER_UNKNOWN) {
			mFineGrainedOwnerKey = KEY_NO_OWNER;
			mCoarseGrainedOwnerKey = KEY_ALL;
		} else if (filter.mFilterType == JobFilterType.USER_IS_OWNER) {
			mFineGrainedOwnerKey = KEY_PREFIX_USER + filter.mUserRef;
			if (filter.mGroup != null) {
				mCoarseGrainedOwnerKey = KEY_PREFIX_GROUP + filter.mGroup;
			} else { //no group known - fall back to the user key
				mCoarseGrainedOwnerKey = mFineGrainedOwnerKey;
			}
		} else { // filter.mFilterType == JobFilterType.OWNER_IS_IN_SELECTED_GROUP
			mFineGrainedOwnerKey = KEY_PREFIX_GROUP + filter.mGroup;
			mCoarseGrainedOwnerKey = mFineGrainedOwnerKey;
		}
	}

	/**
	 * Returns null for "All" and throws on a null key. The group part is URL-decoded first, unlike
	 * in getScopeFilter.
	 */
	public CacheScope getSelectedOwner(String ownerKey) {
		CacheScope selected = null;

		if (KEY_ALL.equals(ownerKey)) {
			selected = null; //do nothing

		} else if (KEY_NO_OWNER.equals(ownerKey)) {
			selected = CacheScope.NOBODY;

		} else if (ownerKey.startsWith(KEY_PREFIX_USER)) {
			final int userID = Integer.parseInt(ownerKey.substring(KEY_PREFIX_USER.length()));
			selected = new CacheScope(Integer.valueOf(userID));

		} else {
			String groupID = ownerKey.substring(KEY_PREFIX_GROUP.length());
			groupID = Util.decodeURLString(groupID);
			selected = new CacheScope(groupID);
		}
		return selected;
	}

	public String getmFineGrainedOwnerKey() {
		return mFineGrainedOwnerKey;
	}

	/**
	 * A user with a group scope switches the coarse key to that group and leaves the changed flag
	 * as it is. Any other new key sets the flag.
	 */
	public void setmFineGrainedOwnerKey(String pFineGrainedOwnerKey) {
		if (!Util.areObjectsEqual(mFineGrainedOwnerKey, pFineGrainedOwnerKey)) {
			mFineGrainedOwnerKey = pFineGrainedOwnerKey;

			/* change the "coarse" selection to the group of the corresponding user,
			 * unless the corresponding user does not have a group scope */
			if (mFineGrainedOwnerKey.startsWith(KEY_PREFIX_USER)) {
				int userRef = Integer.parseInt(mFineGrainedOwnerKey.substring(KEY_PREFIX_USER.length()));
				User user = LUIMain.getUserCache().getUser(userRef);
				if ((user != null) && user.isGroupScope()) {
					mCoarseGrainedOwnerKey = KEY_PREFIX_GROUP + user.getmGroup();
				} else {
					mChanged = true;
				}

			} else {
				mChanged = true;
			}
		}
	}

	public String getmCoarseGrainedOwnerKey() {
		return mCoarseGrainedOwnerKey;
	}

	/**
	 * The changed flag is not set when the new coarse group equals the group of the user in the
	 * fine key. Example: fine "U_7", whose user is in group "team", with coarse "G_team".
	 */
	public void setmCoarseGrainedOwnerKey(String pCoarseGrainedOwnerKey) {
		if (!Util.areObjectsEqual(mCoarseGrainedOwnerKey, pCoarseGrainedOwnerKey)) {
			mCoarseGrainedOwnerKey = pCoarseGrainedOwnerKey;

			/* check the group of the user of the "fine" selection */
			if (mCoarseGrainedOwnerKey.startsWith(KEY_PREFIX_GROUP) && mFineGrainedOwnerKey.startsWith(KEY_PREFIX_USER)) {
				int userRef = Integer.parseInt(mFineGrainedOwnerKey.substring(KEY_PREFIX_USER.length()));
				User user = LUIMain.getUserCache().getUser(userRef);
				if (user != null) {
					String group = user.getmGroup();
					// if group of "coarse" selection matches to group of selected user...
					if (mCoarseGrainedOwnerKey.substring(KEY_PREFIX_GROUP.length()).equals(group)) {
						// ... don't mark the form as changed
						return;
					}
				}
			}
			// ... if it's not known which group corresponds to a specific "fine" selection...
			// ... or for all cases where another group than the one of the "fine" selection has been defined
			mChanged = true;
		}
	}

	public boolean isChanged() {
		return mChanged;
	}

	public void setChanged(boolean mChanged) {
		this.mChanged = mChanged;
	}
}
