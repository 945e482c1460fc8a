package com.mitevik.lui.hosted.form;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.it019.ListservListArchiveIntervalType;
import com.mitevik.lui.hosted.model.it019.ListservListArchiveViewableByType;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;
import com.mitevik.lui.hosted.model.it019.ListservUserGroup;
import com.mitevik.lui.hosted.model.it019.ListservUserGroupList;
import com.mitevik.lui.hosted.model.it019.ListservUserRole;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Form for the list archival settings section. The _Page fields hold what the page shows and
 * posts; the list header holds the model. It also provides the user group that the access level
 * popup edits.
 */
public class ListservListArchiveSettingsForm extends ListservListNestedSettingsFormBase implements ListservListAccessLevelForm.ListservUserGroupProvider, ListservListSettingsSectionVisibilityListener, ListservListHeaderChangeListener {

	/** Tells if list archival is enabled. For use on the JSP page. */
	private boolean mArchivalEnabled_Page;
	/** Tells if list archival is enabled in user settings. For use in business logic. */
	private boolean mArchivalEnabled_Model;

	/** Interval of archive files for the list as it's set in list settings as per user switches. */
	private ListservListArchiveIntervalType mArchiveIntervalType_Page = ListservListArchiveIntervalType.MONTHLY;

	/** Tells if we want to grant public access to list archive. For use on the JSP page. */
	private boolean mArchiveAccessiblePublic_Page;

	/** Flag indicating whether any validation errors were found when adding or editing access level. */
	private boolean mValidationErrorsFoundInPopup;

	/** Holds data for new or existing access level as they're being edited in a popup. */
	private final ListservListAccessLevelForm mAccessLevelForm = new ListservListAccessLevelForm(this);

	/** Index of the users group which we're editing at the moment, or it's equal to the number of such
	 *  groups if we're adding the new one. */
	private int mAccessLevelEditIndex = -1;

	/** Users group item to add. */
	private ListservUserGroup mAccessLevelToAdd;

	private boolean mArchivalAllowedInHub;

	public ListservListArchiveSettingsForm(ListservListSettingsProvider listSettingsProvider) {
		super(listSettingsProvider);
		listSettingsProvider.registerSectionVisibilityListener(this);
		listSettingsProvider.registerListHeaderChangeListener(this);
	}
	
	/**
	 * A NONE interval means archival is off. The page interval then falls back to MONTHLY so the
	 * selector always has a value to show. With advanced settings in use, the public access
	 * checkbox starts cleared.
	 */
	public void listSettingsChanged() {
		ListservListArchiveIntervalType currListArchiveIntervalType = getmListservListHeader().getmArchiveIntervalType();
		if (currListArchiveIntervalType != ListservListArchiveIntervalType.NONE) {
			mArchivalEnabled_Model = true;
			mArchivalEnabled_Page = true;

			mArchiveIntervalType_Page = currListArchiveIntervalType;

			if (isAdvancedSettings()) {
				mArchiveAccessiblePublic_Page = false;
			}
		} else {
			mArchivalEnabled_Model = false;
			mArchivalEnabled_Page = false;
			mArchiveIntervalType_Page = ListservListArchiveIntervalType.MONTHLY;
		}
	}
	
	/**
	 * An edit index equal to the list size means a new group is being added, so the pending group
	 * is returned. An index of -1 means nothing is being edited, which is not expected here.
	 */
	public ListservUserGroup getUserGroup() {
		if (mAccessLevelEditIndex == getmAccessLevels().size()) {
			return mAccessLevelToAdd;
		}
		if (mAccessLevelEditIndex > -1) {
			return getmAccessLevels().elementAt(mAccessLevelEditIndex);
		}
		assert false;
		return null;
	}
	
	/**
	 * Reacts only to the archival section. A simple viewable-by type (owners or subscribers only)
	 * becomes a single access level entry, so the page can show it as a list. Hiding the section
	 * sets the list to null, so the next show starts from a new empty list.
	 */
	public void settingsSectionShown(ListservListSettingsSection section) {
		if (section != ListservListSettingsSection.LIST_ARCHIVAL) {
			return;
		}

		ListservUserGroupList lList = getmListservListHeader().getmAdvancedArchiveAccessLevels();
		if (lList == null) {
			lList = new ListservUserGroupList();
			getmListservListHeader().setmAdvancedArchiveAccessLevels(lList);
		}

		if (getmListservListHeader().getmArchiveViewableByType() == ListservListArchiveViewableByType.ANYONE) {
			mArchiveAccessiblePublic_Page = true;
		} else {
			mArchiveAccessiblePublic_Page = false;

			//Turn the standard viewable-by type into an access level entry.
			if (!lList.isAdvanced()) {
				if (getmListservListHeader().getmArchiveViewableByType() == ListservListArchiveViewableByType.ADMIN_ONLY) {
					lList.add(new ListservUserGroup(ListservUserRole.OWNERS));
				} else if (getmListservListHeader().getmArchiveViewableByType() == ListservListArchiveViewableByType.SUBSCRIBERS_ONLY) {
					lList.add(new ListservUserGroup(ListservUserRole.SUBSCRIBERS));
				}
			}
		}
	}

	/**
	 * Turns the access level list back into a viewable-by type. Only the role of the first entry
	 * counts. Any role other than OWNERS or SUBSCRIBERS leaves the type unchanged.
	 */
	public void settingsSectionHidden(ListservListSettingsSection section) {

		if (section != ListservListSettingsSection.LIST_ARCHIVAL) {
			return;
		}

		if (mArchiveAccessiblePublic_Page) {
			getmListservListHeader().setmArchiveViewableByType(ListservListArchiveViewableByType.ANYONE);
		} else {
			ListservUserGroupList lList = getmListservListHeader().getmAdvancedArchiveAccessLevels();
			if (lList != null && !lList.isEmpty()) {
				ListservUserRole lType = lList.elementAt(0).getmUserRole();

				if (lType == ListservUserRole.OWNERS) {
					getmListservListHeader().setmArchiveViewableByType(ListservListArchiveViewableByType.ADMIN_ONLY);
				} else if (lType == ListservUserRole.SUBSCRIBERS) {
					getmListservListHeader().setmArchiveViewableByType(ListservListArchiveViewableByType.SUBSCRIBERS_ONLY);
				}
			}
		}
		// Always dropped on hide, so the next show rebuilds it from the viewable-by type.
		getmListservListHeader().setmAdvancedArchiveAccessLevels(null);
	}

	/** Gets the flag indicating whether we want to grant public access to list archive. For use on the JSP page. */
	public boolean ismArchiveAccessiblePublic_Page() {
		return mArchiveAccessiblePublic_Page;
	}

	/** Sets the flag indicating whether we want to grant public access to list archive. For use on the JSP page. */
	public void setmArchiveAccessiblePublic_Page(boolean pArchiveAccessiblePublic) {
		mArchiveAccessiblePublic_Page = pArchiveAccessiblePublic;
	}


	/** Gets the flag indicating whether archival is enabled.
	 *  For use on the JSP page. */
	public boolean ismArchivalEnabled_Page() {
		return mArchivalEnabled_Page;
	}

	/** Gets the flag indicating whether archival is enabled.
	 *  For use in business logic. */
	public boolean isArchivalEnabled_Model() {
		return mArchivalEnabled_Model;
	}

	/** Sets the flag indicating whether archival is enabled.
	 *  For use on the JSP page. */
	public void setmArchivalEnabled_Page(boolean pArchivalEnabled) {
		mArchivalEnabled_Page = pArchivalEnabled;
	}

	/** Gets the archive period as it's set in user settings. */
	public String getmArchiveIntervalType_Page() {
		return mArchiveIntervalType_Page.toString();
	}

	/** Sets the archive period as it's set via user settings. */
	public void setmArchiveIntervalType_Page(String val) {
		mArchiveIntervalType_Page = ListservListArchiveIntervalType.getTypeByName(val);
	}


	/** Gets the users groups which are allowed to access list archives. */
	public ListservUserGroupList getmAccessLevels() {
		// Creates and stores an empty list when there is none, so callers can add to the result
		// directly.
		ListservUserGroupList lList = getmListservListHeader().getmAdvancedArchiveAccessLevels();
		if (lList == null) {
			lList = new ListservUserGroupList();
			getmListservListHeader().setmAdvancedArchiveAccessLevels(lList);
		}
		return lList;
	}

	/** Gets the index of the access level being edited at the moment. */
	public int getmAccessLevelEditIndex() {
		return mAccessLevelEditIndex;
	}

	/** Sets the index of the access level being edited. */
	public void setmAccessLevelEditIndex(int pIndex) {
		mAccessLevelEditIndex = pIndex;
	}

	/**
	 * A new level defaults to OWNERS. It stays pending, and outside the list, until it is applied
	 * or cancelled.
	 */
	public ListservUserGroup prepareNewAccessLevel() {
		mAccessLevelToAdd = new ListservUserGroup(ListservUserRole.OWNERS);
		return mAccessLevelToAdd;
	}

	public ListservUserGroup getmAccessLevelToAdd() {
		return mAccessLevelToAdd;
	}

	public void cancelNewAccessLevel() {
		mAccessLevelToAdd = null;
	}

	/**
	 * Call only after prepareNewAccessLevel. Otherwise the pending value is null.
	 */
	public void applyNewAccessLevel() {
		getmAccessLevels().add(mAccessLevelToAdd);
		mAccessLevelToAdd = null;
	}

	/** Gets the form for editing users. */
	public ListservListAccessLevelForm getmAccessLevelForm() {
		return mAccessLevelForm;
	}

	/** Tells whether advanced access levels or advanced archive intervals are in use. */
	public boolean isAdvancedSettings() {
		return isAdvancedAccessLevels() || isAdvancedArchiveInterval();
	}

	/** Tells whether advanced archive intervals are in use. For use on the JSP page. */
	public boolean isAdvancedArchiveInterval() {
		// Only these two intervals count as advanced. Every other value, NONE included, gives
		// false.
		ListservListArchiveIntervalType interval = getmListservListHeader().getmArchiveIntervalType();
		return interval == ListservListArchiveIntervalType.ONE_PER_MAILING ||
			   interval == ListservListArchiveIntervalType.SINGLE_FILE;
	}

	/** Tells whether advanced access levels are in use. For use on the JSP page. */
	public boolean isAdvancedAccessLevels() {
		ListservUserGroupList accessLevels = getmListservListHeader().getmAdvancedArchiveAccessLevels();
		return accessLevels == null ? false : accessLevels.isAdvanced();
	}

	/** Get the type of users which are allowed to view archives. */
	public synchronized String getmArchiveViewableByType_String() {
		return getmListservListHeader().getmArchiveViewableByType().toString();
	}
	/** Set the type of users which are allowed to view archives. */
	public synchronized void setmArchiveViewableByType_String(String type) {
		getmListservListHeader().setmArchiveViewableByType(ListservListArchiveViewableByType.getTypeByName(type));
	}

	public boolean ismArchivalAllowedInHub() {
		return mArchivalAllowedInHub;
	}

	public void setmArchivalAllowedInHub(boolean mArchivalAllowedInHub) {
		this.mArchivalAllowedInHub = mArchivalAllowedInHub;
	}

	/**
	 * Always returns null; results go straight into the list header. A disabled archive only sets
	 * the interval to NONE and touches nothing else. The access level list is dropped when the
	 * section is not visible or access is public. For non-public access it is guaranteed to be
	 * non-null.
	 */
	public ActionErrors populateAndValidate() {
		ListservListHeaderWrapper lListservListHeader = getmListservListHeader();

		if (!mArchivalEnabled_Page) {
			lListservListHeader.setmArchiveIntervalType(ListservListArchiveIntervalType.NONE);

		} else {
			lListservListHeader.setmArchiveIntervalType(mArchiveIntervalType_Page);

			if (!mListservListSettingsProvider.isSettingsSectionVisible(ListservListSettingsSection.LIST_ARCHIVAL)) {
				lListservListHeader.setmAdvancedArchiveAccessLevels(null);
			} else {
				if (mArchiveAccessiblePublic_Page) {
					lListservListHeader.setmArchiveViewableByType(ListservListArchiveViewableByType.ANYONE);
					lListservListHeader.setmAdvancedArchiveAccessLevels(null);
				} else {
					if (lListservListHeader.getmAdvancedArchiveAccessLevels() == null) {
						lListservListHeader.setmAdvancedArchiveAccessLevels(new ListservUserGroupList());
					}
				}
			}
		}
		return null;
	}

	/**
	 * Checks only these four roles for an entry already in the list. The current edit index is
	 * passed along with the group. Any other role, or no duplicate, returns null.
	 */
	public ActionErrors validateUserGroupBeforePopulate(ListservUserGroup userGroup) {
		ActionErrors lErrors = null;
		ListservUserGroupList lCurrentAccessLevels = getmAccessLevels();
		switch (userGroup.getmUserRole()) {
			case THIS_ADDRESS:
				if (lCurrentAccessLevels.contains(userGroup, mAccessLevelEditIndex)) {
					lErrors = new ActionErrors();
					// The user-entered value is HTML-encoded because it is placed inside a message
					// shown on the page.
					lErrors.add("errors", new ActionError("hosted/listservList/listOptions.err.accessForAddressAlreadyAllowed", Util.encodeHTMLString(mAccessLevelForm.getmAddressOfUser_Page())));
					lErrors.add("mAddressOfUser_Page", new ActionError("app.err.fieldMarker"));
				}
				break;
			case OWNERS_OF_LIST:
				if (lCurrentAccessLevels.contains(userGroup, mAccessLevelEditIndex)) {
					lErrors = new ActionErrors();
					lErrors.add("errors", new ActionError("hosted/listservList/listOptions.err.accessForOwnersOfListAlreadyAllowed", Util.encodeHTMLString(mAccessLevelForm.getmNameOfListWithOwners_Page())));
					lErrors.add("mNameOfListWithOwner_Page", new ActionError("app.err.fieldMarker"));
				}
				break;
			case SERVICE_OF_LIST:
				if (lCurrentAccessLevels.contains(userGroup, mAccessLevelEditIndex)) {
					lErrors = new ActionErrors();
					lErrors.add("errors", new ActionError("hosted/listservList/listOptions.err.accessForServiceOfListAlreadyAllowed", Util.encodeHTMLString(mAccessLevelForm.getmNameOfListWithService_Page())));
					lErrors.add("mNameOfListWithService_Page", new ActionError("app.err.fieldMarker"));
				}
				break;
			case SUBSCRIBERS_OF_LIST:
				if (lCurrentAccessLevels.contains(userGroup, mAccessLevelEditIndex)) {
					lErrors = new ActionErrors();
					lErrors.add("errors", new ActionError("hosted/listservList/listOptions.err.accessForSubscribersOfListAlreadyAllowed", Util.encodeHTMLString(mAccessLevelForm.getmNameOfListWithSubscribers_Page())));
					lErrors.add("mNameOfListWithSubscribers_Page", new ActionError("app.err.fieldMarker"));
				}
				break;
		}
		return lErrors;
	}

	public boolean ismValidationErrorsFoundInPopup() {
		return mValidationErrorsFoundInPopup;
	}

	public void setmValidationErrorsFoundInPopup(boolean mValidationErrorsFoundInPopup) {
		this.mValidationErrorsFoundInPopup = mValidationErrorsFoundInPopup;
	}
}
