/*
 * Edits the drop-in URL and file prefix lists by passing the two drop-in prefix registry entries
 * to the read and store helpers inherited from the upload restrictions base form.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lui.HUBReg;

public class SectionDropInPrefixRestrictionsForm extends SectionUploadRestrictionsBaseForm
{
    @Override
    public void readFromRegistry()
    throws ZXObjectStoreException, ZXRemoteException
    {
        readFromRegistry(HUBReg.Entry.DROP_IN_ALLOWED_URLS_PREFIXES, HUBReg.Entry.DROP_IN_ALLOWED_FILES_PREFIXES);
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
        // Passes the same entry pair as readFromRegistry, URLs first, so what is stored is what
        // was read.
        storeInRegistry(HUBReg.Entry.DROP_IN_ALLOWED_URLS_PREFIXES, HUBReg.Entry.DROP_IN_ALLOWED_FILES_PREFIXES);
    }
}
