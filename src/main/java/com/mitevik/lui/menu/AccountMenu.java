/*
 * Builds the account pull-down menu: a preferences submenu, change password, a separator, switch
 * user and logout. On each display, prepareForDisplay reads the session user into mCurrentUser,
 * sets the menu label and computes mHasPeerAccounts. The anonymous change-password and switch-user
 * items read those fields in their own prepareForDisplay, so they depend on the menu having
 * prepared first for the same request. The methods are synchronized because these fields are
 * rewritten on every display.
 */
package com.mitevik.lui.menu;

import com.mitevik.hub.RecoveringRemoteAccountValidatorWrapper;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.GroupLoginForm;
import com.mitevik.lui.model.it019.Administrator;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.res.LUIResources;

import java.util.TreeSet;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

//****************************************************************************

public class
AccountMenu
extends PulldownMenu
{
    /**
     * Menu ID; also passed to every item built in the constructor.
     */
    public static final String   ID

 = "LUIAccountMenu";

    /**
     * Returned as the logout item's ID and used as its forward target.
     */
    public static final String   LOGOUT

 = "logout";

    public static final String   SWITCH_USER

 = "switchUser";

    public static final String   CHANGE_PASSWORD

 = "password";

    /**
     * Set from the session on each prepareForDisplay; while null, the change-password item hides
     * itself.
     */
    private User mCurrentUser;

    /**
     * True only when the last lookup found more than one peer account; read by the switch-user
     * item.
     */
    private boolean mHasPeerAccounts;

//----------------------------------------------------------------------------

public
AccountMenu(
    final LUIResources res,
    final String userAgentID)
{
    super("menu.account.menuNameUser", "svg:menu.account", userAgentID, false);

    addItem(new PreferencesMenu(ID));

    addItem(new MenuItem("menu.utility.changePassword", "/changeUserPassword_prepareForPasswordChange.action", PulldownMenuItemBase.URLType.STRUTS2_ACTION, "showBusy()", null, null, "svg:menu.changePassword", ID)
        {
        @Override
        public synchronized String
        getID()
            {
            return CHANGE_PASSWORD;
            }

        @Override
        public synchronized void
        prepareForDisplay(
            final PageContext pContext)
            throws
                InternalServerException
            {
            super.prepareForDisplay(pContext);
            // Without a session user there is no account to check, so the item is hidden before
            // any remote lookup.
            if  (mCurrentUser == null)
                {
                mVisible = false;
                return;
                }
            // If LDAP authentication is enabled, change of password is disabled.
            try
                {
                RecoveringRemoteAccountValidatorWrapper av = LUIMain.getAccountValidator();
                mVisible = true;

                // Admins and users have separate authentication settings, so the LDAP check
                // queries the matching kind for the account reference.
                if  (mCurrentUser.isAdmin())
                    {
                    mVisible &=
                        !(av.getAdminAuthenticationSettings(mCurrentUser.getmRef()).isLdapAuthenticationEnabled());
                    }
                else
                    {
                    mVisible &=
                        !(av.getUserAuthenticationSettings(mCurrentUser.getmRef()).isLdapAuthenticationEnabled());
                    }
                }
            catch (ZXObjectStoreException | ZXRemoteException e)
                {
                // Lookup failures are rethrown rather than guessed, so the item is never shown
                // with an unknown LDAP state.
                throw new InternalServerException("Error when trying to" +
                    " prepare menu entry", e);
                }
            }
        });

    addItem(new PulldownMenuSeparator(ID));

    addItem(new MenuItem("menu.account.switchUser", "switchUser", PulldownMenuItemBase.URLType.FORWARD, "showBusy()", null, null, "svg:menu.switchAccount", ID)
        {
        @Override
        public synchronized String
        getID()
            {
            return SWITCH_USER;
            }

        @Override
        public synchronized void
        prepareForDisplay(
            final PageContext pContext)
            throws
                InternalServerException
            {
            super.prepareForDisplay(pContext);

            // Visibility follows the flag computed by the menu's own prepareForDisplay.
            mVisible = mHasPeerAccounts;
            }
        });

    // The confirm text is encoded for JavaScript so that quotes in the localized message cannot
    // end the string literal; the dialog's answer goes to showBusyIf, and its result is returned
    // from the handler.
    addItem(new MenuItem("menu.account.logout", LOGOUT, PulldownMenuItemBase.URLType.FORWARD, "return showBusyIf(confirm('"
        + Util.encodeStringForJavaScript(res.getString("menu.account.query.logout"))
        + "'))", null, null, "svg:menu.logout", ID)
        {
        @Override
        public synchronized String
        getID()
            {
            return LOGOUT;
            }
        });
    }

//----------------------------------------------------------------------------

public synchronized String
getID()
    {
    return ID;
    }

//----------------------------------------------------------------------------

public synchronized void
prepareForDisplay(
    final PageContext pContext)
    throws
        InternalServerException
    {
    try
        {
        final HttpSession hs = pContext.getSession();

        mCurrentUser = (User)LUIMain.getFromSessionSafely(hs, User.SESSION_KEY);

        final StringBuilder   sb = new StringBuilder();

        // The label text is the user name, followed by the group name in parentheses for
        // group-scope users, e.g. name (group).
        sb.append(mCurrentUser.getmName());

        if  (mCurrentUser.isGroupScope())
            {
            sb.append(" (").
                append(mCurrentUser.getmGroupName()).
                append(')');
            }

        // If the session holds a GroupLoginForm with an Administrator, an administrator is logged
        // in as this user. The label then uses the logged-in-as key with the admin's user name and
        // the user text as its two merge values.
        final GroupLoginForm  loginForm =
            (GroupLoginForm)hs.getAttribute("com.mitevik.lib.LoginForm$sessionKey");

        final Administrator  realAdmin = ((loginForm != null)? loginForm.getAdministrator(): null);

        if  (realAdmin == null)
            {
            mTextKey = "menu.account.menuNameUser";
            mTextMergeValues = new String[]{sb.toString()};
            }
        else
            {
            mTextKey = "menu.account.menuNameAdminLoggedInAs";
            mTextMergeValues = new String[]{realAdmin.getmUserName(), sb.toString()};
            }


        // Set user state

        TreeSet  peerAccounts = null;

        // Peer accounts are fetched only for non-admin users; a lookup failure leaves the set
        // null.
        if  (!mCurrentUser.isAdmin())
            {
            try
                {
                peerAccounts =
                    LUIMain.getAccountValidator().getPeerAccounts(mCurrentUser.getmRef());
                }
            catch (final ZXObjectStoreException | ZXRemoteException oex)
                {
                // Peer accounts unavailable; switching the user stays hidden.
                }
            }

        // A set of size 0 or 1, or a null set, hides switch user; it needs at least two entries.
        mHasPeerAccounts = ((peerAccounts != null) &&
                            (peerAccounts.size() > 1));
        }
    catch (final InvalidUsageException iuex)
        {
        // A session without a usable user hides the whole menu; super.prepareForDisplay still runs
        // below.
        mVisible = false;
        }

    // Runs last, after the label and both fields have been set for this request.
    super.prepareForDisplay(pContext);
    }

}
