/*
 * Holds one size limits section and passes registry reads, registry writes and validation straight
 * to it. The constructor used fixes the section's scope before any other call. Validation wraps
 * any section errors with a header and a footer message.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * Size limits page: one section whose scope (global, group or user) is chosen by the constructor.
 */
public class SizeLimitsSettingsForm
    extends SettingsBaseForm
{
    public static final String NAME = "lui19SizeLimitsSettingsForm";

    /**
     * Each constructor calls exactly one initialize overload on this section, so it is scoped
     * before readFromRegistry, storeInRegistry or validate reach it.
     */
    private final SectionSizeLimitsForm mSizeLimits = new SectionSizeLimitsForm();

    public SizeLimitsSettingsForm(String regDomain)
    {
        mSizeLimits.initialize(regDomain);
    }

    public SizeLimitsSettingsForm(String regDomain, String group)
    {
        mSizeLimits.initialize(regDomain, group);
    }

    public SizeLimitsSettingsForm(String regDomain, int userSeqNo)
    {
        mSizeLimits.initialize(regDomain, userSeqNo);
    }

    @Override
    public void readFromRegistry()
        throws ZXObjectStoreException, ZXRemoteException
    {
        mSizeLimits.readFromRegistry();
    }

    @Override
    public void storeInRegistry()
        throws ZXObjectStoreException, ZXRemoteException
    {
        mSizeLimits.storeInRegistry();
    }

    @Override
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
    {
        ActionErrors errors = new ActionErrors();

        mSizeLimits.validate(errors, mapping, request);

        // The header and footer messages are added only when the section reported something. An
        // error-free form therefore returns an empty collection, which lets Struts accept the
        // submission.
        if (!errors.empty())
        {
            errors.add("header",
                new ActionError("plugin/LUI19/sizeLimits.err.header"));
            errors.add("footer",
                new ActionError("plugin/LUI19/sizeLimits.err.footer"));
        }

        return errors;
    }

    public SectionSizeLimitsForm getmSizeLimits()
    {
        return mSizeLimits;
    }
}
