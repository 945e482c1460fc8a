package com.mitevik.lui.actions2;

import com.mitevik.hub.adminui.UserAuthenticationSettings;
import com.mitevik.hub.adminui.UserDataActionException;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts2.Struts2Action;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserPasswordChangeRequest;

import java.util.Arrays;

import org.apache.struts.action.ActionError;

/**
 * Confirms a pending password change request named by the values given through setA and setT. It
 * runs without a login session.
 */
public class ConfirmUserPasswordAction extends LUIStruts2ActionBase {

	/**
	 * The user's account sequence number as a string, as passed in with the
	 * request.
	 */
	private String mAccountSeqNoParam;

	/**
	 * Authorizing confirmation token.
	 * 
	 * @see #setT(String)
	 */
	private String mConfirmToken;

	/**
	 * Users entry describing the account if known, null if unknown.
	 */
	private User mUser;

	/**
	 * UserInfo text for display.
	 */
	private String mAccountInfoText;

	/**
	 * Setup the action.
	 */
	public ConfirmUserPasswordAction() {
		this.mAccountInfoText = "";
	}

	/**
	 * Set the sequence number referencing the account for which the change was requested.
	 * 
	 * @param p Sequence number.
	 */
	public void setA(String p) {

		this.mAccountSeqNoParam = p;
	}

	/**
	 * Set the confirmation token that authorizes the password change.
	 * 
	 * @param p Confirmation token.
	 */
	public void setT(String p) {

		this.mConfirmToken = p;
	}

	/**
	 * Confirm and finalize a user-triggered password change request.
	 */
	public String execute() {

		return execute(Struts2Action.SessionMode.ACCEPT_WITHOUT_LOGIN, () -> {
			// Load, validate and confirm user-triggered password change request:
			UserPasswordChangeRequest userPasswordChangeRequest = null;
			// -1 marks an unusable account number. A missing, non-numeric or negative parameter
			// skips the registry lookup and ends in the invalid-data error below.
			int accountSeqNo = -1;
			try {
				if (mAccountSeqNoParam != null)
					accountSeqNo = Integer.parseInt(mAccountSeqNoParam);
			} catch (NumberFormatException e) {
				// Ignore; accountSeqNo remains at -1.
			}

			if (accountSeqNo > -1)
				userPasswordChangeRequest = UserPasswordChangeRequest.getFromRegistry(accountSeqNo);

			// An unknown account and a wrong token give the same error. A missing token fails
			// because equals(null) is false.
			if (userPasswordChangeRequest == null || !userPasswordChangeRequest.getConfirmToken().equals(mConfirmToken)) {
				addActionError(getText("defineNewPassword.err.invalidDataInRequest"));
				throw new StepFailedException();
			}

			// Load user entry
			mUser = LUIMain.getUserCache().getUser(accountSeqNo);

			// The gate is released on every exit, including the StepFailedException throws inside.
			try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()) {
				mAccountInfoText = mUser == null ? "" : mUser.getUserInfoTextForDisplay(mBundle);

				// If the user's authentication is set up to use LDAP, drop the
				// request and don't let the user confirm this password change.
				UserAuthenticationSettings userAuthenticationSettings;
				// With no user entry the LDAP check is skipped and the request is still confirmed
				// below.
				userAuthenticationSettings = mUser == null ? null : LUIMain.getAccountValidator().getUserAuthenticationSettings(mUser.getmRef());
				if (userAuthenticationSettings != null && userAuthenticationSettings.isLdapAuthenticationEnabled()) {
					// The request is deleted before failing, so it is not left pending once the
					// account uses LDAP.
					userPasswordChangeRequest.delete();

					if (userAuthenticationSettings.isLdapIsWindowsActiveDirectory()) {
						addActionError(getText("defineNewPassword.err.accountNowAuthenticatedThroughWindowsAd", mUser.getmUserName()));
					} else {
						addActionError(getText("defineNewPassword.err.accountNowAuthenticatedThroughLdap", mUser.getmUserName()));
					}
					throw new StepFailedException();
				}

				// Reached only when no LDAP authentication applies.
				userPasswordChangeRequest.confirmAndDelete();

				// No login here, just send the user to the success page.
				return "redirectToSuccess";

			} catch (ZXObjectStoreException e) {
				LUIMain.sLogger.logAndNotify("Unable to confirm user-triggered password change, error was: \r\n" + Util.getStackTrace(e));
				addActionError(getText("defineNewPassword.err.internalServerError"));
				throw new StepFailedException();

			} catch (UserDataActionException r) {
				ActionError error = r.getActionError("defineNewPassword");
				addActionError(getText(error.getKey(), Arrays.asList(error.getValues())));
				throw new StepFailedException();
			}
		});
	}

	/**
	 * Show information telling the user that he can try to login at the moment.
	 */
	public String showSuccess() {

		return "success";
	}

	public String getAccountInfoText() {

		return mAccountInfoText;
	}

	public String getLoginURL() {

		// mUser is null when the cache had no entry or execute never reached the lookup.
		return LUIMain.getLoginContext(mUser);
	}
}
