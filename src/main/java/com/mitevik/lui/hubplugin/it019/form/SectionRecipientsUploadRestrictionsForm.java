/*
 * Reads and writes the RECIPIENTS_ALLOWED_FILES_PREFIXES entry for the recipients
 * upload-restrictions section through the base form's two-argument methods, passing null as the
 * first argument.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lui.HUBReg;

public class SectionRecipientsUploadRestrictionsForm extends SectionUploadRestrictionsBaseForm
{

	public SectionRecipientsUploadRestrictionsForm()
	{
	}
	
	@Override
	public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException
	{
		readFromRegistry(null, HUBReg.Entry.RECIPIENTS_ALLOWED_FILES_PREFIXES);
	}

	@Override
	public void storeInRegistry() throws ZXObjectStoreException, ZXRemoteException
	{
		// Nothing is stored for a group key whose group no longer exists.
		if (isForGroupLevel() && 
				RegistryHub.getUserList().getGroup(mGroup) == null)
		{
			return;
		}

		storeInRegistry(null, HUBReg.Entry.RECIPIENTS_ALLOWED_FILES_PREFIXES);		
	}

}
