/*
 * Wraps a single URL settings section and passes read, store, reset and validate straight through
 * to it. Any validation errors are framed with URL-settings header and footer messages.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class UrlSettingsSettingsForm
    extends SettingsBaseForm
{
    public static final String NAME = "lui19UrlSettingsForm";

    private final SectionUrlSettingsForm mUrlSettings;

    /**
     * Each constructor sets the section's scope: domain only, a group, or a user sequence number.
     */
    public UrlSettingsSettingsForm(String regDomain)
    {
        mUrlSettings = new SectionUrlSettingsForm();
        mUrlSettings.initialize(regDomain);
    }

    public UrlSettingsSettingsForm(String regDomain, String group)
    {
        mUrlSettings = new SectionUrlSettingsForm();
        mUrlSettings.initialize(regDomain, group);
    }

    public UrlSettingsSettingsForm(String regDomain, int userSeqNo)
    {
        mUrlSettings = new SectionUrlSettingsForm();
        mUrlSettings.initialize(regDomain, userSeqNo);
    }

    @Override
    public void readFromRegistry()
        throws ZXObjectStoreException, ZXRemoteException
    {
        mUrlSettings.readFromRegistry();
    }

    @Override
    public void storeInRegistry()
        throws ZXObjectStoreException, ZXRemoteException
    {
        mUrlSettings.storeInRegistry();
    }

    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request)
    {
        mUrlSettings.reset(mapping, request);
    }

    @Override
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
    {
        ActionErrors errors = new ActionErrors();

        mUrlSettings.validate(errors, mapping, request);

        // The header and footer are added only when the section reported something, so an empty
        // result lets the form pass.
        if (!errors.empty())
        {
            errors.add("header",
                new ActionError("plugin/LUI19/urlSettings.err.header"));
            errors.add("footer",
                new ActionError("plugin/LUI19/urlSettings.err.footer"));
        }

        return errors;
    }

    /**
     * Returns the live section, so edits through it reach storeInRegistry.
     */
    public SectionUrlSettingsForm getmUrlSettings()
    {
        return mUrlSettings;
    }
}
