/*
 * Holds a three-state drop-in creation setting (inherit, allow, deny) for the registry key the
 * form currently targets, plus the application-level value for display. readFromRegistry loads
 * both from the main registry. storeInRegistry writes through a registry proxy: it deletes the
 * entry for inherit and otherwise puts the value. The String getter and setter map the Boolean to
 * and from InheritTrueFalse names for the page.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lui.HUBReg;

public class SectionDropInRestrictionsForm extends SettingsSectionBaseForm
{
    /**
     * Null means inherit; when neither group nor user is set, readFromRegistry never leaves it
     * null.
     */
    private Boolean mCreateDropInsAllowed;
    private boolean mAppLevelCreateDropInsAllowed;

    @Override
    public void readFromRegistry()
    throws ZXObjectStoreException, ZXRemoteException
    {
        HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());
        HUBReg.Key regKeyForCurrentFormState = getRegKeyForCurrentFormState();

        Boolean dropInsAllowedAppLevel = (Boolean) reg.get(HUBReg.Key.APPLICATION, HUBReg.Entry.CREATE_DROP_INS_ALLOWED);
        // A missing application entry counts as allowed, so null and true both give true.
        mAppLevelCreateDropInsAllowed = dropInsAllowedAppLevel == null || dropInsAllowedAppLevel;

        mCreateDropInsAllowed = (Boolean) reg.get(regKeyForCurrentFormState, HUBReg.Entry.CREATE_DROP_INS_ALLOWED);
        // Group and user levels keep a missing value as null so the page shows inherit.
        if(mGroup==null && mUserSeqNo==null && mCreateDropInsAllowed==null)
        {
            //app level and null is yes
            mCreateDropInsAllowed = true;
        }
    }

    @Override
    public void storeInRegistry()
    throws ZXObjectStoreException, ZXRemoteException
    {
        if(isForGroupLevel() && RegistryHub.getUserList().getGroup(mGroup)==null)
        {
            //the group does not exist, nothing to store
            return;
        }
        HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());
        // Reads come from the main registry, while writes go through the proxy for mRegDomain.
        HUBReg proxyReg = new HUBReg(RegistryHub.getRegistryProxy(mRegDomain, "application", "HubRegProxy"));
        HUBReg.Key regKeyForCurrentFormState = getRegKeyForCurrentFormState();
        if(mCreateDropInsAllowed==null)
        {
            proxyReg.delete(regKeyForCurrentFormState,HUBReg.Entry.CREATE_DROP_INS_ALLOWED);
        }else{
            // The current stored value is read only to decide whether a put is needed; a missing
            // entry is always written.
            Boolean dropInsAllowedOldValue = (Boolean) reg.get(regKeyForCurrentFormState,HUBReg.Entry.CREATE_DROP_INS_ALLOWED);
            if(dropInsAllowedOldValue==null || mCreateDropInsAllowed!=dropInsAllowedOldValue)
            {
                proxyReg.put(regKeyForCurrentFormState,HUBReg.Entry.CREATE_DROP_INS_ALLOWED, mCreateDropInsAllowed);
            }
        }
    }

    public String getmCreateDropInsAllowed_String()
    {
        if(mCreateDropInsAllowed == null)
        {
            return InheritTrueFalse.INHERIT.toString();
        }else if(mCreateDropInsAllowed)
        {
            return InheritTrueFalse.TRUE.toString();
        }else{
            return InheritTrueFalse.FALSE.toString();
        }
    }

    public void setmCreateDropInsAllowed_String(String allowed)
    {
        // valueOf throws IllegalArgumentException for a name that is not an InheritTrueFalse
        // constant, and any constant other than TRUE or FALSE becomes inherit.
        InheritTrueFalse itf = InheritTrueFalse.valueOf(allowed);
        if(itf == InheritTrueFalse.TRUE)
        {
            mCreateDropInsAllowed = true;
        }else if(itf == InheritTrueFalse.FALSE)
        {
            mCreateDropInsAllowed = false;
        }else{
            mCreateDropInsAllowed = null;
        }
    }

    public boolean ismAppLevelCreateDropInsAllowed()
    {
        return mAppLevelCreateDropInsAllowed;
    }
}
