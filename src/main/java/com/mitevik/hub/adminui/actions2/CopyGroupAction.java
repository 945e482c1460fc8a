package com.mitevik.hub.adminui.actions2;

import com.mitevik.hub.AccountValidatorServer;
import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.Administrator;
import com.mitevik.hub.adminui.ChangeUserDataAction;
import com.mitevik.hub.adminui.ConfigLevel;
import com.mitevik.hub.adminui.GroupInfo;
import com.mitevik.hub.adminui.SelectGroupAction;
import com.mitevik.hub.adminui.User;
import com.mitevik.hub.adminui.UserDataActionException;
import com.mitevik.hub.adminui.UserDataForm;
import com.mitevik.hub.adminui.UserDataInputException;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;

import java.util.Locale;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForward;
import org.apache.struts2.interceptor.validation.SkipValidation;

/**
 * Action for copying the selected group (/group/copyGroup_prepareForEdit.action, the group menu's copy item) under a
 * new name: the new group gets the source's organization name and notification addresses (UserList.addGroup), and
 * the plug-ins copy the group's settings (AccountValidatorServer.groupWasCopied); each account of the source is
 * created in it under its name, with its data and password (UserList.addUser), and the plug-ins copy its settings
 * (accountWasCopied). The new group stays out of the user list until the copy is done.
 */
public class CopyGroupAction extends HUBStruts2ActionBase {

	public static final String
		PREPARE_FOR_EDIT	=	"prepareForEdit"	,
		CANCEL				=	"cancel"			;

	/**
	 * Set by prepareBeforeExecute, the selected group.
	 */
	private GroupInfo mSource;

	// Input
	private String mName;

	@SkipValidation
	public String prepareForEdit() {
		return execute(() -> {
			mName = null;
			return PREPARE_FOR_EDIT;
		});
	}

	public String save() {
		return execute(() -> {
			if (mName == null || mName.isEmpty()) {
				addActionError(getText("copyGroup.err.missingName"));
				addFieldError("name", getText("app.err.fieldMarker"));
				throw new StepFailedException();
			}
			Administrator admin = (Administrator) mSession.getAttribute(Administrator.LOGGED_IN_ADMINISTRATOR_SESSION_KEY);
			UserList list = RegistryHub.getUserList();
			String groupId;

			try (Gatekeeper gatekeeper = RegistryHub.GATEKEEPER.enter()) {
				synchronized (RegistryHub.getIdentityList()) {
					if (list.getGroupByName(mName) != null) {
						addActionError(getText("copyGroup.err.groupAlreadyExists", new String[] {mName}));
						addFieldError("name", getText("app.err.fieldMarker"));
						throw new StepFailedException();
					}
					// Pick a group id that is not in use yet, as a new group of a created user gets one
					do {
						groupId = list.getNewGroupId();
					} while (list.getGroup(groupId) != null);

					list.startGroupCopy(groupId);
					try {
						list.addGroup(groupId, mName, mSource.getmOrganizationName(), mSource.getmNotificationAddresses());
						AccountValidatorServer.getValidator().groupWasCopied(mSource.getUniqueGroupId(), groupId);
						for (User source : list.getUsersInGroup(mSource)) {
							UserDataForm form = new UserDataForm();
							source.modelToBean(form);
							form.setmSeqNo(-1);
							form.setmGroup(groupId);
							form.setmCreateNewGroup(false);
							User copy = list.addUser(form, source.getmPasswordDigest(), source.getPasswordExpirationDate(), admin);
							AccountValidatorServer.getValidator().accountWasCopied(source.getmSeqNo(), copy.getmSeqNo());
							ChangeUserDataAction.createSuppressionListForUser(copy, (Locale) mSession.getAttribute("org.apache.struts.action.LOCALE"));
						}
					}
					finally {
						list.finishGroupCopy(groupId);
					}
				}
				RegistryHub.sLogger.log(list.getGroup(groupId), "Group copied from " + mSource.getName() + " by " + admin.getNameForLogging());
			}
			catch (UserList.GroupNameAlreadyInUseException | UserList.GroupIDAlreadyInUseException e) {
				addActionError(getText("copyGroup.err.groupAlreadyExists", new String[] {mName}));
				addFieldError("name", getText("app.err.fieldMarker"));
				throw new StepFailedException();
			}
			catch (UserDataInputException e) {
				e.addActionErrors(this, "user");
				throw new StepFailedException();
			}
			catch (UserDataActionException e) {
				throw new ActionException(e.getActionError("user"), new ActionForward("/JSP/groupSettings.jsp"));
			}
			catch (ZXObjectStoreException | ZXRemoteException e) {
				throw new InternalServerException("Error copying group", e);
			}

			// The copy is the selected group now
			mSession.setAttribute(SelectGroupAction.SESSION_KEY_GROUP, groupId);
			ConfigLevel.setLevel(mSession, ConfigLevel.GROUP);
			return SUCCESS;
		});
	}

	@SkipValidation
	public String cancel() {
		return execute(() -> CANCEL);
	}

	@Override
	public void prepareBeforeExecute() throws InvalidUsageException, ActionException {
		String selectedGroup = (String) mSession.getAttribute(SelectGroupAction.SESSION_KEY_GROUP);
		if (selectedGroup == null) {
			throw new InvalidUsageException();
		}

		mSource = RegistryHub.getUserList().getGroup(selectedGroup);

		// If the given group doesn't exist (anymore), we can't copy it.
		if (mSource == null) {
			throw new ActionException(new ActionError("groupSettings.err.groupNoLongerExists"));
		}
	}

	public GroupInfo getSource() {
		return mSource;
	}

	public String getName() {
		return mName;
	}

	public void setName(String aName) {
		// Group names are kept in lower case, as the accounts' group names are
		mName = (aName == null ? null : aName.trim().toLowerCase());
	}
}
