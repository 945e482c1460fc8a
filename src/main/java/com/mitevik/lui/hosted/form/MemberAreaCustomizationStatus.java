/*
 * Holds per-session state for editing and previewing a member area customization: edit mode and
 * buffer, message controls to show, login and subscription flags, externally edited profile field
 * definitions, and a map of simulated per-list states. List states are created lazily on first
 * lookup, keyed either by a list's full customization id or by a string key passed by callers. A
 * new state starts open for subscribers, not restricted, not closed, subscribed and active. The
 * _String methods take raw parameter values and read only the first array element. resetToDefault
 * clears the preview flags and discards all list states, so later lookups start again from the
 * defaults.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lui.hosted.actions2.CustomizationEditBufferBase;
import com.mitevik.lui.hosted.actions2.CustomizationSettings;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.model.HostedImagesView;

import java.util.Hashtable;

import javax.servlet.http.HttpSession;

/** Tracks per-session status of customization. */
public class MemberAreaCustomizationStatus
	extends CustomizationStatus {
	// =============================================================================================
	// STATIC AND CONSTANT DATA
	// =============================================================================================
	public static enum MessageControlsShown {
		/**
		 * NONE is the initial value, and resetToDefault restores it.
		 */
		BACK_LINK, YES_NO_BUTTONS, LOGIN_LINK, NONE
	}
	// =============================================================================================
	// INSTANCE DATA
	// =============================================================================================
	private Hashtable<String, ListState> mListStates = new Hashtable<String, ListState>();
	private boolean mEditMode;
	private CustomizationEditBufferBase mEditBuffer;
	private CustomizationSettings.SelectedObjectType mSelectedObjectType;
	private HostedImagesView mHostedImagesView;
	private MessageControlsShown mMessageControlsShown = MessageControlsShown.NONE;
	private String mSelectedCategorySeqNo;
	/**
	 * Filled by setExternalProfileFieldDefinition; a null argument there is replaced by a new
	 * collection holding at most one cloned definition.
	 */
	private UserColumns mExternallyEditedUserColumns;
	/**
	 * Null when the externally edited item is not a HostedListBase.
	 */
	private String mSeqNoOfExternallyEditedList;
	private boolean mUnconfirmed;
	private boolean mFreshSubscription;
	private boolean mLoggedIn;
	private boolean mSingleListSubscriptionActive;
	/**
	 * -1 means no list is chosen for preview; resetToDefault restores it.
	 */
	private int mSeqNoOfListToShowPreviewFor = -1;
	// =============================================================================================
	// METHODS
	// =============================================================================================

	public MemberAreaCustomizationStatus(HttpSession session) {
		super(session);
	}

	/** Returns whether the edit mode is active. */
	public boolean isEditMode() {
		return mEditMode;
	}

	public void setEditMode(boolean b) {
		mEditMode = b;
	}

	/** May be null. */
	public CustomizationEditBufferBase getEditBuffer() {
		return mEditBuffer;
	}

	public CustomizationSettings.SelectedObjectType getSelectedObjectType() {
		return mSelectedObjectType;
	}

	/** Prepares instance state for customization editing. */
	public void initializeForCustomizationEdit(
		CustomizationEditBufferBase paramEditBuffer, CustomizationSettings.SelectedObjectType paramSelectedObjectType) {
		// Both values are stored without checks, so getEditBuffer can still return null
		// afterwards.
		this.mEditBuffer = paramEditBuffer;
		this.mSelectedObjectType = paramSelectedObjectType;
	}

	public void setHostedImagesView(HostedImagesView images) {
		this.mHostedImagesView = images;
	}

	public HostedImagesView getHostedImages() {
		return mHostedImagesView;
	}

	public boolean isUnconfirmed() {
		return mUnconfirmed;
	}

	public void setUnconfirmed(boolean unconfirmed) {
		this.mUnconfirmed = unconfirmed;
	}

	public boolean isFreshSubscription() {
		return mFreshSubscription;
	}

	public void setFreshSubscription(boolean state) {
		this.mFreshSubscription = state;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.mLoggedIn = loggedIn;
	}

	public boolean isLoggedIn() {
		return mLoggedIn;
	}

	public int getSeqNoOfListToShowPreviewFor() {
		return mSeqNoOfListToShowPreviewFor;
	}

	public void setSeqNoOfListToShowPreviewFor(int mSeqNoOfListToShowPreviewFor) {
		this.mSeqNoOfListToShowPreviewFor = mSeqNoOfListToShowPreviewFor;
	}

	/**
	 * Edit mode, edit buffer, login state, selected category, externally edited columns and the
	 * single-list flag are left unchanged.
	 */
	public void resetToDefault() {
		mSeqNoOfListToShowPreviewFor = -1;
		mUnconfirmed = false;
		mFreshSubscription = false;
		mMessageControlsShown = MessageControlsShown.NONE;
		mListStates.clear();
	}

	public void toggleSubscriptionStatus_String(String[] params) {
		// params[0] is the map key, and an empty array throws ArrayIndexOutOfBoundsException; a
		// new entry starts subscribed, so the first toggle gives false.
		ListState ls = getListState(params[0]);
		ls.mPreviewerSubscribed = !ls.mPreviewerSubscribed;
	}

	public void toggleListClosedForMaintenance_String(String[] params) {
		// Closed starts false, so the first toggle on a new key gives true.
		ListState ls = getListState(params[0]);
		ls.mClosedForMaintenance = !ls.mClosedForMaintenance;
	}

	public void setMessageControlsShown_String(String params) {
		mMessageControlsShown = MessageControlsShown.valueOf(params);
	}

	public MessageControlsShown getmMessageControlsShown() {
		return mMessageControlsShown;
	}

	public void setmMessageControlsShown(MessageControlsShown mMessageControlsShown) {
		this.mMessageControlsShown = mMessageControlsShown;
	}

	public void setExternalProfileFieldDefinition(UserColumns paramTabCommonProfileFieldDefinitions,
		HostedObjectBase paramExternallyEditedItem) {
		// A non-null argument is kept as given; the definition chosen below is used only when this
		// argument is null.
		this.mExternallyEditedUserColumns = paramTabCommonProfileFieldDefinitions;
		UserColumnDefinition def;
		// A hosted list supplies its joined user columns and its sequence number; any other item
		// supplies its own user columns and clears the sequence number.
		if (paramExternallyEditedItem instanceof HostedListBase) {
			HostedListBase hl = (HostedListBase) paramExternallyEditedItem;
			this.mSeqNoOfExternallyEditedList = hl.getmSeqNo();
			UserColumns uc = HostedUtil.joinUserColumns(hl);
			// The element at index 1 is taken only when at least two columns exist; for example, a
			// size of 3 gives the element at index 1, and a size of 1 gives null.
			if (uc.sizeOfAll() > 1) {
				def = uc.getFromAll(1);
			}
			else {
				def = null;
			}
		}
		else {
			this.mSeqNoOfExternallyEditedList = null;
			// instanceof is false for null, so a null item reaches this branch and throws
			// NullPointerException.
			if (paramExternallyEditedItem.getmUserColumns().sizeOfAll() > 1) {
				def = paramExternallyEditedItem.getmUserColumns().getFromAll(1);
			}
			else {
				def = null;
			}
		}

		if (this.mExternallyEditedUserColumns == null) {
			this.mExternallyEditedUserColumns = new UserColumns();
			// With no second column, the new collection stays empty.
			if (def != null) {
				this.mExternallyEditedUserColumns.addElementForEdit((UserColumnDefinition) def.clone());
				this.mExternallyEditedUserColumns.applyEditBuffer();
			}
		}
	}

	public UserColumns getmExternallyEditedUserColumns() {
		return mExternallyEditedUserColumns;
	}

	public void setmExternallyEditedUserColumns(UserColumns mExternallyEditedUserColumns) {
		this.mExternallyEditedUserColumns = mExternallyEditedUserColumns;
	}

	public String getmSeqNoOfExternallyEditedList() {
		return mSeqNoOfExternallyEditedList;
	}

	public void setmSeqNoOfExternallyEditedList(String mSeqNoOfExternallyEditedList) {
		this.mSeqNoOfExternallyEditedList = mSeqNoOfExternallyEditedList;
	}
	// =============================================================================================
	// HELPER METHODS

	private ListState getListState(HostedListBase hl) {
		// Keyed by the full list id, while the String overload uses its argument as the key, so
		// the two share an entry only when callers pass that same id string.
		ListState am = mListStates.get(hl.getCustomizationId().getFullListId());
		if (am == null) {
			am = new ListState();
			mListStates.put(hl.getCustomizationId().getFullListId(), am);
		}
		return am;
	}

	private ListState getListState(String listseqno) {
		ListState am = mListStates.get(listseqno);
		if (am == null) {
			am = new ListState();
			mListStates.put(listseqno, am);
		}
		return am;
	}

	public boolean isClosedForMaintenance(HostedListBase hl) {
		// Even read lookups create an entry, so the map grows with each list queried until
		// resetToDefault.
		return getListState(hl).mClosedForMaintenance;
	}

	public void setClosedForMaintenance(HostedListBase hl, boolean v) {
		getListState(hl).mClosedForMaintenance = v;
	}

	public boolean isOpenForSubscribers(HostedListBase hl) {
		return getListState(hl).mOpenForSubscribers;
	}

	public void setOpenForSubscribers(HostedListBase hl, boolean v) {
		getListState(hl).mOpenForSubscribers = v;
	}

	public boolean isRestrictedToSubscribedUsers(HostedListBase hl) {
		return getListState(hl).mRestrictedToSubscribedUsers;
	}

	public void setRestrictedToSubscribers(HostedListBase hl, boolean v) {
		getListState(hl).mRestrictedToSubscribedUsers = v;
	}

	public boolean isSubscribedToList(HostedListBase hl) {
		return getListState(hl).mPreviewerSubscribed;
	}

	public void subscribeToList(HostedListBase hl) {
		getListState(hl).mPreviewerSubscribed = true;
	}

	public void unsubscribeFromList(HostedListBase hl) {
		getListState(hl).mPreviewerSubscribed = false;
	}

	public boolean isSubscriptionActiveForList(HostedListBase hl) {
		return getListState(hl).mPreviewerListSubscriptionActive;
	}

	public void setListSubscriptionActive_String(String[] params) {
		// The active and suspended states are written only through string keys and read per list
		// through isSubscriptionActiveForList.
		ListState lst = getListState(params[0]);
		lst.mPreviewerListSubscriptionActive = true;
	}

	public void setListSubscriptionSuspended_String(String[] params) {
		ListState lst = getListState(params[0]);
		lst.mPreviewerListSubscriptionActive = false;
	}

	public boolean isSingleListSubscriptionActive() {
		return mSingleListSubscriptionActive;
	}

	public void setSingleListSubscriptionActive_String(String[] v) {
		// parseBoolean returns true only for "true" in any letter case; "yes" or null give false.
		mSingleListSubscriptionActive = Boolean.parseBoolean(v[0]);
	}

	public String getmSelectedCategorySeqNo() {
		return mSelectedCategorySeqNo;
	}

	public void setmSelectedCategorySeqNo(String mSelectedCategorySeqNo) {
		this.mSelectedCategorySeqNo = mSelectedCategorySeqNo;
	}
	// =============================================================================================
	// RELATED CLASSES
	// =============================================================================================

	private static class ListState {
		// =========================================================================================
		// INSTANCE DATA
		// =========================================================================================
		private boolean mOpenForSubscribers = true;
		/**
		 * Restricted and closed start false, while the fields around them default to true.
		 */
		private boolean mRestrictedToSubscribedUsers;
		private boolean mClosedForMaintenance;
		private boolean mPreviewerSubscribed = true;
		private boolean mPreviewerListSubscriptionActive = true;
	}
}
