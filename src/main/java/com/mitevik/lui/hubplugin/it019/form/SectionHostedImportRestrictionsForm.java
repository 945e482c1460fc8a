/*
 * Adds a hosted-import setting to the upload restriction form that can forbid importing from a
 * database. The hosted-import file prefix list is handled by the base class, with no URL entry.
 * The flag is kept negated as "disallowed" and flipped for the page, which shows it as "allowed".
 * Reading also records whether the current key inherits and what the application-level value is.
 * Storing deletes the key's entry when inheriting and otherwise writes the flag through the
 * registry proxy.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lui.HUBReg;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class SectionHostedImportRestrictionsForm extends SectionUploadRestrictionsBaseForm
{
    private boolean mSettingsInherited;
    private boolean mAppLevelImportFromDBDisallowed;
    private boolean mImportFromDBDisallowed;

    @Override
    public void readFromRegistry()
    throws ZXObjectStoreException, ZXRemoteException
    {
        // A null URL entry makes the base class handle only the file prefixes; storeInRegistry
        // passes the same pair.
        readFromRegistry(null, HUBReg.Entry.HOSTED_IMPORT_ALLOWED_FILES_PREFIXES);

        HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());
        HUBReg.Key regKeyForCurrentFormState = getRegKeyForCurrentFormState();

        Boolean bImportFromDBDisallowed = (Boolean)
            reg.get(regKeyForCurrentFormState, HUBReg.Entry.HOSTED_IMPORT_FROM_DB_DISALLOWED);
        // A missing entry reads as false, so importing from a database is allowed by default.
        mImportFromDBDisallowed = bImportFromDBDisallowed != null && bImportFromDBDisallowed;

        // At application level neither mSettingsInherited nor mAppLevelImportFromDBDisallowed is
        // set here, so they keep their previous values, which are false on a new form.
        if(!regKeyForCurrentFormState.equals(HUBReg.Key.APPLICATION))
        {
            // Inheriting means this key stores no entry of its own.
            mSettingsInherited = reg.get(regKeyForCurrentFormState, HUBReg.Entry.HOSTED_IMPORT_FROM_DB_DISALLOWED) == null;

            Boolean appLevelImportFromDBDisallowed = (Boolean)
                reg.get(HUBReg.Key.APPLICATION, HUBReg.Entry.HOSTED_IMPORT_FROM_DB_DISALLOWED);
            mAppLevelImportFromDBDisallowed = appLevelImportFromDBDisallowed != null && appLevelImportFromDBDisallowed;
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
        storeInRegistry(null, HUBReg.Entry.HOSTED_IMPORT_ALLOWED_FILES_PREFIXES);
        HUBReg reg = new HUBReg(RegistryHub.getRegistryProxy(mRegDomain, "application", "HubRegProxy"));

        HUBReg.Key regKeyForCurrentFormState = getRegKeyForCurrentFormState();
        // When not inheriting, the flag is put every time, even if it is unchanged.
        if(mSettingsInherited)
        {
            reg.delete(regKeyForCurrentFormState, HUBReg.Entry.HOSTED_IMPORT_FROM_DB_DISALLOWED);
        }else{
            reg.put(regKeyForCurrentFormState, HUBReg.Entry.HOSTED_IMPORT_FROM_DB_DISALLOWED, mImportFromDBDisallowed);
        }
    }

    public boolean ismSettingsInherited()
    {
        return mSettingsInherited;
    }

    public void setmSettingsInherited(boolean settingsInherited)
    {
        mSettingsInherited = settingsInherited;
    }

    public boolean ismAppLevelImportFromDBDisallowed()
    {
        return mAppLevelImportFromDBDisallowed;
    }

    public boolean ismImportFromDBAllowed_Page()
    {
        return !mImportFromDBDisallowed;
    }

    public void setmImportFromDBAllowed_Page(boolean importFromDBAllowed)
    {
        mImportFromDBDisallowed = !importFromDBAllowed;
    }

    /**
     * A missing request parameter means the checkbox was cleared.
     */
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request)
    {
        if(request.getParameter("mHostedImportRestrictions.mImportFromDBAllowed_Page")==null)
        {
            // Clearing the flag here means a submitted form without the checkbox stores disallowed
            // as true, unless the inherited option is chosen.
            setmImportFromDBAllowed_Page(false);
        }
    }
}
