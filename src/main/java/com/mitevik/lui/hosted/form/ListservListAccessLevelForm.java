/*
 * Keeps the page fields for choosing a user group's access level and moves data between them and
 * the group held by a ListservUserGroupProvider. prepareForDisplay copies the group's role, and
 * its name into one of five text fields; the page then writes its input through the setters.
 * validateAndPopulate checks the field that matches the chosen role, lets the provider veto a
 * candidate group, and only then writes role and name back into the provider's group. A role must
 * be set, by prepareForDisplay or a role setter, before validateAndPopulate runs, since both
 * switch on a role that starts out null.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.it019.ListservUserGroup;
import com.mitevik.lui.hosted.model.it019.ListservUserRole;
import com.mitevik.lui.hosted.model.it030.HostedListservList;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Holds the page data related to a ListservUserGroup selection.
 */
public class ListservListAccessLevelForm {

	//User implements this interface to provide the user group to work with
	public interface ListservUserGroupProvider {
		/**
		 * Returns the group that prepareForDisplay reads and that validateAndPopulate updates with
		 * setmUserRole and setmName after a successful validation.
		 */
		ListservUserGroup getUserGroup();
		/**
		 * Receives a newly built candidate group, not the provider's own; a null result accepts
		 * it, while a non-null result is returned by validateAndPopulate and marks the form as
		 * failed.
		 */
		ActionErrors validateUserGroupBeforePopulate(final ListservUserGroup toPopulate);
	}

	/**
	 * Role chosen on the page; it decides which of the five text fields is read and which are
	 * cleared, and a null value makes either switch throw NullPointerException.
	 */
	private ListservUserRole mUserRole_Page;
	/**
	 * Each of these five fields carries the name for one role; after prepareForDisplay, or
	 * validateAndPopulate for a role listed in its switch, at most the field matching the role is
	 * non-empty.
	 */
	private String mNameOfListWithSubscribers_Page = "";
	private String mNameOfListWithOwner_Page = "";
	private String mNameOfListWithOwners_Page = "";
	private String mNameOfListWithService_Page = "";
	private String mAddressOfUser_Page = "";

	private ListservUserGroupProvider mListservUserGroupProvider;
	/**
	 * Set by validateAndPopulate: false only when both the field check and the provider's check
	 * passed and the group was updated.
	 */
	private boolean mValidationErrorsFound;



	public ListservListAccessLevelForm(final ListservUserGroupProvider aListservListHeaderProvider) {
		mListservUserGroupProvider = aListservListHeaderProvider;
	}



	//prepares data for use in page (page loaded)
	public void prepareForDisplay() {

		ListservUserGroup lUserGrp = mListservUserGroupProvider.getUserGroup();
		mUserRole_Page = lUserGrp.getmUserRole();

		// All five fields are cleared first so a name left over from an earlier role is not shown;
		// roles without a case, such as ANYONE, leave all five empty.
		mAddressOfUser_Page = "";
		mNameOfListWithOwner_Page = "";
		mNameOfListWithOwners_Page = "";
		mNameOfListWithService_Page = "";
		mNameOfListWithSubscribers_Page = "";

		switch (mUserRole_Page) {
		case THIS_ADDRESS: mAddressOfUser_Page = lUserGrp.getmName(); break;
		case OWNERS_OF_LIST: mNameOfListWithOwners_Page = lUserGrp.getmName(); break;
		case OWNER_OF_LIST: mNameOfListWithOwner_Page = lUserGrp.getmName(); break;
		case SERVICE_OF_LIST: mNameOfListWithService_Page = lUserGrp.getmName(); break;
		case SUBSCRIBERS_OF_LIST: mNameOfListWithSubscribers_Page = lUserGrp.getmName(); break;
		default:
		}

	}

	//validates form data (page submitted), populates the user group with it on success
	public ActionErrors validateAndPopulate(final ActionErrors aErrors) {

		// Errors go into the caller's object when one is given, otherwise a new one is made on the
		// first failure; a non-null aErrors, even one with no entries, skips the provider check
		// below and sets mValidationErrorsFound.
		ActionErrors lErrors = aErrors;

		// Stays null unless the field of one of the five named roles passes its checks.
		String lUserGroupName = null;

		switch (mUserRole_Page) {
		case THIS_ADDRESS:
			// The fields of the other roles are cleared so only the chosen role's input stays on
			// the form and is redisplayed.
			mNameOfListWithOwner_Page = "";
			mNameOfListWithOwners_Page = "";
			mNameOfListWithService_Page = "";
			mNameOfListWithSubscribers_Page = "";

			if (mAddressOfUser_Page.isEmpty()) {
				if (lErrors == null)
					lErrors = new ActionErrors();
				// Each failure adds two entries: the message under "errors", with the HTML-encoded
				// field value as argument, and a marker keyed by the field's property name so the
				// page can flag that input.
				lErrors.add("errors", new ActionError("hosted/listservList/listOptions.err.missingEMailAddressInAccessLevel", Util.encodeHTMLString(mAddressOfUser_Page)));
				lErrors.add("mAddressOfUser_Page", new ActionError("app.err.fieldMarker"));
			} else if (!MailUtil.isValidMailAddress(mAddressOfUser_Page)) {
				if (lErrors == null)
					lErrors = new ActionErrors();
				lErrors.add("errors", new ActionError("hosted/listservList/listOptions.err.invalidEMailAddressInAccessLevel", Util.encodeHTMLString(mAddressOfUser_Page)));
				lErrors.add("mAddressOfUser_Page", new ActionError("app.err.fieldMarker"));
			} else {
				lUserGroupName = mAddressOfUser_Page;
			}

			break;
		case OWNERS_OF_LIST:
			mAddressOfUser_Page = "";
			mNameOfListWithOwner_Page = "";
			mNameOfListWithService_Page = "";
			mNameOfListWithSubscribers_Page = "";

			if (mNameOfListWithOwners_Page.isEmpty()) {
				if (lErrors == null)
					lErrors = new ActionErrors();
				lErrors.add("errors", new ActionError("hosted/listservList/listOptions.err.missingListservListName", Util.encodeHTMLString(mNameOfListWithOwners_Page)));
				lErrors.add("mNameOfListWithOwners_Page", new ActionError("app.err.fieldMarker"));
			} else {
				// The name is upper-cased and stored before the validity check, so the check and
				// the redisplayed field both see the upper-case form; for example "mylist" becomes
				// "MYLIST", which becomes the group name if accepted.
				mNameOfListWithOwners_Page = mNameOfListWithOwners_Page.toUpperCase();
				if (HostedListservList.isInvalidLISTSERVListName(mNameOfListWithOwners_Page, "")) {
					if (lErrors == null)
						lErrors = new ActionErrors();
					lErrors.add("errors", new ActionError("hosted/listservList/listOptions.err.invalidListservListNameInAccessLevel", Util.encodeHTMLString(mNameOfListWithOwners_Page)));
					lErrors.add("mNameOfListWithOwners_Page", new ActionError("app.err.fieldMarker"));
				} else {
					lUserGroupName = mNameOfListWithOwners_Page;
				}
			}

			break;
		case OWNER_OF_LIST:
			mAddressOfUser_Page = "";
			mNameOfListWithOwners_Page = "";
			mNameOfListWithService_Page = "";
			mNameOfListWithSubscribers_Page = "";

			if (mNameOfListWithOwner_Page.isEmpty()) {
				if (lErrors == null)
					lErrors = new ActionErrors();
				lErrors.add("errors", new ActionError("hosted/listservList/listOptions.err.missingListservListName", Util.encodeHTMLString(mNameOfListWithOwner_Page)));
				lErrors.add("mNameOfListWithOwner_Page", new ActionError("app.err.fieldMarker"));
			} else {
				mNameOfListWithOwner_Page = mNameOfListWithOwner_Page.toUpperCase();
				if (HostedListservList.isInvalidLISTSERVListName(mNameOfListWithOwner_Page, "")) {
					if (lErrors == null)
						lErrors = new ActionErrors();
					lErrors.add("errors", new ActionError("hosted/listservList/listOptions.err.invalidListservListNameInAccessLevel", Util.encodeHTMLString(mNameOfListWithOwner_Page)));
					lErrors.add("mNameOfListWithOwner_Page", new ActionError("app.err.fieldMarker"));
				} else {
					lUserGroupName = mNameOfListWithOwner_Page;
				}
			}

			break;
		case SERVICE_OF_LIST:
			mAddressOfUser_Page = "";
			mNameOfListWithOwner_Page = "";
			mNameOfListWithOwners_Page = "";
			mNameOfListWithSubscribers_Page = "";

			if (mNameOfListWithService_Page.isEmpty()) {
				if (lErrors == null)
					lErrors = new ActionErrors();
				lErrors.add("errors", new ActionError("hosted/listservList/listOptions.err.missingListservListName", Util.encodeHTMLString(mNameOfListWithService_Page)));
				lErrors.add("mNameOfListWithService_Page", new ActionError("app.err.fieldMarker"));
			} else {
				mNameOfListWithService_Page = mNameOfListWithService_Page.toUpperCase();
				if (HostedListservList.isInvalidLISTSERVListName(mNameOfListWithService_Page, "")) {
					if (lErrors == null)
						lErrors = new ActionErrors();
					lErrors.add("errors", new ActionError("hosted/listservList/listOptions.err.invalidListservListNameInAccessLevel", Util.encodeHTMLString(mNameOfListWithService_Page)));
					lErrors.add("mNameOfListWithService_Page", new ActionError("app.err.fieldMarker"));
				} else {
					lUserGroupName = mNameOfListWithService_Page;
				}
			}

			break;
		case SUBSCRIBERS_OF_LIST:
			mAddressOfUser_Page = "";
			mNameOfListWithOwner_Page = "";
			mNameOfListWithOwners_Page = "";
			mNameOfListWithService_Page = "";

			if (mNameOfListWithSubscribers_Page.isEmpty()) {
				if (lErrors == null)
					lErrors = new ActionErrors();
				lErrors.add("errors", new ActionError("hosted/listservList/listOptions.err.missingListservListName", Util.encodeHTMLString(mNameOfListWithSubscribers_Page)));
				lErrors.add("mNameOfListWithSubscribers_Page", new ActionError("app.err.fieldMarker"));
			} else {
				mNameOfListWithSubscribers_Page = mNameOfListWithSubscribers_Page.toUpperCase();
				if (HostedListservList.isInvalidLISTSERVListName(mNameOfListWithSubscribers_Page, "")) {
					if (lErrors == null)
						lErrors = new ActionErrors();
					lErrors.add("errors", new ActionError("hosted/listservList/listOptions.err.invalidListservListNameInAccessLevel", Util.encodeHTMLString(mNameOfListWithSubscribers_Page)));
					lErrors.add("mNameOfListWithSubscribers_Page", new ActionError("app.err.fieldMarker"));
				} else {
					lUserGroupName = mNameOfListWithSubscribers_Page;
				}
			}

			break;
		// Roles that need no name only clear all five fields and leave lUserGroupName null.
		case ANYONE:
		case OWNER:
		case OWNERS:
		case POSTMASTER:
		case POSTMASTERS:
		case SERVICE:
		case SUBSCRIBERS:
			mAddressOfUser_Page = "";
			mNameOfListWithOwner_Page = "";
			mNameOfListWithOwners_Page = "";
			mNameOfListWithService_Page = "";
			mNameOfListWithSubscribers_Page = "";

			break;
		default:
		}

		if (lErrors ==  null) {
			// The candidate carries the name only when the role says further information is
			// needed; otherwise the role-only constructor is used.
			if (mUserRole_Page.mFurtherInfoNeeded) {
				lErrors = mListservUserGroupProvider.validateUserGroupBeforePopulate(new ListservUserGroup(mUserRole_Page, lUserGroupName));
			} else {
				lErrors = mListservUserGroupProvider.validateUserGroupBeforePopulate(new ListservUserGroup(mUserRole_Page));
			}

			if (lErrors == null) {
				// Reached only when both checks passed; setmName is called only for the five named
				// roles, since the others leave lUserGroupName null.
				mListservUserGroupProvider.getUserGroup().setmUserRole(mUserRole_Page);
				if (lUserGroupName != null)
					mListservUserGroupProvider.getUserGroup().setmName(lUserGroupName);
				mValidationErrorsFound = false;
			} else {
				mValidationErrorsFound = true;
			}
		} else mValidationErrorsFound =  true;

		// Null means success; otherwise this is the caller's object, a new one with field errors,
		// or the provider's result.
		return lErrors;
	}

	public ListservUserRole getmUserRole_Page() {
		return mUserRole_Page;
	}

	public void setmUserRole_Page(ListservUserRole aUserRole) {
		mUserRole_Page = aUserRole;
	}

	public String getmUserRole_String() {
		// Throws NullPointerException if no role has been set yet.
		return mUserRole_Page.toString();
	}

	public void setmUserRole_String(String aUserRole) {
		// valueOf needs the exact constant name; any other string throws IllegalArgumentException
		// and null throws NullPointerException.
		mUserRole_Page = ListservUserRole.valueOf(aUserRole);
	}

	public String getmAddressOfUser_Page() {
		return mAddressOfUser_Page;
	}

	public void setmAddressOfUser_Page(String mAddressOfUser_Page) {
		this.mAddressOfUser_Page = mAddressOfUser_Page;
	}

	public String getmNameOfListWithOwner_Page() {
		return mNameOfListWithOwner_Page;
	}

	public void setmNameOfListWithOwner_Page(String aNameOfListWithOwner) {
		mNameOfListWithOwner_Page = aNameOfListWithOwner;
	}

	public String getmNameOfListWithOwners_Page() {
		return mNameOfListWithOwners_Page;
	}

	public void setmNameOfListWithOwners_Page(String aNameOfListWithOwners) {
		mNameOfListWithOwners_Page = aNameOfListWithOwners;
	}

	public String getmNameOfListWithService_Page() {
		return mNameOfListWithService_Page;
	}

	public void setmNameOfListWithService_Page(String aNameOfListWithService) {
		mNameOfListWithService_Page = aNameOfListWithService;
	}

	public String getmNameOfListWithSubscribers_Page() {
		return mNameOfListWithSubscribers_Page;
	}

	public void setmNameOfListWithSubscribers_Page(String aNameOfListWithSubscribers) {
		mNameOfListWithSubscribers_Page = aNameOfListWithSubscribers;
	}

	public boolean ismValidationErrorsFound() {
		return mValidationErrorsFound;
	}

	public void setmValidationErrorsFound(boolean mValidationErrorsFound) {
		this.mValidationErrorsFound = mValidationErrorsFound;
	}

}
