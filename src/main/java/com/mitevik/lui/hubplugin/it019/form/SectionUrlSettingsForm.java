/*
 * Lets a user view, check and save the access, tracking, subscribers and admin URLs for the
 * registry level that the form is currently editing. readFromRegistry loads the entries from the
 * main registry and turns any missing entry into an empty string. The setters trim what the page
 * submits, and validate checks each URL that belongs to the current level with validateUrl.
 * storeInRegistry writes only the differences through the registry proxy. At the default
 * application level the form handles the two admin URLs; at any other level it handles the
 * subscribers URL instead.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class SectionUrlSettingsForm extends SettingsSectionBaseForm {

    /**
     * These fields hold trimmed text. An empty string means the entry is unset, both in validate
     * and in storeInRegistry.
     */
    protected String mLUIAccessURL;
    protected String mTrackingURL;
    protected String mSubscribersURL;

    /**
     * The admin URLs are read, checked and stored only at the default application level. At other
     * levels these fields are not touched by this class.
     */
    protected String mLUIAccessURLAdmin;
    protected String mHUBAccessURLAdmin;

    @Override
    public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException {
        HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());
        // storeInRegistry derives its key the same way, so reads and writes address the same
        // level's entries.
        HUBReg.Key key = getRegKeyForCurrentFormState();

        this.mLUIAccessURL = (String)reg.get(key, HUBReg.Entry.LUI_ACCESS_URL);
        if (mLUIAccessURL == null) {
            this.mLUIAccessURL = "";
        }
        this.mTrackingURL = (String)reg.get(key, HUBReg.Entry.TRACKING_URL);
        if (mTrackingURL == null) {
            this.mTrackingURL = "";
        }
        // This split matches validate and storeInRegistry. After this read, every field that is
        // later checked or stored at this level holds a non-null string.
        if (isForDefaultApplicationLevel()) {
            // read admin variable only if at default level
            this.mLUIAccessURLAdmin = (String)reg.get(key, HUBReg.Entry.LUI_ACCESS_URL_ADMIN);
            if (mLUIAccessURLAdmin == null) {
                this.mLUIAccessURLAdmin = "";
            }
            this.mHUBAccessURLAdmin = (String)reg.get(key, HUBReg.Entry.HUB_ACCESS_URL_ADMIN);
            if (mHUBAccessURLAdmin == null) {
                this.mHUBAccessURLAdmin = "";
            }
        }
        else {
            this.mSubscribersURL = (String)reg.get(key, HUBReg.Entry.SUBSCRIBERS_URL);
            if (mSubscribersURL == null) {
                mSubscribersURL = "";
            }
        }
    } // readFromRegistry()

    /**
     * validateUrl returns null, rather than one of these values, when the URL passes or is empty.
     */
    private enum UrlValidationResult { INVALID_PROTOCOL, INVALID_HOSTNAME, INVALID_PORT };

    private UrlValidationResult validateUrl(String url) {
        if (!url.isEmpty()) {
            String urlWithoutProtocol;
            if (Util.startsWithIgnoreCase(url, "http://"))
                urlWithoutProtocol = url.substring(7);
            else if (Util.startsWithIgnoreCase(url, "https://"))
                urlWithoutProtocol = url.substring(8);
            else
                return UrlValidationResult.INVALID_PROTOCOL;

            // Only the text after the last colon is read as a port. It must be a non-empty integer
            // of zero or more, or the URL fails with INVALID_PORT.
            int indexOfLastColon = urlWithoutProtocol.lastIndexOf(':');
            if (indexOfLastColon > -1) {
                String portStr = urlWithoutProtocol.substring(indexOfLastColon + 1);
                try {
                    if (portStr.isEmpty() || Integer.parseInt(portStr) < 0)
                        return UrlValidationResult.INVALID_PORT;
                } catch (NumberFormatException ex) {
                    return UrlValidationResult.INVALID_PORT;
                }
                urlWithoutProtocol = urlWithoutProtocol.substring(0, indexOfLastColon);
            }

            if (urlWithoutProtocol.length() <= 0 || !NetUtil.isValidHostName(urlWithoutProtocol) && !NetUtil.isValidIPAddress(urlWithoutProtocol))
                return UrlValidationResult.INVALID_HOSTNAME;
        }

        return null;
    }

    /**
     * A URL that fails adds two errors: a field marker under the property path used by the page,
     * and a message under "errors" chosen by the kind of failure. The messages for the access and
     * subscribers URLs get the entered text as an argument; the tracking and admin messages get
     * none. Errors accumulate, so several fields can be flagged in one pass.
     */
    @Override
    public void validate(ActionErrors errors, ActionMapping actionMapping, HttpServletRequest request) {
        UrlValidationResult result = validateUrl(mLUIAccessURL);
        if (result != null) {
            errors.add("mUrlSettings.mLUIAccessURL", new ActionError("plugin/LUI19/app.err.fieldMarker"));
            switch (result) {
                case INVALID_PROTOCOL:
                    errors.add("errors", new ActionError("plugin/LUI19/include/urlSettings.err.invalidLUIProtocol", mLUIAccessURL));
                    break;
                case INVALID_HOSTNAME:
                    errors.add("errors", new ActionError("plugin/LUI19/include/urlSettings.err.invalidLUIHostName", mLUIAccessURL));
                    break;
                case INVALID_PORT:
                    errors.add("errors", new ActionError("plugin/LUI19/include/urlSettings.err.invalidLUIPort", mLUIAccessURL));
                    break;
            }
        }

        if (!isForDefaultApplicationLevel()) {
            result = validateUrl(mSubscribersURL);
            if (result != null) {
                errors.add("mUrlSettings.mSubscribersURL", new ActionError("plugin/LUI19/app.err.fieldMarker"));
                switch (result) {
                    case INVALID_PROTOCOL:
                        errors.add("errors", new ActionError("plugin/LUI19/include/urlSettings.err.invalidListProtocol", mSubscribersURL));
                        break;
                    case INVALID_HOSTNAME:
                        errors.add("errors", new ActionError("plugin/LUI19/include/urlSettings.err.invalidListHostName", mSubscribersURL));
                        break;
                    case INVALID_PORT:
                        errors.add("errors", new ActionError("plugin/LUI19/include/urlSettings.err.invalidListPort", mSubscribersURL));
                        break;
                }
            }
        }

        result = validateUrl(mTrackingURL);
        if (result != null) {
            errors.add("mUrlSettings.mTrackingURL", new ActionError("plugin/LUI19/app.err.fieldMarker"));
            switch (result) {
                case INVALID_PROTOCOL:
                    errors.add("errors", new ActionError("plugin/LUI19/include/urlSettings.err.invalidTRKProtocol"));
                    break;
                case INVALID_HOSTNAME:
                    errors.add("errors", new ActionError("plugin/LUI19/include/urlSettings.err.invalidTRKHostName"));
                    break;
                case INVALID_PORT:
                    errors.add("errors", new ActionError("plugin/LUI19/include/urlSettings.err.invalidTRKPort"));
                    break;
            }
        }

        if (isForDefaultApplicationLevel()) {
            result = validateUrl(mLUIAccessURLAdmin);
            if (result != null) {
                errors.add("mUrlSettings.mLUIAccessURLAdmin", new ActionError("plugin/LUI19/app.err.fieldMarker"));
                switch (result) {
                    case INVALID_PROTOCOL:
                        errors.add("errors", new ActionError("plugin/LUI19/include/urlSettings.err.invalidLUIProtocolAdmin"));
                        break;
                    case INVALID_HOSTNAME:
                        errors.add("errors", new ActionError("plugin/LUI19/include/urlSettings.err.invalidLUIHostNameAdmin"));
                        break;
                    case INVALID_PORT:
                        errors.add("errors", new ActionError("plugin/LUI19/include/urlSettings.err.invalidLUIPortAdmin"));
                        break;
                }
            }
            result = validateUrl(mHUBAccessURLAdmin);
            if (result != null) {
                errors.add("mUrlSettings.mHUBAccessURLAdmin", new ActionError("plugin/LUI19/app.err.fieldMarker"));
                switch (result) {
                    case INVALID_PROTOCOL:
                        errors.add("errors", new ActionError("plugin/LUI19/include/urlSettings.err.invalidHUBProtocolAdmin"));
                        break;
                    case INVALID_HOSTNAME:
                        errors.add("errors", new ActionError("plugin/LUI19/include/urlSettings.err.invalidHUBHostNameAdmin"));
                        break;
                    case INVALID_PORT:
                        errors.add("errors", new ActionError("plugin/LUI19/include/urlSettings.err.invalidHUBPortAdmin"));
                        break;
                }
            }
        }
    } // validate()

    @Override
    public void storeInRegistry() throws ZXObjectStoreException, ZXRemoteException {

        if (isForGroupLevel() && RegistryHub.getUserList().getGroup(mGroup) == null) {
            // group has been deleted -> don't store anything in registry
            return;
        }

        HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());
        // Values are read from the main registry instance above, while every put and delete goes
        // through this proxy.
        HUBReg regProxy = new HUBReg(RegistryHub.getRegistryProxy(mRegDomain, "application", "HubRegProxy"));

        HUBReg.Key key = getRegKeyForCurrentFormState();

        String value = (String)reg.get(key, HUBReg.Entry.LUI_ACCESS_URL);
        if (mLUIAccessURL.isEmpty() && value != null) {
            regProxy.delete(key, HUBReg.Entry.LUI_ACCESS_URL);
        } else if (!mLUIAccessURL.isEmpty() && !mLUIAccessURL.equals(value)) {
            regProxy.put(key, HUBReg.Entry.LUI_ACCESS_URL, mLUIAccessURL);
        }

        value = (String)reg.get(key, HUBReg.Entry.TRACKING_URL);
        if (mTrackingURL.isEmpty() && value != null) {
            regProxy.delete(key, HUBReg.Entry.TRACKING_URL);
        } else if (!mTrackingURL.isEmpty() && !mTrackingURL.equals(value)) {
            regProxy.put(key, HUBReg.Entry.TRACKING_URL, mTrackingURL);
        }

        if (isForDefaultApplicationLevel()) {
            value = (String)reg.get(key, HUBReg.Entry.LUI_ACCESS_URL_ADMIN);
            if (mLUIAccessURLAdmin.isEmpty() && value != null) {
                regProxy.delete(key, HUBReg.Entry.LUI_ACCESS_URL_ADMIN);
            } else if (!mLUIAccessURLAdmin.isEmpty() && !mLUIAccessURLAdmin.equals(value)) {
                regProxy.put(key, HUBReg.Entry.LUI_ACCESS_URL_ADMIN, mLUIAccessURLAdmin);
            }

            value = (String)reg.get(key, HUBReg.Entry.HUB_ACCESS_URL_ADMIN);
            if (mHUBAccessURLAdmin.isEmpty() && value != null) {
                regProxy.delete(key, HUBReg.Entry.HUB_ACCESS_URL_ADMIN);
            } else if (!mHUBAccessURLAdmin.isEmpty() && !mHUBAccessURLAdmin.equals(value)) {
                regProxy.put(key, HUBReg.Entry.HUB_ACCESS_URL_ADMIN, mHUBAccessURLAdmin);
            }
        }
        else {
            value = (String)reg.get(key, HUBReg.Entry.SUBSCRIBERS_URL);
            if (mSubscribersURL.isEmpty() && value != null) {
                regProxy.delete(key, HUBReg.Entry.SUBSCRIBERS_URL);
            } else if (!mSubscribersURL.isEmpty() && !mSubscribersURL.equals(value)) {
                regProxy.put(key, HUBReg.Entry.SUBSCRIBERS_URL, mSubscribersURL);
            }
        }
    } // storeInRegistry()

    //****** Getter and setter methods ******

    public String getmLUIAccessURL() {
        return mLUIAccessURL;
    }

    /**
     * Each setter trims surrounding whitespace, so validation and the comparison with registry
     * values ignore spaces entered on the page.
     */
    public void setmLUIAccessURL(String mLUIAccessURL) {
        this.mLUIAccessURL = mLUIAccessURL.trim();
    }

    public String getmTrackingURL() {
        return mTrackingURL;
    }

    public void setmTrackingURL(String mTrackingURL) {
        this.mTrackingURL = mTrackingURL.trim();
    }

    public String getmSubscribersURL() {
        return mSubscribersURL;
    }

    public void setmSubscribersURL(String mSubscribersURL) {
        this.mSubscribersURL = mSubscribersURL.trim();
    }

    public String getmLUIAccessURLAdmin() {
        return mLUIAccessURLAdmin;
    }

    public void setmLUIAccessURLAdmin(String mLUIAccessURLAdmin) {
        this.mLUIAccessURLAdmin = mLUIAccessURLAdmin.trim();
    }

    public String getmHUBAccessURLAdmin() {
        return mHUBAccessURLAdmin;
    }

    public void setmHUBAccessURLAdmin(String mHUBAccessURLAdmin) {
        this.mHUBAccessURLAdmin = mHUBAccessURLAdmin.trim();
    }
}
