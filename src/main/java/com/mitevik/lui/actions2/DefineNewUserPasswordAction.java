/*
 * Handles a password reset for a user who cannot log in, so every entry point runs with
 * ACCEPT_WITHOUT_LOGIN. The show methods only pick a view; execute checks the account name,
 * optional group, new password and confirmation, and finally the account's LDAP settings. It
 * gathers every error before failing the step. When all checks pass, it stores a change request
 * holding the digested password and sends a confirmation mail to the account. getConfirmURL builds
 * a confirmation link from an account sequence number and a token.
 */
package com.mitevik.lui.actions2;

import com.mitevik.hub.AccountValidatorServer;
import com.mitevik.hub.PasswordValidationError;
import com.mitevik.hub.RecoveringRemoteAccountValidatorWrapper;
import com.mitevik.hub.ZPasswordValidationResult;
import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.hub.adminui.UserAuthenticationSettings;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.Struts2Action;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.NotificationMailDeliveryWorker;
import com.mitevik.lui.model.QueuableUserPasswordChangeRequestConfirmationMailDelivery;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserPasswordChangeRequest;
import com.mitevik.lui.recipients.model.it019.ListRecipients;

import javax.servlet.http.HttpSession;

import org.apache.struts2.interceptor.validation.SkipValidation;

/**
 * Action to allow user to request new password when password has expired or been lost.
 */
public class DefineNewUserPasswordAction extends LUIStruts2ModelDrivenAction<DefineNewUserPasswordViewData>
{
	@Override
	protected String getModelSessionKey()
	{
		return DefineNewUserPasswordViewData.SESSION_KEY;
	}

	@Override
	protected DefineNewUserPasswordViewData createNewViewData()
	{
		return new DefineNewUserPasswordViewData(LUIMain.getBundle(mSession), mRequest);
	}

	@Override
	protected boolean isValidViewDataInstance(final Object object, final HttpSession session)
	{
		return object instanceof DefineNewUserPasswordViewData;
	}

	@SkipValidation
	public String showInput()
	{
		return execute(Struts2Action.SessionMode.ACCEPT_WITHOUT_LOGIN, () ->
		{
			return "input";
		});
	}

	@SkipValidation
	public String showInputNoGroup()
	{
		return execute(Struts2Action.SessionMode.ACCEPT_WITHOUT_LOGIN, () ->
		{
			// Shows the same input view, but with the group name field hidden.
			mViewData.setHideGroupName(true);
			return "input";
		});
	}

	@SkipValidation
	public String showSuccess()
	{
		return execute(Struts2Action.SessionMode.ACCEPT_WITHOUT_LOGIN, () ->
		{
			return "success";
		});
	}

	@Override
	public String execute() throws Exception
	{
		return execute(Struts2Action.SessionMode.ACCEPT_WITHOUT_LOGIN, () ->
		{
			// Set only when an account is found in both the validator and the user cache; later it
			// guards the LDAP check and the storing step.
			User confirmationMailToUser = null;
			try
			{
				RecoveringRemoteAccountValidatorWrapper accountValidator = LUIMain.getAccountValidator();

				// STEP(1)
				String groupName = mViewData.getGroupName();
				// An empty group name is treated as no group for the lookup, so "" and null give
				// the same lookup.
				if (groupName != null && groupName.isEmpty())
				{
					groupName = null;
				}

				if (mViewData.getAccountName() == null || mViewData.getAccountName().isEmpty())
				{
					addFieldError("accountName", getText("app.err.fieldMarker"));
					addActionError(getText("defineNewPassword.err.missingName"));
				}
				else
				{
					// A null account and a user missing from the cache both end in the same
					// not-found error below.
					UserAccount userAccount = accountValidator.getAccountByName(mViewData.getAccountName(), groupName);
					if (userAccount != null)
					{
						confirmationMailToUser = LUIMain.getUserCache().getUser(userAccount.getmSeqNo());
					}
					if (confirmationMailToUser == null)
					{
						addFieldError("accountName", getText("app.err.fieldMarker"));
						// Picks the message that names the group only when a non-empty group was
						// typed, matching the null/empty handling above.
						if (mViewData.getGroupName() != null && !mViewData.getGroupName().isEmpty())
						{
							// User input is HTML-encoded before it goes into a message shown on
							// the page.
							addActionError(getText("defineNewPassword.err.accountWithNameAndGroupNotFound", new String[]{ Util.encodeHTMLString(mViewData.getAccountName()), Util.encodeHTMLString(mViewData.getGroupName()) }));
						}
						else
						{
							addActionError(getText("defineNewPassword.err.accountWithNameNotFound", Util.encodeHTMLString(mViewData.getAccountName())));
						}
					}
					else
					{
						String notificationMailAddress = confirmationMailToUser.getNotificationMailAddress(false);
						if (notificationMailAddress == null || notificationMailAddress.isEmpty())
						{
							// A found account without a notification address is rejected, because
							// the confirmation mail below needs somewhere to go.
							addActionError(getText("defineNewPassword.err.noAddressRegisteredForAccount", Util.encodeHTMLString(mViewData.getAccountInfoText())));
						}
					}
				}

				// STEP(2)
				if (mViewData.getPassword() == null || mViewData.getPassword().isEmpty())
				{
					// Both password fields are marked; a filled confirmation with an empty
					// password cannot match, so it is reported as invalid rather than missing.
					addActionError(getText("defineNewPassword.err.missingPassword"));
					addFieldError("password", getText("app.err.fieldMarker"));
					addFieldError("passwordConfirmation", getText("app.err.fieldMarker"));
					if (mViewData.getPasswordConfirmation() != null && !mViewData.getPasswordConfirmation().isEmpty())
					{
						addActionError(getText("defineNewPassword.err.passwordConfirmationInvalid"));
					}
					else
					{
						addActionError(getText("defineNewPassword.err.missingPasswordConfirmation"));
					}
				}
				else
				{
					// STEP(3)
					ZPasswordValidationResult validationResult = AccountValidatorServer.validateNewPassword(mViewData.getPassword(), mViewData.getPasswordConfirmation(), accountValidator);
					// Strength, length and confirmation matching are checked only when a password
					// was entered, so an empty password gives only the errors above.
					if (validationResult.mError != null)
					{
						addFieldError("password", getText("app.err.fieldMarker"));
						if (validationResult.mError == PasswordValidationError.PASSWORD_TOO_SHORT)
						{
							// The minimum length from the validator is put into the message, e.g.
							// a minimum of 8 shows as "8".
							addActionError(getText("defineNewPassword.err.passwordTooShort", String.valueOf(validationResult.mMinimumPasswordLength)));
						}
						else if (validationResult.mError == PasswordValidationError.PASSWORD_TOO_WEAK)
						{
							addActionError(getText("defineNewPassword.err.passwordTooWeak"));
						}
						else if (validationResult.mError == PasswordValidationError.PASSWORD_NOT_CONFIRMED)
						{
							addFieldError("passwordConfirmation", getText("app.err.fieldMarker"));
							addActionError(getText("defineNewPassword.err.passwordConfirmationInvalid"));
						}
						else
						{
							// Any other error value stops hard, so a newly added
							// PasswordValidationError must get its own branch here.
							throw new Error("Unhandled password validation error");
						}
					}
				}

				// An account whose settings enable LDAP is refused, with a message naming Windows
				// AD or generic LDAP.
				if (confirmationMailToUser != null)
				{
					UserAuthenticationSettings authSettings = LUIMain.getAccountValidator().getUserAuthenticationSettings(confirmationMailToUser.getmRef());
					if (authSettings.isLdapAuthenticationEnabled())
					{
						if (authSettings.isLdapIsWindowsActiveDirectory())
						{
							addActionError(getText("defineNewPassword.err.accountNowAuthenticatedThroughWindowsAd", Util.encodeHTMLString(mViewData.getAccountName())));
						}
						else
						{
							addActionError(getText("defineNewPassword.err.accountNowAuthenticatedThroughLdap", Util.encodeHTMLString(mViewData.getAccountName())));
						}
					}
				}
			}
			catch (ZXObjectStoreException ex)
			{
				// Object store failures from the lookups become an internal server error, not a
				// form error.
				throw new InternalServerException("Unable to define new password for user", ex);
			}

			// Checked only after every step has run, so the form shows all problems at once.
			if (hasActionErrors())
			{
				throw new Struts2Action.StepFailedException();
			}

			// Store change request and deliver confirmation mail
			assert confirmationMailToUser != null;
			try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter())
			{
				// The request holds only the value from PasswordUtil.digestPassword, never the
				// password as typed.
				String digestedPassword = PasswordUtil.digestPassword(mViewData.getPassword());
				UserPasswordChangeRequest request = new UserPasswordChangeRequest(confirmationMailToUser.getmRef(), digestedPassword);
				// The request is stored before the mail is tried, inside the same gatekeeper
				// scope.
				request.store();

				QueuableUserPasswordChangeRequestConfirmationMailDelivery confirmationMailDelivery = new QueuableUserPasswordChangeRequestConfirmationMailDelivery(confirmationMailToUser.getmRef());
				try
				{
					// Only InvalidZeroRecipientsException is turned into a form error here;
					// anything else thrown by the send goes up to the caller.
					NotificationMailDeliveryWorker.getInstance().trySendingAndAddToPoolOnError(confirmationMailDelivery, null);
				}
				catch (ListRecipients.InvalidZeroRecipientsException ex)
				{
					addActionError(getText("defineNewPassword.err.unableToSendConfirmationMail", Util.encodeHTMLString(confirmationMailDelivery.getToAddress())));
					throw new Struts2Action.StepFailedException();
				}
			}
			return "redirectToSuccess";
		});
	}

	/**
	 * @param token
	 * 		a URL-safe token issued in the past
	 * @return the URL for using above token
	 */
	public static String getConfirmURL(int accountSeqNo, String token)
	{
		// The token is appended without encoding. For example, seqNo 42 and token "abc" give the
		// server context followed by "/confirmNewPassword.action?a=42&t=abc".
		return LUIMain.getServerContext(null) + "/confirmNewPassword.action?a=" + accountSeqNo + "&t=" + token;
	}
}
