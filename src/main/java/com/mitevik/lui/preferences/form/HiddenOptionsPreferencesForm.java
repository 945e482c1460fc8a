/*
 * Struts form that loads boolean display toggles from the session's per-user and per-scope
 * preference stores, lets the request bind new values, and writes them back. readFromRegistry must
 * run first, because reset, the open-rate setters and storeInRegistry all read the two
 * checkbox-visible flags it computes. Struts calls reset before binding, which clears any checkbox
 * missing from the request. storeInRegistry always writes the user-level toggles, but writes the
 * two open-rate settings to scope preferences only when their checkbox is visible.
 */
package com.mitevik.lui.preferences.form;

import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.preferences.PreferencesScope;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.preferences.PreferencesUser.Key;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionMapping;

public class HiddenOptionsPreferencesForm extends PreferencesForm {

	public static final String NAME = "hiddenOptionsPreferencesForm";

	private boolean mIgnoreMailMergeOptionShown;
	private boolean mCustomBounceHandlingOptionShown;
	private boolean mConvertOrCloneListservListOptionShown;
	private boolean mAdvancedSubscriberListTypesShown;
	private boolean mCopyContentOptionShown;
	
	/**
	 * True only when the user is allowed the open-rate metric and also holds
	 * EDIT_SCOPE_WIDE_SETTINGS; it gates reset, setOpenRateMetricDisabled and the scope write of
	 * mOpenRateMetricDisabled.
	 */
	private boolean mIsOpenRateMetricCheckboxVisible;
	private boolean mOpenRateMetricDisabled;

	private boolean mIsOpenRateTrackingCheckboxVisible;
	private boolean mOpenRateTrackingDisabled;

	/**
	 * Kept inverted relative to its getter, setter and request parameter, which all speak of
	 * "shown".
	 */
	private boolean mInfoAboutImportableClassicListsHidden;

	@Override
	public void readFromRegistry(HttpSession session) {

		// A missing user, user preferences or scope preferences throws IllegalArgumentException;
		// the scope check comes after the user-level fields are assigned, so those fields are
		// already overwritten when it fails.
		User user = (User)session.getAttribute(User.SESSION_KEY);
		if(user == null) {
			throw new IllegalArgumentException("User may not be null.");
		}

		PreferencesUser userPrefs = PreferencesUser.getFromSession(session);
		if(userPrefs == null) {
			throw new IllegalArgumentException("Registry may not be null.");
		}

		mIgnoreMailMergeOptionShown = userPrefs.getDefaultEntry(Key.HIDDEN__IGNORE_MAIL_MERGE_OPTION_SHOWN, false);
		mCustomBounceHandlingOptionShown = userPrefs.getDefaultEntry(Key.HIDDEN__CUSTOM_BOUNCE_HANDLING_OPTION_SHOWN, false);
		mAdvancedSubscriberListTypesShown = userPrefs.getDefaultEntry(Key.HIDDEN__ADVANCED_SUBSCRIBER_LIST_TYPES_SHOWN, false);
		// Counts as shown only while advanced list types are shown: a stored true with advanced
		// types off reads as false.
		mConvertOrCloneListservListOptionShown = mAdvancedSubscriberListTypesShown
				&& userPrefs.getDefaultEntry(Key.HIDDEN__CONVERT_OR_CONE_LISTSERV_LIST_OPTION_SHOWN, false);
		mCopyContentOptionShown = userPrefs.getDefaultEntry(Key.HIDDEN__COPY_CONTENT_OPTION_SHOWN, false);
		mInfoAboutImportableClassicListsHidden = userPrefs.getDefaultEntry(Key.HIDDEN__INFO_ABOUT_IMPORTABLE_CLASSIC_LISTS_HIDDEN, false);

		PreferencesScope scopePrefs = PreferencesScope.getFromSession(session);
		if(scopePrefs == null) {
			throw new IllegalArgumentException("Registry may not be null.");
		}

		boolean isOpenRateMetricAllowed = user.isOpenRateMetricAllowed();
		mIsOpenRateMetricCheckboxVisible =
				isOpenRateMetricAllowed
				&& user.hasUserRight(UserRightType.EDIT_SCOPE_WIDE_SETTINGS);
		// Forced to true when the user lacks the feature, whatever the scope stores; otherwise the
		// scope value, defaulting to false.
		mOpenRateMetricDisabled =
				!isOpenRateMetricAllowed
				|| scopePrefs.getDefaultEntry(PreferencesScope.Key.HIDDEN__OPEN_RATE_METRIC_DISABLED, false);

		boolean isOpenRateTrackingAllowed = user.isOpenRateTrackingAllowed();
		mIsOpenRateTrackingCheckboxVisible =
				isOpenRateTrackingAllowed
				&& user.hasUserRight(UserRightType.EDIT_SCOPE_WIDE_SETTINGS);
		mOpenRateTrackingDisabled =
				!isOpenRateTrackingAllowed
				|| scopePrefs.getDefaultEntry(PreferencesScope.Key.HIDDEN__OPEN_RATE_TRACKING_DISABLED, false);
	}

	@Override
	public void storeInRegistry(PreferencesUser userPrefs, PreferencesScope scopePrefs, HttpSession session) {

		userPrefs.putDefaultEntry(Key.HIDDEN__IGNORE_MAIL_MERGE_OPTION_SHOWN,
				mIgnoreMailMergeOptionShown);
		userPrefs.putDefaultEntry(Key.HIDDEN__CUSTOM_BOUNCE_HANDLING_OPTION_SHOWN,
				mCustomBounceHandlingOptionShown);
		// Writes the same dependency back, so a bound true for convert/clone with advanced types
		// off is stored as false.
		userPrefs.putDefaultEntry(Key.HIDDEN__CONVERT_OR_CONE_LISTSERV_LIST_OPTION_SHOWN,
				(mAdvancedSubscriberListTypesShown
						&& mConvertOrCloneListservListOptionShown));
		userPrefs.putDefaultEntry(Key.HIDDEN__ADVANCED_SUBSCRIBER_LIST_TYPES_SHOWN,
				mAdvancedSubscriberListTypesShown);
		userPrefs.putDefaultEntry(Key.HIDDEN__COPY_CONTENT_OPTION_SHOWN,
				mCopyContentOptionShown);
		userPrefs.putDefaultEntry(Key.HIDDEN__INFO_ABOUT_IMPORTABLE_CLASSIC_LISTS_HIDDEN,
				mInfoAboutImportableClassicListsHidden);

		// With the checkbox hidden, the flag may be the forced true from readFromRegistry, so
		// skipping the write leaves the scope-wide value as it was.
		if(mIsOpenRateMetricCheckboxVisible) {
			scopePrefs.putDefaultEntry(PreferencesScope.Key.HIDDEN__OPEN_RATE_METRIC_DISABLED, mOpenRateMetricDisabled);
		}
		if(mIsOpenRateTrackingCheckboxVisible) {
			scopePrefs.putDefaultEntry(PreferencesScope.Key.HIDDEN__OPEN_RATE_TRACKING_DISABLED, mOpenRateTrackingDisabled);
		}
	}

	@Override
	public String getPreferenceTypeForLog() {

		// Label that identifies this form's preferences in logs.
		return "LegacyAndAdvanced";
	}

	@Override
	public boolean hasSufficientUserRights(User user) {

		// Every user passes; the scope-wide writes are limited by the visibility flags instead.
		return true;
	}

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {

		// Browsers send no parameter for an unchecked checkbox, so without this a previous true
		// would survive binding.
		if(request.getParameter("ignoreMailMergeOptionShown") == null) {
			mIgnoreMailMergeOptionShown = false;
		}
		if(request.getParameter("customBounceHandlingOptionShown") == null) {
			mCustomBounceHandlingOptionShown = false;
		}
		if(request.getParameter("convertOrCloneListservListOptionShown") == null) {
			mConvertOrCloneListservListOptionShown = false;
		}
		// A missing "shown" parameter means the user unticked it, so the inverted field becomes
		// true.
		if(request.getParameter("infoAboutImportableClassicListsShown") == null) {
			mInfoAboutImportableClassicListsHidden = true;
		}
		if(request.getParameter("advancedSubscriberListTypesShown") == null) {
			mAdvancedSubscriberListTypesShown = false;
		}
		if(request.getParameter("copyContentOptionShown") == null) {
			mCopyContentOptionShown = false;
		}

		// Cleared only when the checkbox is visible; otherwise the value from readFromRegistry
		// stays, since the form never showed that box.
		if(mIsOpenRateMetricCheckboxVisible
				&& request.getParameter("openRateMetricDisabled") == null) {
			mOpenRateMetricDisabled = false;
		}
		if(mIsOpenRateTrackingCheckboxVisible
				&& request.getParameter("openRateTrackingDisabled") == null) {
			mOpenRateTrackingDisabled = false;
		}
	}

	public boolean isIgnoreMailMergeOptionShown() {
		return mIgnoreMailMergeOptionShown;
	}

	public void setIgnoreMailMergeOptionShown(boolean ignoreMailMergeOptionShown) {
		mIgnoreMailMergeOptionShown = ignoreMailMergeOptionShown;
	}

	public boolean isCustomBounceHandlingOptionShown() {
		return mCustomBounceHandlingOptionShown;
	}

	public void setCustomBounceHandlingOptionShown(boolean customBounceHandlingOptionShown) {
		mCustomBounceHandlingOptionShown = customBounceHandlingOptionShown;
	}

	public boolean isConvertOrCloneListservListOptionShown() {
		return mConvertOrCloneListservListOptionShown;
	}

	public void setConvertOrCloneListservListOptionShown(boolean convertOrCloneListservListOptionShown) {
		mConvertOrCloneListservListOptionShown = convertOrCloneListservListOptionShown;
	}

	/**
	 * Inverts the stored hidden flag, e.g. hidden false reads as shown true.
	 */
	public boolean isInfoAboutImportableClassicListsShown() {
		return !mInfoAboutImportableClassicListsHidden;
	}

	public void setInfoAboutImportableClassicListsShown(boolean shown) {
		mInfoAboutImportableClassicListsHidden = !shown;
	}

	public boolean isAdvancedSubscriberListTypesShown() {
		return mAdvancedSubscriberListTypesShown;
	}

	public void setAdvancedSubscriberListTypesShown(boolean advancedSubscriberListTypesShown) {
		mAdvancedSubscriberListTypesShown = advancedSubscriberListTypesShown;
	}

	public boolean isCopyContentOptionShown() {
		return mCopyContentOptionShown;
	}

	public void setCopyContentOptionShown(boolean copyContentOptionShown) {
		mCopyContentOptionShown = copyContentOptionShown;
	}

	public boolean isOpenRateMetricCheckboxVisible() {
		return mIsOpenRateMetricCheckboxVisible;
	}

	public boolean isOpenRateMetricDisabled() {
		return mOpenRateMetricDisabled;
	}

	public void setOpenRateMetricDisabled(boolean openRateMetricDisabled) {
		// Ignores the argument when the checkbox is hidden, so a submitted parameter cannot change
		// the value for a user without access.
		if(mIsOpenRateMetricCheckboxVisible) {
			mOpenRateMetricDisabled = openRateMetricDisabled;
		}
	}

	public boolean isOpenRateTrackingCheckboxVisible() {
		return mIsOpenRateTrackingCheckboxVisible;
	}

	public boolean isOpenRateTrackingDisabled() {
		return mOpenRateTrackingDisabled;
	}

	public void setOpenRateTrackingDisabled(boolean openRateTrackingDisabled) {
		// Same visibility guard as the metric setter, tied to mIsOpenRateTrackingCheckboxVisible.
		if(mIsOpenRateTrackingCheckboxVisible) {
			mOpenRateTrackingDisabled = openRateTrackingDisabled;
		}
	}
}
