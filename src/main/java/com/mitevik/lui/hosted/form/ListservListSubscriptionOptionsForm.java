/*
 * Moves a list's default subscription options between a settings page and the list header held by
 * the provider. The constructor registers the form as a header-change listener, so
 * listSettingsChanged can turn the stored mail header layout into a page style and set the
 * custom-subject-tag flag. populateAndValidate goes the other way: it writes the chosen style back
 * as a layout, then clears the tag or checks that it is present. The _String accessors expose the
 * header's enum options by constant name, read and written directly on the header.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lui.hosted.model.it019.ListservListAcknowledgeType;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;
import com.mitevik.lui.hosted.model.it019.ListservListMailHeaderLayout;
import com.mitevik.lui.hosted.model.it019.ListservListPostingPrivilege;
import com.mitevik.lui.hosted.model.it019.ListservListSubscriptionType;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class ListservListSubscriptionOptionsForm
	extends ListservListNestedSettingsFormBase
	implements ListservListHeaderChangeListener {
	// =============================================================================================
	// STATIC AND CONSTANT DATA
	// =============================================================================================
	public enum DefaultMailHeaderStyle {
		/**
		 * OTHER covers any layout without its own page choice; populateAndValidate leaves the
		 * header's layout unchanged when OTHER is selected.
		 */
		LISTSERV, LISTSERV_WITH_SUBJECT_TAG, SENDMAIL, OTHER
	}
	// =============================================================================================
	// INSTANCE DATA
	// =============================================================================================
	private DefaultMailHeaderStyle mDefaultMailHeaderStyle_Page;
	private boolean mCustomSubjectTagTextUsed_Page;
	// =============================================================================================
	// METHODS
	// =============================================================================================

	protected ListservListSubscriptionOptionsForm(ListservListSettingsProvider provider) {
		super(provider);
		// Until the provider notifies its listeners, both page fields keep their Java defaults.
		provider.registerListHeaderChangeListener(this);
	}
	// =============================================================================================
	// IMPLEMENTATION: ListservListHeaderChangeListener

	public void listSettingsChanged() {
		ListservListHeaderWrapper lsl = getmListservListHeader();
		// For example, IETF maps to SENDMAIL, and any layout other than the three listed maps to
		// OTHER.
		switch (lsl.getmDefaultOptions().getmMailHeaderLayout()) {
			case NORMAL:
				mDefaultMailHeaderStyle_Page = DefaultMailHeaderStyle.LISTSERV;
				break;
			case WITH_SUBJECT_TAG:
				mDefaultMailHeaderStyle_Page = DefaultMailHeaderStyle.LISTSERV_WITH_SUBJECT_TAG;
				break;
			case IETF:
				mDefaultMailHeaderStyle_Page = DefaultMailHeaderStyle.SENDMAIL;
				break;
			default:
				mDefaultMailHeaderStyle_Page = DefaultMailHeaderStyle.OTHER;
		}
		// initialize 'customSubjectTagTextUsed' to 'true' when a custom tag have been provided
		mCustomSubjectTagTextUsed_Page = (lsl.getmCustomSubjectTag() != null);
	}
	// =============================================================================================
	// IMPLEMENTATION: AbstractModelForm

	public ActionErrors populateAndValidate() {
		ListservListHeaderWrapper lsl = getmListservListHeader();
		// This reverses the mapping in listSettingsChanged; OTHER has no case, so a layout set
		// through setmDefaultMailHeaderLayout_String survives.
		switch (mDefaultMailHeaderStyle_Page) {
			case LISTSERV:
				lsl.getmDefaultOptions().setmMailHeaderLayout(ListservListMailHeaderLayout.NORMAL);
				break;
			case LISTSERV_WITH_SUBJECT_TAG:
				lsl.getmDefaultOptions().setmMailHeaderLayout(ListservListMailHeaderLayout.WITH_SUBJECT_TAG);
				break;
			case SENDMAIL:
				lsl.getmDefaultOptions().setmMailHeaderLayout(ListservListMailHeaderLayout.IETF);
				break;
		}
		// Clearing the tag to null means a later listSettingsChanged loads the flag as false.
		if (!mCustomSubjectTagTextUsed_Page) {
			getmListservListHeader().setmCustomSubjectTag(null);
		}
		else {
			// The layout has already been written by this point; a null or empty tag returns two
			// errors, a general message and a field marker on mCustomSubjectTag, while a null
			// return means no errors.
			if ((getmListservListHeader().getmCustomSubjectTag() == null) || (getmListservListHeader().getmCustomSubjectTag().length() == 0)) {
				ActionErrors errors = new ActionErrors();
				errors.add("errors", new ActionError("hosted/listservList/listOptions.err.invalidEmptyCustomSubjectTag"));
				errors.add("mCustomSubjectTag", new ActionError("app.err.fieldMarker"));
				return errors;
			}
		}
		return null;
	}
	// =============================================================================================
	// PROPERTY ACCESSORS

	/**
	 * must match the listform field 'mDefaultSubscriptionType' 
	 **/
	public String getmDefaultSubscriptionType_String() {
		// The setter uses valueOf, so the pair round-trips only when toString yields the constant
		// name; an unknown name throws IllegalArgumentException.
		return getmListservListHeader().getmDefaultOptions().getmSubscriptionType().toString();
	}

	public void setmDefaultSubscriptionType_String(String v) {
		getmListservListHeader().getmDefaultOptions().setmSubscriptionType(ListservListSubscriptionType.valueOf(v));
	}

	/**
	 * must match the listform field 'mDefaultPostingPrivilege' 
	 **/
	public String getmDefaultPostingPrivilege_String() {
		return getmListservListHeader().getmDefaultOptions().getmPostingPrivilege().toString();
	}

	public void setmDefaultPostingPrivilege_String(String v) {
		getmListservListHeader().getmDefaultOptions().setmPostingPrivilege(ListservListPostingPrivilege.valueOf(v));
	}

	/**
	 * must match the listform field 'mDefaultAcknowledgeType'
	 */
	public String getmDefaultAcknowledgeType_String() {
		return getmListservListHeader().getmDefaultOptions().getmAcknowledgeType().toString();
	}

	public void setmDefaultAcknowledgeType_String(String v) {
		getmListservListHeader().getmDefaultOptions().setmAcknowledgeType(ListservListAcknowledgeType.valueOf(v));
	}

	/**
	 * @return mDefaultMailHeaderStyle_Page
	 */
	public String getmDefaultMailHeaderStyle_Page() {
		return mDefaultMailHeaderStyle_Page.toString();
	}

	public void setmDefaultMailHeaderStyle_Page(String s) {
		mDefaultMailHeaderStyle_Page = DefaultMailHeaderStyle.valueOf(s);
	}

	/**
	 * must match the listform field 'mDefaultMailHeaderLayout'
	 */
	public String getmDefaultMailHeaderLayout_String() {
		return getmListservListHeader().getmDefaultOptions().getmMailHeaderLayout().toString();
	}
	
	public DefaultMailHeaderStyle getmDefaultMailHeaderStyle() {
		return mDefaultMailHeaderStyle_Page;
	}
	
	public void setmDefaultMailHeaderLayout_String(String s) {
		// Writes the header directly; populateAndValidate overwrites this unless the page style is
		// OTHER.
		getmListservListHeader().getmDefaultOptions().setmMailHeaderLayout(ListservListMailHeaderLayout.valueOf(s));
	}

	/**
	 * @return the field customSubjectTagTextUsed_Page
	 */
	public boolean ismCustomSubjectTagTextUsed_Page() {
		return mCustomSubjectTagTextUsed_Page;
	}

	/**
	 * set the field 'customSubjectTagTextUsed_Page'
	 * @param v
	 */
	public void setmCustomSubjectTagTextUsed_Page(boolean v) {
		mCustomSubjectTagTextUsed_Page = v;
	}
}
