/*
 * Lets an administrator edit the group whose id is stored in the session by the group selection
 * step: its name, organization name and notification addresses. Each action method hands its work
 * to the base class execute, which first checks the login and calls prepareBeforeExecute, so
 * mGroupInfo is loaded before any lambda runs. prepareForEdit copies the stored values into the
 * input fields. On submit, the setters trim the input, the annotated getters trigger validation
 * (which also normalizes the address list), and save writes the three values through the user
 * list.
 */
package com.mitevik.hub.adminui.actions2;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.Administrator;
import com.mitevik.hub.adminui.GroupInfo;
import com.mitevik.hub.adminui.SelectGroupAction;
import com.mitevik.hub.adminui.User;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.hub.hubplugin.it004.form.EMailNotificationSettingsForm;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.opensymphony.xwork2.validator.ValidatorContext;
import com.opensymphony.xwork2.validator.annotations.CustomValidator;
import com.opensymphony.xwork2.validator.annotations.ValidationParameter;

import java.util.TreeSet;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts2.interceptor.validation.SkipValidation;

/**
 * Action for editing a group's name, organization name and notification addresses.
 */
public class EditGroupAction extends HUBStruts2ActionBase {

	/**
	 * Result name returned by prepareForEdit, used to show the form filled with the group's
	 * current values.
	 */
	public static final String
		PREPARE_FOR_EDIT	=	"prepareForEdit"	;

	/**
	 * Set by prepareBeforeExecute on every execute call; a missing group ends the request on an
	 * error page before any lambda can read it.
	 */
	private GroupInfo mGroupInfo;

	// Input
	private String mName;
	/**
	 * Held trimmed; blank input is stored as null rather than as an empty string.
	 */
	private String mOrganizationName;
	/**
	 * Overwritten with the normalized list returned by the address validator.
	 */
	private String mNotificationAddresses;

	/**
	 * Validation is skipped because the fields are still empty when the form is first displayed,
	 * and the required-name check would reject them.
	 */
	@SkipValidation
	public String prepareForEdit() {
		return execute(() -> {
			mName = mGroupInfo.getName();
			mOrganizationName = mGroupInfo.getmOrganizationName();
			mNotificationAddresses = mGroupInfo.getmNotificationAddresses();

			return PREPARE_FOR_EDIT;
		});
	}

	public String save() {
		return execute(() -> {
			// The gatekeeper is released by try-with-resources even when one of the catch blocks
			// below throws.
			try (Gatekeeper gatekeeper = RegistryHub.GATEKEEPER.enter()) {
				Administrator administrator = (Administrator) mSession.getAttribute(Administrator.LOGGED_IN_ADMINISTRATOR_SESSION_KEY);
				RegistryHub.getUserList().changeGroup(mGroupInfo.getUniqueGroupId(), mName, mOrganizationName, mNotificationAddresses, administrator);
				return SUCCESS;
			}
			catch (UserList.GroupNameAlreadyInUseException e1) {
				// A duplicate name adds a page error and a marker on the name field, then
				// StepFailedException makes execute return INPUT so the form is shown again with
				// the entered values.
				addActionError(getText("editGroup.err.groupAlreadyExists"));
				addFieldError("name", getText("app.err.fieldMarker"));
				throw new StepFailedException();
			}
			catch (UserList.GroupNotFoundException e2) {
				// The group was removed after prepareBeforeExecute loaded it, so an error page is
				// shown instead of the form.
				throw new ActionException(new ActionError("groupSettings.err.groupNoLongerExists"));
			}
			catch (ZXObjectStoreException e) {
				throw new InternalServerException("Error renaming group", e);
			}
		});
	}

	public String cancel() {
		// Even cancel goes through execute, so a logged-out session or a missing group is still
		// handled before SUCCESS is returned.
		return execute(() -> SUCCESS);
	}

	@Override
	public void prepareBeforeExecute() throws InvalidUsageException, ActionException {
		String selectedGroup = (String) mSession.getAttribute(SelectGroupAction.SESSION_KEY_GROUP);
		// Without a selected group this URL was reached outside the menu flow; execute turns this
		// into the invalid-usage error page.
		if (selectedGroup == null) {
			throw new InvalidUsageException();
		}

		mGroupInfo = RegistryHub.getUserList().getGroup(selectedGroup);

		// If the given group doesn't exist (anymore), we can't edit it.
		if (mGroupInfo == null) {
			throw new ActionException(new ActionError("groupSettings.err.groupNoLongerExists"));
		}
	}

	/**
	 * Encapsulates a User Account Name and its Sequence Number that will be displayed on the UI.
	 */
	public static class ZUser implements Comparable<ZUser> {
		public final int mSeqNo;
		public final String mUserName;

		private ZUser(int seqNo, String userName) {
			mSeqNo = seqNo;
			mUserName = userName;
		}

		@Override
		public int compareTo(@NotNull ZUser other) {
			// A negative sequence number always sorts first, so the placeholder entry (-1) comes
			// before every user; other entries are ordered by user name, and the TreeSet drops a
			// user whose name equals one already added.
			if (mSeqNo < 0) {
				return -1;
			}
			if (other.mSeqNo < 0) {
				return 1;
			}
			return mUserName.compareTo(other.mUserName);
		}
	}

	@CustomValidator(type = "requiredString", key="editGroup.err.missingName")
	public String getName () {
		return mName;
	}

	public void setName(String aName) {
		// For example, " Sales " is stored as "Sales".
		mName = (aName == null ? null : aName.trim());
	}

	public String getOrganizationName() {
		return mOrganizationName;
	}

	public void setOrganizationName(String aOrganizationName) {
		// For example, "   " becomes "" and is then stored as null.
		aOrganizationName = (aOrganizationName == null ? "" : aOrganizationName.trim());
		mOrganizationName = (aOrganizationName.isEmpty() ? null : aOrganizationName);
	}

	@CustomValidator(type = "simpleDelegate", parameters = { @ValidationParameter( name = "method", value = "validateNotificationAddresses") })
	public String getNotificationAddresses() {
		return mNotificationAddresses;
	}

	public void setNotificationAddresses(String aNotificationAddresses) {
		mNotificationAddresses = aNotificationAddresses;
	}

	public TreeSet<ZUser> getUsersInGroup() {
		TreeSet<ZUser> result = new TreeSet<ZUser>();
		// The placeholder uses sequence number -1 so that compareTo places it at the head of the
		// list.
		result.add(new ZUser(-1, getText("editGroup.msg.noGroupAdminSelected")));

		for (User user : RegistryHub.getUserList().getUsersInGroup(mGroupInfo)) {
			result.add(new ZUser(user.getmSeqNo(), user.getmUserName()));
		}

		return result;
	}

	///////////////////////////////// Validation methods used by annotations /////////////////////////////////

	public void validateNotificationAddresses(ValidatorContext context) {
		ActionErrors errors = new ActionErrors();

		// The validator returns the normalized address list.
		mNotificationAddresses = EMailNotificationSettingsForm.validateNotificationAddresses(
				mNotificationAddresses,
				null,
				errors,
				"notificationAddresses",
				"editGroup.err.fieldMarker",
				"editGroup.err.illegalNotificationAddress",
				null);

		// If there were errors, add them to the validator context so they can be shown on screen.
		if (errors.empty() == false) {
			// Errors are copied into the validator context so the framework shows them and returns
			// to the input page.
			applyActionErrors(errors, context, context);		}
	}
}
