/*
 * Backs a settings page section that picks how bounce connections are handled and, for a dedicated
 * server, holds its host, external host, TCP GUI port, client account and password.
 * readFromRegistry loads every field from the main registry under the key for the current form
 * state, filling gaps with empty strings or level-dependent defaults. The page edits the fields
 * through the getters and setters, and validate checks them when the form is submitted with OK.
 * storeInRegistry compares each field with the main registry and writes only the differences
 * through a registry proxy. getDefaultText and isApplicationBounceServerDedicated give the page
 * text and a flag about inherited or application-level values.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class SectionBounceConnectionForm extends SettingsSectionBaseForm
{
    /**
     * Bounce connection type codes; 0 means the value is taken from the next higher level rather
     * than set here.
     */
    public static final int USE_INHERITED_SETTINGS = 0;
    public static final int USE_NO_DEDICATED_SERVER = 1;
    public static final int USE_DEDICATED_SERVER = 2;

    /**
     * External host usage codes; 0 (USE_INHERITED_SETTINGS) is the inherit value for this setting
     * too, so no separate constant exists for it.
     */
    public static final int USE_NO_EXTERNAL_HOST_NAME = 1;
    public static final int USE_EXTERNAL_HOST_NAME = 2;

    // defaults to use for the application level
    public static final int USE_DEDICATED_SERVER_DEFAULT_FOR_APPLICATION_LEVEL = 1; // 1 - USE_NO_DEDICATED_SERVER
    // defaults to use for any group and/or user levels besides the application level
    public static final int USE_DEDICATED_SERVER_DEFAULT_FOR_GROUP_OR_USER = 0; // 0 - USE_INHERITED_SETTINGS

    // external host name usage defaults for the application level
    public static final int USE_EXTERNAL_HOST_DEFAULT_FOR_APPLICATION_LEVEL = 1; // 1 - USE_NO_EXTERNAL_HOST_NAME
    // external host name usage defaults for group and/or user levels except the application level
    public static final int USE_EXTERNAL_HOST_DEFAULT_FOR_GROUP_OR_USER = 0; // 0 - USE_INHERITED_SETTINGS

    /**
     * Starts as inherit until readFromRegistry replaces it with the stored value or the default
     * for the current level.
     */
    protected int mBounceConnectionType = USE_INHERITED_SETTINGS;

    // The Host and its associated parameters are used only when
    // "USE_DEDICATED_SERVER" option above is chosen.

    protected String mHost = "";
    /**
     * Follows the same 0/1/2 scheme as mBounceConnectionType, with USE_EXTERNAL_HOST_NAME as 2.
     */
    protected int mUseExternalHostType = USE_INHERITED_SETTINGS;
    protected String mExternalHost = "";

    /**
     * readFromRegistry turns missing entries into "", so validate and storeInRegistry can call
     * isEmpty and trim on these strings.
     */
    protected String mClientAccount = "";
    protected String mClientPassword = "";
    /**
     * Held as text so an empty value can mean unset; validate parses it only when it is non-empty.
     */
    protected String mTCPGUIPort = "";

    ///////////////////////////////////////////////////////////////////////////////////////

    /**
     * Validates the form data
     */
    @Override
    public void validate(ActionErrors errors, ActionMapping mapping, HttpServletRequest req) throws InternalServerException, ActionException {
        // Checks run only for a dedicated server on a request that carries an OK parameter. Each
        // failed check adds two errors: an HTML-encoded message under "errors" and a field marker
        // under the field's property path.
        if (mBounceConnectionType == USE_DEDICATED_SERVER && req.getParameter("OK")!= null)  {

            // An empty account is allowed and means no value; only non-empty text must be a valid
            // mail address.
            if (!mClientAccount.isEmpty() && !MailUtil.isValidMailAddress(mClientAccount)) {
                errors.add("errors", new ActionError("plugin/LUI19/include/bounceConnection.err.invalidClientAddressForBounceReporting", Util.encodeHTMLString(mClientAccount)));
                errors.add("mBounceConnection.mClientAccount", new ActionError("plugin/LUI19/app.err.fieldMarker"));
            }

            if (!mHost.isEmpty() && !NetUtil.isValidHostName(mHost)) {
                errors.add("errors", new ActionError("plugin/LUI19/include/bounceConnection.err.invalidBounceHostName", Util.encodeHTMLString(mHost)));
                errors.add("mBounceConnection.mHost", new ActionError("plugin/LUI19/app.err.fieldMarker"));
            }

            // "0" and "-5" fail the < 1 test; "abc" and "99999999999" (too large for an int) throw
            // NumberFormatException and get the same error.
            if (!mTCPGUIPort.isEmpty()) {
                try {
                    if (Integer.parseInt(mTCPGUIPort) < 1) {
                        errors.add("errors", new ActionError("plugin/LUI19/include/bounceConnection.err.invalidTCPGUIPort", Util.encodeHTMLString(mTCPGUIPort)));
                        errors.add("mBounceConnection.mTCPGUIPort", new ActionError("plugin/LUI19/app.err.fieldMarker"));
                    }
                } catch (NumberFormatException e) {
                    errors.add("errors", new ActionError("plugin/LUI19/include/bounceConnection.err.invalidTCPGUIPort", Util.encodeHTMLString(mTCPGUIPort)));
                    errors.add("mBounceConnection.mTCPGUIPort", new ActionError("plugin/LUI19/app.err.fieldMarker"));
                }
            }

            // Checked whenever the text is non-empty, whatever mUseExternalHostType is set to.
            if (!mExternalHost.isEmpty() && !NetUtil.isValidHostName(mExternalHost)) {
                errors.add("errors", new ActionError("plugin/LUI19/include/bounceConnection.err.invalidBounceHostName", Util.encodeHTMLString(mExternalHost)));
                errors.add("mBounceConnection.mExternalHost", new ActionError("plugin/LUI19/app.err.fieldMarker"));
            }

        }

        // The parent's checks run in every case, even when the dedicated server checks above were
        // skipped.
        super.validate(errors, mapping, req);
    }

    /**
     * Reads user/group settings and accordingly sets the form fields.
     */
    @Override
    public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException {
        HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());
        HUBReg.Key regKey = getRegKeyForCurrentFormState();

        Integer tmpBounceConnectionType = (Integer) reg.get(regKey, HUBReg.Entry.BOUNCE_CONNECTION_TYPE);
        // Null means nothing is stored at this key. With no user and no group the default is 1 (no
        // dedicated server); at group or user level it is 0, so the higher level's setting
        // applies.
        if (tmpBounceConnectionType == null) {
            if (mUserSeqNo == null && mGroup == null) {
                // user and group specifications are not available, we are running at the application level
                mBounceConnectionType = USE_DEDICATED_SERVER_DEFAULT_FOR_APPLICATION_LEVEL;
            } else {
                mBounceConnectionType = USE_DEDICATED_SERVER_DEFAULT_FOR_GROUP_OR_USER;
            }
        } else {
            mBounceConnectionType = tmpBounceConnectionType.intValue();
        }

        //
        //  HUBReg.Entry.BOUNCE_HOST
        //  HUBReg.Entry.BOUNCE_CLIENT_ACCOUNT
        //  HUBReg.Entry.BOUNCE_CLIENT_PASSWORD
        //

        {
            // These fields are read at every level, as storeInRegistry writes them at every level.
            mHost = (String) reg.get(regKey, HUBReg.Entry.BOUNCE_HOST);
            // Replacing null with "" lets the empty check in storeInRegistry tell "unset" apart
            // from a stored value.
            if (mHost == null) {
                mHost = "";
            }

            Integer tmpIntValue = (Integer) reg.get(regKey, HUBReg.Entry.USE_EXTERNAL_BOUNCE_HOST);
            // Same level-dependent defaulting as the connection type: 1 at application level, 0
            // (inherit) for groups and users.
            if (tmpIntValue == null) {
                if (mUserSeqNo == null && mGroup == null) {
                    // user and group specifications are not available, we are running at the application level
                    mUseExternalHostType = USE_EXTERNAL_HOST_DEFAULT_FOR_APPLICATION_LEVEL;
                } else {
                    mUseExternalHostType = USE_EXTERNAL_HOST_DEFAULT_FOR_GROUP_OR_USER;
                }
            } else {
                mUseExternalHostType = tmpIntValue.intValue();
            }

            mExternalHost = (String) reg.get(regKey, HUBReg.Entry.EXTERNAL_BOUNCE_HOST);
            if (mExternalHost == null) {
                mExternalHost = "";
            }

            mTCPGUIPort = (String) reg.get(regKey, HUBReg.Entry.BOUNCE_TCPGUI_PORT);
            if (mTCPGUIPort == null) {
                mTCPGUIPort = "";
            }

            mClientAccount = (String) reg.get(regKey, HUBReg.Entry.BOUNCE_CLIENT_ACCOUNT);
            if (mClientAccount == null) {
                mClientAccount = "";
            }

            mClientPassword = (String) reg.get(regKey, HUBReg.Entry.BOUNCE_CLIENT_PASSWORD);
            if (mClientPassword == null) {
                mClientPassword = "";
            }
        }
    }

    /**
     * Stores the form contents in the registry
     * @throws ZXObjectStoreException
     */
    @Override
    public void storeInRegistry() throws ZXObjectStoreException, ZXRemoteException {
        // work only for existing groups or applications- level or for user level,
        // if the group is not found then we simply return OK without any errors
        if (isForGroupLevel() && RegistryHub.getUserList().getGroup(mGroup) == null) {
            // The entry is an unknown group, so nothing is written and no error is raised.
            return;
        }

        HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());
        // Old values are read from the main registry through reg, while every put and delete goes
        // through this proxy for mRegDomain.
        HUBReg proxyReg = new HUBReg(RegistryHub.getRegistryProxy(mRegDomain, "application", "HubRegProxy"));
        HUBReg.Key regKey = getRegKeyForCurrentFormState();

        // save BOUNCE_CONNECTION_TYPE
        {
            Integer oldBounceConnectionType = (Integer) reg.get(regKey, HUBReg.Entry.BOUNCE_CONNECTION_TYPE);

            // Written when missing or changed; for example, stored 0 with form 0 causes no write,
            // but a missing entry is always written, even when the value is the default.
            if (oldBounceConnectionType == null || mBounceConnectionType != oldBounceConnectionType.intValue()) {
                // save
                proxyReg.put(regKey, HUBReg.Entry.BOUNCE_CONNECTION_TYPE, mBounceConnectionType);
            }
        }
        // save BOUNCE_HOST
        {
            String oldBounceHost = (String) reg.get(regKey, HUBReg.Entry.BOUNCE_HOST);
            // Trimmed in place, so the form keeps the trimmed text; "  " becomes "" and removes an
            // existing entry.
            mHost = mHost.trim();

            // Delete only when an entry exists; an empty field with no stored entry does nothing,
            // and an unchanged non-empty value is not rewritten.
            if (mHost.isEmpty() && oldBounceHost != null) {
                // undefine
                proxyReg.delete(regKey, HUBReg.Entry.BOUNCE_HOST);
            } else if (!mHost.isEmpty() && !mHost.equals(oldBounceHost)) {
                // save
                proxyReg.put(regKey, HUBReg.Entry.BOUNCE_HOST, mHost);
            }
        }
        // save USE_EXTERNAL_BOUNCE_HOST
        {
            Integer useExternalHost = (Integer) reg.get(regKey, HUBReg.Entry.USE_EXTERNAL_BOUNCE_HOST);
            // Same rule as the connection type: written when absent or different.
            if (useExternalHost == null || mUseExternalHostType != useExternalHost.intValue()) {
                // save
                proxyReg.put(regKey, HUBReg.Entry.USE_EXTERNAL_BOUNCE_HOST, mUseExternalHostType);
            }
        }
        // save EXTERNAL_BOUNCE_HOST
        {
            String oldExternalHost = (String) reg.get(regKey, HUBReg.Entry.EXTERNAL_BOUNCE_HOST);
            // Same trim, delete and save rules as the bounce host.
            mExternalHost = mExternalHost.trim();

            if (mExternalHost.isEmpty() && oldExternalHost != null) {
                // undefine
                proxyReg.delete(regKey, HUBReg.Entry.EXTERNAL_BOUNCE_HOST);
            } else if (!mExternalHost.isEmpty() && !mExternalHost.equals(oldExternalHost)) {
                // save
                proxyReg.put(regKey, HUBReg.Entry.EXTERNAL_BOUNCE_HOST, mExternalHost);
            }
        }
        // save BOUNCE_TCPGUI_PORT
        {
            String oldTCPGUIPort = (String) reg.get(regKey, HUBReg.Entry.BOUNCE_TCPGUI_PORT);
            // Stored as the trimmed string, not as a number.
            mTCPGUIPort = mTCPGUIPort.trim();

            if (mTCPGUIPort.isEmpty() && oldTCPGUIPort != null) {
                // undefine
                proxyReg.delete(regKey, HUBReg.Entry.BOUNCE_TCPGUI_PORT);
            } else if (!mTCPGUIPort.isEmpty() && !mTCPGUIPort.equals(oldTCPGUIPort)) {
                // save
                proxyReg.put(regKey, HUBReg.Entry.BOUNCE_TCPGUI_PORT, mTCPGUIPort);
            }
        }
        // save BOUNCE_CLIENT_ACCOUNT
        {
            String oldClientAccount = (String) reg.get(regKey, HUBReg.Entry.BOUNCE_CLIENT_ACCOUNT);
            // Same trim, delete and save rules as the bounce host.
            mClientAccount = mClientAccount.trim();

            if (mClientAccount.isEmpty() && oldClientAccount != null) {
                // undefine
                proxyReg.delete(regKey, HUBReg.Entry.BOUNCE_CLIENT_ACCOUNT);
            } else if (!mClientAccount.isEmpty() && !mClientAccount.equals(oldClientAccount)) {
                // save
                proxyReg.put(regKey, HUBReg.Entry.BOUNCE_CLIENT_ACCOUNT, mClientAccount);
            }
        }
        // save BOUNCE_CLIENT_PASSWORD
        {
            // Unlike the other strings, the password is not trimmed, so leading and trailing
            // spaces are kept.
            String oldClientPassword = (String) reg.get(regKey, HUBReg.Entry.BOUNCE_CLIENT_PASSWORD);

            if (mClientPassword.isEmpty() && oldClientPassword != null) {
                // undefine
                proxyReg.delete(regKey, HUBReg.Entry.BOUNCE_CLIENT_PASSWORD);
            } else if (!mClientPassword.isEmpty() && !mClientPassword.equals(oldClientPassword)) {
                // save
                proxyReg.put(regKey, HUBReg.Entry.BOUNCE_CLIENT_PASSWORD, mClientPassword);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // public methods for the JSP page to get the text describing username or group
    // for which the inherited settings have been used.

    public String getDefaultText(HUBReg.Entry entry, String useInheritedApplicationDefaultForPlugin, String name, String useApplicationDefaultForPlugin) throws ZXObjectStoreException, ZXRemoteException {
        // Builds the text showing the value a setting inherits.
        String inheritedValue = null;

        // At application level the caller's inherited default is used as is.
        if (mUserSeqNo == null && mGroup == null) {
            // running at application level
            inheritedValue = useInheritedApplicationDefaultForPlugin;
        } else {
            HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());
            // Only a user with a non-empty group reads the group's stored entry, keyed by the
            // lowercased group name; at group level this is skipped and the caller's default is
            // used. The cast needs the entry to hold a String.
            if (mUserSeqNo != null && mGroup != null && !mGroup.isEmpty()) {
                // running at user level
                inheritedValue = (String) reg.get(HUBReg.Key.GROUP.subkey(mGroup.toLowerCase()), entry);
            }
            if (inheritedValue == null) {
                if (useInheritedApplicationDefaultForPlugin != null) {
                    inheritedValue = useInheritedApplicationDefaultForPlugin;
                } else {
                    inheritedValue = "";
                }
            }
        }
        // An empty inherited value returns the caller's application default text. Otherwise, with
        // name "Group" and value "hostA", the result is "<Group hostA>"; with no name it is
        // "<hostA>".
        if (inheritedValue.isEmpty()) {
            return useApplicationDefaultForPlugin;
        } else {
            String actualName = "";
            if (name != null && !name.isEmpty()) {
                actualName = name + " ";
            }
            // The password's inherited value is never shown; it is replaced by five asterisks.
            if (entry.equals(HUBReg.Entry.BOUNCE_CLIENT_PASSWORD)) {
                return "<" + actualName + "*****>";
            } else {
                return "<" + actualName + inheritedValue + ">";
            }
        }
    }

    public boolean isApplicationBounceServerDedicated() throws ZXObjectStoreException, ZXRemoteException {
        HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());
        Integer appBounceConnectionType = (Integer) reg.get(HUBReg.Key.APPLICATION, HUBReg.Entry.BOUNCE_CONNECTION_TYPE);
        // True only when the application-level entry holds 2 (USE_DEDICATED_SERVER); a missing
        // entry gives false.
        return appBounceConnectionType != null && appBounceConnectionType.intValue() == USE_DEDICATED_SERVER;
    }

    // getters and setters

    public String getmHost() {
        return mHost;
    }

    public void setmHost(String mHost) {
        // Stored untrimmed; trimming happens only in storeInRegistry.
        this.mHost = mHost;
    }

    public int getmUseExternalHostType() {
        return mUseExternalHostType;
    }

    public void setmUseExternalHostType(int mUseExternalHostType) {
        // Any int is accepted here; the value is not checked against the 0/1/2 codes.
        this.mUseExternalHostType = mUseExternalHostType;
    }

    public String getmExternalHost() {
        return mExternalHost;
    }

    public void setmExternalHost(String mExternalHost) {
        this.mExternalHost = mExternalHost;
    }

    public String getmClientAccount() {
        return mClientAccount;
    }

    public void setmClientAccount(String mClientAccount) {
        this.mClientAccount = mClientAccount;
    }

    public String getmClientPassword() {
        return mClientPassword;
    }

    public void setmClientPassword(String mClientPassword) {
        // The password is stored exactly as given, since storeInRegistry does not trim it.
        this.mClientPassword = mClientPassword;
    }

    public String getmTCPGUIPort() {
        return mTCPGUIPort;
    }

    public void setmTCPGUIPort(String mTCPGUIPort) {
        // No parsing here; validate checks the text only on a dedicated-server OK submit.
        this.mTCPGUIPort = mTCPGUIPort;
    }

    public int getmBounceConnectionType() {
        return mBounceConnectionType;
    }

    public void setmBounceConnectionType(int mBounceConnectionType) {
        // Any int is accepted here; validate runs its field checks only when this is 2.
        this.mBounceConnectionType = mBounceConnectionType;
    }

}
