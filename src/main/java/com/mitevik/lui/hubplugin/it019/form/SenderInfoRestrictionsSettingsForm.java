/*
 * Wraps a single SectionSenderInfoRestrictionsForm and binds it at construction to the
 * application, group or user level, depending on the constructor used. readFromRegistry and
 * storeInRegistry hand on to that section, and the getter exposes it to the page.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;

/**
 * Sender info restrictions page: one section whose scope (global, group or user) is chosen by the
 * constructor.
 */
public class SenderInfoRestrictionsSettingsForm
    extends SettingsBaseForm
{
    public static final String NAME = "lui19SenderInfoRestrictionsSettingsForm";

    private final SectionSenderInfoRestrictionsForm mSenderInfoRestrictions = new SectionSenderInfoRestrictionsForm();

    public SenderInfoRestrictionsSettingsForm(String regDomain)
    {
        mSenderInfoRestrictions.initialize(regDomain);
    }

    public SenderInfoRestrictionsSettingsForm(String regDomain, String group)
    {
        mSenderInfoRestrictions.initialize(regDomain, group);
    }

    /**
     * The int overload selects user level, and the String overload selects group level, so the
     * argument's type decides the level.
     */
    public SenderInfoRestrictionsSettingsForm(String regDomain, int userSeqNo)
    {
        mSenderInfoRestrictions.initialize(regDomain, userSeqNo);
    }

    @Override
    public void readFromRegistry()
        throws ZXObjectStoreException, ZXRemoteException
    {
        // The section reads at the level fixed by the constructor.
        mSenderInfoRestrictions.readFromRegistry();
    }

    @Override
    public void storeInRegistry()
        throws ZXObjectStoreException, ZXRemoteException
    {
        mSenderInfoRestrictions.storeInRegistry();
    }

    public SectionSenderInfoRestrictionsForm getmSenderInfoRestrictions()
    {
        return mSenderInfoRestrictions;
    }
}
