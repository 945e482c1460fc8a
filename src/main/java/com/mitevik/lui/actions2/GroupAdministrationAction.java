/*
 * Runs the group-administration pages where a group admin creates, copies, edits, saves and
 * deletes accounts in their group, keeping form state in a GroupAdministrationViewData model. Most
 * steps run their work through execute with login required, and prepareBeforeExecute rejects any
 * caller who is not a group admin. The prepare methods initialise the view data before the input
 * page is shown. create and save then check the authentication fields, collect every error, and
 * only then call the remote account validator. Store and action failures become ActionExceptions
 * that forward to the user list page.
 */
package com.mitevik.lui.actions2;

import com.mitevik.hub.RecoveringRemoteAccountValidatorWrapper;
import com.mitevik.hub.adminui.UserDataActionException;
import com.mitevik.hub.adminui.UserDataForm;
import com.mitevik.hub.adminui.UserDataInputError;
import com.mitevik.hub.adminui.UserDataInputErrors;
import com.mitevik.hub.adminui.UserDataInputException;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2Action;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hubplugin.UserAuthenticationType;
import com.mitevik.lui.hubplugin.it019.model.ZAccountData;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForward;

public class GroupAdministrationAction extends LUIStruts2ModelDrivenAction<GroupAdministrationViewData> {

	/**
	 * Request parameter that names the selected account; getAccountDataOfSelectedUser parses it as
	 * an int sequence number.
	 */
	public static final String SEQ_NO_PARAM = "seqNo";

	protected String getModelSessionKey() {
		return GroupAdministrationViewData.SESSION_KEY;
	}

	@Override
	protected GroupAdministrationViewData createNewViewData()
			throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException {
		// The view data is built with the resource bundle that LUIMain returns for the current
		// session.
		return new GroupAdministrationViewData(LUIMain.getBundle(mSession));
	}

	@Override
	public void prepareBeforeExecute(Enum<?> mode) throws InvalidUsageException, InternalServerException, ActionException {
		super.prepareBeforeExecute(mode);
		// Only a logged-in group admin passes; a null current user and a plain user both fall
		// through to the insufficient-rights error.
		if (mCurrentUser != null && mCurrentUser.isGroupAdmin()) {
			return;
		}
		throw new ActionException(new ActionError("groupAdministration/include/userSettings.err.executingUserHasInsufficientRights"));
	}

	public String prepareForCreate() {
		return execute(Struts2Action.SessionMode.REQUIRE_LOGIN, () -> {
			// Sequence number -1 with no account data starts a blank new account.
			mViewData.init(-1, null, mCurrentUser);
			return "input";
		});
	}

	public String prepareForCopy() {
		return execute(Struts2Action.SessionMode.REQUIRE_LOGIN, () -> {
			ZAccountData actData = getAccountDataOfSelectedUser();
			// The loaded account is used only as a template; passing -1 instead of its sequence
			// number means the copy is saved as a new account and the source is not overwritten.
			mViewData.init(-1, actData, mCurrentUser);
			return "input";
		});
	}

	public String prepareForEdit() {
		return execute(Struts2Action.SessionMode.REQUIRE_LOGIN, () -> {
			ZAccountData actData = getAccountDataOfSelectedUser();
			// Editing keeps the account's real sequence number, and the redirect result leads on
			// to showInput rather than rendering input directly.
			mViewData.init(actData.mSeqNo, actData, mCurrentUser);
			return "redirectToInput";
		});
	}

	public String prepareForDefineNewPassword() {
		return execute(Struts2Action.SessionMode.REQUIRE_LOGIN, () -> {
			// Only the flag is set and the view data is not reinitialised, so values already
			// entered in the form are kept.
			mViewData.setDefineNewPassword(true);
			return "redirectToInput";
		});
	}

	public String showInput() {
		return "input";
	}

	public String showAuthenticationSettings() {
		// The submitted form data is handed to the view data before the authentication settings
		// page is shown.
		mViewData.doAfterFormSubmit();
		return "authenticationSettings";
	}

	public String cancel() {
		return "success";
	}

	public String create() {
		return execute(Struts2Action.SessionMode.REQUIRE_LOGIN, () -> {
			try {
				UserDataInputErrors errors = new UserDataInputErrors();
				// This is checked only when assertions are enabled.
				assert mCurrentUser.isGroupScope();

				// We always require a password for internal-password authentication during
				// account creation.
				if (mViewData.getAuthenticationType() == UserAuthenticationType.INTERNAL_PASSWORDS) {
					UserDataForm.validateNewPassword(errors, mViewData.getNewPassword(),
							mViewData.getConfirmPassword(), true);
				} else if (!mViewData.isInheritSettings()) {
					if (mViewData.getAuthenticationType() == UserAuthenticationType.WINDOWS_AD) {
						if (mViewData.getWindowsDomainController() == null
								|| mViewData.getWindowsDomainController().isEmpty()) {
							errors.add(UserDataInputError.Type.MISSING_DOMAIN_CONTROLLER);
						}
						if (mViewData.getWindowsDomainName() == null
								|| mViewData.getWindowsDomainName().isEmpty()) {
							errors.add(UserDataInputError.Type.MISSING_WINDOWS_DOMAIN);
						}
					} else {
						if (mViewData.getLdapHost() == null
								|| mViewData.getLdapHost().isEmpty()) {
							errors.add(UserDataInputError.Type.MISSING_LDAP_HOST);
						}
						if (mViewData.getLdapEntry() == null
								|| mViewData.getLdapEntry().isEmpty()) {
							errors.add(UserDataInputError.Type.MISSING_LDAP_ENTRY);
						}
					}
				}

				// All missing fields are gathered first, so the user sees every error at once, and
				// StepFailedException then ends the step without calling the validator.
				if (!errors.isEmpty()) {
					errors.addActionErrors(this, "groupAdministration/include/userSettings");
					throw new Struts2Action.StepFailedException();
				}

				LUIMain.getAccountValidator().createAccountByGroupAdmin(mCurrentUser.getmRef(),
						mViewData.createAccountData());
				return "success";
			} catch (ZXObjectStoreException e) {
				throw handleThrowable(e, "create");
			} catch (UserDataInputException e) {
				// The validator itself rejected the input; the view data is cleaned up before its
				// errors are shown on the form.
				mViewData.cleanUpAfterInputError(e);
				e.addActionErrors(this, "groupAdministration/include/userSettings");
				throw new Struts2Action.StepFailedException();
			} catch (UserDataActionException e) {
				throw handleUserDataActionException(e);
			}
		});
	}

	public String delete() {
		return execute(Struts2Action.SessionMode.REQUIRE_LOGIN, () -> {
			// A forbidden delete is treated as misuse rather than shown as a form error.
			if (!mViewData.isDeleteAllowed()) {
				throw new InvalidUsageException();
			}
			try {
				// The account is chosen by the sequence number held in the view data, not by a
				// request parameter.
				LUIMain.getAccountValidator().deleteAccountByGroupAdmin(mCurrentUser.getmRef(),
						mViewData.getSeqNo());
				return "success";
			} catch (UserDataActionException e) {
				throw handleUserDataActionException(e);
			}
		});
	}

	public String save() {
		return execute(Struts2Action.SessionMode.REQUIRE_LOGIN, () -> {
			RecoveringRemoteAccountValidatorWrapper av = LUIMain.getAccountValidator();
			try {
				UserDataInputErrors errors = new UserDataInputErrors();
				// We require a new password for new accounts.
				if (mViewData.isExistingUser()
						&& !mViewData.isDefineNewPassword()) {
					// No password-specific checks.
				} else if (mViewData.getAuthenticationType() == UserAuthenticationType.INTERNAL_PASSWORDS) {
					// This is reached for new accounts, or when a new password was requested, and
					// only for internal passwords; an existing user who changes only other fields
					// skips it.
					UserDataForm.validateNewPassword(errors, mViewData.getNewPassword(),
							mViewData.getConfirmPassword(), true);
				}

				// Only Windows AD and LDAPS are checked here, so other types add no field errors.
				if (!mViewData.isInheritSettings()) {
					if (mViewData.getAuthenticationType() == UserAuthenticationType.WINDOWS_AD) {
						if (mViewData.getWindowsDomainController() == null
								|| mViewData.getWindowsDomainController().isEmpty()) {
							errors.add(UserDataInputError.Type.MISSING_DOMAIN_CONTROLLER);
						}
						if (mViewData.getWindowsDomainName() == null
								|| mViewData.getWindowsDomainName().isEmpty()) {
							errors.add(UserDataInputError.Type.MISSING_WINDOWS_DOMAIN);
						}
					} else if (mViewData.getAuthenticationType() == UserAuthenticationType.LDAPS) {
						if (mViewData.getLdapHost() == null
								|| mViewData.getLdapHost().isEmpty()) {
							errors.add(UserDataInputError.Type.MISSING_LDAP_HOST);
						}
						if (mViewData.getLdapEntry() == null
								|| mViewData.getLdapEntry().isEmpty()) {
							errors.add(UserDataInputError.Type.MISSING_LDAP_ENTRY);
						}
					}
				}

				if (!errors.isEmpty()) {
					errors.addActionErrors(this, "groupAdministration/include/userSettings");
					throw new Struts2Action.StepFailedException();
				}

				// Existing users are changed in place and all others are created.
				if (mViewData.isExistingUser()) {
					av.changeAccountByGroupAdmin(mCurrentUser.getmRef(),
							mViewData.createAccountData());
				} else {
					av.createAccountByGroupAdmin(mCurrentUser.getmRef(),
							mViewData.createAccountData());
				}
				return "success";
			} catch (ZXObjectStoreException e) {
				// The operation name becomes part of the log text and the message key; for
				// example, a failing existing user gives "Unable to recreate group account" and
				// the key ending in err.recreateAccountInternalError.
				throw handleThrowable(e, mViewData.isExistingUser() ? "recreate" : "save");
			} catch (UserDataActionException e) {
				throw handleUserDataActionException(e);
			} catch (UserDataInputException e) {
				// The account was changed by someone else. It is reloaded only to take its new
				// last-change time, so a resubmit is compared against the current state, and the
				// rest of the form input is left untouched.
				if (e.containsError(UserDataInputError.Type.USER_MODIFIED_EXTERNALLY)) {
					ZAccountData actData;
					try {
						actData = av.getAccountDataForGroupAdmin(mCurrentUser.getmRef(),
								mViewData.getSeqNo());
					} catch (ZXObjectStoreException loadFailure) {
						throw handleThrowable(loadFailure, "load");
					} catch (UserDataActionException loadActionFailure) {
						throw handleUserDataActionException(loadActionFailure);
					}
					mViewData.setLastChangeTime(actData.mLastChangeTime);
				} else {
					mViewData.cleanUpAfterInputError(e);
				}
				e.addActionErrors(this, "groupAdministration/include/userSettings");
				throw new Struts2Action.StepFailedException();
			}
		});
	}

	/**
	 * A parameter value that is not an integer, such as "abc", becomes InvalidUsageException;
	 * store, remote and server failures are logged as a "load" failure.
	 */
	private ZAccountData getAccountDataOfSelectedUser() throws InvalidUsageException, ActionException {
		try {
			String paramValStr = LUIMain.getFromRequestSafely(mRequest, SEQ_NO_PARAM);
			int capturedSeqNo = Integer.parseInt(paramValStr);

			return LUIMain.getAccountValidator().getAccountDataForGroupAdmin(mCurrentUser.getmRef(),
					capturedSeqNo);
		} catch (NumberFormatException e) {
			throw new InvalidUsageException();
		} catch (ZXObjectStoreException | ZXRemoteException | InternalServerException e) {
			throw handleThrowable(e, "load");
		} catch (UserDataActionException e) {
			throw handleUserDataActionException(e);
		}
	}

	/**
	 * The message comes from the exception itself under the userSettings prefix, and the user is
	 * sent back to the user list.
	 */
	private ActionException handleUserDataActionException(UserDataActionException e) {
		return new ActionException(e.getActionError("groupAdministration/include/userSettings"),
				new ActionForward("/JSP/groupAdministration/userList.jsp"));
	}

	/**
	 * The exception is returned rather than thrown, so callers write `throw handleThrowable(...)`.
	 * For example, operation "load" logs "Unable to load group account" and uses the key
	 * groupAdministration/include/userSettings.err.loadAccountInternalError.
	 */
	private ActionException handleThrowable(Throwable e, String operation) {
		new InternalServerException("Group administration error", e).logException(LUIMain.sLogger,
				"Unable to " + operation + " group account");
		ActionError innerErr = new ActionError(
				"groupAdministration/include/userSettings.err." + operation + "AccountInternalError");
		return new ActionException(innerErr, new ActionForward("/JSP/groupAdministration/userList.jsp"));
	}

}
