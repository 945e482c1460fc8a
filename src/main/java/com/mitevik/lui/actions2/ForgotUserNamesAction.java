/*
 * Handles a forgotten-user-names request from someone who is not logged in. It scans every
 * account, keeps those whose notification address matches the entered address case-insensitively,
 * and mails the list of their names to that address. The first matching account supplies the user
 * whose reference and preferences shape the mail. If all matches share one login context, that
 * context becomes the view's login URL; otherwise the URL is null. createMailData renders an HTML
 * template and a plain-text template with the same parameters, inlines CSS and binaries into the
 * HTML, and wraps both in an HTMLMailData. A missing account or a failed send becomes an action
 * error plus a StepFailedException.
 */
package com.mitevik.lui.actions2;

import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.net.InternalJSPRequest;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.Struts2Action;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.HTMLMailData;
import com.mitevik.lui.model.SimpleMailData;
import com.mitevik.lui.model.UserCache;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.sender.MailJobSender;
import com.mitevik.lui.model.v06.NotifyMessageContentData;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.recipients.model.it019.ListRecipients;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.CSSAndBinariesInliner;
import com.mitevik.lui.servlet.SvgUtil;
import com.opensymphony.xwork2.validator.annotations.CustomValidator;
import com.opensymphony.xwork2.validator.annotations.Validations;

import java.util.Iterator;
import java.util.Locale;

import org.apache.struts2.interceptor.validation.SkipValidation;

/**
 * ForgotUserNamesAction mails the names of all accounts associated
 * with an email address to that address.
 */
@Validations
public class ForgotUserNamesAction extends LUIStruts2ModelDrivenAction<ForgotUserNamesViewData> {

	/**
	 * Parameter names that createMailData passes to both mail templates.
	 */
	public static final String USER_REF_PARAM = "userRef";
	public static final String TO_ADDRESS = "toAddress";
	public static final String ACCOUNTS_LIST_PARAM = "accountsList";

	protected String getModelSessionKey() {
		return ForgotUserNamesViewData.SESSION_KEY;
	}

	@Override
	protected ForgotUserNamesViewData createNewViewData() throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException {
		// The request is passed so the view data can capture the Referer header.
		return new ForgotUserNamesViewData(mBundle, mRequest);
	}

	/**
	 * Displays the input form without validation.
	 */
	@SkipValidation
	public String showInput() {
		// @SkipValidation keeps the address validators on execute from reporting errors when the
		// empty form is first shown.
		return "input";
	}

	/**
	 * The "... .err.missingEmailAddress"-errors are checked using the form-validation.
	 */
	@Validations(
			customValidators = {
					@CustomValidator(type="requiredString", key="forgotUserNames.err.missingEmailAddress", fieldName="emailAddress"),
					@CustomValidator(type="emailAddress", key="forgotUserNames.err.invalidAddress", fieldName="emailAddress")
			}
		)
	public String execute() throws Exception {
		// The login check is skipped because the caller by definition cannot log in; the lambda's
		// return value becomes the action result.
		return execute(Struts2Action.SessionMode.ACCEPT_WITHOUT_LOGIN, () -> {

			try {
				// The validators on execute have already required a non-empty, well-formed
				// address, so it can be compared below.
				final String lEmailAddress = mViewData.getEmailAddress();

				// collect data for accounts associated with address into
				// a string (e.g. "name/group, name2"):
				Iterator<UserAccount> lIter = LUIMain.getAccounts();

				final UserCache lCache = LUIMain.getUserCache();

				StringBuilder lAccountInfo = new StringBuilder();

				User lMainUser = null;
				{
					boolean lFirst = true;
					String lCommonLoginContext = null;
					boolean lHaveCommonLoginContext = true;

					while (lIter.hasNext()) {
						final UserAccount lAccount = lIter.next();
						// Accounts that the cache cannot resolve are skipped rather than treated
						// as errors.
						final User lAccountUser = lCache.getUser(lAccount.getmSeqNo());

						if (lAccountUser == null)
							continue;

						if (lEmailAddress.equalsIgnoreCase(lAccountUser.getNotificationMailAddress(false))) {
							// user with address found ...
							if (lMainUser == null)
								lMainUser = lAccountUser;

							// Builds a comma-separated list; a personal account "anna" followed by
							// a group-scope account "bob" in group "sales" yields "anna,
							// bob/sales".
							if (!lFirst) {
								lAccountInfo.append(", ");
							}

							String lAccountName = lAccountUser.getmName();

							if (lAccountUser.isGroupScope())
								lAccountName += "/" + lAccountUser.getmGroupName();

							lAccountInfo.append(lAccountName);

							lFirst = false;

							final String lAccountLoginContext =
								LUIMain.getLoginContext(lAccountUser);

							// With contexts A, A, B the flag ends false after the third match, and
							// the login URL becomes null.
							if (lCommonLoginContext == null)
								// as this is the first, we remember it as the potential login-context
								// for all accounts ...
								lCommonLoginContext = lAccountLoginContext;
							else
								// we have a second (next etc.) discovered account. then, we
								// check if this login-context is the same as the one
								// we remembered from the first.
								lHaveCommonLoginContext &= lAccountLoginContext.equals(lCommonLoginContext);
						}
					}
					// No match means nothing is sent; the error quotes the entered address and the
					// step is aborted.
					if (lMainUser == null) {
						addActionError(getText("forgotUserNames.err.noAccountsAssociatedWithAddress", mViewData.getEmailAddress()));
						throw new Struts2Action.StepFailedException();
					}
					if (lHaveCommonLoginContext) {
						mViewData.setLoginURL(lCommonLoginContext);
					}
					else
						mViewData.setLoginURL(null); // multiple login contexts, thus, login-context unknown
				}

				// the main user is now known ...
				// send information about associated accounts ...
				final SimpleMailData lData =
					createMailData(lMainUser, lAccountInfo.toString(), lEmailAddress);

				// The mail goes to the entered address, which matched every listed account.
				MailJobSender.sendSimpleMailData(lData, lMainUser, lEmailAddress);
			}
			catch (InvalidImageException lX) {
				// Only this failure is logged with a stack trace and notified; send and recipient
				// failures below just add the user-facing error.
				LUIMain.sLogger.logAndNotify("Unable to send notification mail, reason was: \r\n" + Util.getStackTrace(lX));
				addActionError(getText("forgotUserNames.err.unableToSendNotificationMail"));
				throw new Struts2Action.StepFailedException();
			}
			catch (MailJobSender.ZXNotificationMailSendException | ListRecipients.InvalidZeroRecipientsException lX) {
				addActionError(getText("forgotUserNames.err.unableToSendNotificationMail"));
				throw new Struts2Action.StepFailedException();
			}

			return "success";
		});
	}

	/**
	 * Creates the notification mail listing the accounts associated with the address.
	 */
	public static SimpleMailData createMailData(final User pMainUser, final String pAccountInfo, final String pEmailAddress) throws InternalServerException, InvalidImageException {
		final String lTemplateHTMLPageName = "/JSP/forgotUserNamesEmailContentBody.jsp";
		final String lTemplatePlainTextName = "/JSP/forgotUserNamesEmailContentBodyPlain.jsp";

		final String lServerProtocolAndHost = LUIMain.getServerProtocolAndHost(null);
		final LUIResources lBundle = LUIMain.getDefaultBundle();

		final InternalJSPRequest.Parameters lJSPParameters = new InternalJSPRequest.Parameters();

		// sticking parameters ...
		lJSPParameters.put(ForgotUserNamesAction.ACCOUNTS_LIST_PARAM,
			pAccountInfo);
		// The main user's reference goes to the templates as a decimal string.
		lJSPParameters.put(ForgotUserNamesAction.USER_REF_PARAM,
			String.valueOf(pMainUser.getmRef()));
		lJSPParameters.put(ForgotUserNamesAction.TO_ADDRESS,
			pEmailAddress);

		// create both JSP results for html and plain text ...
		final String lJSPResult_Dummy =
			NetUtil.getResultFromJSP(lTemplateHTMLPageName,
				lJSPParameters,
				SvgUtil.SVG_AS_PNG_IMG_WRITER,
				null,
				null,
				LUIMain.getContext());

		// Number and percent formats in the mail follow the main user's preferences, with the JVM
		// default locale as fallback.
		final PreferencesUser lUserSettings =
			PreferencesUser.getPreferences(pMainUser.getmRef().intValue());

		final Locale lLocale = LUIMain.getNumberFormatLocale(lUserSettings, Locale.getDefault());

		final CSSAndBinariesInliner lInliner =
			new CSSAndBinariesInliner(
				lServerProtocolAndHost,
				lJSPResult_Dummy,
				LUIMain.getPercentFormatter(lUserSettings, lLocale),
				LUIMain.getNumberFormatter(lUserSettings, lLocale),
				pMainUser);

		final HTMLPage lHTMLPage = lInliner.getHTMLPage();

		// Rendered with the same parameter set as the HTML version, so both bodies list the same
		// accounts.
		final String lJSPResult_Plain =
			NetUtil.getResultFromJSP(
					lTemplatePlainTextName,
					lJSPParameters,
					SvgUtil.SVG_AS_PNG_IMG_WRITER,
					null,
					null,
					LUIMain.getContext());

		// The plain-text template's output is converted by getPlainTextForPseudoHTML before it
		// becomes the text body.
		final String lContentText =
			NotifyMessageContentData.getPlainTextForPseudoHTML(lJSPResult_Plain);

		// Falls back to "noreply@" plus the host name when the ini entry is not set.
		final String lFromAddress =
			LUIMain.sIniValues.getIniString(
				LUIIni.Entry.USER_NOTIFICATION_MAIL_FROM_ADDRESS,
				"noreply@" + LUIMain.getHostName());

		final String lSubject =
			lBundle.getString("forgotUserNames.msg.notificationMailSubject");

		// Both bodies are declared as UTF-8.
		return new HTMLMailData(
			lFromAddress,
			lHTMLPage,
			lContentText,
			lSubject,
			"UTF-8");
	}
}
