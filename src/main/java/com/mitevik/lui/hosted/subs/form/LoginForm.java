/*
 * Checks a subscriber's login to a container's member area and records the outcome. validateForm
 * throws on null fields and reports empty ones, then tries a cookie-based quick login through
 * processQuickLogin. If that does not apply, it verifies the password against the container. On
 * success, mSeqNo holds the member key and mLoginInfo holds the data for a quick-login cookie.
 * Each rejection is added as a SubscriberInputError; only misuse and database failures are thrown.
 */
package com.mitevik.lui.hosted.subs.form;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SubscriberInputError;
import com.mitevik.lui.hosted.model.SubscriberInputErrors;
import com.mitevik.lui.hosted.model.WAAccessManager;
import com.mitevik.lui.hosted.model.ZSubscriptionChangeSourceDetails;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.model.ListservConnection;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

public class LoginForm
    extends ListBaseForm
{
    public static final String
        NAME = "loginForm";
    public static final String
        ADDRESS_PARAM = "mAddress";
    private String
        mAddress,
        mPassword;
    private boolean
        mManualLoginBySubscriber;
    private String
        mWATicket;
    private boolean
        mQuickLoginEnabled;
    /**
     * Set only when a login succeeds, by either path; otherwise it stays null.
     */
    private LoginInfo
        mLoginInfo;
    /**
     * -1 means no member was found; verifyPassword and processQuickLogin overwrite it.
     */
    private long
        mSeqNo = -1l;

    public LoginForm() {
        super(null);
    }

    public String getmAddress() {
        return mAddress;
    }

    public void setmAddress(String mAddress) {
        this.mAddress = mAddress;
    }

    public String getmPassword() {
        return mPassword;
    }

    public void setmPassword(String mPassword) {
        this.mPassword = mPassword;
    }

    public boolean isManualLoginBySubscriber() {
        return mManualLoginBySubscriber;
    }

    public void setManualLoginBySubscriber(boolean mManualLoginBySubscriber) {
        this.mManualLoginBySubscriber = mManualLoginBySubscriber;
    }

    public String getmWATicket() {
        return mWATicket;
    }

    public void setmWATicket(String pmWATicket) {
        mWATicket = pmWATicket;
    }

    public boolean ismQuickLoginEnabled() {
        return mQuickLoginEnabled;
    }

    public void setmQuickLoginEnabled(boolean pmQuickLoginPossible) {
        mQuickLoginEnabled = pmQuickLoginPossible;
    }

    public long getmSeqNo() {
        return mSeqNo;
    }

    public void setmSeqNo(long pmZXAddressKey) {
        mSeqNo = pmZXAddressKey;
    }

	public SubscriberInputErrors validateForm(
		ListContainer pmContainer,
		HttpServletRequest pmRequest
	)
		throws InternalServerException,
		InvalidUsageException,
		ListContainer.RequiredListForSingleListModeNotFoundException
	{
        // A null address or password is thrown as misuse, while empty strings are collected as
        // input errors, and both empties are reported together.
        if (mAddress == null || mPassword == null) {
            throw new InvalidUsageException();
        }
        SubscriberInputErrors errors = new SubscriberInputErrors();
        if (mAddress.isEmpty()) {
            errors.add(
                new SubscriberInputError(
                    ADDRESS_PARAM,
                    SubscriberInputErrorType.LOGIN_EMPTY_SUBSCRIBER_ADDRESS
                )
            );
        }
        if (mPassword.isEmpty()) {
            errors.add(
                new SubscriberInputError(
                    "mPassword",
                    SubscriberInputErrorType.LOGIN_EMPTY_SUBSCRIBER_PASSWORD
                )
            );
        }
        // Password checks run only when both fields are filled. The connection opened here is used
        // only for the subscription check; the container calls use
        // DummyConnection.GET_INTERNAL_CONNECTION.
        if (errors.isEmpty()) {
            try (Connection conn = LUIMain.getMainDBConnection()) {
                try {
                    // True means quick login handled the attempt, with success or an error, so the
                    // password path is skipped. Because processQuickLogin looks the address up
                    // first, an unknown address is reported as unknown even for a typed password
                    // whenever quick login is allowed.
                    if (!processQuickLogin(pmContainer, pmRequest, errors)) {
                        try {
                            // The character check runs only when the container is linked to WA and
                            // an interface link is defined for the owner; its exception is caught
                            // by the outer handler as an illegal-characters error.
                            if (
                                pmContainer.isLinkedToWA()
                                &&
                                WAAccessManager.isInterfaceLinkDefined(getOwner())
                            ) {
                                ListservConnection.verifyNoIllegalCharsInPassword(mPassword);
                            }
                            // Returns the member key, or -1 for a wrong password.
                            mSeqNo = pmContainer.verifyPassword(
                                mAddress,
                                mPassword,
                                DummyConnection.GET_INTERNAL_CONNECTION
                            );
                            if (mSeqNo != -1l) {
                                // Outside MULTIPLE mode the member must also be subscribed to the
                                // single list. A member known to the container but not subscribed
                                // there is deleted from the container and reported as an unknown
                                // address.
                                if (
                                    pmContainer.getMembershipAreaMode() != MembershipAreaMode.MULTIPLE
                                    &&
                                    !pmContainer.getListForSingleListMode().isSubscribed(mSeqNo, conn)
                                ) {
                                    pmContainer.deleteSingleMember(
                                        mSeqNo,
                                        ZSubscriptionChangeSourceDetails.ADMIN_DELETE
                                    );
                                    errors.add(
                                        new SubscriberInputError(
                                            ADDRESS_PARAM,
                                            SubscriberInputErrorType.LOGIN_UNKNOWN_SUBSCRIBER_ADDRESS,
                                            mAddress,
                                            pmContainer.getListOrGroupNameForDisplay()
                                        )
                                    );
                                }
                                else {
                                    // The LoginInfo keeps the stored password digest rather than
                                    // the typed password, so a cookie written from it holds only
                                    // the digest.
                                    mLoginInfo = new LoginInfo(
                                        pmContainer.getmSeqNo(),
                                        mAddress,
                                        pmContainer.getSubscriberPasswordDigest(
                                            mSeqNo,
                                            DummyConnection.GET_INTERNAL_CONNECTION
                                        )
                                    );
                                }
                            }
                            else {
                                errors.add(
                                    new SubscriberInputError(
                                        "mPassword",
                                        SubscriberInputErrorType.LOGIN_INVALID_SUBSCRIBER_PASSWORD
                                    )
                                );
                            }
                        }
                        catch (HostedUtil.ZXAddressWithValidLISTSERVPasswordNotInContainer e) {
                            // The address-not-in-container case raised by the password check is
                            // reported just like an unknown address.
                            errors.add(
                                new SubscriberInputError(
                                    ADDRESS_PARAM,
                                    SubscriberInputErrorType.LOGIN_UNKNOWN_SUBSCRIBER_ADDRESS,
                                    mAddress,
                                    pmContainer.getListOrGroupNameForDisplay()
                                )
                            );
                        }
                    }
                }
                catch (ListservConnection.PasswordWithInvalidCharsException e) {
                    // Raised by verifyNoIllegalCharsInPassword; this error names no field.
                    errors.add(
                        new SubscriberInputError(
                            SubscriberInputErrorType.LOGIN_ILLEGAL_CHARS_IN_LISTSERV_PASSWORD
                        )
                    );
                }
                catch (ListContainer.UnableToVerifyPasswordException e) {
                    // When the container cannot verify passwords at all, a general not-possible
                    // error is shown instead of a wrong-password one.
                    errors.add(
                        new SubscriberInputError(
                            SubscriberInputErrorType.LOGIN_CURRENTLY_NOT_POSSIBLE
                        )
                    );
                }
                catch (HostedUtil.ZXAddressNotInContainer e) {
                    // Raised by processQuickLogin when the address has no member key.
                    errors.add(
                        new SubscriberInputError(
                            ADDRESS_PARAM,
                            SubscriberInputErrorType.LOGIN_UNKNOWN_SUBSCRIBER_ADDRESS,
                            mAddress,
                            pmContainer.getListOrGroupNameForDisplay()
                        )
                    );
                }
            }
            catch (SQLException e) {
                // Database failures, including a failure to close the connection, become an
                // InternalServerException rather than an input error.
                throw new InternalServerException(
                    "Error verifying password during login to member area",
                    e
                );
            }
        }
        return errors;
    }

	/**
	 * Returns false, leaving the normal password check to run, when quick login is not allowed or
	 * the password is not the "********" placeholder that LoginInfo.updateLoginForm puts in the
	 * form. Otherwise it returns true whether or not the cookie matched. On a match it stores the
	 * cookie data and member key, and clears the password and WA ticket. On a mismatch, or a
	 * missing or unreadable cookie, it adds a wrong-password error.
	 */
	private boolean processQuickLogin(
        ListContainer pmContainer,
        HttpServletRequest pmRequest,
        SubscriberInputErrors pmErrors
    )
    	throws SQLException,
    	InternalServerException,
    	HostedUtil.ZXAddressNotInContainer
    {
        if (!pmContainer.ismQuickLoginAllowed()) {
            return false;
        }
        // The lookup runs before the placeholder check, so an unknown address is thrown even when
        // a real password was typed.
        long
            ldZXAddressKey = pmContainer.getMemberInfo(
                mAddress,
                DummyConnection.GET_INTERNAL_CONNECTION
            ).getSeqNo();
        if (ldZXAddressKey == -1l) {
            throw new HostedUtil.ZXAddressNotInContainer(mAddress);
        }
        if (!mPassword.equals("********")) {
            return false;
        }
        String
            lszPasswordDigest = pmContainer.getSubscriberPasswordDigest(
                ldZXAddressKey,
                DummyConnection.GET_INTERNAL_CONNECTION
            );
        try {
            // The form's mContainer string picks the cookie name. CookieDoesNotExistException and
            // InvalidCookieValueException both extend QuickLoginNotPossibleException and end in
            // the catch below.
            LoginInfo
                loginInfo = new LoginInfo(getmContainer(), pmRequest);
            // The address compares case-insensitively but the digest must match exactly, so a
            // password changed after the cookie was written makes quick login fail.
            if (
                mAddress.equalsIgnoreCase(loginInfo.getmAddress())
                &&
                lszPasswordDigest.equals(loginInfo.getmPasswordDigest())
            ) {
                mLoginInfo = loginInfo;
                mSeqNo = ldZXAddressKey;
                // Password and ticket are cleared once the cookie has proved the login.
                mPassword = null;
                mWATicket = null;
            }
            else {
                throw new LoginInfo.QuickLoginNotPossibleException();
            }
        }
        catch (LoginInfo.QuickLoginNotPossibleException e) {
            pmErrors.add(
                new SubscriberInputError(
                    "mPassword",
                    SubscriberInputErrorType.LOGIN_INVALID_SUBSCRIBER_PASSWORD
                )
            );
        }
        return true;
    }

    public LoginInfo getmLoginInfo() {
        return mLoginInfo;
    }
}
