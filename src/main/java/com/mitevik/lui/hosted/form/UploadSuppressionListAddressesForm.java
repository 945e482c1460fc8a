package com.mitevik.lui.hosted.form;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.StrutsUtil;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.form.FileUploadForm;
import com.mitevik.lui.hosted.model.it030.SuppressionListImportSettings;

import java.io.IOException;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Holds a transient reference on the uploaded addresses while the form lives in the session and
 * releases it when the form is unbound.
 */
public class UploadSuppressionListAddressesForm extends FileUploadForm implements HttpSessionBindingListener
{
	// Constants

	public static final String	NAME	= "uploadSuppressionListAddressesForm";


	// Instance variables

	private SuppressionListImportSettings	mImportSettings;


	// Public methods

	public UploadSuppressionListAddressesForm(
		SuppressionListImportSettings pImportSettings
		)
	{
		mImportSettings = pImportSettings;

		// hold a transient reference to any previously uploaded addresses
		try
		{
			// Paired with releaseTransientRef in valueUnbound; a store exception here leaves the
			// reference unlocked.
			if (mImportSettings.getUploadedAddresses() != null)
			{
				mImportSettings.getUploadedAddresses().lockTransientRef();
			}
		}
		catch (ZXObjectStoreException e)
		{
		}
	}


	// Transfers the uploaded file from this session's form to the import settings for the specific list
	public void transferUploadedFileToImportSettings() throws IOException, ZXObjectStoreException
	{
		// The gatekeeper is closed when the block exits, including when an exception is thrown.
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter())
		{
			StrutsUtil.UTFBOMDetectingInputStream is = StrutsUtil.getInputStreamDetectUTFViaBOM(getmUploadedFile());
			PersistentLargeObject plo = new PersistentLargeObject(is, false);
	
			mImportSettings.setUploadedAddresses(plo);
			mImportSettings.setUploadedFileName(getmUploadedFile().getFileName());
	
			// If the user was importing from a list previously they are starting again from scratch - this is correct for the UI.
			this.mImportSettings.setDatabaseSource(null);
		}
	}

	// --------------------------------------------------------------------------
	//		 implementing HttpSessionBindingListener
	// --------------------------------------------------------------------------
	
	@Override
	public void valueBound(
		HttpSessionBindingEvent pEvent
		)
	{
		// nothing to do here
	}


	// release the uploaded addresses when the form leaves the session
	@Override
	public void valueUnbound(
		HttpSessionBindingEvent pEvent
		)
	{
		// keep the uploaded addresses while a user switch is active
		if (LoginAction.isUserSwitchActive(pEvent.getSession()))
		{
			return;
		}

		try
		{
			// release reference to uploadedAddresses if we still have them
			if (mImportSettings.getUploadedAddresses() != null)
			{
				mImportSettings.getUploadedAddresses().releaseTransientRef(LUIMain.sLogger);
			}
		}
		catch (ZXObjectStoreException e)
		{
		}
	}
}
