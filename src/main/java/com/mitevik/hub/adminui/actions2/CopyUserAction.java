package com.mitevik.hub.adminui.actions2;

import com.mitevik.hub.AccountValidatorServer;
import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.Administrator;
import com.mitevik.hub.adminui.ChangeUserDataAction;
import com.mitevik.hub.adminui.User;
import com.mitevik.hub.adminui.UserDataActionException;
import com.mitevik.hub.adminui.UserDataForm;
import com.mitevik.hub.adminui.UserDataInputException;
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
 * Action for copying the selected user (/user/copyUser_prepareForEdit.action, the user menu's copy item). The copy
 * is created in the source's group through UserList.addUserWithoutPassword, with the source's data as the model
 * reads them (User.modelToBean) and a new name; the plug-ins copy their settings of the source through
 * AccountValidatorServer.accountWasCopied. The copy is then selected as a created user is, which leads to its
 * authentication settings, where it gets its own password.
 */
public class CopyUserAction extends HUBStruts2ActionBase {

	public static final String
		PREPARE_FOR_EDIT	=	"prepareForEdit"	,
		CANCEL				=	"cancel"			;

	/**
	 * Set by prepareBeforeExecute: the selected user, as the user list holds it now.
	 */
	private User mSource;

	// Input
	private String mUserName;

	// Output: the sequence number of the copy, which the success result selects
	private int mSeqNo = -1;

	@SkipValidation
	public String prepareForEdit() {
		return execute(() -> {
			mUserName = null;
			return PREPARE_FOR_EDIT;
		});
	}

	public String save() {
		return execute(() -> {
			UserDataForm form = new UserDataForm();
			mSource.modelToBean(form);
			form.setmSeqNo(-1);
			form.setmUserName(mUserName == null ? "" : mUserName);
			form.setmGroup(mSource.getmGroup() == null ? "" : mSource.getmGroup());
			form.setmCreateNewGroup(false);
			Administrator admin = (Administrator) mSession.getAttribute(Administrator.LOGGED_IN_ADMINISTRATOR_SESSION_KEY);

			// As ChangeUserDataAction creates a user: under the gatekeeper and the identity list's lock
			try (Gatekeeper gatekeeper = RegistryHub.GATEKEEPER.enter()) {
				synchronized (RegistryHub.getIdentityList()) {
					User copy = RegistryHub.getUserList().addUserWithoutPassword(form, admin);
					AccountValidatorServer.getValidator().accountWasCopied(mSource.getmSeqNo(), copy.getmSeqNo());
					ChangeUserDataAction.createSuppressionListForUser(copy, (Locale) mSession.getAttribute("org.apache.struts.action.LOCALE"));
					RegistryHub.sLogger.log(copy, "Copied from " + mSource.getNameForLogging() + " by " + admin.getNameForLogging());
					mSeqNo = copy.getmSeqNo();
				}
				return SUCCESS;
			}
			catch (UserDataInputException e) {
				e.addActionErrors(this, "user");
				throw new StepFailedException();
			}
			catch (UserDataActionException e) {
				throw new ActionException(e.getActionError("user"), new ActionForward("/JSP/userList.jsp"));
			}
			catch (ZXObjectStoreException | ZXRemoteException e) {
				throw new InternalServerException("Error copying user", e);
			}
		});
	}

	@SkipValidation
	public String cancel() {
		return execute(() -> CANCEL);
	}

	@Override
	public void prepareBeforeExecute() throws InvalidUsageException, ActionException {
		User selected = (User) mSession.getAttribute(User.SESSION_KEY);
		if (selected == null) {
			throw new InvalidUsageException();
		}
		mSource = RegistryHub.getUserList().getUser(selected.getmSeqNo());
		// If the user doesn't exist anymore, it can't be copied.
		if (mSource == null) {
			throw new ActionException(new ActionError("user.err.userHasBeenDeleted"), new ActionForward("/JSP/userList.jsp"));
		}
	}

	public User getSource() {
		return mSource;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String aUserName) {
		mUserName = aUserName;
	}

	public int getSeqNo() {
		return mSeqNo;
	}
}
