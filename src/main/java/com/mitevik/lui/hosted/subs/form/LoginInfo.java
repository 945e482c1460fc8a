/*
 * Keeps a subscriber's address and password digest in a per-container cookie, so the member area
 * login can be filled in and accepted without retyping the password. One constructor reads the
 * cookie; the other takes values after a login. addCookie and deleteCookie write it back under the
 * name from getName. updatePassword and updateAddress rewrite or drop it after account changes.
 * Cookie problems are signalled by subclasses of QuickLoginNotPossibleException, so callers can
 * catch them all at once.
 */
package com.mitevik.lui.hosted.subs.form;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.action.LoginAction;

import java.sql.SQLException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Information used to implement convenient login to hosted member area
 * of a list.
 * The information is stored in a cookie. I.e. quick login is not
 * available
 * if cookies are disabled in the user's browser.
 */
public class LoginInfo {
    /**
     * Prefix of the cookie name; getName adds the instance id and the container seq no.
     */
    private static final String
        QUICK_LOGIN_COOKIE_NAME_PREFIX =
            "L-Soft-Maestro." + LoginInfo.class.getSimpleName()
            + ".loginInfo";
    /**
     * Splits address from digest in the cookie value, as in "address#digest".
     */
    private static final char
        VALUE_SEPARATOR = '#';
    /**
     * Fixed per instance, while address and digest can be changed by updateAddress and
     * updatePassword before the cookie is rewritten.
     */
    private final String
        mContainerSeqNo;
    private String
        mAddress;
    private String
        mPasswordDigest;

    public LoginInfo(
        String pmContainerSeqNo,
        String pmAddress,
        String pmPasswordDigest
    ) {
        mContainerSeqNo = pmContainerSeqNo;
        mAddress = pmAddress;
        mPasswordDigest = pmPasswordDigest;
    }

    /**
     * Initialization of a LoginInfo instance from a stored cookie.
     */
    public LoginInfo(
        String pmContainerSeqNo,
        HttpServletRequest pmRequest
    )
        throws
            CookieDoesNotExistException,
            InvalidCookieValueException
    {
        // getCookies returns null when the request has no cookies, which ends in
        // CookieDoesNotExistException; only the first cookie with the matching name is read.
        Cookie[] lpCookies = pmRequest.getCookies();
        if (lpCookies != null) {
            String lszName = getName(pmContainerSeqNo);
            for (int i = 0; i < lpCookies.length; ++i) {
                if (lszName.equals(lpCookies[i].getName())) {
                    String
                        lszValue = lpCookies[i].getValue();
                    int ldSeparator = lszValue.indexOf(VALUE_SEPARATOR);
                    if (ldSeparator == -1) {
                        throw new InvalidCookieValueException();
                    }
                    mAddress = lszValue.substring(0, ldSeparator);
                    if (!MailUtil.isValidMailAddress(mAddress)) {
                        throw new InvalidCookieValueException();
                    }
                    mPasswordDigest = lszValue.substring(ldSeparator + 1);
                    mContainerSeqNo = pmContainerSeqNo;
                    return;
                }
            }
        }
        throw new CookieDoesNotExistException();
    }

    /**
     * Method used to set information from LoginInfo as fields in form
     * for display on login page.
     */
    public void updateLoginForm(
        LoginForm pmForm,
        ListContainer pmContainer
    )
        throws InternalServerException
    {
        String
            lszOldAddress = pmForm.getmAddress();
        // equalsIgnoreCase returns false for null, so a form without an address, or with a
        // different one, is refilled, while a form already showing this address skips the lookup.
        if (mAddress.equalsIgnoreCase(lszOldAddress)) {
            return; // form already updated
        }
        // check whether this entry is still valid
        try (Sync.Lock lock = Sync.getReadLock(pmContainer)) {
            // The lookup runs under the container's read lock. A -1 key means the cookie's address
            // is no longer a member, and the form is then left unchanged.
            long
                ldZXAddressKey = pmContainer.getMemberInfo(
                    mAddress,
                    DummyConnection.GET_INTERNAL_CONNECTION
                ).getSeqNo();
            if (ldZXAddressKey == -1l) {
                throw new CookieValueIsOutdatedException();
            }
            pmForm.setmAddress(mAddress);
            pmForm.setmPassword(null);
            pmForm.setmWATicket(null);
            pmForm.setmQuickLoginEnabled(true);
            // "********" is the placeholder that LoginForm.processQuickLogin checks for before it
            // uses the cookie instead of a real password.
            pmForm.setmPassword("********");
        }
        catch (SQLException e) {
            throw new InternalServerException(
                "Error verifying stored login information",
                e
            );
        }
        catch (InternalServerException e) {
            // An InternalServerException from the lookup is wrapped again with this message.
            throw new InternalServerException(
                "Error verifying stored login information",
                e
            );
        }
        catch (CookieValueIsOutdatedException e) {
            // ignore
        }
    }

    /**
     * Save information as a cookie that will stand one year if not changed
     */

    public void addCookie(
		HttpServletResponse pmResponse,
		HttpServletRequest pmRequest
	)
	{
        addCookie(CookieType.SAVE, pmResponse, pmRequest);
    }

	public void deleteCookie(
		HttpServletResponse pmResponse,
		HttpServletRequest pmRequest
	)
	{
        addCookie(CookieType.DELETE, pmResponse, pmRequest);
    }

    private void addCookie(
		CookieType pmType,
		HttpServletResponse pmResponse,
		HttpServletRequest pmRequest
	)
	{
        // The name depends only on mContainerSeqNo, so a delete overwrites the same cookie that a
        // save wrote for this container.
        String lszName = getName(mContainerSeqNo);
        Cookie lpCookie;
        if (pmType == CookieType.DELETE) {
            // DELETE carries max age 0, which tells the browser to drop the cookie; the "-" value
            // is only a filler.
            lpCookie = new Cookie(lszName, "-");
        }
        else {
            lpCookie = new Cookie(
                lszName,
                mAddress + VALUE_SEPARATOR + mPasswordDigest
            );
        }
        // With the web application's context path as the cookie path, the cookie is sent for every
        // page of the application. HttpOnly keeps scripts from reading it, and Secure is set only
        // when the request itself is secure.
        lpCookie.setPath(pmRequest.getContextPath());
        lpCookie.setMaxAge(pmType.mMaxAge);
        lpCookie.setHttpOnly(true);
        if (pmRequest.isSecure()) {
            lpCookie.setSecure(true);
        }
        pmResponse.addCookie(lpCookie);
    }

    private static String getName(String pmContainerSeqNo) {
        return
            QUICK_LOGIN_COOKIE_NAME_PREFIX
            + "."
            + LUIMain.getInstanceID()
            + "."
            + pmContainerSeqNo;
    }

    /**
     * Update cookie if the member changed his password, and this cookie
     * is associated with the user.
     */

    public static void updatePassword(
		String pmOldPasswordDigest,
		String pmNewPasswordDigest,
		ListContainer pmContainer,
		HttpServletRequest pmRequest,
		HttpServletResponse pmResponse
	)
	{
        // A missing or unreadable cookie is left alone. The cookie is rewritten with the new
        // digest only if it holds the old digest and its address matches, case-insensitively, the
        // subscriber address the request carries for this container. Any other cookie for the
        // container is deleted.
        try {
            LoginInfo
                loginInfo = new LoginInfo(pmContainer.getmSeqNo(), pmRequest);
            if (
                pmOldPasswordDigest.equals(loginInfo.mPasswordDigest)
            ) {
                String lszAddress =
                    LoginAction.getSubscriberAddressForContainer(
                        pmRequest,
                        pmContainer
                    );
            if (loginInfo.mAddress.equalsIgnoreCase(lszAddress)) {
                    loginInfo.mPasswordDigest = pmNewPasswordDigest;
                    loginInfo.addCookie(pmResponse, pmRequest);
                    return;
                }
            }
            loginInfo.deleteCookie(pmResponse, pmRequest);
        }
        catch (InvalidCookieValueException e) {
            // ignore
        }
        catch (CookieDoesNotExistException e) {
            // ignore
        }
    }

    /**
     * Update cookie if the member changed his address, and this cookie is
     * associated with that address.
     */
    public static void updateAddress(
        String pmOldAddress,
        String pmNewAddress,
        ListContainer pmContainer,
        HttpServletRequest pmRequest,
        HttpServletResponse pmResponse
    )
    {
        // A cookie for the old address, compared case-insensitively, is rewritten with the new
        // address. A cookie for another address is deleted, and a missing or unreadable one is
        // ignored.
        try {
            LoginInfo
                loginInfo = new LoginInfo(pmContainer.getmSeqNo(), pmRequest);
            if (
                loginInfo.mAddress.equalsIgnoreCase(pmOldAddress)
            ) {
                loginInfo.mAddress = pmNewAddress;
                loginInfo.addCookie(pmResponse, pmRequest);
                return;
            }
            loginInfo.deleteCookie(pmResponse, pmRequest);
        }
        catch (InvalidCookieValueException e) {
            // ignore
        }
        catch (CookieDoesNotExistException e) {
            // ignore
        }
    }

    public String getmAddress() {
        return mAddress;
    }

    public String getmPasswordDigest() {
        return mPasswordDigest;
    }

    /**
     * Exceptions that indicate that login information from cookies cannot
     * be used.
     */
    public static class QuickLoginNotPossibleException
        extends Exception
    {
        public QuickLoginNotPossibleException() {
            super();
        }

        public QuickLoginNotPossibleException(String pmMessage) {
            super(pmMessage);
        }
    }

    public static class CookieDoesNotExistException
        extends QuickLoginNotPossibleException
    {
        public CookieDoesNotExistException() {
            super("Cookie not found.");
        }
    }

    public static class InvalidCookieValueException
        extends QuickLoginNotPossibleException
    {
        public InvalidCookieValueException() {
            super("Invalid cookie value.");
        }
    }

    public static class CookieValueIsOutdatedException
        extends QuickLoginNotPossibleException
    {
        public CookieValueIsOutdatedException() {
            super("Address and/or password are outdated.");
        }
    }

    private enum CookieType {
        DELETE(0),
        SAVE(/*seconds per year*/31536000);
        private final int
            mMaxAge;

        private CookieType(int pmMaxAge) {
            this.mMaxAge = pmMaxAge;
        }
    }
}
