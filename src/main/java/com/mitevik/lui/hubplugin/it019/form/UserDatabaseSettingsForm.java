/*
 * Joins three user-database section forms, for the server whitelist, hidden plugins and login
 * security, into one settings page. Each constructor initializes all three for the same domain,
 * group or user scope. Read, store and reset go to every section in a fixed order. validate
 * consults only the whitelist and login-security sections. Any errors it finds are framed with
 * header and footer messages taken from the whitelist keys.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class UserDatabaseSettingsForm
    extends SettingsBaseForm
{
    public static final String NAME = "lui19UserDatabaseSettingsForm";

    /**
     * Not final, but assigned only in the constructors.
     */
    private SectionUserDatabaseServerWhiteListForm mServerWhiteListForm;
    private SectionHiddenUserDatabasePluginsForm mHiddenPluginsForm;
    private SectionUserDatabaseLoginSecurityForm mLoginSecurityForm;

    public UserDatabaseSettingsForm(String regDomain)
    {
        mServerWhiteListForm = new SectionUserDatabaseServerWhiteListForm();
        mServerWhiteListForm.initialize(regDomain);

        mHiddenPluginsForm = new SectionHiddenUserDatabasePluginsForm();
        mHiddenPluginsForm.initialize(regDomain);

        mLoginSecurityForm = new SectionUserDatabaseLoginSecurityForm();
        mLoginSecurityForm.initialize(regDomain);
    }

    public UserDatabaseSettingsForm(String regDomain, String group)
    {
        mServerWhiteListForm = new SectionUserDatabaseServerWhiteListForm();
        mServerWhiteListForm.initialize(regDomain, group);

        mHiddenPluginsForm = new SectionHiddenUserDatabasePluginsForm();
        mHiddenPluginsForm.initialize(regDomain, group);

        mLoginSecurityForm = new SectionUserDatabaseLoginSecurityForm();
        mLoginSecurityForm.initialize(regDomain, group);
    }

    public UserDatabaseSettingsForm(String regDomain, int userSeqNo)
    {
        mServerWhiteListForm = new SectionUserDatabaseServerWhiteListForm();
        mServerWhiteListForm.initialize(regDomain, userSeqNo);

        mHiddenPluginsForm = new SectionHiddenUserDatabasePluginsForm();
        mHiddenPluginsForm.initialize(regDomain, userSeqNo);

        mLoginSecurityForm = new SectionUserDatabaseLoginSecurityForm();
        mLoginSecurityForm.initialize(regDomain, userSeqNo);
    }

    /**
     * Also declares InternalServerException, so callers of this form must handle it when loading.
     */
    @Override
    public void readFromRegistry()
        throws ZXObjectStoreException, InternalServerException, ZXRemoteException
    {
        // Exceptions propagate, so a failing section stops the later sections from loading.
        mServerWhiteListForm.readFromRegistry();
        mHiddenPluginsForm.readFromRegistry();
        mLoginSecurityForm.readFromRegistry();
    }

    @Override
    public void storeInRegistry()
        throws ZXObjectStoreException, ZXRemoteException
    {
        // If one store throws, the sections before it are already written and the ones after it
        // are not.
        mServerWhiteListForm.storeInRegistry();
        mHiddenPluginsForm.storeInRegistry();
        mLoginSecurityForm.storeInRegistry();
    }

    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request)
    {
        // Resets all three sections, including hidden plugins, which validate does not consult.
        mServerWhiteListForm.reset(mapping, request);
        mHiddenPluginsForm.reset(mapping, request);
        mLoginSecurityForm.reset(mapping, request);
    }

    @Override
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
    {
        ActionErrors errors = new ActionErrors();

        // Only these two sections add to errors, and the hidden-plugins section is not validated
        // here.
        mServerWhiteListForm.validate(errors, mapping, request);
        mLoginSecurityForm.validate(errors, mapping, request);

        // The whitelist header and footer keys frame errors from either section.
        if (!errors.empty())
        {
            errors.add("header",
                new ActionError("plugin/LUI19/userDatabaseServerWhiteList.err.header"));
            errors.add("footer",
                new ActionError("plugin/LUI19/userDatabaseServerWhiteList.err.footer"));
        }

        return errors;
    }

    /**
     * The getters return the live section objects used by read, store and validate.
     */
    public SectionUserDatabaseServerWhiteListForm getmUserDatabaseServerWhiteList() {
        return mServerWhiteListForm;
    }

    public SectionHiddenUserDatabasePluginsForm getmHiddenDatabasePlugins() {
        return mHiddenPluginsForm;
    }

    public SectionUserDatabaseLoginSecurityForm getmUserDatabaseLoginSecurity() {
        return mLoginSecurityForm;
    }
}
